package com.solrator.toolkit.security.crypto.signature;

import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PrivilegedExceptionAction;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This abstract class is the base of the toolkit's <code>Signature</code> algorithms. It is both the
 * service a provider registers and a <code>Signature</code> other classes use directly.
 * <p>
 * Each algorithm names three implementations, each a {@link DigitalSignatureImpl}: one for software
 * keys, one for keys on a PKCS#11 token and one for keys held by Microsoft CAPI. Initializing for
 * signing picks the implementation from the kind of private key; verifying always runs in software.
 * A new implementation instance serves each initialization, so nothing of an earlier operation
 * carries over.
 */
public abstract class DigitalSignature extends Signature implements ExtendedSignature {

  /** Whether the implementation digests the data itself, rather than being given a digest. */
  private final boolean digestInternal;

  /**
   * Implementations are held as class names, so one is instantiated only when picked. A null
   * PKCS#11 or CAPI name means keys of that kind are refused.
   */
  private final String softImplName;
  private final String pkcs11ImplName;
  private final String capiImplName;

  /** The parameters set by the caller, or null for the algorithm's defaults. */
  private AlgorithmParameterSpec paramSpec;

  /** The implementation of the current operation; null before the first initialization. */
  private DigitalSignatureImpl impl;

  /** The key classes of the token and CAPI credentials, loaded on first use; null if absent. */
  private static Class<?>[] keyClasses;

  /**
   * Constructor.
   *
   * @param algorithm the signature algorithm name
   * @param digestInternal whether the implementation digests the data itself
   * @param softImplName the class name of the software implementation
   * @param pkcs11ImplName the class name of the PKCS#11 implementation, or null
   * @param capiImplName the class name of the CAPI implementation, or null
   */
  protected DigitalSignature(String algorithm, boolean digestInternal, String softImplName,
    String pkcs11ImplName, String capiImplName) {
    super(algorithm);
    this.digestInternal = digestInternal;
    this.softImplName = softImplName;
    this.pkcs11ImplName = pkcs11ImplName;
    this.capiImplName = capiImplName;
  }

  /**
   * Returns a new instance of the named implementation.
   *
   * @param className the implementation class name
   * @exception RuntimeException if the implementation cannot be instantiated
   */
  protected abstract DigitalSignatureImpl getDigitalSignatureImpl(String className)
    throws RuntimeException;

  /**
   * Returns the parameters used when the caller sets none; null if the algorithm has none.
   */
  protected AlgorithmParameterSpec generateDefaultParameters() {
    return null;
  }

  /**
   * Asserts that the given parameters suit this algorithm. This default accepts none.
   *
   * @exception InvalidAlgorithmParameterException if they don't
   */
  protected void assertParametersValid(AlgorithmParameterSpec paramSpec)
    throws InvalidAlgorithmParameterException {
    // Subclasses that take parameters override this. Null never reaches it, since
    // engineSetParameter skips the check for null.
    throw new InvalidAlgorithmParameterException("The " + getAlgorithm() +
      " signature algorithm takes no parameters");
  }

  /**
   * Converts the given parameters to their opaque form; null if there are none.
   */
  protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec paramSpec) {
    return null;
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    if (privateKey == null) throw new InvalidKeyException("The private key is null");
    String implName;
    Class<?>[] classes = getKeyClasses();
    // The token key class is tested before the CAPI classes. A class that could not be loaded is
    // null and never matches.
    if (classes[0] != null && classes[0].isInstance(privateKey)) implName = pkcs11ImplName;
    else if ((classes[1] != null && classes[1].isInstance(privateKey)) ||
      (classes[2] != null && classes[2].isInstance(privateKey))) implName = capiImplName;
    else implName = softImplName;
    // The key kind was recognized, but this algorithm has no implementation for it.
    if (implName == null)
      throw new InvalidKeyException("The " + getAlgorithm() + " signature algorithm does not " +
        "support keys of type " + privateKey.getClass().getName());
    // The new implementation is fully set up before it replaces impl. If initialization throws,
    // the earlier implementation stays in place.
    DigitalSignatureImpl newImpl = getDigitalSignatureImpl(implName);
    // appRandom is the SecureRandom passed to initSign, or null if none was given. It is set
    // before the key is taken.
    newImpl.setPrng(appRandom);
    newImpl.engineInitSign(privateKey, currentParameters());
    newImpl.configureDigestAlg(digestInternal);
    impl = newImpl;
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    if (publicKey == null) throw new InvalidKeyException("The public key is null");
    // Verification always uses the software implementation, whatever the key's class.
    DigitalSignatureImpl newImpl = getDigitalSignatureImpl(softImplName);
    newImpl.engineInitVerify(publicKey, currentParameters());
    newImpl.configureDigestAlg(digestInternal);
    impl = newImpl;
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    // Updates, signing and verifying all go to the implementation of the last successful
    // initialization. Before any initialization they throw SignatureException.
    initializedImpl().engineUpdate(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    initializedImpl().engineUpdate(b, off, len);
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    return initializedImpl().engineSign();
  }

  @Override
  protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException {
    return initializedImpl().engineSign(outbuf, offset, len);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return initializedImpl().engineVerify(sigBytes);
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes, int offset, int length)
    throws SignatureException {
    return initializedImpl().engineVerify(sigBytes, offset, length);
  }

  /**
   * Sets the parameters the next initialization uses; null returns to the defaults.
   */
  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {
    // A bad spec fails here, at setParameter time. It takes effect only at the next
    // initialization; the current implementation keeps what it was given.
    if (params != null) assertParametersValid(params);
    paramSpec = params;
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    // Reports the caller's spec or the defaults, even before any initialization.
    return toAlgorithmParameters(currentParameters());
  }

  /** @deprecated the string-named parameters are not supported. */
  @Deprecated
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new InvalidParameterException("Parameter '" + param + "' is not supported");
  }

  /** @deprecated the string-named parameters are not supported. */
  @Deprecated
  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new InvalidParameterException("Parameter '" + param + "' is not supported");
  }

  @Override
  public byte[] getDigest() {
    // Null before the first initialization.
    return impl == null ? null : impl.getDigest();
  }

  private AlgorithmParameterSpec currentParameters() {
    // The defaults are generated again on every call, not cached.
    return paramSpec != null ? paramSpec : generateDefaultParameters();
  }

  private DigitalSignatureImpl initializedImpl() throws SignatureException {
    if (impl == null) throw new SignatureException("The signature object is not initialized");
    return impl;
  }

  /**
   * The token, CAPI and CAPI dummy private key classes, each null where it cannot be loaded.
   */
  private static synchronized Class<?>[] getKeyClasses() {
    // Loaded once, under the class lock, and shared by all instances. An entry that failed to load
    // stays null and is never retried.
    if (keyClasses == null)
      keyClasses = new Class<?>[] {loadKeyClass(new TokenPrivateKeyLoader()),
        loadKeyClass(new CapiPrivateKeyLoader()), loadKeyClass(new CapiDummyPrivateKeyLoader())};
    return keyClasses;
  }

  private static Class<?> loadKeyClass(PrivilegedExceptionAction<Class<?>> loader) {
    try {
      // The loaders run with this class's permissions, not the caller's.
      return AccessController.doPrivileged(loader);
    }
    catch (Exception e) {
      return null;
    }
    catch (LinkageError e) {
      // A class that is found but fails to link throws an Error, not an Exception. Either way that
      // key kind is treated as absent.
      return null;
    }
  }
}
