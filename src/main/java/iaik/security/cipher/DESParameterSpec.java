/*
 * Bundles a DES IV with caller-supplied S-box and P-box arrays. The IV is copied as 8 bytes from
 * the given offset, while the box arrays are stored and returned by reference.
 */
package iaik.security.cipher;

import java.security.spec.AlgorithmParameterSpec;

public class DESParameterSpec
implements AlgorithmParameterSpec {

  private byte[] iv;

  private byte[] sBoxes;

  private byte[] pBox;

  public DESParameterSpec(byte[] sBoxes, byte[] pBox, byte[] iv) {
    this.sBoxes = sBoxes;
    this.pBox = pBox;
    this.iv = new byte[8];
    // Throws if iv holds fewer than 8 bytes.
    System.arraycopy(iv, 0, this.iv, 0, 8);
  }
    
  public DESParameterSpec(byte[] sBoxes, byte[] pBox, byte[] iv, int ivOff) {
    this.sBoxes = sBoxes;
    this.pBox = pBox;
    this.iv = new byte[8];
    System.arraycopy(iv, ivOff, this.iv, 0, 8);
  }
    
  public byte[] getIV() {
    if (iv == null) {
      return null;
    } else {
      return iv.clone();
    }
  }
    
  public byte[] getSBoxes() {
    return sBoxes;
  }
    
  public byte[] getPBox() {
    return pBox;
  }
    
}
