/*
 * Takes exactly one server name, asks the client to refresh that server, prints a success or
 * failure line and returns the client's result.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

class Refresh implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
        if (args == null || args.size() != 1) {
            System.err.printf("Refresh requires one argument, the name of the server to refresh.\n");
            return false;
        }
        // Both outcomes are printed to stdout; only the argument-count error goes to stderr.
        // MessageFormat places the server name into the pattern as an argument.
        boolean retVal = connection.refresh(args.get(0));
        if (retVal) {
        	String pattern = "Refreshed {0}.";
        	System.out.println(MessageFormat.format(pattern, args.get(0)));
        } else {
        	String pattern = "Failed to refresh {0}.";
        	System.out.println(MessageFormat.format(pattern, args.get(0)));
        }
        return retVal;
	}
}
