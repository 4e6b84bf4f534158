/*
 * Lists the database flavours that have schema update rules and gives each constant an
 * ISchemaUpdateInfo built by reflection from the package class of the same name.
 * CreateStoreCallable walks the constants in declaration order.
 */
package com.tibco.tibems.tibemsd.internal.db;

/**
 * The Enum DBSchemaUpdateTypes.
 */
public enum DBSchemaUpdateTypes {
	DB2SchemaUpdateInfo, 
	MySQLSchemaUpdateInfo, 
	MSSQLServerSchemaUpdateInfo, 
	OracleSchemaUpdateInfo;
	
	private ISchemaUpdateInfo m_schemaUpdateInfo = null;
	
	DBSchemaUpdateTypes() {
		createInstance();
	}	
	
	// Instantiates the class of this package named after the constant
	@SuppressWarnings("unchecked")
	private void createInstance() {

		final String packageName = "com.tibco.tibems.tibemsd.internal.db";
		Class utilClass = null;
		
		try {
			utilClass = Class.forName(packageName+"."+this.toString());
			m_schemaUpdateInfo = (ISchemaUpdateInfo)utilClass.newInstance();
		} catch (Exception e) {
			// A failed lookup only prints; getSchemaUpdateInfo then returns null for that
			// constant.
			System.out.println("ERROR: Unable to find/create the required class "+this.toString()); 
		}
	}
	
	public ISchemaUpdateInfo getSchemaUpdateInfo() {
		return m_schemaUpdateInfo;
	}
	
}
