/*
 * Plain mutable holder for one system record: id, version string, compatibility level, UID, open
 * and close dates, and an update number, read and written only through its accessors.
 */
package com.tibco.tibems.tibemsd.internal.db;

import java.util.Date;

/**
 * Represents an EMS system record.
 */
public class EMSSystemRecord {

	private long m_id;
	private String m_version;
	private int m_compatible;
	private String m_UID;
	private Date m_openDate;
	private Date m_closeDate;

	/**
	 * Primitive int, so it is never null; an unset value reads as 0.
	 */
	private int m_updateNumber;

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public int getCompatible() {
		return m_compatible;
	}

	public void setCompatible(int compatible) {
		m_compatible = compatible;
	}

	public String getUID() {
		return m_UID;
	}

	public void setUID(String uid) {
		m_UID = uid;
	}

	public Date getOpenDate() {
		return m_openDate;
	}

	public void setOpenDate(Date openDate) {
		m_openDate = openDate;
	}

	public Date getCloseDate() {
		return m_closeDate;
	}

	public void setCloseDate(Date closeDate) {
		m_closeDate = closeDate;
	}

	public int getUpdateNumber() {
		return m_updateNumber;
	}

	/**
	 * Accepts a boxed Integer so a null source value maps to 0, which lets getUpdateNumber return
	 * an int without a null check.
	 */
	public void setUpdateNumber(Integer updateNumber) {
		m_updateNumber = updateNumber == null ? 0 : updateNumber;
	}
}

/* vim: set ts=4 sw=4 noet foldmethod=marker : */
