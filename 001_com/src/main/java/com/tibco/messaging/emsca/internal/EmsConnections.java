/*
 * Hands out connections to managed servers, either directly or as leases that allow only one
 * holder per display name at a time. Each display name gets a one-slot fair queue holding a single
 * token: leaseConnection() takes the token, blocking while another lease is out, and
 * releaseConnection() disconnects and puts the token back. URL lists for direct connections and
 * for deployment listens are first filtered by the central SSL policy. Leased connections are
 * created unconnected and with unfiltered URLs, so the holder must call connect().
 */
package com.tibco.messaging.emsca.internal;

import com.tibco.messaging.emsca.DataFileManager;
import com.tibco.messaging.emsca.GUIServerConstants;
import com.tibco.messaging.emsca.Path;
import com.tibco.messaging.emsca.model.EmsServerModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

public class EmsConnections {
    
    /**
     * One queue per display name; it is created on the first lease and never removed.
     */
    private Map<String,BlockingQueue<String>> connections;
    private EMSCAGuiBackbone backbone;
    /**
     * Tracks leases currently handed out; it is a synchronized set because leases and releases
     * come from different threads.
     */
    private Set<EmsConnection> leasedConnections;
    
    public EmsConnections(EMSCAGuiBackbone backbone) {
        this.backbone = backbone;
        connections = new HashMap<String,BlockingQueue<String>>();
        leasedConnections = Collections.synchronizedSet(new HashSet<EmsConnection>());
    }
    
    public EmsConnection createConnection(String displayName,String user,
            List<String> urls) throws Exception {
        // connect() throws ConnectException when no URL leads to an active server, so a returned
        // connection is already connected.
        EmsConnection retVal =  new EmsConnectionImpl(displayName,backbone,user,filter(urls));
        retVal.connect();
        return retVal;
    }
    
    public EmsLeasedConnection leaseConnection(String user,String displayName,List<String> urls) throws InterruptedException {
        CentralAdminServer.logger.log(Level.INFO, "Requested lease for "+displayName);
        BlockingQueue<String> queue = null;
        // Only the queue lookup and creation hold the lock; the blocking take() below runs outside
        // it, so waiting on one name does not hold up others.
        synchronized(this) {
            queue = connections.get(displayName);
            if (queue == null) {
                // Capacity one makes the token a lock per display name, and fairness hands it to
                // waiters in arrival order.
                queue = new ArrayBlockingQueue<String>(1, true);
                while (queue.offer(displayName) == false)
                {
                    
                }
                connections.put(displayName, queue);
            }            
        }
        // Blocks until the current holder for this display name releases its lease.
        queue.take();
        EmsLeasedConnection retVal = new EmsLeasedConnectionImpl(displayName,backbone,user,urls);
        leasedConnections.add(retVal);
        CentralAdminServer.logger.log(Level.INFO, "Providing lease for "+displayName);
        return retVal;
    }
    
    public void releaseConnection(EmsLeasedConnection connection) {
        String displayName = connection.getDisplayName();
        // release the connection.
        leasedConnections.remove(connection);
        CentralAdminServer.logger.log(Level.INFO, "Releasing connection for "+displayName);
        try {
            // The token is returned in the finally block, so the next waiter proceeds even if
            // disconnect() throws.
            connection.disconnect(); 
        } finally {
            synchronized(this) {
                BlockingQueue<String> queue = connections.get(displayName);
                // A name that was never leased has no queue, so no token is put back.
                if (queue != null) {
                    while (queue.offer(displayName) == false)
                    {
                        
                    }
                }
            }
        }
    }
    
    public List<String> getDeploymentListensFor(String displayName) { 
        DataFileManager dm = backbone.getCentralAdminServer().getGUIServer().getDataManager();
        Path path = new Path(displayName,GUIServerConstants.EMS_TYPES);
        path = dm.calculateWorkingPath(path);
        try {
            byte[] data = dm.readFile(path,null);
            EmsServerModel m = new EmsServerModel(data,displayName);
            List<String> listens = m.getEmscaListenURLs();
            listens = filter(listens);
            return listens;
        } catch (IOException e) {
            // An unreadable model file yields no listen URLs instead of an error.
            return Collections.emptyList();
        }
    }
    
    private List<String> filter(List<String> urls) {
        ConfigurationConstants.SSL_POLICY policy = backbone.getCentralAdminServer().getConfiguration().getSslPolicy();
        switch(policy) {
            case REQUIRED:
                return getSslListens(urls);
            case PREFERRED:
                return orderSslListensFirst(urls);
            default:
                return urls;
        }
    }
    
    private List<String> orderSslListensFirst(List<String> urls) {
        List<String> ssl = new ArrayList<String>();
        List<String> other = new ArrayList<String>();
        
        for (String u : urls) {
            // The prefix match is case-sensitive; relative order inside each group is kept.
            if (u.startsWith("ssl://")) {
                ssl.add(u);
            } else {
                other.add(u);
            }
        }
        
        List<String> retVal = new ArrayList<String>();
        retVal.addAll(ssl);
        retVal.addAll(other);
        
        return retVal;
    }
    
    private List<String> getSslListens(List<String> urls) {
        List<String> ssl = new ArrayList<String>();
        
        for (String u : urls) {
            if (u.startsWith("ssl://")) {
                ssl.add(u);
            }
        }
        
        return ssl;
    }
}
