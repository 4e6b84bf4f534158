/*
 * Builds monitoring JSON for one EMS server by querying its admin API and writing serialized
 * results into a caller-supplied JSON object, one array key per object kind. The caller must call
 * setJSON and setConnection before any reconcile method, because these methods write into json and
 * read the ServerInfo snapshot that setConnection fetches. getServerInfo serializes that snapshot
 * once and caches it, and each reconcile method reads item counts from the cache and may also
 * overwrite counts in it. Topics and queues can be fetched whole or page by page, and the paged
 * path keeps paginator state between calls until close or an unpaged destination call clears it.
 */
package com.tibco.messaging.emsca.handlers.monitoring;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.internal.DestinationDataPageGenerator;
import com.tibco.messaging.emsca.internal.EmsConnection;
import com.tibco.messaging.emsca.internal.infoserializer.CMLedgerSubjectInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.CMListenerInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.ChannelInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.ConnectionInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.ConsumerInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.DurableInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.ProducerInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.QueueInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.RouteInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.ServerInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.StoreInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.SubscriptionInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.TopicInfoSerializer;
import com.tibco.messaging.emsca.internal.infoserializer.TransactionInfoSerializer;
import com.tibco.messaging.emsca.util.DataPageGenerator;
import com.tibco.messaging.emsca.util.DataPaginator;
import com.tibco.messaging.emsca.util.ResultSet;
import com.tibco.tibjms.admin.AdminUtilsProxy;
import com.tibco.tibjms.admin.CMLedgerSubjectInfo;
import com.tibco.tibjms.admin.CMListenerInfo;
import com.tibco.tibjms.admin.ChannelInfo;
import com.tibco.tibjms.admin.ConnectionInfo;
import com.tibco.tibjms.admin.ConsumerInfo;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.DurableInfo;
import com.tibco.tibjms.admin.ProducerInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.StoreInfo;
import com.tibco.tibjms.admin.SubscriptionInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.tibco.tibjms.admin.TopicInfo;
import com.tibco.tibjms.admin.TransactionInfo;
import com.tibco.tibjms.admin.TransportInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class StatusReconcilerImpl implements StatusReconciler {
    /**
     * Number of destinations asked for in each cursor round trip in getDestinations.
     */
    private static int CURSOR_SIZE = 100;
    /**
     * When true, getServerInfo also stores the serialized server object under the "server" key of
     * json.
     */
    private boolean includeServerData;
    /**
     * Output object shared by all reconcile methods; each writes its own array key, plus
     * "last_page" for destinations.
     */
    private JSONObject json;
    private ServerInfo serverInfo;
    /**
     * Cached serialization of serverInfo, built on the first getServerInfo call; later count
     * updates by reconcile methods change this same object.
     */
    private JSONObject serverInfoJson;
    private TibjmsAdmin admin;
    /**
     * Record cap handed to every ResultSet built here; setMaxRecords normalizes it.
     */
    private int maxRecords;
    
    /**
     * Paged-destination state kept between calls so later page numbers reuse the same generator;
     * cleared by clearPaginator.
     */
    DataPageGenerator destPageGenerator = null;
    DataPaginator destPaginator = null;
    /**
     * Destination type the current paginator was built for; 2 is the type reconcileTopics uses and
     * 1 the type reconcileQueues uses.
     */
    int paginatorType = 2; // topics
    
    @Override
    public void setIncludeServerData(boolean tf) {
        this.includeServerData = tf;
    }

    @Override
    public void setJSON(JSONObject target) {
        this.json = target;
    }
    
    @Override
    public void setConnection(EmsConnection connection) throws TibjmsAdminException {
        // Takes the ServerInfo snapshot now, so counts and feature flags reflect the server at
        // connection time, not at each reconcile call.
        this.admin = connection.getTibjmsAdmin();
        serverInfo = admin.getInfo();
    }
    
    private void clearPaginator() {
        // Resets the paginator before dropping it, so the next paged request builds a new
        // generator instead of reusing stale pages.
        if (destPaginator != null)
        {
            destPaginator.reset();
            destPaginator = null;
        }
        destPageGenerator = null;
    }
    
    @Override
    public void close() {
        clearPaginator();
    }
    
    @Override
    public void setMaxRecords(Integer maxRecords) {
        // Worked mapping: null, 0 or anything below -2 (such as -5) gives DEFAULT_MAX_ITEMS; -1,
        // or any value above MAX_ITEMS, gives MAX_ITEMS; -2 gives ALL_ITEMS; a value from 1 up to
        // MAX_ITEMS, such as 5, is kept as is.
        if (maxRecords == null || maxRecords.intValue() == 0 || maxRecords.intValue() < -2) {
            this.maxRecords = DEFAULT_MAX_ITEMS;
        } else if (maxRecords.intValue() == -1 || maxRecords.intValue() > MAX_ITEMS) {
            this.maxRecords = MAX_ITEMS;
        } else if (maxRecords.intValue() == -2) {
            this.maxRecords = ALL_ITEMS;
        } else {
            this.maxRecords = maxRecords;
        }
    }

    @Override
    public int getMaxRecords() {
        return maxRecords;
    }
    
    @Override
    public boolean isStatisticsEnabled() throws TibjmsAdminException {
        // Reuses the snapshot from setConnection and asks the server again only when none is held.
        if (serverInfo == null) {
            serverInfo = admin.getInfo();
        }
        return serverInfo.isStatisticsEnabled();
    }

    @Override
    public JSONObject getJSON() {
        return json;
    }

    /**
     * Return the serialized ServerInfo wrapped in a JSONObject.
     * @throws TibjmsAdminException
     */
    public JSONObject getServerInfo()  throws TibjmsAdminException {
        // Serializes only once per instance, so every caller gets the same object and any counts
        // written into it later stay in it.
        if (serverInfoJson == null) {
            ServerInfoSerializer serializer = new ServerInfoSerializer(serverInfo, admin);
            serverInfoJson = serializer.serialize(serverInfo);
            if (includeServerData) {
                json.put("server", serverInfoJson);
            }
        }
        return serverInfoJson;
    }

    /**
     * Reconcile the server json.
     */
    @Override
    public JSONObject reconcileServer() throws TibjmsAdminException {
        // Do NOT clear the cursor.
        // Test that the json has not already been built.
        JSONObject server = (JSONObject)json.get("server");
        // Adds the cached server JSON only when no "server" entry is present yet, so the object
        // already in json is not replaced.
        if (server == null) {
            json.put("server", getServerInfo());
        }
        return serverInfoJson;
    }

    // =========================================================================
    // Topics
    // =========================================================================
    
    /**
     * Get topics that match a pattern.
     *
     * @pattern TibjmsAdmin.getTopics() pattern argument
     * @comparator ResultSet comparator argument
     */
    @Override
    public JSONArray reconcileTopics(String pattern, Comparator<TopicInfo> comparator) throws TibjmsAdminException {
        // Counts come from the cached server JSON, so they reflect the snapshot taken in
        // setConnection.
        JSONObject server = getServerInfo();
        int topicCount = (Integer)server.get("topic_count");
        JSONArray a = new JSONArray();
        json.put("monitoring_topics", a);
        // With no pattern and more topics than MAX_ITEMS_WITHOUT_FILTER, the caller gets the empty
        // array that is already stored under "monitoring_topics".
        if (pattern == null && topicCount > MAX_ITEMS_WITHOUT_FILTER) {
            // too many, we cannot build the array
            return a;
        }
        
        // case of 50
        if (pattern == null && topicCount <= MAX_ENTRIES_PER_PAGE) {
            // Set only for an unfiltered list small enough to fit one page; in every other case
            // this method leaves "last_page" as it was.
            json.put("last_page", true);
        }
        // An unpaged fetch drops any paginator, so a following paged call starts with fresh state.
        clearPaginator();
        if (pattern == null) {
            pattern = "";
        }
        // Type 2 requests topics; the result is capped and ordered by the ResultSet built in
        // getDestinations.
        List<TopicInfo> infos = getDestinations(pattern, 2, comparator);
        TopicInfoSerializer serializer = new TopicInfoSerializer(serverInfo);
        for (TopicInfo ti : infos) {
            a.add(serializer.serialize(ti));
        }
        
        return a;
    }
    
    /**
     * Serves one page of topics or queues and stores it under jsonArraykey together with the
     * matching "last_page" flag.
     */
    private JSONArray reconcilePagedDestination(int destType, String pattern, String jsonArraykey, int pageNum)
    throws TibjmsAdminException {
        boolean rebuildPaginator = false;
        // A paginator built for one destination type or pattern cannot serve another; for example,
        // topic page 0 followed by queue page 1 rebuilds it for queues.
        if (paginatorType != destType) {
            rebuildPaginator = true;
        }
        if (destPaginator == null) {
            rebuildPaginator = true;
        } else if (!destPageGenerator.patternEquals(pattern)) {
            rebuildPaginator = true;
        }
        
        if (rebuildPaginator) {
            // Each page holds at most MAX_ENTRIES_PER_PAGE destinations matching pattern, of type
            // destType.
            destPageGenerator = new DestinationDataPageGenerator(admin, serverInfo, MAX_ENTRIES_PER_PAGE, pattern, 4, destType);
            destPaginator = new DataPaginator(destPageGenerator);
            paginatorType = destType;
        }
        
        // A negative page number restarts the paginator and serves the first page, so -1 behaves
        // as a fresh request for page 0.
        if (pageNum < 0) {
            destPaginator.reset();
            pageNum = 0;
        }
        JSONArray a = destPaginator.getPage(pageNum);
        // A page the paginator cannot supply is still written to json, as an empty array.
        if (a == null) {
            a = new JSONArray();
        }
        json.put(jsonArraykey, a);
        json.put("last_page", destPaginator.isLastPage(pageNum));
        return a;
    }

    /**
     * Paged.
     *
     * @pattern TibjmsAdmin.getTopics() pattern argument
     */
    @Override
    public JSONArray reconcileTopics(String pattern, int pageNum) throws TibjmsAdminException {
        // Called for its side effect: it makes sure the server JSON is cached and, if enabled,
        // stored in json before paging.
        getServerInfo();
        return reconcilePagedDestination(2, pattern, "monitoring_topics", pageNum);
    }
    
    // =========================================================================
    // Queues
    // =========================================================================

    /**
     * Get queues that match a pattern.
     *
     * @pattern TibjmsAdmin.getQueues() pattern arguments
     * @comparator ResultSet comparator
     */
    @Override
    public JSONArray reconcileQueues(String pattern, Comparator<QueueInfo> comparator) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        // Same flow as reconcileTopics, with queue counts and type 1.
        int queueCount = (Integer)server.get("queue_count");
        JSONArray a = new JSONArray();
        json.put("monitoring_queues", a);
        // With no pattern and too many queues, only the empty array already stored under
        // "monitoring_queues" is returned.
        if (pattern == null && queueCount > MAX_ITEMS_WITHOUT_FILTER) {
            return a;
        }
        
        // case of 50
        if (pattern == null && queueCount <= MAX_ENTRIES_PER_PAGE) {
            json.put("last_page", true);
        }
        
        // Drops paged state so a later paged call rebuilds its paginator.
        clearPaginator();
        if (pattern == null) {
            pattern = "";
        }
        List<QueueInfo> infos = getDestinations(pattern, 1, comparator);
        QueueInfoSerializer serializer = new QueueInfoSerializer(serverInfo);
        for (QueueInfo qi : infos) {
            a.add(serializer.serialize(qi));
        }
        return a;
    }

    /**
     * Paged.
     *
     * @pattern TibjmsAdmin.getQueues() pattern arguments
     */
    @Override
    public JSONArray reconcileQueues(String pattern, int pageNum) throws TibjmsAdminException {
        // Caches the server JSON before paging, as in the topic variant.
        getServerInfo();
        return reconcilePagedDestination(1, pattern, "monitoring_queues", pageNum);
    }
    
    // =========================================================================
    // Durables
    // =========================================================================

    /**
     * Get durables that match a pattern.
     * A full scan is done.
     *
     * @durableName An exact (or substring) name to match.
     */
    @Override
    public JSONArray reconcileDurables(String durableName, Comparator<DurableInfo> comparator) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        int durableCount = (Integer)server.get("durable_count");
        JSONArray a = new JSONArray();
        json.put("monitoring_durables", a);
        // The size guard applies only when no name is given; a name of "*" passes this check and
        // then lists everything below.
        if (durableName == null && durableCount > MAX_ITEMS_WITHOUT_FILTER) {
            return a;
        }
        // Null and "*" both mean every durable.
        if (durableName == null || "*".equals(durableName)) {
            durableName = "";
        }
        DurableInfo[] infos = null;
        // get all the durables
        if ("".equals(durableName)) {
            // The full list is put through a ResultSet, which applies maxRecords and the
            // comparator's order before serialization.
            infos = admin.getDurables();
            
            ResultSet<DurableInfo> matches = new ResultSet<DurableInfo>(maxRecords, comparator);
            matches.addAll(infos);
            infos = matches.asList().toArray(new DurableInfo[matches.size()]);
        }
        else {
            // Get by exact name.
            DurableInfo info = admin.getDurable(durableName, null);
            if (info != null) {
                infos = new DurableInfo[1];
                infos[0] = info;
            }
            else if (info == null) {
                // Get by substring name, doing a full scan.
                DurableInfo[] buf = admin.getDurables();
                if (a != null) {
                    // Matching ignores case: "Orders" becomes "orders" and matches a durable named
                    // "my-orders-1".
                    durableName = durableName.toLowerCase();
                    ResultSet<DurableInfo> matches = new ResultSet<DurableInfo>(maxRecords, comparator);
                    for (DurableInfo di : buf) {
                        String dn = di.getDurableName().toLowerCase();
                        if (dn.indexOf(durableName) != -1) {
                            // Stops taking matches once the ResultSet is full, although the scan
                            // still visits every durable.
                            if (matches.canAdd()) {
                                matches.add(di);
                            }
                        }
                    }
                    infos = matches.asList().toArray(new DurableInfo[matches.size()]);
                }
            }
        }
        // Empty results still serialize as an empty array, not a missing one.
        if (infos == null) {
            infos = new DurableInfo[0];
        }
        DurableInfoSerializer serializer = new DurableInfoSerializer(serverInfo);
        for (DurableInfo info : infos) {
            a.add(serializer.serialize(info));
        }
        return a;
    }

    // =========================================================================
    // Connections
    // =========================================================================

    /**
     * Get a list of connections based on parameters.
     *
     * @param id The connection id. If this is not null, only the connection with this id is returned.
     * @param hostName The non-null host name.
     * @param userName The non-null user name.
     */
    @Override
    public JSONArray reconcileConnections(Long id, String hostName, String userName) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        int connectionCount = (Integer)server.get("connection_count");
        JSONArray a = new JSONArray();
        json.put("monitoring_connections", a);
        // Only a request for a single id may exceed MAX_ITEMS_WITHOUT_FILTER; host and user
        // filters do not lift the limit.
        if (id == null && connectionCount > MAX_ITEMS_WITHOUT_FILTER) {
            return a;
        }
        List<ConnectionInfo> connections = new ArrayList<>();
        // User and host filter this call only; system connections are added below without these
        // filters.
        ConnectionInfo[] infos = admin.getConnections(userName, hostName);
        if (infos != null) {
            connections.addAll(Arrays.asList(infos));
        }
        ConnectionInfo[] sys = admin.getSystemConnections();
        if (sys != null) {
            connections.addAll(Arrays.asList(sys));
        }
        // The admin API's own connection is skipped below, so this tool never reports itself.
        long myid = admin.getConnectionId();
        // The -1000 value is never compared, because the id branch below runs only when id is not
        // null.
        long searchForId = id == null ? -1000 : id.longValue();
        ConnectionInfoSerializer serializer = new ConnectionInfoSerializer(serverInfo);
        for (ConnectionInfo info : connections) {
            long anId = info.getID();
            if (anId != myid) {
                if (id == null) {
                    a.add(serializer.serialize(info));
                }
                else if (anId == searchForId) {
                    a.add(serializer.serialize(info));
                    // Stops at the first connection with the requested id.
                    break;
                }
            }
        }
        return a;
    }
    
    // =========================================================================
    // Subscriptions
    // =========================================================================
    
    /**
     * Get a list of subscriptions.
     * @name this can be null or the subscription name.
     */
    @Override
    public JSONArray reconcileSubscriptions(String name) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        // The server's major version decides whether subscription data exists.
        int major = serverInfo.getVersionInfo().getVersionMajor();
        if (major < 8) {
            // pre 8 - no subscription data.
            JSONArray a = new JSONArray();
            json.put("monitoring_subscriptions", a);
            // Overwrites the count in the cached server JSON so it agrees with the empty array.
            server.put("subscription_count", 0);
            return a;
        }
        SubscriptionInfo[] infos = null;
        if (name == null) {
            infos = admin.getSubscriptions();
        }
        else {
            // Only a name filter is passed here; the other two arguments stay fixed.
            infos = admin.getSubscriptions(0, name, null);
        }
        if (infos == null) {
            infos = new SubscriptionInfo[0];
        }
        SubscriptionInfoSerializer serializer = new SubscriptionInfoSerializer(serverInfo);
        JSONArray a = new JSONArray();
        json.put("monitoring_subscriptions", a);
        // The count written is the number of subscriptions returned, so after a name filter it is
        // the filtered count.
        server.put("subscription_count", infos.length);
        for (SubscriptionInfo si : infos) {
            a.add(serializer.serialize(si));
        }
        return a;
    }
    
    // =========================================================================
    // Routes
    // =========================================================================

    /**
     * Get a list of routes.
     */
    @Override
    public JSONArray reconcileRoutes(String name) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        RouteInfo[] infos = null;
        // A named lookup yields one route or none and leaves "route_count" unchanged; only the
        // full listing updates it.
        if (name != null) {
            RouteInfo info = admin.getRoute(name);
            if (info != null) {
                infos = new RouteInfo[] {info};
            }
        }
        else {
            infos = admin.getRoutes();
            server.put("route_count", infos.length);
        }
        if (infos == null) {
            infos = new RouteInfo[0];
        }
        JSONArray a = new JSONArray();
        json.put("monitoring_routes", a);
        // This serializer, unlike most here, also gets the admin connection.
        RouteInfoSerializer serializer = new RouteInfoSerializer(serverInfo, admin);
        for (RouteInfo info : infos) {
            a.add(serializer.serialize(info));
        }
        return a;
    }
    
    // =========================================================================
    // Consumers
    // =========================================================================

    /**
     * Get a list of consumers based on parameters.
     *
     * @param id The consumer id. If this is not null, then the admin API is used to request the consumer id.
     * @param connectionId A non-null connection id.
     * @param userName A non-null user name.
     * @param destinationInfo A non-null DestinationInfo.
     */
    @Override
    public JSONArray reconcileConsumers(Long id,
            Long connectionId,
            String userName,
            DestinationInfo destinationInfo) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        int consumerCount = (Integer)server.get("consumer_count");
        JSONArray a = new JSONArray();
        json.put("monitoring_consumers", a);
        // Without an id, too many consumers yields an empty array, even when connection, user or
        // destination filters are given.
        if (id == null && consumerCount > MAX_ITEMS_WITHOUT_FILTER) {
            return a;
        }
        ConsumerInfo[] infos = null;
        if (id != null) {
            // An id lookup returns at most one consumer and ignores the other filters.
            ConsumerInfo ci = admin.getConsumer(id.longValue());
            if (ci != null) {
                infos = new ConsumerInfo[1];
                infos[0] = ci;
            }
        }
        else {
            // The flag depends on whether statistics are enabled on the server snapshot.
            int flag = isStatisticsEnabled() ? 2 : 1;
            infos = admin.getConsumers(connectionId, userName, destinationInfo, false, flag);
        }
        if (infos == null) {
            infos = new ConsumerInfo[0];
        }
        long myid = admin.getConnectionId();
        ConsumerInfoSerializer serializer = new ConsumerInfoSerializer(serverInfo);
        for (ConsumerInfo ci : infos) {
            // Consumers on the admin API's own connection are left out.
            if (ci.getConnectionID()  != myid) {
                a.add(serializer.serialize(ci));
            }
        }
        return a;
    }
    
    // =========================================================================
    // Producers
    // =========================================================================

    /**
     * Get a list of producers based on parameters.
     *
     * @param id The producer id. If this is not null, only the producer with this id is returned.
     * @param connectionId A non-null connection id.
     * @param userName A non-null user name.
     * @param destinationInfo A non-null DestinationInfo.
     */
    @Override
    public JSONArray reconcileProducers(Long id,
            Long connectionId, String userName,
            DestinationInfo destinationInfo) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        int producerCount = (Integer)server.get("producer_count");
        JSONArray a = new JSONArray();
        json.put("monitoring_producers", a);
        if (id == null && producerCount > MAX_ITEMS_WITHOUT_FILTER) {
            return a;
        }
        // With statistics disabled no producers are listed, and the array stays empty.
        if (isStatisticsEnabled() ) {
            long myid = admin.getConnectionId();
                ProducerInfoSerializer serializer = new ProducerInfoSerializer(serverInfo);
                ProducerInfo[] infos = admin.getProducersStatistics(connectionId, userName, destinationInfo);
                if (infos != null) {
                    for (ProducerInfo info : infos) {
                        if (info.getConnectionID() != myid) {
                            // No id means every producer returned, except those on the admin API's
                            // own connection; with an id only producers with that id are added,
                            // and the loop does not stop early.
                            if (id == null) {
                                a.add(serializer.serialize(info));
                            }
                            else if (info.getID() == id.longValue()) {
                                a.add(serializer.serialize(info));
                            }
                        }
                    }
                }
        }
        return a;
    }
    
    // =========================================================================
    // Channels
    // =========================================================================

    /**
     * Get a list of channels based on parameters.
     *
     * @param channelName Name of a channel. This can be null.
     */
    @Override
    public JSONArray reconcileChannels(String channelName) throws TibjmsAdminException {
        // An empty name is treated as no name, so every channel is listed.
        if ("".equals(channelName)) {
            channelName = null;
        }
        JSONObject server = getServerInfo();
        JSONArray a = new JSONArray();
        json.put("monitoring_channels", a);
        // The count is reset to 0 first, so it stays 0 when multicast is disabled or a single
        // channel is requested.
        server.put("channel_count", 0);
        if (serverInfo.isMulticastEnabled()) {
            ChannelInfo[] infos = null;
            if (channelName != null) {
                ChannelInfo info = admin.getChannel(channelName);
                if (info != null) {
                    infos = new ChannelInfo[1];
                    infos[0] = info;
                }
            }
            else {
                infos = admin.getChannels();
                // Only the full listing records the real channel count.
                server.put("channel_count", infos.length);
            }
            if (infos == null) {
                infos = new ChannelInfo[0];
            }
            ChannelInfoSerializer serializer = new ChannelInfoSerializer(serverInfo, admin);
            for (ChannelInfo info : infos) {
                a.add(serializer.serialize(info));
            }
        }
        return a;
    }
    
    // =========================================================================
    // Xa Transactions
    // =========================================================================

    /**
     * Get a list of transactions based on parameters.
     *
     * @param format_id A non-null format_id argument.
     * @param globalTransactionId A non-null globalTransactionId argument.
     * @param branchQualifier A non-null branchQualifier argument.
     * @param ref A <b>serialized</b> TransactionInfo. If this is not null all other fields are ignored.
     */
    @Override
    public JSONArray reconcileTransactions(Integer format_id,
            String globalTransactionId,
            String branchQualifier,
            String ref) throws TibjmsAdminException {
        JSONObject server = getServerInfo();
        // Every transaction is fetched and filtered locally; "transaction_count" always gets the
        // unfiltered total.
        TransactionInfo[] infos = admin.getTransactions();
        if (infos == null) {
            infos = new TransactionInfo[0];
        }
        JSONArray a = new JSONArray();
        json.put("monitoring_transactions", a);
        server.put("transaction_count", infos.length);
        TransactionInfoSerializer serializer = new TransactionInfoSerializer(serverInfo);
        if (ref != null) {
            // A serialized reference takes precedence: the three field filters are ignored and at
            // most one transaction is returned.
            TransactionInfo info = TransactionInfoSerializer.match(ref, infos);
            if (info != null) {
                a.add(serializer.serialize(info));
            }
        }
        else {
            for (TransactionInfo info : infos) {
                int formatId = info.getFormatId();
                // Each null filter matches everything; filters that are set must all match.
                if (format_id == null || format_id.intValue() == formatId) {
                    // Ids are compared in escaped form, so filters must be given in the same
                    // escaped form the serializer produces.
                    String gtid = TransactionInfoSerializer.escape(info.getGlobalTransactionId());
                    // Matching is by substring: a filter "ab" matches an id "xabc" as well as
                    // "ab".
                    if (globalTransactionId == null ||
                            (globalTransactionId.equals(gtid) ||
                                    (gtid.indexOf(globalTransactionId) != -1))) {
                        String branch = TransactionInfoSerializer.escape(info.getBranchQualifier());
                        if (branchQualifier == null ||
                                (branchQualifier.equals(branch) ||
                                        (branch.indexOf(branchQualifier) != -1))) {
                            a.add(serializer.serialize(info));
                        }
                    }
                }
            }
        }
        return a;
    }
    
    // =========================================================================
    // CM Listeners. These are tibrv transports
    // =========================================================================

    /**
     * Get a list of cm listeners.
     *
     * @param name Name of a CM listener. This can be null.
     */
    @Override
    public JSONArray reconcileCMListeners(String name) throws TibjmsAdminException {
        JSONArray a = new JSONArray();
        json.put("monitoring_cmlisteners", a);
        JSONObject server = getServerInfo();
        // The count stays 0 unless tibrv transports are enabled.
        server.put("cmlistener_count", 0);
        if (serverInfo.isTibrvTransportsEnabled()) {
            CMListenerInfo[] infos = admin.getCMListeners();
            if (infos == null) {
                infos = new CMListenerInfo[0];
            }
            // The count is the total number of listeners, even when a name filter keeps fewer in
            // the array.
            server.put("cmlistener_count", infos.length);
            CMListenerInfoSerializer serializer = new CMListenerInfoSerializer(serverInfo);
            for (CMListenerInfo cminfo: infos) {
                String n = cminfo.getName();
                // The name must match exactly, including case.
                if (name == null || name.equals(n)) {
                    a.add(serializer.serialize(cminfo));
                }
            }
        }
        return a;
    }
    
    // =========================================================================
    // CM Ledger. These pending messages come from tibrv transports.
    // =========================================================================

    /**
     * Get a list of cm ledger subjects.
     *
     * @param name Name of a CM ledger. This can be null.
     * @param transport Name of a TIBRV transport. This can be null.
     */
    @Override
    public JSONArray reconcileCMLedger(String name, String transport) throws TibjmsAdminException {
        JSONArray a = new JSONArray();
        json.put("monitoring_cmledgers", a);
        JSONObject server = getServerInfo();
        // Starts at 0; it is only raised when neither a ledger name nor a transport is given.
        server.put("cmledger_count", 0);
        if (serverInfo.isTibrvTransportsEnabled()) {
            List<String> cmTransportNames = new ArrayList<>();
            // A given transport is used as is, with no check of its type.
            if (transport != null) {
                cmTransportNames.add(transport);
            }
            if (transport == null) {
                TransportInfo[] transports  = admin.getTransports();
                for (TransportInfo t : transports) {
                    int type = t.getType();
                    // certified messaging transports only
                    if (type == 2) {
                        String tn = t.getName();
                        cmTransportNames.add(tn);
                    }
                }
            }
            int count = 0;
            for (String tn : cmTransportNames) {
                CMLedgerSubjectInfo[] infos = admin.getCMLedger(tn, name);
                if (infos == null) {
                    infos = new CMLedgerSubjectInfo[0];
                }
                // Filtered requests leave "cmledger_count" at 0, so only unfiltered totals are
                // reported.
                if (name == null && transport == null) {
                    count += infos.length;
                }
                CMLedgerSubjectInfoSerializer serializer = new CMLedgerSubjectInfoSerializer(serverInfo);
                for (CMLedgerSubjectInfo si : infos) {
                    JSONObject jo = serializer.serialize(si);
                    // Add the transport name.
                    jo.put("transport_name", tn);
                    a.add(jo);
                }
            }
            server.put("cmledger_count", count);
        }
        return a;
    }
    
    // =========================================================================
    // Stores.
    // =========================================================================
    
    /**
     * Get the stores.
     * @param name null, in which case get all disks or name of a specific store.
     */
    @Override
    public JSONArray reconcileStores(String name) throws TibjmsAdminException {
        // The store list is fetched even when a name is given, in which case the name replaces it
        // below.
        String[] storeNames = admin.getStores();
        if (storeNames == null) {
            storeNames = new String[0];
        }
        getServerInfo();
        JSONArray a = new JSONArray();
        json.put("monitoring_stores", a);
        if (name != null) {
            // A named store is looked up directly, whether or not the server listed it.
            storeNames = new String[1];
            storeNames[0] = name;
        }
        StoreInfoSerializer serializer = new StoreInfoSerializer(serverInfo);
        for (String storeName : storeNames) {
            StoreInfo info = admin.getStoreInfo(storeName);
            JSONObject t = serializer.serialize(info);
            // Each entry gets its store name added, since the serialized store info is keyed by
            // the name it was requested under.
            t.put("name", storeName);
            a.add(t);
        }
        return a;
    }
    
    /**
     * Get destinations, reading them through a server-side cursor.
     */
    private <T> List<T> getDestinations(String pattern, int type, Comparator<T> comparator) throws TibjmsAdminException {
        // 1 starts a new cursor, 2 continues it
        int cursor = 1;
        
        // The ResultSet decides when to stop: fetching continues only while it can take more
        // records.
        ResultSet<T> rs = new ResultSet<T>(maxRecords, comparator);
        try {
            while (rs.canAdd()) {
                // Each round trip asks for up to CURSOR_SIZE destinations matching pattern and
                // type; the cursor argument starts or continues the server-side cursor.
                DestinationInfo[]di = AdminUtilsProxy.getDestinations(admin, pattern, type,
                        4,
                        false,
                        cursor,
                        CURSOR_SIZE);
                // A null batch means the cursor is exhausted.
                if (di == null) break;
                // The unchecked cast relies on the type code matching T: 2 is used with TopicInfo
                // and 1 with QueueInfo.
                T[] infos =  (T[])di;
                rs.addAll(infos);
                // Later requests continue the cursor instead of restarting it.
                cursor = 2;
            }
        } catch (TibjmsAdminException ex) {
            // The exception is logged at FINE and rethrown, so the caller still handles the
            // failure.
            CentralAdminServer.logger.log(Level.FINE, "StatusReconcilerImpl#getDestinations caught an exception.", ex);
            throw ex;
        }
        
        return rs.asList();
    }
}
