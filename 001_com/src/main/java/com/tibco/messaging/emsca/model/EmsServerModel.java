/*
 * Wraps a json-simple object tree that describes a messaging server's configuration and gives
 * typed access to its sections. The getters work as get-or-create: `getObject` and `getArray`
 * insert empty containers for missing keys, so reading the model can change the tree. The
 * constructors run `normalizeModel` so that later code can assume the containers exist. Loading
 * reads a file into bytes, checks for a `"model_version"` key and parses the text, while saving
 * pretty-prints the tree as UTF-8. Lists of names kept under `"emsca"` are reconciled by
 * `updateDeploymentInfo` against the configured topics, queues, durables, stores and routes.
 */
package com.tibco.messaging.emsca.model;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.model.validation.ModelValidation;
import com.tibco.messaging.emsca.util.JSONPointer;
import com.tibco.messaging.emsca.util.JSONPrettyPrinter;
import com.tibco.messaging.emsca.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class EmsServerModel
{
    /**
     * Shared by reference: `getRoot` and every getter hand out live containers, so edits made
     * through them change what `save` and `toString` produce.
     */
    private JSONObject root;
    private String     displayName;

    /**
     * Keys of the string arrays under the `"emsca"` object that `updateDeploymentInfo` keeps in
     * step with the names in the matching root-level arrays.
     */
    private static final String DEPLOYED_TOPIC_ARRAY_NAME = "deployed_topics";
    private static final String DEPLOYED_QUEUE_ARRAY_NAME = "deployed_queues";
    private static final String DEPLOYED_DURABLE_ARRAY_NAME = "deployed_durables";
    private static final String DEPLOYED_STORE_ARRAY_NAME = "deployed_stores";
    private static final String DEPLOYED_ROUTE_ARRAY_NAME = "deployed_routes";

    /**
     * Passes an empty object to the other constructor, so `normalizeModel` has already added every
     * section by the time `"model_version"` is set to `"1.0"`.
     */
    public EmsServerModel(String serverName)
    {
        this(new JSONObject(), serverName);
        root.put("model_version", "1.0");
    }

    /**
     * The given object is stored as is, and `normalizeModel` adds any missing sections to the
     * caller's tree in place.
     */
    public EmsServerModel(JSONObject root, String serverName)
    {
        this.root = root;
        this.displayName = serverName;
        normalizeModel();
    }

    public String getServerName()
    {
        return displayName;
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks and hands the bytes to the byte-array
     * constructor; the finally block closes both streams whether parsing succeeds or throws.
     */
    public static EmsServerModel load(File file, String serverName) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        byte[] buf = new byte[4096];
        try {
            fis = new FileInputStream(file);
            int c = 0;
            while ((c = fis.read(buf)) != -1) {
                bos.write(buf, 0, c);
            }
            return new EmsServerModel(bos.toByteArray(), serverName);
        } finally {
            bos.close();
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Two cases end in the IOException below: the text lacks the marker, or `toJSONObject` returns
     * null.
     */
    public EmsServerModel(byte[] data, String displayName) throws IOException
    {
        String s = new String(data, "UTF-8");
        // The check runs on raw text, so it needs exactly `"model_version":` with no space before
        // the colon, even where the JSON itself would be valid with one.
        if (s.indexOf("\"model_version\":") != -1) {
            this.root = toJSONObject(data);
            if (this.root != null) {
                this.displayName = displayName;
                normalizeModel();
                return;
            }
        }
        String m = "The configuration seems to be missing a required "
                + "section, or is not in the expected format.";
        throw new IOException(m);
    }

    /**
     * Each getter is called only for its side effect of inserting missing containers, and the
     * returned values are discarded.
     */
    private void normalizeModel()
    {
        getTibemsd();
        getTopics();
        getQueues();
        getUsers();
        getTransports();
        getBridges();
        getChannels();
        getStores();
        getGroups();
        getAcls();
        getTibrvcm();
        getRoutes();
        getDurables();
        getFactories();
        getAdvancedProperties();
        getEmsca();
    }

    /**
     * A missing or unparsable version gives `Version.EMPTY` instead of an exception; any failure
     * is swallowed, including a `ClassCastException` from a non-string value.
     */
    public Version getModelVersion()
    {
        Version v = Version.EMPTY;
        try {
            v = new Version((String)root.get("model_version"));
        } catch (Exception e) {
        }
        return v;
    }

    public JSONObject getRoot()
    {
        return root;
    }

    public JSONArray getTopics()
    {
        return getArray(root, "topics");
    }

    public List<String> getTopicNames()
    {
        return getItemNames(getTopics(), "name", null, null);
    }

    public JSONArray getQueues()
    {
        return getArray(root, "queues");
    }

    public List<String> getQueueNames()
    {
        return getItemNames(getQueues(), "name", null, null);
    }

    public JSONArray getUsers()
    {
        return getArray(root, "users");
    }

    public List<String> getUserNames()
    {
        return getItemNames(getUsers(), "name", null, null);
    }

    /**
     * Before returning, makes sure that `emsca_listens`, `advanced` and `appliance_options`, along
     * with its `store_locations`, exist, so callers can index into them directly.
     */
    public JSONObject getEmsca()
    {
        JSONObject retVal = getObject(root, "emsca");
        getArray(retVal, "emsca_listens");
        getArray(retVal, "advanced");
        JSONObject options = getObject(retVal, "appliance_options");
        getArray(options, "store_locations");
        return retVal;
    }

    public JSONArray getEmscaListens()
    {
        JSONObject emsca = getEmsca();
        return getArray(emsca, "emsca_listens");
    }

    /**
     * Only a stored Boolean true counts; a string value such as `"true"` gives false.
     */
    public boolean isAppliance()
    {
        JSONObject emsca = getEmsca();
        return Boolean.TRUE.equals(emsca.get("is_appliance"));
    }

    public void setAppliance(boolean tf)
    {
        JSONObject emsca = getEmsca();
        emsca.put("is_appliance", tf);
    }

    public JSONArray getAdvancedProperties()
    {
        JSONObject jo = getEmsca();
        return getArray(jo, "advanced");
    }

    /**
     * Creates the `ssl` and `ft_ssl` sub-objects, each with the same two list keys, so both TLS
     * sections share one shape.
     */
    public JSONObject getTibemsd()
    {
        JSONObject retVal = getObject(root, "tibemsd");
        getArray(retVal, "primary_listens");
        getArray(retVal, "secondary_listens");
        getArray(retVal, "jre_options");

        JSONObject ssl = getObject(retVal, "ssl");
        getArray(ssl, "ssl_trusted_list");
        getArray(ssl, "ssl_issuer_list");

        JSONObject ftssl = getObject(retVal, "ft_ssl");
        getArray(ftssl, "ssl_trusted_list");
        getArray(ftssl, "ssl_issuer_list");

        return retVal;
    }

    /**
     * Each non-null factory entry is given a `jndinames` list and an `ssl` object with trust and
     * issuer lists, in place.
     */
    public JSONArray getFactories()
    {
        JSONArray retVal = getArray(root, "factories");
        int max = retVal.size();
        for (int i = 0; i < max; i++) {
            JSONObject f = (JSONObject)retVal.get(i);
            if (f != null) {
                getArray(f, "jndinames");
                JSONObject ssl = getObject(f, "ssl");
                getArray(ssl, "ssl_trusted_list");
                getArray(ssl, "ssl_issuer_list");
            }
        }
        return retVal;
    }

    public JSONArray getDurables()
    {
        return getArray(root, "durables");
    }

    public List<String> getDurableNames()
    {
        return getItemNames(getDurables(), "name", null, null);
    }

    public JSONArray getRoutes()
    {
        return getArray(root, "routes");
    }

    public List<String> getRouteNames()
    {
        return getItemNames(getRoutes(), "name", null, null);
    }

    public JSONArray getTibrvcm()
    {
        return getArray(root, "tibrvcm");
    }

    /**
     * Items in this section are named by `"subject"` rather than `"name"`.
     */
    public List<String> getTibrvcmNames()
    {
        return getItemNames(getTibrvcm(), "subject", null, null);
    }

    public JSONArray getAcls()
    {
        return getArray(root, "acls");
    }

    public JSONArray getGroups()
    {
        return getArray(root, "groups");
    }

    public List<String> getGroupNames()
    {
        return getItemNames(getGroups(), "name", null, null);
    }

    public JSONArray getStores()
    {
        return getArray(root, "stores");
    }

    public List<String> getStoreNames()
    {
        return getItemNames(getStores(), "name", null, null);
    }

    public JSONArray getChannels()
    {
        return getArray(root, "channels");
    }

    /**
     * Channels are named by their `"channel"` property.
     */
    public List<String> getChannelNames()
    {
        return getItemNames(getChannels(), "channel", null, null);
    }

    /**
     * Makes sure each non-null bridge has a `destinations` list.
     */
    public JSONArray getBridges()
    {
        JSONArray retVal = getArray(root, "bridges");
        int max = retVal.size();
        for (int i = 0; i < max; i++) {
            JSONObject b = (JSONObject)retVal.get(i);
            if (b != null) {
                getArray(b, "destinations");
            }
        }
        return retVal;
    }

    /**
     * Keeps only bridges whose `"topic"` key holds a non-null value. Because `matchValue` is null,
     * any such value matches.
     */
    public List<String> getTopicBridgeNames()
    {
        JSONArray bridges = getArray(root, "bridges");
        return getItemNames(bridges, "name", "topic", null);
    }

    public List<String> getQueueBridgeNames()
    {
        JSONArray bridges = getArray(root, "bridges");
        return getItemNames(bridges, "name", "queue", null);
    }

    public JSONArray getTransports()
    {
        return getArray(root, "transports");
    }

    public List<String> getTransportNames()
    {
        return getItemNames(getTransports(), "name", null, null);
    }

    /**
     * Get-or-create: a missing key, or one mapped to null, gets a new empty object stored in the
     * parent, and that object is returned. A value of another type throws `ClassCastException`.
     */
    public static JSONObject getObject(JSONObject jo, String objectName)
    {
        JSONObject o = (JSONObject)jo.get(objectName);
        if (o == null) {
            o = new JSONObject();
            jo.put(objectName, o);
        }
        return o;
    }

    /**
     * Same get-or-create rule as `getObject`, but for arrays, so the result is never null.
     */
    public static JSONArray getArray(JSONObject jo, String arrayName)
    {
        JSONArray a = (JSONArray)jo.get(arrayName);
        if (a == null) {
            a = new JSONArray();
            jo.put(arrayName, a);
        }
        return a;
    }

    /**
     * Null or empty input returns null instead of throwing; the cast assumes the top-level JSON
     * value is an object.
     */
    public static JSONObject toJSONObject(byte[] bytes) throws IOException
    {
        JSONObject retVal = null;
        if (bytes != null && bytes.length > 0) {
            String s = new String(bytes, "UTF-8");
            retVal = (JSONObject)JSONValue.parse(s);
        }
        return retVal;
    }

    /**
     * Unlike the instance getters, this adds nothing: it returns null at the first missing level.
     * Only the url of the first primary listen is returned.
     */
    public static String getPrimaryURL(JSONObject server)
    {
        if (server != null) {
            JSONObject props = (JSONObject)server.get("tibemsd");
            if (props != null) {
                JSONArray listens = (JSONArray)props.get("primary_listens");
                if (listens != null && listens.size() > 0) {
                    JSONObject jo = (JSONObject)listens.get(0);
                    return (String)jo.get("url");
                }
            }
        }
        return null;
    }

    /**
     * Listen entries that have no `"url"` are skipped rather than added as null.
     */
    public List<String> getEmscaListenURLs()
    {
        List<String> retVal = new ArrayList<>();
        JSONArray emscaListens = getEmscaListens();
        for (Object emscaListen : emscaListens) {
            JSONObject jo = (JSONObject) emscaListen;
            String url = (String)jo.get("url");
            if (url != null) {
                retVal.add(url);
            }
        }
        return retVal;
    }

    /**
     * Appends a new `{url}` entry each time it is called; it does not check for duplicates.
     */
    public void addEmscaListenURLs(String url)
    {
        JSONArray emscaListens = getEmscaListens();
        JSONObject jo = new JSONObject();
        jo.put("url", url);
        emscaListens.add(jo);
    }

    /**
     * Primary URLs come first, then secondary ones, so index 0 is a primary whenever one exists.
     */
    public List<String> getListenURLs()
    {
        List<String> retVal = new ArrayList<>();
        retVal.addAll(getPrimaryListenURLs());
        retVal.addAll(getSecondaryListenURLs());
        return retVal;
    }

    public List<String> getSecondaryListenURLs()
    {
        List<String> retVal = new ArrayList<>();
        JSONObject tibemsd = getTibemsd();
        JSONArray listens = getArray(tibemsd, "secondary_listens");
        for (Object listen : listens) {
            JSONObject jo = (JSONObject) listen;
            String url = (String)jo.get("url");
            if (url != null) {
                retVal.add(url);
            }
        }
        return retVal;
    }

    /**
     * Matches on the `"name"` property in the root-level array stored under `objectType`, creating
     * that array if it is absent. A null name counts as not configured.
     */
    private boolean configuredObjectExists(String name, String objectType)
    {
        if (name == null) {
            return false;
        }

        JSONArray array = getArray(getRoot(), objectType);
        if (array == null) {
            return false;
        }

        for (Object obj : array) {
            JSONObject jsonObject = (JSONObject) obj;
            if (name.equals(jsonObject.get("name"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only when the name is appended; a null name or one already in the list returns
     * false, so each name appears at most once.
     */
    private boolean addObjectToEmscaDeployedList(String name, String arrayName)
    {
        if (name == null) {
            return false;
        }

        JSONArray deployedObjects = getArray(getEmsca(), arrayName);
        for (Object object : deployedObjects) {
            String s = (String) object;
            if (s.equals(name)) {
                return false;
            }
        }
        deployedObjects.add(new String(name));
        return true;
    }

    /**
     * Stale names are collected first and removed after the loop, because removing from the
     * `JSONArray` while iterating it would throw `ConcurrentModificationException`. For example,
     * deployed `[a,b]` with configured `[a]` removes `b` and returns true.
     */
    private boolean updateObjectsRemovedByDeployment(String objectType, String arrayName)
    {
        JSONArray emscaObjects = getArray(getEmsca(), arrayName);
        LinkedList<String> removalList = new LinkedList<String>();

        for (Object object : emscaObjects) {
            String s = (String) object;
            if (!configuredObjectExists(s, objectType)) {
                removalList.add(s);
            }
        }

        if (!removalList.isEmpty()) {
            emscaObjects.removeAll(removalList);
            return true;
        }
        return false;
    }

    /**
     * Configured entries without a `"name"` give null, which `addObjectToEmscaDeployedList`
     * rejects, so they are never recorded.
     */
    private boolean updateObjectsAddedByDeployment(String objectType, String arrayName)
    {
        boolean isDirty = false;
        JSONObject server = getRoot();
        JSONArray configuredObjects = getArray(server, objectType);

        for (Object obj : configuredObjects) {
            String name = (String) ((JSONObject) obj).get("name");
            if (addObjectToEmscaDeployedList(name, arrayName)) {
                isDirty = true;
            }
        }

        return isDirty;
    }

    /**
     * The add pass runs before the remove pass. Afterwards the list holds each non-null configured
     * name once: surviving names keep their old order and new names are appended.
     */
    private boolean updateDurablesDeploymentInfo()
    {
        boolean isDirty = updateObjectsAddedByDeployment("durables", DEPLOYED_DURABLE_ARRAY_NAME);
        if (updateObjectsRemovedByDeployment("durables", DEPLOYED_DURABLE_ARRAY_NAME)) {
            isDirty = true;
        }
        return isDirty;
    }

    private boolean updateTopicsDeploymentInfo()
    {
        boolean isDirty = updateObjectsAddedByDeployment("topics", DEPLOYED_TOPIC_ARRAY_NAME);
        if (updateObjectsRemovedByDeployment("topics", DEPLOYED_TOPIC_ARRAY_NAME)) {
            isDirty = true;
        }
        return isDirty;
    }

    private boolean updateQueuesDeploymentInfo()
    {
        boolean isDirty = updateObjectsAddedByDeployment("queues", DEPLOYED_QUEUE_ARRAY_NAME);
        if (updateObjectsRemovedByDeployment("queues", DEPLOYED_QUEUE_ARRAY_NAME)) {
            isDirty = true;
        }
        return isDirty;
    }

    private boolean updateStoresDeploymentInfo()
    {
        boolean isDirty = updateObjectsAddedByDeployment("stores", DEPLOYED_STORE_ARRAY_NAME);
        if (updateObjectsRemovedByDeployment("stores", DEPLOYED_STORE_ARRAY_NAME)) {
            isDirty = true;
        }
        return isDirty;
    }

    private boolean updateRoutesDeploymentInfo()
    {
        boolean isDirty = updateObjectsAddedByDeployment("routes", DEPLOYED_ROUTE_ARRAY_NAME);
        if (updateObjectsRemovedByDeployment("routes", DEPLOYED_ROUTE_ARRAY_NAME)) {
            isDirty = true;
        }
        return isDirty;
    }

    /**
     * All five reconciliations run before the results are OR-ed. Putting the calls inside a
     * short-circuit `||` would skip the later lists once one of them reported a change. Returns
     * true if any list gained or lost a name.
     */
    public boolean updateDeploymentInfo()
    {
        boolean durableUpdateStatus = false;
        boolean topicUpdateStatus = false;
        boolean queueUpdateStatus = false;
        boolean routeUpdateStatus = false;
        boolean storeUpdateStatus = false;
        durableUpdateStatus = updateDurablesDeploymentInfo();
        topicUpdateStatus = updateTopicsDeploymentInfo();
        queueUpdateStatus = updateQueuesDeploymentInfo();
        routeUpdateStatus = updateRoutesDeploymentInfo();
        storeUpdateStatus = updateStoresDeploymentInfo();
        return queueUpdateStatus || topicUpdateStatus || routeUpdateStatus || storeUpdateStatus || durableUpdateStatus;
     }

    /**
     * Appends without checking whether the url is already listed.
     */
    public void addPrimaryListens(String url)
    {
        JSONObject jo = new JSONObject();
        jo.put("url", url);
        JSONObject tibemsd = getTibemsd();
        JSONArray listens = getArray(tibemsd, "primary_listens");
        listens.add(jo);
    }

    public boolean hasPrimaryActive()
    {
        return hasFtActiveFor("primary_listens");
    }

    public boolean hasSecondaryActive()
    {
        return hasFtActiveFor("secondary_listens");
    }

    /**
     * An entry counts when its `ft_active` is Boolean true, and the first such entry ends the
     * scan. Entries without the key are ignored.
     */
    private boolean hasFtActiveFor(String listensListName)
    {
        boolean retVal = false;
        JSONObject tibemsd = getTibemsd();
        JSONArray listens = getArray(tibemsd, listensListName);
        for (Object listen : listens) {
            JSONObject jo = (JSONObject) listen;
            Boolean active = (Boolean)jo.get("ft_active");
            if (active != null && Boolean.TRUE == active) {
                return true;
            }
        }
        return retVal;
    }

    public List<String> getPrimaryListenURLs()
    {
        List<String> retVal = new ArrayList<>();
        JSONObject tibemsd = getTibemsd();
        JSONArray listens = getArray(tibemsd, "primary_listens");
        for (Object listen : listens) {
            JSONObject jo = (JSONObject) listen;
            String url = (String)jo.get("url");
            if (url != null) {
                retVal.add(url);
            }
        }
        return retVal;
    }

    @Override
    public String toString()
    {
        return toJSONString(root);
    }

    public static String toJSONString(JSONObject jo)
    {
        return JSONPrettyPrinter.prettyPrint(jo);
    }

    /**
     * Serializes before touching the disk, then creates any missing parent directories and the
     * file; a failure at either step throws with the absolute path. Writing through
     * `FileOutputStream` replaces any existing content.
     */
    public void save(File where) throws IOException
    {
        String conf = toJSONString(root);
        if (!where.exists()) {
            File parentFile = where.getParentFile();
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                throw new IOException("Unable to create parent directories for: "
                        + where.getAbsolutePath());
            }
            if (!where.createNewFile()) {
                throw new IOException("Unable to create: " + where.getAbsolutePath());
            }
        }
        FileOutputStream out = new FileOutputStream(where);
        try {
            out.write(conf.getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
    }

    public byte[] toByteArray() throws IOException
    {
        return toString().getBytes("UTF-8");
    }

    /**
     * When `filterProperty` is set, items lacking it are dropped, and a non-null `matchValue` must
     * equal the value's `toString`. Null or empty names are left out. For example,
     * `[{name:b1,topic:t},{name:b2,queue:q}]` filtered on `"topic"` gives `[b1]`.
     */
    public static List<String> getItemNames(JSONArray a, String nameProperty, String filterProperty, String matchValue)
    {
        List<String> retVal = new ArrayList<String>();
        for (Object o : a) {
            JSONObject t = (JSONObject)o;
            if (filterProperty != null) {
                Object v = t.get(filterProperty);
                if (v == null || (matchValue != null && !matchValue.equals(v.toString()))) {
                    continue;
                }
            }
            String n = (String)t.get(nameProperty);
            if (n != null && !"".equals(n)) {
                retVal.add(n);
            }
        }
        return retVal;
    }

    /**
     * Chooses a label key by list type and falls back to `"name"` when that key has no value.
     * Bridges are labelled by their topic if the key is present, otherwise by their queue.
     */
    public static String labelForListItem(JSONObject jo, String listType)
    {
        String key = "displayName";
        if ("channels".equals(listType)) {
            key = "channel";
        } else if ("tibrvcm".equals(listType)) {
            key = "listener";
        } else if ("bridges".equals(listType)) {
            key = jo.containsKey("topic") ? "topic" : "queue";
        }
        String name = (String)jo.get(key);
        if (name == null) {
            name = (String)jo.get("name");
        }
        return name;
    }

    public List<ValidationResult> validate() throws Exception
    {
        return ModelValidation.validate(this);
    }

    /**
     * On failure this writes to stderr and still returns null. The `'['` check picks a message
     * pointing at the index notation in the path.
     */
    public Object getModelForKeypath(String keypath)
    {
        Object o = JSONPointer.resolve(keypath, root);
        if (o == null) {
            if (keypath.indexOf('[') != -1) {
                Exception ex = new Exception("Failed to resolve " + keypath
                        + " path is referencing ARRAYs using [index] notation.");
                ex.printStackTrace();
            } else {
                System.err.println("Failed to resolve " + keypath);
            }
        }
        return o;
    }

    /**
     * Accepts Boolean true or any string that `Boolean.valueOf` reads as true, ignoring case; a
     * missing key means false.
     */
    public boolean areRvTransportsEnabled()
    {
        Object v = getTibemsd().get("tibrv_transports");
        if (v == null) {
            v = "false";
        }
        return Boolean.valueOf(v.toString());
    }

    public boolean areStatisticsEnabled()
    {
        Object v = getTibemsd().get("statistics");
        if (v == null) {
            v = "false";
        }
        return Boolean.valueOf(v.toString());
    }

    /**
     * FT is inferred only from at least one secondary listen that has a url.
     */
    public boolean isFT()
    {
        return getSecondaryListenURLs().size() > 0;
    }

    public JSONObject getApplianceOptions()
    {
        return getObject(getEmsca(), "appliance_options");
    }

    /**
     * Replaces the whole `appliance_options` object. `getApplianceOptionsStorePaths` then
     * recreates `store_locations` if the new object lacks it. Each path is normalized, so
     * `"/data/s"` becomes `"/data/s/"`.
     */
    public void setApplianceOptions(JSONObject options)
    {
        getEmsca().put("appliance_options", options);
        // Make sure store paths end in '/'.
        JSONArray a = getApplianceOptionsStorePaths();
        for (Object o1 : a) {
            JSONObject jo = (JSONObject) o1;
            String path = (String) jo.get("name");
            if (!path.endsWith("/")) {
                jo.put("name", path + "/");
            }
        }
    }

    public JSONArray getApplianceOptionsStorePaths()
    {
        return getArray(getApplianceOptions(), "store_locations");
    }

    public void setApplianceOptions(byte[] data) throws IOException
    {
        setApplianceOptions(toJSONObject(data));
    }

    /**
     * Derives directories from file-type stores, so `"/var/ems/meta.db"` gives `"/var/ems"`. A
     * path with no `'/'` is skipped, the set removes duplicates, and the results have no trailing
     * `'/'`.
     */
    public Set<String> calculateStoreLocations()
    {
        Set<String> retVal = new HashSet<>();
        JSONArray stores = getStores();
        for (Object o : stores) {
            JSONObject store = (JSONObject)o;
            if ("file".equals(store.get("type"))) {
                String file = (String)store.get("file");
                int index = file.lastIndexOf('/');
                if (index != -1) {
                    retVal.add(file.substring(0, index));
                }
            }
        }
        return retVal;
    }

    /**
     * Reads the names back from `store_locations`; duplicates collapse because the result is a
     * set.
     */
    public Set<String> getStoreLocations()
    {
        Set<String> retVal = new HashSet<>();
        JSONObject applianceOptions = getObject(getEmsca(), "appliance_options");
        JSONArray storeLocations = getArray(applianceOptions, "store_locations");
        for (Object o : storeLocations) {
            JSONObject location = (JSONObject)o;
            retVal.add((String)location.get("name"));
        }
        return retVal;
    }

    /**
     * Replaces the list wholesale, in the set's iteration order. No trailing-slash normalization
     * is applied here, unlike in `setApplianceOptions`.
     */
    public void setStoreLocations(Set<String> locations)
    {
        JSONArray storeLocations = new JSONArray();
        for (String n : locations) {
            JSONObject jo = new JSONObject();
            jo.put("name", n);
            storeLocations.add(jo);
        }
        JSONObject applianceOptions = getObject(getEmsca(), "appliance_options");
        applianceOptions.put("store_locations", storeLocations);
    }
}
