/*
 * Ignores its arguments and asks the connected server to shut down. It prints whether the request
 * succeeded and returns the client's boolean result unchanged.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import com.tibco.messaging.emsca.internal.client.EmscaClient;

import java.util.List;
import java.util.Properties;

class Shutdown implements VerbExecutor {
	@Override
	public boolean executeVerb(EmscaClient connection,List<String> args, Properties context) throws Exception {

		if(connection.shutdown()){
			System.out.println("Server is shutting down");
			return true;
		}
		System.out.println("Failed to shutdown server.");
		return false;
	}

}
