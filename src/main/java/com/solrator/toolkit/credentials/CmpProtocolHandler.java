package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.ErrorMsgContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertPolicy;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.crmf.PKMACValue;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.PasswordBasedMacParameterSpec;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;
import com.solrator.toolkit.x509.policies.EntrustSigConfig;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Exchanges PKIX-CMP messages with the CA over a ManagerTransport: builds the headers, protects
 * requests (a password-based MAC keyed by the authorization code, with the reference number as
 * sender key id, or the user's signature), sends them, checks the replies (type, transaction,
 * nonces, protection) and reads the user's information out of a general response.
 * <p>
 * The general message asks for the user's certificate type (EntrustCertPolicy) and state
 * (EntrustEventInfo); in mode 7 it also asks for the CA's capabilities (EntrustCapabilityList).
 * The general response names the user in its recipient field.
 */
class CmpProtocolHandler {

    static TraceLog traceLog =
        TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.CmpProtocolHandler", "CmpProtocolHandler");

    /** The password-based MAC's one-way function, MAC and iteration count for new requests. */
    private static final ObjectID HMAC_SHA256 = new ObjectID("1.2.840.113549.2.9", "hmacWithSHA256");
    /**
     * The one-way function is applied this many times to secret plus salt to make the MAC key.
     */
    private static final int PBM_ITERATIONS = 1000;

    /** The protocol mode of the general message: 6, or 7 which also asks for the capabilities. */
    int mode = 6;

    /** The connection to the CA. */
    ManagerTransport session;

    /** The user's name, as the CA's general response gives it. */
    Name userDN;

    /** The PKIX-CMP protocol version: CMPCredentialReader.PKIX5Version (cmp2000) or PKIX4Version. */
    int protocolVersion = CMPCredentialReader.PKIX5Version;

    /** The transaction id of the exchange under way. */
    byte[] transactionID;

    /** The sender nonce of the last request, which the reply must echo. */
    byte[] lastSenderNonce;

    /** The sender nonce of the last reply, which the next request echoes. */
    byte[] recipNonce;

    /** The CA's name, as the CA's general response gives it. */
    Name caName;

    /** The CA's certificate, once known. */
    X509Certificate caCertificate;

    /** Checks the CA's certificate for signed exchanges, or null. */
    ValidationInfo validationInfo;

    /** The signature algorithms to protect signed requests with, or null for the defaults. */
    private List<EntrustSigConfig> defaultProtocolSigningAlgs;

    private EntrustCertTypeSettings certTypeSettings;

    private EntrustEventInfo eventInfo;

    private EntrustCapabilityList capabilityList;

    private ClientSettings clientSettings;

    /** Whether a transport session is open. */
    private boolean inSession;

    /** The reply read by send, which receive returns. */
    private PKIMessage reply;

    CmpProtocolHandler(ManagerTransport transport) {
        this.session = transport;
    }

    // ------------------------------------------------------------------ general messages

    /**
     * Asks for the user's information with a general message protected by a password-based MAC:
     * the reference number is the sender key id, the authorization code the MAC's secret.
     */
    void authenticate(SecureStringBuffer referenceNumber, SecureStringBuffer authCode) throws EntrustPKIXCMPException {
        if (referenceNumber == null || authCode == null) {
            throw new IllegalArgumentException("The reference number and the authorization code are required");
        }
        try {
            // Each general message starts a new transaction, and its first request carries no
            // recipient nonce.
            transactionID = randomBytes(16);
            recipNonce = null;
            PKIHeader header = createHeader(referenceNumber, null, null, null, null);
            PKIMessage request = new PKIMessage(header, new PKIBody(PKIBody.genm, generalInfoRequest()));
            // The secret is wiped in the finally block below, also when sending or checking fails.
            byte[] secret = authCode.toUSASCIIByteArray();
            try {
                // The MAC covers the whole header, so it is computed only after the header is
                // complete. Any later change to the header or body would invalidate it.
                request.setProtection(computeMac(protectedPart(request), secret, header.getProtectionAlg()));
                PKIMessage response = sendMessage(request);
                verifyResponse(request, response, authCode, null);
                readGeneralResponse(response);
            } finally {
                SecureUtils.wipe(secret);
            }
        } finally {
            // The session is closed whatever the outcome, so the next request opens a new one.
            endSession();
        }
    }

