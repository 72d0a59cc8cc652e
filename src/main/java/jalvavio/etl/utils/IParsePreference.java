/*
 * Per-table hooks that TableSchemaParser.parse calls, applyPreference before the script getters. A
 * null script counts as empty text.
 */
package jalvavio.etl.utils;

import jalvavio.etl.model.TableSchema;

public interface IParsePreference {
	void applyPreference(TableSchema tableSchema);
	String getPreColumnScripts(TableSchema tableSchema);  
	String getPostColumnScripts(TableSchema tableSchema);
	String getIndexScripts(TableSchema tableSchema);
	String getConstraintsScripts(TableSchema tableSchema);
	String getPostTableScripts(TableSchema tableSchema);
}
