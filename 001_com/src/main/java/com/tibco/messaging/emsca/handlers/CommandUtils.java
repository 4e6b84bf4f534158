/*
 * Turns a JSONObject into a command reply: response properties from the request are added first,
 * then the object is pretty-printed to UTF-8 bytes in a RawResponse. If encoding fails, the error
 * is logged and a CommandResponse with ERROR status and the exception message is returned instead.
 */
package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.CommandRequest;
import com.tibco.messaging.emsca.CommandResponse;
import com.tibco.messaging.emsca.RawResponse;
import com.tibco.messaging.emsca.Status;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;

import java.util.logging.Level;

import org.json.simple.JSONObject;

public class CommandUtils {
	public static CommandResponse toCommandResponse(JSONObject json, CommandRequest request) {
		CommandResponse.addResponseProperties(request, json);
		JSONPrettyPrinter pp = new JSONPrettyPrinter();
		try {
			RawResponse retVal = new RawResponse();
			byte[] outdata = pp.encode(json).toString().getBytes("UTF-8");
			retVal.setRawResponse(outdata);
			return retVal;
		} catch (Exception e) {
			CentralAdminServer.logger.log(Level.SEVERE, 
					"Exception while serializing json: " + e.getLocalizedMessage(), e);
			CommandResponse retVal = new CommandResponse();
			retVal.setStatus(Status.ERROR);
			retVal.setMessage("Exception while loading servers: " + e.getMessage());
			return retVal;
		}
	}
}
