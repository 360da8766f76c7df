/*
 * Decides whether the host a TLS connection was made to matches the server's certificate. verify
 * turns the session's peer chain into IAIK certificates and checks only the first one. Its subject
 * alternative names are tried in order (DNS names, common names inside directory names, IP
 * addresses), and if none matches, the subject's common names are tried. Text names are compared
 * case-insensitively with a leading-asterisk wildcard, and IP addresses by their resolved bytes.
 * Exceptions raised while reading the certificate are logged and end in false or in the fallback
 * check, and isIpAddress also drives getInetHandlingForName.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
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
* Verifies server hostnames against the names in the server certificate.
*/
public class EntrustHostnameVerifier implements HostnameVerifier{
	public EntrustHostnameVerifier(){
		super();
	}
	/**
	 * When false, verifyServer accepts any hostname without reading the certificate.
	 */
	private boolean enabled = true;
    static TraceLog log = 
        TraceLogFactory.getInstance().getTraceLogInstance(
                 "com.solrator.toolkit.x509.directory.EntrustHostnameVerifier", 
                 "EntrustHostNameVerifier");
	/* (non-Javadoc)
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// Errors obtaining or converting the peer chain are logged and end in false, so such a
		// session does not pass.
		try{
			X509Certificate[] certs = Util.convertCertificateChain( session.getPeerCertificates() );
	        return verifyServer(hostname, certs);
		}
		catch (SSLPeerUnverifiedException ex){
			log.trace("SSLPeerUnverifiedException thrown with the following message: " + ex.getMessage());

		}
		catch (CertificateException ex2){
			log.trace("CertificateException thrown with the following message: " + ex2.getMessage());
			
		}
		return false;
	}

	/**
	 * Returns at the first matching alternative name; otherwise it drops to the common-name check.
	 */
	protected boolean getTLSServerNameAndMatch(String hostname, X509Certificate cert ){
        try {
            log.trace("Checking for SubjectAltNameExtension...",TraceLevel.FINEST);
            SubjectAltName san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
            if (san != null){
				GeneralNames names = san.getGeneralNames() ;
	            for ( Enumeration e = names.getNames(); e.hasMoreElements(); ) {
    	            GeneralName name = (GeneralName)e.nextElement();
    	            // type 2: DNS name
        	        if( name.getType() == 2 ) {
						String dnsName =  (name.getName()).toString();
						log.trace("found SubjectAltNameExtension: "+dnsName, TraceLevel.FINEST);
						// A DNS entry written as an IP literal is skipped, so IP hosts match only
						// through IP entries or common names.
						if (isIpAddress(dnsName)) {
							log.trace("found IP address String in DNS Name, this is not allowed");
						}else{
							if (verifyServer( hostname, new String[]{dnsName}) ) {
									return true;
							}
						}
        	        }
        	        // type 4: directory name
            	    if ( name.getType() == 4 ) {
						log.trace("found SubjectAltNameExtension: "+(name.getName()).toString(), TraceLevel.FINEST);
						// The CN values of the directory name get the same checks as the
						// subject's.
						if( this.verifyCommonName( hostname, (iaik.asn1.structures.Name)name.getName()) ) {
							return true;
						}
					}
            	    // type 7: IP address
        	        if ( name.getType() == 7 ) {
						log.trace("found SubjectAltNameExtension: "+(name.getName()).toString(), TraceLevel.FINEST);
                	    // Both sides must look like IP addresses before they are resolved and
                	    // compared.
                	    if( isIpAddress( name.getName().toString()) && isIpAddress( hostname ) ){
							if( verifyServerIP( hostname, new String[]{name.getName().toString()}) ) {
	                        	    return true;
							}
						}
						else{
							log.trace("Could not find an IP address String.");
						}	
					}
				}
			}
			else{
				log.trace("No SubjectAltNameExtension found", TraceLevel.FINEST);
			}
		}catch (Exception e1){
			log.trace("Exception occured when trying to get a SubjectAltName Extension: " + e1.getMessage());
		}		
		// Reached when there is no extension, when no entry matched, or when reading it failed.
		return verifyCommonName( hostname, cert.getSubjectDN() );
	}
 	
    static boolean isIpAddress( String param) {
		if (param.indexOf(":") != -1){
			return true;
		}
		if (param.startsWith(".") || param.endsWith(".")){
			return false;
		}
        // Empty sections are not returned, so "1..2.3.4" still counts four sections.
        StringTokenizer st = new StringTokenizer( param, "." );
        int index = 0;
        boolean notNumber;
        while ( st.hasMoreTokens() ) {
            String section;
            notNumber = false;
            try {
                section = st.nextToken();
                if ( section.startsWith("0") && section.length() > 1 ) {
                    return false;
                }
                int test = Integer.parseInt( section );
                if ( test <= -1 || test >= 256 ) {
                    return false;
                }
            } catch ( Exception e ) {
                notNumber = true;
            }
            if ( notNumber ) {
                return false;
            }
            index++;
            // A fifth section stops the scan; index 5 then fails the final check.
            if ( index > 4 ) {
                break;
            }
        }
        if ( index == 4 ) {
            return true;
        }
        return false;
    }

