package com.tibco.messaging.emsca;

import com.tibco.messaging.emsca.internal.CentralAdminServer;
import com.tibco.messaging.emsca.util.CacheEntry;
import com.tibco.messaging.emsca.util.GMTDateFormatter;
import com.tibco.messaging.emsca.util.JarUtilities;
import com.tibco.messaging.emsca.util.StreamUtilities;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * ResourceManager has a cache of resources that are used for the GUI.
 */
public class StaticResourceManager {

	/**
	 * True when the web resources load from a file URL rather than a jar. Only then are cached
	 * files checked for newer modification times.
	 */
	private Boolean isEditableContentRoot;

    /**
     * Keyed by resource path, holding both plain files and built aggregates.
     */
    private HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

    /**
     * Maps aggregated resource paths to the JSON files listing their parts.
     */
    private Map<String, String> aggregatePaths;


    /**
     * Constructor
     */
    public StaticResourceManager() {
		URL uri = Router.class.getResource("/com/tibco/messaging/emsca/web/favicon.ico");
		isEditableContentRoot = JarUtilities.isFileURL(uri);
		aggregatePaths = new HashMap<String, String>();
		// Each aggregate path maps to a JSON model whose "files" array lists "src" paths. The
		// aggregate is served as the concatenation of those files.
		aggregatePaths.put("/js/jsall.js", "/js/jsall.json");
		aggregatePaths.put("/css/cssall.css", "/css/cssall.json");
	}

    /**
	 * @param resourcePath
	 * @return
	 */
	private boolean isAggregatedPath(String resourcePath) {
		return aggregatePaths.containsKey(resourcePath);
	}

	/**
	 * @param resourcePath
	 * @return
	 * @throws {@link
	 *             IOException }
	 */
	public CacheEntry getEntry(String resourcePath) throws IOException {

		// A null path yields null, not an exception.
		if(resourcePath == null) {
			return null;
		}
		if (isAggregatedPath(resourcePath)) {
			return aggregate(resourcePath);
		}
		return doGetEntry(resourcePath);
	}

	/**
	 * @param resourcePath
	 * @return
	 * @throws {@link
	 *             IOException }
	 */
	private CacheEntry doGetEntry(String resourcePath) throws IOException {

		CacheEntry cacheEntry = cache.get(resourcePath);

        // Paths resolve under the web package and must begin with "/".
        URL uri = Router.class.getResource("/com/tibco/messaging/emsca/web" + resourcePath);
        if (isEditableContentRoot && null != cacheEntry) {
			// Allow uncached modifications in an editable developer project/jar
			long lastModified = JarUtilities.lastModified(uri);
			if (lastModified > cacheEntry.modtime) {
				// Expire cached files when their modification time is earlier
				// than a developer has modified them
				CentralAdminServer.logger.finest("Expiring " + cacheEntry.toString());
				cacheEntry = null;
			}
		}
		// A missing resource returns null. A read failure is logged and returns null without
		// caching, so the next call retries.
		if (null == cacheEntry && null != uri) {
        	if (null == cacheEntry) {
        		InputStream in = uri.openStream();
	            if (in != null) {
					try {
						cacheEntry = new CacheEntry();
						cacheEntry.data = StreamUtilities.readFully(in);
						cacheEntry.resourcePath = resourcePath;
						cacheEntry.modtime = JarUtilities.lastModified(uri);
						cacheEntry.lastModified = GMTDateFormatter
								.toGMT(Long.valueOf(cacheEntry.modtime));
						cache.put(cacheEntry.resourcePath, cacheEntry);
						CentralAdminServer.logger.finest("Caching " + cacheEntry.toString());
					} catch (Exception exp) {
						CentralAdminServer.logger.log(Level.SEVERE,
								"Error reading resource.", exp);
						cacheEntry = null;
					} finally {
						in.close();
					}
	            }
        	}
		}
		return cacheEntry;
	}

