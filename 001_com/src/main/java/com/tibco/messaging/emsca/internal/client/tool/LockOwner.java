/*
 * Looks up who holds the lock on one configuration and prints either that owner or that the
 * configuration is not locked.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class LockOwner implements VerbExecutor {

    @Override
    public boolean executeVerb(EmscaClient connection, List<String> args, Properties context) throws Exception {
        if (args != null && args.size() != 1) {
            System.err.println("Lock owner requires one argument, the name of the configuration.");
            return false;
            
        } else {
            String lockOwner = connection.getLockOwner(args.get(0));
            // A null owner from the client means no lock is held.
            if (lockOwner == null) {
                System.out.println(args.get(0) + " is not locked by anyone.");
            } else {
                System.out.println(args.get(0) + " is locked by " + lockOwner + ".");
            }
            
            // Both outcomes count as success, since the result reflects the query and not the lock
            // state.
            return true;
        }
    }
}
