/*
 * Lists each stores.conf parameter with its JSON name, its value type and its deprecated and
 * obsolete flags, all read back through the Parameter getters. No entry is marked deprecated or
 * obsolete.
 */
package com.tibco.messaging.emsca.converter;

/**
 * The parameters of stores.conf, with their JSON names and types.
 */
enum StoreParameter implements Parameter {

  TYPE("type", Type.STRING, false, false),
  FILE("file", Type.STRING, false, false),
  MODE("mode", Type.STRING, false, false),
  FILE_CRC("file_crc", Type.BOOLEAN, false, false),
  FILE_MINIMUM("file_minimum", Type.STRING, false, false),
  FILE_TRUNCATE("file_truncate", Type.BOOLEAN, false, false),
  DBSTORE_DRIVER_URL("dbstore_driver_url", Type.STRING, false, false),
  DBSTORE_DRIVER_USERNAME("dbstore_driver_username", Type.STRING, false, false),
  DBSTORE_DRIVER_PASSWORD("dbstore_driver_password", Type.STRING, false, false),
  FILE_DESTINATION_DEFRAG("file_destination_defrag", Type.STRING, false, false),
  /**
   * PROCESSOR_ID is the only NUMBER entry. The rest are STRING or BOOLEAN, and sizes and intervals
   * such as FILE_MINIMUM and SCAN_ITER_INTERVAL are typed STRING.
   */
  PROCESSOR_ID("processor_id", Type.NUMBER, false, false),
  MSTORE_TRUNCATE("mstore_truncate", Type.BOOLEAN, false, false),
  SCAN_ITER_INTERVAL("scan_iter_interval", Type.STRING, false, false),
  SCAN_TARGET_INTERVAL("scan_target_interval", Type.STRING, false, false);

  String jsonName;
  Type type;
  boolean deprecated;
  boolean obsolete;

  /**
   * Each constant's JSON name is the constant name in lower case, so DBSTORE_DRIVER_URL maps to
   * "dbstore_driver_url".
   */
  StoreParameter(String jsonName, Type type, boolean deprecated, boolean obsolete) {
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
