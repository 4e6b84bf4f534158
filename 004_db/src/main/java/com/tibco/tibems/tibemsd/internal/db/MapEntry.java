/*
 * Mutable row holder for one map entry: its identity, owning message store, parent entry, a type
 * byte, a key, and one field per value kind. Each value kind has its own field and accessor pair.
 * Nothing here ties the type byte to the value field that is set, so code that reads and writes
 * entries must agree on that.
 */
package com.tibco.tibems.tibemsd.internal.db;

/**
 * Map entry object mapping to DB table.
 */
public class MapEntry {

    /**
     * Boxed so that null can mean not yet persisted; MapEntryDao.saveOrUpdate saves a new row when
     * this is null and updates otherwise.
     */
    private Long m_id;
    private Long m_msgStoreId;
    /**
     * Filled by MapEntryTreeDao with the saved id of the enclosing node's entry; it stays null
     * until a tree save assigns it.
     */
    private Long m_parentId;
    private byte m_type;
    private String m_key;

	/**
	 * Primitive value fields default to false or 0, so an unset value cannot be told apart from a
	 * stored zero.
	 */
	private boolean m_boolValue;
	private byte m_byteValue;
	private char m_charValue;
	private short m_shortValue;
	private int m_intValue;
	private long m_longValue;
	private float m_floatValue;
	private double m_doubleValue;
	private String m_stringValue;
	private byte[] m_bytesValue;

	public Long getId() {
		return m_id;
	}

	public void setId(Long id) {
		m_id = id;
	}

	public Long getMessageStoreId() {
		return m_msgStoreId;
	}

	public void setMessageStoreId(Long id) {
		m_msgStoreId = id;
	}

	public Long getParentId() {
		return m_parentId;
	}

	public void setParentId(Long id) {
		m_parentId = id;
	}

	public String getKey() {
		return m_key;
	}

	public void setKey(String key) {
		m_key = key;
	}

	public byte getType() {
		return m_type;
	}

	public void setType(byte type) {
		m_type = type;
	}

	public boolean getBoolValue() {
		return m_boolValue;
	}

	public void setBoolValue(boolean value) {
		m_boolValue = value;
	}

	public byte getByteValue() {
		return m_byteValue;
	}

	public void setByteValue(byte value) {
		m_byteValue = value;
	}

	public char getCharValue() {
		return m_charValue;
	}

	public void setCharValue(char value) {
		m_charValue = value;
	}

	public short getShortValue() {
		return m_shortValue;
	}

	public void setShortValue(short value) {
		m_shortValue = value;
	}

	public int getIntValue() {
		return m_intValue;
	}

	public void setIntValue(int value) {
		m_intValue = value;
	}

	public long getLongValue() {
		return m_longValue;
	}

	public void setLongValue(long value) {
		m_longValue = value;
	}

	public float getFloatValue() {
		return m_floatValue;
	}

	public void setFloatValue(float value) {
		m_floatValue = value;
	}

	public double getDoubleValue() {
		return m_doubleValue;
	}

	public void setDoubleValue(double value) {
		m_doubleValue = value;
	}

	public String getStringValue() {
		return m_stringValue;
	}

	public void setStringValue(String value) {
		m_stringValue = value;
	}

	/**
	 * Returns the stored array itself rather than a copy, so caller changes alter this entry.
	 */
	public byte[] getBytesValue() {
		return m_bytesValue;
	}

	public void setBytesValue(byte[] value) {
		m_bytesValue = value;
	}
}

/* vim: set ts=4 sw=4 noet foldmethod=marker : */
