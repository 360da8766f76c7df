package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.exceptions.BinaryStringFormatException;
import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

import java.math.BigInteger;
import java.util.Vector;

/**
 * The class represents the CMP PKIStatusInfo ASN.1 structure.
 * <p>
 * It's defined by CMP as follows: <code>
 *   PKIStatusInfo ::= SEQUENCE {
 *                       status    INTEGER { 
 *                                   granted(0),
 *                                   grantedWithMods(1),
 *                                   rejection(2),
 *                                   waiting(3),
 *                                   revocationWarning(4),
 *                                   revocationNotification(5),
 *                                   keyUpdateWarning(6) },
 *                       statusString  SEQUENCE SIZE (1..MAX) OF UTF8String
 *                       OPTIONAL,
 *                       failInfo  BIT STRING {
 *                                   badAlg(0),
 *                                   badMessageCheck(1), 
 *                                   badRequest(2),
 *                                   badTime(3), 
 *                                   badCertId(4),
 *                                   badDataFormat(5),
 *                                   wrongAuthority(6), 
 *                                   incorrectData(7),
 *                                   missingTimeStamp(8), 
 *                                   badPOP(9),
 *                                   timeNotAvailable(14),
 *                                   unacceptedPolicy(15),
 *                                   unacceptedExtension(16),
 *                                   addInfoNotAvailable(17),
 *                                   systemFailure(25) }
 *                     OPTIONAL }
 * </code>
 **/
public class PKIStatusInfo implements ASN1Type {

  /**
   * Status of the PKI message. This constant can be compared to:
   * <ul>
   * <li> <code>PKIStatus.granted</code>
   * <li> <code>PKIStatus.grantedWithMods</code>
   * <li> <code>PKIStatus.rejection</code>
   * <li> <code>PKIStatus.waiting</code>
   * <li> <code>PKIStatus.revocationWarning</code>
   * <li> <code>PKIStatus.revocationNotification</code>
   * <li> <code>PKIStatus.keyUpdateWarning</code>
   * </ul>
   */
  private int status;

  /**
   * Human-readable text describing this PKI message.
   */
  private Vector statusString;

  /**
   * String containing concatenated values defined by the <code>PKIFailureInfo</code> class.
   */
  private BinaryString failInfo;


