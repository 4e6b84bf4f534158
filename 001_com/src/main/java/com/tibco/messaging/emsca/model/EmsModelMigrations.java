package com.tibco.messaging.emsca.model;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.FileUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * The purpose of this class is to migrate configuration file changes from previous releases to work properly.
 */
public class EmsModelMigrations {

	/**
	 * Scan the working directory and migrate all pertinent configuration files to the working directory.
	 * @param dataDirectory
	 * @throws IOException If the migrations can not be made.
	 */
	public static void migrate(File dataDirectory) throws IOException {
		File workingDirectory = DataFileManager.getSpecialFolder( dataDirectory , "working" );
		// Get a list of all admin and nonadmin configurations.
		File[] configurations = workingDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				return name.endsWith(".ems") || name.endsWith(".emsa");
			}
		});
		// Migrate each file and save the output unless otherwise specified.
		for (File file : configurations) {
			// The backup keeps the original content while the migrated model is written under the
			// original name.
			File backup = FileUtilities.calculateBackupFileName(file);
			EmsServerModel model = null;
			// Load the file and migrate it if changes are required.
			try {
				// A file that fails to load is logged and skipped, and the remaining files are
				// still processed.
				model = EmsServerModel.load(file, null);
			} catch (IOException ex) {
				CentralAdminServer.logger.log(Level.SEVERE, MessageFormat.format( 
						"Unable to migrate {0}.", file.getPath() ), ex );
				continue;
			}
			// A file is rewritten only when at least one migration changed its model. Unchanged
			// files are left alone.
			if (model != null && migrate(model)) {
				CentralAdminServer.logger.info(MessageFormat.format( 
						"Migrating {0}.", file.getPath() ));
				// Backup the old file incase of failure in migration and the ability to restore it manually.
				if (file.renameTo(backup)) {
					CentralAdminServer.logger.info(MessageFormat.format( 
							"Backed up {0} to {1}.", file.getPath(), backup.getPath() ));
					// Save the migrated configuration.
					try {
						model.save(file);
						CentralAdminServer.logger.info(MessageFormat.format( 
								"Migrated {0}.", file.getPath() ));
						// Delete the backup file after migration.
						if (backup.delete()) {
							CentralAdminServer.logger.info(MessageFormat.format( 
									"Deleted backup {0}.", backup.getPath() ));
						}
						else {
							CentralAdminServer.logger.warning(MessageFormat.format( 
									"Unable to deleted backup {0} during migration, it is safe to remove it.", backup.getPath() ));
				    	}
					} catch (IOException ex) {
						CentralAdminServer.logger.log(Level.SEVERE, MessageFormat.format(
								"Migration failed to save {0}. Reverting.", file.getPath()), ex);
						// Try to rename the backup file back to it's original name.
						// Delete the file if it exists.
						if (!file.exists() || file.delete()) {
							CentralAdminServer.logger.log(Level.INFO, MessageFormat.format(
									"Deleted failed migration {0}", file.getPath(), ex));
							// Try and rename the backup to the proper name.
							if (backup.renameTo(file)) {
								CentralAdminServer.logger.log(Level.INFO, MessageFormat.format(
										"Restored {0}.", file.getPath(), ex));
							}
							else {
								CentralAdminServer.logger.log(Level.SEVERE, MessageFormat.format(
										"Unable to restore {0} to {1}. You can manually rename {0} file to {1}, or re-add the server.",
										backup.getPath(), file.getPath()));
							}
						}
						else {
							CentralAdminServer.logger.log(Level.INFO, MessageFormat.format(
									"Unable to delete partially migrated {0}. The file {1} contains the original data. You can also refresh this server to manually upgrade its configuration.",
									file.getPath(), backup.getPath(), ex));
						}
					}
				}
				else {
					CentralAdminServer.logger.log(Level.SEVERE, MessageFormat.format(
							"Unable to backup {0} to {1} before migration. You may manually upgrade the configuration by refreshing it. Skipping.", file.getPath(), backup.getPath()));
				}
			}
		}
	}
	
	/**
	 * This migration function migrates all aspects of the data file migration.
	 * @param model
	 * @return True if a migration took place.
	 * @throws IOException If the migration is not possible.
	 */
	public static boolean migrate(EmsServerModel model) throws IOException {
		// Both migrations always run with no short-circuit. The result is true if either one
		// changed anything.
		boolean retVal = false;
		if (migrateImportTransports(model)) {
			retVal = true;
		}
		if (migrateExportTransports(model)) {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Moves the value from the camel-case key to the lower-case key. Any existing
	 * "importtransport" value is overwritten. A key present with a null value is left in place.
	 */
	private static boolean migrateImportTransport(JSONObject jo) {
		Object value = jo.get("importTransport");
		if (value != null) {
			jo.remove("importTransport");
			jo.put("importtransport", value);
			return true;
		}
		return false;
	}
	
	/**
	 * This method migrates all importTransport properties to importtransport.
	 * @param model
	 * @return True if a migrate took place.
	 * @throws IOException
	 */
	public static boolean migrateImportTransports(EmsServerModel model) throws IOException {
		// Scans topics first, then queues. One changed entry in either makes the result true.
		boolean retVal = false;
		for (Object obj : model.getTopics()) {
			if (migrateImportTransport((JSONObject) obj)) {
				retVal = true;
			}
		}
		for (Object obj : model.getQueues()) {
			if (migrateImportTransport((JSONObject) obj)) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	/**
	 * This method migrates all exportTransport properties to exporttransport.
	 * @param model
	 * @return True if a migration took place.
	 * @throws IOException
	 */
	public static boolean migrateExportTransports(EmsServerModel model) throws IOException {
		boolean retVal = false;
		// Only topics are scanned for exportTransport.
		for (Object obj : model.getTopics()) {
			JSONObject jo = (JSONObject) obj;
			Object value = jo.get("exportTransport");
			if (value != null) {
				jo.remove("exportTransport");
				jo.put("exporttransport", value);
				retVal = true;
			}
		}
		return retVal;
	}
	
	
	
}
