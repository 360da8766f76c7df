package com.solrator.toolkit.credentials;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options a profile carries in its 'Options' section: name and value strings the CA or the
 * application set for the user (for example an event identifier), in the order they were set.
 */
final class Options {

    /**
     * Insertion order is kept, and setting a name that is already present keeps its first
     * position.
     */
    private final Map<String, String> options = new LinkedHashMap<String, String>();

    /**
     * Sets an option; a null value removes it.
     */
    void setOption(String name, String value) {
        // A null value is never stored, so a null from getOption always means the option is not
        // set.
        if (value == null) {
            options.remove(name);
        } else {
            options.put(name, value);
        }
    }

    /**
     * Returns the value of an option, or null if it is not set.
     */
    String getOption(String name) {
        return options.get(name);
    }

    /**
     * Returns the options as a map from name to value; changes to the map change the options.
     */
    Map<String, String> getOptionMap() {
        // The live map is returned, not a copy.
        return options;
    }
}
