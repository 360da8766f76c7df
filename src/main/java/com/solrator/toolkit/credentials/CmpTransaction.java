package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertConfirmContent;
import com.solrator.toolkit.asn1.cmpv1.CertRepMessage;
import com.solrator.toolkit.asn1.cmpv1.CertResponse;
import com.solrator.toolkit.asn1.cmpv1.CertStatus;
import com.solrator.toolkit.asn1.cmpv1.CertifiedKeyPair;
import com.solrator.toolkit.asn1.cmpv1.KeyRecRepContent;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PKIX-CMP key management transaction with the CA: new certificates for the user's
 * certificate definitions (ir, or cr when signed), key recovery (krr) and key update (kur); the
 * certificates and keys received are kept as CertificateRecords until the transaction is
 * finished with a certificate confirmation.
 * <p>
 * Each request names the certificate definition it is for (an EntrustCertTypeAndDefn in its
 * registration information). A definition whose key the client makes gets a new key pair and a
 * signature proof of possession; for one whose key the CA makes (and backs up) the request
 * carries no key, asks the CA to archive the key it makes and gives a protocol encryption key, to
 * which the CA encrypts the private key it returns.
 * <p>
 * States: 0 idle, 2 authenticated with the reference number and authorization code, 3 and 4
 * certificates received and not yet confirmed (without and after authentication), 10 a
 * standalone confirmation.
 */
class CmpTransaction extends CmpProtocolHandler {

    /** Where the transaction is; see the class description. */
    int state;

    /** The user's reference number, which MAC-protected requests name as sender key id. */
    SecureStringBuffer password;

    /** The authorization code, the secret of the MAC-protected requests. */
    SecureStringBuffer authCode;

    /** The key that signs signed requests, and its certificate. */
    PrivateKey privateKey;

    /**
     * Goes with privateKey on signed requests and on confirmations sent without an authorization
     * code.
     */
    X509Certificate certificate;

    /** The CA's and the user's name for the headers. */
    Name issuerName;

    Name subjectName;

    /** The event identifier sent with a signed confirmation, or null. */
    EntrustEventIdentifier eventIdentifier;

    /** The proof of possession of encrypted certificates sent with a confirmation, or null. */
    EntrustEncCertPOP encCertPOP;

    /** The certificates (and private keys) the transaction received. */
    List<CertificateRecord> certificateRecords = new ArrayList<CertificateRecord>();

    /**
     * Null with the one-argument constructor; requestKeyUpdate needs it.
     */
    private User user;

    private X509Certificate rootCACertificate;

    /**
     * Null until a reply includes a certificate that is neither the CA's nor self-issued.
     */
    private List<X509Certificate> intermediateCACertificates;

    private boolean forceV1KeyPair;

    private boolean preserveUserKeyPairVersion;

    /**
     * Used only when no KeyGenerationUtil is given.
     */
    private AlgorithmParameterSpec clientKeyGenParams;

    /** The private key of the protocol encryption key, when this transaction made it. */
    private PrivateKey protocolPrivateKey;

    /** The requests sent, indexed by certReqId. */
    private final List<Request> requests = new ArrayList<Request>();

    /** The certificates to confirm. */
    private final List<CertStatus> toConfirm = new ArrayList<CertStatus>();

    /** One certificate request of the transaction. */
    private static final class Request {
        final EntrustCertInfoId defnId;
        final boolean signing;
        /**
         * Null when the CA makes the key.
         */
        final PublicKey publicKey;
        /**
         * Set only for a key pair made by this transaction.
         */
        final PrivateKey privateKey;

