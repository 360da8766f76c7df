package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.util.SecureUtils;

import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base for signature implementations that either hash the input with a software MessageDigest or
 * take a ready-made digest through update. Subclasses only supply key setup and sign/verify over
 * the finished digest.
 */
public abstract class DigitalSignatureWithSoftDigestImpl extends DigitalSignatureImpl {

  /**
   * The default size of the digest buffer, used when no digest algorithm has been
   * designated for this signature object.
   */
  private static final int DEFAULT_DIGEST_BUFFER_SIZE = 64;

  /**
   * The following is the message digest instance used internally to compute a digest of
   * plaintext data on-the-fly as part of a signature computation/signature verification.
   *
   * This may be null:  A null value indicates that this signature implementation
   * accepts a digest as input, i.e. that a message digest instance won't be
   * used to hash the plaintext as part of the signature computation/signature verification
   * process.
   */
  private MessageDigest digest;

  /**
   * The following is the length of digest values expected by this
   * signature algorithm implementation.
   */
  private int digestLength;

  /**
   * The following is the internal buffer holding the digest, either the one computed by
   * this object's message digest instance or the one passed into this object through the
   * engineUpdate() operations.
   */
  private byte[] buffer;

  /**
   * The following designates the number of valid bytes held in the {@link #buffer} member
   * variable.
   */
  private int bufferedCount;

  /**
   * The following buffer references the last digest processed by this signature
   * object.  This supports the {@link #getDigest()} operation.
   *
   * This is cleared in the engineInitSign/engineInitVerify and engineUpdate operations,
   * and set when a sign/verify operation is performed.
   *
   * Note that this is not cleaned-up, wiped or cleared when this signature object is no
   * longer needed.
   */
  private byte[] lastDigest;

  /**
   * Default constructor.
   */
  protected DigitalSignatureWithSoftDigestImpl() {
    // Leaves the digest algorithm info unset, so the digest and buffer stay null until
    // configureDigestAlg runs; with no algorithm, the buffer then grows to fit whatever digest is
    // passed in.
    super();
  } // DigitalSignatureWithSoftDigestImpl()

  /**
   * Constructor that takes an algorithm descriptor.
   *
   * @param digestAlgInfo
   *          This is the internal {@linkplain DigestAlgorithmInfo digest algorithm descriptor}
   *          that specifies the digest algorithm used by this digital signature.
   */
  protected DigitalSignatureWithSoftDigestImpl(DigestAlgorithmInfo digestAlgInfo) {
    // Called from the constructor, so the base class's handling of the descriptor runs before any
    // subclass fields are initialized.
    setDigestAlgInfo(digestAlgInfo);
  } // DigitalSignatureWithSoftDigestImpl(DigestAlgorithmInfo)

  /**
   * Returns a copy of the digest value that was last processed by this digital signature object.
   *
   * @return This returns a copy of the digest value that was last processed by this digital
   *         signature object.  A null value is returned if no digest value has been processed
   *         by this digital signature object.
   */
  @Override
  protected final byte[] getDigest() {
    // A clone is handed out, so callers cannot alter the digest that was signed or verified.
    if (lastDigest == null) return null;
    else return lastDigest.clone();
  } // getDigest()

  /**
   * Initializes this object for signing.
   *
   * This implementation performs the following steps:
   *
   * <ol>
   * <li>Clears all buffered data and sets the digest to null.</li>
   * <li>Invokes the {@link #engineInit(PrivateKey, AlgorithmParameterSpec)} method.</li>
   * </ol>
   *
   * @param key
   *          The private key to use in signing.
   * @param params
   *          The input parameters used for the initialization of this digital signature
   *          object.
   * @exception InvalidKeyException
   *            If the input key is not a type supported by this method/signature algorithm.
   */
  @Override
  protected final void engineInitSign(PrivateKey key, AlgorithmParameterSpec params)
    throws InvalidKeyException {
    // Clear out the digest and buffered digest and pass-on to the sub-class
    // implementation to complete initialization:
    lastDigest = null;
    // Resetting the count here means an unfinished update sequence from a previous operation is
    // dropped on re-init. A MessageDigest in use is reset here as well.
    bufferedCount = 0;
    if (digest != null) digest.reset();
    // Subclass key setup runs last, so a key rejected with InvalidKeyException still leaves the
    // buffered state cleared.
    engineInit(key, params);
  } // engineInitSign(PrivateKey, AlgorithmParameterSpec)

