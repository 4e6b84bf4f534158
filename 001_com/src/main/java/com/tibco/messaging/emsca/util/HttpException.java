/*
 * Carries an HTTP status and an optional reason. The exception message is built once: status 404
 * with reason "Not Found" gives "404: Not Found", and with no reason just "404".
 */
package com.tibco.messaging.emsca.util;

import java.io.IOException;

/**
 * An HTTP status, with its reason, to answer a request with.
 */
public class HttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;
    private String reason;

    public HttpException(int status) {
        this(status, null);
    }

    public HttpException(int status, String reason) {
        super(status + (reason == null ? "" : ": " + reason));
        this.status = status;
        this.reason = reason;
    }

    public HttpException(int status, String reason, Throwable cause) {
        this(status, reason);
        initCause(cause);
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Changes only the reason; the message built in the constructor stays as it was.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }
}
