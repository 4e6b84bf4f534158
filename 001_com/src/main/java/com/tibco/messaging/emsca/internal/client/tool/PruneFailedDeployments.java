/*
 * Ignores its arguments and calls the client's prune request with the failed-only flag set and -1
 * as the retain count, returning the client's result.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class PruneFailedDeployments implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
		return connection.pruneDeployments(true, -1);
	}

}
