package com.tibco.tibems.tibemsd.internal.db;

import java.util.ArrayList;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

/**
 * Provides the schema update statements between data store versions for a database dialect.
 */
public interface ISchemaUpdateInfo {

	/**
	 * Interface fields are implicitly public, static and final.
	 */
	int compatible = 1;
	int updateNumber = 1;

	/**
	 * Each method returns the statements for one version step only.
	 */
	ArrayList<String> get50To51SchemaUpdateStrings(Configuration configuration, Dialect dialect);
	ArrayList<String> get51To60SchemaUpdateStrings(Configuration configuration, Dialect dialect);
	ArrayList<String> get60To80SchemaUpdateStrings(Configuration configuration, Dialect dialect);

	String getDialectString();
}
