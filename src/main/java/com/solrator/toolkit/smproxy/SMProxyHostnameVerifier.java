package com.solrator.toolkit.smproxy;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The first certificate of the peer chain is checked against the hostname. SubjectAltName entries
 * are tried first, then the subject common names.
 */
public class SMProxyHostnameVerifier implements HostnameVerifier {
  private boolean verifyEnabled = true;
  static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.smproxy.EntrustHostnameVerifier",
      "EntrustHostNameVerifier");

  /**
   * Implementation of HostnameVerifier verify()
   */
  @Override
  public boolean verify(String hostname, SSLSession sslSession) {
    try {
      return verifyServer(hostname,
          Util.convertCertificateChain(sslSession.getPeerCertificates()));
    } catch (SSLPeerUnverifiedException eSSLPE) {
      log.trace(
          "SSLPeerUnverifiedException thrown with the following message: " +
          eSSLPE.getMessage());
    } catch (CertificateException eCE) {
      log.trace(
          "CertificateException thrown with the following message: " +
          eCE.getMessage());
    }
    // Any failure to get or convert the peer chain means the hostname is rejected.
    return false;
  }

  /**
   * Matches the hostname against the SubjectAltName entries of the certificate,
   * then against the common names of the subject DN.
   */
  protected boolean getTLSServerNameAndMatch(String hostname, X509Certificate cert) {

    // Support both SubjectDN CN and SAN Matching.
    try {
      log.trace("Checking for SubjectAltNameExtension...", TraceLevel.FINEST);
      // Any exception thrown while reading the SAN is only traced. Matching then falls through to
      // the subject common name.
      SubjectAltName san =
          (SubjectAltName) cert.getExtension(SubjectAltName.oid);

      if (san != null) {
        Enumeration namesEnum = san.getGeneralNames().getNames();
        while (namesEnum.hasMoreElements()) {
          GeneralName gen = (GeneralName) namesEnum.nextElement();
          // Check for a DNS type and compare to the hostname.
          if (gen.getType() == GeneralName.dNSName) {
            String dNSName = gen.getName().toString();
            try {
              log.trace("found SubjectAltNameExtension: " + dNSName,
                  TraceLevel.FINEST);
              // DNS only accept hostnames, not IP address
              if (isIpAddress(dNSName)) {
                log.trace(
                  "found IP address String in DNS Name, this is not allowed");
              } else {
                if (verifyServer(hostname, new String[] { dNSName }))
                  return true;
              }
            } catch (Exception eCast) {
              throw eCast;
            }
          }
          if (gen.getType() == GeneralName.directoryName) {
            log.trace("found SubjectAltNameExtension: " +
                gen.getName().toString(), TraceLevel.FINEST);
            if (verifySubjectName(hostname, (Name) gen.getName()))
              return true;
          }

          if (gen.getType() == GeneralName.iPAddress) {
            log.trace("found SubjectAltNameExtension: " +
                gen.getName().toString(), TraceLevel.FINEST);

            // iPAddress only accept IP address, not hostnames,
            // and is only compared when the hostname is an IP address too
            if (isIpAddress(gen.getName().toString()) && isIpAddress(hostname)) {
              if (verifyServerIP(hostname, new String[] {
                  gen.getName().toString() }))
                return true;
            } else {
              log.trace("Could not find an IP address String.");
            }
          }
        }
      } else {
        log.trace("No SubjectAltNameExtension found", TraceLevel.FINEST);
      }
    } catch (Exception e) {
      log.trace(
          "Exception occured when trying to get a SubjectAltName Extension: " +
          e.getMessage());
    }

    // We could not find a match the SAN,
    // now try to match the SubjectDN Common Name
    return verifySubjectName(hostname, cert.getSubjectDN());

  }

  /**
   * Returns true for an IPv6 address (contains ':') or a dotted IPv4 address
   * with four decimal parts between 0 and 255.
   */
  static boolean isIpAddress(String hostname) {
    try {
      // Handle possible IPv6 Addresses
      if (hostname.indexOf(":") != -1)
        return true;

      if (hostname.startsWith("."))
        return false;
      if (hostname.endsWith("."))
        return false;
      // We make the sure that it is a valid IPv4 address
      StringTokenizer st = new java.util.StringTokenizer(hostname, ".");
      String token;
      int value;
      int dotCount = 0;
      while (st.hasMoreTokens()) {
        try {
          token = st.nextToken();
          if (token.startsWith("0") && (token.length() > 1))
            return false;
          value = Integer.parseInt(token);
          if ((value <= -1) || (value >= 256))
            return false;
        } catch (Exception eNan) {
          return false;
        }
        dotCount++;
        if (dotCount > 4) {
          return false;
        }
      }
      // The string must have exactly four parts. "1.2.3" and "1.2.3.4.5" are both false.
      if (dotCount == 4)
        return true;
    } catch (Exception eList) {
      throw eList;
    }

    return false;

  }

  /**
   * Matches the hostname against the common names of the given name.
   */
  private boolean verifySubjectName(String hostname, Name subject) {
    try {
      log.trace("Checking Name Extension...", TraceLevel.FINEST);
      Object[] subjectDN = subject.getRDNValues(ObjectID.commonName);
      if (subjectDN != null) {
        for (int i = 0; i < subjectDN.length; i++) {
          log.trace("found subject DN Extension: " + subjectDN[i].toString(),
                    TraceLevel.FINEST);
          // If we have IP, we validate it as an IP
          if (isIpAddress(hostname)) {
            // Check if the SubjectDN is a valid IP Address
            if (!isIpAddress(subjectDN[i].toString()))
              continue;
            if (verifyServerIP(hostname, new String[] { subjectDN[i].toString() }))
              return true;
          } else {
            if (verifyServer(hostname, new String[] { subjectDN[i].toString() }))
              return true;
          }
        }
      } else {
        log.trace("No Subject DN Extension found", TraceLevel.FINEST);
      }
    } catch (Exception eAsn1J) {
      log.trace(
          "Exception occured while trying to get a Subject DN Extension: " +
          eAsn1J.getMessage());
    }
    return false;
  }

  /**
   * Verifies the hostname against the first certificate of the chain.
   */
  public boolean verifyServer(String hostname, X509Certificate[] cert) {
    // When verifyEnabled is false, every hostname is accepted.
    if (!verifyEnabled)
      return true;
    if (hostname == null)
      return false;
    // Only cert[0] is checked, so an empty array throws ArrayIndexOutOfBoundsException.
    return getTLSServerNameAndMatch(hostname, cert[0]);
  }

  /**
   * Matches the hostname against the given names, allowing a leading '*'
   * wildcard that covers a single label.
   */
  protected boolean verifyServer(String hostname, String[] ourNames) {
    if (ourNames == null)
      return false;
    if (ourNames.length == 0) {
      log.trace("Certificate does not contain a server name!");
      return false;
    }

    // Support for wildcard subject CN, e.g. *.foo.bar.com
    String toMatch = hostname.toLowerCase();
    for (int i = 0; i < ourNames.length; i++) {
      String ourName = ourNames[i].toLowerCase();
      if (!ourName.startsWith("*")) {
        if (toMatch.equals(ourName)) {
          log.trace("name match: " + ourNames[i] + " == " + toMatch);
          return true;
        }
        log.trace("name match failed: " + ourNames[i] + " != " + toMatch);
      } else {
        // We have a possible wildcard here
        String checkName = ourName.substring(1);

        // Invalid wildcard value/string, skip it
        if (checkName.length() <= 0)
          continue;

        // We now check if the name attached to the wildcard ends with the
        // same value that was sent in the toMatch
        int matchPos = toMatch.indexOf(checkName);
        // This tests only the first occurrence of the suffix. For "*.a.com" and "x.a.com",
        // matchPos is 1, and 1 + 6 = 7 equals the length, so the name passes this step.
        if ((matchPos + checkName.length()) < toMatch.length()) {
          log.trace("End match failed: " + ourNames[i] +
              " != " + toMatch);
          continue;
        }
        // Something went wrong, we do not have a match...
        if (matchPos == -1) {
          log.trace("wildcard match failed: " + ourNames[i] +
              " != " + toMatch);
          continue;
        }

        // Possible match... in the case of wildcard in subject...
        // we need to check if there is a '.' inside the toMatch
        // and wildcard (cannot be)...
        String cutToMatch = toMatch.substring(0, matchPos);
        // The wildcard covers only one label. For "*.a.com", "x.y.a.com" fails because the prefix
        // "x.y" contains a dot. An empty prefix, as in ".a.com", is accepted.
        if (cutToMatch.indexOf(".") != -1) {
          log.trace("wildcard match failed: " + ourNames[i] +
              " != " + toMatch);
          continue;
        }

        log.trace("wildcard match: " + ourNames[i] + " == " + toMatch);
        return true;
      }
    }
    return false;
  }

  /**
   * Verify the Server, using the IP address information
   *
   * @param serverName
   * @param desiredNames
   * @return
   */
  protected boolean verifyServerIP(String serverName, String[] desiredNames) {
    byte[] desiredIP = null;
    try {
      // A hostname that is not a literal address may cause a DNS lookup here.
      InetAddress address = InetAddress.getByName(serverName);
      desiredIP = address.getAddress();
    } catch (UnknownHostException uhe) {
      log.trace("Could not get IP Address for '" + serverName +
                    "' in network byte order: " + uhe.getMessage());
      return false;
    }

    // Check if the server name match any name in our list of names
    for (int i = 0; i < desiredNames.length; i++) {
      try {
        InetAddress comparator = InetAddress.getByName(desiredNames[i]);
        byte[] comparatorIP = comparator.getAddress();

        if (Arrays.equals(desiredIP, comparatorIP)) {
          return true;
        }
      } catch (UnknownHostException uhe) {
        log.trace("Could not get IP Address for '" +
                      desiredNames[i] + "' in network byte order: " +
                      uhe.getMessage());
        continue;
      }
    }
    return false;
  }

  /**
   * Returns IPADDRESS for an IP address and HOSTNAME otherwise.
   */
  public static SMProxySSLSocketFactory.InetHandling getInetHandlingForName(String hostname) {
    if (SMProxyHostnameVerifier.isIpAddress(hostname)) {
      return SMProxySSLSocketFactory.InetHandling.IPADDRESS;
    }
    return SMProxySSLSocketFactory.InetHandling.HOSTNAME;
  }


}
