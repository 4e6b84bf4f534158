package com.tibco.messaging.emsca.internal;

/**
 * What the EMSCA configuration names.
 */
public interface ConfigurationConstants {

    /** Which connections to EMS servers may be used: only SSL ones, SSL ones first, or any. */
    enum SSL_POLICY {
        REQUIRED, PREFERRED, ANY
    }
}
