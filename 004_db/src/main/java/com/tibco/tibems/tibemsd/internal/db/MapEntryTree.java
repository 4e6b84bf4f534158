package com.tibco.tibems.tibemsd.internal.db;

/**
 * Tree of map entries.
 */
public class MapEntryTree extends Tree<MapEntry> {

	/**
	 * Creates an empty tree.
	 */
	public MapEntryTree() {
	}
}