  /**
   * Initialize this digital signature implementation for signing.
   *
   * @param key
   *          The key to use for initialization this object for signing.
   * @param params
   *          The optional parameters for this operation.
   * @exception InvalidKeyException
   *            If the specified key type is not one supported by this digital signature
   *            implementation.
   */
  protected abstract void engineInit(PrivateKey key, AlgorithmParameterSpec params)
    throws InvalidKeyException;

  /**
   * Initializes this object for verification.
   *
   * This implementation performs the following steps:
   * <ol>
   * <li>Clears all buffered data and sets the digest to null.</li>
   * <li>Invokes the {@link #engineInit(PublicKey, AlgorithmParameterSpec)} method.</li>
   * </ol>
   *
   * @param key
   *          The public key to use in verification.
   * @param params
   *          The input parameters used for the initialization of this digital signature
   *          object.
   * @exception InvalidKeyException
   *            If the input key is not a type supported by this method/signature algorithm.
   */
  @Override
  protected final void engineInitVerify(PublicKey key, AlgorithmParameterSpec params)
    throws InvalidKeyException {
    // Clear out the digest and buffered digest and pass-on to the sub-class
    // implementation to complete initialization:
    lastDigest = null;
    // Same reset as for signing, so sign and verify never share leftover buffered bytes.
    bufferedCount = 0;
    if (digest != null) digest.reset();
    engineInit(key, params);
  } // engineInitVerify(PublicKey, AlgorithmParameterSpec)

  /**
   * Initialize this digital signature implementation for verification of a signature.
   *
   * @param key
   *          The key to use for initialization this object for verification.
   * @param params
   *          The optional parameters for this operation.
   * @exception InvalidKeyException
   *            If the specified key type is not one supported by this digital signature
   *            implementation.
   */
  protected abstract void engineInit(PublicKey key, AlgorithmParameterSpec params)
    throws InvalidKeyException;

  /**
   * Updates this object's attributes to match the digest algorithm currently used by this
   * signature object.
   *
   * This is used to update the message digest algorithm instance used internally as well as the
   * digest length expected by this digital signature algorithm.
   *
   * @param digestInternal
   *          If true, a message digest instance for the designated digest algorithm is
   *          obtained unless one for that algorithm is already held.
   */
  @Override
  protected final void configureDigestAlg(boolean digestInternal) {
    // A null descriptor means no digest algorithm is designated, so the length of a passed-in
    // digest is not known in advance.
    DigestAlgorithmInfo digestAlgInfo = getDigestAlgInfo();
    if (digestAlgInfo != null) {
      // Determine the digest length, and set the buffer if it's
      // null or doesn't match the digest length:
      digestLength = digestAlgInfo.getDigestSize();
      // The buffer is reused across operations and reallocated only when the size changes. For
      // example, a 20-byte digest followed by a 32-byte one gives a new 32-byte array.
      if ((buffer == null) || (buffer.length != digestLength)) buffer = new byte[digestLength];
      // Get the appropriate message digest instance, if the digest algorithm has changed
      // or no message digest instance exists:
      if ((digestInternal) &&
        ((digest == null) || (!digest.getAlgorithm().equalsIgnoreCase(digestAlgInfo.getDigestAlgName()))))
        digest = getMessageDigestInstance(digestAlgInfo.getDigestAlgName());
    } else {
      // With no algorithm the buffer starts at 64 bytes and is grown in the update methods. An
      // existing buffer of any size is kept.
      if (buffer == null) buffer = new byte[DEFAULT_DIGEST_BUFFER_SIZE];
    }
  } // configureDigestAlg(boolean)

  /**
   * Returns a message digest instance for the given digest algorithm.
   *
   * @param digestAlg
   *          This is the digest algorithm whose message digest instance is to be returned.
   * @return This returns a message digest instance for the given digest algorithm.
   * @exception SecurityException
   *            If an implementation of the specified message digest algorithm cannot be
   *            found from any of the installed JCA/JCE cryptographic service providers.
   */
  protected static MessageDigest getMessageDigestInstance(String digestAlg) {
    // A missing algorithm is rethrown unchecked, because configureDigestAlg declares no checked
    // exceptions.
    try {
      return SecureUtils.getMessageDigest(digestAlg);
    }
    catch (NoSuchAlgorithmException e) {
      // The cause is kept as the exception's cause, and the algorithm name is included in the
      // message.
      throw new SecurityException("Unable to find an implementation for the '" + digestAlg +
        "' MessageDigest algorithm from any of the installed JCA/JCE cryptographic service " +
        "providers; Please ensure that the 'Entrust' and 'IAIK' CSPs are installed", e);
    }
  } // getMessageDigestInstance(String)

