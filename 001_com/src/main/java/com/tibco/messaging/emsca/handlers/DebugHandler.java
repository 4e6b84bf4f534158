package com.tibco.messaging.emsca.handlers;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.internal.CentralAdminServer;

import java.text.MessageFormat;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DebugHandler extends BaseHandler {
	
	public DebugHandler(GUIServer server) {
		super(server);
	}
	
	@Override
	public boolean acceptsRequestMethod(String method) {
		// Every method is accepted, and the base method check is not called.
		return true;
	}
	
	@Override
	public void handleRoute(Route route, String userName,
			HttpServletRequest request, HttpServletResponse response,
			String expires) throws Exception {
		
		if ("/debug".equals(request.getPathInfo())){
			//this redirection is just for convenience in debug mode so as to be able to
			//simply point to DebugHandler instead of having to remember link pointing to gui
			response.sendRedirect("/gui/emsca#debug/index");
		} else {
			//debug regardless of method
			byte[] bytes = readInput(request);
			// The status defaults to 200 unless a responsecode parameter is given. The body is
			// read for every method and logged only at FINEST.
			String name = route.getStringParam("name");
			int code = HttpServletResponse.SC_OK;
			
			if (route.containsParameter("responsecode")) {
				code = route.getIntParam("responsecode");
			}
			// The doubled apostrophes make MessageFormat print literal quotes around the name.
			CentralAdminServer.logger.log(Level.FINEST, MessageFormat.format("Debug route \'\'{0}\'\' called!",  name));
			
			if (bytes.length > 0) {
				CentralAdminServer.logger.log(Level.FINEST, MessageFormat.format(
						"Debug route \'\'{0}\'\': {1}",  name, new String(bytes)));
			}
			
			response.setStatus(code);
		}
	}
	
}
