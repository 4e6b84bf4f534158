package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;

import java.util.Comparator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

// This interface defines the methods for reconciling the state of the server obtained via an admin api with a
// serializable version of that same state, such as a JSON string
public interface StatusReconciler {
    /**
     * Item cap for results of operations that take no filter.
     */
    public final static int MAX_ITEMS_WITHOUT_FILTER = 200;
    /** Default max items to return for types that take
     * a filter and require an option for fetch all */
    public final static int DEFAULT_MAX_ITEMS = MAX_ITEMS_WITHOUT_FILTER;
    /** Maximum results to return for an unfiltered request
     * of types that take a filter and require an option
     * for fetch all */
    public final static int MAX_ITEMS = 5000;
    /** Used to denote no max items limit. */
    public final static int ALL_ITEMS = -1;
    /**
     * Number of entries in one page for the paged topic and queue reconcile methods.
     */
    public final static int MAX_ENTRIES_PER_PAGE = 50;

    /**
     * The setters configure a reconciler before the reconcile methods are called. setConnection
     * can fail with an admin error.
     */
    void setIncludeServerData(boolean includeServerData);

    void close();

    void setJSON(JSONObject json);

    void setConnection(EmsConnection connection) throws TibjmsAdminException;

    public JSONObject getJSON();

    public JSONObject reconcileServer() throws TibjmsAdminException;

    /**
     * Filtered variants take a name filter and a sort order. Paged variants take a pattern and a
     * page number.
     */
    public JSONArray reconcileTopics(String filter, Comparator<TopicInfo> comp) throws TibjmsAdminException;

    public JSONArray reconcileTopics(String pattern, int pageNum) throws TibjmsAdminException;

    public JSONArray reconcileQueues(String filter, Comparator<QueueInfo> comp) throws TibjmsAdminException;

    public JSONArray reconcileQueues(String pattern, int pageNum) throws TibjmsAdminException;

    public JSONArray reconcileDurables(String filter, Comparator<DurableInfo> comp) throws TibjmsAdminException;

    public JSONArray reconcileConnections(Long id, String hostName, String userName) throws TibjmsAdminException;

    public JSONArray reconcileRoutes(String name) throws TibjmsAdminException;

    public JSONArray reconcileConsumers(Long id, Long connectionId, String userName, DestinationInfo destinationInfo) throws TibjmsAdminException;

    public JSONArray reconcileSubscriptions(String name) throws TibjmsAdminException;

    public JSONArray reconcileProducers(Long id, Long connectionId, String userName, DestinationInfo destinationInfo) throws TibjmsAdminException;

    public JSONArray reconcileChannels(String channelName) throws TibjmsAdminException;

    public JSONArray reconcileTransactions(Integer format_id, String globalTransactionId, String branchQualifier, String ref) throws TibjmsAdminException;

    public JSONArray reconcileCMListeners(String name) throws TibjmsAdminException;

    public JSONArray reconcileCMLedger(String name, String transport) throws TibjmsAdminException;

    public JSONArray reconcileStores(String name) throws TibjmsAdminException;

    public boolean isStatisticsEnabled() throws TibjmsAdminException;

    /**
     * Takes a boxed value, while getMaxRecords returns a primitive int. ALL_ITEMS (-1) denotes no
     * limit.
     */
    public void setMaxRecords(Integer max);

    public int getMaxRecords();
}
