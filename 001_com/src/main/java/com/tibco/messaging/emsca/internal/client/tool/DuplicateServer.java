/*
 * Implements the duplicate-server command: it copies the configuration named by the first argument
 * under the name given as the second.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class DuplicateServer implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        // Any count other than two prints the usage hint and returns false.
        if (args != null && args.size() != 2) {
            System.err.println("Duplicate server requires two arguments, the name of the configuration and a new name.");
            return false;

        } else {
            return connection.duplicateServer(args.get(0), args.get(1));
        }
    }
    
}
