/*
 * Marks connections handed out by lease, the only type releaseConnection() accepts.
 */
package com.tibco.messaging.emsca.internal;

public interface EmsLeasedConnection extends EmsConnection {
    

}
