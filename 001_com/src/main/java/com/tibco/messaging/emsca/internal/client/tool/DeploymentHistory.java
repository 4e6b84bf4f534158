/*
 * Prints the deployment history for an optional server name as a table. The client returns a JSON
 * object whose "deployments" array is walked row by row. Each row's status name is mapped to its
 * abbreviation, and a heading line comes before the rows.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.DeploymentSummaryStatus;
import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class DeploymentHistory implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        String serverName = null;
        // With no arguments the server name stays null and is passed to the client unchanged.
        if (args != null && args.size() > 0) {
            serverName = args.get(0);
        }
        
        JSONObject jo = connection.getDeploymentHistory(serverName);
        JSONArray items = (JSONArray) jo.get("deployments");
        
        int max = items.size();
        if (max == 0) {
            System.out.println("No deployments found.");
            
        } else {
            // These column widths match the row format below so the heading lines up; the first,
            // unnamed column is two wide to hold the status abbreviation.
            System.out.println(String.format("%2s %-26s %-12s %-20s  %-20s",
                    "", "Deployment Name", "Deployed by", "Deployed", "Created"));
            
            for (int i = 0; i < max; i++) {
                JSONObject entry = (JSONObject) items.get(i);
                String statusName = (String) entry.get("summary_status");
                if (statusName == null) statusName = "ACTIVE"; // the running deployment
                // valueOf throws IllegalArgumentException for a status name the enum does not
                // define, and that ends the command.
                DeploymentSummaryStatus status = DeploymentSummaryStatus.valueOf(statusName);
                System.out.println(
                        String.format("%-2s %-26s %-12s %-20s  %-20s",
                                status.getAbbreviation(),
                                entry.get("name"),
                                entry.get("last_deployed_by"),
                                entry.get("last_deployed_on"),
                                entry.get("created_on")));
            }
        }
        
        return jo != null;
    }
    
}
