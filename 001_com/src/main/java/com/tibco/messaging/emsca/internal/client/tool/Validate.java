/*
 * A command-line verb that checks for exactly two arguments and asks the named server's connection
 * for its validation report as bytes.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class Validate extends WriteTargetVerb {

    @Override
    boolean validateArguments(List<String> args) {
        // A null list is rejected just like a wrong count. The message tells the user that the
        // second argument is the report path.
        if (args == null || args.size() != 2) {
            System.err.println("Validate requires two arguments, "
                    + "the name of the server and a file path to put the report in. The path '-' will print it to the console.");
            return false;
        }
        return true;
    }

    @Override
    byte[] executeCommand(EmscaClient connection, List<String> args, Properties context) throws Exception {
        return connection.getValidation(args.get(0));
    }
}
