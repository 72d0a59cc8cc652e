/*
 * Collects one table read from a sheet. The parser fills its names and columns and hands it to a
 * preference, which may rename it or edit its columns before the script is written.
 */
package jalvavio.etl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One table read from a sheet: its names, the working-table flag and its columns in header order.
 */
public final class TableSchema implements Serializable {
	private static final long serialVersionUID = 3519064729402719461L;
	
	private String displayName;
	private String tableName;
	private boolean workingTable = false;
	/**
	 * The list is returned live by getColumns, so a preference can change columns in place.
	 * addColumn appends, keeping header order.
	 */
	private List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
	
	public String getDisplayName() {
		return displayName;
	}
	public TableSchema setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
	public String getTableName() {
		return tableName;
	}
	public TableSchema setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}
	public boolean isWorkingTable() {
		return workingTable;
	}
	public TableSchema setWorkingTable(boolean workingTable) {
		this.workingTable = workingTable;
		return this;
	}
	public List<ColumnSchema> getColumns() {
		return columns;
	}
	public TableSchema addColumn(ColumnSchema column) {
		columns.add(column);
		return this;
	}
	
}
