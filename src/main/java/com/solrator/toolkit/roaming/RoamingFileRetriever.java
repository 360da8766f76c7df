package com.solrator.toolkit.roaming;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.spec.IvParameterSpec;

/**
 * Fetches a roaming user's files from the Roaming Server with a SPEKE login (operation 1), over
 * the server's plain port or through the SM proxy when the configuration names one:
 *
 * <pre>
 * 1/1 client: SEQUENCE { userId BMPString, publicValue OCTET STRING }
 * 1/2 server: RoamResult, SEQUENCE { publicValue OCTET STRING, serverProof OCTET STRING }
 * 1/3 client: OCTET STRING clientProof                 (encrypted)
 * 1/4 server: RoamResult, EntrustFiles                 (encrypted)
 * </pre>
 *
 * The SPEKE base is the token of user ID and password (SpekeHandshake.createToken), which the
 * server keeps from registration, so both sides agree on a secret only with the right password.
 * The proofs are SHA-1 over a label byte (1 for the client, 2 for the server) and the shared
 * secret; a server proof that doesn't match means the password is wrong. Once the server's header
 * shows the encrypted protocol, the bodies are encrypted with the configured profile algorithm
 * under a key derived from the shared secret (X9.63, SHA-1).
 */
public class RoamingFileRetriever {

    /**
     * Message types 1 to 4 follow the order of the exchange in the class comment, and all belong
     * to operation 1.
     */
    private static final int OPERATION_RETRIEVE = 1;
    private static final int SPEKE_REQUEST = 1;
    private static final int SPEKE_REPLY = 2;
    private static final int FILES_REQUEST = 3;
    private static final int FILES_REPLY = 4;
    private static final byte CLIENT_PROOF = 1;
    private static final byte SERVER_PROOF = 2;

    private final String userName;
    private final RoamingConfiguration configuration;

    public RoamingFileRetriever(String userName, RoamingConfiguration configuration) {
        this.userName = userName;
        this.configuration = configuration;
    }

    /**
     * Logs in to the Roaming Server with the password and returns the user's files.
     *
     * @exception UserBadPasswordException if the server's proof shows the password is wrong
     * @exception RoamingException if the server can't be reached or refuses the request
     */
    public EntrustFiles retrieveFiles(SecureStringBuffer password) throws RoamingException, UserBadPasswordException {
        SpekeHandshake handshake = new SpekeHandshake();
        EncryptedRoamingConnection connection = null;
        try {
            connection = connect();

            // The SPEKE base is the token, not the bare password, so it must be built the same way
            // the server built it at registration.
            ByteArray token = SpekeHandshake.createToken(userName, password);
            ByteArray publicValue = handshake.generatePublicValue(token);
            // Only the public value is needed from here on, so the token is wiped at once.
            token.wipe();
            SEQUENCE request = new SEQUENCE();
            request.addComponent(new BMPString(userName));
            request.addComponent(new OCTET_STRING(publicValue.getArray()));
            connection.sendMessage(OPERATION_RETRIEVE, SPEKE_REQUEST, DerCoder.encode(request));

            DerInputStream reply = readReply(connection, SPEKE_REPLY);
            ASN1Object values = DerCoder.decode(reply);
            // The reply must hold exactly publicValue and serverProof; anything else aborts before
            // key agreement.
            if (!values.isA(ASN.SEQUENCE) || values.countComponents() != 2) {
                throw new RoamingException("Invalid reply from Roaming Server");
            }
            byte[] serverValue = octets(values.getComponentAt(0));
            byte[] serverProof = octets(values.getComponentAt(1));
            // the public values are a type byte followed by the number
            handshake.agreeKey(Arrays.copyOfRange(serverValue, 1, serverValue.length), configuration.getKeyLength());
            byte[] secret = handshake.getSharedSecret().getArray();
            // The server proof is checked before anything else is sent, so a wrong password ends
            // the exchange before the client proof goes out.
            if (!MessageDigest.isEqual(serverProof, proof(SERVER_PROOF, secret))) {
                throw new UserBadPasswordException("Incorrect Password!");
            }

            // The cipher is set after the server proof passes and before message 1/3, so the
            // client proof and the files reply travel encrypted. MODE_NONE leaves them plain.
            if (connection.getMode() == RoamingConnection.MODE_ENCRYPTED) {
                AlgorithmID algorithm = configuration.getAlgorithm();
                connection.setCipher(algorithm.getCipherInstance(),
                        handshake.deriveSecretKey(algorithm.getRawImplementationName()), parameters(algorithm));
            } else if (connection.getMode() != RoamingConnection.MODE_NONE) {
                throw new RoamingException("Unknown protocol version of the Roaming Server");
            }
            connection.sendMessage(OPERATION_RETRIEVE, FILES_REQUEST,
                    DerCoder.encode(new OCTET_STRING(proof(CLIENT_PROOF, secret))));
            // Both proofs are computed by now, so the secret is not needed past this point.
            Arrays.fill(secret, (byte) 0);

            reply = readReply(connection, FILES_REPLY);
            EntrustFiles files = new EntrustFiles();
            files.decode(DerCoder.decode(reply));
            return files;
        } catch (IOException e) {
            throw new RoamingException("Could not retrieve files from the Roaming Server: " + e.getMessage(), e);
        } catch (CodingException e) {
            throw new RoamingException("Failed decoding response from Roaming Server", e);
        } catch (GeneralSecurityException e) {
            throw new RoamingException("Could not agree on a key with the Roaming Server", e);
        } finally {
            // The connection is null when connect() itself failed.
            if (connection != null) {
                connection.close();
            }
            // This runs on every path, including a wrong password.
            handshake.reset();
        }
    }

