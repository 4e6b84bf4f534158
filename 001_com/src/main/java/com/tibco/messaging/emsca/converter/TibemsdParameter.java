/*
 * Lists each tibemsd.conf parameter with its JSON name, its value type (STRING, NUMBER or BOOLEAN)
 * and whether it is deprecated or obsolete, all read back through the Parameter getters. No entry
 * is obsolete, and FLOW_CONTROL_ONLY_WITH_ACTIVE_CONSUMER is the only deprecated one. Most JSON
 * names are the constant name in lower case; FIPS140_2 and the four FTL_ entries differ. values()
 * returns the constants in this declaration order and ordinal() follows it, so inserting an entry
 * shifts the ordinal of every later one.
 */
package com.tibco.messaging.emsca.converter;

/**
 * The parameters of tibemsd.conf, with their JSON names and types.
 */
enum TibemsdParameter implements Parameter {

  /**
   * Apart from the typed entries below, the leading block is STRING; every entry from USERS to
   * CHANNELS is STRING.
   */
  SERVER("server", Type.STRING, false, false),
  PASSWORD("password", Type.STRING, false, false),
  LISTEN("listen", Type.STRING, false, false),
  FT_ACTIVE("ft_active", Type.STRING, false, false),
  JRE_OPTION("jre_option", Type.STRING, false, false),
  LOGFILE("logfile", Type.STRING, false, false),
  /**
   * LOGFILE_MAX_COUNT is a NUMBER while LOGFILE_MAX_SIZE is a STRING, so here a count is typed as
   * a number and a size as text.
   */
  LOGFILE_MAX_COUNT("logfile_max_count", Type.NUMBER, false, false),
  LOGFILE_MAX_SIZE("logfile_max_size", Type.STRING, false, false),
  HEALTH_CHECK_LISTEN("health_check_listen", Type.STRING, false, false),
  USERS("users", Type.STRING, false, false),
  GROUPS("groups", Type.STRING, false, false),
  TOPICS("topics", Type.STRING, false, false),
  QUEUES("queues", Type.STRING, false, false),
  ACL_LIST("acl_list", Type.STRING, false, false),
  FACTORIES("factories", Type.STRING, false, false),
  ROUTES("routes", Type.STRING, false, false),
  BRIDGES("bridges", Type.STRING, false, false),
  TRANSPORTS("transports", Type.STRING, false, false),
  TIBRVCM("tibrvcm", Type.STRING, false, false),
  DURABLES("durables", Type.STRING, false, false),
  STORES("stores", Type.STRING, false, false),
  CHANNELS("channels", Type.STRING, false, false),
  /**
   * AUTHORIZATION, ROUTING and MULTICAST are BOOLEAN. ROUTE_RECOVER_INTERVAL is STRING, next to
   * the NUMBER entry ROUTE_RECOVER_COUNT.
   */
  AUTHORIZATION("authorization", Type.BOOLEAN, false, false),
  USER_AUTH("user_auth", Type.STRING, false, false),
  ROUTING("routing", Type.BOOLEAN, false, false),
  ROUTE_RECOVER_COUNT("route_recover_count", Type.NUMBER, false, false),
  ROUTE_RECOVER_INTERVAL("route_recover_interval", Type.STRING, false, false),
  MULTICAST("multicast", Type.BOOLEAN, false, false),
  MAX_CONNECTIONS("max_connections", Type.NUMBER, false, false),
  TIBRV_TRANSPORTS("tibrv_transports", Type.BOOLEAN, false, false),
  TIBFTL_TRANSPORTS("tibftl_transports", Type.BOOLEAN, false, false),
  NETWORK_THREAD_COUNT("network_thread_count", Type.NUMBER, false, false),
  PROCESSOR_IDS("processor_ids", Type.STRING, false, false),
  STARTUP_ABORT_LIST("startup_abort_list", Type.STRING, false, false),
  /**
   * Of the statistics entries, SERVER_RATE_INTERVAL, RATE_INTERVAL and STATISTICS_CLEANUP_INTERVAL
   * are NUMBER, while DETAILED_STATISTICS and MAX_STAT_MEMORY are STRING.
   */
  STATISTICS("statistics", Type.BOOLEAN, false, false),
  SERVER_RATE_INTERVAL("server_rate_interval", Type.NUMBER, false, false),
  RATE_INTERVAL("rate_interval", Type.NUMBER, false, false),
  DETAILED_STATISTICS("detailed_statistics", Type.STRING, false, false),
  STATISTICS_CLEANUP_INTERVAL("statistics_cleanup_interval", Type.NUMBER, false, false),
  MAX_STAT_MEMORY("max_stat_memory", Type.STRING, false, false),
  /**
   * The three trace entries, TRACE_CLIENT_HOST and both print sizes are all STRING.
   */
  LOG_TRACE("log_trace", Type.STRING, false, false),
  CONSOLE_TRACE("console_trace", Type.STRING, false, false),
  CLIENT_TRACE("client_trace", Type.STRING, false, false),
  TRACE_CLIENT_HOST("trace_client_host", Type.STRING, false, false),
  MAX_MSG_PRINT_SIZE("max_msg_print_size", Type.STRING, false, false),
  MAX_MSG_FIELD_PRINT_SIZE("max_msg_field_print_size", Type.STRING, false, false),
  SSL_SERVER_IDENTITY("ssl_server_identity", Type.STRING, false, false),
  SSL_SERVER_KEY("ssl_server_key", Type.STRING, false, false),
  SSL_PASSWORD("ssl_password", Type.STRING, false, false),
  SSL_SERVER_ISSUER("ssl_server_issuer", Type.STRING, false, false),
  SSL_SERVER_TRUSTED("ssl_server_trusted", Type.STRING, false, false),
  /**
   * The JSON name keeps its hyphen, "fips140-2". The constant uses an underscore because a Java
   * identifier cannot contain '-'.
   */
  FIPS140_2("fips140-2", Type.BOOLEAN, false, false),
  /**
   * Every entry from LDAP_URL to LDAP_DYNAMIC_MEMBER_URL_ATTRIBUTE is STRING.
   */
  LDAP_URL("ldap_url", Type.STRING, false, false),
  LDAP_PRINCIPAL("ldap_principal", Type.STRING, false, false),
  LDAP_CREDENTIAL("ldap_credential", Type.STRING, false, false),
  LDAP_USER_CLASS("ldap_user_class", Type.STRING, false, false),
  LDAP_USER_ATTRIBUTE("ldap_user_attribute", Type.STRING, false, false),
  LDAP_USER_BASE_DN("ldap_user_base_dn", Type.STRING, false, false),
  LDAP_USER_SCOPE("ldap_user_scope", Type.STRING, false, false),
  LDAP_USER_FILTER("ldap_user_filter", Type.STRING, false, false),
  LDAP_GROUP_BASE_DN("ldap_group_base_dn", Type.STRING, false, false),
  LDAP_GROUP_SCOPE("ldap_group_scope", Type.STRING, false, false),
  LDAP_GROUP_FILTER("ldap_group_filter", Type.STRING, false, false),
  LDAP_STATIC_GROUP_CLASS("ldap_static_group_class", Type.STRING, false, false),
  LDAP_STATIC_GROUP_ATTRIBUTE("ldap_static_group_attribute", Type.STRING, false, false),
  LDAP_STATIC_MEMBER_ATTRIBUTE("ldap_static_member_attribute", Type.STRING, false, false),
  LDAP_DYNAMIC_GROUP_CLASS("ldap_dynamic_group_class", Type.STRING, false, false),
  LDAP_DYNAMIC_GROUP_ATTRIBUTE("ldap_dynamic_group_attribute", Type.STRING, false, false),
  LDAP_DYNAMIC_MEMBER_URL_ATTRIBUTE("ldap_dynamic_member_url_attribute", Type.STRING, false, false),
  /**
   * ALWAYS_EXIT_ON_DISK_ERROR through FLOW_CONTROL are BOOLEAN.
   */
  ALWAYS_EXIT_ON_DISK_ERROR("always_exit_on_disk_error", Type.BOOLEAN, false, false),
  COMPLIANT_QUEUE_ACK("compliant_queue_ack", Type.BOOLEAN, false, false),
  DISCONNECT_NON_ACKING_CONSUMERS("disconnect_non_acking_consumers", Type.BOOLEAN, false, false),
  FLOW_CONTROL("flow_control", Type.BOOLEAN, false, false),
  /**
   * This is the only constant created with deprecated set to true, so it is the only one for which
   * isDeprecated returns true.
   */
  FLOW_CONTROL_ONLY_WITH_ACTIVE_CONSUMER("flow_control_only_with_active_consumer", Type.BOOLEAN, true, false),
  MODULE_PATH("module_path", Type.STRING, false, false),
  NPSEND_CHECK_MODE("npsend_check_mode", Type.STRING, false, false),
  SELECTOR_LOGICAL_OPERATOR_LIMIT("selector_logical_operator_limit", Type.NUMBER, false, false),
  JMS_2_0_COMPLIANCE("jms_2_0_compliance", Type.BOOLEAN, false, false),
  STORE("store", Type.STRING, false, false),
  /**
   * In this block, LARGE_DESTINATION_MEMORY, MAX_CLIENT_MSG_SIZE, MAX_MSG_MEMORY, RESERVE_MEMORY
   * and both socket buffer sizes are STRING. DESTINATION_BACKLOG_SWAPOUT, HANDSHAKE_TIMEOUT,
   * LARGE_DESTINATION_COUNT and MSG_POOL_BLOCK_SIZE are NUMBER, and MSG_SWAPPING is BOOLEAN.
   */
  DESTINATION_BACKLOG_SWAPOUT("destination_backlog_swapout", Type.NUMBER, false, false),
  HANDSHAKE_TIMEOUT("handshake_timeout", Type.NUMBER, false, false),
  LARGE_DESTINATION_COUNT("large_destination_count", Type.NUMBER, false, false),
  LARGE_DESTINATION_MEMORY("large_destination_memory", Type.STRING, false, false),
  MAX_CLIENT_MSG_SIZE("max_client_msg_size", Type.STRING, false, false),
  MAX_MSG_MEMORY("max_msg_memory", Type.STRING, false, false),
  MSG_POOL_BLOCK_SIZE("msg_pool_block_size", Type.NUMBER, false, false),
  MSG_SWAPPING("msg_swapping", Type.BOOLEAN, false, false),
  RESERVE_MEMORY("reserve_memory", Type.STRING, false, false),
  SOCKET_SEND_BUFFER_SIZE("socket_send_buffer_size", Type.STRING, false, false),
  SOCKET_RECEIVE_BUFFER_SIZE("socket_receive_buffer_size", Type.STRING, false, false),
  /**
   * CLIENT_HEARTBEAT_SERVER through SERVER_TIMEOUT_SERVER_CONNECTION are NUMBER, and so are
   * FT_ACTIVATION through ACTIVE_ROUTE_CONNECT_TIME. The two TRACK_ entries between them are
   * BOOLEAN.
   */
  CLIENT_HEARTBEAT_SERVER("client_heartbeat_server", Type.NUMBER, false, false),
  CLIENT_TIMEOUT_SERVER_CONNECTION("client_timeout_server_connection", Type.NUMBER, false, false),
  SERVER_HEARTBEAT_CLIENT("server_heartbeat_client", Type.NUMBER, false, false),
  SERVER_HEARTBEAT_SERVER("server_heartbeat_server", Type.NUMBER, false, false),
  SERVER_TIMEOUT_CLIENT_CONNECTION("server_timeout_client_connection", Type.NUMBER, false, false),
  SERVER_TIMEOUT_SERVER_CONNECTION("server_timeout_server_connection", Type.NUMBER, false, false),
  TRACK_MESSAGE_IDS("track_message_ids", Type.BOOLEAN, false, false),
  TRACK_CORRELATION_IDS("track_correlation_ids", Type.BOOLEAN, false, false),
  FT_ACTIVATION("ft_activation", Type.NUMBER, false, false),
  FT_HEARTBEAT("ft_heartbeat", Type.NUMBER, false, false),
  FT_RECONNECT_TIMEOUT("ft_reconnect_timeout", Type.NUMBER, false, false),
  ACTIVE_ROUTE_CONNECT_TIME("active_route_connect_time", Type.NUMBER, false, false),
  /**
   * Among the ssl_ entries, the three REQUIRE and USE_CERT_USERNAME flags and SSL_AUTH_ONLY are
   * BOOLEAN. SSL_CRL_UPDATE_INTERVAL is NUMBER, and the rest are STRING.
   */
  SSL_SERVER_CIPHERS("ssl_server_ciphers", Type.STRING, false, false),
  SSL_REQUIRE_CLIENT_CERT("ssl_require_client_cert", Type.BOOLEAN, false, false),
  SSL_REQUIRE_ROUTE_CERT_ONLY("ssl_require_route_cert_only", Type.BOOLEAN, false, false),
  SSL_USE_CERT_USERNAME("ssl_use_cert_username", Type.BOOLEAN, false, false),
  SSL_CERT_USER_SPECNAME("ssl_cert_user_specname", Type.STRING, false, false),
  SSL_CRL_PATH("ssl_crl_path", Type.STRING, false, false),
  SSL_CRL_UPDATE_INTERVAL("ssl_crl_update_interval", Type.NUMBER, false, false),
  SSL_AUTH_ONLY("ssl_auth_only", Type.BOOLEAN, false, false),
  /**
   * LDAP_CACHE_ENABLED is BOOLEAN and LDAP_CACHE_TTL is NUMBER. Every other ldap_ entry down to
   * LDAP_STATIC_GROUP_MEMBER_FILTER is STRING.
   */
  LDAP_CACHE_ENABLED("ldap_cache_enabled", Type.BOOLEAN, false, false),
  LDAP_CACHE_TTL("ldap_cache_ttl", Type.NUMBER, false, false),
  LDAP_CONN_TYPE("ldap_conn_type", Type.STRING, false, false),
  LDAP_TLS_CACERT_FILE("ldap_tls_cacert_file", Type.STRING, false, false),
  LDAP_TLS_CACERT_DIR("ldap_tls_cacert_dir", Type.STRING, false, false),
  LDAP_TLS_CIPHER_SUITE("ldap_tls_cipher_suite", Type.STRING, false, false),
  LDAP_TLS_RAND_FILE("ldap_tls_rand_file", Type.STRING, false, false),
  LDAP_TLS_CERT_FILE("ldap_tls_cert_file", Type.STRING, false, false),
  LDAP_TLS_KEY_FILE("ldap_tls_key_file", Type.STRING, false, false),
  LDAP_ALL_USERS_FILTER("ldap_all_users_filter", Type.STRING, false, false),
  LDAP_ALL_GROUPS_FILTER("ldap_all_groups_filter", Type.STRING, false, false),
  LDAP_STATIC_GROUP_MEMBER_FILTER("ldap_static_group_member_filter", Type.STRING, false, false),
  /**
   * JAAS_LOGIN_TIMEOUT and JACI_TIMEOUT are the only NUMBER entries of this group. The classpath,
   * file, class, library and driver entries are STRING.
   */
  SECURITY_CLASSPATH("security_classpath", Type.STRING, false, false),
  JAAS_CONFIG_FILE("jaas_config_file", Type.STRING, false, false),
  JAAS_LOGIN_TIMEOUT("jaas_login_timeout", Type.NUMBER, false, false),
  JACI_CLASS("jaci_class", Type.STRING, false, false),
  JACI_TIMEOUT("jaci_timeout", Type.NUMBER, false, false),
  JRE_LIBRARY("jre_library", Type.STRING, false, false),
  DBSTORE_CLASSPATH("dbstore_classpath", Type.STRING, false, false),
  DBSTORE_DRIVER_NAME("dbstore_driver_name", Type.STRING, false, false),
  DBSTORE_DRIVER_DIALECT("dbstore_driver_dialect", Type.STRING, false, false),
  /**
   * The FTL_ entries use unprefixed JSON names: url, username, password and trustfile.
   * FTL_PASSWORD shares "password" with PASSWORD, so the JSON name alone does not tell these two
   * constants apart.
   */
  FTL_URL("url", Type.STRING, false, false),
  FTL_USERNAME("username", Type.STRING, false, false),
  FTL_PASSWORD("password", Type.STRING, false, false),
  FTL_TRUSTFILE("trustfile", Type.STRING, false, false);

  /**
   * The getters below return these fields exactly as the constructor set them.
   */
  String jsonName;
  Type type;
  boolean deprecated;
  boolean obsolete;

  TibemsdParameter(String jsonName, Type type, boolean deprecated, boolean obsolete) {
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
