/*
 * Keeps the managed EMS servers as ".ems" and ".emsa" files in the working folder of the GUI
 * server's DataFileManager. addManagedServer expands and checks a URI and skips names that already
 * have a working file. Otherwise it reads the live configuration through
 * readServerConfigurationFromServer and writes the resulting EmsServerModel under the type that
 * matches whether the server is an appliance. listServers rebuilds the list from those file names
 * and folds "__LCK__" lock files into an owner field; listServersLockedBy builds on that list. The
 * data manager is looked up through backbone on each call rather than held in a field.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.model.EmsModelMigrations;
import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.EmsServerUrl;
import com.tibco.messaging.emsca.util.HttpException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Class for operations on the servers we manage.
 */
public class ManagedServers {
    /**
     * Sole state: each call goes through it to reach the central admin server, its GUI server and
     * the data manager.
     */
    private EMSCAGuiBackbone backbone;

    public ManagedServers(EMSCAGuiBackbone backbone) throws IOException, URISyntaxException {
	this.backbone = backbone;
    }

    /**
     * Same as the four-argument form with reset set to true.
     */
    public boolean addManagedServer(String user, String displayName, String uri) throws IOException {
	return addManagedServer(user, displayName, uri, true);
    }

    /**
     * Returns true only after a model has been read and written, and false when a working file for
     * displayName already exists; reset is passed through to getServerConfiguration on the
     * connection.
     */
    public boolean addManagedServer(String user, String displayName, String uri, boolean reset) throws IOException {

	// Any exception from expand or isValid, including the one thrown for an invalid result,
	// becomes an IOException. Its message shows the expanded uri when expand succeeded, otherwise
	// the value passed in.
	try {
	    uri = EmsServerUrl.expand(uri);
	    if (!EmsServerUrl.isValid(uri)) {
		throw new Exception(uri + " is not valid");
	    }
	} catch (Exception e) {
	    throw new IOException(MessageFormat.format("The ''{0}'' uri for the server is not valid.", uri));
	}

	DataFileManager dm = backbone.getCentralAdminServer().getGUIServer().getDataManager();
	// Existence is checked through the EMS_TYPES path, while the write below uses the concrete
	// "ems" or "emsa" type.
	Path path = new Path(displayName, GUIServerConstants.EMS_TYPES);

	// return "false" if this server has been added.
	path = dm.calculateWorkingPath(path);
	File file = dm.calculateWorkingFile(path);
	if (file != null && file.exists()) {
	   return false;
	}

	 // Get the configuration from the server.
	EmsServerModel model = readServer(user, displayName, Collections.singletonList(uri), reset);

	if (model != null) {
	    // When the server reports no listen URLs, the expanded URI that was just used to connect
	    // is recorded as one.
	    if (model.getEmscaListenURLs().size() == 0) {
		model.addEmscaListenURLs(uri);
	    }
	    model.updateDeploymentInfo();
	    path = new Path(displayName, "ems");
	    // The extension chosen here is what listServers later reads back as isAppliance.
	    if (model.isAppliance()) {
		path = new Path(displayName, "emsa");
	    }
	    File target = dm.calculateWorkingFile(path);
	    byte[] outdata = model.toByteArray();
	    dm.writeFile(target, outdata);
	    return true;
	}
	return false;
    }

    /**
     * Read in the server model
     * @param user the user doing work on the server.
     * @param displayName the display name of the server.
     * @param uris list of string urls of the server.
     * 
     * @return the server model.
     */
    public EmsServerModel readServer(String user, String displayName, List<String> uris) throws IOException {
	return readServer(user, displayName, uris, true);
    }
    public EmsServerModel readServer(String user, String displayName, List<String> uris, boolean reset) throws IOException {
	return readServerConfigurationFromServer(user, displayName, uris, reset);
    }


