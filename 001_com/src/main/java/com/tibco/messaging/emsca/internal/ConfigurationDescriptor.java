package com.tibco.messaging.emsca.internal;

import java.util.Arrays;

/**
 * One configuration option: its key in the properties, its command-line flags, its default and its value.
 * A value is a String, an Integer or a Boolean, as its default is.
 */
public class ConfigurationDescriptor<T> {
    private final String label;
    private final String key;
    private final boolean hidden;
    private final T defaultValue;
    private final boolean hasArgument;
    private final String[] flags;
    private T value;
    private boolean selected;

    public ConfigurationDescriptor(String label, String key, T defaultValue, boolean hasArgument, String[] flags) {
        this(label, key, false, defaultValue, hasArgument, flags);
    }

    /**
     * @param hidden not to be logged among the options set
     */
    public ConfigurationDescriptor(String label, String key, boolean hidden, T defaultValue, boolean hasArgument,
                                   String[] flags) {
        this.label = label;
        this.key = key;
        this.hidden = hidden;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        this.hasArgument = hasArgument;
        this.flags = flags;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public boolean hasArgument() {
        return hasArgument;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public T getValue() {
        return value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDefaultValue() {
        return !selected && (value == null ? defaultValue == null : value.equals(defaultValue));
    }

    /** Every option is part of the server's configuration. */
    public boolean isServerConfig() {
        return true;
    }

    /** Takes a value given as text. */
    @SuppressWarnings("unchecked")
    public void parseArgument(String argument) {
        Object v = argument;
        if (defaultValue instanceof Integer) {
            v = Integer.valueOf(argument.trim());
        } else if (defaultValue instanceof Boolean) {
            v = Boolean.valueOf(argument.trim());
        }
        value = (T) v;
    }

    public boolean handlesFlag(String flag) {
        return Arrays.asList(flags).contains(flag);
    }
}
