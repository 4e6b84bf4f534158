/*
 * Carries the shared state for one validation run over a server model. It holds a list that
 * collects results, a stack of JSON objects that callers push and pop while walking the model so a
 * check can peek at the object it sits in, and lookups derived from the model.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.messaging.emsca.ValidationResult;
import com.tibco.messaging.emsca.model.AclIndex;
import com.tibco.messaging.emsca.model.EmsServerModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.json.simple.JSONObject;

public class ValidationContext {
    private List<ValidationResult> errors;
    private Stack<JSONObject> callStack;
    private EmsServerModel model;
    private AclIndex aclIndex;
    private Set<String> userNames;

    public ValidationContext(EmsServerModel model) {
        this.model = model;
        this.errors = new ArrayList<ValidationResult>();
        this.callStack = new Stack<JSONObject>();
    }

    public JSONObject pop() {
        // Throws EmptyStackException when the stack is empty, so each push needs exactly one
        // matching pop.
        return this.callStack.pop();
    }

    public void push(JSONObject se) {
        this.callStack.push(se);
    }

    public EmsServerModel getModel() {
        return this.model;
    }

    public Stack<JSONObject> getCallStack() {
        return this.callStack;
    }

    public AclIndex getAclIndex() {
        // Built on first call and then reused, so changes made to the model afterwards are not
        // seen here; the user-name set below behaves the same way.
        if (this.aclIndex == null) {
            aclIndex = new AclIndex(model);
        }
        return this.aclIndex;
    }

    public List<ValidationResult> getErrors() {
        return this.errors;
    }

    public Set<String> getAllUserNames() {
        if (userNames == null) {
            userNames = new HashSet<String>();
            List<String> allnames = model.getUserNames();
            userNames.addAll(allnames);
        }
        return userNames;
    }
}
