/*
 * Sends signed requests to a roaming server over TLS. It can replace a roaming profile, update a
 * set of files (optionally under a server name) and deregister an endpoint, and it can also ask
 * for the server version over a plain socket. Each operation DER-encodes an ASN.1 request and
 * opens a socket through connect(), which builds an SSLContext from the held chain and signing key
 * and then checks the server certificate's extended key usage. RoamingConnection sends a message
 * tagged with a number pair and waits for the matching reply pair. Reply bodies are decoded as
 * RoamResult, and a nonzero result code becomes a RoamingException. setPasswordInfo must be called
 * before update for a shared-secret token or user id to be included.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.jsse.JSSEUtils;
import com.solrator.toolkit.x509.jsse.JSSEX509KeyManager;
import com.solrator.toolkit.x509.jsse.JSSEX509TrustManager;

import iaik.asn1.ASN1;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateEncodingException;

public class RoamingFileUpdater
{

	/**
	 * Public aliases of two RoamingConnection signature constants, exposed under version-named
	 * identifiers.
	 */
	static public final byte[] SERVER_VERSION_50 = RoamingConnection.SIGNATURE_C;
	static public final byte[] SERVER_VERSION_51 = RoamingConnection.SIGNATURE_A;

    /**
     * Key purpose that the server's leaf certificate must list in its extended key usage, or
     * isValidServerCertificate rejects it.
     */
    private static final ObjectID roamingServerPurposeId = new ObjectID( "1.2.840.113533.7.74.1" );

    private RoamingConfiguration configuration_;

    /**
     * Client chain given to the key manager. When the user is not logged in, connect() treats its
     * last element as the root it verifies the server against.
     */
    private X509Certificate[] certificateChain_;

    private PrivateKey signingKey_;

    private User user_;

    /**
     * When non-null, each update(...) call builds a SPEKE token from userId_ and this secret.
     */
    private SecureStringBuffer sharedSecret_;

    private String userId_;

    private boolean includeUserId_;

    private String name_;

    /**
     *  Save User and Configuration to allow file updates
     */
	public RoamingFileUpdater( RoamingConfiguration configuration, User user) throws RoamingException, UserNotLoggedInException {
		configuration_ = configuration;
		user_ = user;
		signingKey_ = user.getSigningKey();
		try {
			// The loop reverses the validated chain: a result [a, b, c] is stored as [c, b, a].
			// connect() later reads the last entry as the verification root.
			X509Certificate[] unorderedChain = user.getCertificateStore().validate( user_.getVerificationCertificate() );
			// Store the validated chain in reverse order
			certificateChain_ = new X509Certificate[ unorderedChain.length ];
			for( int i = 0; i < unorderedChain.length; i++ )  {
			    certificateChain_[ i ] = unorderedChain[ unorderedChain.length - i -1 ];
			}
		} catch( CertificationException e ) {
		    throw new RoamingException( "Could not find a certificate chain for the user" );
        }
	}

	/**
	 * Instantiate with an explicit certificate chain and signing key and no password information.
	 * @param configuration
	 * @param user
	 * @param certificateChain
	 * @param signingKey
	 */
	public RoamingFileUpdater( RoamingConfiguration configuration, User user, X509Certificate[] certificateChain, PrivateKey signingKey)
	{
		// The chain is stored exactly as given, with no reordering, so its last element must be
		// the root that connect() should use when the user is not logged in.
		configuration_ = configuration;
		certificateChain_ = certificateChain;
		signingKey_ = signingKey;
		user_ = user;
	}

	/**
	 * Provide password information to be sent with update requests.
	 * @param userId
	 * @param sharedSecret
	 * @param includeUserId
	 */
	public void setPasswordInfo( String userId, SecureStringBuffer sharedSecret, boolean includeUserId )
	{
		// These values are only read when a request is built, so changing them affects later
		// update calls and not earlier ones.
		userId_ = userId;
		sharedSecret_ = sharedSecret;
		includeUserId_ = includeUserId;
	}

	/**
	 * Replace the roaming profile managed by the Roaming Server with the given data.
	 * @param data
	 * @throws RoamingException
	 * @throws IOException
	 */
	public void update( byte[] data ) throws RoamingException, IOException
	{
		CombinedUpdateRegReq request = new CombinedUpdateRegReq();
		request.setFileEncKeyType( configuration_.getAlgorithm() );

		EntrustFileDesc fileDesc = new EntrustFileDesc();
		// The profile bytes are re-encoded from the platform default encoding to ISO-8859-1 before
		// being wrapped, via toIso8859Bytes.
		fileDesc.setContent( new OCTET_STRING( toIso8859Bytes( data ) ) );
		fileDesc.setFileOperation(EntrustFileOperation.REPLACE );
		fileDesc.setFileType(EntrustFileContentType.entrustRoamingProfile );

		EntrustFiles files = new EntrustFiles();
		files.addFile( fileDesc );
		request.setFiles( files );

		// A new token is computed on every call. It is derived from the current userId_ and
		// secret, so both should be set together through setPasswordInfo.
		if( sharedSecret_ != null ) {
			ByteArray token = SpekeHandshake.createToken( userId_, sharedSecret_ );
			request.setSharedSecret( new OCTET_STRING( token.getArray() ) );
		}
		if( includeUserId_ ) {
			request.setUserId( new BMPString( userId_ ) );
		}

		sendRequest( request );
	}

    /**
     * Send the given files to the Roaming Server in an update request.
     * @param files
     * @throws RoamingException
     * @throws IOException
     */
	public void update( EntrustFiles files) throws RoamingException, IOException
	{
		// The caller's files are sent unchanged; only the key type and the optional password
		// fields are added.
		CombinedUpdateRegReq request = new CombinedUpdateRegReq();
		request.setFileEncKeyType( configuration_.getAlgorithm() );
		request.setFiles( files );

		if( sharedSecret_ != null ) {
			ByteArray token = SpekeHandshake.createToken( userId_, sharedSecret_ );
			request.setSharedSecret( new OCTET_STRING( token.getArray() ) );
		}
		if( includeUserId_ ) {
			request.setUserId( new BMPString( userId_ ) );
		}

		sendRequest( request );

	}

	/**
	 * Encodes the request before connecting, so an encoding failure never opens a socket. It then
	 * sends message pair 4/9, requires a 4/10 reply and decodes that reply as a RoamResult.
	 */
	private void sendRequest( CombinedUpdateRegReq request ) throws RoamingException, IOException {
		try {
			byte[] requestData = DerCoder.encode( request.toASN1Object() );

			RoamingConnection connection = null;
			try {
				SSLSocket socket = connect();
				connection = new RoamingConnection( socket );

				// The connection is closed in the finally block whether sending, receiving or
				// decoding fails.
				connection.sendMessage( 4, 9, requestData );

				RoamingMessage response = connection.receiveExpected( 4, 10 );

				ByteArrayInputStream bis = new ByteArrayInputStream( response.getBody() );
				DerInputStream dis = new DerInputStream( bis );
				RoamResult result = null;
				try {
					result = new RoamResult(dis);
				} catch (CodingException e) {
					throw new RoamingException( "Failed decoding response from Roaming Server", e );
				}
				// A nonzero result code is turned into an exception text that joins the server's
				// message, its error code and its result string.
				if( result.getResultCode() != 0 ) {
					throw new RoamingException(result.getResultMessage() + " error code " + result.getErrorCode() + " " + result.getResultString());
				}

			} finally {
				if( connection != null ) {
					connection.close();
				}
			}
		} catch( IOException ioe ) {
			throw ioe;
		}
	}


    /**
     * Checks only the leaf certificate (index 0). It re-parses the encoding as an IAIK certificate
     * to read the extended key usage. It never returns false: every failure is signalled by
     * throwing, so a normal return always yields true.
     */
    private static boolean isValidServerCertificate( java.security.cert.Certificate[] certificateChain ) throws RoamingException, CertificateException, CertificateEncodingException
	{
		if (certificateChain == null || certificateChain.length < 1) {
			throw new RoamingException("Could not get Roaming Server's certificate");
		}
		try {
			byte[] encodedCert = certificateChain[0].getEncoded();
			X509Certificate bcx509cert = new X509Certificate( encodedCert);
			// A missing extension leaves foundRoamingOid false, which leads to rejection below.
			ExtendedKeyUsage extUsage = (ExtendedKeyUsage)bcx509cert.getExtension( ExtendedKeyUsage.oid );
			boolean foundRoamingOid = false;
			if( extUsage != null ) {
				ObjectID[] keyPurposes = extUsage.getKeyPurposeIDs();
				for( int i = 0; i < keyPurposes.length; i ++ ) {
					if( keyPurposes[ i ].equals( roamingServerPurposeId ) ) {
						foundRoamingOid = true;
						break;
					}
				}
			}

			if( ! foundRoamingOid ) {
				throw new RoamingException( "Roaming Server's certificate is not valid for running a Roaming Server." );
			}
		} catch( X509ExtensionInitException e ) {
			throw new RoamingException( "Could not validate Roaming Server's certificate", e );
		} catch (ClassCastException e) {
			throw new RoamingException( "Could not validate Roaming Server's certificate", e );
		}
		return true;
	}


    /**
     * Builds a TLS client socket that authenticates with certificateChain_ and signingKey_. It
     * completes the handshake, then requires the roaming key purpose in the server certificate
     * before returning the socket.
     */
    private SSLSocket connect() throws RoamingException, IOException
    {
        SSLSocket socket = null;
        try {
            SSLContext sslContext = JSSEUtils.getSSLContext();
            JSSEX509KeyManager keyMgr = new JSSEX509KeyManager( certificateChain_, signingKey_ );
            X509TrustManager trustMgr = null;
            // A logged-in user verifies the server through its own trust setup. Otherwise a
            // CertVerifier rooted at the last chain entry is used, so the chain must not be empty
            // on that path.
            if( user_.isLoggedIn() ) {
                trustMgr = new JSSEX509TrustManager( user_ );
            } else {
                // Verify the server against the last certificate of the chain
                X509Certificate rootCert = certificateChain_[certificateChain_.length-1];
                CertVerifier certVerifier = new CertVerifier(rootCert, user_.getDirectory(), user_.getClientSettings());
                trustMgr = new JSSEX509TrustManager( certVerifier );
            }
            sslContext.init( new X509KeyManager[] { keyMgr }, new X509TrustManager[] { trustMgr },
                    Entrust.getDefaultSecureRandomInstance());

            // Connects to the SSL port; getServerVersion uses a different, plain port.
            socket = (SSLSocket)sslContext.getSocketFactory().createSocket( configuration_.getRoamingServerIP(), configuration_.getRoamingSSLPort() );

            // A 60-second read timeout is set before the handshake, so a stalled handshake or
            // reply fails instead of blocking indefinitely.
            socket.setSoTimeout( 60000 );
            socket.startHandshake();

            // Peer certificates are only available after startHandshake has completed.
            java.security.cert.Certificate[] serverCertChain = socket.getSession().getPeerCertificates();
            if( ! isValidServerCertificate(serverCertChain) ) {
                throw new RoamingException( "Roaming Server's certificate is not valid for running a Roaming Server.");
            }
            return socket;

        } catch( Exception e ) {
            try {
                if( socket != null ) {
                    socket.close();
                }
            } catch( IOException ioe ) {
                /* Ignored; the original exception is rethrown below */
            }

            throw new RoamingException( e.getMessage(), e );
        }
    }


    /**
     * Deregister the specified endpoint with the Roaming Server.
     */
    public void deregister( String endpoint ) throws RoamingException, IOException
    {
        try
        {
            BMPString bmpEndpoint = new BMPString( endpoint );
            ASN1 requestBody = null;
            try {
                requestBody = new ASN1( bmpEndpoint );
            } catch (CodingException e) {
                throw new RoamingException( "Failed creating request message. " + e.getMessage());
            }
            byte[] requestBodyData = requestBody.toByteArray();
            SSLSocket socket = connect();
            RoamingConnection roamConn = new RoamingConnection( socket );

            RoamingMessage respMsg = null;
            try {
                roamConn.sendMessage( 2, 5, requestBodyData );

                respMsg = roamConn.receiveExpected( 2, 6 );
            }
            finally {
                // The connection is closed before the reply is decoded, because the reply body has
                // already been read into respMsg.
                roamConn.close();
            }

            ByteArrayInputStream bis = new ByteArrayInputStream( respMsg.getBody() );
            DerInputStream dis = new DerInputStream( bis );
            RoamResult result = null;
            try {
                result = new RoamResult(dis);
            } catch (CodingException e) {
                throw new RoamingException( "Failed decoding response. " + e.getMessage());
            }

            if( result.getResultCode() != 0 ) {
                throw new RoamingException( result.getResultMessage() + " error code " +
                        result.getErrorCode() + " " + result.getResultString() );
            }
        } catch( IOException ioe ) {
            throw ioe;
        }
    }


	/**
	 * Wraps the update request in a SEQUENCE whose first element is the server name as UTF8String
	 * and sends it as pair 5/11, expecting 5/12. Unlike update(...), it never adds a shared secret
	 * or user id.
	 */
	void updateNamedFiles( String serverName, EntrustFiles files) throws RoamingException, IOException
	{
        try
        {
            SEQUENCE combinedRequest = new SEQUENCE();
            combinedRequest.addComponent( new UTF8String( serverName ) );
            CombinedUpdateRegReq request = new CombinedUpdateRegReq();
            request.setFileEncKeyType( configuration_.getAlgorithm() );
            request.setFiles( files );
            combinedRequest.addComponent( request.toASN1Object() );
            // Encoding happens before connect(), so bad input fails without any network traffic.
            byte[] requestData = DerCoder.encode( combinedRequest );
            SSLSocket socket = connect();
            RoamingConnection connection = new RoamingConnection( socket );

            RoamingMessage response = null;
            try {
                connection.sendMessage( 5, 11, requestData );

                response = connection.receiveExpected( 5, 12 );
            }
            finally {
                connection.close();
            }

            ByteArrayInputStream bis = new ByteArrayInputStream( response.getBody() );
            DerInputStream dis = new DerInputStream( bis );
            RoamResult result = null;
            try {
                result = new RoamResult(dis);
            } catch (CodingException e) {
                throw new RoamingException( "Failed decoding response.", e );
            }
            if( result.getResultCode() != 0 ) {
                throw new RoamingException(result.getResultMessage() + " error code " + result.getErrorCode() + " " + result.getResultString());
            }
        } catch( IOException ioe ) {
            throw ioe;
        }
	}

	/**
	 * Send a version request to the roaming server over a plain socket and return the server signature.
	 */
	public byte[] getServerVersion( String endpoint ) throws RoamingException, IOException {
        BMPString bmpEndpoint = new BMPString( endpoint );
        ASN1 requestBody = null;
        try {
            requestBody = new ASN1( bmpEndpoint );
        } catch (CodingException e) {
            throw new RoamingException( "Failed creating request message. " + e.getMessage());
        }
        byte[] requestBodyData = requestBody.toByteArray();
	    Socket socket = new Socket( configuration_.getRoamingServerIP(), configuration_.getRoamingServerPort() );
        RoamingConnection roamConn = new RoamingConnection( socket );

        RoamingMessage respMsg = null;
        try {
            roamConn.sendMessage( 3, 7, requestBodyData );
            respMsg = roamConn.receiveExpected( 3, 8 );
        } finally {
            roamConn.close();
        }

        // respMsg is non-null here, because receiveExpected either returned or threw before the
        // finally block ran.
        return respMsg.getHeader().toByteArray();
	}

	void setName( String name ) {
		name_ = name;
	}

	/**
	 * Decodes the bytes with the platform encoding and re-encodes them as ISO-8859-1. For example,
	 * on a UTF-8 platform the bytes C3 A9 (é) become the single byte E9. Characters outside
	 * Latin-1 are replaced with '?' by String.getBytes.
	 */
	static byte[] toIso8859Bytes( byte[] bytes) throws RoamingException {
	    try {
            String data = new String( bytes, System.getProperty("file.encoding"));
            return data.getBytes( Util.ISO8859_1);
        } catch (UnsupportedEncodingException e) {
            // Raised if the platform encoding name or the ISO-8859-1 name is not supported by the
            // runtime.
            throw new RoamingException( "Failed to get ISO8859-1 encoded bytes", e);
        }
	}

}
