/*
 * Supplies SQL Server syntax for the schema update steps: ALTER COLUMN in place of modify. Column
 * additions are wrapped in an INFORMATION_SCHEMA existence check, so a column that is already
 * present is skipped.
 */
package com.tibco.tibems.tibemsd.internal.db;

public class MSSQLServerSchemaUpdateInfo extends DefaultSchemaUpdateInfo {

	@Override
	public String getDialectString() {
		return "SQLServer";
	}
	@Override
	String alterTableColumn(String tableName, String columnName, String columnType) {
		return "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + columnType;
	}
	@Override
	String addNonExistingColumn(String tableName, String columnName,
			String columnType) {

		return "if not exists ( select * from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='" + tableName + "' and COLUMN_NAME='" + columnName+"') " + "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType ;

	}
}
