package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServerBackbone;

import java.util.TimerTask;

/**
 * Shuts down the CA server, then exits the current JVM.
 */
class ShutdownTask extends TimerTask {
    private GUIServerBackbone backbone;

    public ShutdownTask(GUIServerBackbone backbone) {
        this.backbone = backbone;
    }

    @Override
    public void run() {
        // Shutdown the CA server
        backbone.getCentralAdminServer().shutdown();
	    
        // Finally, shutdown the JVM
        System.exit(0);
    }
}
