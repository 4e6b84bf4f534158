package com.tibco.tibems.tibemsd.internal.db;

import java.util.concurrent.Callable;

/**
 * The Class CallableZone.
 */
public class CallableZone implements Callable<Void> {
	
	/**
	 * createZone writes to out_zone, while the accessors read in_zone. in_method_to_invoke is
	 * never read in this class.
	 */
	public Object in_zone;
	public Object out_zone;
	public String in_method_to_invoke;
	public long zoneId;
	public String zoneName;
	public long zoneType;
	public long storeId;
	
	/**
	 * Instantiates a new callable zone.
	 */
	public CallableZone() {		
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Void call() throws Exception {
		// call() does no work; everything goes through the named methods.
		return null;
	}
	
	/**
	 * Creates the zone.
	 */
	public void createZone() {
		Zone z = new Zone();
		out_zone = z;
	}
	
	/**
	 * Gets the zone id.
	 */
	public void getZoneId() {
		Zone z = (Zone)in_zone;
		zoneId = z.getZoneId();
	}
	
	/**
	 * Sets the zone id.
	 */
	public void setZoneId() {
		Zone z = (Zone)in_zone;
		// zoneId is narrowed to int, and zoneType (below) to short. Larger values wrap, so
		// zoneType 65536 is stored as 0.
		z.setZoneId((int)zoneId);
	}
	
	/**
	 * Sets the zone name.
	 */
	public void setZoneName() {
		Zone z = (Zone)in_zone;
		z.setZoneName(zoneName);
	}
	
	/**
	 * Gets the zone name.
	 */
	public void getZoneName() {
		Zone z = (Zone)in_zone;
		zoneName = z.getZoneName();
	}
	
	/**
	 * Sets the zone type.
	 */
	public void setZoneType() {
		Zone z = (Zone)in_zone;
		z.setZoneType((short)zoneType);
	}
	
	/**
	 * Gets the zone type.
	 */
	public void getZoneType() {
		Zone z = (Zone)in_zone;
		zoneType = z.getZoneType();
	}
	
	/**
	 * Sets the store id.
	 */
	public void setStoreId() {
		Zone z = (Zone)in_zone;
		z.setStoreId(storeId);
	}
	
	/**
	 * Gets the store id.
	 */
	public void getStoreId() {
		Zone z = (Zone)in_zone;
		storeId = z.getStoreId();
	}
}
