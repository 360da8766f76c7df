package com.solrator.toolkit.credentials;

import iaik.utils.Util;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes a profile keeps with each key (the 'Other Data' entries of the 'Keys' section):
 * what the key is for, whether it is a history key, its index and version, and so on.
 * <p>
 * The encoding is the text "name=value" pairs separated by ';', for example
 * "usage=Verification;archived=false;version=0"; names and values contain neither '=' nor ';'.
 * Attributes that were never set are not written, and unknown names are kept as they were read.
 */
final class KeyAttributes2 {

    private static final String PURPOSE = "purpose";
    private static final String HISTORIC = "historic";
    private static final String INDEX = "index";
    private static final String USAGE = "usage";
    private static final String ARCHIVED = "archived";
    private static final String VERSION = "version";
    private static final String SUPERSEDED = "superseded";
    private static final String PERMISSIONS = "permissions";

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    KeyAttributes2() {
    }

    /**
     * Parses the encoding written by {@link #encode()}.
     */
    KeyAttributes2(String encoded) throws ParseException {
        int offset = 0;
        // An empty encoding has no attributes; splitting it would give one empty pair, which would
        // be refused.
        if (encoded.length() == 0) {
            return;
        }
        // The limit -1 keeps trailing empty pairs, so "a=1;" is refused instead of being read as
        // "a=1".
        for (String pair : encoded.split(";", -1)) {
            int eq = pair.indexOf('=');
            // A missing '=' or an empty name is refused; an empty value ("a=") is allowed.
            if (eq <= 0) {
                throw new ParseException("Not a 'name=value' pair: '" + pair + "'", offset);
            }
            // A repeated name keeps its first position, and its last value wins.
            values.put(pair.substring(0, eq), pair.substring(eq + 1));
            // The offset of the next pair, for the error: in "a=1;bad" the bad pair starts at 4.
            offset += pair.length() + 1;
        }
        // typed attributes must parse as their type
        try {
            getIndex();
            getVersion();
            getPermissions();
        } catch (NumberFormatException e) {
            // The offset is 0 because the position of the bad value is not tracked.
            throw new ParseException("Not a number: " + e.getMessage(), 0);
        }
    }

    /**
     * The ASCII bytes of the encoding.
     */
    byte[] encode() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            // ';' goes only between pairs, so the output parses again with the constructor.
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return Util.toASCIIBytes(sb.toString());
    }

    /** "Encryption" for a key that decrypts, or null. */
    String getPurpose() {
        return values.get(PURPOSE);
    }

    void setPurpose(String purpose) {
        put(PURPOSE, purpose);
    }

    /** Whether this is a history key, superseded by a newer one; null when unknown. */
    Boolean getHistoric() {
        return getBoolean(HISTORIC);
    }

    void setHistoric(Boolean historic) {
        put(HISTORIC, historic);
    }

    Integer getIndex() {
        return getInteger(INDEX);
    }

    void setIndex(Integer index) {
        put(INDEX, index);
    }

    /** The key pair's use: "Verification" (signing) or "Encryption"; null when unknown. */
    String getUsage() {
        return values.get(USAGE);
    }

    void setUsage(String usage) {
        put(USAGE, usage);
    }

    void setArchived(Boolean archived) {
        put(ARCHIVED, archived);
    }

    Integer getVersion() {
        return getInteger(VERSION);
    }

    void setVersion(Integer version) {
        put(VERSION, version);
    }

    Boolean getSuperseded() {
        return getBoolean(SUPERSEDED);
    }

    void setSuperseded(Boolean superseded) {
        put(SUPERSEDED, superseded);
    }

    Integer getPermissions() {
        return getInteger(PERMISSIONS);
    }

    /**
     * Whether the key is a current one: neither historic nor superseded.
     */
    boolean isCurrent() {
        return !Boolean.TRUE.equals(getHistoric()) && !Boolean.TRUE.equals(getSuperseded());
    }

    private void put(String name, Object value) {
        if (value == null) {
            // A null removes the attribute, so encode() does not write it.
            values.remove(name);
        } else {
            values.put(name, value.toString());
        }
    }

    private Boolean getBoolean(String name) {
        String v = values.get(name);
        // Any text other than "true" (in any case) reads as false.
        return v == null ? null : Boolean.valueOf(v);
    }

    private Integer getInteger(String name) {
        String v = values.get(name);
        // Throws NumberFormatException for a non-number, which the parsing constructor turns into
        // a ParseException.
        return v == null ? null : Integer.valueOf(v);
    }
}
