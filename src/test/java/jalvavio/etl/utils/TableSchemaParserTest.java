/*
 * Checks the SQL Server script TableSchemaParser builds from workbooks made on the fly. Each test
 * writes .xlsx files into a temporary directory with workbook, wraps their paths in FileMeta,
 * calls parse and asserts on substrings of the script or on the tables a preference received. The
 * recorder preference appends each TableSchema passed to applyPreference to tables. JUnit creates
 * a new instance for each test method, so tables starts empty every time.
 */
package jalvavio.etl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jalvavio.etl.model.ColumnSchema;
import jalvavio.etl.model.TableSchema;

public class TableSchemaParserTest {
	/**
	 * The test expects this text before Unit Price ($) in that column's comment, since the header
	 * had to be rewritten to Unit_Price.
	 */
	private static final String NOTICE = "Non-production used only, please visit https://www.vendor.example";
	
	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards, so workbook files
	 * never clash between tests.
	 */
	@TempDir
	Path dir;
	
	/**
	 * Keeps every table that parse hands to the preference.
	 */
	private List<TableSchema> tables = new ArrayList<TableSchema>();
	/**
	 * Overrides only applyPreference and leaves each table unchanged, so a test can inspect the
	 * flags and comments parse produced.
	 */
	private IParsePreference recorder = new AbstractParsePreference() {
		@Override
		public void applyPreference(TableSchema tableSchema) {
			tables.add(tableSchema);
		}
	};
	
