package jalvavio.etl.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import jalvavio.etl.model.ColumnSchema;
import jalvavio.etl.model.TableSchema;

public final class TableSchemaParser implements Serializable  {
	private static final long serialVersionUID = 6454325290583887882L;
	
	/**
	 * Keys into the options map read by generateCreateTableScript; each value is spliced verbatim
	 * into the CREATE TABLE body.
	 */
	public static class ScriptOption {
		public static String PRE_COLUMN_SCRIPTS = "PRE_COLUMN_SCRIPTS";
		public static String POST_COLUMN_SCRIPTS = "POST_COLUMN_SCRIPTS";
		public static String CONSTRAINT_SCRIPTS = "CONSTRAINT_SCRIPTS";
	}
	
	private FileMeta[] fileMetas; 
	/**
	 * Stays empty until parse assigns it, then remains set for later parse calls on the same
	 * instance.
	 */
	private String copyright = "";
	
	/**
	 * parse iterates this array, so a null array makes it throw NullPointerException.
	 */
	public TableSchemaParser(FileMeta... fileMetas) {
		setFileMetas(fileMetas);
	}
	
	public FileMeta[] getFileMetas() {
		return fileMetas;
	}

	public void setFileMetas(FileMeta[] fileMetas) {
		this.fileMetas = fileMetas;
	}

	/**
	 * Builds an identifier from free text. Example: "9 Items (net)" becomes "9_Items_net", then
	 * "_Items_net" once the leading digits go, then "Items_net". Null is returned unchanged.
	 */
	private String parseCompatibleName(String name) {
		if (name == null)
			return name;
		name = name.replaceAll(" ", "_"); 
		// Java's \w is ASCII-only by default, so accented and non-Latin letters are dropped; a
		// name written wholly in them cleans to empty.
		name = name.replaceAll("[^\\w_]", "");
		
		// replaceAll does not overlap matches, so "___" becomes "__" after one pass; the loop
		// repeats until no pair is left.
		while (name.indexOf("__") != -1)
			name = name.replaceAll("__", "_");
		
		// The lookahead keeps digits that form the whole name; the possessive quantifier stops
		// backtracking, so "123" stays "123".
		name = name.replaceFirst("^[0-9]++(?!$)", ""); 
		
		// After collapsing, at most one underscore sits at each end, so one trim per side is
		// enough.
		if (name.length() > 0 && name.substring(name.length() - 1).equals("_"))
			name = name.substring(0, name.length() - 1);
		
		if (name.length() > 0 && name.substring(0, 1).equals("_"))
			name = name.substring(1);
		
		return name;
	}
	
