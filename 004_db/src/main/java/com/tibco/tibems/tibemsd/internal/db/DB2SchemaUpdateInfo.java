/*
 * Supplies DB2 syntax for schema update statements: a column type change uses ALTER COLUMN ... SET
 * DATA TYPE, and a new column uses ADD COLUMN.
 */
package com.tibco.tibems.tibemsd.internal.db;

/**
 * The Class DB2SchemaUpdateInfo.
 */
public class DB2SchemaUpdateInfo extends DefaultSchemaUpdateInfo {
	
	@Override
	public String getDialectString() {		
		// Matched case-insensitively as a substring of the configured driver dialect.
		return "DB2";
	}	
	
	@Override
	String alterTableColumn(String alter_table, String alter_column_name,
			String alter_column_type) {
		return "ALTER TABLE " + alter_table +
		" ALTER COLUMN " + alter_column_name +
		" SET DATA TYPE " + alter_column_type;	
	}

	@Override
	String addNonExistingColumn(String alter_table, String alter_column,
			String alter_type) {
		return "ALTER TABLE " + alter_table +
		" ADD COLUMN " + alter_column +
		" " + alter_type;
	}
}
