package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * This class generates a SPEKE key pair from the prime p and the
 * generator S given in initialize.
 */

public class SPEKEKeyPairGenerator extends KeyPairGenerator {
  /**
   * Constructor for SPEKEKeyPairGenerator.
   */

  public SPEKEKeyPairGenerator () {
    // The name must match the one passed to the agreement and generator lookups, "SPEKE".
    super ("SPEKE");
  }


  /**
   *  Initialize the key pair generator.
   * 
   */

  public void initialize(AlgorithmParameterSpec params) throws InvalidParameterException {
    SecurityEngine.assertCryptoOperationsAllowed();
    SPEKEParameterSpec spekeParams = null;

    try {
    	spekeParams = (SPEKEParameterSpec) params;
    } catch (ClassCastException e) {
        throw new InvalidParameterException("Unsupported SPEKE key generation parameter specification; "
                + "This SPEKE key generation algorithm implementation only supports the following SPEKE key "
                + "generation parameter specifications: ['" + SPEKEParameterSpec.class.getName() + "'], "
                + "found: '" + params.getClass().getName() + "'");
    }
    
    // The limit counts BigInteger's sign byte, so S may have up to 25 magnitude bytes. For
    // example, a 200-bit S with its top bit set encodes to 26 bytes and is accepted.
    if (spekeParams.getS().toByteArray().length > (1 + this.maxSBytes))
      throw new InvalidParameterException ("Invalid byte size of parameter S: " + spekeParams.getS().toByteArray().length);
    this.s = spekeParams.getS();
    this.p = spekeParams.getP(); 
    // Clears any pending pair, so a consistency check never compares keys made under different
    // parameters.
    pendingPair = null;
  }


  /**
   * Generates a key pair using the values defined in initialize. If this generator
   * was not initialized, an InvalidParameterException is thrown.
   *
   * 
   */

  public KeyPair generateKeyPair() throws InvalidParameterException  {
    // Logged on every call, including the extra recursive call that makes the pending pair.
    Fips140AuditLogger.writeFipsAuditLog( "Key Generation: Generating SPEKE Key Pair" );
    SecurityEngine.assertCryptoOperationsAllowed();
    if (random == null) { // lazily obtain the default secure random
      random =  Entrust.getDefaultSecureRandomInstance();
    }

    if ((p==null) || (s==null))
		throw new InvalidParameterException ("Null parameters");

    SPEKEParameterSpec der = new SPEKEParameterSpec(this.p, this.s);
    BigInteger r;
    int bitLength;
    // Redraws until bit 199 is set, so R is always in [2^199, 2^200). About half of the draws are
    // discarded.
    do {
        r = new BigInteger(this.privateKeyBits, this.random);
        bitLength = r.bitLength();
    } while (bitLength != this.privateKeyBits);
    SPEKEPrivateKey privKey = new SPEKEPrivateKey(r, der);
    BigInteger q = s.modPow(r, p);
    SPEKEPublicKey pubKey = new SPEKEPublicKey(q, der);
    KeyPair pair = new KeyPair(pubKey, privKey);

    /* In FIPS Mode (or engine state 1), run a pair-wise consistency check against a pending key
     * before releasing this key. If the test is not successful, the engine moves to an error state.
     */
    if ( (!SecurityEngine.isInFIPSMode()) && (SecurityEngine.getState() != 1) ) {
	    return pair; //simply return the pair if neither in FIPS Mode nor in state 1
	} else {
		// After the first checked call, every new pair is tested against the same stored pending
		// pair.
		if (this.pendingPair != null) {
		    //We have a pending key pair, compare it to our current key pair and return the current pair.
		    checkPairwiseConsistency(pair);
		    return pair;
		}
    }

    //We have not yet generated a pending key pair: keep this pair as the pending pair
    //and recursively call this method.
    this.pendingPair = pair;
	// Recurses once. The pending pair is now set, so the next call takes the checking branch and
	// returns a second, tested pair.
	return generateKeyPair();
  }
    /**
     * Reset by initialize and set on the first checked generateKeyPair call.
     */
    private KeyPair pendingPair;

    /* Test the consistency of the pair passed in by generating shared secrets with the pending pair
     * in both directions and comparing them. If they differ, the engine enters an error state.
     */
    private void checkPairwiseConsistency(KeyPair pair) {
        KeyAgreement key_agreement = null;
        try {
            key_agreement = KeyAgreement.getInstance("SPEKE","Entrust");
        } catch (GeneralSecurityException e) {
            SecurityEngine.setErrorState("Unable to perform DH pair-wise consistency test - please ensure all required Providers are registered:" + e.toString());
        }

        byte[] secret1 = null;
        byte[] secret2 = null;

        try {
            // The parameter form of init is used, so both directions run with this generator's p
            // and s.
            SPEKEParameterSpec dhPS = new SPEKEParameterSpec(this.p, this.s);
            key_agreement.init(pair.getPrivate(), dhPS);
            key_agreement.doPhase(this.pendingPair.getPublic(), true);
            secret1 = key_agreement.generateSecret();

            key_agreement.init(this.pendingPair.getPrivate(), dhPS);
            key_agreement.doPhase(pair.getPublic(), true);
            secret2 = key_agreement.generateSecret();
        } catch (GeneralSecurityException e) {
            SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed: error occurred during key agreement operation: " + e.toString());
        }
        if (! Arrays.equals(secret1, secret2)) { 
            SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed");
        }
    }

    private final int privateKeyBits = 200; // bit size of secret key
    private final int maxSBytes = 25;
    private SecureRandom random;
    private BigInteger s, p;

}
