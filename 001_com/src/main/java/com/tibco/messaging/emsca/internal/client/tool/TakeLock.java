/*
 * Requires exactly one server name and passes it to the client's lock-taking call, returning its
 * result. A missing or extra argument prints usage to stderr and returns false.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class TakeLock implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
        if (args == null || args.size() != 1) {
            System.err.println("Take lock requires one argument, the name of the server.");
            return false;
        }
        return connection.takeLock(args.get(0));
	}
}