    /**
     * Get the saved model for the server.
     * @param displayName the 'name' of the server to get.
     * @param userName the user doing work on the server.
     */
    public JSONObject getManagedServer(String displayName, String userName) throws Exception {

	CentralAdminServer centralAdminServer = backbone.getCentralAdminServer();
	GUIServer guiServer = centralAdminServer.getGUIServer();
	DataFileManager dm = guiServer.getDataManager();

	Path path = new Path(displayName, GUIServerConstants.EMS_TYPES);
	path = dm.calculateWorkingPath(path);
	// Returns null when calculateWorkingPath finds no path or readFile yields no bytes; userName
	// is handed to readFile along with the path.
	if (path != null) {
	    byte[] bytes = dm.readFile(path, userName);
	    if (bytes != null) {
		return EmsServerModel.toJSONObject(bytes);
	    }
	}
	return null;
    }


    /**
     * Get a list of servers locked by a user.
     * @param userId the user whose locks are looked for.
     */
    public List<JSONObject> listServersLockedBy(String userId) {
	List<JSONObject> retVal = new ArrayList<JSONObject>();
	CentralAdminServer centralAdminServer = backbone.getCentralAdminServer();
	GUIServer guiServer = centralAdminServer.getGUIServer();
	DataFileManager dm = guiServer.getDataManager();
	
	// keep only the managed servers whose lock is owned by the user.
	JSONArray servers = (JSONArray)listServers().get("managedServers");
	for (Object o : servers) {
	    JSONObject json = (JSONObject)o;
	    String displayName = (String)json.get("displayName");
	    boolean appliance = ((Boolean)json.get("isAppliance")).booleanValue();
	    Path p = new Path(displayName, (appliance) ? "emsa" : "ems");
	    if (dm.isUserLockOwner(p, userId)) {
		retVal.add(json);
	    }
	}

	return retVal;
    }


    /**
     * Get a list of servers.
     */
    public JSONObject listServers() {
	// The result shape is {"managedServers": [{displayName, isAppliance, owner?}]}. Lock files are
	// collected in a first pass and applied in a second, because a lock file may be listed before
	// its server file. Example: "u1__LCK__prod.ems" and "prod.ems" give lockOwners {prod: u1} and
	// an entry for "prod", which then gets owner "u1".
	JSONObject retVal = new JSONObject();
	JSONArray managedServers = new JSONArray();
	retVal.put("managedServers", managedServers);

	CentralAdminServer centralAdminServer = backbone.getCentralAdminServer();
	GUIServer guiServer = centralAdminServer.getGUIServer();
	DataFileManager dm = guiServer.getDataManager();
	
	File wf = dm.getWorkingFolder();
	File[] datas = wf.listFiles(new FileFilter() {
		public boolean accept(File pathname) {
		    String name = pathname.getName();
		    return name.endsWith(".ems") || name.endsWith(".emsa");
		}
	    });

	Map<String,String> lockOwners = new HashMap();
	Map<String,JSONObject> servers = new HashMap();
	for (File d : datas) {
	    String name = d.getName();
	    int lockPrefix = name.indexOf("__LCK__");
	    int prefixLen = "__LCK__".length();
	    boolean ems = name.endsWith(".ems");
	    boolean emsa = name.endsWith(".emsa");
	    // The extension length is 4 for ".ems" and 5 for ".emsa"; it is cut from the server name
	    // in both branches.
	    int len = ((ems) ? ".ems".length() : ".emsa".length());

	    if (ems || emsa) {
		if (lockPrefix != -1) {
		    String lockOwner = name.substring(0, lockPrefix);
		    String serverName = name.substring(lockPrefix + prefixLen);
		    serverName = serverName.substring(0, serverName.length() - len);
		    lockOwners.put(serverName, lockOwner);
		    continue;
		}
	    }
            // trim the extension off.
            name = name.substring(0, name.length() - len);

	    JSONObject o = new JSONObject();
	    o.put("displayName", name);
	    o.put("isAppliance", Boolean.valueOf(emsa));
	    servers.put(name, o);
	    managedServers.add(o);
	}

	for (Iterator<Map.Entry<String,String>> iterator = lockOwners.entrySet().iterator(); iterator.hasNext();) {
	    Map.Entry<String,String> e = iterator.next();
	    String serverName = e.getKey();
	    JSONObject o = servers.get(serverName);
	    // A lock file with no matching server file adds nothing to the result.
	    if (o != null) {
		String lockOwner = e.getValue();
		o.put("owner", lockOwner);
	    }
	}

	return retVal;
    }


