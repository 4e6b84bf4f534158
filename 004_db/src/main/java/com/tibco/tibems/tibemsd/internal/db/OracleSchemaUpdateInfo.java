/*
 * Oracle variant of the schema updater: it names its dialect and wraps the added column definition
 * in parentheses.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class OracleSchemaUpdateInfo extends DefaultSchemaUpdateInfo {

	@Override
	public String getDialectString() {
		return "Oracle";
	}

	
	@Override
	String addNonExistingColumn(String tableName, String columnName,
			String columnType) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("ALTER TABLE ");
		sb.append(tableName).append(' ');
		sb.append("ADD (").append(columnName).append(' ').append(columnType);
		// Example: ("T", "C", "NUMBER") gives "ALTER TABLE T ADD (C NUMBER)".
		sb.append(')');
		
		return sb.toString();
	}
}
