package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.HttpResponseUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Lists all server configurations found in the working folder, with the lock owner of each one if
 * it is locked.
 */
public class ServersHandler extends BaseHandler {

    public ServersHandler(GUIServer server) {
        super(server);
    }
    
    @Override
    public void handleRoute(Route route, 
                            String userName,
                            HttpServletRequest request,
                            HttpServletResponse response,
                            String expires)
        throws Exception {
        
        super.handleRoute(route, userName, request, response, expires);

        JSONObject jo = getServers(userName);
        HttpResponseUtil.sendJsonResponse(response, jo, null);
    }

    @Override
    public boolean acceptsRequestMethod(String method) {
        return "GET".equals(method);
    }
    
    /*
     * Retrieves a List of all EMS Servers
     * managed by the EMS Configuration Server.
     * The implementation reads all of the
     * EMS Server configurations from the file 
     * system.
     */
    private JSONObject getServers(String userName) {
        
        JSONObject retVal = new JSONObject();
        JSONArray servers = new JSONArray();
        retVal.put("servers", servers);
        
        CentralAdminServer centralAdminServer = server.getBackbone().getCentralAdminServer();
        GUIServer guiServer = centralAdminServer.getGUIServer(); 
        DataFileManager dm = guiServer.getDataManager();
        File wf = dm.getWorkingFolder();

        // Get the files ending with ".ems" or ".emsa"
        File[] datas = wf.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.endsWith(".ems") || name.endsWith(".emsa");
            }
        });

        Map<String, String> serverNameToOwner = new HashMap<String, String>();
        Map<String, JSONObject> serverNameToData = new HashMap<String, JSONObject>();

        for (File d : datas) {

            String name = d.getName();
            
            // Check if file is a lock file
            int lockPrefix = name.indexOf("__LCK__");
            int prefixLen = "__LCK__".length();
            
            // Check if it is an appliance configuration
            boolean isAppliance = false;
            String fileExtension = ".ems";
            if (name.endsWith(".emsa")) {
                isAppliance = true;
                fileExtension = ".emsa";
            }
            
            // d is a lock file if lockPrefix is not -1
            if (lockPrefix != -1) {
                String lockOwner = name.substring(0, lockPrefix);
                String serverName = name.substring(lockPrefix + prefixLen);
                serverName = serverName.substring(0, serverName.length() - fileExtension.length());
                
                // If several lock files name the same server, the last one listed wins.
                serverNameToOwner.put(serverName, lockOwner);
            }
            else {
                // Strip the file extension, and use that as the name of the server
                name = name.substring(0, name.length() - fileExtension.length());
                
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("is_appliance", isAppliance);

                serverNameToData.put(name, json);
                servers.add(json);
            }
        }

        // Now go through each lock and update the "owner" property of the server information
        for (Iterator<Map.Entry<String, String>> iterator = serverNameToOwner.entrySet().iterator();
             iterator.hasNext();)
        {
            Map.Entry<String, String> e = iterator.next();
            String serverName = e.getKey();
            JSONObject json = serverNameToData.get(serverName);
            if (json != null) {
                String lockOwner = e.getValue();
                json.put("owner", lockOwner);
                // mylock tells the requesting user whether they hold the lock themselves.
                json.put("mylock", (lockOwner.equals(userName)));
            }
        }
        
        return retVal;
    }
}
