package jalvavio.etl.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.LocalDate;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TableSchemaParserTest {
	@TempDir
	Path dir;
	
	/**
	 * Writes one sheet per array of rows; a null value leaves the cell absent, and a LocalDate gets
	 * a date format.
	 */
	private File workbook(String fileName, Object[][]... sheets) throws IOException {
		File file = dir.resolve(fileName).toFile();
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			CellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
			for (Object[][] rows : sheets) {
				XSSFSheet sheet = workbook.createSheet();
				for (int i = 0; i < rows.length; i ++) {
					XSSFRow row = sheet.createRow(i);
					for (int j = 0; j < rows[i].length; j ++) {
						Object value = rows[i][j];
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
			workbook.write(out);
		}
		return file;
	}
	
	@Test
	public void readsEachColumnUnderItsOwnHeaderToTheLastRow() throws IOException {
		File file = workbook("Slips.xlsx", new Object[][] {
			{"ID", null, "Qty", "2021", "Memo"},
			{1, "under the blank header", 5, 7, "note"},
			{2, "text", 2.5, 8, null}});
		
		String script = new TableSchemaParser(new FileMeta(file.getPath())).parse();
		
		assertTrue(script.contains("CREATE TABLE Slips (\n\tID INT NOT NULL,\n\tQty DECIMAL(10,2) NOT NULL,\n"
				+ "\t2021 INT NOT NULL,\n\tMemo VARCHAR(4),\n\tConstraint PK_Slips PRIMARY KEY (ID)\n)"), script);
	}
}
