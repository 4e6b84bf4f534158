/*
 * Ignores the constraint value and scans every bridge in the model, checking each bridge's
 * destinations list on its own. For each bridge it reports a queue or topic named more than once,
 * a destination equal to the bridge's own topic or queue, and a list with no queue or topic
 * entries. Each error carries an editor URL for the bridge and a key path to it. Bridges without a
 * destinations list are skipped, and the check fails if any error was added.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.model.EmsServerModel;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;
import com.tibco.messaging.emsca.util.KeyPath;
import com.tibco.messaging.emsca.util.NameEncoder;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BridgeDestinationsUnique implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        boolean ok = true;
        ValidationContext ctx = constraint.getValidationContext();
        EmsServerModel model = ctx.getModel();
        JSONArray bridges = model.getBridges();
        if (bridges == null) {
            return true;
        }
        String displayName = constraint.getDisplayName();
        int max = bridges.size();
        for (int i = 0; i < max; i++) {
            JSONObject bridge = (JSONObject) bridges.get(i);
            // The four sets are rebuilt for each bridge, so the same destination in two different
            // bridges is not a duplicate.
            Set<String> queues = new HashSet<>();
            // The reported sets keep a name listed three times from giving more than one error.
            Set<String> reportedQueues = new HashSet<>();
            Set<String> topics = new HashSet<>();
            Set<String> reportedTopics = new HashSet<>();
            JSONArray destinations = (JSONArray) bridge.get("destinations");
            if (destinations != null) {
                // A bridge counts as a topic bridge when it has a topic key at all; otherwise its
                // own name comes from the queue key.
                boolean isTopicBridge = bridge.containsKey("topic");
                String name = (String) (isTopicBridge ? bridge.get("topic")
                        : bridge.get("queue"));
                // Base path for the bridge array; the index i is appended for each error.
                KeyPath mp = new KeyPath(constraint.getDisplayName(), "/bridges/");
                for (Object destination : destinations) {
                    JSONObject dest = (JSONObject) destination;
                    // An entry with both keys counts as a queue; an entry with neither is ignored,
                    // so it also does not count toward the at-least-one-destination rule.
                    if (dest.containsKey("queue")) {
                        String q = (String) dest.get("queue");
                        if (queues.contains(q)) {
                            if (!reportedQueues.contains(q)) {
                                String editorUrl = "/gui/ems/" + displayName + "/#bridges="
                                        + NameEncoder.encodeName(name) + "/edit";
                                String message = "The bridge ''{0}'' specifies duplicate queue destination of ''{1}''.";
                                message = MessageFormat.format(message, name, q);
                                constraint.addValidationErrorResult(message, editorUrl, new KeyPath(mp, i));
                                ok = false;
                                reportedQueues.add(q);
                            }
                        } else {
                            queues.add(q);
                        }
                    } else if (dest.containsKey("topic")) {
                        String t = (String) dest.get("topic");
                        if (topics.contains(t)) {
                            if (!reportedTopics.contains(t)) {
                                String editorUrl = "/gui/ems/" + displayName + "/#bridges="
                                        + NameEncoder.encodeName(name) + "/edit";
                                String message =
                                        "The bridge ''{0}'' specifies duplicate topic destination of ''{1}''.";
                                message = MessageFormat.format(message, name, t);
                                constraint.addValidationErrorResult(message, editorUrl, new KeyPath(mp, i));
                                ok = false;
                                reportedTopics.add(t);
                            }
                        } else {
                            topics.add(t);
                        }
                    }
                }
                // The self check only compares like with like: a topic bridge against topic
                // destinations, a queue bridge against queue destinations. Example: a bridge on
                // topic t1 with destinations topic t1 and queue q1 fails here, while a queue named
                // t1 would not.
                if (isTopicBridge) {
                    if (topics.contains(name)) {
                        String editorUrl = "/gui/ems/" + displayName + "/#bridges="
                                + NameEncoder.encodeName(name) + "/edit";
                        String message = "The bridge ''{0}'' specifies a topic destination for its own topic.";
                        message = MessageFormat.format(message, name);
                        constraint.addValidationErrorResult(message, editorUrl, new KeyPath(mp, i));
                        ok = false;
                    }
                } else {
                    if (queues.contains(name)) {
                        String editorUrl = "/gui/ems/" + displayName + "/#bridges="
                                + NameEncoder.encodeName(name) + "/edit";
                        String message = "The bridge ''{0}'' specifies a queue destination for its own queue.";
                        message = MessageFormat.format(message, name);
                        constraint.addValidationErrorResult(message, editorUrl, new KeyPath(mp, i));
                        ok = false;
                    }
                }
                // A destinations list that is present but empty, or whose entries have neither
                // key, fails here; a missing list was skipped above.
                if (queues.isEmpty() && topics.isEmpty()) {
                    String editorUrl = "/gui/ems/" + displayName + "/#bridges="
                            + NameEncoder.encodeName(name) + "/edit";
                    String message = "The bridge ''{0}'' requires at least one destination.";
                    message = MessageFormat.format(message, name);
                    constraint.addValidationErrorResult(message, editorUrl, new KeyPath(mp, i));
                    ok = false;
                }
            }
        }
        return ok;
    }
}
