/*
 * Turns monitoring HTTP requests into calls on a StatusReconciler that reads server state over an
 * EmsConnection and returns JSON. The constructor picks the reconciler, either a class named by
 * the simulated.monitoring system property or StatusReconcilerImpl, and gives it the connection
 * and a JSONObject that getJSON later returns. reconcile reads the route's type and name, sets the
 * reconciler's record limit from the query string, and hands off to a per-type method that parses
 * any extra query parameters. close closes the reconciler and then disconnects the connection.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.handlers.Route;
import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.util.HttpException;
import com.tibco.messaging.emsca.util.QueryString;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;

import java.io.IOException;
import java.util.Comparator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StatusReconcilerRequestHandler {

	
	/**
	 * The reconciler receives this same instance through setJSON, so whatever it writes here is
	 * what getJSON returns.
	 */
	JSONObject json = new JSONObject();
	StatusReconciler reconciler;
	EmsConnection connection;
	
	
	public StatusReconcilerRequestHandler(EmsConnection connection, boolean includeServerData) throws Exception
	{
		
		// When the property is set, the named class is loaded by reflection and needs a
		// no-argument constructor and must implement StatusReconciler; a missing class, a failed
		// instantiation or a wrong type escapes from this constructor as an exception.
		String simClass = System.getProperty("simulated.monitoring");
		if (simClass != null)
		{
			CentralAdminServer.logger.log(Level.INFO, "Using simulated monitoring.");
			Class clazz = Class.forName(simClass);
			reconciler = (StatusReconciler) clazz.newInstance();
		}
		else
		{
			reconciler = new StatusReconcilerImpl();	
		}
		// The reconciler is fully configured here, before any reconcile call can use it.
		reconciler.setIncludeServerData(includeServerData);
		reconciler.setJSON(this.json);
		reconciler.setConnection(connection);			
		this.connection = connection;
	}
		
	public void close()
	{
		
		// The reconciler is closed before the connection it was given is disconnected.
		reconciler.close();
		connection.disconnect();
	}
	
	public void statisticsEnabledOrError() throws TibjmsAdminException, HttpException
	{
		// Fails with HTTP 412 when the reconciler reports that statistics are off on the server.
		if (!reconciler.isStatisticsEnabled())
			throw new HttpException(412, "Statistics are not enabled on the server." );
	}
	
	
	public Object reconcile(Route route, HttpServletRequest request) throws TibjmsAdminException, HttpException
	{
			String sop = route.getStringParam("type");
			String nameOrPattern = route.getStringParam("name");
			// The 0 survives only if building the QueryString throws IOException, which is
			// swallowed; otherwise the value from getIntegerParameter, with null as its default,
			// goes to setMaxRecords.
			Integer maxRecords = 0;
	        try
	        {
	            QueryString qs = new QueryString(request);
	            maxRecords = qs.getIntegerParameter("maxRecords", null);
	        }
	        catch(IOException ex)
	        {
	        	
	        }	        
			reconciler.setMaxRecords(maxRecords);
			// valueOf needs an exact, case-sensitive match with a constant name, so an unknown
			// type throws IllegalArgumentException and a missing type throws NullPointerException.
			ReconcileOperation op = ReconcileOperation.valueOf(sop);
			switch (op)
			{
				case server:
					return reconcileServer(request);
				case topics:
					return reconcileTopics(request,nameOrPattern);
				case queues:
					return reconcileQueues(request,nameOrPattern);
				case durables:
					return reconcileDurables(request, nameOrPattern);
				case connections:
					return reconcileConnections(request, nameOrPattern);
				case routes: 
					return reconcileRoutes(request, nameOrPattern);	
				case stores: 
					return reconcileStores(request, nameOrPattern);					
				case cmlisteners: 
					return reconcileCMListeners(request, nameOrPattern);	
				case consumers: 
					return reconcileConsumers(request, nameOrPattern);
				case subscriptions: 
					return reconcileSubscriptions(request, nameOrPattern);
				case producers: 
					return reconcileProducers(request, nameOrPattern);					
				case cmledgers: 
				{
					// Ledgers take a second route segment, subname, which is passed on as the
					// transport.
					String transport = route.getStringParam("subname");
					return reconcileCMLedger(request, nameOrPattern, transport);					
				}					
				case channels: 
					return reconcileChannels(request, nameOrPattern);										
				case transactions: 
					
					 // If the query string cannot be read, the IOException is logged at SEVERE and
					 // formatId, gtid and branchqualifier stay null, but the call still goes ahead
					 // with the route's ref.
					 QueryString qs = null;
		             Integer format = null;
		             String gtid = null;
		             String bq = null;
		             try
		             {
		                 qs = new QueryString(request);
		                 format = qs.getIntegerParameter("formatId", null);
		                 gtid = qs.getParameter("gtid");
		                 bq   = qs.getParameter("branchqualifier");
		             }
		             catch(IOException ex)
		             {
		            	 CentralAdminServer.logger.log(Level.SEVERE, "Exception while parsing querystring." , ex);
		             }					
					String ref = route.getStringParam("ref");
					return reconcileTransactions(request,format, gtid, bq, ref);
					
				default:
					
			}			
			// Every listed case returns, so only an operation constant with no case above gets
			// here.
			throw new IllegalArgumentException("serializer is not configured");		
	}
		
	public JSONObject reconcileServer(HttpServletRequest request) throws TibjmsAdminException
	{
		return reconciler.reconcileServer();
	}

	/**
	 * Returns -1 when pageNum is absent, its value when it parses, and 0 when it does not: no
	 * pageNum gives -1, pageNum=3 gives 3, pageNum=abc gives 0. It reads the raw request
	 * parameter, not the QueryString used elsewhere.
	 */
	private static int getPageNumberParam(HttpServletRequest request) { 
		int pageNumber = -1;
		String pageNumberVal = request.getParameter("pageNum");
		if (pageNumberVal != null) {
			pageNumber = 0;
			try {
				pageNumber = Integer.parseInt(pageNumberVal);
			} catch (NumberFormatException ne) {
				// Ignore it and fall back to page 0.
				CentralAdminServer.logger.log(Level.FINE, "Received invalid page number in monitoring request: " + pageNumberVal);
			}	
		}
		return pageNumber;
	}
	
	public JSONArray reconcileTopics(HttpServletRequest request, String nameOrPattern) throws TibjmsAdminException
	{
	
		String sort  = request.getParameter("sort");
		JSONArray topicArray;
		// With the limit at ALL_ITEMS the topics are fetched by page number and the sort parameter
		// is ignored; any other limit fetches them ordered by the comparator chosen from sort.
		if(reconciler.getMaxRecords() == StatusReconciler.ALL_ITEMS)
		{
			topicArray = reconciler.reconcileTopics(nameOrPattern, getPageNumberParam(request)); 
		}
		else
		{
			Comparator<TopicInfo> comparator = DestinationGenericComparator.getTopicServerComparatorSort(sort);
			topicArray = reconciler.reconcileTopics(nameOrPattern, comparator);
		}
		return topicArray;
	}
	
	public JSONArray reconcileQueues(HttpServletRequest request,String nameOrPattern) throws TibjmsAdminException
	{
		String sort  = request.getParameter("sort");
		JSONArray queueArray;
		// Same split as for topics: paged when the limit is ALL_ITEMS, otherwise sorted by the
		// comparator chosen from sort.
		if(reconciler.getMaxRecords() == StatusReconciler.ALL_ITEMS)
		{
			queueArray = reconciler.reconcileQueues(nameOrPattern, getPageNumberParam(request));
		}
		else
		{		
			Comparator<QueueInfo> comparator = DestinationGenericComparator.getQueueServerCompartorSort(sort);
			queueArray = reconciler.reconcileQueues(nameOrPattern, comparator);
		}
		return queueArray;
	}
	
	
	/**
	 * Unlike topics and queues, durables always use the sort comparator, whatever the record limit
	 * is.
	 */
	public JSONArray reconcileDurables(HttpServletRequest request, String durableName) throws TibjmsAdminException
	{
		String sort  = request.getParameter("sort");
		Comparator<DurableInfo> comparator = DestinationGenericComparator.getDurableServerComparatorSort(sort);
		return reconciler.reconcileDurables(durableName, comparator);
	}
	
	
	
	/**
	 * The route's name is read as a numeric connection id, and a non-numeric value becomes null;
	 * hostname and username come from the query string and stay null if it cannot be read.
	 */
	public JSONArray reconcileConnections(HttpServletRequest request,  String id) throws TibjmsAdminException
	{
		
		String hostName = null;
        String userName = null;
        try
        {
            QueryString qs = new QueryString(request);

            hostName = qs.getParameter("hostname");
            userName = qs.getParameter("username");
                   
        }
        catch(IOException ex)
        {
            CentralAdminServer.logger.log(Level.FINE, "Exception while parsing querystring." , ex);
        }		
		return reconciler.reconcileConnections(toLongOrNull(id), hostName, userName);
	}

	public JSONArray reconcileRoutes(HttpServletRequest request, String nameOrPattern) throws TibjmsAdminException
	{
		return reconciler.reconcileRoutes(nameOrPattern);
	}

	public JSONArray reconcileConsumers(HttpServletRequest request, String nameOrPattern)throws TibjmsAdminException
	{
		// A destination filter is built only when both destination and destinationtype are given
		// and the type is queue or topic, in any case; destinationtype=QUEUE with
		// destination=orders gives a QueueInfo named orders, and any other type leaves the filter
		// null.
		Long id = toLongOrNull(nameOrPattern);
		Long connectionId = null;
	    String userName = null;
	    String destination = null;
	    String destinationType = null;
	    DestinationInfo info = null;
		  try
          {
              QueryString qs = new QueryString(request);

              connectionId = toLongOrNull(qs.getParameter("connectionid"));
              userName = qs.getParameter("username");
              destination = qs.getParameter("destination");
              destinationType = qs.getParameter("destinationtype");
              if (destination != null && destinationType != null)
              {
            	  if ("queue".equalsIgnoreCase(destinationType))
            	  {	        		  
            		  info = new QueueInfo(destination);
            	  }
            	  else if ("topic".equalsIgnoreCase(destinationType))
            	  {
            		  info = new TopicInfo(destination);
            	  }
              }
          }
          catch(IOException ex)
          {
              CentralAdminServer.logger.log(Level.FINE, "Exception while parsing querystring." , ex);
          }
		return reconciler.reconcileConsumers(id, connectionId, userName, info);
	}

	public JSONArray reconcileSubscriptions(HttpServletRequest request, String nameOrPattern)throws TibjmsAdminException
	{
		return reconciler.reconcileSubscriptions(nameOrPattern);
	}

	public JSONArray reconcileProducers(HttpServletRequest request, String nameOrPattern)throws TibjmsAdminException
	{
		// Parameters are parsed exactly as for consumers: numeric id from the route, then
		// connectionid, username and an optional queue or topic filter.
		Long id = toLongOrNull(nameOrPattern);
		Long connectionId = null;
	    String userName = null;
	    String destination = null;
	    String destinationType = null;
	    DestinationInfo info = null;
		  try
          {
              QueryString qs = new QueryString(request);

              connectionId = toLongOrNull(qs.getParameter("connectionid"));
              userName = qs.getParameter("username");
              destination = qs.getParameter("destination");
              destinationType = qs.getParameter("destinationtype");
              if (destination != null && destinationType != null)
              {
            	  if ("queue".equalsIgnoreCase(destinationType))
            	  {	        		  
            		  info = new QueueInfo(destination);
            	  }
            	  else if ("topic".equalsIgnoreCase(destinationType))
            	  {
            		  info = new TopicInfo(destination);
            	  }
              }
          }
          catch(IOException ex)
          {
              CentralAdminServer.logger.log(Level.FINE, "Exception while parsing querystring." , ex);
          }
		return reconciler.reconcileProducers(id, connectionId, userName, info);
	}

	public JSONArray reconcileChannels(HttpServletRequest request, String nameOrPattern)throws TibjmsAdminException
	{
		return reconciler.reconcileChannels(nameOrPattern);
	}

	public JSONArray reconcileTransactions(HttpServletRequest request, Integer formatId, String gtid, String branchQualifier, String ref) throws TibjmsAdminException
	{
		return reconciler.reconcileTransactions(formatId, gtid, branchQualifier, ref);
	}

	public JSONArray reconcileCMListeners(HttpServletRequest request, String nameOrPattern)throws TibjmsAdminException
	{
		return reconciler.reconcileCMListeners(nameOrPattern);
	}

	public JSONArray reconcileCMLedger(HttpServletRequest request, String nameOrPattern, String transport)throws TibjmsAdminException
	{
		return reconciler.reconcileCMLedger(nameOrPattern, transport);
	}

	/**
	 * Private, so it is reached only through the stores case of reconcile.
	 */
	private JSONArray reconcileStores(HttpServletRequest request, String nameOrPattern) throws TibjmsAdminException
	{
		return reconciler.reconcileStores( nameOrPattern);
	}
	
	public JSONObject getJSON()
	{
		return this.json;
	}
		
	/**
	 * Gives null for null or non-numeric input: "42" becomes 42, "abc" becomes null, and a value
	 * beyond the long range fails parsing and also becomes null.
	 */
	private Long toLongOrNull(String v) throws TibjmsAdminException
	{
		Long id=null;
		if(v != null)
		{
			try
			{
				id=Long.parseLong(v);
			}
			catch (NumberFormatException e)
			{
				// Not a number; leave it null.
			}
		}
		return id;
	}

	
	
}
