/*
 * Implements the add-server command: it checks that exactly a server name and its url were given,
 * then asks the client to add that configuration.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class AddServer implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        // A null list counts as the wrong argument count.
        if (args == null || args.size() != 2) {
            System.err.println("Add server requires two arguments, the name of the server and its url.");
            return false;

        } else {
            return connection.addConfiguration(args.get(0), args.get(1));
        }
    }
}
