/*
 * Requires exactly one argument, a deployment name, and hands it to the client's redeploy call.
 * Any other argument count prints usage to stderr and returns false without calling the client.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class Redeploy implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
		
        if (args == null || args.size() != 1) {
        	System.err.printf("Redeploy requires one argument, the name of the deployment to redeploy.\n");
        	return false;
        }
        return connection.redeploy(args.get(0));
		
	}

}