	/**
	 * Checks every CN value of the name; an IP hostname only matches CN values that are IP
	 * addresses, and other hostnames use the text comparison. No CN values, or any exception,
	 * gives false.
	 */
	private boolean verifyCommonName(String hostname, iaik.asn1.structures.Name name ) {
		try {
			log.trace("Checking Name Extension...", TraceLevel.FINEST);
            Object [] dns = name.getRDNValues(iaik.asn1.ObjectID.commonName);
            if( dns != null ) {
                for( int i = 0; i < dns.length; i++ ) {
					log.trace("found subject DN Extension: "+dns[i].toString(), TraceLevel.FINEST);
					if( isIpAddress( hostname ) ) {
						if( isIpAddress(dns[i].toString()) ) { 
							if( verifyServerIP( hostname, new String[]{dns[i].toString()}) ) {
								return true;
							} 
						} 
					}
					else{
						if (this.verifyServer(hostname, new String[]{dns[i].toString()})) {
							return true;
						}			
					}
                }
			}
			else{
				log.trace("No Subject DN Extension found", TraceLevel.FINEST);
				return false;
			}
		}
		catch (Exception e1){
			log.trace("Exception occured while trying to get a Subject DN Extension: " + e1.getMessage());
		}
		return false;
	}

	/**
	 * Only cert[0], the server's own certificate, is checked, so the array must be non-empty; a
	 * null hostname yields false.
	 */
	public boolean verifyServer(String hostname, X509Certificate[ ] cert) {
		if (enabled == false){
			return true;
		}
		boolean result = false;
		if (hostname == null){
			return result;
		}
		result = getTLSServerNameAndMatch(hostname, cert[0] );
		return result;
	}
	/**
	 * True as soon as one entry matches; entries are lowercased along with the hostname, so case
	 * does not matter.
	 */
	protected boolean verifyServer( String hostname, String []CN) {
        if( CN == null ) {
            return false;
        }
        if( CN.length == 0 ) {
			log.trace("Certificate does not contain a server name!");
            return false;
        }
        boolean result = false;
        int i = 0;
        String hostToCompare = hostname.toLowerCase();

        for( i = 0; i < CN.length; i++ ) {
            String checkString = CN[i].toLowerCase();
            // Wildcard rule: the text after "*" must end the hostname, and nothing before it may
            // contain a dot. Against "a.b.c", "*.b.c" leaves ".b.c", found at 1; 1+4 equals length
            // 5 and prefix "a" has no dot, so it matches. Against "x.a.b.c" the prefix "x.a" has a
            // dot, so it fails. A bare "*" matches nothing.
            if( checkString.startsWith( "*" ) ) {
                checkString = checkString.substring(1);
                if( checkString.length() > 0 ) {
                    // Only the first occurrence is tested; if it is not at the end, the entry
                    // fails even when a later occurrence is at the end.
                    int m = hostToCompare.indexOf( checkString );
                    if( (m + checkString.length()) < hostToCompare.length() ) {
                        log.trace( "End match failed: " +
                            CN[i] + " != " + hostToCompare );
                    } else if( m == -1 ) {
                        log.trace( "wildcard match failed: " +
                            CN[i] + " != " + hostToCompare );
                    } else {
                        String previousString = hostToCompare.substring(0,m);
                        if( previousString.indexOf(".") == -1 ) {
                            log.trace( "wildcard match: " +
                                CN[i] + " == " + hostToCompare );
                            result = true;
                            break;
                        } else {
                            log.trace( "wildcard match failed: " +
                                CN[i] + " != " + hostToCompare );
                        }
                    }
                }
            } else {
                if( hostToCompare.equals( checkString ) ) {
                    log.trace( "name match: " +
                        CN[i] + " == " + hostToCompare );
                    result = true;
                    break;
                } 
                log.trace( "name match failed: " +
                    CN[i] + " != " + hostToCompare );
            }
        }
        return result;
    }

	/**
	 * Resolves the hostname and each entry with InetAddress.getByName and compares raw bytes, so
	 * arrays of different lengths, such as 4-byte IPv4 against 16-byte IPv6, are unequal. An entry
	 * that cannot be resolved is skipped, and an unresolvable hostname gives false.
	 */
	protected boolean verifyServerIP( String hostname, String []CN ) {
		try{
			boolean result = false;
			byte []ipAddress = InetAddress.getByName(hostname).getAddress();
			for ( int i = 0; i < CN.length; i++ ) {
				try{  
					if( java.util.Arrays.equals( ipAddress, InetAddress.getByName(CN[i]).getAddress())){
						result = true;
						break;
					}
				}
				catch( UnknownHostException e1 ) {
					log.trace("Could not get IP Address for '"+CN[i]+"' in network byte order: " + e1.getMessage());
				}
			} 
			return result;
		}
		catch (UnknownHostException e2 ) {
			log.trace("Could not get IP Address for '"+hostname+"' in network byte order: " + e2.getMessage());
		}
		return false;
    }



/**
 * Picks IPADDRESS for any string isIpAddress accepts, including anything with a colon, and
 * HOSTNAME otherwise.
 */
public static EntrustSSLSocketFactory.InetHandling getInetHandlingForName(String host){
	
	if ( isIpAddress(host) ){
		return EntrustSSLSocketFactory.InetHandling.IPADDRESS; 
	} else {
		return EntrustSSLSocketFactory.InetHandling.HOSTNAME; 
	}
} 


}
