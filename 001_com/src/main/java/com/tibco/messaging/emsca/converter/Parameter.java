/*
 * Describes one convertible setting: JSON key, value type, deprecated and obsolete flags.
 */
package com.tibco.messaging.emsca.converter;

public interface Parameter {
	public String getJsonName();
	public Type getType();
	public boolean isDeprecated();
	public boolean isObsolete();

}
