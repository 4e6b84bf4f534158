package com.tibco.tibems.tibemsd.internal.db;

/**
 * 
 * Message property
 */
public class MessageProperty {
	
	/**
	 * Store ID
	 */
	private long m_storeId;
	
	/**
	 * Property Name
	 */
	private String m_name;
	
	/**
	 * Property value
	 */
	private TypedField m_typedFieldValue;

	public MessageProperty() {
		
	}
	
	/**
	 * Sets only name and value; storeId stays 0 until set separately.
	 */
	public MessageProperty(String name, TypedField value) {
		m_name = name;
		m_typedFieldValue = value;
	}
	
	/**
	 * @return the m_storeId
	 */
	public Long getStoreId() {
		// Boxes the primitive field, so this never returns null.
		return m_storeId;
	}

	/**
	 * @param storeId the m_storeId to set
	 */
	public void setStoreId(Long storeId) {
		// Unboxing a null storeId throws NullPointerException.
		this.m_storeId = storeId;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.m_name = name;
	}

	/**
	 * @return the value
	 */
	public TypedField getValue() {
		return m_typedFieldValue;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(TypedField value) {
		this.m_typedFieldValue = value;
	}
	
}
