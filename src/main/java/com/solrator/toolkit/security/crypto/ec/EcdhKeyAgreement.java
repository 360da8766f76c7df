package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.ECDSAPrivateKey;
import com.solrator.toolkit.security.provider.ECDSAPublicKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.CodingException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Elliptic curve Diffie-Hellman key agreement.
 * <p>
 * This implementation supports the key agreement primitive for the following algorithm:
 * <ul>
 * <li>ECDH;</li>
 * </ul>
 *
 *
 * @see EcPrivateKey
 * @see EcPublicKey
 * @see ECPrivateKey
 * @see ECPublicKey
 * @see javax.crypto.KeyAgreementSpi
 */
public abstract class EcdhKeyAgreement extends KeyAgreementSpi {

  /**
   * Big-endian x-coordinate of the last-phase product, left-padded to the field byte length. It is
   * null until a last phase completes, engineInit does not clear it, and a failed point validation
   * sets it back to null.
   */
  private byte[] sharedSecret;

  /**
   * Curve arithmetic for the domain parameters of the loaded private key. Every public key passed
   * to engineDoPhase is compared against its parameters.
   */
  CurveBase curveContext;

  /**
   * Private scalar of the loaded key. multiplyPoint implementations combine it with curveContext.
   */
  BigInteger privateScalar;


  /**
   * Creates the KeyAgreementSpi implementation.
   */
  EcdhKeyAgreement() {
  }


  /**
   * Initializes this key agreement with the specified EC private key.
   *
   * @param key the key, which must be an EC private key.
   * @param random the source of randomness (not used).
   * @throws InvalidKeyException if the provided key is invalid, or an unsupported EC private key.
   * @throws IllegalStateException if cryptographic operations are not currently allowed.
   */
  @Override
  protected final void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    // make sure cryptographic operations are allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    // Both fields are cleared first, so a failed initialization leaves no earlier key loaded.
    privateScalar = null;
    curveContext = null;

    // Key types are tried in order: platform ECPrivateKey, then confined key, then the library's
    // ECDSAPrivateKey. Any other type is rejected below.
    if (key instanceof ECPrivateKey) {
      loadPrivateKey((ECPrivateKey) key);
      return;
    }

    // if the key is a confined key, use it as the private key
    if (key instanceof EcConfinedPrivateKey) {
      EcConfinedPrivateKey privateKeyToUse = (EcConfinedPrivateKey) key;

      // check that key agreement was enabled on this key
      if (!privateKeyToUse.isKeyAgreementAllowed()) {
        // The usage flag is checked before conversion, so a key without key-agreement usage never
        // reaches loadPrivateKey.
        throw new InvalidKeyException(
            "An attempt was made to perform key agreement, but key agreement is not permitted by the key usage bound to this confined EC private key");
      }

      loadPrivateKey(privateKeyToUse.toPrivateKey());
      return;
    }


    if (key instanceof ECDSAPrivateKey) {
      ECDSAPrivateKey privateKeyToUse = (ECDSAPrivateKey) key;

      try {
        // The ASN.1 form of the key's parameters becomes a platform ECParameterSpec, so this key
        // takes the same loading path as the others.
        ECParameterSpec localParams = EcParameterFactory.getInstance(privateKeyToUse.getECParameters().toASN1Object());
        EcPrivateKey toUse = new EcPrivateKey(privateKeyToUse.getPrivateExponent(), localParams);
        loadPrivateKey(toUse);
      }
      catch (CodingException e) {
        throw new InvalidKeyException("The EC private key does not have a valid encoding", e);
      }

      return;
    }

