package com.solrator.toolkit.util.net;

import com.solrator.toolkit.x509.LdapDirectory;

/**
 * Contains all pertinent LDAP data based on a search using a particular certificate;  such as the
 * attribute of interest from the certificate, the host:port of the directory the certificate was
 * retrieved from, and the data retrieved using the certificate attribute and the directory.
 *
 */
public class LDAPSearchData{
    byte[][] ldapData;
    LDAPAttributeType attributeType;
    String directoryHostAndPort;
    String dn;
    /**
     * The constructor ignores its directory argument, so getDirectory always returns null.
     */
    LdapDirectory directory; //never assigned

    /**
     * @param ldapData the data retrieved from the directory
     * @param directory the directory searched (not stored)
     * @param attributeType the attribute that we used to search the directory based on
     * the certificate
     * @param directoryHostAndPort the host:port of the directory
     * @param dn the dn of the entry where the ldapData came from
     */
    public LDAPSearchData(byte[][] ldapData, LdapDirectory directory,
            LDAPAttributeType attributeType, String directoryHostAndPort, String dn) {
        super();
        this.ldapData = ldapData;
        this.attributeType = attributeType;
        this.directoryHostAndPort = directoryHostAndPort;
        this.dn = dn;
    }

    /**
     * @return Returns the data retrieved from the directory
     */
    public byte[][] getLdapData() {
        return ldapData;
    }
    /**
     * @return Returns the host:port of the directory.
     */
    public String getDirectoryHostAndPort() {
        return directoryHostAndPort;
    }
    /**
     * @return the dn of the entry where the ldapData came from
     */
    public String getDN() {
        return dn;
    }
    /**
     * gets the attribute used to search the directory based on the certificate
     * @return Returns the attributeType.
     */
    public LDAPAttributeType getAttributeType() {
        return attributeType;
    }

    public LdapDirectory getDirectory(){
        return directory;
    }

    /*
     * keeps track of where to find information
     */
    public String getInvalidSearchKey(){
        // A key of host:port, dn and attribute name separated by "/", for example
        // "host:389/cn=a/userCertificate". A null attributeType makes this throw
        // NullPointerException.
        return directoryHostAndPort + "/" + dn + "/" + attributeType.getDirectoryAttributeName();
    }
}
