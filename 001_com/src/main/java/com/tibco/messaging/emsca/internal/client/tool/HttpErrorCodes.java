/*
 * Maps HTTP status codes from the server to short messages for the tool's error output, with a
 * generic fallback for codes not in the table.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import java.util.HashMap;
import java.util.Map;

public class HttpErrorCodes {
    private static Map<Integer, String> errorCodes;
    
    public static String getErrorMessage(int code) {
        
        // The table is built on the first call and reused on every later call.
        if (errorCodes == null) {
            init();
        }
        
        String message = errorCodes.get(code);
        if (message == null) {
            // For example, 500 is not in the table, so it becomes "Server returned error 500".
            message = "Server returned error " + code;
        }
        
        return message;
    }

    private static void init() {
        errorCodes = new HashMap();
        errorCodes.put(400, "Bad Request");
        errorCodes.put(401, "Unathorized");
        errorCodes.put(403, "Requires EMSCA admin privileges.");
        errorCodes.put(404, "Requested resource was not found.");
        errorCodes.put(405, "Method is not allowed.");
        errorCodes.put(409, "Conflict");
        errorCodes.put(423, "Locked by another user.");
    }
}
