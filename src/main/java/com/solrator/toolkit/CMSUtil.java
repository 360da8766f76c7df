package com.solrator.toolkit;

import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;

import java.security.PrivateKey;

/**
 *  Utilities for working with RecipientInfo when doing CMS decryption.
 */
public final class CMSUtil {

    private CMSUtil() {}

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
        // A null user is a caller error, so it raises IllegalArgumentException rather than
        // NotARecipientException.
        if (user == null) {
            throw new IllegalArgumentException("A user is required");
        }
        // An empty or absent recipient list can never match, so it is reported as not being a
        // recipient.
        if (recipientInfos == null || recipientInfos.length < 1) {
            throw new NotARecipientException("There are no recipients; no recipient information");
        }

        PrivateKey privateKey = null;
        IssuerAndSerialNumber issuerAndSerialNumber = null;
        com.solrator.toolkit.x509.certstore.CollectionCS collectionCS = null;
        // Recipients are tried in array order and the first one the user holds a key for wins;
        // later matches are never looked at.
        for (int signerIndex = 0, numberOfSigners = recipientInfos.length; signerIndex < numberOfSigners; signerIndex++) {
            RecipientInfo recipientInfo = recipientInfos[signerIndex];
            // Null entries in the array are skipped, so a sparse array is tolerated.
            if (recipientInfo == null) {
                continue;
            }

            // only recipient info types 0 and 1 are handled
            int recipientInfoType = recipientInfo.getRecipientInfoType();
            // Any other recipient info type is passed over without error, so a message addressed
            // only through such types ends in NotARecipientException.
            if (recipientInfoType != 0 &&
                recipientInfoType != 1) {
                continue;
            }

            // only identifiers of key id type 0 (issuer and serial number) are matched
            KeyIdentifier keyIdentifiers[] = recipientInfo.getRecipientIdentifiers();
            // One recipient info may carry several identifiers; each is tried until a key is
            // found.
            for (int identifierIndex = 0, numberOfIdentifiers = keyIdentifiers.length; identifierIndex < numberOfIdentifiers; identifierIndex++) {
                if (keyIdentifiers[identifierIndex].getKeyIdType() != 0) {
                    continue;
                }
                try {
                    issuerAndSerialNumber = (IssuerAndSerialNumber) keyIdentifiers[identifierIndex];
                }
                catch (ClassCastException classCastException) {
                    // this shouldn't fail since we checked the keyIdentifiers is type ISSUER_AND_SERIALNUMBER
                    continue;
                }
                
                // A null key means the user holds no key for this issuer and serial number, so the
                // search goes on.
                privateKey = user.getUserPrivateKey(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
                if (privateKey != null) {
                    // Element 0 is the PrivateKey and element 1 is the index of the matching entry
                    // in recipientInfos, boxed as an Integer; callers use it to pick the same
                    // entry when decrypting.
                    return new Object[]{privateKey, new Integer(signerIndex)};
                }
            }
        }
        // Reached only when every entry was null, of an unhandled type, or had no key the user
        // holds.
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
        // Same search as the User overload, but keys come from the key and certificate source; the
        // first matching entry in array order wins.
        for (int signerIndex = 0, numberOfSigners = recipientInfos.length; signerIndex < numberOfSigners; signerIndex++) {
            RecipientInfo recipientInfo = recipientInfos[signerIndex];
            if (recipientInfo == null) {
                continue;
            }

             // only recipient info types 0 and 1 are handled
            int recipientInfoType = recipientInfo.getRecipientInfoType();
            if (recipientInfoType != 0 &&
                recipientInfoType != 1) {
                continue;
            }

             // only identifiers of key id type 0 (issuer and serial number) are matched
            KeyIdentifier keyIdentifiers[] = recipientInfo.getRecipientIdentifiers();
            for (int identifierIndex = 0, numberOfIdentifiers = keyIdentifiers.length; identifierIndex < numberOfIdentifiers; identifierIndex++) {
                if (keyIdentifiers[identifierIndex].getKeyIdType() != 0) {
                    continue;
                }
                try {
                    issuerAndSerialNumber = (IssuerAndSerialNumber) keyIdentifiers[identifierIndex];
                }
                catch (ClassCastException classCastException) {
                    // this shouldn't fail since we checked the keyIdentifiers is type ISSUER_AND_SERIALNUMBER
                    continue;
                }
                
                // A null key means the source has no decryption key for this issuer and serial
                // number, so the next identifier is tried.
                privateKey =  keyAndCertificateSource.getDecryptionKey(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber());
                
                if (privateKey != null) {
                    // Same result layout as the User overload: the key, then the boxed index of
                    // the matching recipient info.
                    return new Object[]{privateKey, new Integer(signerIndex)};
                }
            }
        }
        throw new NotARecipientException("Not a recipient");
    }
}
