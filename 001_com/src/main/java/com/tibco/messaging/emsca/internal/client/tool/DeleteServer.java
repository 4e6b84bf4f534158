/*
 * Implements the delete-server command, which removes the named configuration through the client.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class DeleteServer implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        if (args == null || args.size() != 1) {
            System.err.println("Delete server requires one argument, the name of the server.");
            return false;

        } else {
            // The client's boolean result becomes this command's result, and the tool's main turns
            // false into exit status 2.
            return connection.deleteConfiguration(args.get(0));
        }
    }
}
