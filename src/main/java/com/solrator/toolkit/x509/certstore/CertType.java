/*
 * Names three LDAP certificate attribute types, each pairing a directory attribute name with a
 * second, shorter name, as shared constants for directory searches.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.util.net.LDAPAttributeType;

public final class CertType extends LDAPAttributeType
{

    public CertType(String s, String s1)
    {
        super(s, s1);
    }

    public static final LDAPAttributeType CACERT = new CertType("cACertificate", "CACert");
    public static final LDAPAttributeType USERCERT = new CertType("userCertificate", "UserCert");
    public static final LDAPAttributeType CROSSCERT = new CertType("crossCertificatePair", "CrossCert");

}
