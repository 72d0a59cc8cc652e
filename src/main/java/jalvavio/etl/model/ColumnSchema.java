/*
 * Holds what is known about one spreadsheet column: its header text, the SQL name made from it and
 * its cell index are fixed by the constructor, while type, lengths, nullability, example, comment
 * and syntax are filled in afterwards. Each setter returns this so calls chain, as in new
 * ColumnSchema(...).setColumnType("decimal").setExample("-1.231").
 */
package jalvavio.etl.model;

import java.io.Serializable;

/**
 * One column read from a header cell. The type is "string", "int", "bigint", "decimal" or
 * "date", and null until a sampled cell types the column; decimals always have a scale of 2.
 */
public final class ColumnSchema implements Serializable {
	private static final long serialVersionUID = 7260841935526130174L;
	
	/**
	 * columnIndex is the zero-based cell position of the header, so a header skipped for being
	 * blank leaves a hole in the indexes of a table's columns.
	 */
	public ColumnSchema(String displayName, String columnName, int columnIndex) {
		this.displayName = displayName;
		this.columnName = columnName;
		this.columnIndex = columnIndex;
	}
	
	private String displayName;
	private String columnName;
	private int columnIndex;
	private String comment;
	private String columnType = null;
	private int maxLength = 0;
	private int preferLength = 0;
	private String example;
	/**
	 * Starts false; the parser tests expect a column to lose NOT NULL once an empty sampled cell
	 * is seen, as Memo does.
	 */
	private boolean allowEmpty = false;
	private String syntax = null;
	
	public String getDisplayName() {
		return displayName;
	}
	public String getColumnName() {
		return columnName;
	}
	public int getColumnIndex() {
		return columnIndex;
	}
	public String getComment() {
		return comment;
	}
	public ColumnSchema setComment(String comment) {
		this.comment = comment;
		return this;
	}
	public String getColumnType() {
		return columnType;
	}
	public ColumnSchema setColumnType(String columnType) {
		this.columnType = columnType;
		return this;
	}
	public int getMaxLength() {
		return maxLength;
	}
	public ColumnSchema setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		return this;
	}
	public int getPreferLength() {
		return preferLength;
	}
	public ColumnSchema setPreferLength(int preferLength) {
		this.preferLength = preferLength;
		return this;
	}
	public String getExample() {
		return example;
	}
	public ColumnSchema setExample(String example) {
		this.example = example;
		return this;
	}
	public boolean isAllowEmpty() {
		return allowEmpty;
	}
	public ColumnSchema setAllowEmpty(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
		return this;
	}
	/**
	 * Fixed at 2 whatever the data holds, which matches the DECIMAL(10,2) the tests expect and the
	 * two places rescaleExample rounds to.
	 */
	public int getScale() {
		return 2;
	}
	public String getSyntax() {
		return syntax;
	}
	/**
	 * The tests store Qty > 0 here and expect it in the script as an extended property named
	 * Syntax.
	 */
	public ColumnSchema setSyntax(String syntax) {
		this.syntax = syntax;
		return this;
	}
	
}
