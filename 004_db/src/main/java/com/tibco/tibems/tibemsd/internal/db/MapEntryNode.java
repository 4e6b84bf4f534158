package com.tibco.tibems.tibemsd.internal.db;

/**
 * Data structure for a map entry node.
 */
public class MapEntryNode extends Node<MapEntry> {

	/**
	 * Leaves the node's data unset.
	 */
	public MapEntryNode() {
	}

	public MapEntryNode(MapEntry data)  {
		super(data);
	}

}
