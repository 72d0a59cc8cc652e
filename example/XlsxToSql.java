import jalvavio.etl.utils.FileMeta;
import jalvavio.etl.utils.TableSchemaParser;

/**
 * Prints the SQL Server script for the .xlsx files named on the command line, one table per file.
 */
public class XlsxToSql {
	public static void main(String[] args) {
		FileMeta[] fileMetas = new FileMeta[args.length];
		for (int i = 0; i < args.length; i ++) {
			fileMetas[i] = new FileMeta(args[i]);
		}
		
		System.out.println(new TableSchemaParser(fileMetas).parse());
	}
}
