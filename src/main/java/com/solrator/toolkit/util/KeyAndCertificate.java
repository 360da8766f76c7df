package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public final class KeyAndCertificate
{

    PrivateKey  privateKey;
    Certificate certificate;

    /**
	 * Associate a key with a certificate
	 */
    public KeyAndCertificate(PrivateKey key, Certificate cert)
    {
        certificate = cert;
        privateKey = key;
    }

    /**
	 * Get certificate from a key/cert pair.
	 */
    public Certificate getCert()
    {
        return certificate;
    }

    public PrivateKey getKey()
    {
        return privateKey;
    }

    /**
	 * Takes a private key and a Cert and decides if the private
	 * key matches the public key of the cert
	 */
    public static boolean matchKeyToCert(PrivateKey key, Certificate cert)
    {
        // Single-element lists are wrapped in ArrayList because matchKeysToCertificates removes
        // matched certificates from the list it is given.
        ArrayList keyList = new ArrayList();
        ArrayList certList = new ArrayList();
        keyList.add(key);
        certList.add(cert);

        if (matchKeysToCertificates(keyList, certList) != null)
        {
            return true;
        }
        return false;
    }

    /**
	* Takes a list of private keys and a list of certificates and decides which
	* private key goes with which
	* public key of the cert
	 */
    public static KeyAndCertificate[] matchKeysToCertificates(List<PrivateKey> keys, List<Certificate> certs)
    {
        // Slot i pairs with keys[i]. The whole result is null as soon as any key has no
        // certificate.
        KeyAndCertificate[] keycertpairs = new KeyAndCertificate[keys.size()];
        boolean match = false;
        for (int i = 0; i < keys.size(); i++)
        {
            match = false;
            for (int j = 0; j < certs.size(); j++)
            {
                PublicKey pub = certs.get(j).getPublicKey();
                match = matchKeyToPublicKey(keys.get(i), pub);

                if (match)
                {
                    // Found a matching cert for the key!
                    keycertpairs[i] = new KeyAndCertificate(keys.get(i), certs.get(j));

                    // This removes the entry from the caller's list, so one certificate can pair
                    // with at most one key. After the call the caller's list holds only the
                    // unmatched certificates.
                    certs.remove(j); // save the cpu from not doing this check
                    break;           // again so remove this cert from the
                                     // possibilities and carry on
                }
            }
            if (!match)
            {
                // Didn't find a match for a key??
                return null;
            }
        }
        return keycertpairs;
    }

    public static boolean matchKeyToPublicKey(java.security.PrivateKey key,
                                               java.security.PublicKey pub)
    {
        if (key == null || pub == null)
        {
            return false;
        }

        //This code tests whether a private key matches the public key by signing and verifying
        //a fixed string, and failing that by encrypting then decrypting it and checking that
        //the original string matches the decrypted string.
        byte[] fixedClearText = "fixed string for signing".getBytes();

        try
        {
            //test signing/verifying
            Signature theSignature = null;
            String algo = key.getAlgorithm();
            if ("RSA".equalsIgnoreCase(algo))
            {
                // Only RSA, DSA and EC keys get a signature test. Any other algorithm returns
                // false without trying encryption.
                theSignature = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
            }
            else if ("DSA".equalsIgnoreCase(algo))
            {
                theSignature = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
            }
            else if ("EC".equalsIgnoreCase(algo) || "ECDSA".equalsIgnoreCase(algo))
            {
                theSignature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
            }

            if (theSignature == null)
            {
                //unknown algorithm
                return false;
            }
            theSignature.initSign(key);
            theSignature.update(fixedClearText);
            byte[] gotSignedBlob = theSignature.sign();
            theSignature.initVerify(pub);
            theSignature.update(fixedClearText);
            // If verification fails or anything throws, the code falls through to an RSA round
            // trip. The key can still match that way.
            if (theSignature.verify(gotSignedBlob))
            {
                //it checks.
                return true;
            }
        }
        catch (Exception signErr)
        {
            // fall through to the encryption test
        }

        try
        {
            java.security.Key tempCipherKey = null;
            javax.crypto.Cipher theCipher = null;

            //test encrypt/decrypt
            String cryptoAlgo = key.getAlgorithm();

            if ("RSA".equalsIgnoreCase(cryptoAlgo))
            {
                theCipher = AlgorithmID.CipherAlgs.rsaEncryption.getCipherInstance();
                // Encrypting with the public key and decrypting with the private key recovers the
                // clear text only if the two belong together.
                tempCipherKey = pub;
            }

            if (theCipher == null)
            {
                //unknown algorithm
                return false;
            }

            //test encrypt/decrypt
            theCipher.init(Cipher.ENCRYPT_MODE, tempCipherKey);
            byte[] cipherText = theCipher.doFinal(fixedClearText);

            theCipher.init(Cipher.DECRYPT_MODE, key);
            byte[] outputAfterDecryption = theCipher.doFinal(cipherText);

            if (!Arrays.equals(outputAfterDecryption, fixedClearText))
            {
                return false;
            }

            return true;
        }
        catch (Exception eer)
        {
            //exception excludes this key
            return false;
        }
    }

    /**
     * The match flag is set once and never cleared. Keys without a match leave a null slot. The
     * result is null only when no key matched at all.
     */
    public static KeyPair [] matchKeysToPublicKeys(List<PrivateKey> keys, List<PublicKey> publickeys)
    {
        KeyPair[] keypairs = new KeyPair[keys.size()];
        boolean match = false;
        for (int i = 0; i < keys.size(); i++)
        {
            for (int j = 0; j < publickeys.size(); j++)
            {
                PublicKey pub = publickeys.get(j);

                if (matchKeyToPublicKey(keys.get(i), pub))
                {
                    // Found a matching pub key for this priv key
                    keypairs[i] = new KeyPair(publickeys.get(j), keys.get(i));
                    match = true;
                    // Matched public keys are removed from the caller's list, so each can pair
                    // with only one private key.
                    publickeys.remove(j); // to save the cpu from not doing a check again,
                                      // remove this key from the possibilities
                    break;       // Move onto the next key
                }
            }
        }
        if (!match)
        {
            // No key matched any public key
            return null;
        }
        return keypairs;
    }
}
