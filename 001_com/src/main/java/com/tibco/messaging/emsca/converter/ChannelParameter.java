/*
 * Lists the channel parameters, each giving its JSON name, value type and deprecated and obsolete
 * flags through the Parameter interface. Every constant here has both flags set to false.
 */
package com.tibco.messaging.emsca.converter;

public enum ChannelParameter implements Parameter {
  
  ADDRESS("address", Type.STRING, false, false),
  CHANNEL("channel", Type.STRING, false, false),
  INTERFACE("interface", Type.STRING, false, false),
  /**
   * Typed as STRING, while maxtime, priority and ttl are typed as NUMBER.
   */
  MAXRATE("maxrate", Type.STRING, false, false),
  MAXTIME("maxtime", Type.NUMBER, false, false),
  PRIORITY("priority", Type.NUMBER, false, false),
  TTL("ttl", Type.NUMBER, false, false);
  
  String jsonName;
  Type type;
  boolean deprecated;
  boolean obsolete;
  
  ChannelParameter(String jsonName, Type type, boolean deprecated, boolean obsolete) {
    this.jsonName = jsonName;
    this.type = type;
    this.deprecated = deprecated;
    this.obsolete = obsolete;
  }

  @Override
  public String getJsonName() {
    return jsonName;
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public boolean isDeprecated() {
    return deprecated;
  }

  @Override
  public boolean isObsolete() {
    return obsolete;
  }
}
