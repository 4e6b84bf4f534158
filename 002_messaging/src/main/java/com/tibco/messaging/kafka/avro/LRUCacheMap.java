package com.tibco.messaging.kafka.avro;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most {@link #MAX_ENTRIES} entries, dropping the least recently used.
 * Not synchronized.
 */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	static final int MAX_ENTRIES = 1000;

	public LRUCacheMap() {
		super(16, 0.75f, true);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > MAX_ENTRIES;
	}
}
