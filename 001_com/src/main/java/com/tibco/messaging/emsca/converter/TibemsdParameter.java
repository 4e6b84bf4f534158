package com.tibco.messaging.emsca.converter;

/**
 * The parameters of tibemsd.conf, with their JSON names and types.
 */
enum TibemsdParameter implements Parameter {

  SERVER("server", Type.STRING, false, false),
  PASSWORD("password", Type.STRING, false, false),
  LISTEN("listen", Type.STRING, false, false),
  FT_ACTIVE("ft_active", Type.STRING, false, false),
  JRE_OPTION("jre_option", Type.STRING, false, false),
  LOGFILE("logfile", Type.STRING, false, false),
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
  STATISTICS("statistics", Type.BOOLEAN, false, false),
  SERVER_RATE_INTERVAL("server_rate_interval", Type.NUMBER, false, false),
  RATE_INTERVAL("rate_interval", Type.NUMBER, false, false),
  DETAILED_STATISTICS("detailed_statistics", Type.STRING, false, false),
  STATISTICS_CLEANUP_INTERVAL("statistics_cleanup_interval", Type.NUMBER, false, false),
  MAX_STAT_MEMORY("max_stat_memory", Type.STRING, false, false),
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
  FIPS140_2("fips140-2", Type.BOOLEAN, false, false),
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
  FTL_URL("url", Type.STRING, false, false),
  FTL_USERNAME("username", Type.STRING, false, false),
  FTL_PASSWORD("password", Type.STRING, false, false),
  FTL_TRUSTFILE("trustfile", Type.STRING, false, false);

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
