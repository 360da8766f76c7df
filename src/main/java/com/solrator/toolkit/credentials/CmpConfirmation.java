/*
 * Builds, sends and checks a CMP certificate confirmation (certConf) message, ending a key
 * management transaction that state set up earlier. The caller passes credentials to confirm,
 * which stores any non-null ones in inherited fields. It then calls buildConfirmation, which reads
 * those fields to form the header and protect the message, and sends it. Next it verifies the
 * response and wipes the password and authorization code. Finally it moves the numeric state on.
 * The expectSigned flag, set beforehand through setExpectSigned, is checked against the response's
 * protection and cleared after each confirm or reset.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.CertConfirmContent;
import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEncCertPOP;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

class CmpConfirmation extends CmpTransaction {

    /**
     * <code>true</code> indicates that the response message of the confirmation
     * request is expected to be signed rather than MAC protected.
     */
    private boolean expectSigned = false;

    /**
     * When session is false, state is set to 10, which confirm accepts and leaves unchanged.
     */
    CmpConfirmation(ManagerTransport transport, User user, int protocolVersion, boolean session) {
        super(transport, user);
        initializeProtocolVersion(protocolVersion);
        if (!session) {
            state = 10;
        }
    }

    /**
     * The validation info is set only when given, so a null certVerifier keeps whatever the
     * superclass holds; it can still be supplied later through confirm.
     */
    CmpConfirmation(ManagerTransport transport, ValidationInfo certVerifier, int protocolVersion, boolean session) {
        super(transport);
        initializeProtocolVersion(protocolVersion);
        if (certVerifier != null) {
            setValidationInfo(certVerifier);
        }
        if (!session) {
            state = 10;
        }
    }

    // ---------------------------------------------------------------------------
    // PKIX_CMP
    // ---------------------------------------------------------------------------

    PKIMessage buildConfirmation(final CertConfirmContent certConf, final byte[] expectedSenderNonce) throws EntrustPKIXCMPException {
        try {
            if (certConf == null) {
                // A null certConf is passed to the superclass handler; the code below then uses
                // certConf as given.
                super.handleMissingConfirmation();
            }
            // create the header
            PKIHeader header = null;
            // When a password is present it is handed to the header builder. Otherwise the header
            // is built without one and gets the event identifier as general info.
            if (password != null) {
                header = createHeader(password, privateKey, certificate, issuerName, subjectName);
            } else {
                header = createHeader(null, privateKey, certificate, issuerName, subjectName);
                if (eventIdentifier != null) {
                    final EntrustEventIdentifier ei = eventIdentifier;
                    header.addGeneralInfo(new InfoTypeAndValue(EntrustEventIdentifier.oid, ei.toASN1Object()));
                }
            }

            // A fresh sender nonce is set on every build. The peer's nonce is echoed as the
            // recipient nonce only when expectedSenderNonce is non-null.
            header.setSenderNonce(createSenderNonce());

            if (expectedSenderNonce != null) {
                header.setRecipNonce(expectedSenderNonce);
            }

            // add optional EncryptedCertPOP
            if (encCertPOP != null) {
                header.addGeneralInfo(new InfoTypeAndValue(EntrustEncCertPOP.oid, encCertPOP.toASN1Object()));
            }

            // build the confirmation (using the certConf supplied by the caller)
            final PKIBody pkiBody = new PKIBody(24, certConf);
            final PKIMessage message = new PKIMessage(header, pkiBody);

            // if an authorization code is available then protect only with the MAC
            if (authCode != null) {
                final byte[] data = DerCoder.encode(message.toASN1Object());
                final byte[] mac = computeMac(data, authCode.toUSASCIIByteArray(), header.getProtectionAlg());
                message.setProtection(mac);
                return message;
            }

            // otherwise sign the confirmation with the private key
            if (privateKey != null) {
                signMessage(message, privateKey);
                return message;
            }

            return message;

        } catch (final EntrustPKIXCMPException e) {
            throw new EntrustPKIXCMPException("Unable to generate the confirmation", e);
        }

    }

    /**
     * Perform the entire confirmation transaction (build, send, verify, process).
     */
    PKIMessage confirm(
            CertConfirmContent certConf,
            final PrivateKey privateKey,
            final X509Certificate certificate,
            final Name issuerName,
            final Name subjectName,
            final byte[] expectedSenderNonce,
            final SecureStringBuffer passwordCAUser,
            final AuthorizationCode authCode,
            final ValidationInfo certVerifier) throws EntrustPKIXCMPException {

        // Only states 10, 3 and 4 are accepted. Any other state is rejected before fields are
        // changed or anything is sent.
        if (!((state == 10) || ((state == 3) || (state == 4)))) {
            throw new IllegalStateException("Before a Confirmation message can be sent, a CMP key management transaction must have been initiated");
        }
        // fill in caller provided values if necessary
        if (privateKey != null) {
            this.privateKey = privateKey;
        }
        if (certificate != null) {
            this.certificate = certificate;
        }
        if (issuerName != null) {
            this.issuerName = issuerName;
        }
        if (subjectName != null) {
            this.subjectName = subjectName;
        }
        if (passwordCAUser != null) {
            this.password = passwordCAUser;
        }
        if (authCode != null) {
            // Only the validated form of the code is kept. It is the object that is wiped after
            // the response is verified.
            this.authCode = authCode.getValidatedAuthorizationCode();
        }
        if ((issuerName == null) && (this.certificate != null)) {
            this.certificate.getSubjectDN();
        }
        if (certVerifier != null) {
            this.validationInfo = certVerifier;
        }

        // create, sign and send the confirmation
        PKIMessage message = null;
        PKIMessage response = null;
        try {
            message = buildConfirmation(certConf, expectedSenderNonce);
            response = sendMessage(message);
        } catch (final EntrustPKIXCMPException e) {
            // The chain is reported before rethrowing, so a failure in either building or sending
            // is both reported and raised with the confirmation context.
            reportErrorChain(e.getMessageChain());
            throw new EntrustPKIXCMPException("PKIX-CMP error during Confirmation: " + e.getMessage(), e);
        }

        // The check runs before verifyResponse, so a MAC-protected response is refused whenever a
        // signature was requested. A signed one is refused if there is no validation info to check
        // it with.
        if (expectSigned) {
            final boolean msSignatureProtected = !CmpProtocolHandler.isMacProtected(response.getHeader());
            if (!msSignatureProtected) {
                throw new EntrustPKIXCMPException("Expecting a signed confirmation message but this message was MAC protected");
            } else {
                if (this.validationInfo == null) {
                    throw new EntrustPKIXCMPException("Received a signed confirmation message but could not verify response because a CertVerifier was not configured for this confirmation message");
                }
            }
        }
        // verify and process the response
        verifyResponse(message, response, this.authCode, this.validationInfo);

        // wipe out the password
        if (this.password != null) {
            this.password.wipe();
            this.password = null;
        }

        // wipe out the auth code
        if (this.authCode != null) {
            this.authCode.wipe();
            this.authCode = null;
        }
        // a signed response is only expected for this confirmation
        expectSigned = false;

        this.session.endSession();

        // State 10 stays 10, state 4 becomes 2, and state 3 becomes 0.
        if (state == 10) {
            // do nothing
        } else if (state == 4) {
            state = 2;
        } else {
            state = 0;
        }

        return response;
    }

    void setExpectSigned(boolean value) {
        this.expectSigned = value;
    }

    @Override
    void reset() {
        super.reset();
        expectSigned = false;
    }

}
