package com.tibco.messaging.emsca;

/**
 * GUI constants used.
 */
public interface GUIServerConstants {

	/** Default user. */
	public static final String   DEFAULT_USER = "anyone";

	/** HTTP GET method. */
	public static final String   GET = "GET";

	/** HTTP POST method. */
	public static final String   POST = "POST";
	
	/** HTTP PUT method. */
	public static final String   PUT = "PUT";

	/** Command path. */
	public static final String   CMD = "cmd";

	/** GUI path. */
	public static final String   GUI = "gui";

	/** Data path. */
	public static final String   DATA = "data";

	/** Logout path. */
	public static final String LOGOUT = "logout";

	/** Timeout path. */
	public static final String TIMEOUT = "timeout";

	/** Name of folder for data files that are downloaded and manipulated before saving in Data Store. */
	public static final String   WORKING_FOLDER = "working";

	/** Name of folder in data store directories which stores folders for each deployment. */
	public static final String   DEPLOYMENTS_FOLDER = "deployments";

	/** Filename of deployment information file. */
	public static final String   DEPLOYMENT_INFO_FILE = "deployment_info.json";

	/** Lock marker placed before filenames to emphasize that it's a lock file. */
	public static final String   LOCK_MARKER = "__LCK__";

	/** Owner marker used for export files. */
	public static final String   EMSCA_DATA_OWNER_PREFIX = "_emsca_";

	/** HTTP Cookie id for security. */
	public static final String   TIBCO_CA_USER_COOKIE_NAME = "tibco_ca_user";

	/** HTTP header read only flag. */
	public static final String   EMSCA_READ_ONLY_HEADER = "EMSCA-Read-Only";

	/** HTTP header for if content can be edited. */
	public static final String   EMSCA_USER_EDITABLE_HEADER = "EMSCA-User-Editable";

	/** HTTP header naming the lock owner. */
	public static final String   EMSCA_LOCK_OWNER_HEADER = "EMSCA-Lock-Owner";

	/** HTTP header for the version in use. */
	public static final String   EMSCA_API_VERSION_HEADER = "EMSCA-API-Version";

	/** API version number. */
	public static final String   WEB_API_VERSION = "2.0";

	/** Resource root folder. */
	public static final String   RESOURCE_CONTENT_ROOT = "/com/tibco/messaging/emsca/web";

	/** String sent to the client if type = ems. */
	public static final String   EMS_TYPE = "ems";

	/** String sent to the client if type = appliance. */
	public static final String   EMS_APPLIANCE_TYPE = "emsa";


	/**
	 * TypeKeys that are exported by Administrator.
	 */
	public static final String   EMS_TYPES[] = new String[] {
		EMS_TYPE,
		EMS_APPLIANCE_TYPE
	};

	/** Export file extension for EMS. */
	public static final String   EMS_FILE_EXTENSION = "." + EMS_TYPE;

	/** Export file extension for EMS Appliance. */
	public static final String   EMS_APPLIANCE_FILE_EXTENSION = "." + EMS_APPLIANCE_TYPE;

	/**
	 * File extensions where ORDER MATTERS.
	 */
	public static final String   EMS_EXTENSIONS[] = new String[] {
		EMS_FILE_EXTENSION,
		EMS_APPLIANCE_FILE_EXTENSION
	};
}