    /**
	 * aggregate multiple files into one bytes; if the entry is stale, then re-expand
	 *
	 * @param resourcePath
	 * @throws IOException
	 */
	private CacheEntry aggregate(String resourcePath) throws IOException {

		// see if resource is already cached
		CacheEntry aggregate = cache.get(resourcePath);

		// get json file (list of all resources to aggregate)
		String modelPath = aggregatePaths.get(resourcePath);
		CacheEntry model = doGetEntry(modelPath);
		// Without the model, any previously built aggregate is returned, which is null on first
		// use.
		if (model == null) {
			CentralAdminServer.logger.severe("Unable to find model resource " + modelPath);
			return aggregate;
		}
		// lastMod becomes the newest modification time among the model and all listed parts.
		long lastMod = model.modtime;
		int size = 0;
		JSONObject root = (JSONObject) JSONValue.parse(new String(model.data,
				"UTF-8"));
		JSONArray files = (JSONArray) root.get("files"); //$NON-NLS-1$
		List<CacheEntry> entries = new ArrayList<CacheEntry>();
		for (Object o : files) {
			JSONObject ref = (JSONObject) o;
			String path = (String) ref.get("src");//$NON-NLS-1$
			CacheEntry f = doGetEntry(path);
			// Missing parts are skipped, and the aggregate is built from the rest.
			if (f == null) {
				CentralAdminServer.logger.severe("Unable to find resource " + path);
				continue;
			}
			entries.add(f);
			size += f.data.length;
			if (f.modtime > lastMod) {
				lastMod = f.modtime;
			}
		}

		// Built once when loading from a jar. In an editable root it is rebuilt whenever any part
		// is newer than the last build.
		if (aggregate == null || (isEditableContentRoot && lastMod > aggregate.modtime)) {
			// build new aggregate resource
			aggregate = new CacheEntry();
			// Capacity is the part sizes plus one newline each. For example, parts of 100 and 50
			// bytes give 152.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size + entries.size());
			for (CacheEntry e : entries) {
				bos.write(e.data);
				// Newline after each part so a file lacking a trailing newline does not run into
				// the next one.
				bos.write(10);
			}

			aggregate.resourcePath = resourcePath;
			// Build time, not the newest part time, becomes the aggregate's modtime and
			// Last-Modified value.
			aggregate.modtime = System.currentTimeMillis();
			aggregate.data = bos.toByteArray();
			aggregate.lastModified = GMTDateFormatter.toGMT(Long
					.valueOf(aggregate.modtime));
			cache.put(aggregate.resourcePath, aggregate);
			CentralAdminServer.logger.finest("Caching " + aggregate.toString());
		}
		return aggregate;
	}

    /**
     * Returns the resource.
     */
    
    public synchronized byte[] getResource(String resourcePath) throws IOException {
    	// Synchronized so concurrent callers do not interleave updates to the shared HashMap
    	// cache.
    	CacheEntry ce = getEntry(resourcePath);
		return (null == ce) ? null : ce.data;
    }

    /**
     * @return list of all resources to aggregate (or original path to expand)
     *         and the path to the '-all.js' or '-all.css' resource to expand. An initial<br/>
     *         resource.path is represented as a metaresource /bar/foo-all.js. The resources<br/>
     *         in json model file foo-all.json: "files"  will be expanded at runtime.
     * @throws IOException
     */
    public List<String> getExpansionPaths(String resourcePath) throws IOException {
		
    	byte[] data = getResource(resourcePath);
    	if (data == null) {
    		// Unlike getResource, a missing resource here is an exception, not null.
    		throw new FileNotFoundException(resourcePath);
    	}
	    return getDebugExpansionFiles(data);
	}

	/**
     * Dereferences those inputs contained in the configuration file.
     *
     * @param data
     *            the contents of the configuration file
     * @return the resources to be loaded
	 * @throws IOException
     */
	private List<String> getDebugExpansionFiles(byte[] data) throws IOException {

		JSONObject root = (JSONObject) JSONValue.parse(new String(data,
				"UTF-8"));

		JSONArray files = (JSONArray) root.get("files"); //$NON-NLS-1$
		List<String> entries = new ArrayList<String>();
		for (Object o : files) {
			JSONObject ref = (JSONObject) o;
			// Prefers "debugsrc" over "src". An entry with neither is logged and skipped.
			String path = (String) ref.get("debugsrc");//$NON-NLS-1$
			if (null == path) {
				path = (String) ref.get("src");//$NON-NLS-1$
			}

			if (path == null) {
				CentralAdminServer.logger.severe("Unable to find resource " + path);
				continue;
			}
			entries.add(path);
		}
		return entries;
	}

}
