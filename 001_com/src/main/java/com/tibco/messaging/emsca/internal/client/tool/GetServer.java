/*
 * Implements the get-server command on WriteTargetVerb. Argument checking rejects anything but a
 * server name and an output path. The command body fetches that server's working copy and returns
 * it as bytes.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;
import com.tibco.messaging.emsca.model.EmsServerModel;

import java.util.List;
import java.util.Properties;

class GetServer extends WriteTargetVerb {

    @Override
    boolean validateArguments(List<String> args) {
        if (args == null || args.size() != 2) {
            System.err.printf("Get server requires two arguments, "
                    + "the name of the server and a file path to put the results in. The path '-' will print results to the console.\n");
            
            return false;
        } else {
            System.out.println("Not implemented.");
            return true;
        }
    }

    @Override
    byte[] executeCommand(EmscaClient connection, List<String> args, Properties context) throws Exception {
        // Only the first argument is read here; the output path is not used in this method.
        String serverName = args.get(0);

        EmsServerModel model = connection.getWorkingCopy(serverName);

        return model.toByteArray();
    }
}
