/*
 * Implements the lock command: given one configuration name, it asks the client to lock it and
 * prints whether the lock was granted.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

class Lock implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        if (args != null && args.size() != 1) {
            System.err.println("Lock requires one argument, the name of the configuration.");
            return false;
        }
        
        // The client's answer sets both the message and the return value, so a refused lock makes
        // the tool exit with status 2.
        if (connection.lock(args.get(0))) {
            String m = "Locked {0}.";
            System.out.println(MessageFormat.format(m, args.get(0)));
            return true;
            
        } else {
            String m = "Failed to lock {0}.";
            System.out.println(MessageFormat.format(m, args.get(0)));
            return false;
        }
    }
}
