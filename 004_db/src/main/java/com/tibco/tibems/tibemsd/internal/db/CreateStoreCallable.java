package com.tibco.tibems.tibemsd.internal.db;

import com.tibco.tibems.tibemsd.internal.db.util.DBStoreInfo;
import com.tibco.tibems.tibemsd.internal.db.util.DBStoreUtilCallable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * The Class CreateStoreCallable.
 */
public class CreateStoreCallable implements DBStoreUtilCallable {

	/**
	 * Sets the store info.
	 *
	 * @param storeInfo the store info
	 * @param exportToFile the export to file
	 * @param exportFlag the export script combination flag
	 */
	public void setStoreInfo(DBStoreInfo storeInfo, boolean exportToFile,
			boolean exportFlag) {
		m_storeInfo = storeInfo;
		m_exportToFile = exportToFile;
		m_exportFlag = exportFlag;
	}

	/**
	 * sysRecordExists is set only as a side effect of getUpdateNumber. It decides whether
	 * getSystemRecordUpdateString emits UPDATE or INSERT, and it stays false, giving INSERT,
	 * unless a row was found.
	 */
	private DBStoreInfo m_storeInfo = null;
	private boolean m_exportToFile = false;
	private boolean m_exportFlag = false;
	private boolean sysRecordExists = false;
	
	/**
	 * Versions are matched with indexOf(...) == 0, meaning the stored version starts with this
	 * text. For example, "5.1.2" starts with PRE_SCHEMA_VERSION.
	 */
	final static String firstEMSDBVERSION = "5.0.0";
	final static String PRE_SCHEMA_VERSION = "5.1";

	/* (non-Javadoc)
	 * @see com.tibco.tibems.tibemsd.internal.db.util.DBStoreUtilCallable#call()
	 */
	public Void call() throws Exception {
		processStore(m_storeInfo);
		return null;
	}

	/**
	 * Gets the EMS version stored in the system records table.
	 *
	 * @return the version, or null if it could not be read
	 * @param configuration 
	 */
	private String getEMSVersion(Configuration configuration) {
		
		final String commandGetVersion = "select version from EMS_SYS_RECORDS_TABLE";
		String version = null;
		
		// A SessionFactory is built and closed on each call, so no connection is held between
		// these helpers.
		SessionFactory sf = configuration.buildSessionFactory();
		StatelessSession sess = sf.openStatelessSession();
		
		try {
			java.sql.Connection 
			conn = sess.connection();

			PreparedStatement 
			pstmt = conn.prepareStatement(commandGetVersion);

			try {
				ResultSet rs = pstmt.executeQuery();

				if (null != rs && rs.next()) {
					version = rs.getString(1);
				}
				
			} finally {
				if (pstmt != null)
					pstmt.close();
			}
		} catch (SQLException se) {
			// On a failed query the method returns null, and schemaUpdate then applies every
			// update step.
			System.out.println("WARNING: " + se.getMessage());
		} finally {
			sess.close();
			sf.close();
		}

		return version;
	}	
	
	
	/**
	 * Gets the update number.
	 *
	 * @param configuration the configuration
	 * @return the update number
	 */
	private int getUpdateNumber(Configuration configuration) {
		
		// Also records whether a system record exists
		
		int update_number = 0;
		// The first query only tests whether a row exists. The result is 0 when there is no row or
		// the query throws, and schemaUpdate reads 0 as not yet updated.
		final String commandCount = "select SYSTEM_REC_ID from EMS_SYS_RECORDS_TABLE";
		final String commandGetUpdateNumber = "select UPDATE_NUMBER from EMS_SYS_RECORDS_TABLE";
		SessionFactory sf = configuration.buildSessionFactory();
		StatelessSession sess = sf.openStatelessSession();
		
		try {
			java.sql.Connection 
			conn = sess.connection();

			PreparedStatement 
			pstmt = conn.prepareStatement(commandCount);

			try {
				ResultSet rs = pstmt.executeQuery();

				if (null != rs && rs.next()) {
					sysRecordExists = true;
					pstmt.close();
					pstmt = conn.prepareStatement(commandGetUpdateNumber);
					rs = pstmt.executeQuery();
					if (null != rs && rs.next()) {
						update_number = rs.getInt(1);
					}
				}
			} finally {
				if (pstmt != null)
					pstmt.close();
			}
		} catch (SQLException se) {
		} finally {
			sess.close();
			sf.close();
		}

		return update_number;
	}	
	
