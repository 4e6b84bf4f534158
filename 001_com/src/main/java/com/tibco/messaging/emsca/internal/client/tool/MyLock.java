/*
 * Asks the client whether the current user holds the lock on one configuration and prints the
 * answer.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

class MyLock implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        if (args != null && args.size() != 1) {
            System.err.println("My lock requires one argument, the name of the configuration.");
            return false;
            
        }
        
        // A false answer returns false, so a script can test lock ownership through the exit
        // status: 0 when the lock is held and 2 when it is not.
        if (connection.myLock(args.get(0))) {
            String m = "{0} is locked by me.";
            System.out.println(MessageFormat.format(m, args.get(0)));
            return true;
            
        } else {
            String m = "{0} is not owned by me.";
            System.out.println(MessageFormat.format(m, args.get(0)));
            return false;
        }
    }
}