    /**
     * Asks for the user's information with a general message signed with the user's key; the
     * reply must be signed by the CA.
     *
     * @param verifier checks the CA's certificate: it must be the verifier's root of trust or be
     *            signed by it
     * @param event the event identifier to send, or null
     */
    void submit(PrivateKey signingKey, X509Certificate certificate, ValidationInfo verifier, Name userName,
                Principal caName, EntrustEventIdentifier event) throws EntrustPKIXCMPException {
        try {
            transactionID = randomBytes(16);
            recipNonce = null;
            // A CA principal that is not a Name is ignored. createHeader then falls back to the CA
            // certificate's subject, then to caName.
            Name ca = caName instanceof Name ? (Name) caName : null;
            PKIHeader header = createHeader(null, signingKey, certificate, ca, userName);
            if (event != null) {
                header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, event.toASN1Object()));
            }
            PKIMessage request = new PKIMessage(header, new PKIBody(PKIBody.genm, generalInfoRequest()));
            // Extra certificates are outside the protected part, so adding this before or after
            // signing gives the same signature.
            request.addExtraCert(certificate);
            signMessage(request, signingKey);
            PKIMessage response = sendMessage(request);
            // The CA's certificate must be known before verifyResponse checks the signature; once
            // found, it is kept for later exchanges.
            if (caCertificate == null) {
                caCertificate = findCaCertificate(response, ca, verifier);
            }
            verifyResponse(request, response, null, verifier);
            readGeneralResponse(response);
        } finally {
            endSession();
        }
    }

    private InfoTypeAndValue[] generalInfoRequest() {
        if (mode == 7) {
            return new InfoTypeAndValue[] { new InfoTypeAndValue(EntrustCertPolicy.oid),
                new InfoTypeAndValue(EntrustEventInfo.oid), new InfoTypeAndValue(EntrustCapabilityList.oid) };
        }
        return new InfoTypeAndValue[] { new InfoTypeAndValue(EntrustCertPolicy.oid), new InfoTypeAndValue(EntrustEventInfo.oid) };
    }

    private void readGeneralResponse(PKIMessage response) throws EntrustPKIXCMPException {
        GeneralName recipient = response.getHeader().getRecipient();
        // Only a non-empty directory name replaces the user's name; otherwise the earlier value is
        // kept. The same rule applies to the CA's name below.
        if (recipient != null && recipient.getType() == GeneralName.directoryName
                && !((Name) recipient.getName()).isEmpty()) {
            userDN = (Name) recipient.getName();
        }
        GeneralName sender = response.getHeader().getSender();
        if (sender != null && sender.getType() == GeneralName.directoryName && !((Name) sender.getName()).isEmpty()) {
            caName = (Name) sender.getName();
        }
        // The cast relies on verifyResponse having already required a genp body.
        InfoTypeAndValue[] infos = (InfoTypeAndValue[]) response.getBody().getValue();
        try {
            for (InfoTypeAndValue info : infos) {
                // Entries without a value and entries of other types are skipped.
                if (info.getValue() == null) {
                    continue;
                }
                if (info.getType().equals(EntrustCertPolicy.oid)) {
                    certTypeSettings = new EntrustCertTypeSettings(new EntrustCertPolicy(info.getValue()).getCertPolicy());
                } else if (info.getType().equals(EntrustEventInfo.oid)) {
                    eventInfo = new EntrustEventInfo(info.getValue());
                } else if (info.getType().equals(EntrustCapabilityList.oid)) {
                    capabilityList = new EntrustCapabilityList(info.getValue());
                }
            }
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("The general response of the CA cannot be read", e);
        }
        // The certificate type and state are required; the capability list is optional, even in
        // mode 7.
        if (certTypeSettings == null || eventInfo == null) {
            throw new EntrustPKIXCMPException("The general response of the CA does not give the user's certificate type and state");
        }
        // Client settings are set only after a complete read, so a non-null value means a general
        // response was accepted.
        clientSettings = new ClientSettings();
    }

    // ------------------------------------------------------------------ what the CA told

    /**
     * The user's client settings; null until a general response was read.
     */
    ClientSettings getClientSettings() {
        return clientSettings;
    }

    EntrustState getUserState() {
        return eventInfo == null ? null : eventInfo.getState();
    }

    EntrustCertTypeSettings getCertTypeSettings() {
        return certTypeSettings;
    }

    EntrustCapabilityList getEntrustCapabilityList() {
        return capabilityList;
    }

    EntrustEventInfo getEventInfo() {
        return eventInfo;
    }

    void setDefaultProtocolSigningAlgs(List<EntrustSigConfig> algorithms) {
        this.defaultProtocolSigningAlgs = algorithms;
    }

    List<EntrustSigConfig> getDefaultProtocolSigningAlgs() {
        return defaultProtocolSigningAlgs;
    }

    void setValidationInfo(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
    }

    void initializeProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    // ------------------------------------------------------------------ messages

    /**
     * Sends a message and keeps the reply for {@link #receive()}.
     */
    void send(PKIMessage msg) throws EntrustPKIXCMPException {
        reply = sendMessage(msg);
    }

    /**
     * The reply to the last message sent.
     */
    PKIMessage receive() throws EntrustPKIXCMPException {
        // Each reply can be received only once; a second call throws until another message is
        // sent.
        if (reply == null) {
            throw new EntrustPKIXCMPException("No message has been sent, so there is no reply to receive");
        }
        PKIMessage r = reply;
        reply = null;
        return r;
    }

    /**
     * Sends a message in the current transport session (opening one if none is open) and returns
     * the CA's reply.
     */
    PKIMessage sendMessage(PKIMessage message) throws EntrustPKIXCMPException {
        byte[] response;
        try {
            // The session opens lazily on the first message and stays open until endSession, so a
            // multi-message exchange shares one connection.
            if (!inSession) {
                session.beginNewSession();
                inSession = true;
            }
            OutputStream out = session.getOutputStream();
            if (out == null) {
                throw new EntrustPKIXCMPException("Cannot reach the CA at " + session.getAddress());
            }
            out.write(DerCoder.encode(message.toASN1Object()));
            response = session.readPKIXCMPResponse(true);
        } catch (EntrustPKIXCMPException e) {
            // Our own exceptions pass through unwrapped; only other failures are wrapped with the
            // CA's address.
            throw e;
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Cannot exchange messages with the CA at " + session.getAddress(), e);
        }
        if (response == null) {
            throw new EntrustPKIXCMPException("The CA at " + session.getAddress() + " did not reply");
        }
        try {
            return new PKIMessage(DerCoder.decode(response));
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("The reply of the CA is not a PKIX-CMP message", e);
        }
    }

    /**
     * Continues the exchange another handler has under way: its transaction id, nonces, open
     * transport session, protocol version and what it knows of the CA and the user.
     */
    void continueExchange(CmpProtocolHandler other) {
        // The CA's general-response data (settings, state, capabilities) and any unreceived reply
        // are not copied.
        this.session = other.session;
        this.mode = other.mode;
        this.protocolVersion = other.protocolVersion;
        this.transactionID = other.transactionID;
        this.lastSenderNonce = other.lastSenderNonce;
        this.recipNonce = other.recipNonce;
        this.userDN = other.userDN;
        this.caName = other.caName;
        this.caCertificate = other.caCertificate;
        this.validationInfo = other.validationInfo;
        this.defaultProtocolSigningAlgs = other.defaultProtocolSigningAlgs;
        this.inSession = other.inSession;
        // The session now belongs to this handler alone. The other handler's endSession or reset
        // no longer closes it.
        other.inSession = false;
    }

    /**
     * Ends the transport session, if one is open.
     */
    void endSession() {
        if (inSession) {
            inSession = false;
            session.endSession();
        }
    }

    /**
     * A new header for a request of the transaction under way, with a fresh sender nonce and the
     * last reply's nonce as recipient nonce.
     *
     * @param referenceNumber for a request protected by a password-based MAC: the sender key id;
     *            else null
     * @param key for a signed request: the signing key (its certificate may be null); else null
     * @param recipientName the CA's name, or null
     * @param senderName the user's name, or null
     */
    PKIHeader createHeader(SecureStringBuffer referenceNumber, PrivateKey key, X509Certificate certificate,
                           Name recipientName, Name senderName) throws EntrustPKIXCMPException {
        // Recipient order: the given name, the CA certificate's subject, the CA's name from the
        // general response, else an empty Name.
        Name recipient = recipientName;
        if (recipient == null && caCertificate != null) {
            recipient = (Name) caCertificate.getSubjectDN();
        }
        if (recipient == null) {
            recipient = caName;
        }
        // Sender order: the given name, the user's name from the general response, the
        // certificate's subject, else an empty Name.
        Name sender = senderName != null ? senderName : userDN;
        if (sender == null && certificate != null) {
            sender = (Name) certificate.getSubjectDN();
        }
        PKIHeader header = new PKIHeader(new GeneralName(GeneralName.directoryName, sender == null ? new Name() : sender),
                                         new GeneralName(GeneralName.directoryName, recipient == null ? new Name() : recipient));
        // cmp2000 (PKIX5Version or later) is protocol version 2; anything older is version 1.
        header.setPvno(protocolVersion >= CMPCredentialReader.PKIX5Version ? 2 : 1);
        header.setMessageTime(new java.util.Date());
        // The transaction id is reused by every request of the transaction and created only when
        // none is under way.
        if (transactionID == null) {
            transactionID = randomBytes(16);
        }
        header.setTransactionID(transactionID);
        header.setSenderNonce(createSenderNonce());
        // The first request of a transaction has no recipient nonce. Later ones echo the sender
        // nonce of the last accepted reply.
        if (recipNonce != null) {
            header.setRecipNonce(recipNonce);
        }
        // A reference number takes precedence over a key. With neither, the header names no
        // protection algorithm.
        if (referenceNumber != null) {
            header.setSenderKID(referenceNumber.toUTF8ByteArray());
            // Each header gets a fresh salt, so the MAC key differs from one request to the next.
            header.setProtectionAlg(newPasswordBasedMacAlgorithm());
        } else if (key != null) {
            header.setProtectionAlg(signatureAlgorithm(key));
        }
        return header;
    }

    /**
     * A fresh sender nonce, remembered as the one the reply must echo.
     */
    byte[] createSenderNonce() {
        lastSenderNonce = randomBytes(16);
        return lastSenderNonce;
    }

    /**
     * The password-based MAC of data keyed by secret (see {@link #createPasswordBasedMac}).
     */
    byte[] computeMac(byte[] data, byte[] secret, AlgorithmID algorithm) throws EntrustPKIXCMPException {
        return createPasswordBasedMac(data, secret, algorithm);
    }

    /**
     * Signs the message (header and body) with the key and the header's protection algorithm.
     */
    void signMessage(PKIMessage message, PrivateKey key) throws EntrustPKIXCMPException {
        try {
            // The algorithm comes from the header, so the header must have been built with this
            // key.
            AlgorithmID algorithm = message.getHeader().getProtectionAlg();
            Signature signature = algorithm.getSignatureInstance();
            algorithm.initSignatureSign(signature, key);
            signature.update(protectedPart(message));
            message.setProtection(signature.sign());
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to sign the PKIX-CMP message", e);
        }
    }

    /**
     * Checks a reply: an error message is reported as the CA's refusal; otherwise the reply must
     * be of the type that answers the request, carry the request's transaction id and echo its
     * nonce, and be protected with a password-based MAC keyed by authCode, or (without authCode)
     * signed by the CA.
     */
    void verifyResponse(PKIMessage request, PKIMessage response, SecureStringBuffer authCode, ValidationInfo verifier)
            throws EntrustPKIXCMPException {
        PKIHeader header = response.getHeader();
        // Errors are checked first because an error body is never the expected reply type and
        // would otherwise be reported as a type mismatch.
        if (response.getBody().getType() == PKIBody.error) {
            ErrorMsgContent error = (ErrorMsgContent) response.getBody().getValue();
            throw new EntrustPKIXCMPException("The CA refused the request: " + error.toMessageString());
        }
        int expected = expectedReply(request.getBody().getType());
        if (response.getBody().getType() != expected) {
            throw new EntrustPKIXCMPException("The CA answered a '" + PKIBody.typeName[request.getBody().getType()]
                + "' request with a '" + typeName(response.getBody().getType()) + "' message; '"
                + PKIBody.typeName[expected] + "' was expected");
        }
        if (!Arrays.equals(header.getTransactionID(), request.getHeader().getTransactionID())) {
            throw new EntrustPKIXCMPException("The reply of the CA belongs to another transaction");
        }
        // The request's sender nonce is the one createSenderNonce stored in lastSenderNonce.
        if (!Arrays.equals(header.getRecipNonce(), request.getHeader().getSenderNonce())) {
            throw new EntrustPKIXCMPException("The reply of the CA does not answer the request (recipient nonce mismatch)");
        }
        if (response.getProtection() == null || header.getProtectionAlg() == null) {
            throw new EntrustPKIXCMPException("The reply of the CA is not protected");
        }
        if (authCode != null) {
            if (!isMacProtected(header)) {
                throw new EntrustPKIXCMPException("The reply of the CA is not protected with the password-based MAC");
            }
            byte[] secret = authCode.toUSASCIIByteArray();
            try {
                // The MAC is recomputed with the reply's own salt, one-way function and iteration
                // count, as named in its header.
                byte[] mac = computeMac(protectedPart(response), secret, header.getProtectionAlg());
                // MessageDigest.isEqual compares the whole arrays rather than stopping at the
                // first differing byte.
                if (!MessageDigest.isEqual(mac, response.getProtection())) {
                    throw new EntrustPKIXCMPException("The MAC of the CA's reply is not valid");
                }
            } finally {
                SecureUtils.wipe(secret);
            }
        } else {
            if (isMacProtected(header)) {
                throw new EntrustPKIXCMPException("The reply of the CA is MAC protected where a signature was expected");
            }
            if (caCertificate == null) {
                throw new EntrustPKIXCMPException("The CA's certificate is needed to verify its signed reply");
            }
            try {
                AlgorithmID algorithm = header.getProtectionAlg();
                Signature signature = algorithm.getSignatureInstance();
                algorithm.initSignatureVerify(signature, caCertificate.getPublicKey());
                signature.update(protectedPart(response));
                if (!signature.verify(response.getProtection())) {
                    throw new EntrustPKIXCMPException("The signature of the CA's reply is not valid");
                }
            } catch (EntrustPKIXCMPException e) {
                throw e;
            } catch (Exception e) {
                throw new EntrustPKIXCMPException("The signature of the CA's reply cannot be verified", e);
            }
        }
        // The nonce advances only after every check passes, so a rejected reply does not change
        // the next request's recipient nonce.
        recipNonce = header.getSenderNonce();
    }

    private static String typeName(int type) {
        // The reply's type comes from the CA and may be outside the name table.
        return type >= 0 && type < PKIBody.typeName.length ? PKIBody.typeName[type] : String.valueOf(type);
    }

    private static int expectedReply(int requestType) {
        switch (requestType) {
            case PKIBody.ir:
                return PKIBody.ip;
            case PKIBody.cr:
            case PKIBody.p10cr:
                return PKIBody.cp;
            case PKIBody.kur:
                return PKIBody.kup;
            case PKIBody.krr:
                return PKIBody.krp;
            case PKIBody.genm:
                return PKIBody.genp;
            case PKIBody.certconf:
                return PKIBody.conf;
            default:
                return -1;
        }
    }

    /**
     * The CA's certificate among a signed reply's extra certificates: the one named caName that is
     * the verifier's root of trust or is signed by it.
     */
    private static X509Certificate findCaCertificate(PKIMessage response, Name caName, ValidationInfo verifier)
            throws EntrustPKIXCMPException {
        // A trust root is required even when the CA's certificate turns out to be the root itself.
        X509Certificate root = verifier == null ? null : verifier.getRootOfTrust();
        if (root == null) {
            throw new EntrustPKIXCMPException("A trust root is needed to identify the CA");
        }
        // With no CA name, the root is taken as the CA's certificate.
        if (caName == null || root.getSubjectDN().equals(caName)) {
            return root;
        }
        X509Certificate[] extra = response.getExtraCerts();
        for (int i = 0; extra != null && i < extra.length; i++) {
            // The first extra certificate with the CA's name must verify under the root; if it
            // does not, the search ends with an error rather than trying later certificates.
            if (extra[i].getSubjectDN().equals(caName)) {
                try {
                    extra[i].verify(root.getPublicKey());
                    return extra[i];
                } catch (Exception e) {
                    throw new EntrustPKIXCMPException("The CA's certificate is not signed by the trust root", e);
                }
            }
        }
        throw new EntrustPKIXCMPException("The CA's certificate was not found");
    }

    /**
     * Reports the chain of messages of a failure to the trace log.
     */
    void reportErrorChain(String messageChain) {
        traceLog.trace("PKIX-CMP error: " + messageChain);
    }

    /**
     * Forgets the transaction under way and what the CA told, and ends the transport session.
     */
    void reset() {
        // The next createHeader starts a new transaction id and sends no recipient nonce.
        endSession();
        transactionID = null;
        lastSenderNonce = null;
        recipNonce = null;
        reply = null;
    }

    // ------------------------------------------------------------------ static helpers

    /**
     * The password-based MAC (RFC 4211, section 4.4) of data keyed by secret: the base key is the
     * one-way function of secret and salt applied iterationCount times, the MAC the one the
     * parameters name (HMAC) over data with that key.
     *
     * @param algorithm PasswordBasedMac with its PBMParameter
     */
    static byte[] createPasswordBasedMac(byte[] data, byte[] secret, AlgorithmID algorithm) throws EntrustPKIXCMPException {
        byte[] key = null;
        try {
            // Only the password-based MAC is accepted; any other protection algorithm is rejected
            // before its parameters are read.
            if (algorithm == null || !algorithm.getAlgorithm().equals(PKMACValue.passwordBasedMacOID)) {
                throw new EntrustPKIXCMPException("The protection algorithm is not the password-based MAC");
            }
            PasswordBasedMacParameterSpec params = new PasswordBasedMacParameterSpec(algorithm.getParameters());
            MessageDigest owf = params.getOwf().getMessageDigestInstance();
            byte[] salt = params.getSalt();
            // Example: an 8-byte secret and a 16-byte salt give a 24-byte first input. With
            // SHA-256, every iteration leaves 32 bytes, so 1000 iterations give a 32-byte HMAC
            // key. An iteration count of 0 keys the HMAC with secret plus salt directly.
            key = new byte[secret.length + salt.length];
            System.arraycopy(secret, 0, key, 0, secret.length);
            System.arraycopy(salt, 0, key, secret.length, salt.length);
            for (int i = 0; i < params.getIterationCount(); i++) {
                byte[] next = owf.digest(key);
                // Each intermediate key is wiped as soon as its digest replaces it.
                SecureUtils.wipe(key);
                key = next;
            }
            String macName = hmacName(params.getMac().getAlgorithm());
            Mac mac = Mac.getInstance(macName);
            mac.init(new SecretKeySpec(key, macName));
            return mac.doFinal(data);
        } catch (EntrustPKIXCMPException e) {
            throw e;
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to compute the password-based MAC", e);
        } finally {
            SecureUtils.wipe(key);
        }
    }

    private static String hmacName(ObjectID oid) throws EntrustPKIXCMPException {
        String id = oid.getID();
        // Each MAC identifier maps to its Java Cryptography Architecture HMAC name; any other
        // identifier fails the MAC.
        if (id.equals("1.3.6.1.5.5.8.1.2") || id.equals("1.2.840.113549.2.7")) {
            return "HmacSHA1";
        }
        if (id.equals("1.2.840.113549.2.8")) {
            return "HmacSHA224";
        }
        if (id.equals("1.2.840.113549.2.9")) {
            return "HmacSHA256";
        }
        if (id.equals("1.2.840.113549.2.10")) {
            return "HmacSHA384";
        }
        if (id.equals("1.2.840.113549.2.11")) {
            return "HmacSHA512";
        }
        throw new EntrustPKIXCMPException("Unsupported MAC algorithm in the password-based MAC: " + id);
    }

    /**
     * A new PasswordBasedMac algorithm: SHA-256 as one-way function, HMAC-SHA256, a fresh salt.
     */
    private static AlgorithmID newPasswordBasedMacAlgorithm() {
        AlgorithmID mac = new AlgorithmID(HMAC_SHA256);
        PasswordBasedMacParameterSpec params = new PasswordBasedMacParameterSpec(randomBytes(16),
            AlgorithmID.MessageDigestAlgs.id_sha256, PBM_ITERATIONS, mac);
        AlgorithmID pbm = new AlgorithmID(PKMACValue.passwordBasedMacOID);
        pbm.setParameters(params.toASN1Object());
        return pbm;
    }

    /**
     * Whether a message is protected with the password-based MAC.
     */
    static boolean isMacProtected(PKIHeader header) {
        return header.getProtectionAlg() != null
            && header.getProtectionAlg().getAlgorithm().equals(PKMACValue.passwordBasedMacOID);
    }

    /**
     * A new key pair of the type.
     */
    static KeyPair generateKeyPair(EntrustAsymKeyType keyType) throws KeyGenerationException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(keyType.getKeyAlgorithm());
            // Explicit key parameters take precedence over the key size.
            if (keyType.getKeyParams() != null) {
                generator.initialize(keyType.getKeyParams(), Entrust.getDefaultSecureRandomInstance());
            } else {
                generator.initialize(keyType.getKeySizeBits(), Entrust.getDefaultSecureRandomInstance());
            }
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new KeyGenerationException("Unable to generate a " + keyType + " key pair", e);
        }
    }

    /**
     * The signature algorithm for messages signed with the key: the first of the default
     * protocol signing algorithms that fits the key, else SHA-256 with the key's algorithm (SHA-1
     * for DSA).
     */
    AlgorithmID signatureAlgorithm(PrivateKey key) throws EntrustPKIXCMPException {
        // The key's kind is taken from its interface or its algorithm name; any key that is
        // neither EC nor DSA is treated as RSA.
        String keyAlgorithm = key instanceof ECKey || "EC".equals(key.getAlgorithm()) ? "EC"
                            : key instanceof DSAKey || "DSA".equals(key.getAlgorithm()) ? "DSA" : "RSA";
        if (defaultProtocolSigningAlgs != null) {
            for (EntrustSigConfig config : defaultProtocolSigningAlgs) {
                try {
                    EntrustSigConfig.SingleAlgSigConfig single = null;
                    if (config instanceof EntrustSigConfig.SingleAlgSigConfig) {
                        single = (EntrustSigConfig.SingleAlgSigConfig) config;
                    } else if (config instanceof EntrustSigConfig.MultipleAlgSigConfig) {
                        // A multiple-algorithm configuration is narrowed to the algorithm for this
                        // key's type.
                        single = ((EntrustSigConfig.MultipleAlgSigConfig) config).toSingleAlgSigConfig(EntrustAsymKeyType.getInstance(key));
                    }
                    // The first configuration whose name starts with the key's kind wins, so the
                    // list's order sets the preference.
                    if (single != null && single.getName().startsWith(keyAlgorithm)) {
                        return new AlgorithmID(single.getSigAlgorithmId());
                    }
                } catch (Exception e) {
                    // a configuration that does not fit the key is passed over
                }
            }
        }
        if (keyAlgorithm.equals("EC")) {
            return new AlgorithmID(EntrustSigConfig.ECDSA_SHA256.getSigAlgorithmId());
        }
        if (keyAlgorithm.equals("DSA")) {
            return new AlgorithmID(EntrustSigConfig.DSA_SHA1.getSigAlgorithmId());
        }
        return new AlgorithmID(EntrustSigConfig.RSA_SHA256.getSigAlgorithmId());
    }

    /**
     * The DER encoding of the part of a message its protection covers: SEQUENCE { header, body }.
     */
    static byte[] protectedPart(PKIMessage message) {
        // This is the ProtectedPart of RFC 4210. MACs and signatures on both sides must use
        // exactly this DER encoding.
        SEQUENCE part = new SEQUENCE();
        part.addComponent(message.getHeader().toASN1Object());
        part.addComponent(message.getBody().toASN1Object());
        return DerCoder.encode(part);
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        Entrust.getDefaultSecureRandomInstance().nextBytes(b);
        return b;
    }
}
