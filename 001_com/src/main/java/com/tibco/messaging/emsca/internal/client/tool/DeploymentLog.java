/*
 * Fetches and prints the log of one deployment on one server, taking the deployment name first and
 * the server name second.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class DeploymentLog implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        if (args != null && args.size() != 2) {
            System.err.println("Deployment log requires two arguments, the name of the deployment and the name of the server.");
            return false;

        } else {
            String log = connection.getDeploymentLog(args.get(0), args.get(1));
            System.out.println(log);
            
            // A null log prints "null" and returns false, so the tool exits with status 2.
            return log != null;
        }
    }
}
