/*
 * Implements the delete-deployment command by passing its single argument to the client's
 * deleteDeployment call.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class DeleteDeployment implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        // A null list, or any count other than one, is rejected with false before the client is
        // called.
        if (args == null || args.size() != 1) {
            System.err.println("Delete deployment requires one argument, the name of the server.");
            return false;

        } else {
            return connection.deleteDeployment(args.get(0));
        }
    }
    
}
