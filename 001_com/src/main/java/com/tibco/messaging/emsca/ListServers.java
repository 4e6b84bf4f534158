/*
 * Handles a GET or POST command by asking the backbone's ManagedServers for its server listing and
 * wrapping that JSON in a CommandResponse through CommandUtils. The static helpers let other code
 * fetch the same listing without going through a request.
 */
package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.handlers.CommandUtils;
import com.tibco.messaging.emsca.internal.ManagedServers;

import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class ListServers
	implements GUIServerCommand,GUIServerConstants
{
	private JSONObject lastList;
	private long modTime;
	
	public static JSONObject getServerList(ManagedServers managedServers)
	{
		return managedServers.listServers();
	}

	public static CommandResponse listServers(ManagedServers managedServers, CommandRequest request)
	{
		return CommandUtils.toCommandResponse(getServerList(managedServers), request);
	}
	
	@Override
	public CommandResponse execute(CommandRequest request, HttpServletResponse httpServletResponse)
	{
		// The managed servers are reached through the server object that the request carries, so
		// no state of this class is used.
		ManagedServers servers = request.getServer().getBackbone().getManagedServers();

		return listServers(servers, request);
	}

	@Override
	public boolean acceptsRequestMethod(String method)
	{
		return "POST".equals(method) || "GET".equals(method);
	}
}
