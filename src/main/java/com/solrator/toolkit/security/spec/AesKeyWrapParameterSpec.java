package com.solrator.toolkit.security.spec;

import com.solrator.toolkit.util.SecureUtils;

/**
 * Specifies the initial value to be used by AES key wrapping. The default constructor uses the default initial value of eight
 * <code>0xA6</code> bytes.
 */

public class AesKeyWrapParameterSpec implements java.security.spec.AlgorithmParameterSpec {

  /**
   * Always 8 bytes once it is set; it is a private copy, so callers cannot change it afterwards.
   */
  private byte[] initialValue;

  /**
   * Constructor.
   */

  public AesKeyWrapParameterSpec()
  {
    // The fixed default used when no initial value is given.
    initialValue = new byte[] {
      (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6,
      (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6
    };
  }

  /**
   * Constructor.
   *
   * @param initialValue 8 byte initial value, byte array of length 8.
   */

  public AesKeyWrapParameterSpec(byte[] initialValue)
  {
    setInitialValue(initialValue);
  }

  /**
   * Constructor.
   *
   * @param initialValue Array containing the 8 byte initial value.
   * @param offset Offset into <code>initialValue</code>.
   * @param len Length of the initial value.
   */

  public AesKeyWrapParameterSpec(byte[] initialValue, int offset, int len)
  {
    setInitialValue(initialValue, offset, len);
  }

  /**
   * Gets copy of the initial value from this parameter specification. The initial value is returned as an new array of length 8.
   *
   * @return initialValue 8 byte byte array.
   */

  public byte[] getInitialValue()
  {
    // A copy is returned so that callers cannot change the stored value.
    return initialValue.clone();
  }

  /**
   * Sets the initial value for the key wrapping algorithm.
   *
   * @param initialValue 8 byte initial value, byte array of length 8.
   * @throws IllegalArgumentException, if <code>initialValue</code> is <code>null</code> or it's length is not equal to 8.
   */

  public void setInitialValue(byte[] initialValue)
  {
    // Validated before the old value is wiped, so a rejected argument leaves the spec unchanged.
    if (initialValue == null)
      throw new IllegalArgumentException("initial value cannot be null");
    else
    if (initialValue.length != 8)
      throw new IllegalArgumentException("initial value must be 64 bits in length");

    // The old value is zeroed before it is replaced, so it does not stay readable in memory.
    if (this.initialValue != null)
      SecureUtils.wipe(this.initialValue);

    // Copied so that later changes to the caller's array have no effect here.
    this.initialValue = initialValue.clone();
  }

  /**
   * Sets the initial value for the key wrapping algorithm.
   *
   * @param initialValue Array containing the 8 byte initial value.
   * @param offset Offset into <code>initialValue</code>.
   * @param len Length of the initial value.
   * @throws IllegalArgumentException, if <code>initialValue</code> is <code>null</code> or <code>len</code> is not equal to 8.
   */

  public void setInitialValue(byte[] initialValue, int offset, int len)
  {
    // Only len is checked; an offset that goes past the end of the array makes arraycopy throw
    // after the old value has been wiped.
    if (initialValue == null)
      throw new IllegalArgumentException("initial value cannot be null");
    else
    if (len != 8)
      throw new IllegalArgumentException("initial value must be 64 bits in length");

    if (this.initialValue != null)
      SecureUtils.wipe(this.initialValue);

    // len must be 8 by this point, so the new array is always 8 bytes long.
    this.initialValue = new byte[len];
    System.arraycopy(initialValue, offset, this.initialValue, 0, len);
  }

}