  /**
   * Updates the data to be signed or verified with the given byte.
   */
  @Override
  protected final void engineUpdate(byte b) throws SignatureException {
    // Clear out the digest in case it's available:
    lastDigest = null;
    // If a message digest algorithm instance is in use, feed the input into it:
    if (digest != null) digest.update(b);
    else {
      // Otherwise, buffer the digest:
      DigestAlgorithmInfo digestAlgInfo = getDigestAlgInfo();
      // A known algorithm fixes the digest length, so input beyond that length is rejected instead
      // of buffered.
      if (digestAlgInfo != null) {
        // Make sure the digest passed in for processing doesn't exceed the known digest
        // length:
        if (bufferedCount >= digestLength) {
          // lastDigest was already cleared above; this repeats that so it is null when the
          // exception leaves. The bytes already buffered stay in place.
          lastDigest = null;
          throw new SignatureException("The digest value passed in for processing exceeds " +
            "the digest length of this digital signature algorithm; digest length = " +
            digestLength);
        }
        // The check above ensures bufferedCount < digestLength here. The buffer length equals
        // digestLength after configureDigestAlg.
        buffer[bufferedCount++] = b;
      }
      else {
        // The digest algorithm hasn't been designated, so we cannot be sure how much memory
        // is needed to hold the buffered digest; Reallocate the buffer as necessary and copy
        // the input byte into it:
        if (bufferedCount + 1 > buffer.length) {
          // Doubling keeps single-byte updates amortized. For example, 64 becomes 128, then 256.
          final int newBufSize;
          // A zero-length buffer can remain after finishDigest trims an empty digest. Doubling
          // zero would leave it at zero, so it restarts at 64.
          if (buffer.length == 0) newBufSize = DEFAULT_DIGEST_BUFFER_SIZE;
          else newBufSize = buffer.length * 2;
          byte[] newBuf = new byte[newBufSize];
          System.arraycopy(buffer, 0, newBuf, 0, bufferedCount);
          // The old array held digest bytes, so it is wiped before being dropped.
          SecureUtils.wipe(buffer);
          buffer = newBuf;
        }
        buffer[bufferedCount++] = b;
      }
    }
  } // engineUpdate(byte)

