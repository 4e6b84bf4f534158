/*
 * Checks model validation at two levels. issues and check run ConstraintValidator over small
 * hand-written metamodels, one constraint type at a time, and require exactly zero issues for a
 * passing value and exactly one for a failing value. shipped and has validate whole models through
 * EmsServerModel against the metamodel it carries, and look for an issue by exact key path plus a
 * fragment of its text. Each model there breaks several custom constraints at once, and every
 * assertion prints the whole issue list when it fails.
 */
package com.tibco.messaging.emsca.model.validation;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.model.EmsServerModel;

/** The rules of model validation: each constraint type passing and failing, and the metamodel's custom constraints. */
public class ValidationRulesTest {

    /**
     * Builds a validator from the metamodel, validates the model under the name m, and flattens
     * each result to "keypath issue".
     */
    static List<String> issues(String metamodel, String model) throws Exception {
        List<String> found = new ArrayList<String>();
        for (ValidationResult r : new ConstraintValidator((JSONObject) JSONValue.parse(metamodel))
                .validate("m", (JSONObject) JSONValue.parse(model))) {
            found.add(r.getKeyPath() + " " + r.getIssue());
        }
        return found;
    }

    /** A constraint on the key "k", and whether the values given pass it. */
    static void check(String constraint, String passing, String failing) throws Exception {
        String mm = "{\"k\":" + constraint + ",\"names\":{\"constraint_type\":\"NULL\"}}";
        // Lists that the reference constraints look up: names a and b for REFERENCE, and the
        // wildcard destination foo.> for DESTINATION_REFERENCE.
        String base = "\"names\":[{\"name\":\"a\"},{\"name\":\"b\"}],\"dests\":[{\"name\":\"foo.>\"}]";
        // The counts are exact: a failing value must raise one issue, not one per broken rule, and
        // the base keys must raise none.
        assertEquals(constraint, 0, issues(mm, "{\"k\":" + passing + "," + base + "}").size());
        assertEquals(constraint, 1, issues(mm, "{\"k\":" + failing + "," + base + "}").size());
    }

    @Test
    public void constraintTypes() throws Exception {
        // abc meets both the length and the pattern, while abcd still matches [a-z]+ and fails
        // only maxlen 3.
        check("{\"constraint_type\":\"STRING\",\"constraint_maxlen\":3,\"constraint_regex\":[\"[a-z]+\"]}", "\"abc\"", "\"abcd\"");
        check("{\"constraint_type\":\"STRING\",\"constraint_regex\":[\"[a-z]+\"]}", "\"abc\"", "\"AB1\"");
        check("{\"constraint_type\":\"STRING\",\"constraint_required\":true}", "\"x\"", "\"\"");
        // Both bounds are inclusive: 10 passes and 11 fails [1,10]; 2KB below likewise passes
        // [0,2KB].
        check("{\"constraint_type\":\"NUMBER\",\"constraint_range\":\"[1,10]\"}", "10", "11");
        check("{\"constraint_type\":\"DATA\",\"constraint_range\":\"[0,2KB]\"}", "\"2KB\"", "\"3KB\"");
        // With default units of seconds, 1MIN passes the [0,60] range and 2MIN fails it,
        // consistent with the value being converted to seconds before the range check.
        check("{\"constraint_type\":\"TIME\",\"constraint_range\":\"[0,60]\",\"constraint_default_units\":\"SEC\"}", "\"1MIN\"", "\"2MIN\"");
        check("{\"constraint_type\":\"BOOLEAN\"}", "true", "\"maybe\"");
        check("{\"constraint_type\":\"CHOICE\",\"constraint_choices\":[\"x\",\"y\"]}", "\"y\"", "\"z\"");
        // Each comma-separated item must be one of the choices, so x,y passes and the z in x,z
        // fails.
        check("{\"constraint_type\":\"MULTIPLE_CHOICE\",\"constraint_choices\":[\"x\",\"y\"]}", "\"x,y\"", "\"x,z\"");
        check("{\"constraint_type\":\"REFERENCE\",\"constraint_list_path\":\"/names\"}", "\"b\"", "\"c\"");
        // foo.bar matches the wildcard entry foo.>, while bar.foo matches no entry.
        check("{\"constraint_type\":\"DESTINATION_REFERENCE\",\"constraint_list_path\":\"/dests\"}", "\"foo.bar\"", "\"bar.foo\"");
        // A comma-separated list of tcp URLs passes, while an http URL fails.
        check("{\"constraint_type\":\"EMSURL\"}", "\"tcp://host:7222,tcp://host2:7222\"", "\"http://host:7222\"");
        check("{\"constraint_type\":\"NOT_NULL\"}", "1", "null");
        // The range counts array elements: one element passes [1,2], three fail it, and each
        // element must satisfy the prototype, whose range [0,) has no upper bound.
        check("{\"constraint_type\":\"ARRAY\",\"constraint_range\":\"[1,2]\",\"constraint_prototype\":"
                + "{\"n\":{\"constraint_type\":\"NUMBER\",\"constraint_range\":\"[0,)\"}}}", "[{\"n\":1}]", "[{\"n\":1},{\"n\":2},{\"n\":3}]");
        // AND needs every listed constraint; 6 fails only the [0,5] range, and short-circuiting
        // keeps that to one issue.
        check("{\"constraint_type\":\"AND\",\"constraint_short_circuit\":true,\"constraint_list\":["
                + "{\"constraint_type\":\"NOT_NULL\"},{\"constraint_type\":\"NUMBER\",\"constraint_range\":\"[0,5]\"}]}", "5", "6");
        // CUSTOM loads the named class; 1,2 passes, while 1,,x, with an empty item and a
        // non-number, still gives one issue.
        check("{\"constraint_type\":\"CUSTOM\",\"constraint_class\":"
                + "\"com.tibco.messaging.emsca.model.validation.custom.NumberList\"}", "\"1,2\"", "\"1,,x\"");
        assertEquals(0, issues("{\"k\":{\"constraint_type\":\"NULL\"}}", "{\"k\":\"anything\"}").size());
    }