        Request(EntrustCertInfoId defnId, boolean signing, PublicKey publicKey, PrivateKey privateKey) {
            this.defnId = defnId;
            this.signing = signing;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    /**
     * A transaction without a user. requestKeyUpdate needs one, and no CA certificate is taken
     * from a user here.
     */
    CmpTransaction(ManagerTransport transport) {
        super(transport);
    }

    /**
     * A transaction for a user; a logged-in user's CA certificate verifies the CA's signed replies.
     */
    CmpTransaction(ManagerTransport transport, User user) {
        // Only a logged-in user supplies the CA certificate and verifier. Otherwise caCertificate
        // is left to setCaCertificates, and certificates are not checked against a CA signature
        // while it is null.
        super(transport);
        this.user = user;
        if (user != null && user.isLoggedIn()) {
            try {
                caCertificate = user.getCaCertificate();
                validationInfo = user.getCertVerifier();
            } catch (UserNotLoggedInException e) {
                // checked just above
            }
        }
    }

    // ------------------------------------------------------------------ settings

    void setForceV1KeyPair(boolean forceV1KeyPair) {
        this.forceV1KeyPair = forceV1KeyPair;
    }

    void setPreserveUserKeyPairVersion(boolean preserve) {
        this.preserveUserKeyPairVersion = preserve;
    }

    void setClientKeyGenParams(AlgorithmParameterSpec params) {
        this.clientKeyGenParams = params;
    }

    /**
     * Authenticates with the user's reference number and authorization code and reads the user's
     * information: the general message is tried in mode 6, then in mode 7, unless a version 1 key
     * pair is forced or the user's key pair version is to be kept, which allow mode 6 only.
     *
     * @param authorizationCode the validated authorization code; this transaction keeps it
     */
    void setUserCredentials(SecureStringBuffer referenceNumber, SecureStringBuffer authorizationCode)
            throws EntrustPKIXCMPException {
        // The reference number is copied. The authorization code is kept as given, and reset wipes
        // that same buffer.
        this.password = new SecureStringBuffer(referenceNumber);
        this.authCode = authorizationCode;
        mode = 6;
        try {
            authenticate(password, authCode);
        } catch (EntrustPKIXCMPException e) {
            // Mode 7 is tried only when neither setting restricts the exchange to mode 6. A mode 7
            // failure propagates, and the mode 6 failure is dropped.
            if (forceV1KeyPair || preserveUserKeyPairVersion) {
                throw e;
            }
            mode = 7;
            authenticate(password, authCode);
        }
        subjectName = userDN;
        issuerName = caName;
        // exchange turns state 2 into 4 on the first reply.
        state = 2;
    }

    /**
     * The user's state and the events the CA reported.
     */
    EntrustEventInfo getUserInfo() {
        return getEventInfo();
    }

    /**
     * The version of the user's key management protocol: the mode the CA accepted (6 or 7).
     */
    int getProfileVersion() {
        return mode;
    }

    X509Certificate getCACertificate() {
        return caCertificate;
    }

    X509Certificate getRootCACertificate() {
        return rootCACertificate;
    }

    List<X509Certificate> getIntermediateCACertificates() {
        return intermediateCACertificates;
    }

    /**
     * The key type of a protocol encryption key: the preferred type if it fits (an RSA type when
     * rsaOnly), else RSA-2048.
     */
    EntrustAsymKeyType selectProtocolKeyType(boolean rsaOnly, EntrustAsymKeyType preferred) {
        // newProtocolKey asks with rsaOnly and no preference, which gives RSA-2048. A non-RSA
        // preference with rsaOnly also falls back to RSA-2048.
        if (preferred != null && (!rsaOnly || preferred.isRsaKeyType())) {
            return preferred;
        }
        return EntrustAsymKeyType.RSA_2048;
    }

    // ------------------------------------------------------------------ requests

    /**
     * Requests certificates for the user's certificate definitions (authenticated with the
     * reference number and authorization code: an ir).
     *
     * @param certDefns the requests with keys made elsewhere, by certificate definition id; null
     *            for every definition of the user's certificate type, with keys made here or by
     *            the CA as each definition says
     * @param keyGenerator makes the client's key pairs, or null for the default
     * @param protocolKeyGenerator makes the protocol encryption key pair, or null for the default
     */
    void requestNewCertificates(Map<?, ?> certDefns, KeyGenerationUtil keyGenerator, KeyGenerationUtil protocolKeyGenerator)
            throws EntrustPKIXCMPException {
        // protocolKeyGenerator is used only when needsProtocolKey says so.
        PublicKey protocolKey = needsProtocolKey(certDefns) ? newProtocolKey(protocolKeyGenerator) : null;
        CertReqMsg[] messages = buildRequests(certDefns, keyGenerator, protocolKey, null, null);
        PKIMessage response = exchange(PKIBody.ir, messages);
        readCertificates((CertRepMessage) response.getBody().getValue());
    }

    /**
     * Recovers the user's keys (a krr): new key pairs for the definitions whose keys the client
     * makes, and the backed-up key pairs, which the CA encrypts to the protocol encryption key.
     *
     * @param certDefns as for {@link #requestNewCertificates}
     * @param protocolEncryptionKey the key the recovered private keys are encrypted to (they are
     *            then kept encrypted), or null to make one here (they are then decrypted)
     */
    void requestKeyRecovery(Map<?, ?> certDefns, PublicKey protocolEncryptionKey, KeyGenerationUtil keyGenerator)
            throws EntrustPKIXCMPException {
        // A supplied key leaves protocolPrivateKey unset on a new or reset transaction, so
        // readCertifiedKeyPair keeps the recovered private keys encrypted.
        PublicKey protocolKey = protocolEncryptionKey != null ? protocolEncryptionKey : newProtocolKey(null);
        CertReqMsg[] messages = buildRequests(certDefns, keyGenerator, protocolKey, null, null);
        PKIMessage response = exchange(PKIBody.krr, messages);
        readRecoveredKeys((KeyRecRepContent) response.getBody().getValue());
    }

    /**
     * Updates one of the keys of a logged-in user (a kur signed with the user's current signing
     * key): the user's information is read with a signed general message, then a new key pair is
     * certified for the definition whose certificate is oldCertificate.
     */
    void requestKeyUpdate(X509Certificate oldCertificate, boolean signing) throws EntrustPKIXCMPException {
        try {
            privateKey = user.getSigningKey();
            certificate = user.getVerificationCertificate();
            issuerName = (Name) user.getCaCertificate().getSubjectDN();
            subjectName = user.getUserDN();
            // Must precede the loop: the certificate type settings searched below come from the
            // user's information read here.
            submit(privateKey, certificate, validationInfo, subjectName, issuerName, null);
        } catch (UserNotLoggedInException e) {
            throw new EntrustPKIXCMPException("The user must be logged in to update keys", e);
        }
        EntrustCertDefnSettings defn = null;
        for (Iterator<?> it = getCertTypeSettings().getCertdefns(); it.hasNext();) {
            EntrustCertDefnSettings d = (EntrustCertDefnSettings) it.next();
            // The first definition whose isSigning matches is taken. For an encryption update that
            // includes any definition whose key the CA makes.
            if (isSigning(d) == signing) {
                defn = d;
                break;
            }
        }
        if (defn == null) {
            throw new EntrustPKIXCMPException("The user's certificate type has no " + (signing ? "signing" : "encryption")
                + " certificate definition");
        }
        // A protocol key is made only when the CA makes the new key, so that key can come back
        // encrypted to it.
        PublicKey protocolKey = defn.isKeyClientGen() ? null : newProtocolKey(null);
        // Restricted to the one definition, with OldCertId naming the certificate being replaced.
        CertReqMsg[] messages = buildRequests(null, null, protocolKey, defn, new OldCertId(oldCertificate));
        PKIMessage response = exchange(PKIBody.kur, messages);
        readCertificates((CertRepMessage) response.getBody().getValue());
    }

    /**
     * Updates the current signing (or encryption) key pair of a logged-in user in its store: the
     * CA certifies a new key pair, which becomes the current one; an old signing key is destroyed,
     * an old encryption key stays as a history key.
     */
    static void updateKeys(ManagerTransport transport, User user, CredentialStore store, boolean signing)
            throws UserFatalException {
        CredentialEntry old = signing ? store.getSigningEntry() : store.getEncryptionEntry();
        if (old == null) {
            throw new UserFatalException("The user has no current " + (signing ? "signing" : "encryption") + " key pair to update");
        }
        CmpTransaction transaction = new CmpTransaction(transport, user);
        try {
            transaction.requestKeyUpdate(old.getCertificate(), signing);
            transaction.finishTransaction();
            List<CredentialEntry> updated = new ArrayList<CredentialEntry>();
            // Every record is checked before the store is touched, so a record missing its clear
            // certificate or private key leaves the store unchanged.
            for (CertificateRecord record : transaction.certificateRecords) {
                if (record.getCertificate() == null || record.getPrivateKey() == null) {
                    throw new EntrustPKIXCMPException("The CA did not return the new key pair in the clear");
                }
                updated.add(CredentialStore.newEntry(record.getPrivateKey(), record.getCertificate()));
            }
            // A replaced signing key is removed and disposed. A replaced encryption key stays in
            // the store, marked historic.
            if (signing) {
                store.getCredentialEntries().remove(old);
                old.dispose();
            } else {
                old.getAttributes().setHistoric(Boolean.TRUE);
            }
            for (CredentialEntry e : updated) {
                store.addEntry(e);
            }
        } catch (EntrustPKIXCMPException e) {
            throw new UserFatalException("The CA could not update the user's keys: " + e.getMessageChain(), e);
        } catch (java.security.KeyException e) {
            throw new UserFatalException("The user's new private key cannot be kept", e);
        } finally {
            // reset drops the records' private keys after the entries were built from them, and
            // also runs when the update fails.
            transaction.reset();
        }
    }

    /**
     * Confirms the certificates received (a certConf, protected as the requests were) and ends
     * the transport session.
     */
    void finishTransaction() throws EntrustPKIXCMPException {
        // If handleMissingConfirmation returns instead of throwing, an empty certConf is sent.
        if (toConfirm.isEmpty()) {
            handleMissingConfirmation();
        }
        CmpConfirmation confirmation = new CmpConfirmation(session, user, protocolVersion, true);
        confirmation.takeOver(this);
        AuthorizationCode code = null;
        // Protection follows the requests. With an authorization code the confirmation is
        // MAC-protected and gets no signing key; without one it is signed with privateKey and
        // certificate.
        if (authCode != null) {
            try {
                code = new AuthorizationCode(authCode);
            } catch (Exception e) {
                throw new EntrustPKIXCMPException("The authorization code cannot be used", e);
            }
        }
        // The reference number goes over as a copy, so this transaction's buffer is separate from
        // the one the confirmation holds.
        confirmation.confirm(new CertConfirmContent(toConfirm.toArray(new CertStatus[toConfirm.size()])),
            authCode == null ? privateKey : null, authCode == null ? certificate : null, issuerName, subjectName,
            recipNonce, password == null ? null : new SecureStringBuffer(password), code, validationInfo);
        // The state comes from the confirmation. Clearing toConfirm makes a second
        // finishTransaction reach handleMissingConfirmation.
        state = confirmation.state;
        toConfirm.clear();
    }

    /**
     * There is nothing to confirm.
     */
    void handleMissingConfirmation() throws EntrustPKIXCMPException {
        throw new EntrustPKIXCMPException("There is no certificate to confirm: no key management request has received certificates");
    }

    /**
     * Takes over the exchange another transaction has under way (its transaction id, nonces, the
     * CA's and the user's names and certificates), so that this one continues it.
     */
    void takeOver(CmpTransaction other) {
        continueExchange(other);
        this.state = other.state;
        this.issuerName = other.issuerName;
        this.subjectName = other.subjectName;
        this.eventIdentifier = other.eventIdentifier;
        this.encCertPOP = other.encCertPOP;
    }

    @Override
    void reset() {
        super.reset();
        state = 0;
        // Private key references are cut from each record before the list is cleared, so a record
        // still held elsewhere no longer gives the key.
        for (CertificateRecord r : certificateRecords) {
            r.setPrivateKey(null);
        }
        certificateRecords.clear();
        requests.clear();
        toConfirm.clear();
        protocolPrivateKey = null;
        // With both buffers null, a later exchange no longer uses the MAC and signs with
        // privateKey instead.
        if (password != null) {
            password.wipe();
            password = null;
        }
        if (authCode != null) {
            authCode.wipe();
            authCode = null;
        }
    }

    // ------------------------------------------------------------------ building requests

    private boolean needsProtocolKey(Map<?, ?> certDefns) {
        for (Iterator<?> it = getCertTypeSettings().getCertdefns(); it.hasNext();) {
            EntrustCertDefnSettings d = (EntrustCertDefnSettings) it.next();
            // A protocol key is needed when some selected definition has its key made by the CA
            // and the caller gave no injected request for it. With certDefns null and a type
            // holding one client-made signing definition and one CA-made encryption definition,
            // the result is true.
            if ((certDefns == null || certDefns.containsKey(d.getCertdefn())) && !d.isKeyClientGen()
                    && (certDefns == null || certDefns.get(d.getCertdefn()) == null)) {
                return true;
            }
        }
        return false;
    }

    private PublicKey newProtocolKey(KeyGenerationUtil generator) throws EntrustPKIXCMPException {
        EntrustAsymKeyType type = selectProtocolKeyType(true, null);
        try {
            // A caller's generator gets the usage "encryption".
            KeyPair pair = generator != null ? generator.generateKeyPair(new KeyGenerationParams(type, "encryption"))
                                             : generateKeyPair(type);
            // Replaces any earlier protocol private key; readCertifiedKeyPair decrypts with the
            // latest one.
            protocolPrivateKey = pair.getPrivate();
            return pair.getPublic();
        } catch (KeyGenerationException e) {
            throw new EntrustPKIXCMPException("Unable to generate the protocol encryption key-pair", e);
        }
    }

    /**
     * One request per certificate definition of the user's certificate type (or per definition in
     * certDefns, or for the one definition only, with the extra control).
     */
    private CertReqMsg[] buildRequests(Map<?, ?> certDefns, KeyGenerationUtil keyGenerator, PublicKey protocolKey,
                                       EntrustCertDefnSettings only, AttributeTypeAndValue extraControl)
            throws EntrustPKIXCMPException {
        EntrustCertTypeSettings type = getCertTypeSettings();
        if (type == null) {
            throw new EntrustPKIXCMPException("The user's certificate type is not known: no general response has been read");
        }
        // Every request call starts from empty lists, so the records and confirmations of an
        // earlier request in this transaction are dropped.
        requests.clear();
        toConfirm.clear();
        certificateRecords.clear();
        List<CertReqMsg> messages = new ArrayList<CertReqMsg>();
        for (Iterator<?> it = type.getCertdefns(); it.hasNext();) {
            EntrustCertDefnSettings defn = (EntrustCertDefnSettings) it.next();
            if ((only != null && defn != only) || (certDefns != null && !certDefns.containsKey(defn.getCertdefn()))) {
                continue;
            }
            EntrustPKIXCMPInjectedCertReqInfo injected =
                certDefns == null ? null : (EntrustPKIXCMPInjectedCertReqInfo) certDefns.get(defn.getCertdefn());
            // Ids are positions in requests and count only the definitions kept. With definitions
            // A, B and C and only B and C selected, B gets 0 and C gets 1; request() maps the CA's
            // certReqId back the same way.
            BigInteger certReqId = BigInteger.valueOf(requests.size());
            CertTemplate template = new CertTemplate();
            if (userDN != null) {
                template.setSubject(userDN);
            }
            Controls controls = new Controls();
            PublicKey publicKey = null;
            PrivateKey newPrivateKey = null;
            ProofOfPossession pop = null;
            if (injected != null) {
                publicKey = injected.getPublicKey();
                if (injected.getX509Extensions() != null) {
                    template.setExtensions(injected.getX509Extensions());
                }
                if (injected.getPKIArchiveOptions() != null) {
                    controls.addControl(injected.getPKIArchiveOptions());
                }
            } else if (defn.isKeyClientGen()) {
                KeyPair pair = newKeyPair(defn, keyGenerator, type);
                publicKey = pair.getPublic();
                newPrivateKey = pair.getPrivate();
            } else {
                if (defn.isKeyBackup()) {
                    controls.addControl(new PKIArchiveOptions(PKIArchiveOptions.archiveRemGenPrivKey, Boolean.TRUE));
                }
            }
            // Only a request without a public key, that is one for a key the CA makes, names the
            // protocol encryption key the CA encrypts that key to.
            if (protocolKey != null && publicKey == null) {
                controls.addControl(new ProtocolEncrKey(protocolKey));
            }
            if (extraControl != null) {
                controls.addControl(extraControl);
            }
            if (publicKey != null) {
                template.setPublicKey(publicKey);
            }
            CertRequest request = new CertRequest(certReqId, template);
            // The controls are attached before the proof of possession is signed, so the signature
            // covers them.
            if (controls.countControls() > 0) {
                request.setControls(controls);
            }
            // A request for a key the CA makes carries no proof of possession. An injected request
            // gives its own signature or claims raVerified.
            if (newPrivateKey != null) {
                pop = signaturePop(request, newPrivateKey);
            } else if (injected != null) {
                pop = injected.getPOPOSigningKey() != null
                    ? new ProofOfPossession(ProofOfPossession.signature, injected.getPOPOSigningKey())
                    : new ProofOfPossession(ProofOfPossession.raVerified, null);
            }
            CertReqMsg message = new CertReqMsg(request);
            if (pop != null) {
                message.setPOP(pop);
            }
            EntrustCertTypeAndDefn typeAndDefn = new EntrustCertTypeAndDefn(defn.getCertdefn());
            typeAndDefn.setCertTypeId(type.getCerttype());
            message.addRegInfo(new AttributeTypeAndValue(EntrustCertTypeAndDefn.oid, typeAndDefn.toASN1Object()));
            messages.add(message);
            // publicKey stays null for a key the CA makes; readRecoveredKeys and checkIssued rely
            // on that.
            requests.add(new Request(defn.getCertdefn(), isSigning(defn), publicKey, newPrivateKey));
        }
        if (messages.isEmpty()) {
            throw new EntrustPKIXCMPException("There is no certificate definition to request a certificate for");
        }
        return messages.toArray(new CertReqMsg[messages.size()]);
    }

    /**
     * Whether a definition's key signs: a key the client makes whose usage is not encryption only.
     */
    private static boolean isSigning(EntrustCertDefnSettings defn) {
        // A null usage counts as signing. A key the CA makes never does, whatever its usage.
        return defn.isKeyClientGen() && !"encryption".equalsIgnoreCase(defn.getKeyUsage());
    }

    private KeyPair newKeyPair(EntrustCertDefnSettings defn, KeyGenerationUtil generator, EntrustCertTypeSettings type)
            throws EntrustPKIXCMPException {
        EntrustAsymKeyType keyType = keyType(defn.getKeyType());
        try {
            // Generation order: the caller's generator, then JCA with clientKeyGenParams for the
            // key type's algorithm, then the default. Every failure is reported for the
            // definition.
            if (generator != null) {
                return generator.generateKeyPair(new KeyGenerationParams(keyType, defn.getKeyUsage(), type, defn,
                    getClientSettings(), 0, defn.isKeyBackup()));
            }
            if (clientKeyGenParams != null) {
                java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance(keyType.getKeyAlgorithm());
                g.initialize(clientKeyGenParams);
                return g.generateKeyPair();
            }
            return generateKeyPair(keyType);
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to generate the key pair for the '"
                + defn.getCertdefn().toMessageString() + "' certificate definition", e);
        }
    }