	/**
	 * Update store.
	 *
	 * @param configuration the configuration
	 * @param alterStrings the alter strings
	 * @param exportFlag the export script combination flag
	 * @param exportToFile the export to file
	 * @param exportStream the export file stream to use if writing the SQL to file
	 * @throws Exception the exception
	 */
	private void updateStore(Configuration configuration, ArrayList<String>alterStrings, boolean exportFlag, boolean exportToFile, DataOutputStream exportStream) throws Exception {
		
		java.sql.Connection 
		conn = null;
		
		StatelessSession sess = null;
		SessionFactory sf = null;
		
		try {
			// When exportFlag is false, no connection is opened. Commands are only written to the
			// file or printed, never executed.
			if (exportFlag) {
				sf = configuration.buildSessionFactory();
				sess = sf.openStatelessSession();
				conn = sess.connection();
				conn.setAutoCommit(false);
			}

			PreparedStatement 
			pstmt = null;

			try {
				for (int loop=0; loop < alterStrings.size(); loop++) {
					String command = alterStrings.get(loop);
					if (exportToFile) {
						exportStream.writeBytes(command);
						exportStream.writeBytes("\n");
					}
					else {
						System.out.println(command);
					}
					
					if (exportFlag) {
						// Each statement runs on its own. A failure is logged and the loop goes
						// on, so later alters still run in the same transaction.
						try {
							if (pstmt != null)
								pstmt.close();
							pstmt = conn.prepareStatement(command);
							pstmt.execute();
						} catch (Exception e) {
							System.out.println("WARNING: " + e.getMessage());								
						}
					}
				}
			} finally {
				if (pstmt != null)
					pstmt.close();
			}
		} catch (SQLException se) {
			throw se;
		} finally {
			if(sess != null){
				// The commit sits in finally, so statements that succeeded are committed even when
				// writing to the export stream throws.
				conn.commit();
				sess.close();
				sf.close();
			}
		}

	}	
	
	/**
	 * Gets the system record update string.
	 *
	 * @return the system record update string
	 */
	private ArrayList<String> getSystemRecordUpdateString() {
		
		ArrayList<String> ret_alters = new ArrayList<String>();
		String alterString = null;
		
		// An existing system record exists => Update							
		if (sysRecordExists) {
			// Both branches set UPDATE_NUMBER to 1. That value is what makes a later schemaUpdate
			// stop at its first check.
			alterString = "UPDATE EMS_SYS_RECORDS_TABLE SET COMPATIBLE=1, UPDATE_NUMBER=1 WHERE SYSTEM_REC_ID=1";
		}
		else  {			
			alterString = "INSERT INTO EMS_SYS_RECORDS_TABLE (SYSTEM_REC_ID, COMPATIBLE, UPDATE_NUMBER) " +					
			" VALUES (1, 1, 1) ";
		}
		
		ret_alters.add(alterString);
		return(ret_alters);
	}	
	
