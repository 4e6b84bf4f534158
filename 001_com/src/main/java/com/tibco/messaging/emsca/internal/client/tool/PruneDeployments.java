/*
 * Validates one numeric argument, the number of recent deployments to retain, and passes it to the
 * client's prune request with the failed-only flag set to false. If the argument is missing, extra
 * or not a number, the verb prints usage to stderr and returns false.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class PruneDeployments implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
		
        if (args == null || args.size() != 1) {
        	System.err.printf("Prune deployments requires one argument, the number of recent deployments to retain.\n");
        	return false;
        }

        int maxDeployments = -1;
        try {
        	// Input such as "ten" throws here and gets the same usage message; negative numbers
        	// are not rejected.
        	maxDeployments = Integer.parseInt(args.get(0));
        } catch (NumberFormatException ex) {
            System.err.printf("Prune deployments requires one argument, the number of recent deployments to retain.\n");
            return false;
        }
        return connection.pruneDeployments(false, maxDeployments);
		
	}

}
