/*
 * Builds the lists of SQL statements that bring an existing data store schema up to a later
 * layout, one list per release step. Each step walks Hibernate's mapped tables and picks tables by
 * exact name. It then passes their columns through iterateColumns with a ColumnAction callback,
 * which decides which columns produce a statement. Each column's SQL type is rendered for the
 * given dialect. Statement text comes from alterTableColumn, which subclasses may override, and
 * addNonExistingColumn, which subclasses must supply, so one traversal yields dialect-specific SQL
 * in table order, then column order.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.ArrayList;
import java.util.Iterator;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;

/**
 * Helper class that builds the schema update statements needed between releases.
 * The default schema update assumes default database dialect syntax.
 */
public abstract class DefaultSchemaUpdateInfo implements ISchemaUpdateInfo {

	/**
	 * Called once per column of a table; implementations filter by column name and may append
	 * statements to the list they are handed.
	 */
	interface ColumnAction {
		void process(String tableName, ArrayList<String> schemaUpdateSTs, String columnName, String columnType);
	}

	/**
	 * Visits every column of the table in mapping order, resolving each column's SQL type for the
	 * dialect before handing name and type to the action; only the action decides whether anything
	 * is appended.
	 */
	void iterateColumns(Dialect dialect, Table table, ArrayList<String> schemaUpdateSTs, ColumnAction action) {
		String tableName = table.getName();
		@SuppressWarnings("unchecked")
		Iterator<Column> iterator = table.getColumnIterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();

			String columnName = column.getName();
			String columnType = column.getSqlType(dialect, null);

			action.process(tableName, schemaUpdateSTs, columnName, columnType);
		}
	}

	@Override
	abstract public String getDialectString();

	/**
	 * Default modify syntax; for example table TXN_RECS, column XID and type varchar(64) give
	 * "alter table TXN_RECS modify XID varchar(64)". Dialects with other syntax override this.
	 */
	String alterTableColumn(String tableName, String columnName, String columnType) {
		return "alter table " + tableName + " modify " + columnName + " " + columnType;
	}
	/**
	 * Adds one alter statement for the column whose name matches exactly, case included; if the
	 * table has no such column, nothing is added.
	 */
	void createAlterCmdForColumn(final Table table, final Dialect dialect,
			final ArrayList<String> schemaUpdateSTs, final String targetColumnName) {

		ColumnAction action = new ColumnAction() {

			@Override
			public void process(String tableName, ArrayList<String> schemaUpdateSTs, String columnName,
					String columnType) {
				if (targetColumnName.equals(columnName)) {
					String alterStr = alterTableColumn(tableName, columnName, columnType);
					schemaUpdateSTs.add(alterStr);
				}
			}
		};
		iterateColumns(dialect, table, schemaUpdateSTs, action);
	}
	/**
	 * Hook for every mapped table not named in the 5.0-to-5.1 step; it is empty here, so only
	 * those three tables contribute unless a subclass overrides it.
	 */
	void dbSpecific50To51SchemaUpdateStrings(Table table, String tableName, Dialect dialect, ArrayList<String> schemaUpdateSTs) {
	}
	@Override
	public ArrayList<String> get50To51SchemaUpdateStrings(Configuration configuration, Dialect dialect) {

		ArrayList<String> schemaUpdateSTs = new ArrayList<String>();

		Iterator<Table> iterator = configuration.getTableMappings();

		while (iterator.hasNext()) {
			Table table = iterator.next();

			String tableName = table.getName();

			// Table names are compared case-sensitively, so a table mapped under a differently
			// cased name falls through to the dialect hook.
			if (tableName.equals("TXN_RECS")) { // modify Table TXN_RECS column

				createAlterCmdForColumn(table, dialect, schemaUpdateSTs, "XID");
			} else if (tableName.equals("CONSUMER_RECS")) {
				// modify Table CONSUMER_RECS columns

				createAlterCmdForColumn(table, dialect, schemaUpdateSTs, "SELECTOR_STRING");
				createAlterCmdForColumn(table, dialect, schemaUpdateSTs, "SELECTOR_BYTES");
			} else if (tableName.equals("EMS_HBLOCK_TABLE")) {
				// modify Table EMS_HBLOCK_TABLE

				createAlterCmdForColumn(table, dialect, schemaUpdateSTs, "JDBCURL");
			} else {
				dbSpecific50To51SchemaUpdateStrings(table, tableName, dialect, schemaUpdateSTs);
			}

		}

		return schemaUpdateSTs;
	}

	/**
	 * Subclasses supply the dialect's add-column statement; the SQL Server version wraps it in an
	 * existence check.
	 */
	abstract String addNonExistingColumn(String tableName, String columnName, String columnType);

	@Override
	public ArrayList<String> get51To60SchemaUpdateStrings(Configuration configuration, Dialect dialect) {

		ArrayList<String> schemaUpdateSTs = new ArrayList<String>();

		Iterator<Table> iterator = configuration.getTableMappings();

		while (iterator.hasNext()) {
			Table table = iterator.next();

			String tableName = table.getName();

			if (tableName.equals("EMS_SYS_RECORDS_TABLE")) {

				iterateColumns(dialect, table, schemaUpdateSTs, new ColumnAction() {

					@Override
					public void process(String tableName, ArrayList<String> schemaUpdateSTs, String columnName,
							String columnType) {
						// Column names match case-insensitively here, unlike the exact match used
						// in the 5.0-to-5.1 step.
						if (columnName.equalsIgnoreCase("OPEN_DATE")
								|| columnName.equalsIgnoreCase("CLOSE_DATE")
								|| columnName.equalsIgnoreCase("COMPATIBLE")
								|| columnName.equalsIgnoreCase("SERVER_UID")) {
							String createStr = addNonExistingColumn(tableName, columnName, columnType);
							schemaUpdateSTs.add(createStr);
						}
					}
				});

			}

		}
		// Empty when no mapped table is named EMS_SYS_RECORDS_TABLE.
		return schemaUpdateSTs;
	}

	@Override
	public ArrayList<String> get60To80SchemaUpdateStrings(Configuration configuration, Dialect dialect) {

		ArrayList<String> schemaUpdateSTs = new ArrayList<String>();

		Iterator<Table> iterator = configuration.getTableMappings();

		while (iterator.hasNext()) {
			Table table = iterator.next();

			String tableName = table.getName();

			if (tableName.equals("EMS_SYS_RECORDS_TABLE")) {

				iterateColumns(dialect, table, schemaUpdateSTs, new ColumnAction() {

					@Override
					public void process(String tableName, ArrayList<String> schemaUpdateSTs, String columnName,
							String columnType) {
						// Exact-case comparison, unlike the case-insensitive checks used for the
						// other two tables in this step.
						if (columnName.equals("UPDATE_NUMBER")) {
							String createStr = addNonExistingColumn(tableName, columnName, columnType);
							schemaUpdateSTs.add(createStr);
						}
					}
				});

			} else if (tableName.equals("CONSUMER_RECS")) {
				
				iterateColumns(dialect, table, schemaUpdateSTs, new ColumnAction() {

					@Override
					public void process(String tableName, ArrayList<String> schemaUpdateSTs, String columnName,
							String columnType) {
						// Only these four columns are added; any other column already on
						// CONSUMER_RECS produces no statement.
						if (columnName.equalsIgnoreCase("SHARED_SUB_NAME")
								|| columnName.equalsIgnoreCase("SHARED_DURABLE_FLAG")
								|| columnName.equalsIgnoreCase("SHARED_SUB_ID")
								|| columnName.equalsIgnoreCase("CREATED")) {
							String createStr = addNonExistingColumn(tableName, columnName, columnType);
							schemaUpdateSTs.add(createStr);
						}
					}
				});
			
			} else if (tableName.equals("EMS_MESSAGES")) {
				
				iterateColumns(dialect, table, schemaUpdateSTs, new ColumnAction() {

					@Override
					public void process(String tableName, ArrayList<String> schemaUpdateSTs, String columnName,
							String columnType) {
						if (columnName.equalsIgnoreCase("DELIVERYTIME")
								|| columnName.equalsIgnoreCase("DELIVERY_COUNT")) {
							String createStr = addNonExistingColumn(tableName, columnName, columnType);
							schemaUpdateSTs.add(createStr);
						}
					}
				});
			
			}

		}
		// Order follows table iteration, so statements for one table stay together but tables
		// appear in mapping order.
		return schemaUpdateSTs;
	}
}
