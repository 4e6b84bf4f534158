/*
 * Implements the break-lock command: given exactly one server name, it asks the client to break
 * that server's lock and prints whether that worked.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class BreakLock implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        if (args == null || args.size() != 1) {
            System.err.println("Break lock requires one argument, the name of the server.");
            return false;

        } else if (connection.breakLock(args.get(0))) {
            System.out.println("Broke the lock on " + args.get(0) + ".");
            return true;

        } else {
            System.out.println("Failed to break the lock on " + args.get(0) + ".");
            return false;
        }
        
    }
}