    /**
     * The key type a definition names, RSA-2048 when it names none.
     */
    private static EntrustAsymKeyType keyType(String name) {
        EntrustAsymKeyType[] known = { EntrustAsymKeyType.RSA_1024, EntrustAsymKeyType.RSA_2048, EntrustAsymKeyType.RSA_3072,
            EntrustAsymKeyType.RSA_4096, EntrustAsymKeyType.DSA_1024, EntrustAsymKeyType.DSA_2048, EntrustAsymKeyType.EC_P256,
            EntrustAsymKeyType.EC_P384, EntrustAsymKeyType.EC_P521 };
        // Matching is case-insensitive on toString. A null or unknown name gives RSA-2048.
        for (EntrustAsymKeyType t : known) {
            if (t.toString().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return EntrustAsymKeyType.RSA_2048;
    }

    /**
     * The signature proof of possession: the new key's signature over the CertRequest.
     */
    private ProofOfPossession signaturePop(CertRequest request, PrivateKey key) throws EntrustPKIXCMPException {
        try {
            AlgorithmID algorithm = signatureAlgorithm(key);
            Signature signature = algorithm.getSignatureInstance();
            algorithm.initSignatureSign(signature, key);
            // The signature covers the DER of the whole CertRequest, controls included, so the
            // request must be complete before this.
            signature.update(DerCoder.encode(request.toASN1Object()));
            return new ProofOfPossession(ProofOfPossession.signature, new POPOSigningKey(algorithm, signature.sign()));
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to sign the proof of possession", e);
        }
    }

    /**
     * Sends the requests, protected with the MAC when the reference number and authorization
     * code are known and signed otherwise (an ir is then sent as a cr), and checks the reply.
     */
    private PKIMessage exchange(int bodyType, CertReqMsg[] messages) throws EntrustPKIXCMPException {
        // The MAC needs both the reference number and the authorization code. If either is missing
        // the request is signed, and an ir goes out as a cr.
        boolean mac = password != null && authCode != null;
        if (!mac && bodyType == PKIBody.ir) {
            bodyType = PKIBody.cr;
        }
        PKIHeader header = createHeader(mac ? password : null, mac ? null : privateKey, certificate, issuerName, subjectName);
        PKIMessage request = new PKIMessage(header, new PKIBody(bodyType, messages));
        if (mac) {
            // The secret bytes are wiped even if computing the MAC fails.
            byte[] secret = authCode.toUSASCIIByteArray();
            try {
                request.setProtection(computeMac(protectedPart(request), secret, header.getProtectionAlg()));
            } finally {
                SecureUtils.wipe(secret);
            }
        } else {
            if (privateKey == null) {
                throw new EntrustPKIXCMPException("A request needs the reference number and authorization code, or a signing key");
            }
            // The signer's certificate travels in extraCerts with the signed request.
            request.addExtraCert(certificate);
            signMessage(request, privateKey);
        }
        PKIMessage response = sendMessage(request);
        try {
            verifyResponse(request, response, mac ? authCode : null, validationInfo);
        } catch (EntrustPKIXCMPException e) {
            // A reply that fails verification ends the transport session before the failure
            // propagates.
            endSession();
            throw e;
        }
        // State 2 (authenticated) becomes 4. Any other state becomes 3, such as 0 in a signed key
        // update.
        state = state == 2 ? 4 : 3;
        return response;
    }

    // ------------------------------------------------------------------ reading replies

    private void readCertificates(CertRepMessage reply) throws EntrustPKIXCMPException {
        CertResponse[] responses = reply.getResponse();
        // CA certificates are sorted before the responses are read, so a CA certificate first
        // learned from caPubs already checks the signatures below.
        setCaCertificates(reply.getCaPubs(), responses);
        for (CertResponse response : responses) {
            Request request = request(response.getCertReqId());
            checkGranted(response.getStatus(), request);
            CertifiedKeyPair pair = response.getCertifiedKeyPair();
            if (pair == null) {
                throw new EntrustPKIXCMPException("The CA granted the '" + request.defnId.toMessageString()
                    + "' certificate but did not return it");
            }
            X509Certificate cert = readCertifiedKeyPair(pair, request);
            // Only certificates that came in the clear are confirmed. If every one is encrypted,
            // toConfirm stays empty and finishTransaction reaches handleMissingConfirmation.
            if (cert != null) {
                toConfirm.add(new CertStatus(certHash(cert), response.getCertReqId(), null));
            }
        }
    }

    private void readRecoveredKeys(KeyRecRepContent reply) throws EntrustPKIXCMPException {
        // This status covers the whole recovery, so no definition is named on refusal.
        checkGranted(reply.getStatus(), null);
        Request signingRequest = null;
        Request recoveredRequest = null;
        for (int i = 0; i < requests.size(); i++) {
            Request r = requests.get(i);
            // The new signing certificate belongs to the first request holding a key made here for
            // signing. Recovered key pairs belong to the first request without a public key, that
            // is one whose key the CA makes.
            if (r.privateKey != null && r.signing && signingRequest == null) {
                signingRequest = r;
            } else if (r.publicKey == null && recoveredRequest == null) {
                recoveredRequest = r;
            }
        }
        X509Certificate[] caCerts = reply.getCaCerts();
        X509Certificate newSigCert = reply.getNewSigCert();
        setCaCertificates(caCerts, newSigCert);
        if (newSigCert != null) {
            if (signingRequest == null) {
                throw new EntrustPKIXCMPException("The CA returned a new signing certificate that was not requested");
            }
            checkIssued(newSigCert, signingRequest);
            CertificateRecord record = new CertificateRecord(signingRequest.defnId, signingRequest.defnId);
            record.setCertificate(newSigCert);
            record.setPrivateKey(signingRequest.privateKey);
            certificateRecords.add(record);
            // Its certReqId is its position in requests, as buildRequests gave it.
            toConfirm.add(new CertStatus(certHash(newSigCert), BigInteger.valueOf(requests.indexOf(signingRequest)), null));
        }
        if (recoveredRequest == null && reply.getKeyPairHist().length > 0) {
            throw new EntrustPKIXCMPException("The CA returned key pairs that were not asked for");
        }
        List<CertificateRecord> recovered = new ArrayList<CertificateRecord>();
        // Each pair is read as a record and at once moved to a separate list. That list is sorted
        // with NotBeforeComparator and appended after the signing record; recovered certificates
        // are not confirmed.
        for (CertifiedKeyPair pair : reply.getKeyPairHist()) {
            readCertifiedKeyPair(pair, recoveredRequest);
            recovered.add(certificateRecords.remove(certificateRecords.size() - 1));
        }
        Collections.sort(recovered, new NotBeforeComparator());
        certificateRecords.addAll(recovered);
    }

    private Request request(BigInteger certReqId) throws EntrustPKIXCMPException {
        int i = certReqId.intValue();
        // Ids are the positions buildRequests gave. Negative ids and ids past the last request are
        // refused.
        if (certReqId.signum() < 0 || i >= requests.size()) {
            throw new EntrustPKIXCMPException("The CA answered a request that was not made (certReqId " + certReqId + ")");
        }
        return requests.get(i);
    }

    private static void checkGranted(PKIStatusInfo status, Request request) throws EntrustPKIXCMPException {
        // granted and grantedWithMods pass; any other status, waiting included, fails.
        if (status.getStatus() != PKIStatusInfo.PKIStatus.granted
                && status.getStatus() != PKIStatusInfo.PKIStatus.grantedWithMods) {
            throw new EntrustPKIXCMPException("The CA refused the request"
                + (request == null ? "" : " for the '" + request.defnId.toMessageString() + "' certificate") + ": "
                + status.toMessageString());
        }
    }

    /**
     * Keeps a returned certificate with its private key (the client's, or the CA's decrypted)
     * as a CertificateRecord; returns the certificate when it came in the clear.
     */
    private X509Certificate readCertifiedKeyPair(CertifiedKeyPair pair, Request request) throws EntrustPKIXCMPException {
        // Only a signing request gives the record a signing definition id.
        CertificateRecord record = new CertificateRecord(request.signing ? request.defnId : null, request.defnId);
        X509Certificate cert = pair.getCertOrEncCert().getCertificate();
        if (cert != null) {
            checkIssued(cert, request);
            record.setCertificate(cert);
        } else {
            record.setEncryptedCertificate(pair.getCertOrEncCert().getEncryptedCert());
        }
        // A key made here is used first. A CA-made key is decrypted only when this transaction
        // made the protocol key and the certificate came in the clear, whose key usage goes into
        // the decrypted key; otherwise the key is kept encrypted.
        if (request.privateKey != null) {
            record.setPrivateKey(request.privateKey);
        } else if (pair.getPrivateKey() != null) {
            if (protocolPrivateKey != null && cert != null) {
                record.setPrivateKey(decryptPrivateKey(pair.getPrivateKey(), cert));
            } else {
                record.setEncryptedPrivateKey(pair.getPrivateKey());
            }
        }
        certificateRecords.add(record);
        return cert;
    }

    /**
     * A certificate must be signed by the CA and, for a key the client made, certify that key.
     */
    private void checkIssued(X509Certificate cert, Request request) throws EntrustPKIXCMPException {
        // Keys are compared by equals and then by encoding, so the same key from different
        // providers still matches. A CA-made key, with no publicKey, is not compared.
        if (request.publicKey != null && !request.publicKey.equals(cert.getPublicKey())
                && !java.util.Arrays.equals(request.publicKey.getEncoded(), cert.getPublicKey().getEncoded())) {
            throw new EntrustPKIXCMPException("The '" + request.defnId.toMessageString()
                + "' certificate the CA returned does not certify the requested key");
        }
        // Without a known CA certificate the signature is not checked.
        if (caCertificate != null) {
            try {
                cert.verify(caCertificate.getPublicKey());
            } catch (Exception e) {
                throw new EntrustPKIXCMPException("The '" + request.defnId.toMessageString()
                    + "' certificate the CA returned is not signed by the CA", e);
            }
        }
    }

    /**
     * Sorts the CA certificates a reply gives: the issuer of the user's certificates is the CA,
     * another self-signed certificate the root, the rest intermediate CAs.
     */
    private void setCaCertificates(X509Certificate[] caCerts, CertResponse[] responses) {
        // The last response carrying a clear certificate decides the issuer the CA certificate is
        // matched against.
        X509Certificate issued = null;
        for (CertResponse r : responses) {
            if (r.getCertifiedKeyPair() != null && r.getCertifiedKeyPair().getCertOrEncCert().getCertificate() != null) {
                issued = r.getCertifiedKeyPair().getCertOrEncCert().getCertificate();
            }
        }
        setCaCertificates(caCerts, issued);
    }

    private void setCaCertificates(X509Certificate[] caCerts, X509Certificate issued) {
        // Nothing changes without CA certificates or an issued certificate to match them to.
        if (caCerts == null || caCerts.length == 0 || issued == null) {
            return;
        }
        List<X509Certificate> others = new ArrayList<X509Certificate>();
        for (X509Certificate c : caCerts) {
            // Only the first match is taken, and only when no CA certificate is known; an existing
            // one is kept.
            if (caCertificate == null && c.getSubjectDN().equals(issued.getIssuerDN())) {
                caCertificate = c;
            } else if (!c.equals(caCertificate)) {
                others.add(c);
            }
        }
        for (X509Certificate c : others) {
            // Of several self-issued certificates the last becomes the root. Intermediates
            // accumulate over replies.
            if (c.isSelfIssued()) {
                rootCACertificate = c;
            } else {
                if (intermediateCACertificates == null) {
                    intermediateCACertificates = new ArrayList<X509Certificate>();
                }
                intermediateCACertificates.add(c);
            }
        }
        // Fills the header issuer only when it is still unset.
        if (issuerName == null && caCertificate != null) {
            issuerName = (Name) caCertificate.getSubjectDN();
        }
    }

    /**
     * Decrypts a private key the CA made: the symmetric key is encrypted to the protocol
     * encryption key, the PrivateKeyInfo with the symmetric key.
     */
    private PrivateKey decryptPrivateKey(EncryptedValue value, X509Certificate cert) throws EntrustPKIXCMPException {
        byte[] symmetricKey = null;
        byte[] encoded = null;
        try {
            // An absent key algorithm, or rsaEncryption, unwraps with RSA PKCS#1 v1.5 padding. Any
            // other algorithm uses the cipher it names.
            Cipher unwrap = value.getKeyAlg() == null
                || value.getKeyAlg().getAlgorithm().equals(AlgorithmID.CipherAlgs.rsaEncryption.getAlgorithm())
                ? Cipher.getInstance("RSA/ECB/PKCS1Padding") : value.getKeyAlg().getCipherInstance();
            unwrap.init(Cipher.DECRYPT_MODE, protocolPrivateKey);
            symmetricKey = unwrap.doFinal(value.getEncSymmKey());
            AlgorithmID symmetric = value.getSymmAlg();
            Cipher cipher = symmetric.getCipherInstance();
            ASN1Object params = symmetric.getParameters();
            SecretKeySpec key = new SecretKeySpec(symmetricKey, symmetric.getJCAKeyName());
            // An OCTET STRING parameter is the IV; otherwise the cipher is initialised without
            // one.
            if (params instanceof OCTET_STRING) {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec((byte[]) params.getValue()));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            encoded = cipher.doFinal(value.getEncValue());
            return ConfinedPrivateKey.getExportableInstance(encoded, cert.getKeyUsageExtension());
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to decrypt the private key the CA returned", e);
        } finally {
            // The symmetric key and the decrypted PrivateKeyInfo bytes are wiped whether or not
            // decryption succeeds.
            SecureUtils.wipe(symmetricKey);
            SecureUtils.wipe(encoded);
        }
    }

    /**
     * The hash of a certificate for its confirmation, with the hash algorithm of its signature.
     */
    static byte[] certHash(X509Certificate cert) throws EntrustPKIXCMPException {
        // The hash comes from the signature algorithm name. "SHA256withRSA" becomes
        // "SHA256WITHRSA", "WITH" is at index 6, and characters 3 to 6 give "SHA-256";
        // "SHA1withRSA" gives "SHA-1". A name that does not start with SHA, or has nothing between
        // SHA and WITH, uses SHA-256.
        String sigAlg = cert.getSigAlgName().toUpperCase();
        int with = sigAlg.indexOf("WITH");
        String hash = "SHA-256";
        if (sigAlg.startsWith("SHA") && with > 3) {
            hash = "SHA-" + sigAlg.substring(3, with);
        }
        try {
            return MessageDigest.getInstance(hash).digest(cert.getEncoded());
        } catch (Exception e) {
            throw new EntrustPKIXCMPException("Unable to hash the certificate for its confirmation", e);
        }
    }
}
