/*
 * MySQL variant of the schema updater: it names its dialect, builds column-adding ALTER TABLE
 * statements without parentheses, and adds one extra step to the 5.0 to 5.1 update for the
 * EMS_MESSAGES table.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.ArrayList;

import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Table;

public class MySQLSchemaUpdateInfo extends DefaultSchemaUpdateInfo {

	@Override
	public String getDialectString() {
		return "MySQL";
	}

	@Override
	String addNonExistingColumn(String tableName, String columnName,
			String columnType) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("ALTER TABLE ");
		sb.append(tableName).append(' ');
		// Example: ("T", "C", "BLOB") gives "ALTER TABLE T ADD C BLOB".
		sb.append("ADD ").append(columnName).append(' ').append(columnType);		
		
		return sb.toString();
	}

	@Override
	void dbSpecific50To51SchemaUpdateStrings(Table table, String tableName,
			Dialect dialect, ArrayList<String> updateStrings) {
		// Only EMS_MESSAGES gets the extra step; for any other table nothing is passed on.
		if (tableName.equals("EMS_MESSAGES")) {
			createAlterCmdForColumn(table, dialect, updateStrings,
					"LARGE_MESSAGE_BODY");
		}
	}

}