	/**
	 * Schema update.
	 *
	 * @param configuration
	 * @param exportFile the export file
	 * @param storeInfo the store info
	 * @throws Exception the exception
	 */
	void schemaUpdate(Configuration configuration, String exportFile,
			DBStoreInfo storeInfo) throws Exception {

		ArrayList <String> ret_alters = null;
		final int EMPTY_VERSION = - 1;
		int emsVersion50 = EMPTY_VERSION;
		int emsVersion51 = EMPTY_VERSION;
		String emsVersion = null;

		DataOutputStream exportStream = null;
		
		// If update number is >= 1, then the schema has already been updated
		if (getUpdateNumber(configuration) >= 1) {
			System.out.println("WARNING: Schema has already been updated to current schema version, nothing more to update");
			return;
		}
		
		Dialect dialect = Dialect.getDialect(configuration.getProperties());
		
		try {
			// The file is opened without append, so an existing log is overwritten. The create
			// path opens it in append mode to keep SchemaExport's output.
			if (null != exportFile &&  m_exportToFile) {					
					File exportFileHandle = new File(exportFile);
					exportStream = new DataOutputStream(new FileOutputStream(exportFileHandle));
			}
		} catch (Exception e) {
			throw new Exception("Error: failed during store update, exportFile creation failed");
		}		
		
		emsVersion = getEMSVersion(configuration);
		if (null != emsVersion) {
			// emsVersion51 is computed only when "5.0.0" does not occur anywhere in the version.
			// If it occurs later in the string, emsVersion51 stays -1.
			emsVersion50 = emsVersion.indexOf(firstEMSDBVERSION);
			
			if (emsVersion50 == -1) {
				emsVersion51 = emsVersion.indexOf(PRE_SCHEMA_VERSION);
			}
		}
		
		try {
			// These are executed in order on the version update path
			for (DBSchemaUpdateTypes dbUpdateType : DBSchemaUpdateTypes.values()) {
				ISchemaUpdateInfo si = dbUpdateType.getSchemaUpdateInfo();
				
				if (storeInfo.m_dbstoreDriverDialect.toLowerCase().contains(
							si.getDialectString().toLowerCase())) {
						if (dialect.hasAlterTable() == false)
							throw new Exception(
									"WARNING: Alter table command does not exist for this dialect, cannot update");
						
						/**
						* Schemas at version 5.0, or with no stored version
						*/
						if (null == emsVersion || emsVersion50 == 0) {
							ret_alters = si.get50To51SchemaUpdateStrings(configuration, dialect);
							updateStore(configuration, ret_alters, m_exportFlag, m_exportToFile, exportStream);
						}
						
						/**
						* Schemas at version 5.0 or 5.1, or with no stored version
						*/
						if (null == emsVersion || emsVersion50 == 0 || emsVersion51 == 0) {
							ret_alters = si.get51To60SchemaUpdateStrings(configuration, dialect);
							updateStore(configuration, ret_alters, m_exportFlag, m_exportToFile, exportStream);
						}
						
						/**
						* Schemas older than 8.0, or with no stored version
						*/
						if (null == emsVersion || Integer.valueOf(emsVersion.split("\\.")[0]) < 8) {
							ret_alters = si.get60To80SchemaUpdateStrings(configuration, dialect);						
							updateStore(configuration, ret_alters, m_exportFlag, m_exportToFile, exportStream);
						}
						
						// This runs after the alters, so UPDATE_NUMBER becomes 1 only once all the
						// steps have been issued.
						updateStore(configuration, getSystemRecordUpdateString(), m_exportFlag, m_exportToFile, exportStream);
				}
				
				
			}
		}
		finally {
			if (exportStream != null) {
				exportStream.close();											
			}
		}

	}

	/**
	 * Process store.
	 *
	 * @param storeInfo the store info
	 * @throws Exception the exception
	 */
	void processStore(DBStoreInfo storeInfo) throws Exception {
		String exportFile = null;
		// The DataStore is built only for its Configuration, with a null instance id.
		DataStore tmpStore = new DataStore(storeInfo.m_storeName,
				storeInfo.m_dbstoreDriverName, storeInfo.m_dbstoreDriverURL,
				storeInfo.m_dbstoreDriverUser, storeInfo.m_dbstoreDriverPassword,
				storeInfo.m_dbstoreDriverDialect, null);		
		
		Configuration config = tmpStore.getConfiguration();

		// A store named "main" writes to "main.ddl.log".
		if (m_exportToFile)
			exportFile = storeInfo.m_storeName+".ddl.log";
		
		// Any other m_storeOp value is silently ignored.
		if (storeInfo.m_storeOp.equals("create")
				|| storeInfo.m_storeOp.equals("drop")) {
			SchemaExport schemaExport = new SchemaExport(config);
			
			if (m_exportToFile&&exportFile!=null)
				schemaExport.setOutputFile(exportFile);
			
			if (storeInfo.m_delimiter != null)
				schemaExport.setDelimiter(storeInfo.m_delimiter);

			if (storeInfo.m_storeOp.equals("create")) {
				// SchemaExport prints the DDL to the console only when it is not written to a
				// file. m_exportFlag decides whether the DDL is also run against the database.
				schemaExport.create(!m_exportToFile, m_exportFlag);
				
				// add the update_number record
				DataOutputStream exportStream = null;
				try {
					if (null != exportFile&&m_exportToFile) {						
						File exportFileHandle = new File(exportFile);
						exportStream = new DataOutputStream(new FileOutputStream(exportFileHandle, true));
					}
					updateStore(config, getSystemRecordUpdateString(), m_exportFlag, m_exportToFile, exportStream);
				} finally {
					if (exportStream != null) 
						exportStream.close();
				}
			} else if (storeInfo.m_storeOp.equals("drop")) {
				schemaExport.drop(!m_exportToFile, m_exportFlag);
			}
		} else if (storeInfo.m_storeOp.equals("update")) {
			schemaUpdate(config, exportFile, storeInfo);
		}
	}
}