    /**
     * Opens the plain connection to the Roaming Server, or to the SM proxy if one is configured.
     */
    private EncryptedRoamingConnection connect() throws IOException {
        URL proxy = configuration.getSMRoamingProxyURL();
        Socket socket;
        EncryptedRoamingConnection connection;
        if (proxy != null) {
            // A URL with no explicit port reports -1, so the scheme's default is used instead, for
            // example 80 for http.
            socket = new Socket(proxy.getHost(), proxy.getPort() != -1 ? proxy.getPort() : proxy.getDefaultPort());
            connection = new ProxiedRoamingConnection(socket, new Date().getTime());
        } else {
            socket = new Socket(configuration.getRoamingServerIP(), configuration.getRoamingServerPort());
            connection = new EncryptedRoamingConnection(socket);
        }
        // as for the updater's connection: reads fail after 60 s instead of blocking
        socket.setSoTimeout(60000);
        return connection;
    }

    /**
     * Receives the reply and reads its RoamResult; the stream is left at the rest of the body.
     */
    private static DerInputStream readReply(RoamingConnection connection, int messageType)
            throws RoamingException, IOException, CodingException {
        RoamingMessage message = connection.receiveExpected(OPERATION_RETRIEVE, messageType);
        DerInputStream body = new DerInputStream(new ByteArrayInputStream(message.getBody()));
        RoamResult result = new RoamResult(body);
        // Any non-zero result code aborts, and resultString is empty when the server left it out.
        if (result.getResultCode() != 0) {
            throw new RoamingException(result.getResultMessage() + " error code " + result.getErrorCode() + " "
                    + result.getResultString());
        }
        return body;
    }

    private static byte[] octets(ASN1Object object) throws RoamingException, IOException {
        // A wrong type is reported as an invalid reply rather than as a decoding error.
        if (!object.isA(ASN.OCTET_STRING)) {
            throw new RoamingException("Invalid reply from Roaming Server");
        }
        return ((OCTET_STRING) object).getWholeValue();
    }

    /**
     * The cipher parameters of the algorithm; a bare OCTET STRING (the IV the configuration gives
     * DES-EDE3 and IDEA) is taken as the IV.
     */
    private static AlgorithmParameters parameters(AlgorithmID algorithm) throws GeneralSecurityException, IOException {
        ASN1Object parameter = algorithm.getParameter();
        // With no parameter, or with one that is not an OCTET STRING, the library builds the
        // parameters from the AlgorithmID.
        if (parameter == null || !parameter.isA(ASN.OCTET_STRING)) {
            return algorithm.getAlgorithmParameters();
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm.getRawImplementationName());
        parameters.init(new IvParameterSpec(((OCTET_STRING) parameter).getWholeValue()));
        return parameters;
    }

    /**
     * This is SHA-1 over the label byte and then the secret, always 20 bytes. The label keeps the
     * two proofs distinct for the same secret.
     */
    private static byte[] proof(byte label, byte[] secret) throws GeneralSecurityException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(label);
        return sha1.digest(secret);
    }
}
