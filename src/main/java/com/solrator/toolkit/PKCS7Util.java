package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;

import java.security.PrivateKey;

/**
 *  Utilities for working with RecipientInfo when doing PKCS#7 decryption.
 */
public final class PKCS7Util {

    private PKCS7Util() {}

    /**
     *  Obtains the recipient's decryption key from the given User.
     *  @param user
     *      A User 
     *  @param recipientInfos
     *      An array of RecipientInfo
     *  @return  The decryption key as a java.security.PrivateKey.
     *  @throws NotARecipientException
     *      If the user is not included in the recipient infos.
     */
    public static Object[] getRecipientDecryptionKey(com.solrator.toolkit.User user, RecipientInfo recipientInfos[])
    throws NotARecipientException, UserNotLoggedInException {
        // A null user is a caller error, unlike an empty recipient list, which reports
        // NotARecipientException.
        if (user == null) {
            throw new IllegalArgumentException("A user is required");
        }
        if (recipientInfos == null || recipientInfos.length < 1) {
            throw new NotARecipientException("There are no recipients; no recipient information");
        }

        PrivateKey privateKey = null;
        IssuerAndSerialNumber issuerAndSerialNumber = null;
		com.solrator.toolkit.x509.certstore.CollectionCS collectionCS = null;
        // Entries are tried in array order and the first one the user holds a key for is returned.
        for (int signerIndex = 0, numberOfSigners = recipientInfos.length; signerIndex < numberOfSigners; signerIndex++) {
            RecipientInfo recipientInfo = recipientInfos[signerIndex];
            if (recipientInfo == null) {
                continue;
            }

            // recipients are matched by issuer and serial number only
            issuerAndSerialNumber =  recipientInfo.getIssuerAndSerialNumber();
            // Entries without an issuer and serial number cannot be matched and are skipped.
            if (issuerAndSerialNumber == null) {
                continue;
            }
            // A null key means the user is not this recipient, so the loop goes on.
            privateKey = user.getUserPrivateKey(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
            if (privateKey != null) {
                // Element 0 is the key and element 1 the boxed index of the matching recipient
                // info.
                return new Object[]{privateKey, new Integer(signerIndex)};
            }
        }
        // Reached when no entry yields a key, including when every entry was null.
        throw new NotARecipientException("The user '" + user.getUserDN() + "' is not a recipeint");
    }
    /**
     *  Obtains the recipients decryption key from the given key and certificate source.
     *  @param keyAndCertificateSource  A KeyAndCertificate source.
     *  @param recipientInfos           An array of RecipientInfo.
     *  @return The decryption key as a java.security.PrivateKey.
     *  @throws NotARecipientException
     *      If the user is not included in the recipient infos.
     */
    public static Object[] getRecipientDecryptionKey(com.solrator.toolkit.KeyAndCertificateSource keyAndCertificateSource, RecipientInfo recipientInfos[])
    throws NotARecipientException {
        // A null source is a caller error and raises IllegalArgumentException.
        if (keyAndCertificateSource == null) {
            throw new IllegalArgumentException("A key and certificate source is required");
        }
        if (recipientInfos == null || recipientInfos.length < 1) {
            throw new NotARecipientException("There are no recipients; no recipient information");
        }

        PrivateKey privateKey = null;
        IssuerAndSerialNumber issuerAndSerialNumber = null;
		com.solrator.toolkit.x509.certstore.CollectionCS collectionCS = null;
        // First match in array order wins, as in the User overload.
        for (int signerIndex = 0, numberOfSigners = recipientInfos.length; signerIndex < numberOfSigners; signerIndex++) {
            RecipientInfo recipientInfo = recipientInfos[signerIndex];
            if (recipientInfo == null) {
                continue;
            }

            // recipients are matched by issuer and serial number only
            issuerAndSerialNumber =  recipientInfo.getIssuerAndSerialNumber();
            if (issuerAndSerialNumber == null) {
                continue;
            }
                
            // A null result means the source holds no key for this recipient, so the next entry is
            // tried.
            privateKey =  keyAndCertificateSource.getDecryptionKey(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
                
            if (privateKey != null) {
                // The result layout matches the User overload: key, then boxed recipient index.
                return new Object[]{privateKey, new Integer(signerIndex)};
            }
        }
        throw new NotARecipientException("Not a recipient");
    }
}