  /**
   * Updates the data to be signed or verified using the specified array of bytes,
   * starting at the specified offset.
   *
   * @param data
   *            The array of bytes.
   * @param off
   *            The offset to start from in the array of bytes.
   * @param len
   *            The number of bytes to use, starting at {@code off}.
   */
  @Override
  protected final void engineUpdate(byte[] data, int off, int len) throws SignatureException {
    // Any ArrayIndexOutOfBoundsException, from an out-of-range off/len for example, is passed on
    // unchanged to the caller.
    try {
      // Clear out the digest in case it's available:
      lastDigest = null;
      // If a message digest algorithm instance is in use, feed the input into it:
      if (digest != null) digest.update(data, off, len);
      else {
        // Otherwise, buffer the digest:
        DigestAlgorithmInfo digestAlgInfo = getDigestAlgInfo();
        // A designated algorithm bounds the total passed-in digest to digestLength across all
        // updates.
        if (digestAlgInfo != null) {
          // Make sure the digest passed in for processing doesn't exceed the known digest
          // length:
          if (bufferedCount + len > digestLength) {
            lastDigest = null;
            throw new SignatureException("The digest value passed in for processing exceeds " +
              "the digest length of this digital signature algorithm; Digest Length = " +
              digestLength);
          }
          // off and len are not checked against data, so a bad range throws
          // ArrayIndexOutOfBoundsException here.
          System.arraycopy(data, off, buffer, bufferedCount, len);
          bufferedCount += len;
        }
        else {
          // The digest algorithm hasn't been designated, so we cannot be sure how much memory
          // is needed to hold the buffered digest; Reallocate the buffer as necessary and copy
          // the input bytes into it:
          if (bufferedCount + len > buffer.length) {
            byte[] newBuf;
            // A chunk larger than the whole current buffer gets an exact-fit array, because
            // doubling might not be enough. For example, with a 64-byte buffer, 10 bytes buffered
            // and len 100, the new array is 110 bytes.
            if (len > buffer.length) newBuf = new byte[bufferedCount + len];
            else {
              final int newBufSize;
              // For example, with a 64-byte buffer, 60 bytes buffered and len 10, the buffer
              // doubles to 128. A zero-length buffer restarts at 64.
              if (buffer.length == 0) newBufSize = DEFAULT_DIGEST_BUFFER_SIZE;
              else newBufSize = buffer.length * 2;
              newBuf = new byte[newBufSize];
            }
            System.arraycopy(buffer, 0, newBuf, 0, bufferedCount);
            // The old array held digest bytes, so it is wiped after they are copied over.
            SecureUtils.wipe(buffer);
            buffer = newBuf;
          }
          try {
            System.arraycopy(data, off, buffer, bufferedCount, len);
          }
          catch (ArrayIndexOutOfBoundsException e) {
            // The buffer was sized for bufferedCount + len above, so an out-of-range copy is
            // reported as EntrustLogicError instead of being passed on unchanged.
            throw new EntrustLogicError(e);
          }
          bufferedCount += len;
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw e;
    }
  } // engineUpdate(byte[], int, int)

  /**
   * Returns the signature bytes of all the data processed by the
   * {@link #engineUpdate(byte)} and {@link #engineUpdate(byte[], int, int)} operations,
   * and resets the buffered digest of this signature object.
   *
   * This method invokes the protected {@link #engineSignUsingDigest(byte[])} method of this
   * class in its implementation.
   */
  @Override
  protected final byte[] engineSign() throws SignatureException {
    // Finish the digest/perform sanity checking on the digest:
    finishDigest();
    // Remember the digest for getDigest():
    lastDigest = buffer;
    // Reset the buffered-digest size for the next update/signature operation:
    bufferedCount = 0;
    // Invoke the sub-class method for performing the digital signature computation operation:
    return engineSignUsingDigest(buffer);
  } // engineSign()

  /**
   * Signs the data and stores the resulting signature bytes into the passed-in
   * array, and resets the buffered digest of this signature object.
   *
   * This method calls the protected {@link #engineSignUsingDigest(byte[], byte[], int, int)}
   * in its implementation.
   *
   * @param outbuf
   *          The output buffer in which to store the signature bytes.
   * @param of
   *          The offset into {@code outbuf} at which to store the signature bytes.
   * @param len
   *          The number of bytes allocated for the digital signature.
   * @return The number of bytes placed into {@code outbuf}.
   */
  @Override
  protected final int engineSign(byte[] outbuf, int of, int len) throws SignatureException {
    // Finish the digest/perform sanity checking on the digest:
    finishDigest();
    // Remember the digest for getDigest():
    lastDigest = buffer;
    // Reset the buffered-digest size for the next update/signature operation:
    bufferedCount = 0;
    // Invoke the sub-class method for performing the digital signature computation operation:
    return engineSignUsingDigest(buffer, outbuf, of, len);
  } // engineSign(byte[], int, int)

  /**
   * Signs the given digest and returns a buffer containing digital signature bytes.
   *
   * @param digest
   *          The digest to be signed.
   * @return This returns a buffer containing digital signature bytes.
   * @exception SignatureException
   *            If the digital signature operation fails.
   */
  protected abstract byte[] engineSignUsingDigest(byte[] digest) throws SignatureException;

  /**
   * Signs the given digest and stores the digital signature bytes in the given buffer.
   *
   * @param digest
   *          The digest to be signed.
   * @param outbuf
   *          The output buffer in which to store the signature bytes.
   * @param of
   *          The offset into {@code outbuf} at which to store the signature bytes.
   * @param len
   *          The number of bytes allocated for the digital signature.
   * @return This returns the number of bytes placed into {@code outbuf}.
   * @exception SignatureException
   *            If the digital signature operation fails.
   */
  protected abstract int engineSignUsingDigest(byte[] digest, byte[] outbuf, int of, int len)
    throws SignatureException;

  /**
   * Verifies the passed-in signature.
   *
   * This method calls the {@link #engineVerifyUsingDigest(byte[], byte[])} method of this class
   * in its implementation.
   *
   * @param signature
   *          The signature bytes to be verified.
   * @return This returns a value indicating whether or not the signature was verified.
   * @exception SignatureException
   *            If the verification fails.
   */
  @Override
  protected final boolean engineVerify(byte[] signature) throws SignatureException {
    // Finish the digest/perform sanity checking on the digest:
    finishDigest();
    // Remember the digest for getDigest():
    lastDigest = buffer;
    // Reset the buffered-digest size for the next update/signature operation:
    bufferedCount = 0;
    // Invoke the sub-class method for performing the digital signature verification operation:
    return engineVerifyUsingDigest(buffer, signature);
  } // engineVerify(byte[])

  /**
   * Verifies the passed-in signature.
   *
   * This method calls the {@link #engineVerifyUsingDigest(byte[], byte[], int, int)} method
   * of this class in its implementation.
   *
   * @param signature
   *          The buffer holding the signature bytes to be verified.
   * @param off
   *          The offset within the input buffer at which the signature begins.
   * @param len
   *          The number of signature bytes.
   * @return This returns a value indicating whether or not the signature was verified.
   * @exception SignatureException
   *            If the verification fails.
   */
  @Override
  protected final boolean engineVerify(byte[] signature, int off, int len)
    throws SignatureException {
    // Finish the digest/perform sanity checking on the digest:
    finishDigest();
    // Remember the digest for getDigest():
    lastDigest = buffer;
    // Reset the buffered-digest size for the next update/signature operation:
    bufferedCount = 0;
    // Invoke the sub-class method for performing the digital signature verification operation:
    return engineVerifyUsingDigest(buffer, signature, off, len);
  } // engineVerify(byte[], int, int)

  /**
   * Verifies the passed-in signature against the given digest.
   *
   * @param digest
   *          The digest to be verified.
   * @param signature
   *          The signature buffer to be verified.
   * @return This returns true if the signature is verified, false otherwise.
   * @exception SignatureException
   *            If the verification fails.
   */
  protected abstract boolean engineVerifyUsingDigest(byte[] digest, byte[] signature)
    throws SignatureException;

  /**
   * Verifies the passed-in signature against the given digest.
   *
   * @param digest
   *          The digest to be verified.
   * @param signature
   *          The signature buffer to be verified.
   * @param off
   *          The offset within the input signature buffer at which the signature begins.
   * @param len
   *          The number of signature bytes.
   * @return This returns true if the signature is verified, false otherwise.
   * @exception SignatureException
   *            If the verification fails.
   */
  protected abstract boolean engineVerifyUsingDigest(byte[] digest, byte[] signature, int off,
    int len) throws SignatureException;

  /**
   * Completes the digest processing.
   *
   * Note that if this signature object is buffering the digest, that the internal
   * digest buffer may be trimmed and/or enlarged as a result of this call.
   *
   * @exception SignatureException
   *            If the buffered digest length does not match the digest length expected by
   *            the signature algorithm.
   */
  private void finishDigest() throws SignatureException {
    // The software MessageDigest writes its output straight into buffer, which configureDigestAlg
    // sized to digestLength. Creating and sizing the digest is left to that method.
    if (digest != null) {
      // The MessageDigest is computing this signature object's digest; Finish the digest:
      try {
        // MessageDigest.digest resets the digest object, so it is ready for the next message
        // without a separate reset.
        digest.digest(buffer, 0, digestLength);
      }
      catch (DigestException e) {
        // DigestException here means the output does not fit in digestLength bytes. That points to
        // a mismatch between the descriptor and the provider, so it is reported as
        // EntrustLogicError.
        throw new EntrustLogicError("The digest algorithm '" + digest.getAlgorithm() +
          "' from the '" + digest.getProvider().getName() + "' produced a larger digest " +
          "than expected", e);
      }
    }
    else {
      // The digest was passed in; Ensure that the digest is of the appropriate length for
      // this digital signature algorithm (only if a digest algorithm was designated for this
      // signature object):
      DigestAlgorithmInfo digestAlgInfo = getDigestAlgInfo();
      // With a known algorithm, an incomplete digest is rejected as well as an oversized one. For
      // example, 19 of 20 bytes fails here.
      if (digestAlgInfo != null) {
        // bufferedCount is not reset when this throws, so the partial digest stays buffered until
        // re-init.
        if (bufferedCount != digestLength)
          throw new SignatureException("The digest value passed in for processing is " +
            "not of the appropriate length for this digital signature algorithm; " +
            "Required Digest Length = " + digestLength +
            ", Passed-in Digest Length = " + bufferedCount);
      }
      else {
        // No digest algorithm was designated for this signature object; Trim the internal
        // digest buffer to the buffered digest:
        if (bufferedCount != buffer.length) {
          // Trimming makes buffer.length equal the digest length, because the subclass and
          // lastDigest receive the whole array. An empty digest gives a zero-length array.
          byte[] newBuf = new byte[bufferedCount];
          System.arraycopy(buffer, 0, newBuf, 0, bufferedCount);
          SecureUtils.wipe(buffer);
          buffer = newBuf;
        }
      }
    }
  } // finishDigest()

} // class DigitalSignatureWithSoftDigestImpl
