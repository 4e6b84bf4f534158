/*
 * Behaves exactly like EmsConnectionImpl; the separate type lets leased connections be passed to
 * releaseConnection() and tracked apart from direct ones.
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.GUIServerBackbone;

import java.util.List;

public class EmsLeasedConnectionImpl extends EmsConnectionImpl implements EmsLeasedConnection {
    

    public EmsLeasedConnectionImpl(String displayName, GUIServerBackbone backbone,String user, List<String> urls) {
        super(displayName,backbone,user,urls);
    }
}