    /**
     * Returns displayName unchanged; the only effect is the validateNameOrDie check, so a rejected
     * name must surface as an exception from that call.
     */
    public static String encode(String displayName, String listen) 
	throws IllegalArgumentException 
    {
	FileSystemResourceName.validateNameOrDie(displayName);
	return displayName;
    }

    private EmsServerModel readServerConfigurationFromServer(String user, String displayName, List<String> urls) 
      throws IOException 
    {
	return readServerConfigurationFromServer(user, displayName, urls, true);
    }

    /**
     * The connection is disconnected in finally whether connect fails, the fetch fails or the
     * model is built. A false connect becomes a ConnectException, which is an IOException, so it
     * also goes through the outer catch, is logged at SEVERE and is rethrown.
     */
    private EmsServerModel readServerConfigurationFromServer(String user, String displayName, List<String> urls, boolean reset) 
      throws IOException 
    {
	EmsServerModel retVal = null;

	CentralAdminServer.logger.log(Level.FINEST, MessageFormat.format("Requesting configuration from {0}.", displayName));

	EmsConnection admin = new EmsConnectionImpl(displayName, backbone, user, urls);
	try {
	    if (!admin.connect()) {
		String m = "Unable to read configuration from {0}.";
		m = MessageFormat.format(m, displayName);
		throw new ConnectException(m);
	    }
	    byte[] bytes = admin.getServerConfiguration(reset);
	    if (bytes == null) {
		throw new IOException("Unable to read configuration from " + urls.toString());
	    }
	    if (bytes != null) {
		try {
                    retVal = new EmsServerModel(bytes, displayName);
                    // Migration runs before the appliance step, so calculateStoreLocations works
                    // on the migrated model.
                    EmsModelMigrations.migrate(retVal);

                    // If this is an appliance then be sure to 
                    // set the appliance property.
                    if (admin.isAppliance()) {
                        retVal.setAppliance(true);
                        // And make sure that we have the actual locations
                        // of all of the stores. The appliance only returns
                        // the location of individual files it doesn't
                        // tell us about directories it creates.
                        Set<String> storedLocations = retVal.getStoreLocations();
                        Set<String> calculatedLocations = retVal.calculateStoreLocations();
                        // Merges the two sets and stores the result only when they differ; for
                        // example, stored {a} and calculated {a, b} become {a, b}.
                        // setStoreLocations is called explicitly, so the merge is kept whether or
                        // not getStoreLocations returned a copy.
                        if (!storedLocations.equals(calculatedLocations)) {
                            storedLocations.addAll(calculatedLocations);
                            retVal.setStoreLocations(storedLocations);
                        }
                    }

		    CentralAdminServer.logger.log(Level.FINEST, MessageFormat.format("Read configuration from {0} ({1} bytes).", displayName, bytes.length));
		} catch (IOException ex) {
		    String m = "The configuration downloaded from {0} seems to be invalid.";
		    m = MessageFormat.format(m, urls);
		    CentralAdminServer.logger.log(Level.SEVERE, m, ex);
		    throw new IOException(m, ex);
		}
	    }
	} catch (IOException ex) {
	    String m = ex.getMessage();
	    // A failure whose message contains this server text is turned into HTTP 503
	    // (HTTP_UNAVAILABLE) instead of being logged and rethrown; the null check covers
	    // exceptions that have no message.
	    if (m != null && m.indexOf("Server configuration format used does not support this action") != -1) {
		throw new HttpException(HttpURLConnection.HTTP_UNAVAILABLE, "The server is not using JSON configuration and cannot be managed by EMSCA.");
	    }
	    CentralAdminServer.logger.log(Level.SEVERE, "Exception in connection sequence for " + displayName, ex);
	    throw ex;
	} finally {
	    admin.disconnect();
	}

	return retVal;
    }

}
