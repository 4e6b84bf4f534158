package com.tibco.tibems.tibemsd.internal;

/**
 * Simple Timeout Handler
 *
 */

public interface TimeoutHandler {
    void timeout();
}