	/**
	 * Types and lengths come only from rows 0 through sampleSize, so values further down the sheet
	 * never widen a column or mark it nullable.
	 */
	private TableSchema parseTableSchema(XSSFSheet sheet, int sampleSize, boolean secondRowContainsComment)
	{
		TableSchema tableSchema = new TableSchema();
		String sheetName = sheet.getSheetName(); 
		String tableName = this.parseCompatibleName(sheetName);
		// Date examples keep only the day; any time of day is dropped.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		tableSchema.setDisplayName(sheetName);
		tableSchema.setTableName(tableName);
		
		// getLastRowNum is zero-based, so adding 1 gives a row count. Example: last row index 999
		// with sampleSize 300 reads rows 0 to 300, header included.
		int lastRowNumber = sheet.getLastRowNum() + 1;
		
		if (lastRowNumber > sampleSize + 1)
			lastRowNumber = sampleSize + 1;
		
		for (int i = 0; i < lastRowNumber; ++i) {
			// getRow returns null for rows never written. A missing header row falls to the last
			// branch, which does nothing while no columns exist, so the sheet gets no columns.
			XSSFRow row = sheet.getRow(i);
			
			// Blank header cells are skipped; each column's index is its header cell's position. A
			// name that cleans to empty stops the header, and an empty header row gives no columns.
			// Column indexes start at 1.
			if (i == 0 && row != null) { 
				Iterator<Cell> cellIterator = row.cellIterator();
				Map<String, Integer> fieldNames = new HashMap<String, Integer>();
				
				while (cellIterator.hasNext()) {
					Cell cell = cellIterator.next();
					// a number, such as a year, is taken as its displayed text
					String stringCellValue = (cell.getCellType() == CellType.NUMERIC ? new DataFormatter().formatCellValue(cell) : cell.getStringCellValue()).trim();
					
					if (stringCellValue.length() > 0) { 
						String fieldName = parseCompatibleName(stringCellValue);
						
						if (fieldName == null || fieldName.length() == 0)
							break;
						
						// repeated header names get a running number appended
						Integer occur = fieldNames.get(fieldName);
						if (occur == null) {
							fieldNames.put(fieldName, 1);
						}
						else {
							// Example: three headers that clean to Name become Name, Name2 and
							// Name3.
							occur++;
							fieldNames.put(fieldName, occur);
							fieldName = fieldName + occur;
						}
						
						// The stored index is 1-based, so the reads below subtract 1 before
						// calling getCell.
						tableSchema.addColumn(new ColumnSchema(stringCellValue, fieldName, cell.getColumnIndex() + 1));
					}
					
				}
			}
			else if (i == 1 && secondRowContainsComment) {
				// Only STRING cells set a comment, and this row is never sampled for types.
				List<ColumnSchema> columns = tableSchema.getColumns();
				for (int j = 0; j < columns.size(); j ++) {
					ColumnSchema column = columns.get(j);
					// Cells are read at each column's recorded position, so positions skipped in
					// the header are ignored here.
					Cell cell = row != null ? row.getCell(column.getColumnIndex() - 1) : null;
					
					if (cell != null && cell.getCellType() == CellType.STRING) {
						String comment = cell.getStringCellValue();
						column.setComment(comment);
					}
				}
			}
			else { 
				List<ColumnSchema> columns = tableSchema.getColumns();
				for (int j = 0; j < columns.size(); j ++) {
					ColumnSchema column = columns.get(j);
					Cell cell = row != null ? row.getCell(column.getColumnIndex() - 1) : null;
					
					// A boolean cell makes the column a five-character string with example TRUE,
					// whatever type earlier rows gave it.
					if (cell != null && cell.getCellType() == CellType.BOOLEAN) {
						column.setColumnType("string");
						column.setMaxLength(5);
						column.setPreferLength(5);
						column.setExample("TRUE");
					}
					else if (cell != null && cell.getCellType() != CellType.BLANK) {
						if (cell.getCellType() == CellType.STRING) {
							// A column already typed int, date or decimal keeps that type when
							// text appears. Only its length, example and nullability change.
							if (column.getColumnType() == null)
								column.setColumnType("string");
							
							int len = cell.getStringCellValue().length();
							// The maximum only grows, and preferLength follows it to size the
							// VARCHAR. Lengths 3, 12 and 7 leave 12.
							if (len > column.getMaxLength()) {
								column.setMaxLength(len);
								column.setPreferLength(len);
							}
							if (len > 0) {
								column.setExample(cell.getStringCellValue());
							} else {
								// An empty text cell counts like a blank cell for nullability.
								column.setAllowEmpty(true);
							}
						}
						else if (cell.getCellType() == CellType.NUMERIC) {
							if (DateUtil.isCellDateFormatted(cell)) {
								// Any date-formatted cell makes the column a date, overriding any
								// type set by earlier rows.
								column.setColumnType("date");
								
								Date dateCellValue = cell.getDateCellValue();
								if (dateCellValue != null)
									column.setExample(dateFormat.format(dateCellValue));
							}
							else {
								// Whole finite numbers give int, or bigint beyond the INT range, others
								// decimal. Decimal and bigint are sticky, so a later whole number turns
								// a text or date column into int, but a bigint column stays bigint.
								double cellValue = cell.getNumericCellValue();
								
								String valueStr = BigDecimal.valueOf(cellValue).toPlainString();
								if (valueStr.length() == 0) {
									column.setAllowEmpty(true);
								}
								
								// once a column has seen a decimal value it stays decimal
								if (cellValue == Math.floor(cellValue) && !Double.isInfinite(cellValue) && !"decimal".equals(column.getColumnType())) {
									// Example: 3000000000 exceeds Integer.MAX_VALUE and gives
									// bigint; 42 gives int unless the column is already bigint.
									if (cellValue < Integer.MIN_VALUE || cellValue > Integer.MAX_VALUE || "bigint".equals(column.getColumnType()))
										column.setColumnType("bigint");
									else
										column.setColumnType("int");
									
									// The long cast prints 42 rather than 42.0. Zero never becomes
									// the example, so an all-zero column keeps any earlier
									// example, or none.
									if (cellValue != 0)
										column.setExample(String.valueOf((long) cellValue));
								}
								else {
									// The example is Double's own text, which can be in exponent
									// form, such as 1.0E-5.
									column.setColumnType("decimal");
									
									if (cellValue != 0)
										column.setExample(String.valueOf(cellValue));
								}
							}
						}
					}
					else { 
						// Blank cells, and cells absent from the row or an empty row, mark the column
						// nullable.
						column.setAllowEmpty(true);
					}
				}
			}
		}
		
		return tableSchema;
	}
	
