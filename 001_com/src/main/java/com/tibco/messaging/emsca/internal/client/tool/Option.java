/*
 * Describes one command-line option: the flags that select it, the property it feeds, whether it
 * takes a value, and its default. CmdLine matches arguments with handlesFlag, stores them with
 * setValue, and reads them back through getValue. getValue falls back first to a system property
 * and then to the built-in default.
 */
package com.tibco.messaging.emsca.internal.client.tool;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Option {
    protected List<String> flags;
    
    protected String property;
    protected Character opt;
    protected String longOpt;
    /**
     * The constructor stores only 0 or 1 here, so hasArg tells whether a single value follows the
     * flag.
     */
    protected int argCount;
    protected String description;
    protected String value;
    protected String defaultValue;

    /**
     * Shorthand for a flag with no default value and no argument.
     */
    public Option(String property, String description, String... flags) {
        this(property, null, description, false, flags);
    }

    public Option(String property, String defaultValue, String description, boolean hasArg, String... flags) {
        this.property = property;
        this.argCount = hasArg ? 1 : 0;
        this.defaultValue = defaultValue;
        this.description = description;
        
        this.flags = new ArrayList();
        if (flags != null) {
            this.flags.addAll(Arrays.asList(flags));
        }
    }

    public String usage() {
        // Flags are padded to 22 characters so the descriptions line up in the usage listing; for
        // example, -u and --username join as "-u, --username".
        return String.format("    %-22s\t%s", joinFlags(), description);
    }
    
    private String joinFlags() {
        StringBuilder sb = new StringBuilder();
        for (String flag : flags) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(flag);
        }
        
        return sb.toString();
    }

    @Override
    public String toString() {
        String format = (property == null) ? "[flags={1}]" : "[property={0} flags={1}]";
        return MessageFormat.format(format, property, joinFlags());
    }

    public String getProperty() {
        return this.property;
    }

    public boolean hasArg() {
        return argCount > 0;
    }

    public Object getValue() {
        return value == null ? getDefaultValue() : value;
    }

    // A system property named after the option overrides the built-in default.
    public String getDefaultValue() {
        if (property != null) {
            String systemValue = System.getProperty(property);
            if (systemValue != null) {
                return systemValue;
            }
        }
        return defaultValue;
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * Matching is exact and case-sensitive, so "--User" does not match "--user".
     */
    public boolean handlesFlag(String flag) {
        return flags.contains(flag);
    }
}