    throw new InvalidKeyException(
        "This ECDH key agreement implementation only operates with certain EC keys that exist in software (memory) and during initialization an EC "
            + "private key is required; unsupported key found (" + key.getClass().getName() + ")");
  }


  /**
   * Initializes this key agreement with the specified EC private key. Explicit algorithm parameters are not
   * supported.
   *
   * @param key the key, which must be an EC private key.
   * @param parameters the algorithm parameters, which must be null.
   * @param random the source of randomness (not used).
   * @throws InvalidKeyException if the provided key is invalid, or an unsupported EC private key.
   * @throws InvalidAlgorithmParameterException if the provided algorithm parameters are not null.
   * @throws IllegalStateException if cryptographic operations are not currently allowed.
   */
  @Override
  protected final void engineInit(Key key, AlgorithmParameterSpec parameters, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
    // make sure cryptographic operations are allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    // Any non-null spec is rejected, even one that matches the key's curve. The curve always comes
    // from the private key.
    if (parameters != null) {
      throw new InvalidAlgorithmParameterException("The ECDH key agreement implementation does not support initialization with algorithm parameters (algorithm parameters must be null); "
          + "unsupported key found (" + parameters.getClass().getName() + ")");
    }

    engineInit(key, random);
  }


  /**
   * Loads an EC private scalar into this service.
   *
   * @param inputKey the EC private key to load into this service.
   * @throws InvalidKeyException if the key was not a valid input.
   */
  private void loadPrivateKey(ECPrivateKey inputKey) throws InvalidKeyException {
    ECParameterSpec inputParameters = inputKey.getParams();

    try {
      // If curve arithmetic cannot be built for these parameters, the key is reported as invalid
      // and privateScalar keeps its previous value.
      curveContext = CurveBase.forParameters(inputParameters, curveContext);
    }
    catch (GeneralSecurityException e) {
      throw new InvalidKeyException("The EC private key is invalid", e);
    }

    // The scalar is set only after the curve context was built. This keeps the two fields
    // consistent with each other.
    privateScalar = inputKey.getS();
  }


  /**
   * Multiplies the provided EC public point by the loaded private scalar.
   * <p>
   * If this is the last phase, the x-coordinate of the result is kept as the shared secret and null is returned;
   * otherwise the result is returned as an EC public key.
   * </p>
   *
   * @param key the EC public key to apply in this phase.
   * @param lastPhase whether this is the last phase of the protocol.
   * @return the resulting EC public key, or null in the last phase.
   * @throws InvalidKeyException if the key provided was invalid or an unsupported key.
   * @throws IllegalStateException if cryptographic operations are not currently allowed.
   */
  @Override
  protected final Key engineDoPhase(Key key, boolean lastPhase) throws IllegalStateException, InvalidKeyException {
    // make sure cryptographic operations are allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    ECPoint inputPoint = null;
    // Stays null if the public key reports no parameters. The domain check below is then skipped,
    // and the point is used on the private key's curve.
    ECParameterSpec inputParameters = null;

    // get input info from key
    if (key instanceof ECPublicKey) {
      ECPublicKey keyToUse = (ECPublicKey) key;
      inputPoint = keyToUse.getW();
      inputParameters = keyToUse.getParams();
    }
    else // check for raw ECDSA public key
    if (key instanceof ECDSAPublicKey) {
      ECDSAPublicKey keyToUse = (ECDSAPublicKey) key;

      try {
        inputPoint = new ECPoint(keyToUse.getECPublicPoint().getXCoordinate().getBigInteger(), keyToUse.getECPublicPoint()
            .getYCoordinate().getBigInteger());
        // Parameters decoded from ASN.1 are converted so they can be compared with the private
        // key's parameters.
        inputParameters = EcParameterFactory.getInstance(keyToUse.getECParameters().toASN1Object());
      }
      catch (CodingException e) {
        throw new InvalidKeyException("The EC private key does not have a valid encoding", e);
      }
    }
    else {
      throw new InvalidKeyException(
          "This ECDH key agreement implementation only operates with certain EC keys that exist in software (memory) and during this phase an EC "
              + "public key is required; unsupported key found (" + key.getClass().getName() + ")");
    }

    // parameters of the curve the private key was loaded with
    ECParameterSpec workingParameters = curveContext.getParameters();

    // compare to cached parameters, reject if not the same
    if (inputParameters != null && !EcParameterFactory.isSameDomain(inputParameters, workingParameters)) {
      throw new InvalidKeyException(
          "The domain parameters of the provided EC public key do not match the domain parameters of the EC private key that this algorithm was initialized with; EC domain parameters of public and private keys must match");
    }

    // The finally block validates the input point on every exit from this try. That includes the
    // intermediate return and any exception, and a validation failure replaces either one.
    try {
      // multiply private scalar with input point
      ECPoint sS = multiplyPoint(inputPoint);
      // The point at infinity has no affine x-coordinate to use as the secret, so it is rejected.
      if (sS.equals(ECPoint.POINT_INFINITY)) {
        throw new InvalidKeyException("Scalar point multiplication produced the point at infinity; the public key is likely not valid");
      }

      // if this is not the last phase, return the intermediate result as a public key
      if (!lastPhase) {
        // An intermediate phase returns the product on the private key's curve and leaves
        // sharedSecret untouched.
        return new EcPublicKey(sS, workingParameters);
      }

      // retrieve x-coordinate and convert to octet string
      sharedSecret = CryptoUtils.getMagnitude(sS.getAffineX());

      // Z should have the same length as p (s1 is an element of F(p) and has not necessarily the same
      // length as p).
      int pByteLength = (workingParameters.getCurve().getField().getFieldSize() + 7) >>> 3;

      // For a 521-bit field, (521 + 7) >>> 3 = 66 bytes. An x-coordinate whose magnitude takes 65
      // bytes gets one leading zero byte.
      if (sharedSecret.length < pByteLength) {
        byte[] output = new byte[pByteLength];
        System.arraycopy(sharedSecret, 0, output, pByteLength - sharedSecret.length, sharedSecret.length);

        // The shorter copy is wiped once the padded copy replaces it.
        SecureUtils.wipe(sharedSecret);
        sharedSecret = output;
      }
    }
    finally {
      try {
        curveContext.validatePoint(inputPoint, false);
      }
      catch (GeneralSecurityException e) {
        // Not wiped: the array may be one that generateSecret has already handed out.
        sharedSecret = null;
        throw new InvalidKeyException("The EC public key is invalid", e);
      }
    }

    // method returns from earlier if this is not the last phase of the protocol, so just return
    return null;
  }


  /**
   * <p>
   * Returns the shared secret from this ECDH key agreement as a secret key object.
   * </p>
   * <p>
   * All relevant contributions must be added to the key agreement object before this method may be called.
   * </p>
   * <p>
   * The entire shared secret is used, in other words, the secret key's key bytes is the shared secret.
   * </p>
   *
   * @param algorithm the algorithm name.
   * @return the shared secret as a secret key.
   * @throws InvalidKeyException if the shared secret cannot be converted to a key object.
   * @throws NoSuchAlgorithmException if the algorithm name is unsupported.
   * @throws IllegalStateException if cryptographic operations are not currently allowed.
   */
  @Override
  protected final SecretKey engineGenerateSecret(String algorithm) throws InvalidKeyException,
      NoSuchAlgorithmException, IllegalStateException {
    // make sure cryptographic operations are allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    // The key bytes are the whole padded x-coordinate, so their length equals the field byte
    // length.
    return new SecretKeySpec(sharedSecret, algorithm);
  }


  /**
   * <p>
   * Generates the shared secret from this ECDH key agreement and stores it in the provided output buffer at the
   * specified offset. This method also returns the length of the shared secret.
   * </p>
   * <p>
   * All relevant contributions must be added to the key agreement object before this method may be called.
   * </p>
   *
   * @param output the buffer in which the shared secret is stored.
   * @param offset the offset into the buffer at which the shared secret is stored.
   * @return the length of the shared secret.
   * @throws ShortBufferException if the supplied output buffer was of insufficient size to contain the shared secret.
   * @throws IllegalStateException if cryptographic operations are not currently allowed.
   */
  @Override
  protected final int engineGenerateSecret(byte[] output, int offset) throws ShortBufferException, IllegalStateException {
    // make sure cryptographic operations are allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    // Space is counted from offset to the end of the array. For example, a 32-byte secret at
    // offset 10 needs an array of at least 42 bytes.
    if (output.length - offset < sharedSecret.length) {
      throw new ShortBufferException();
    }

    // store the shared secret to the buffer
    System.arraycopy(sharedSecret, 0, output, offset, sharedSecret.length);

    // return the shared secret length
    return sharedSecret.length;
  }


  /**
   * <p>
   * Generates the shared secret and returns it as a byte[] array.
   * </p>
   * <p>
   * All relevant contributions must be added to the key agreement object before this method may be called.
   * </p>
   *
   * @return the shared secret.
   * @throws IllegalStateException if cryptographic operations are not currently allowed.
   */
  @Override
  protected final byte[] engineGenerateSecret() throws IllegalStateException {
    // make sure cryptographic operations are allowed
    SecurityEngine.assertCryptoOperationsAllowed();

    // The stored array itself is returned, so callers share it. This is why a failed validation in
    // engineDoPhase drops the reference instead of wiping it.
    return sharedSecret;
  }

  /**
   * Multiplies the input point by the loaded private scalar, using the curve implementation chosen by the subclass.
   *
   * @param inputPoint the point of the peer's public key.
   * @return the product of the private scalar and the input point.
   *
   * @throws InvalidKeyException if the input point cannot be used.
   */
  abstract ECPoint multiplyPoint(ECPoint inputPoint) throws InvalidKeyException;

}
