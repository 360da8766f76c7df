package com.solrator.toolkit.util;

import iaik.asn1.structures.Name;

/**
LdapURL class parses LDAP URLs in RFC1778/RFC2255 format.
*/
public class LdapURL
{
    public final static int SCOPE_BASE = 1;
    public final static int SCOPE_ONE = 2;
    public final static int SCOPE_SUB = 3;

    protected String scheme = null;
    protected String host = null;
    protected int port = -1;
    protected Name dn = null;
    protected String attributes = null;
    protected int scope = -1;
    protected String filter = null;
    protected String extensions = null;

    private LdapURLParser parser;

/**
Create an LDAP URL object from a valid LDAP URL
@param url String representing an LDAP URL
@exception Exception a generic exception will be thrown if the input URL is not valid
*/
    public LdapURL(String url)
        throws Exception
    {
        // The constructor throws Exception for an invalid URL before any field is set.
        parser = new LdapURLParser(url);
        parseComponents();
    }

    public String getScheme()
    {return scheme;}

    public String getHost()
    {return host;}

    public int getPort()
    {return port;}

    public Name getDN()
    {return dn;}

    public String getAttributes()
    {return attributes;}

    public int getScope()
    {return scope;}

    public String getFilter()
    {return filter;}

    public String getExtensions()
    {return extensions;}

/**
Static method to check whether a string starts with "ldap://", ignoring case.
@param url String representing an LDAP URL
@return true if the input starts with "ldap://", false otherwise.
*/
    public static boolean isLdapURL(String url)
    {
        if (url.toLowerCase().startsWith("ldap://")) return true;
        return false;
    }

/**
Validate the internal LDAP URL
@return true if the input URL is valid, false otherwise.
*/
    public boolean isLdapURL()
    {return parser.isLdapURL();}

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        if (scheme != null)
            buf.append(scheme +":");

        if (host != null)
            buf.append("//" + host);

        if (port != -1)
            buf.append(":" + port);

        if (dn != null)
            buf.append("/"+ dn);

        if (attributes != null)
            buf.append("?" + attributes);
        else if (scope != -1 || filter != null || extensions != null)
            buf.append("?");

        // Scope is appended only when it was parsed. The SCOPE_BASE, SCOPE_ONE and SCOPE_SUB
        // constants map to "base", "one" and "sub". Any other value adds nothing.
        if (scope != -1)
            switch (scope) {
                case -1:
                    buf.append("?InvalidScope");
                    break;
                case SCOPE_BASE:
                    buf.append("?base");
                    break;
                case SCOPE_ONE:
                    buf.append("?one");
                    break;
                case SCOPE_SUB:
                    buf.append("?sub");
                    break;
                default:
                    break;
            }

        if (filter != null)
            buf.append("?" + filter);

        if (extensions != null)
            buf.append("?" + extensions);

        return buf.toString();
    }

    public boolean isEmpty()
    {
            // A URL with neither host nor DN counts as empty, even if other parts were present.
            if (this.host == null && this.dn == null)
            return true;
        return false;
    }

    /**
     * Fields left unparsed keep their initial values: null for strings, -1 for port and scope.
     * toString omits those parts.
     */
    private void parseComponents()
    {
        scheme = parser.parseScheme();
        host = parser.parseHost();
        port = parser.parsePort();
        dn = parser.parseDN();
        attributes = parser.parseAttributes();
        filter = parser.parseFilter();
        scope = parser.parseScope();
        extensions = parser.parseExtensions();
    }
}
