/*
 * Collects up to maxElements items. With a comparator, a TreeSet keeps the smallest items in
 * comparator order, dropping the largest on overflow and any item the comparator finds equal to
 * one already held. Without one, an ArrayList keeps the first items in arrival order and rejects
 * the rest.
 */
package com.tibco.messaging.emsca.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class ResultSet<T> {

	public ResultSet(int maxElements, Comparator<T> comparator) {
		// Any negative limit means no limit.
		this.maxElements = maxElements < 0 ? Integer.MAX_VALUE : maxElements; // -1: all
		this.hasComparator = (comparator != null);
		buffer = (hasComparator) ? new TreeSet<T>(comparator) : new ArrayList<T>();
	}

	private int maxElements;
	private boolean hasComparator;
	
	private Collection<T> buffer;
	
	
	public boolean canAdd() {
		// Always true with a comparator, because add then evicts instead of refusing.
		return ((buffer.size() < maxElements) || hasComparator);
	}
	
	
	/**
	 *
	 * @param item
	 * @return true if the item was added, false if the
	 * buffer is at capacity or could not otherwise add
	 */
	public boolean add(T item) {
		if (hasComparator) {
			buffer.add(item);
			// Example: limit 3 with natural order, adding 5, 1, 4, 2 leaves {1, 4, 5} plus 2;
			// pollLast removes 5, leaving {1, 2, 4}.
			if (buffer.size() > maxElements) {
				((TreeSet)buffer).pollLast();
			}
		} else {
			if (buffer.size() >= maxElements)
				return false;
			buffer.add(item);
		}
		return true;
	}
	
	
	public boolean addAll(T[] list) {
		if (list != null) {
			for (T item : list) {
				// Stops at the first rejected item, so later items are not tried.
				if (!add(item))
					return false;
			}
		}
		return true;
	}
	
	
	public boolean addAll(List<T> list) {
		for (T item : list) {
			if (!add(item))
				return false;
		}
		return true;
	}
	
	
	public List<T> asList() {
		List<T> retVal = new ArrayList<T>(buffer.size());
		retVal.addAll(buffer);
		return retVal;
	}
	
	public int size() {
		return buffer.size();
	}
}