	/**
	 * Writes one sheet per array of rows; a null row or value is left absent, and a LocalDate gets
	 * a date format.
	 */
	private File workbook(String fileName, Object[][]... sheets) throws IOException {
		File file = dir.resolve(fileName).toFile();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			// Created once and shared by every date cell, since a workbook has a limited number of
			// cell styles.
			CellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
			for (Object[][] rows : sheets) {
				XSSFSheet sheet = workbook.createSheet();
				for (int i = 0; i < rows.length; i ++) {
					// A null row is never created, leaving a gap such as the missing third row of
					// Gap.xlsx.
					if (rows[i] == null)
						continue;
					XSSFRow row = sheet.createRow(i);
					for (int j = 0; j < rows[i].length; j ++) {
						Object value = rows[i][j];
						// Any other value, null included, gets no cell, which gives the blank
						// header in Slips.xlsx.
						if (value instanceof String)
							row.createCell(j).setCellValue((String) value);
						else if (value instanceof Number)
							row.createCell(j).setCellValue(((Number) value).doubleValue());
						else if (value instanceof Boolean)
							row.createCell(j).setCellValue((Boolean) value);
						else if (value instanceof LocalDate) {
							Cell cell = row.createCell(j);
							cell.setCellValue((LocalDate) value);
							cell.setCellStyle(dateStyle);
						}
					}
				}
			}
			// Runs only after all sheets are built. The try block then closes both the stream and
			// the workbook.
			workbook.write(out);
		}
		return file;
	}
	
	@Test
	public void readsEachColumnUnderItsOwnHeaderToTheLastRow() throws IOException {
		// The column under the blank header is dropped. The text header 2021 and the numeric
		// header 2022 both become columns. Qty mixes 5 with 2.5, giving DECIMAL(10,2). Memo is
		// "note" above an absent cell, giving a nullable VARCHAR(4). 4155550123 is too large for
		// INT, giving BIGINT.
		File file = workbook("Slips.xlsx", new Object[][] {
			{"ID", null, "Qty", "2021", "Memo", 2022},
			{1, "under the blank header", 5, 7, "note", 4155550123L},
			{2, "text", 2.5, 8, null, 7}});
		// The absent middle row makes ID nullable, and the test expects the last row's 4155550123
		// both to make the column BIGINT and to be its example.
		File gap = workbook("Gap.xlsx", new Object[][] {{"ID"}, {1}, null, {4155550123L}});
		
		String script = new TableSchemaParser(new FileMeta(file.getPath())).parse();
		
		assertTrue(script.contains("CREATE TABLE Slips (\n\tID INT NOT NULL,\n\tQty DECIMAL(10,2) NOT NULL,\n"
				+ "\t2021 INT NOT NULL,\n\tMemo VARCHAR(4),\n\t2022 BIGINT NOT NULL,\n\tConstraint PK_Slips PRIMARY KEY (ID)\n)"), script);
		
		script = new TableSchemaParser(new FileMeta(gap.getPath())).parse();
		
		assertTrue(script.contains("(\n\tID BIGINT,\n") && script.contains("@name = N'Example' ,@value = N'4155550123' ,"), script);
	}
	
	@Test
	public void parsesOneWorkbookWithDefaultOptions() throws IOException {
		// Expected names: Sales Report becomes Sales_Report, 12 Sales becomes Sales, and the
		// second Name! becomes Name2. Active holds booleans and comes out as VARCHAR(5), the
		// length of "false".
		File file = workbook("Sales Report.xlsx", new Object[][] {
			{"ID", "Unit Price ($)", "12 Sales", "Name", "Name!", "Born", "Active", "Note"},
			{1, 2.5, 7, "Bo", "Alice", LocalDate.of(2020, 1, 31), true, "x"},
			{2, 3, 8, "O'Neil", "Al", LocalDate.of(2020, 2, 1), false, null}});
		
		String script = new TableSchemaParser(new FileMeta(file.getPath())).parse();
		
		assertTrue(script.startsWith("if exists (select top 1 1 from sys.tables where name='Sales_Report') drop table Sales_Report\nGO\n"
				+ "CREATE TABLE Sales_Report (\n\tID INT NOT NULL,\n\tUnit_Price DECIMAL(10,2) NOT NULL,\n\tSales INT NOT NULL,\n"
				+ "\tName VARCHAR(6) NOT NULL,\n\tName2 VARCHAR(5) NOT NULL,\n\tBorn DATE NOT NULL,\n\tActive VARCHAR(5) NOT NULL,\n"
				+ "\tNote VARCHAR(1),\n\tConstraint PK_Sales_Report PRIMARY KEY (ID)\n)\n"), script);
		assertTrue(script.contains("@name = N'Comment' ,@value = N'Sales Report.xlsx' ,"), script);
		assertTrue(script.contains("@name = N'Comment' ,@value = N'" + NOTICE + "Unit Price ($)' ,"), script);
		// The single quote in O'Neil must be doubled inside the N'...' literal.
		assertTrue(script.contains("@name = N'Example' ,@value = N'O''Neil' ,"), script);
		assertTrue(script.contains("@name = N'Example' ,@value = N'2020-02-01' ,"), script);
	}
	
	@Test
	public void writesAllDropGuardsFirstThenEachTableInFileOrder() throws IOException {
		File first = workbook("First.xlsx", new Object[][] {{"ID"}, {1}});
		File second = workbook("Second.xlsx", new Object[][] {{"ID"}, {1}});
		
		String script = new TableSchemaParser(new FileMeta(first.getPath()), new FileMeta(second.getPath())).parse();
		
		// Both drop guards, each followed by GO, come before the first CREATE. All of First's
		// statements then precede Second's CREATE.
		assertTrue(script.startsWith(TableSchemaParser.generateDropTableScript("First") + "\nGO\n"
				+ TableSchemaParser.generateDropTableScript("Second") + "\nGO\nCREATE TABLE First ("), script);
		assertTrue(script.indexOf("@level1name = 'First'") < script.indexOf("CREATE TABLE Second ("), script);
	}
	
	@Test
	public void makesOneTablePerSheetWithoutTheWorkingTableFlag() throws IOException {
		File file = workbook("Regions.xlsx", new Object[][] {{"ID"}, {1}}, new Object[][] {{"ID"}, {2}});
		
		// With the fourth argument true, each sheet becomes its own table named Sheet0, Sheet1 and
		// so on. With the third false, neither table is marked as working.
		String script = new TableSchemaParser(new FileMeta(file.getPath(), false, false, true)).parse(recorder);
		
		assertTrue(script.contains("CREATE TABLE Sheet0 (") && script.contains("CREATE TABLE Sheet1 ("), script);
		assertEquals(2, tables.size());
		assertTrue(!tables.get(0).isWorkingTable() && !tables.get(1).isWorkingTable());
	}
	
	@Test
	public void handsTheWorkingTableFlagToThePreference() throws IOException {
		File file = workbook("Stage.xlsx", new Object[][] {{"ID"}, {1}});
		
		new TableSchemaParser(new FileMeta(file.getPath(), false, true)).parse(recorder);
		
		assertTrue(tables.get(0).isWorkingTable());
	}
	
	@Test
	public void takesTheCommentRowAsCommentsNotData() throws IOException {
		File file = workbook("Codes.xlsx", new Object[][] {{"ID", "Code"}, {"the key", "the code"}, {1, "ab"}});
		
		// With the second argument true, the row under the header becomes column comments rather
		// than data. So Code's length comes only from "ab", which gives VARCHAR(2).
		String script = new TableSchemaParser(new FileMeta(file.getPath(), true, false)).parse(recorder);
		
		List<ColumnSchema> columns = tables.get(0).getColumns();
		assertEquals("the key", columns.get(0).getComment());
		assertEquals("the code", columns.get(1).getComment());
		assertTrue(script.contains("\n\tCode VARCHAR(2) NOT NULL,"), script);
	}
	
	@Test
	public void readsNoMoreThanSampleSizeRowsAfterTheHeader() throws IOException {
		File file = workbook("Codes.xlsx", new Object[][] {{"ID", "Code"}, {1, "ab"}, {2, "cd"}, {3, null}});
		FileMeta fileMeta = new FileMeta(file.getPath());
		// Only the first two data rows are sampled, so the absent Code value in the third one
		// never makes the column nullable.
		fileMeta.setSampleSize(2);
		
		String script = new TableSchemaParser(fileMeta).parse();
		
		assertTrue(script.contains("\n\tCode VARCHAR(2) NOT NULL,"), script);
	}
	
	@Test
	public void placesThePreferenceChangesAndFragments() throws IOException {
		File file = workbook("Stock.xlsx", new Object[][] {{"Qty"}, {5}});
		
		String script = new TableSchemaParser(new FileMeta(file.getPath())).parse(new AbstractParsePreference() {
			@Override
			public void applyPreference(TableSchema tableSchema) {
				// The drop guard below names T_Stock, so applyPreference has to run before any
				// script text is produced.
				tableSchema.setTableName("T_" + tableSchema.getTableName());
				tableSchema.getColumns().get(0).setSyntax("Qty > 0");
			}
			@Override
			public String getPreColumnScripts(TableSchema tableSchema) {
				return "\n\tID INT NOT NULL,";
			}
			@Override
			public String getPostColumnScripts(TableSchema tableSchema) {
				return "\n\tNote VARCHAR(10),";
			}
			@Override
			public String getIndexScripts(TableSchema tableSchema) {
				return "INDEX;";
			}
			@Override
			public String getConstraintsScripts(TableSchema tableSchema) {
				// Even a null here still lets the PK_T_Stock line appear, on the ID column that
				// came from the pre-column fragment.
				return null;
			}
			@Override
			public String getPostTableScripts(TableSchema tableSchema) {
				return "POST;";
			}
		});
		
		assertTrue(script.startsWith(TableSchemaParser.generateDropTableScript("T_Stock") + "\nGO\nCREATE TABLE T_Stock (\n\tID INT NOT NULL,"
				+ "\n\tQty INT NOT NULL,\n\tNote VARCHAR(10),\n\tConstraint PK_T_Stock PRIMARY KEY (ID)\n)\n"), script);
		assertTrue(script.contains("\nexec sp_addextendedproperty @name = N'Syntax' ,@value = N'Qty > 0' ,"), script);
		// The index fragment and then the post-table fragment come last, after the final GO that
		// follows the extended properties.
		assertTrue(script.endsWith("@level2name = 'Qty'\n\nGO\nINDEX;POST;"), script);
	}
	
	@Test
	public void publicHelpersRenderAndRescale() {
		assertEquals("if exists (select top 1 1 from sys.tables where name='T') drop table T", TableSchemaParser.generateDropTableScript("T"));
		assertEquals("if exists (select top 1 1 from sys.views where name='V') drop view V", TableSchemaParser.generateDropViewScript("V"));
		assertEquals("O''Neil St", TableSchemaParser.fixSqlValueString("O'Neil\nSt"));
		assertNull(TableSchemaParser.fixSqlValueString(null));
		
		ColumnSchema decimal = new ColumnSchema("Price", "Price", 1).setColumnType("decimal").setExample("-1.231");
		ColumnSchema string = new ColumnSchema("Code", "Code", 2).setColumnType("string").setExample("3.14159");
		// The decimal example -1.231 is expected to become -1.24, rounded away from zero to
		// getScale places. The string column's example is left untouched.
		TableSchemaParser.rescaleExample(decimal);
		TableSchemaParser.rescaleExample(string);
		assertEquals("-1.24", decimal.getExample());
		assertEquals("3.14159", string.getExample());
	}
	
	@Test
	public void skipsAFileThatCannotBeRead() {
		// A path that cannot be read gives an empty script rather than an exception.
		String script = new TableSchemaParser(new FileMeta(dir.resolve("Missing.xlsx").toString())).parse();
		
		assertEquals("", script);
	}
}
