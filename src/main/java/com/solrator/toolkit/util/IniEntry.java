package com.solrator.toolkit.util;

/**
 * Internal class representing a line in an ini file (name/value pair).
 */
final class IniEntry {
    /**
     * The name is null only for an entry that holds just a comment.
     */
    private String name; // e.g. TRUSTEDROOTCA
    private String value; // e.g. Certificate
    private String comment; // e.g. ; Place TRUSTEDROOTCA after Certificate = ...

    /**
     * Create a line without a comment.
     */
    IniEntry(String anIniEntryName, String anIniEntryValue) {
        this.name = anIniEntryName;
        this.value = anIniEntryValue;
    }

    /**
     * Create a line with an optional comment.
     */
    IniEntry(String anIniEntryName, String anIniEntryValue, String anIniEntryComment) {
        this.name = anIniEntryName;
        this.value = anIniEntryValue;
        this.comment = anIniEntryComment;
    }

    /**
     * Create an entry which is just a comment.
     */
    IniEntry(String anIniEntryComment) {
        this.comment = anIniEntryComment;
    }

    /**
     * Get entry name
     */
    String getName() {
        return name;
    }

    /**
     * Get entry value
     */
    String getValue() {
        return value;
    }

    /**
     * Get entry comment
     */
    String getComment() {
        return comment;
    }

    /**
     * Set entry value
     */
    void setValue(String atomicValue) {
        this.value = atomicValue;
    }

    /**
     * Returns true if this entry doesn't have a name or a value but has
     * a comment.
     */
    boolean isCommentOnly() {
        // An entry with a name but no value is not comment-only, so IniSection treats it as a
        // keyed entry.
        if (name == null && value == null && comment != null)
            return true;
        else
            return false;
    }

    /**
     * Returns true if this entry has a comment.
     */
    boolean hasComment() {
        if (comment != null)
            return true;
        else
            return false;
    }
}
