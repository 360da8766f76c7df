package com.solrator.toolkit.util.net;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.LdapURL;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Reads attributes named by a certificate's GeneralNames from LDAP: a directory name is read from
 * the verifier's directory, an LDAP URL from the host and entry the URL names (with the
 * attribute asked for, not the one of the URL).
 */
public class LDAPConnection {

    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.util.net.LDAPConnection", "LDAPConnection");

    private ValidationInfo validationInfo;

    public LDAPConnection(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
    }

    /**
     * Returns the values of the attribute at the first of the names that has any, or null.
     * Directory names are read from the verifier's directory and LDAP URLs from the host they
     * name (over a connection closed before returning); other names are skipped, and so are
     * names whose lookup fails.
     */
    public byte[][] getAttributeByType(LDAPAttributeType type, GeneralNames names) {
        // Without validationInfo no directory is available, so directory names are skipped and
        // only LDAP URLs are read.
        LdapDirectory directory = (validationInfo == null) ? null : validationInfo.getDirectory();
        // Connections opened for LDAP URLs are shared by the names of this call, one per
        // host:port, and all are closed in the finally block.
        Map<String, JNDIDirectory> opened = new HashMap<String, JNDIDirectory>();
        try {
            for (Enumeration e = names.getNames(); e.hasMoreElements();) {
                GeneralName name = (GeneralName) e.nextElement();
                LDAPSearchData data = getAttributeFromDPName(name, type, directory, opened, null, 0);
                // Data with null values is either a missing entry or an entry without the
                // attribute. In both cases the next name is tried.
                if (data != null && data.getLdapData() != null)
                    return data.getLdapData();
            }
            return null;
        } finally {
            // A failed close is only traced, so the other connections are still closed and the
            // return value is not replaced.
            for (JNDIDirectory jndi : opened.values()) {
                try {
                    jndi.close();
                } catch (NamingException e) {
                    log.trace("Closing " + jndi.getURL() + " failed: " + e.getMessage(), TraceLevel.FINEST);
                }
            }
        }
    }

    /**
     * Reads an attribute for one distribution point name: a directory name from the given
     * directory, an LDAP URL from a JNDIDirectory for its host, kept in directories for later
     * calls. Returns null if the name is of another kind, if no directory can be had for it, if
     * the same search was found invalid less than invalidSearchTimeout milliseconds ago, or if the
     * directory cannot be read; otherwise the data read (null values if the entry or the
     * attribute does not exist).
     *
     * @param invalidSearches the searches found invalid, by key, with the time they were found
     *            so (see putInvalidSearch); may be null
     */
    public LDAPSearchData getAttributeFromDPName(GeneralName dpName, LDAPAttributeType attributeType,
            LdapDirectory directory, Map<String, JNDIDirectory> directories, Map<String, Long> invalidSearches,
            int invalidSearchTimeout) {
        LdapDirectory target;
        String hostAndPort;
        String dn;
        try {
            if (dpName.getType() == GeneralName.directoryName) {
                if (directory == null)
                    return null;
                target = directory;
                dn = ((Name) dpName.getName()).getRFC2253String();
                // For directory names the key is the directory's URL or class name. It becomes
                // part of the invalid-search key.
                hostAndPort = (directory instanceof JNDIDirectory) ? ((JNDIDirectory) directory).getURL()
                        : directory.getClass().getName();
            } else if (dpName.getType() == GeneralName.uniformResourceIdentifier
                    && LdapURL.isLdapURL(dpName.getName().toString())) {
                LdapURL url = new LdapURL(dpName.getName().toString());
                // Without both a host and a DN the URL names no entry that could be read.
                if (url.getHost() == null || url.getDN() == null)
                    return null;
                // The key has the form "host:port"; for example, host "dir" and port 389 give
                // "dir:389".
                hostAndPort = url.getHost() + ":" + url.getPort();
                JNDIDirectory jndi = (directories == null) ? null : directories.get(hostAndPort);
                if (jndi == null) {
                    jndi = new JNDIDirectory(url.getHost(), url.getPort());
                    if (directories != null)
                        directories.put(hostAndPort, jndi);
                }
                target = jndi;
                dn = url.getDN().getRFC2253String();
            } else {
                return null;
            }
        } catch (RFC2253NameParserException e) {
            log.trace("The name '" + dpName + "' cannot be written as a DN: " + e.getMessage(), TraceLevel.FINE);
            return null;
        } catch (Exception e) {
            log.trace("The LDAP URL '" + dpName + "' is not valid: " + e.getMessage(), TraceLevel.FINE);
            return null;
        }

        // This object is built before the search, to get the invalid-search key. It is also the
        // result when the entry does not exist.
        LDAPSearchData searchData = new LDAPSearchData(null, target, attributeType, hostAndPort, dn);
        if (invalidSearches != null) {
            String key = searchData.getInvalidSearchKey();
            // The map may be shared between threads, so the lookup and the removal happen under
            // its lock as one step.
            synchronized (invalidSearches) {
                Long found = invalidSearches.get(key);
                if (found != null) {
                    // With a timeout of 60000 ms, a search recorded 30 s ago is skipped, while one
                    // recorded 61 s ago is removed and run again. A timeout of zero or less never
                    // skips.
                    if (System.currentTimeMillis() - found.longValue() < invalidSearchTimeout) {
                        log.trace("Skipping the search " + key + ", which was invalid a short time ago", TraceLevel.FINE);
                        return null;
                    }
                    // Expired entries are removed so that they do not build up in the map.
                    invalidSearches.remove(key);
                }
            }
        }

        try {
            byte[][] data = target.getAttr(dn, attributeType.getDirectoryAttributeName());
            return new LDAPSearchData(data, target, attributeType, hostAndPort, dn);
        } catch (NameNotFoundException e) {
            // the entry does not exist, so the search finds nothing, as for an entry without the
            // attribute
            return searchData;
        } catch (NamingException e) {
            log.trace("Reading " + attributeType + " of '" + dn + "' from " + hostAndPort + " failed: "
                    + e.getMessage(), TraceLevel.FINE);
            // A failed read returns null rather than empty data, so callers can tell it apart from
            // a missing attribute.
            return null;
        }
    }

    /**
     * Records a search that found nothing usable, so that getAttributeFromDPName skips it for a
     * while.
     */
    public void putInvalidSearch(Map<String, Long> invalidSearches, LDAPSearchData searchData) {
        if (invalidSearches == null || searchData == null)
            return;
        synchronized (invalidSearches) {
            // The current clock time is stored; getAttributeFromDPName measures the timeout from
            // it.
            invalidSearches.put(searchData.getInvalidSearchKey(), Long.valueOf(System.currentTimeMillis()));
        }
    }
}
