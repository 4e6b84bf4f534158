package com.tibco.messaging.emsca.internal.client.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * A command of the tool: the id of the class that executes it, and the arguments that follow it.
 */
public class Verb extends Option {
    private final String verbId;
    private List<String> data = new ArrayList<String>();

    public Verb(String verbId, String description, boolean hasArg, String... flags) {
        super(null, null, description, hasArg, flags);
        this.verbId = verbId;
    }

    public String getVerbId() {
        return verbId;
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