  /**
   * Constructor for the <code>PKIStatusInfo</code> class.
   *
   * @param status A good choice is to set the status to <code>PKIStatus.granted</code>.
   */
  public PKIStatusInfo(int status) {
    // The value is stored as given; it is not checked against the PKIStatus constants, so any int
    // is accepted.
    try {
      this.status = status;
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
  }


  /**
   * Constructor for the <code>PKIStatusInfo</code> class.
   *
   * @param obj The <code>ASN1Object</code> from which to instantiate the <code>PKIStatusInfo</code>.
   * @throws IllegalArgumentException Thrown if the argument is <code>null</code>.
   * @throws CodingException Thrown if the <code>obj</code> is not an ASN1 type the CodingException can be thrown.
   */
  public PKIStatusInfo(ASN1Object obj)
    throws CodingException
  {
    // All validation happens in decode, so a malformed object fails construction with a
    // CodingException rather than leaving a partly filled instance.
    decode(obj);
  }

  /**
   * @return The status of the operation.
   * This can be checked against <code>PKIStatus</code>.
   * @see PKIStatus
   */
  public int getStatus() {
    return status;
  }

  /**
   * @return An array of human readable strings giving a description of the reason(s) behind the rejection of the request.
   */
  public String[] getStatusString() {
    try {
      if (statusString == null) {
	return null;
      }  
      // Returns a fresh array each call, so callers cannot change the stored list by editing the
      // result.
      String[] strArr = new String[statusString.size()];
      strArr = (String[])statusString.toArray(strArr); 
      return strArr;
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * @return The failure information, whose bits are defined by <code>PKIFailureInfo</code>.
   */
  public BinaryString getFailInfo() {
    return failInfo;
  }

  /**
   * Private so the status can only come from a constructor or from decode.
   */
  private void setStatus(int status) {
    this.status = status;
  }

  /**
   * Method to set an array of human readable strings giving a description of the reason(s) behind the rejection of the request.
   *
   * @param statusStr Array of string describing the reason of rejection; <code>null</code> clears the status string.
   * @throws IllegalArgumentException Thrown if <code>statusStr</code> is empty.
   A good choice is to set <code>statusStr</code> with something like <code>new String[]{"granted"}</code>.
   */
  public void setStatusString(String[] statusStr) {
    try {
      if (statusStr == null) {
	statusString = null;
	return;
      }

      int len = statusStr.length;
      // An empty array is rejected because the ASN.1 definition requires SIZE (1..MAX); null is
      // the only way to omit the status string.
      if (len == 0) {
	throw new IllegalArgumentException("'statusString' must contain at least one component");
      }
      // The list is replaced, not appended to, so earlier addStatusString calls are discarded.
      statusString = new Vector(len);
      for (int i=0; i<len; i++) {
	statusString.add(statusStr[i]);
      }
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
  }


  /**
   * Adds a human readable string giving a description of the reason(s) behind the rejection of the request.
   *
   * @param statusStr The failure information; <code>null</code> is ignored.
   */
  public void addStatusString(String statusStr) {
    try {
      // Null is silently ignored so that the encoder never has to write a null UTF8String.
      if (statusStr == null) {
	return;
      }

      // The list is created lazily, which keeps the field null, and the component omitted on
      // encode, until the first string is added.
      if (statusString == null) {
	statusString = new Vector();
      }
      statusString.add(statusStr);
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
  }

  /**
   * Method to specify more information about the reason behind the rejection of the request.
   *
   * @param info The failure information.
   */
  public void setFailInfo(BinaryString info) {
    failInfo = info;
  }


  /**
   * Method to read the PKIStatusInfo objects and to fill this instance with it.
   *
   * @param obj The <code>ASN1Object</code> from which to instantiate the <code>PKIStatusInfo</code>.
   * @throws IllegalArgumentException Thrown if the argument is <code>null</code>.
   * @throws CodingException Thrown if the <code>obj</code> is not an ASN1 type the CodingException can be thrown.
   */
  @Override
  public void decode(ASN1Object obj)
    throws CodingException
  {
    try { 
      if (obj == null) {
        throw new IllegalArgumentException ("'obj' cannot be null");
      }

      // Both optional fields are reset before parsing, so reusing an instance never keeps values
      // from an earlier decode; the duplicate checks below also rely on these starting as null.
      statusString = null;
      failInfo = null;

      // Verify ASN1 structure type tag first
      SEQUENCE st = null;
      try {
        st = (SEQUENCE) obj;
      }
      catch (ClassCastException e) {
        throw new CodingException("must be a SEQUENCE");
      }

      // Verify ASN1 structure component count ranges second
      int count = st.countComponents();
      // One mandatory status plus at most two optional components gives the allowed range of 1 to
      // 3.
      if (count < 1) {
        throw new CodingException("not enough components");
      }
      else if (count > 3) {
        throw new CodingException("too many components");
      }

      // Verify ASN1 component type tags third
      int currentComponentIndex = 0;
      for (int componentIndex = currentComponentIndex; componentIndex < count; componentIndex++) {

        ASN1Object oc = null;
        switch (componentIndex) {
          case 0: // status is fixed and mandatory
            try {
              // Component 0 is always read here, so the status must come first; only the optional
              // parts may appear in either order.
              INTEGER it = (INTEGER) st.getComponentAt(currentComponentIndex++);
              // The INTEGER value is narrowed to int, so a status outside the int range wraps
              // silently instead of failing.
              int statusInt = ((BigInteger)it.getValue()).intValue();
              setStatus(statusInt);
            }
            catch (ClassCastException e) {
              throw new CodingException("'status' must be an INTEGER");
            }
            break;

          default: // the rest can be in any order, but are optional and may each appear only once
            try {
              // The optional parts are told apart by their tag rather than by position, so
              // statusString and failInfo are accepted in either order.
              oc = st.getComponentAt(componentIndex);

              if (oc.isA(ASN.SEQUENCE)) {
                // Because statusString was reset to null above, a non-null value here means a
                // second SEQUENCE was already read in this decode.
                if (statusString!=null) {
                  throw new CodingException("structure contains multiple 'statusString' components");
                }
                SEQUENCE statusStr = (SEQUENCE) oc;
                int statusStrCount = statusStr.countComponents();
                if (statusStrCount < 1) {
                  throw new CodingException("'statusString' must contain at least one component");
                }
                try {
                  for (int statusStrIndex=0; statusStrIndex<statusStrCount; statusStrIndex++) {
	            // Adding through addStatusString means the list is created on the first element;
	            // the count check above already guarantees there is at least one.
	            addStatusString((String)((UTF8String)statusStr.getComponentAt(statusStrIndex)).getValue());
                  }
                }
                catch (ClassCastException e) {
                  throw new CodingException("'statusString' components must be UTF8Strings");
                }
              }
              else if (oc.isA(ASN.BIT_STRING)) {
                // This duplicate check works because failInfo was cleared at the start of decode.
                if (failInfo!=null) {
                  throw new CodingException("structure contains multiple 'failInfo' components");
                }
                BIT_STRING bitStr = (BIT_STRING)oc;
                try {
                  setFailInfo(new BinaryString(bitStr.getBinaryString()));
                }
                catch (BinaryStringFormatException e) {
                  throw new CodingException("'failInfo': " + e.getMessage());
                }
              }
              else {
                throw new CodingException("invalid optional component");
              }
	    }
            catch (ClassCastException e) {
              throw e;
            }
            break;
        }
      }
    }
    catch (CodingException e) {
      // Inner messages are wrapped with a prefix so that every decode failure names this
      // structure; the original stack trace is not kept.
      throw new CodingException("PKIStatusInfo decode error - " + e.getMessage());
    }
  }


  /**
   * Method to obtain an <code>ASN1Object</code> reflecting the <code>PKIStatusInfo</code>.
   *
   * @return An <code>ASN1Object</code> reflecting the content of the <code>PKIStatusInfo</code>.
   */
  @Override
  public ASN1Object toASN1Object() {

    SEQUENCE sequence = new SEQUENCE();
    // The status is always written first to match the order decode requires.
    sequence.addComponent(new INTEGER(status));
    if (statusString != null) {
      SEQUENCE utf8strSeq = new SEQUENCE();
      int n = statusString.size();
      for (int i=0; i<n; i++) {
        utf8strSeq.addComponent(new UTF8String((String)statusString.elementAt(i)));
      }
      sequence.addComponent(utf8strSeq);
    }
    try {
      if (failInfo != null) {
        // The bit string is rebuilt from the BinaryString text form, which is the same form decode
        // produces from getBinaryString.
        sequence.addComponent(new BIT_STRING(failInfo.toString()));
      }
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    return sequence;
  }


  /**
   * Returns a printable string representation of this object for debugging purpose.
   *
   * @return A printable string containing the ASN1 nested structure.
   */
  @Override
  public String toString() {
    return ASN1.print(this.toASN1Object());
  }

  
  /**
   * @return The textual meaning of the status code and status string.
   */
  public String toMessageString() {
    StringBuffer msg = new StringBuffer();
    try {
      // The status code
      switch (status) {
        case 0:
          msg.append("granted");
          break;
        case 1:
          msg.append("grantedWithMods");
          break;
        case 2:
          msg.append("rejection");
          break;
        case 3:
          msg.append("waiting");
          break;
        case 4:
          msg.append("revocationWarning");
          break;
        case 5:
          msg.append("revocationNotification");
          break;
        case 6:
          msg.append("keyUpdateWarning");
          break;
      }

      // The status string
      if (statusString != null) {
        msg.append(" - ");
        int stsLen = statusString.size();
	try {
          for (int i=0; i<stsLen; i++) {
            if (i != 0) {
              msg.append("; ");
	    }
            msg.append(statusString.elementAt(i));
	  }
        }
        catch (IllegalArgumentException e) {
          throw e;
        }
      }

      // The failure information
      if (failInfo != null) {
	try {
          // An empty bit string adds nothing, which avoids a dangling " -" separator.
          if (failInfo.toString().length() != 0) {
            msg.append(" -");
            // Only bits 0 to 9 are given names here; the higher failure bits such as
            // systemFailure(25) are not shown in the message.
            if (failInfo.isBitSet(0)) {
	      msg.append(" badAlg");
            }
            if (failInfo.isBitSet(1)) {
	      msg.append(" badMessageCheck");
            }
            if (failInfo.isBitSet(2)) {
	      msg.append(" badRequest");
            }
            if (failInfo.isBitSet(3)) {
	      msg.append(" badTime");
            }
            if (failInfo.isBitSet(4)) {
	      msg.append(" badCertId");
            }
            if (failInfo.isBitSet(5)) {
	      msg.append(" badDataFormat");
            }
            if (failInfo.isBitSet(6)) {
	      msg.append(" wrongAuthority");
            }
            if (failInfo.isBitSet(7)) {
	      msg.append(" incorrectData");
            }
            if (failInfo.isBitSet(8)) {
	      msg.append(" missingTimeStamp");
            }
            if (failInfo.isBitSet(9)) {
	      msg.append(" badPOP");
            }
          }
        }
        catch (IllegalArgumentException e) {
          throw e;
        }
      }
    }
    catch (IllegalArgumentException e) {
      throw e;
    }
    return msg.toString();
  }


  /**
   * Constants used to set the <code>status</code> of the <code>PKIStatusInfo</code>.
   */
  public static class PKIStatus {

   /**
    * The status is granted.
    */
    public static final byte granted = (byte) 0;

    /**
     * The status is granted but some modifications should be made.
     */
    public static final byte grantedWithMods = (byte) 1;

    /**
     * The request was rejected.
     */
    public static final byte rejection = (byte) 2;

    /**
     * The request is waiting to be processed.
     */
    public static final byte waiting = (byte) 3;

    /**
     * Revocation warning.
     */
    public static final byte revocationWarning = (byte) 4;

    /**
     * Revocation notification.
     */
    public static final byte revocationNotification = (byte) 5;

    /**
     * Key update warning.
     */
    public static final byte keyUpdateWarning = (byte) 6;

    /**
     * Private constructor: PKIStatus only holds constants and is never instantiated.
     */
    private PKIStatus() {
    }
  }


  /**
   * Constants used to set the <code>failInfo</code> of the <code>PKIStatusInfo</code>.
   */
  public static class PKIFailureInfo {

    /**
     * Unrecognized or unsupported algorithm ID.
     */
    public static final byte badAlg = (byte) 0;

    /**
     * Integrity check failed (e.g., signature did not verify).
     */
    public static final byte badMessageCheck = (byte) 1;

    /**
     * Transaction not permitted or supported.
     */
    public static final byte badRequest = (byte) 2;
    /**
     * The requested message time is not sufficiently close to the server system time.
     */
    public static final byte badTime = (byte) 3;

    /**
     * No certificate could be found matching the provided criteria.
     */
    public static final byte badCertId = (byte) 4;

    /**
     * The data submitted has the wrong format.
     */
    public static final byte badDataFormat = (byte) 5;

    /**
     * The authority indicated in the request is different
     * from the one creating the response token.
     */
    public static final byte wrongAuthority = (byte) 6;

    /**
     * The request's content is invalid or inconsistent.
     */
    public static final byte incorrectData = (byte) 7;

    /**
     * The timestamp is missing but should be there.
     */
    public static final byte missingTimeStamp = (byte) 8;

    /**
     * The proof-of-possession check failed.
     */
    public static final byte badPOP = (byte) 9;

    /**
     * The time is not available.
     */
    public static final byte timeNotAvailable = (byte) 14;

    /**
     * The requested policy is not accepted.
     */
    public static final byte unacceptedPolicy = (byte) 15;

    /**
     * The requested extension is not accepted.
     */
    public static final byte unacceptedExtension = (byte) 16;

    /**
     * The additional information is not available.
     */
    public static final byte addInfoNotAvailable = (byte) 17;

    /**
     * Server encountered an error during the processing of a request.
     */
    public static final byte systemFailure = (byte) 25;

    /**
     * Private constructor: PKIFailureInfo only holds constants and is never instantiated.
     */
    private PKIFailureInfo() {
    }
  }
}
