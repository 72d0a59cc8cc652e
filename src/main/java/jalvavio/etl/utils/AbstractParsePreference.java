/*
 * Gives every IParsePreference hook a do-nothing default: applyPreference leaves the table as it
 * is and each script hook returns an empty string. A subclass then overrides only the hooks it
 * needs.
 */
package jalvavio.etl.utils;

import jalvavio.etl.model.TableSchema;

public abstract class AbstractParsePreference implements IParsePreference {

	@Override
	public void applyPreference(TableSchema tableSchema) {
		
	}

	@Override
	public String getPreColumnScripts(TableSchema tableSchema) {
		return "";
	}

	@Override
	public String getPostColumnScripts(TableSchema tableSchema) {
		return "";
	}

	@Override
	public String getIndexScripts(TableSchema tableSchema) {
		return "";
	}

	@Override
	public String getConstraintsScripts(TableSchema tableSchema) {
		return "";
	}

	@Override
	public String getPostTableScripts(TableSchema tableSchema) {
		return "";
	}

}
