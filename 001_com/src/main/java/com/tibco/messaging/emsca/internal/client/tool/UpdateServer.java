/*
 * Takes a server name and the path to a JSON server model, loads the model from that file and
 * sends it through the client as a working copy.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;
import com.tibco.messaging.emsca.model.EmsServerModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Properties;

class UpdateServer implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {
        if (args == null || args.size() != 2) {
        	System.err.printf("Update server requires two arguments, "
        	+ "the name of the server and a file path to a server JSON model.\n");
            return false;
        }
        // Index 1 is the model file and index 0 is the server name. A missing file throws
        // FileNotFoundException with the absolute path instead of returning false.
        File file = new File(args.get(1));
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        EmsServerModel model =
                EmsServerModel.load(file, args.get(0));

        // The client's boolean result is returned as the verb's result.
        return connection.putWorkingCopy(model);
	}
}
