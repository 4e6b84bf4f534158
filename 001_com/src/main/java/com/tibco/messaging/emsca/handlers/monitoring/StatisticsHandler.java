/*
 * Reads and updates an EMS server's statistics settings through the TibjmsAdmin API. GET returns
 * the settings from ServerInfo as JSON, and PUT changes only the fields present in a JSON body,
 * then sends one updateServer call. Both open a new admin connection to the server named by the
 * route's "name" parameter, disconnect it in finally, and turn admin errors into HTTP 502.
 * Detailed statistics travel as a comma-separated list of names that maps to the bit values 2, 4,
 * 8 and 16.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.GUIServer;
import com.tibco.messaging.emsca.handlers.BaseHandler;
import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.EmsConnections;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.HttpResponseUtil;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;

public class StatisticsHandler extends BaseHandler {

	public StatisticsHandler(GUIServer server) {
		super(server);
	}

	@Override
	public void handleRoute(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception {
		super.handleRoute(route, userName, request, response, expires);

		userCanEditOrFail(userName);

		String method = request.getMethod();

		// Any method other than GET or PUT falls through both branches and returns without writing
		// a response.
		if("GET".equals(method)){
			handleGet(route, userName, request, response, expires);
		}
		else if ("PUT".equals(method)){
			handlePut(route, userName, request, response, expires);
		}
	}

	private void handleGet(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception{
		String name = route.getStringParam("name");
		// The name is validated before it is used as the connection target.
		isValidFileSystemResourceNameOrFail(name);
		
		EmsConnections acf = server.getBackbone().getConnections();
		EmsConnection c = null;
		try {
			c = acf.createConnection(name, userName, acf.getDeploymentListensFor(name));
			
			TibjmsAdmin admin = c.getTibjmsAdmin();
			ServerInfo info = admin.getInfo();

			JSONObject jo = new JSONObject();

			jo.put("statistics", info.isStatisticsEnabled());

			int detailedStatisticsFlag = info.getDetailedStatistics();

			StringBuilder sb = new StringBuilder();

			// Decoding examples: 0 gives "NONE", 10 (8|2) gives "PRODUCERS,ROUTES", and 30 gives
			// all four names. A nonzero flag with none of these bits set, such as 1, gives an
			// empty string.
			if (detailedStatisticsFlag == 0) {
				sb.append("NONE");
			}
			else {
				final int Producers = 2;
				final int Consumers = 4;
				final int Routes = 8;
				final int Channels = 16;

				if ((detailedStatisticsFlag & Producers) == Producers) {
					sb.append("PRODUCERS");
				}
				if ((detailedStatisticsFlag & Consumers) == Consumers) {
					// A comma is added only when a name is already present, so the list never
					// starts with one.
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("CONSUMERS");
				}
				if ((detailedStatisticsFlag & Routes) == Routes) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("ROUTES");
				}
				if ((detailedStatisticsFlag & Channels) == Channels) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("CHANNELS");
				}
			}
			
			jo.put("detailed_statistics", sb.toString());
			jo.put("rate_interval", info.getRateInterval());
			jo.put("statistics_cleanup_interval", info.getStatisticsCleanupInterval());
			jo.put("max_stat_memory", info.getMaxStatisticsMemory());
			HttpResponseUtil.sendJsonResponse(response, jo, null);
		}
		catch (TibjmsAdminException ex) {
			throw new HttpException(502, MessageFormat.format("Unable to obtain client trace information for {0}.", name), ex);
		}
		finally {
			if(c != null){
				c.disconnect();
			}
		}

	}

	/**
	 * Narrows a Long to a Short and keeps null as null. Out-of-range values wrap by Java
	 * narrowing, so 70000 becomes 4464.
	 */
	private Short toShort(Long value) {
		if (value != null) {
			return value.shortValue();
		}
		return null;
	}

	/**
	 * Narrows a Long to an Integer and keeps null as null, wrapping out-of-range values the same
	 * way as Java narrowing does.
	 */
	private Integer toInt(Long value) {
		if (value != null) {
			return value.intValue();
		}
		return null;
	}

	private void handlePut(Route route, String userName, HttpServletRequest request, HttpServletResponse response, String expires) throws Exception {
		String name = route.getStringParam("name");
		isValidFileSystemResourceNameOrFail(name);

		JSONObject input = this.readJsonInput(request);

		if (input == null) {
			throw new HttpException(400, "Request is missing expected JSON input.");
		}

		// json-simple parses integer literals as Long, so the numeric fields must be whole
		// numbers. A value of another JSON type makes its cast throw ClassCastException before any
		// connection is opened.
		Boolean statisticsEnabled = (Boolean) input.get("statistics");
		String detailedStatisticsFlag = (String) input.get("detailed_statistics");
		Long rateInterval = (Long) input.get("rate_interval");
		Long maxStatisticsMemory = (Long) input.get("max_stat_memory");
		Long statisticsCleanupInterval = (Long) input.get("statistics_cleanup_interval");

		EmsConnections acf = server.getBackbone().getConnections();
		EmsConnection c = null;

		try {
			c = acf.createConnection(name, userName, acf.getDeploymentListensFor(name));
			TibjmsAdmin admin = c.getTibjmsAdmin();
			// Auto-save is switched off on this admin session before the server settings are
			// changed.
			admin.setAutoSave(false);
			ServerInfo info = admin.getInfo();

			// A field that is absent or null keeps the value just read by getInfo, so a body with
			// only "rate_interval" changes nothing else.
			if (statisticsEnabled != null){
				info.setStatisticsEnabled(statisticsEnabled);
			}
			if (detailedStatisticsFlag != null) {
				// Tokens match case-insensitively but are not trimmed, and unknown tokens,
				// including "NONE", add nothing. So "producers,Channels" gives 2|16 = 18,
				// "PRODUCERS, ROUTES" gives only 2 because " ROUTES" keeps its space, and an empty
				// string gives 0.
				String [] tokens = detailedStatisticsFlag.split(",");
				int flag = 0;
				for (String t : tokens) {
					final int Producers = 2;
					final int Consumers = 4;
					final int Routes = 8;
					final int Channels = 16;
					if ("PRODUCERS".equalsIgnoreCase(t)) {
						flag |= Producers;
					}
					else if ("CONSUMERS".equalsIgnoreCase(t)) {
						flag |= Consumers;
					}
					else if ("ROUTES".equalsIgnoreCase(t)) {
						flag |= Routes;
					}
					else if ("CHANNELS".equalsIgnoreCase(t)) {
						flag |= Channels;
					}
				}
				info.setDetailedStatistics(flag);
			}
			if (rateInterval != null) {
				info.setRateInterval(rateInterval);
			}
			if (statisticsCleanupInterval != null) {
				info.setStatisticsCleanupInterval(statisticsCleanupInterval);
			}
			if (maxStatisticsMemory != null) {
				info.setMaxStatisticsMemory(maxStatisticsMemory);
			}

			// All changes go to the server in this single call, and success is answered with 202.
			admin.updateServer(info);

			HttpResponseUtil.sendResponse(response, 202, "Updated statistics.");
		}
		catch (TibjmsAdminException ex) {
			throw new HttpException(502, MessageFormat.format("Unable to update the client tracing for {0}.", name), ex);
		}
		finally {
			if(c != null){
				c.disconnect();
			}
		}
	}

	@Override
	public boolean acceptsRequestMethod(String method) {
		// Must agree with the dispatch in handleRoute, which only has branches for these two
		// methods.
		return "GET".equals(method) || "PUT".equals(method);
	}
}