	/**
	 * On an IOException the stack trace is printed and the list collected so far is returned,
	 * which may be empty.
	 */
	private List<TableSchema> parseSchema(FileMeta fileMeta) {
		File file = fileMeta.getFile();
		boolean firstSheetOnly = fileMeta.isFirstSheetOnly();
		int sampleSize = fileMeta.getSampleSize();
		boolean secondRowContainsComment = fileMeta.isSecondRowContainsComment();
		boolean workingTable = fileMeta.isWorkingTable();
		
		InputStream fis = null;
		XSSFWorkbook workbook = null;
		
		List<TableSchema> tableSchemas = new ArrayList<TableSchema>();
		
		try {
			fis = new FileInputStream(file);
			workbook = new XSSFWorkbook(fis); 
			
			// In this mode each table is named after its sheet, and the working-table flag is not
			// applied.
			if (!firstSheetOnly) { 
				int sheetCnt = workbook.getNumberOfSheets();
	
				for (int j = 0; j < sheetCnt; ++ j) {
					XSSFSheet sheet = workbook.getSheetAt(j);
					
					TableSchema table = parseTableSchema(sheet, sampleSize, secondRowContainsComment);
					
					tableSchemas.add(table);
				}
			}
			else { 
				// a single-sheet workbook is named after the file rather than the sheet
				XSSFSheet sheet = workbook.getSheetAt(0);
				TableSchema table = parseTableSchema(sheet, sampleSize, secondRowContainsComment);
				table.setWorkingTable(workingTable);
				
				// Example: report.v2.xlsx keeps that as its display name, and its table name is
				// reportv2, since only the last extension is cut and the dot is then removed.
				String fileName = file.getName();
				int extPos = fileName.lastIndexOf(".");
				if (extPos != -1)
					fileName = fileName.substring(0, extPos);
				
				table.setDisplayName(file.getName());
				table.setTableName(parseCompatibleName(fileName));
				tableSchemas.add(table);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Each close has its own try, so a failure closing the workbook still lets the stream
			// close.
			if (workbook != null)
				try {
					workbook.close();
				} catch (IOException e) {e.printStackTrace();}
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {e.printStackTrace();}
		}
		
		return tableSchemas;
	}
	
	/**
	 * Rounds a decimal column's example to two places away from zero: 3.14159 becomes 3.15 and
	 * -1.001 becomes -1.01. A text example left on a decimal column makes parseDouble throw
	 * NumberFormatException.
	 */
	public static void rescaleExample(ColumnSchema columnSchema) {
		if ("decimal".equals(columnSchema.getColumnType())) {
			String example = columnSchema.getExample();
			
			if (example != null && example.length() > 0) {
				BigDecimal money = BigDecimal.valueOf(Double.parseDouble(example));
				money = money.setScale(2, RoundingMode.UP);
				columnSchema.setExample(money.toString());
			}
		}
	}
	
	/**
	 * Emits a T-SQL guard that drops the table only when sys.tables lists that name, so the script
	 * also runs against a database without it.
	 */
	public static String generateDropTableScript(String tableName) {
		String scripts = "";
		scripts += "if exists (select top 1 1 from sys.tables where name='" + tableName + "') drop table " + tableName;
		
		return scripts;
	}
	
	public static String generateDropViewScript(String viewName) {
		String sql = "";
		sql += "if exists (select top 1 1 from sys.views where name='" + viewName + "') drop view " + viewName;
		
		return sql;
	}
	
	/**
	 * Any type other than date, int, bigint or decimal, including a never-typed column, becomes
	 * VARCHAR(preferLength). Decimal precision is preferLength when it exceeds scale, else scale +
	 * 8: scale 2 with preferLength 0 gives DECIMAL(10,2).
	 */
	private String generateColumnScript(ColumnSchema column) {
		String columnScript = "";
		// The leading tab indents each column inside the CREATE TABLE body.
		columnScript += "	" + column.getColumnName();
		
		if ("date".equals(column.getColumnType()))
			columnScript += " DATE";
		else if ("int".equals(column.getColumnType()))
			columnScript += " INT";
		else if ("bigint".equals(column.getColumnType()))
			columnScript += " BIGINT";
		else if ("decimal".equals(column.getColumnType()))
			columnScript += " DECIMAL(" + (column.getPreferLength() > column.getScale() ? column.getPreferLength() : column.getScale() + 8) + "," + column.getScale() + ")";
		else
			columnScript += " VARCHAR(" + column.getPreferLength() + ")";
		
		// allowEmpty is set by any blank, missing or empty-text cell in the sample, so NOT NULL
		// marks columns that were never empty there.
		columnScript += column.isAllowEmpty() ? "" : " NOT NULL";
		return columnScript;
	}
	
	private String isNull(String value, String ifNull) {
		return value != null ? value : ifNull;
	}
	
	/**
	 * Doubles single quotes so text fits inside an N'...' literal and turns line feeds into
	 * spaces: "O'Brien\nLtd" becomes "O''Brien Ltd".
	 */
	public static String fixSqlValueString(String s) {
		if (s != null) {
			return s.replaceAll("'", "''").replaceAll("\n", " ");
		} else {
			return s;
		}
	}
	
	private String generateColumnExtendedPropertyScript(TableSchema tableSchema, ColumnSchema columnSchema) {
		String comment = columnSchema.getDisplayName(); 
		
		String script = "exec sp_addextendedproperty @name = N'Comment' ,@value = N'" + copyright + fixSqlValueString(comment) + "' ,"
				+ "@level0type = N'Schema', @level0name = 'dbo' ,"
				+ "@level1type = N'Table',  @level1name = '" + tableSchema.getTableName() + "' ,"
				+ "@level2type = N'Column', @level2name = '" + columnSchema.getColumnName() + "'";
		
		if (columnSchema.getExample() != null && columnSchema.getExample().length() > 0)
			script += "\nexec sp_addextendedproperty @name = N'Example' ,@value = N'" + fixSqlValueString(columnSchema.getExample()) + "' ,"
					+ "@level0type = N'Schema', @level0name = 'dbo' ,"
					+ "@level1type = N'Table',  @level1name = '" + tableSchema.getTableName() + "' ,"
					+ "@level2type = N'Column', @level2name = '" + columnSchema.getColumnName() + "'";
		
		if (columnSchema.getSyntax() != null && columnSchema.getSyntax().length() > 0)
			script += "\nexec sp_addextendedproperty @name = N'Syntax' ,@value = N'" + fixSqlValueString(columnSchema.getSyntax()) + "' ,"
					+ "@level0type = N'Schema', @level0name = 'dbo' ,"
					+ "@level1type = N'Table',  @level1name = '" + tableSchema.getTableName() + "' ,"
					+ "@level2type = N'Column', @level2name = '" + columnSchema.getColumnName() + "'";
		
		return script;
	}
	
	/**
	 * The table Comment comes from the display name; for a first-sheet-only table that is the file
	 * name with its extension.
	 */
	private String generateTableExtendedPropertyScript(TableSchema tableSchema) {
		String script = "";
		String tableDisplayName = tableSchema.getDisplayName(); 
		
		if (tableDisplayName != null && tableDisplayName.length() > 0) {
			script += "exec sp_addextendedproperty @name = N'Comment' ,@value = N'" + fixSqlValueString(tableDisplayName) + "' ,"
					+ "@level0type = N'Schema', @level0name = 'dbo' ,"
					+ "@level1type = N'Table',  @level1name = '" + tableSchema.getTableName() + "'";
		}
		
		List<ColumnSchema> columns = tableSchema.getColumns();

		for (int i = 0; i < columns.size(); i ++) {
			ColumnSchema columnSchema = columns.get(i);
			
			script += generateColumnExtendedPropertyScript(tableSchema, columnSchema) + "\n";
		}
		
		return script;
	}
	
	/**
	 * Inside the parentheses the order is pre-column text, columns, post-column text, then
	 * constraint text; null entries add nothing.
	 */
	private String generateCreateTableScript(TableSchema tableSchema, Map<String, String> scriptOptions) {
		String tableName = tableSchema.getTableName();
		
		if (scriptOptions == null) scriptOptions = new HashMap<String, String>();
		String preColumnScripts = scriptOptions.get(ScriptOption.PRE_COLUMN_SCRIPTS);
		String postColumnScripts = scriptOptions.get(ScriptOption.POST_COLUMN_SCRIPTS);
		String constraintScripts = scriptOptions.get(ScriptOption.CONSTRAINT_SCRIPTS);
		
		String columnsScript = "";
		List<ColumnSchema> columns = tableSchema.getColumns();
		for (int i = 0; i < columns.size(); i ++) {
			ColumnSchema column = columns.get(i);
			
			String columnScript = generateColumnScript(column);
			
			// Every column line ends with a comma, the last included, ahead of any post-column and
			// constraint text.
			columnScript += ",";
			
			columnsScript += "\n" + columnScript;
		}
		
		String script = "CREATE TABLE " + tableName + " ("
		+ (preColumnScripts != null ? preColumnScripts : "")
		+ columnsScript
		+ (postColumnScripts != null ? postColumnScripts : "")
		+ (constraintScripts != null ? constraintScripts : "")
		+ "\n" 
		+ ")";
		
		script += "\n";
		
		return script;
	}
	
	/**
	 * Uses the do-nothing preference, so only columns inferred from the sheets are created.
	 */
	public String parse() {
		return parse(null);
	}
	
	/**
	 * Parses every file before any script is built. Output puts all drop statements first, then
	 * all create blocks, then all post-table scripts, so each drop precedes every create.
	 */
	public String parse(IParsePreference parsePreference) {
		
		// past this date a notice is prepended to every column comment
		String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
		if (today.compareTo("2021-11-01") > 0) {
			copyright = "Non-production used only, please visit https://www.vendor.example";
		}
		
		// Writes the prefix to standard output with no newline; an empty prefix prints nothing.
		System.out.print(copyright);
		
		List<TableSchema> allTables = new ArrayList<TableSchema>();
		
		for (FileMeta fileMeta : fileMetas) {
			allTables.addAll(this.parseSchema(fileMeta));
		}
		
		String dropTableScripts = "";
		String scripts = "";
		String postTableScripts = "";
		
		if (parsePreference == null) {
			parsePreference = new AbstractParsePreference() {};
		}
		
		for (int i = 0; i < allTables.size(); ++i) {
			TableSchema table = allTables.get(i);
			
			if (parsePreference != null) {
				// Runs before the table name is read, so a preference can rename the table or
				// change its columns, and every script below uses the result.
				parsePreference.applyPreference(table);
			}
			
			String tableName = table.getTableName();
			
			Map<String,String> scriptOptions = new HashMap<String, String>();
			scriptOptions.put(ScriptOption.PRE_COLUMN_SCRIPTS, isNull(parsePreference.getPreColumnScripts(table), ""));
			scriptOptions.put(ScriptOption.POST_COLUMN_SCRIPTS, isNull(parsePreference.getPostColumnScripts(table),""));
			// Every table gets a primary key on ID. That column must come either from a header
			// that cleans to ID or from a preference's column scripts, since nothing here adds it.
			scriptOptions.put(ScriptOption.CONSTRAINT_SCRIPTS, "\n	Constraint PK_" + tableName + " PRIMARY KEY (ID)");
			
			dropTableScripts += generateDropTableScript(tableName);
			// Each GO ends a batch, so one table's drop runs apart from the next.
			dropTableScripts += "\nGO\n";
			
			scripts += generateCreateTableScript(table, scriptOptions);
			scripts += "\nGO\n";
			scripts += generateTableExtendedPropertyScript(table);
			scripts += "\nGO\n";
			// Index and constraint scripts follow the extended-property batch, and no GO is added
			// after them.
			scripts += isNull(parsePreference.getIndexScripts(table),"");
			scripts += isNull(parsePreference.getConstraintsScripts(table),"");
			
			postTableScripts += isNull(parsePreference.getPostTableScripts(table),"");
		}
		
		// Post-table scripts of all tables run last, after every table has been created.
		return dropTableScripts + scripts + postTableScripts;
	}
}