    /** The shipped metamodel's custom constraints on a model that breaks them. */
    static List<String> shipped(String model) throws Exception {
        List<String> found = new ArrayList<String>();
        // The metamodel here is the one EmsServerModel carries, not one built in this test.
        for (ValidationResult r : new EmsServerModel(model.getBytes("UTF-8"), "m").validate()) {
            found.add(r.getKeyPath() + " " + r.getIssue());
        }
        return found;
    }

    static boolean has(List<String> issues, String keypath, String text) {
        for (String i : issues) {
            // Key paths come out as m? followed by the path, and the trailing space makes the path
            // match exactly, so /groups/0 does not match an issue on /groups/0/members.
            if (i.startsWith("m?" + keypath + " ") && i.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The %s lands inside the tibemsd object after primary_listens, so extra server keys can be
     * added with String.format.
     */
    static final String SERVER = "\"tibemsd\":{\"server\":\"S\",\"primary_listens\":[{\"url\":\"tcp://h:7222\"}]%s}";

    @Test
    public void customConstraintsOfTheMetamodel() throws Exception {
        // A minimal model with only a server name and one listen raises no issues, so every issue
        // below comes from the keys added there.
        assertEquals(new ArrayList<String>(), shipped("{\"model_version\":\"1.0\"," + String.format(SERVER, "") + "}"));

        // One model holds many conflicts at once: a listen URL repeated in the primary list and in
        // the secondary list, processor_ids set with network_thread_count, ldap settings that are
        // incomplete, an ssl password with fips140-2 on, and an empty ftl url.
        List<String> tibemsd = shipped("{\"model_version\":\"1.0\",\"tibemsd\":{\"server\":\"S\",\"primary_listens\":"
                + "[{\"url\":\"tcp://h:7222\"},{\"url\":\"tcp://h:7222\"}],\"secondary_listens\":[{\"url\":\"tcp://h:7222\"}],"
                + "\"network_thread_count\":2,\"processor_ids\":\"1,2\",\"user_auth\":\"ldap\",\"ldap_principal\":\"cn=x\","
                + "\"ldap_group_base_dn\":\"dc=x\",\"ldap_static_group_class\":\"c\",\"ldap_dynamic_group_class\":\"d\","
                + "\"fips140-2\":true,\"ssl\":{\"ssl_password\":\"p\"},\"tibftl_transports\":true,\"ftl\":{\"url\":\"\"}}}");
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/primary_listens", "duplicate listens"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/secondary_listens", "already specified as a primary"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/secondary_listens", "marked as ft_active"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/processor_ids", "cannot be set"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ldap_url", "must be set"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ldap_principal", "ldap_credential"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ldap_group_scope", "other group parameters"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ldap_static_member_attribute", "other static group"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ldap_dynamic_group_attribute", "other dynamic group"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ssl/ssl_password", "fips140-2"));
        assertTrue(tibemsd.toString(), has(tibemsd, "/tibemsd/ftl/url", "Realm Service URL is required"));

        // Also turns on authorization, and sets up a group that lists bob twice plus an unknown
        // eve, a queue name with an empty part, a global exclusive queue, repeated acls, channel
        // addresses and bridge queues, and an unknown rv policy.
        List<String> lists = shipped("{\"model_version\":\"1.0\"," + String.format(SERVER, ",\"authorization\":true")
                + ",\"users\":[{\"name\":\"bob\"}],\"groups\":[{\"name\":\"ops\",\"members\":[{\"name\":\"bob\"},{\"name\":\"bob\"},{\"name\":\"eve\"}]}],"
                + "\"queues\":[{\"name\":\"q..x\"},{\"name\":\"g\",\"global\":true,\"exclusive\":true,\"prefetch\":\"none\"},"
                + "{\"name\":\"q@other\",\"redeliveryDelay\":\"5\"}],"
                + "\"acls\":[{\"type\":\"topic\",\"dest\":\"t\",\"user\":\"bob\",\"publish\":true},{\"type\":\"topic\",\"dest\":\"t\",\"user\":\"bob\",\"publish\":true}],"
                + "\"topics\":[{\"name\":\"t\"}],\"durables\":[{\"topic\":\"t\",\"name\":\"d\",\"route\":true}],"
                + "\"routes\":[{\"name\":\"r\",\"zone_type\":\"1hop\"}],\"channels\":[{\"channel\":\"a\",\"address\":\"x:1\"},{\"channel\":\"b\",\"address\":\"x:1\"}],"
                + "\"bridges\":[{\"topic\":\"t\",\"destinations\":[{\"queue\":\"q\"},{\"queue\":\"q\"}]}],"
                + "\"transports\":[{\"name\":\"rv\",\"rv_queue_policy\":\"BOGUS\",\"import\":{\"matcher\":\"[1]\"}}],"
                + "\"emsca\":{\"emsca_listens\":[{\"url\":\"tcp://h:7222\"}]}}");
        // Both group problems are reported on the group itself, not on its members.
        assertTrue(lists.toString(), has(lists, "/groups/0", "more than once"));
        assertTrue(lists.toString(), has(lists, "/groups/0", "eve"));
        assertTrue(lists.toString(), has(lists, "/queues/0/name", "empty elements"));
        assertTrue(lists.toString(), has(lists, "/queues/1/exclusive", "cannot be exclusive"));
        assertTrue(lists.toString(), has(lists, "/queues/1/prefetch", "global or routed"));
        assertTrue(lists.toString(), has(lists, "/queues/2/redeliveryDelay", "Redelivery Delay"));
        assertTrue(lists.toString(), has(lists, "/users/0/name", "duplicated topic"));
        assertTrue(lists.toString(), has(lists, "/durables/0/route", "route names"));
        assertTrue(lists.toString(), has(lists, "/routes/0/zone_type", "zone_name"));
        assertTrue(lists.toString(), has(lists, "/channels/1/address", "already specified"));
        assertTrue(lists.toString(), has(lists, "/bridges/0", "duplicate queue destination"));
        assertTrue(lists.toString(), has(lists, "/transports/0/rv_queue_policy", "unknown policy"));
        assertTrue(lists.toString(), has(lists, "/transports/0/import/matcher", "FTL content matcher"));
    }

    @Test
    public void applianceConstraints() throws Exception {
        // is_appliance with one allowed store location, /data, makes store files outside it, or
        // without a directory, fail, and also limits max_connections, logfile and
        // startup_abort_list.
        List<String> issues = shipped("{\"model_version\":\"1.0\"," + String.format(SERVER,
                ",\"max_connections\":20000,\"logfile\":\"/var/log/x.log\",\"startup_abort_list\":\"SSL,NOPE\"")
                + ",\"stores\":[{\"name\":\"s1\",\"type\":\"file\",\"file\":\"/elsewhere/s1.db\"},{\"name\":\"s2\",\"type\":\"file\",\"file\":\"nodir.db\"}],"
                + "\"emsca\":{\"is_appliance\":true,\"appliance_options\":{\"store_locations\":[{\"name\":\"/data\"}]}}}");
        assertTrue(issues.toString(), has(issues, "/tibemsd/max_connections", "on the Appliance"));
        assertTrue(issues.toString(), has(issues, "/tibemsd/logfile", "file separators"));
        assertTrue(issues.toString(), has(issues, "/tibemsd/startup_abort_list", "NOPE"));
        assertTrue(issues.toString(), has(issues, "/stores/0/file", "location specified for the store was not found"));
        assertTrue(issues.toString(), has(issues, "/stores/1/file", "Store location is not set"));
    }
}
