/*
 * Lists each server configuration the client returns, one per line, and adds the lock owner in
 * brackets when the entry has one.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class ListServers implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        final JSONObject json = connection.getServers();
        final JSONArray items = (JSONArray) json.get("servers");
        int max = items.size();
        
        for (int i = 0; i < max; i++) {
            JSONObject row = (JSONObject) items.get(i);
            String name = (String) row.get("name");
            String lock = (String) row.get("owner");
            
            // For example, an entry named east with owner admin prints "east [admin]", and with no
            // owner it prints just "east".
            String format = (lock != null) ? "{0} [{1}]" : "{0}";
            if (lock == null) {
                lock = "";
            }
            
            System.out.println(MessageFormat.format(format, name, lock));
        }
        
        // Returns true even when the server list is empty.
        return true;
    }
}
