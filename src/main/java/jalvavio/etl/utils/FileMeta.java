/*
 * Holds the settings TableSchemaParser reads once per workbook before parsing it. These are the
 * file to open, whether only the first sheet becomes a table, whether row two holds column
 * comments rather than data, the working-table flag, and how many rows are sampled to infer column
 * types. Constructors that take a path wrap it in a File. Fields not passed to a constructor keep
 * their declared defaults.
 */
package jalvavio.etl.utils;

import java.io.File;
import java.io.Serializable;

public final class FileMeta implements Serializable {
	private static final long serialVersionUID = 486246703799786728L;
	/**
	 * Rows after the header that are read per sheet. When the comment row is enabled it is one of
	 * these, which leaves 299 data rows by default.
	 */
	public static final int DEFAULT_SAMPLE_SIZE = 300;
	
	public FileMeta(String filePath) {
		setFile(new File(filePath));
	}
	
	/**
	 * firstSheetOnly keeps its default of true with this constructor and the next one taking a
	 * File and the same flags.
	 */
	public FileMeta(String filePath, boolean secondRowContainsComment, boolean workingTable)
	{
		this(filePath);
		this.secondRowContainsComment = secondRowContainsComment;
		this.workingTable = workingTable;
	}
	
	public FileMeta(String filePath, boolean firstSheetOnly, boolean secondRowContainsComment, boolean workingTable)
	{
		this(filePath);
		this.firstSheetOnly = firstSheetOnly;
		this.secondRowContainsComment = secondRowContainsComment;
		this.workingTable = workingTable;
	}
	
	public FileMeta(File file, boolean secondRowContainsComment, boolean workingTable)
	{
		setFile(file);
		this.secondRowContainsComment = secondRowContainsComment;
		this.workingTable = workingTable;
	}
	
	public FileMeta(File file, boolean firstSheetOnly, boolean secondRowContainsComment, boolean workingTable)
	{
		setFile(file);
		this.firstSheetOnly = firstSheetOnly;
		this.secondRowContainsComment = secondRowContainsComment;
		this.workingTable = workingTable;
	}
	
	private String fileName;
	public String getFileName() {
		return fileName;
	}
	public FileMeta setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	private File file = null;
	/**
	 * Defaults are one sheet, no comment row and not a working table.
	 */
	private boolean firstSheetOnly = true;
	private boolean secondRowContainsComment = false;
	/**
	 * The parser copies this onto the table only in first-sheet mode; when every sheet is parsed
	 * the flag is not read.
	 */
	private boolean workingTable = false;
	/**
	 * Must be at least 1 for any data row to be sampled. With 0 only the header row is read, so no
	 * column gets a type.
	 */
	private int sampleSize = DEFAULT_SAMPLE_SIZE;
	
	public boolean isSecondRowContainsComment() {
		return secondRowContainsComment;
	}
	public FileMeta setSecondRowContainsComment(boolean secondRowContainsComment) {
		this.secondRowContainsComment = secondRowContainsComment;
		return this;
	}
	public boolean isWorkingTable() {
		return workingTable;
	}
	public FileMeta setWorkingTable(boolean workingTable) {
		this.workingTable = workingTable;
		return this;
	}
	public boolean isFirstSheetOnly() {
		return firstSheetOnly;
	}
	public FileMeta setFirstSheetOnly(boolean firstSheetOnly) {
		this.firstSheetOnly = firstSheetOnly;
		return this;
	}
	public File getFile() {
		return file;
	}
	public FileMeta setFile(File file) {
		this.file = file;
		return this;
	}
	public int getSampleSize() {
		return sampleSize;
	}
	/**
	 * Unlike the other setters this returns void, so it cannot end a setter chain.
	 */
	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}
	
}
