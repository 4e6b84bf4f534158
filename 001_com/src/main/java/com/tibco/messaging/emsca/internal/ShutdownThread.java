/*
 * Thread that clears the server's hook field, then calls its shutdown method.
 */
package com.tibco.messaging.emsca.internal;

class ShutdownThread 
  extends Thread
{
    protected CentralAdminServer server;
    public ShutdownThread(CentralAdminServer server) {
	this.server = server;
    }
    
    public void run() {
	server.hook = null;
	server.shutdown();
    }
}
