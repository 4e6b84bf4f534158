{
  "model_version": {"constraint_type": "NOT_NULL"},
  "tibemsd": {
    "constraint_node_required": {"constraint_type": "NOT_NULL", "constraint_error_message": "The tibemsd section is required."},
    "server": {"constraint_type": "AND", "constraint_short_circuit": true, "constraint_list": [
      {"constraint_type": "STRING", "constraint_required": true, "constraint_maxlen": 64, "constraint_regex": ["[A-Za-z0-9_.\\-]+"]},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.UserListValidation"}]},
    "primary_listens": {"constraint_type": "AND", "constraint_short_circuit": true, "constraint_list": [
      {"constraint_type": "ARRAY", "constraint_range": "[1,)", "constraint_prototype": {"url": {"constraint_type": "EMSURL", "constraint_required": true}}},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.NoDuplicateListens"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.FtSetupsMustHaveFtActive"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceListensAreValid"}]},
    "secondary_listens": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "ARRAY", "constraint_prototype": {"url": {"constraint_type": "EMSURL", "constraint_required": true}}},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.NoSharedListens"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.FtSetupsMustHaveFtActive"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceListensAreValid"}]},
    "authorization": {"constraint_type": "BOOLEAN"},
    "routing": {"constraint_type": "BOOLEAN"},
    "multicast": {"constraint_type": "BOOLEAN"},
    "statistics": {"constraint_type": "BOOLEAN"},
    "tibrv_transports": {"constraint_type": "BOOLEAN"},
    "tibftl_transports": {"constraint_type": "BOOLEAN"},
    "fips140-2": {"constraint_type": "BOOLEAN"},
    "module_path": {"constraint_type": "NULL"},
    "max_connections": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "NUMBER", "constraint_range": "[0,)"},
      {"constraint_type": "CUSTOM", "constraint_range": "[1,10000]", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceIntRange"}]},
    "network_thread_count": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "NUMBER", "constraint_range": "[1,64]"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.NetworkThreadsOrProcessorIds"}]},
    "processor_ids": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.NumberList"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.NetworkThreadsOrProcessorIds"}]},
    "logfile": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceFilePathHasNoSeparator"},
    "logfile_max_size": {"constraint_type": "DATA", "constraint_range": "[0,)", "constraint_default_units": "BYTES"},
    "route_recover_interval": {"constraint_type": "TIME", "constraint_range": "[0,)", "constraint_default_units": "SEC"},
    "detailed_statistics": {"constraint_type": "MULTIPLE_CHOICE", "constraint_choices": ["NONE", "PRODUCERS", "CONSUMERS", "ROUTES", "CHANNELS"]},
    "startup_abort_list": {"constraint_type": "CUSTOM", "constraint_choices": ["SSL", "CONFIG_FILES", "CONFIG_ERRORS", "DB_FILES", "TRANSPORTS"],
      "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceMultipleChoiceConstraint"},
    "user_auth": {"constraint_type": "MULTIPLE_CHOICE", "constraint_choices": ["local", "ldap", "jaas"]},
    "ldap_url": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapRequireParameter"},
    "ldap_principal": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.RequireLdapPasswordIfPrincipalIsSet"},
    "ldap_user_scope": {"constraint_type": "CHOICE", "constraint_choices": ["onelevel", "subtree"]},
    "ldap_group_base_dn": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapGroupParameterValidation"},
    "ldap_group_scope": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapGroupParameterValidation"},
    "ldap_group_filter": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapGroupParameterValidation"},
    "ldap_static_group_class": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapStaticGroupParameterValidation"},
    "ldap_static_group_attribute": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapStaticGroupParameterValidation"},
    "ldap_static_member_attribute": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapStaticGroupParameterValidation"},
    "ldap_dynamic_group_class": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapDynamicGroupParameterValidation"},
    "ldap_dynamic_group_attribute": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapDynamicGroupParameterValidation"},
    "ldap_dynamic_member_url_attribute": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.LdapDynamicGroupParameterValidation"},
    "ssl": {
      "ssl_password": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.EmptyIfFips"}
    },
    "ftl": {
      "url": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.FTLRealmServerUrlConstraint"}
    }
  },
  "users": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "AND", "constraint_short_circuit": true, "constraint_list": [
      {"constraint_type": "STRING", "constraint_required": true},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.AclDestinationIsUnique"}]}}},
  "groups": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "AND", "constraint_short_circuit": true, "constraint_list": [
      {"constraint_type": "STRING", "constraint_required": true},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.AclDestinationIsUnique"}]},
    "members": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.GroupMembersAreUnique"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.GroupMembersExistIfLocal"}]}}},
  "acls": {"constraint_type": "AND", "constraint_list": [
    {"constraint_type": "ARRAY", "constraint_prototype_filter": [
      {"constraint_filter_key": "type", "constraint_filter_value": "queue",
       "dest": {"constraint_type": "DESTINATION_REFERENCE", "constraint_list_path": "/queues"},
       "user": {"constraint_type": "REFERENCE", "constraint_list_path": "/users", "constraint_allow_empty": true},
       "group": {"constraint_type": "REFERENCE", "constraint_list_path": "/groups", "constraint_allow_empty": true}},
      {"constraint_filter_key": "type", "constraint_filter_value": "topic",
       "dest": {"constraint_type": "DESTINATION_REFERENCE", "constraint_list_path": "/topics"},
       "user": {"constraint_type": "REFERENCE", "constraint_list_path": "/users", "constraint_allow_empty": true},
       "group": {"constraint_type": "REFERENCE", "constraint_list_path": "/groups", "constraint_allow_empty": true}},
      {"constraint_filter_key": "type", "constraint_filter_value": "admin",
       "user": {"constraint_type": "REFERENCE", "constraint_list_path": "/users", "constraint_allow_empty": true},
       "group": {"constraint_type": "REFERENCE", "constraint_list_path": "/groups", "constraint_allow_empty": true}}]},
    {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.StandaloneAclsValidation"}]},
  "queues": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "AND", "constraint_short_circuit": true, "constraint_list": [
      {"constraint_type": "STRING", "constraint_required": true},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.EmsDestinationNameConstraint"}]},
    "exclusive": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "BOOLEAN"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.QueueIsGlobalOrRoutedOrExclusive"}]},
    "redeliveryDelay": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "TIME", "constraint_range": "[0,)", "constraint_default_units": "SEC"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.QueueIsRoutedOrHasRedeliveryDelay"}]},
    "prefetch": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.PrefetchQueueNoneOrGlobalOrRouted"},
    "maxmsgs": {"constraint_type": "NUMBER", "constraint_range": "[0,)"},
    "maxbytes": {"constraint_type": "DATA", "constraint_range": "[0,)", "constraint_default_units": "BYTES"},
    "overflowPolicy": {"constraint_type": "CHOICE", "constraint_choices": ["default", "discardOld", "rejectIncoming"]},
    "store": {"constraint_type": "REFERENCE", "constraint_list_path": "/stores", "constraint_allow_empty": true},
    "importtransport": {"constraint_type": "REFERENCE", "constraint_list_path": "/transports", "constraint_allow_multiple_values": true, "constraint_allow_empty": true}}},
  "topics": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "AND", "constraint_short_circuit": true, "constraint_list": [
      {"constraint_type": "STRING", "constraint_required": true},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.EmsDestinationNameConstraint"}]},
    "channel": {"constraint_type": "REFERENCE", "constraint_list_path": "/channels", "constraint_name_property": "channel", "constraint_allow_empty": true},
    "store": {"constraint_type": "REFERENCE", "constraint_list_path": "/stores", "constraint_allow_empty": true}}},
  "durables": {"constraint_type": "ARRAY", "constraint_prototype": {
    "topic": {"constraint_type": "DESTINATION_REFERENCE", "constraint_list_path": "/topics"},
    "route": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "BOOLEAN"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.DurableRouteIsRequired"}]}}},
  "bridges": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.BridgeDestinationsUnique"},
  "channels": {"constraint_type": "AND", "constraint_list": [
    {"constraint_type": "ARRAY", "constraint_prototype": {"channel": {"constraint_type": "STRING", "constraint_required": true}}},
    {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ChannelAddressesAreUnique"}]},
  "routes": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "STRING", "constraint_required": true},
    "url": {"constraint_type": "EMSURL"},
    "zone_type": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "CHOICE", "constraint_choices": ["1hop", "mhop"]},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ZoneType1HopRequiresZoneName"}]}}},
  "stores": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "STRING", "constraint_required": true},
    "type": {"constraint_type": "CHOICE", "constraint_choices": ["file", "mstore", "dbstore"]},
    "mode": {"constraint_type": "CHOICE", "constraint_choices": ["sync", "async"]},
    "file_crc": {"constraint_type": "BOOLEAN"},
    "file_minimum": {"constraint_type": "DATA", "constraint_range": "[0,)", "constraint_default_units": "BYTES"},
    "file": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceStorePathsAreFileNames"},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.ApplianceStoreLocations"}]}}},
  "transports": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "STRING", "constraint_required": true},
    "rv_queue_policy": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.RvQueuePolicyValidator"},
    "import": {"matcher": {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.FTLMatcherConstraint"}}}},
  "tibrvcm": {"constraint_type": "ARRAY", "constraint_prototype": {
    "transport": {"constraint_type": "REFERENCE", "constraint_list_path": "/transports"}}},
  "factories": {"constraint_type": "ARRAY", "constraint_prototype": {
    "name": {"constraint_type": "STRING", "constraint_required": true},
    "url": {"constraint_type": "EMSURL"}}},
  "emsca": {
    "emsca_listens": {"constraint_type": "AND", "constraint_list": [
      {"constraint_type": "ARRAY", "constraint_prototype": {"url": {"constraint_type": "EMSURL"}}},
      {"constraint_type": "CUSTOM", "constraint_class": "com.tibco.messaging.emsca.model.validation.custom.EmscaFTListensMustBeGreaterThanOne"}]}
  }
}
