package com.solrator.toolkit.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Internal class representing a section of an ini file (set of name/value pairs).
 */
final class IniSection {
    /**
     * The map and the list hold the same IniEntry objects: the list keeps the file order and the
     * comments, and the map gives lookup by key.
     */
    private Map entriesByKey;
    private List entries;
    private String name; // e.g. ENTRUST

    /**
     * This is kept for callers that need the section's file; nothing in this class reads it.
     */
    final IniFile owner;

    /**
     * Create a section with the given name
     */
    IniSection(IniFile anIniFile, String anIniSectionName) {
        owner = anIniFile;
        this.name = anIniSectionName;
        entriesByKey = new HashMap();
        entries = new LinkedList();
    }

    /**
     * Get section name
     */
    String getName() {
        return name;
    }

    // Get list of IniEntry items.
    Collection getEntries() {
        return entries;
    }

    // add an entry into the list of entries.
    void addEntry(IniEntry anEntry) {
        Object obj = null;

        // Comment-only entries go only into the list and cannot be looked up or removed by name.
        if (anEntry.isCommentOnly())
            entries.add(anEntry);
        else {
            // Have an actual entry to deal with, rather than just a comment.
            if (IniFile.caseSensitive)
                obj = entriesByKey.get(anEntry.getName());
            else
                obj = entriesByKey.get(anEntry.getName().toUpperCase());

            // A duplicate name keeps its first position and first comment and takes the newer
            // value, so the last value read wins.
            if (obj == null) {
                // We're going to add this.
                entries.add(anEntry);
                // Keys are upper-cased when matching is case-insensitive; every lookup must
                // normalize the same way or it will miss.
                if (IniFile.caseSensitive)
                    entriesByKey.put(anEntry.getName(), anEntry);
                else
                    entriesByKey.put(anEntry.getName().toUpperCase(), anEntry);
            } else {
                // An entry with this name already exists: update its value.
                IniEntry existing = (IniEntry) obj;
                existing.setValue(anEntry.getValue());
            }
        }
    }

    // Instantiate and add an ini entry
    void setEntry(String anIniEntryName, String iniEntryValue) {
        // add a new one
        addEntry(new IniEntry(anIniEntryName, iniEntryValue));
    }

    // remove an ini entry
    void removeEntry(String anIniEntryName) {
        // A null name throws NullPointerException when matching is case-insensitive.
        Object obj = null;

        // locate the given one
        if (IniFile.caseSensitive)
            obj = entriesByKey.get(anIniEntryName);
        else
            obj = entriesByKey.get(anIniEntryName.toUpperCase());

        if (obj == null)
            // no item; . we just return.
            return;

        // Remove it from the list of entries:
        entries.remove(obj);
        // Remove it from the lookup map:
        if (IniFile.caseSensitive)
            entriesByKey.remove(anIniEntryName);
        else
            entriesByKey.remove(anIniEntryName.toUpperCase());
    }

    // return the value of an entry or null, if not present.
    String getValue(String anIniEntryName) {
        Object obj = null;

        if (IniFile.caseSensitive)
            obj = entriesByKey.get(anIniEntryName);
        else
            obj = entriesByKey.get(anIniEntryName.toUpperCase());

        if (obj == null)
            return null;

        return ((IniEntry) obj).getValue();
    }
}
