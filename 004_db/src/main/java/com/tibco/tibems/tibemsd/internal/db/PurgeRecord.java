package com.tibco.tibems.tibemsd.internal.db;

/**
 * 
 * Purge record
 */
public class PurgeRecord {

	/**
	 * ID
	 */
	private long m_id;

	/**
	 * Destination name
	 */
	private String m_destName;

	/**
	 * Destination type
	 */
	private byte m_destType;

	/**
	 * Seqno
	 */
	private long m_seqno;

	/**
	 * @return the m_id
	 */
	public Long getStoreId() {
		// Returns the same m_id as getId, boxed, so it is never null.
		return m_id;
	}

	/**
	 * @param id
	 *            the m_id to set
	 */
	public void setId(long id) {
		// This is the only setter for the ID, so it also changes what getStoreId returns.
		this.m_id = id;
	}

	/**
	 * @return the m_id
	 */
	public long getId() {
		return m_id;
	}

	/**
	 * @return the m_destName
	 */
	public String getDestName() {
		return m_destName;
	}

	/**
	 * @param destName
	 *            the m_destName to set
	 */
	public void setDestName(String destName) {
		this.m_destName = destName;
	}

	/**
	 * @return the m_destType
	 */
	public byte getDestType() {
		return m_destType;
	}

	/**
	 * @param destType
	 *            the m_destType to set
	 */
	public void setDestType(byte destType) {
		this.m_destType = destType;
	}

	public long getSeqno() {
		return m_seqno;
	}

	public void setSeqno(long seqno) {
		this.m_seqno = seqno;
	}

}
