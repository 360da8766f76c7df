/*
 * Reads and writes key and certificate sections of an APF profile through ApfReader, filling or
 * draining a list of CredentialEntry objects. Entries are named with 1-based numeric suffixes,
 * such as "Key1" or "Certificate2", and a count entry gives how many there are. The Keys and
 * Intermediate CA Certificates sections carry a MAC, stored in the Password Token section. Loads
 * check the MAC before reading a section's entries, and saves compute it after writing them. The
 * Private Keys section is paired with Certificate History, whose NameN entries label KeyN.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.security.KeyException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

final class CredentialStorage {

    static void loadPrivateKeys(
            ApfReader apf,
            List<CredentialEntry> keyRing,
            String identityName,
            X509Certificate signingCertificate)
    throws UserFatalException
    {
        // load the private keys

        // get the key count
        int keyCount = apf.readInt("Private Keys", "KeyCount", true);

        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a negative integer");
        }
        if (keyCount == 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Private Keys' contains a value of '0'; at least one decryption private key is required");
        }

        // index assigned to each loaded encryption key
        int defaultEncryptionIndex = 0;

        CredentialEntry ksee;
        // process all the entries in the Private Keys section
        String signerName = null;
        if (signingCertificate != null) {
            signerName = CredentialEntry.computeName(signingCertificate);
        }

        // loop through all entries in the Private Keys section
        for (int i = 1; i <= keyCount; i++) {

            String entryName = apf.readEncodedString("Certificate History", "Name"+i, true);

            // With no signing certificate, signerName is null and this test is false, so every key
            // is treated as a historic key labelled only by name.
            if (entryName.equals(signerName)) {

                // The signer's key is read with the key usage taken from its certificate. Historic
                // keys are read with no key usage and carry no certificate.
                KeyUsage keyUsage = CredentialEntry.getKeyUsage(signingCertificate, null);
                EntrustPrivateKey key = apf.readPrivateKey("Private Keys", "Key"+i, keyUsage);
                ksee = new CredentialEntry(key, signingCertificate);

                // mark as encryption key
                KeyAttributes2 attr = ksee.getAttributes();
                attr.setHistoric(Boolean.FALSE);
                attr.setPurpose("Encryption");
                attr.setIndex( new Integer(defaultEncryptionIndex++));

            } else {

                // Do not match with the identity cert keys
                if (entryName.equals(identityName)) {
                    continue;
                }

                EntrustPrivateKey key = apf.readPrivateKey("Private Keys", "Key"+i, (KeyUsage) null);
                ksee = new CredentialEntry(key, entryName);

                // mark as encryption key
                KeyAttributes2 attr = ksee.getAttributes();
                attr.setHistoric(Boolean.TRUE);
                attr.setPurpose("Encryption");
                attr.setIndex( new Integer(defaultEncryptionIndex++));

            }

            keyRing.add(ksee);

        }

    }

    /**
     * Loads the version 3 keys of an auxiliary profile (the APF a token writer keeps beside a
     * token) as loadPrivateKeys does, except that the section may hold no key: the current keys
     * are on the token, and only history keys that are not are kept in the file.
     */
    static void loadLegacyKeys(
            ApfReader apf,
            List<CredentialEntry> keyRing,
            String identityName,
            X509Certificate signingCertificate)
    throws UserFatalException
    {
        // KeyCount is read here only to detect the empty case, in which nothing is added to
        // keyRing. A negative count still reaches loadPrivateKeys and is rejected there.
        if (apf.readInt("Private Keys", "KeyCount", true) != 0) {
            loadPrivateKeys(apf, keyRing, identityName, signingCertificate);
        }
    }

    static void loadKeys(ApfReader apf, List<CredentialEntry> keyRing) throws UserFatalException {

        // the Keys section is tamper-proofed

        // check the section's MAC
        byte[] mac = apf.computeSectionMac("Keys");
        String sectionMAC = apf.getString("Password Token", "Keys MAC");
        byte[] expectedMac = Util.toByteArray(sectionMAC);
        if (!CryptoUtils.isEqual(mac, expectedMac)) {
            throw new UserFatalException("The 'Keys' section has been tampered");
        }

        // get the key count
        int keyCount = apf.readInt("Keys", "KeyCount", true);
        if (keyCount < 0) {
            throw new UserFatalException("The entry 'KeyCount' in section 'Keys' contains a negative integer");
        }

        // process all the entries in the Keys section
        for (int i = 1; i <= keyCount; i++) {

            X509Certificate certificate = apf.readCertificate("Keys", "Certificate"+i, false);
            String keyIdentifier = null;
            // A key identifier is looked up only when the certificate is absent, so an entry with
            // a certificate is built with a null identifier.
            if (certificate == null) {
                keyIdentifier = apf.readString("Keys", "Key Identifier"+i, false);
            }
            if (certificate == null && keyIdentifier == null) {
                throw new UserFatalException("The entries 'Certificate"+i+"' and 'Key Identifier"+i+"' in section 'Keys' are both missing; at least one must be be present");
            }

            byte[] serializedKsee = apf.readBytes("Keys", "Other Data"+i, true);
            KeyAttributes2 attributes = null;
            try {
                attributes = new KeyAttributes2(Util.toASCIIString(serializedKsee));
            } catch (ParseException e) {
                throw new UserFatalException("The 'Other Data"+i+"' entry in section 'Keys' does not contain properly formatted Other Data", e);
            }

            // Key usage comes from both the certificate, possibly null, and the parsed attributes,
            // which is why Other Data must be parsed before the key is read.
            KeyUsage keyUsage = CredentialEntry.getKeyUsage(certificate, attributes);

            EntrustPrivateKey key = apf.readPrivateKey("Keys", "Private Key"+i, keyUsage);

            CredentialEntry ksee = new CredentialEntry(key, keyIdentifier, certificate, attributes);
            keyRing.add(ksee);
        }

    }

    static List<X509Certificate> loadIntermediateCertificates(ApfReader apf) throws UserFatalException {

        // the Intermediate Certificates section is optional and tamper-proofed

        // get the tampering hash from ApfReader
        String mac = apf.getString("Password Token", "Intermediate CA Certificates MAC", null);
        // Absence of the MAC entry means there is no section, and callers get null rather than an
        // empty list.
        if (mac == null) {

            // this section is optional
            return null;
        }

        // verify the MAC on the certificate entries
        byte[] macBytes = apf.computeSectionMac("Intermediate CA Certificates");
        if (!CryptoUtils.isEqual(macBytes, Util.toByteArray(mac))) {
            throw new UserFatalException("The 'Intermediate CA Certificates' section has been tampered");
        }

        // get the certificate count
        int certificateCount = apf.readInt("Intermediate CA Certificates", "CertificateCount", true);
        if (certificateCount < 0) {
            throw new UserFatalException("The entry 'CertificateCount' in section 'Intermediate CA Certificates' contains a negative integer");
        }

        // add each certificate to the list
        List<X509Certificate> list = new ArrayList<X509Certificate>(certificateCount);
        for (int i = 1; i <= certificateCount; i++) {
            X509Certificate certificate = apf.readCertificate("Intermediate CA Certificates", "Certificate"+i, true);
            list.add(certificate);
        }

        return list;
    }

    /**
     * Save the encryption keys to both the Private Keys and Certificate History sections.
     */
    static CredentialEntry savePrivateKeys(ApfReader apf, List<CredentialEntry> keyRing) throws UserFatalException {

        CredentialEntry idKey = null;
        int keyCount = 0;
        for (CredentialEntry entry : keyRing) {

            KeyAttributes2 attrs = entry.getAttributes();

            // Test whether Encryption private key
            Object purpose = attrs.getPurpose();
            // Only entries whose purpose is "Encryption" are written. They are renumbered from 1
            // in ring order: a ring of [signing key, A, B] with A and B for encryption gives Key1
            // = A, Key2 = B and KeyCount 2, and returns B. If there are none, the count is 0 and
            // null is returned.
            if ("Encryption".equals(purpose)) {

                keyCount++;

                // the last encryption entry is returned
                idKey = entry;

                byte[] encoded = null;
                try {
                    // The unmasked key bytes are wiped in the finally block whether or not the
                    // write succeeds.
                    encoded = CredentialWriterBase.unmaskKey(entry.getPrivateKey());
                    apf.writeEncodedEntry("Private Keys", "Key"+keyCount, encoded);
                } catch (KeyException e) {
                    throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
                } finally {
                    SecureUtils.wipe(encoded);
                	encoded = null;
                }

                apf.writeEncodedEntry("Certificate History", "Name"+keyCount, entry.getIdentifier());

            }
        }

        // The count is written only after every entry has been written, so it is not written if an
        // exception stops the loop.
        apf.putInt("Private Keys", "KeyCount", keyCount);
        return idKey;

    }

    /**
     * Save all keys to the Keys section.
     */
    static void saveKeys(ApfReader apf, List<CredentialEntry> keyRing) throws UserFatalException {

        int keyCount = keyRing.size();
        // Entries keep their ring positions: entry i-1 becomes suffix i. A certificate entry is
        // written only when the entry has one, matching loadKeys, which then falls back to the key
        // identifier.
        apf.putInt("Keys", "KeyCount", keyCount);

        for (int i = 1; i <= keyCount; i++) {

            CredentialEntry entry = keyRing.get(i-1);
            byte[] encoded = null;
            try {
                encoded = CredentialWriterBase.unmaskKey(entry.getPrivateKey());
                apf.writeEntry("Keys", "Private Key"+i, encoded);
            } catch (KeyException e) {
                throw new UserFatalException("Unable to write keys to the Entrust Digital Identity store", e);
            } finally {
            	SecureUtils.wipe(encoded);
            	encoded = null;
            }
            apf.writeEntry("Keys", "Key Identifier"+i, entry.getIdentifier());

            X509Certificate certificate = entry.getCertificate();
            if (certificate != null) {
                apf.writeEntry("Keys", "Certificate"+i, certificate);
            }

            apf.writeEntry("Keys", "Other Data"+i, entry.getAttributes().encode());
        }

        // generate the section's MAC
        byte[] mac = apf.computeSectionMac("Keys");
        apf.putString("Password Token", "Keys MAC", Util.toString(mac, ""));
    }

    static void saveIntermediateCertificates(ApfReader apf, List<X509Certificate> intermediateCertificates) throws UserFatalException {

        // only proceed if specified AND non-empty
        if ( intermediateCertificates != null ) {
            int certificateCount = intermediateCertificates.size();
            if ( certificateCount != 0 ) {
                apf.putInt("Intermediate CA Certificates", "CertificateCount", certificateCount);
                for (int i = 1; i <= certificateCount; i++) {
                    apf.writeEntry("Intermediate CA Certificates", "Certificate"+i, intermediateCertificates.get(i-1));
                }
                // generate the section's MAC
                byte[] mac = apf.computeSectionMac("Intermediate CA Certificates");
                apf.putString("Password Token", "Intermediate CA Certificates MAC", Util.toString(mac, ""));
            }
        }

    }

}
