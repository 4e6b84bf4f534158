/*
 * Reports deployment status from a JSON object, passing null to the client when no deployment name
 * is given. Three reply shapes are handled in turn. A "message" key is printed as it is. An
 * "active_workflow" object is pretty-printed. Otherwise the per-stage server lists are printed,
 * followed by any servers that need a restart.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class DeploymentStatus implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        String deploymentName = (args != null && args.size() > 0) ? args.get(0) : null;
        JSONObject jo = connection.getDeploymentStatus(deploymentName);
        // A message reply takes priority over any other keys in the object.
        if (jo.containsKey("message")) {
            System.out.println(jo.get("message"));

        } else {
            JSONObject workflow = (JSONObject) jo.get("active_workflow");
            // When a workflow object is present it is shown whole, and the server lists are
            // skipped.
            if (workflow != null) {
                System.out.println(JSONPrettyPrinter.prettyPrint(workflow));

            } else {
                // The JSON number arrives as a Long and is compared below with the number of
                // deployed servers.
                long count = (Long) jo.get("deployment_size");
                List<String> deployed = new ArrayList();
                JSONArray items = (JSONArray) jo.get("deployed");
                for (int i = 0; i < items.size(); i++) {
                    deployed.add((String) items.get(i));
                }
                // For example, a size of 3 with two names in "deployed" lands here and prints
                // every stage list, while a size of 2 with two deployed names reports full
                // success.
                if (count != deployed.size()) {
                    // Each stage array is copied into a list of strings so that toString prints it
                    // in bracketed, comma-separated form.
                    List<String> approved = new ArrayList();
                    items = (JSONArray) jo.get("approved");
                    for (int i = 0; i < items.size(); i++) {
                        approved.add((String) items.get(i));
                    }
                    List<String> failedApproval = new ArrayList();
                    items = (JSONArray) jo.get("failed_approval");
                    for (int i = 0; i < items.size(); i++) {
                        failedApproval.add((String) items.get(i));
                    }
                    List<String> prepared = new ArrayList();
                    items = (JSONArray) jo.get("prepared");
                    for (int i = 0; i < items.size(); i++) {
                        prepared.add((String) items.get(i));
                    }
                    List<String> failedPrepare = new ArrayList();
                    items = (JSONArray) jo.get("failed_prepare");
                    for (int i = 0; i < items.size(); i++) {
                        failedPrepare.add((String) items.get(i));
                    }
                    List<String> failedDeployment = new ArrayList();
                    items = (JSONArray) jo.get("failed_deployment");
                    for (int i = 0; i < items.size(); i++) {
                        failedDeployment.add((String) items.get(i));
                    }
                    // Stages print in a fixed order, with the deployed servers listed after the
                    // prepare stages.
                    System.out.println("\t Approved: " + approved.toString());
                    System.out.println("\t Failed Approval: " + failedApproval.toString());
                    System.out.println("\t Prepared: " + prepared.toString());
                    System.out.println("\t Failed Prepare: " + failedPrepare.toString());
                    System.out.println("\t Deployed: " + deployed.toString());
                    System.out.println("\t Failed Deployment: " + failedDeployment.toString());
                } else {
                    System.out.println("\t The following servers were deployed: " + deployed.toString());
                    System.out.println("\t All servers deployed successfully.");
                }
                // The restart list is read in both branches and printed only when it is non-empty.
                List<String> requireRestart = new ArrayList();
                items = (JSONArray) jo.get("require_restart");
                for (int i = 0; i < items.size(); i++) {
                    requireRestart.add((String) items.get(i));
                }
                if (requireRestart.size() > 0) {
                    System.out.println("\t Require Restart: " + requireRestart.toString());
                }
            }
        }

        // The result is true whenever no exception occurs, whatever the server statuses are.
        return true;
    }
}
