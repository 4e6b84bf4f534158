/*
 * Reports duplicate ACL entries for the one user or group whose name is the constraint value. The
 * key path decides whether the name is a user or a group. The ACL index from the shared context
 * then supplies that principal's topic names, queue names and ACL set. Each repeated topic or
 * queue yields one error result, and more than one admin ACL yields another; the check passes only
 * when none of these occur.
 */
package com.tibco.messaging.emsca.model.validation.custom;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.model.AclIndex;
import com.tibco.messaging.emsca.model.Acls;
import com.tibco.messaging.emsca.model.EmsModelKeyPathUtils;
import com.tibco.messaging.emsca.model.validation.CustomConstraint;
import com.tibco.messaging.emsca.model.validation.ICustomConstraint;
import com.tibco.messaging.emsca.model.validation.ValidationContext;
import com.tibco.messaging.emsca.util.KeyPath;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class AclDestinationIsUnique implements ICustomConstraint {

    @Override
    public boolean validate(CustomConstraint constraint) {
        ValidationContext ctx = constraint.getValidationContext();
        KeyPath keyPath = constraint.getKeypath();
        // Any key path that is not a user path is treated as a group path.
        String prop = EmsModelKeyPathUtils.isUserPath(keyPath) ? "user" : "group";
        String name = (String) constraint.getValue();
        AclIndex aclIndex = ctx.getAclIndex();

        Stack<String> topicDestinations = new Stack<String>();
        List<String> topics = "user".equals(prop) ? aclIndex.getAclTopicNamesForUser(name)
                : aclIndex.getAclTopicNamesForGroup(name);
        // Copied into a stack because analyzeAcls empties its argument while scanning.
        topicDestinations.addAll(topics);

        Stack<String> queueDestinations = new Stack<String>();
        List<String> queues = "user".equals(prop) ? aclIndex.getAclQueuNamesForUser(name)
                : aclIndex.getAclQueueNamesForGroup(name);
        queueDestinations.addAll(queues);

        Acls acls = "user".equals(prop) ? aclIndex.getAclsForUser(name) : aclIndex.getAclsForGroup(name);
        // A principal with no ACLs counts as zero admin entries rather than failing.
        int adminCount = acls == null ? 0 : acls.getAdminAcl().size();

        Set<String> topicDuplicates = analyzeAcls(topicDestinations);
        Set<String> queueDuplicates = analyzeAcls(queueDestinations);

        for (String topic : topicDuplicates) {
            String propName = "user".equals(prop) ? "User" : "Group";
            String message = "{0} ''{1}'' contains duplicated topic ''{2}'' for access control list.";
            message = MessageFormat.format(message, propName, name, topic);
            ValidationResult result = new UniqueAclDestinationValidationResult(ValidationResult.Level.ERROR, message,
                    constraint.getEditorUrl(), constraint.getKeypath(), propName, name, topic);
            constraint.addValidationResult(result);
        }

        for (String queue : queueDuplicates) {
            String propName = "user".equals(prop) ? "User" : "Group";
            String message = "{0} ''{1}'' contains duplicated queue ''{2}'' for access control list.";
            message = MessageFormat.format(message, propName, name, queue);
            ValidationResult result = new UniqueAclDestinationValidationResult(ValidationResult.Level.ERROR, message,
                    constraint.getEditorUrl(), constraint.getKeypath(), propName, name, queue);
            constraint.addValidationResult(result);
        }

        if (adminCount > 1) {
            String propName = "user".equals(prop) ? "User" : "Group";
            String message = "{0} ''{1}'' contains multiple Admin access control specifications.";
            message = MessageFormat.format(message, propName, name);
            constraint.addValidationErrorResult(message);
        }

        // Returns false on exactly the conditions that added results above, so the result list and
        // the return value agree.
        return topicDuplicates.isEmpty() && queueDuplicates.isEmpty() && adminCount < 2;
    }

    /**
     * Pops each destination and marks it as duplicated when another copy is still on the stack,
     * skipping names already found; the stack is empty on return. For example, [a, b, a, a] pops a
     * (another a is still below, so it is added), then a (already added), then b (no copy left),
     * then a, giving {a}. Cost grows with the square of the stack size, since contains scans the
     * rest of the stack on each pop.
     */
    public Set<String> analyzeAcls(Stack<String> destinations) {
        Set<String> duplicates = new HashSet<String>();

        while (!destinations.empty()) {
            String destination = destinations.pop();
            if (!duplicates.contains(destination) && destinations.contains(destination)) {
                duplicates.add(destination);
            }
        }

        return duplicates;
    }
}
