/*
 * Implements LdapDirectory over an ordered list of LDAP servers and fails over between them. The
 * constructors take the server list and connection settings (secure mode, protocol version,
 * timeouts, trusted certificates) from an ini file or a plain string, and parseDirectories fills
 * the parallel hosts and ports vectors. Each operation first uses the cached JNDIDirectory. If
 * none is cached, or the cached one throws a NamingException, findAvailableDirectory probes the
 * list in order and caches the first server that reports itself available.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.util.IniCertReader;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.x509.X509CRL;

import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

public final class MultipleDirectories implements LdapDirectory {
    /**
     * Cached connection to the last server found available; it is null until an operation or
     * getDirectory first finds one.
     */
    private JNDIDirectory directory;
    /**
     * hosts and ports are parallel: index i of each describes the same server, in the order the
     * list was written.
     */
    private Vector<String> hosts;
    private Vector<Integer> ports;
    private X509Certificate[] trustCerts;
    private String ldapVersion = "3";
    private int searchTimeLimit = 30;
    private int connectTimeLimit = 30;
    /**
     * Secure mode picks the secure server list, gives entries without a port 636 instead of 389,
     * and turns SSL on for every probed connection.
     */
    private boolean secureLdap = false;

    public MultipleDirectories(IniFile iniFile) throws ParseException {
        this(iniFile, null);
    }

    public MultipleDirectories(IniFile iniFile, X509Certificate[] certs) throws ParseException {
        this.hosts = new Vector();
        this.ports = new Vector();
        String directories = iniFile.getString("Entrust Settings", "Server");
        // Only a value of exactly "1" selects the secure list; the flag is set before parsing so
        // that entries without a port get 636.
        if (iniFile.getString("Directory Connection Settings", "SecureLDAP").equals("1")) {
            directories = iniFile.getString("Entrust Settings", "SecureLDAPServer");
            this.secureLdap = true;
        }

        this.parseDirectories(directories);
        String section = "Directory Connection Settings";

        // Only "LDAPV2", compared case-insensitively, changes the version set on each probed
        // connection.
        this.ldapVersion = iniFile.getString(section, "DirectoryProtocol", "LDAPV3");
        // Both limits are in seconds and are converted to milliseconds when a connection is built.
        this.searchTimeLimit = iniFile.getInt(section, "DirectoryOperationTimeLimit", 30);
        this.connectTimeLimit = iniFile.getInt(section, "DirectoryConnectTimeLimit", 30);
        if (certs == null) {
            // When no certificates are passed, the trusted certificates are read from the ini
            // file.
            this.trustCerts = IniCertReader.readPEMCerts(iniFile, 100000);
        } else {
            this.trustCerts = certs;
        }
    }

    /**
     * The string form leaves secure mode off, so entries without a port get 389, and keeps the
     * field defaults with no trust certificates.
     */
    public MultipleDirectories(String directories) throws ParseException {
        this.hosts = new Vector();
        this.ports = new Vector();
        this.parseDirectories(directories);
    }

    /**
     * The copy shares the source's hosts and ports vectors and certificate array rather than
     * copying them, and starts with no cached directory, so its first operation probes again.
     */
    public MultipleDirectories(MultipleDirectories directories) {
        this.hosts = directories.hosts;
        this.ports = directories.ports;
        this.trustCerts = directories.trustCerts;
        this.ldapVersion = directories.ldapVersion;
        this.searchTimeLimit = directories.searchTimeLimit;
        this.connectTimeLimit = directories.connectTimeLimit;
        this.secureLdap = directories.secureLdap;
    }

    // Entries are comma separated, each one "host" or "host+port".
    private void parseDirectories(String directories) throws ParseException {
        // Null is rejected, while an empty string adds no servers.
        if (directories == null) {
            throw new NullPointerException("The directories parameter is null.");
        } else if (directories.length() == 0) {
            return;
        } else {
            // i counts accepted entries and is reported as the error offset of each
            // ParseException.
            int i = 0;
            String[] dirs = directories.split(",");

            for (String dir : dirs) {
                String[] hostAndPort = null;
                // Empty entries, as from "a,,b" or a leading comma, are skipped.
                if (dir.length() == 0) {
                    continue;
                }

                try {
                    hostAndPort = dir.split("\\+");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An entry with more than one '+' is rejected.
                if (hostAndPort.length > 2) {
                    throw new ParseException(dir + " is not a valid host and port combination", i);
                }

                // Example: "dir1+1389,dir2" in plain mode gives hosts [dir1, dir2] and ports
                // [1389, 389]; "dir1+" keeps the default port because split drops the trailing
                // empty part; "+389" fails as a zero-length host.
                if (hostAndPort[0].length() > 0) {
                    this.hosts.add(hostAndPort[0]);
                    if (hostAndPort.length > 1 && hostAndPort[1].length() > 0) {
                        try {
                            this.ports.add(Integer.parseInt(hostAndPort[1]));
                        } catch (Exception e) {
                            // The host has already been added at this point, but the exception
                            // aborts construction.
                            throw new ParseException(hostAndPort[1] + " is not a parsable integer string.", i);
                        }
                    } else if (this.secureLdap) {
                        this.ports.add(Integer.parseInt("636"));
                    } else {
                        this.ports.add(Integer.parseInt("389"));
                    }

                    ++i;
                } else {
                    throw new ParseException("Host entry is zero length", i);
                }
            }

        }
    }

    /**
     * Builds a fresh JNDIDirectory for each server in list order and returns the first that
     * reports itself available. It returns null when none does or the list is empty.
     */
    private JNDIDirectory findAvailableDirectory() {
        for(int i = 0; i < this.hosts.size(); ++i) {
            JNDIDirectory jndiDirectory = new JNDIDirectory(this.hosts.elementAt(i), this.ports.elementAt(i));

            if (this.trustCerts != null) {
                jndiDirectory.getLDAPSConfig().addTrustCerts(this.trustCerts);
            }

            try {
                // A failure to set version 2 is ignored, and the server is still probed.
                if (this.ldapVersion.equalsIgnoreCase("LDAPV2")) {
                    try {
                        jndiDirectory.setLdapVersion("2");
                    } catch (NamingException e) {
                    }
                }
            } catch (NullPointerException e) {
                throw e;
            }

            // Example: the default 30 seconds becomes 30000 milliseconds.
            jndiDirectory.setConnectionTimeout(this.connectTimeLimit * 1000);
            jndiDirectory.setSearchTimeout(this.searchTimeLimit * 1000);
            if (this.secureLdap) {
                jndiDirectory.getLDAPSConfig().setSSLEnabled(true);
            }

            if (jndiDirectory.isAvailable()) {
                return jndiDirectory;
            }
        }

        return null;
    }

    @Override
    public byte[][] getAttr(String name, String dn) throws NamingException {
        try {
            if (this.directory != null) {
                try {
                    return this.directory.getAttr(name, dn);
                } catch (NamingException e) {
                }
            }
        } catch (NullPointerException e) {
            throw e;
        }

        try {
            this.directory = this.findAvailableDirectory();
            if (this.directory == null) {
                // CommunicationException is a NamingException, so callers see "no server answered"
                // the same way as a failed lookup.
                throw new CommunicationException("Could not find any available Directory");
            }
        } catch (NamingException e) {
            throw e;
        }

        return this.directory.getAttr(name, dn);
    }

    @Override
    public X509CRL[] getCRLs(String dn, boolean authorityRevocationList) throws NamingException, CRLException {
        try {
            if (this.directory != null) {
                try {
                    return this.directory.getCRLs(dn, authorityRevocationList);
                } catch (NamingException e) {
                }
            }
        } catch (CRLException e) {
            throw e;
        }

        try {
            this.directory = this.findAvailableDirectory();
            if (this.directory == null) {
                throw new CommunicationException("Could not find any available Directory");
            }
        } catch (NamingException e) {
            throw e;
        }

        return this.directory.getCRLs(dn, authorityRevocationList);
    }

    @Override
    public boolean isAvailable() {
        try {
            if (this.directory != null) {
                try {
                    if (this.directory.isAvailable()) {
                        return true;
                    }
                } catch (NullPointerException e) {
                    throw e;
                }
            }
        } catch (NullPointerException e) {
            throw e;
        }

        try {
            this.directory = this.findAvailableDirectory();
            return this.directory != null;
        } catch (NullPointerException e) {
            throw e;
        }
    }

    @Override
    public void setClientCredentials(X509Certificate signingCert, X509Certificate encryptionCert, PrivateKey privateKey) {
    }

    /**
     * Probes only when nothing is cached. A cached server is returned without checking that it
     * still answers, and null is returned when no server is available.
     */
    public JNDIDirectory getDirectory() {
        try {
            if (this.directory == null) {
                this.directory = this.findAvailableDirectory();
            }

            return this.directory;
        } catch (NullPointerException e) {
            throw e;
        }
    }
}
