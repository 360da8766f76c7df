/*
 * Models the header of a certificate-management protocol message as an ASN.1 SEQUENCE and converts
 * it to and from Java fields. Setters and add methods fill the fields. toASN1Object writes pvno,
 * sender and recipient, then each non-null optional field in tag order [0] to [8]. decode reads
 * such a SEQUENCE back after resetting the optional fields. Absent optional fields are null, so
 * the list-valued freeText and generalInfo are kept null rather than empty when they have no
 * entries. decode reports each structural problem as a CodingException prefixed with "PKIHeader
 * decode error - ".
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * PKIHeader ::= SEQUENCE
 * {
 *     pvno INTEGER (1..2),
 *     sender GeneralName,
 *     recipient GeneralName,
 *     messageTime [0] GeneralizedTime OPTIONAL,
 *     protectionAlg [1] AlgorithmID OPTIONAL,
 *     senderKID [2] OCTET_STRING OPTIONAL,
 *     recipKID [3] OCTET_STRING OPTIONAL,
 *     transactionID [4] OCTET_STRING OPTIONAL,
 *     senderNonce [5] OCTET_STRING OPTIONAL,
 *     recipNonce [6] OCTET_STRING OPTIONAL,
 *     freeText [7] SEQUENCE SIZE (1..MAX) of
 *     UTF8String OPTIONAL,
 *     generalInfo [8] SEQUENCE SIZE (1..MAX) of
 *      InfoTypeAndValue OPTIONAL
 * }
 */
public class PKIHeader implements ASN1Type
{
  /**
   * Context-specific tag numbers for the optional fields. decode switches on them, and
   * toASN1Object wraps each optional value in a CON_SPEC carrying the matching number.
   */
  private static final byte messageTimeTag  = 0;
  private static final byte protectionAlgTag = 1;
  private static final byte senderKIDTag   = 2;
  private static final byte recipKIDTag   = 3;
  private static final byte transactionIDTag = 4;
  private static final byte senderNonceTag  = 5;
  private static final byte recipNonceTag  = 6;
  private static final byte freeTextTag   = 7;
  private static final byte generalInfoTag  = 8;

  /**
   * Only decode checks the 1..2 range; setPvno stores any int.
   */
  private int pvno;
  private GeneralName sender;
  private GeneralName recipient;
  private Date messageTime;
  private AlgorithmID protectionAlg;
  private byte[] senderKID;
  private byte[] recipKID;
  private byte[] transactionID;
  private byte[] senderNonce;
  private byte[] recipNonce;
  /**
   * Holds the freeText strings in order, or null when the field is absent. decode and setFreeText
   * never leave it empty.
   */
  private Vector<String> freeText;
  /**
   * Keyed by each entry's type, so one header carries at most one InfoTypeAndValue per type.
   * LinkedHashMap keeps insertion order, which getGeneralInfo() and toASN1Object both follow.
   */
  private Map<ObjectID, InfoTypeAndValue> generalInfo;

  /**
   * Starts at pvno 1 with no optional fields. sender and recipient go through the setters, so a
   * null or unencodable name throws IllegalArgumentException here.
   */
  public PKIHeader(GeneralName sender, GeneralName recipient)
  {
    setPvno(1);
    setSender(sender);
    setRecipient(recipient);
  }

  /**
   * Fills the object entirely from obj; any CodingException from decode escapes the constructor.
   */
  public PKIHeader(ASN1Object obj) throws CodingException
  {
    decode(obj);
  }

  public int getPvno()
  {
    return pvno;
  }

  public GeneralName getSender()
  {
    return sender;
  }

  public GeneralName getRecipient()
  {
    return recipient;
  }

  public Date getMessageTime()
  {
    return messageTime;
  }

  public AlgorithmID getProtectionAlg()
  {
    return protectionAlg;
  }

  public byte[] getSenderKID()
  {
    return senderKID;
  }

  public byte[] getRecipKID()
  {
    return recipKID;
  }

  public byte[] getTransactionID()
  {
    return transactionID;
  }

  public byte[] getSenderNonce()
  {
    return senderNonce;
  }

  public byte[] getRecipNonce()
  {
    return recipNonce;
  }

  /**
   * Returns a new array copied from the stored list, or null when freeText is absent.
   */
  @SuppressWarnings("element-type-mismatch")
public String[] getFreeText()
  {
    String[] results = null;
    if (freeText != null)
    {
      results = new String[freeText.size()];
      freeText.toArray(results);
    }
    return results;
  }

  /**
   * Copies the map values into a new array in insertion order, or returns null when generalInfo is
   * absent. For example, entries added with types A then B come back as [A-entry, B-entry].
   */
  public InfoTypeAndValue[] getGeneralInfo()
  {
    InfoTypeAndValue[] results = null;
    if (generalInfo != null)
    {
      results = new InfoTypeAndValue[generalInfo.size()];
      Iterator<Map.Entry<ObjectID, InfoTypeAndValue>> it = generalInfo.entrySet().iterator();
      int i = 0;
      while (it.hasNext())
      {
        results[i++] = it.next().getValue();
      }
    }
    return results;
  }

  /**
   * Returns null when there is no generalInfo or no entry for infoType. Removing the last entry
   * resets generalInfo to null, so toASN1Object then leaves out the [8] field.
   */
  public InfoTypeAndValue removeGeneralInfo(ObjectID infoType)
  {
    InfoTypeAndValue result = null;
    if (generalInfo != null)
    {
      result = generalInfo.remove(infoType);
      if (generalInfo.isEmpty())
      {
        generalInfo = null;
      }
    }
    return result;
  }

  /**
   * Looks up by type and returns null when generalInfo is absent or holds no entry for infoType.
   */
  public InfoTypeAndValue getGeneralInfo(ObjectID infoType)
  {
    InfoTypeAndValue result = null;
    if (generalInfo != null)
    {
      result = generalInfo.get(infoType);
    }
    return result;
  }

  public void setPvno(int pvno)
  {
    this.pvno = pvno;
  }

  /**
   * Calls toASN1Object once as a check that the name can be encoded. If that throws, the field
   * keeps its previous value and the failure's message is carried in an IllegalArgumentException.
   */
  public void setSender(GeneralName sender)
  {
    if (sender == null)
    {
      throw new IllegalArgumentException("'sender' cannot be null");
    }
    try
    {
      sender.toASN1Object();
      this.sender = sender;
    }
    catch(Exception ex)
    {
      throw new IllegalArgumentException("'sender' is not valid: " + ex.getMessage());
    }
  }

  public void setRecipient(GeneralName recipient)
  {
    if (recipient == null)
    {
      throw new IllegalArgumentException("'recipient' cannot be null");
    }
    try
    {
      // Same encode check as setSender; a recipient that fails it leaves the old value in place.
      recipient.toASN1Object();
      this.recipient = recipient;
    }
    catch(Exception ex)
    {
      throw new IllegalArgumentException("'recipient' is not valid: " + ex.getMessage());
    }
  }

  public void setMessageTime(Date messageTime)
  {
    this.messageTime = messageTime;
  }

  public void setProtectionAlg(AlgorithmID protectionAlg)
  {
    this.protectionAlg = protectionAlg;
  }

  /**
   * Stores the caller's array itself, so later changes to that array show up in the encoding. The
   * other byte[] setters behave the same way.
   */
  public void setSenderKID(byte[] senderKID)
  {
    this.senderKID = senderKID;
  }

  public void setRecipKID(byte[] recipKID)
  {
    this.recipKID = recipKID;
  }

  public void setTransactionID(byte[] transactionID)
  {
    this.transactionID = transactionID;
  }

  public void setSenderNonce(byte[] senderNonce)
  {
    this.senderNonce  = senderNonce;
  }

  public void setRecipNonce(byte[] recipNonce)
  {
    this.recipNonce = recipNonce;
  }

  /**
   * Null removes the field. An empty array is refused because the field needs at least one string.
   * A non-empty array replaces any earlier list with a new list of its elements.
   */
  public void setFreeText(String[] freeText)
  {
    if (freeText == null)
    {
      this.freeText = null;
    }
    else
    {
      int len = freeText.length;
      if (len == 0)
      {
        throw new IllegalArgumentException("'freeText' must contain at least one component");
      }
      this.freeText = new Vector<String>(len);
      for (int i=0; i<len; i++)
      {
        this.freeText.add(freeText[i]);
      }
    }
  }

  /**
   * Appends to the current list, creating it on first use. A null string is ignored, so this path
   * never adds a null.
   */
  public void addFreeText(String freeTextComponent)
  {
    if (freeTextComponent != null)
    {
      if (freeText == null)
      {
        freeText = new Vector<String>();
      }
      freeText.add(freeTextComponent);
    }
  }

  /**
   * Null removes the field and an empty array is refused; otherwise the map is rebuilt. Entries
   * sharing a type keep only the last value: types A, B, A give two entries in order A, B, with A
   * holding the third element.
   */
  public void setGeneralInfo(InfoTypeAndValue[] generalInfo)
  {
    if (generalInfo == null)
    {
      this.generalInfo = null;
    }
    else
    {
      int len = generalInfo.length;
      if (len == 0)
      {
        throw new IllegalArgumentException("'generalInfo' must contain at least one component");
      }
      // A capacity of twice the entry count keeps the map under the default 0.75 load factor, so
      // filling it needs no resize.
      this.generalInfo = new LinkedHashMap<ObjectID, InfoTypeAndValue>(len * 2);
      for (int i=0; i<len; i++)
      {
        this.generalInfo.put(generalInfo[i].getType(), generalInfo[i]);
      }
    }
  }

  /**
   * Adds or replaces the entry for its type; a replaced entry keeps its original position in the
   * order. A null argument is ignored.
   */
  public void addGeneralInfo(InfoTypeAndValue generalInfo)
  {
    if (generalInfo != null)
    {
      if (this.generalInfo == null)
      {
        this.generalInfo = new LinkedHashMap<ObjectID, InfoTypeAndValue>();
      }
      this.generalInfo.put(generalInfo.getType(), generalInfo);
    }
  }

  /**
   * Reads pvno, sender and recipient from the first three components, then each optional CON_SPEC
   * in whatever order it appears. An unknown or repeated tag fails the whole decode. Fields
   * already read stay set when a later component fails.
   */
  public void decode(ASN1Object obj) throws CodingException
  {
    if (obj == null)
    {
      throw new IllegalArgumentException("'obj' cannot be null");
    }

    // clear optional components
    messageTime  = null;
    // Resetting matters because decode may run on a header that already holds values. Every
    // optional case below treats a non-null field as an earlier copy of the same tag.
    protectionAlg = null;
    senderKID   = null;
    recipKID   = null;
    transactionID = null;
    senderNonce  = null;
    recipNonce  = null;
    freeText    = null;
    generalInfo  = null;

    ASN1Object componentObj = null;
    CON_SPEC component;

    try
    {
      SEQUENCE seq;
      try
      {
        seq = (SEQUENCE)obj;
      }
      catch(Exception ex)
      {
        throw new CodingException("must be a SEQUENCE");
      }
      // Three mandatory components plus at most one of each of the nine tagged fields give the
      // allowed range of 3 to 12.
      int nbComponents = seq.countComponents();
      if (nbComponents < 3)
      {
        throw new CodingException("not enough components");
      }
      if (nbComponents > 12)
      {
        throw new CodingException("too many components");
      }
      int i = 0;
      try
      {
        // The casts throw when the first component is not an INTEGER. That failure and the range
        // check below both end in the same CodingException.
        pvno = ((BigInteger)((INTEGER)seq.getComponentAt(i++)).getValue()).intValue();
        // For example, a pvno of 0 or 3 is rejected, while 1 and 2 are kept.
        if (((pvno < 1) | (pvno > 2))) // bitwise OR
        {
          throw new Exception();
        }
      }
      catch(Exception ex)
      {
        throw new CodingException("'pvno' must be and INTEGER of value 1 or 2");
      }
      try
      {
        // GeneralName's own error message is carried into the CodingException, so the failing
        // field is named.
        sender = new GeneralName(seq.getComponentAt(i++));
      }
      catch(Exception ex)
      {
        throw new CodingException("'sender': " + ex.getMessage());
      }
      try
      {
        recipient = new GeneralName(seq.getComponentAt(i++));
      }
      catch(Exception ex)
      {
        throw new CodingException("'recipient': " + ex.getMessage());
      }
      // get optional components
      while (i < nbComponents)
      {
        componentObj = null;
        try
        {
          // Every component after the third must be context-specific; a universal type such as a
          // bare OCTET_STRING here is rejected.
          component = (CON_SPEC)seq.getComponentAt(i++);
        }
        catch(Exception ex)
        {
          throw new CodingException("optional components must be CON_SPECs");
        }
        // The tag number alone selects the field, so optional components are accepted in any
        // order.
        switch(component.getAsnType().getTag())
        {
          case messageTimeTag:
            if (messageTime != null)
            {
              throw new CodingException("structure contains multiple 'messageTime' components");
            }
            try
            {
              GeneralizedTime messageTimeObj = (GeneralizedTime)component.getValue();
              // The GeneralizedTime is turned into a Date through ChoiceOfTime. Any cast or
              // conversion failure becomes the same "must be a GeneralizedTime" error.
              setMessageTime(new ChoiceOfTime(messageTimeObj).getDate());
            }
            catch(Exception ex)
            {
              throw new CodingException("'messageTime' must be a GeneralizedTime");
            }
          break;
          case protectionAlgTag:
            if (protectionAlg != null)
            {
              throw new CodingException("structure contains multiple 'protectionAlg' components");
            }
            try
            {
                setProtectionAlg(new AlgorithmID((ASN1Object)component.getValue()));
            }
            catch(Exception ex)
            {
              throw new CodingException("'protectionAlg': " + ex.getMessage());
            }
          break;
          case senderKIDTag:
            if (senderKID != null)
            {
              throw new CodingException("structure contains multiple 'senderKID' components");
            }
            try
            {
              // The inner value must be an OCTET_STRING, and its bytes are stored as returned. The
              // other OCTET_STRING cases follow the same pattern.
              setSenderKID((byte[])((OCTET_STRING)component.getValue()).getValue());
            }
            catch(Exception ex)
            {
              throw new CodingException("'senderKID' must be an OCTET_STRING");
            }
          break;
          case recipKIDTag:
            if (recipKID != null)
            {
              throw new CodingException("structure contains multiple 'recipKID' components");
            }
            try
            {
              setRecipKID((byte[])((OCTET_STRING)component.getValue()).getValue());
            }
            catch(Exception ex)
            {
              throw new CodingException("'recipKID' must be an OCTET_STRING");
            }
          break;
          case transactionIDTag:
            if (transactionID != null)
            {
              throw new CodingException("structure contains multiple 'transactionID' components");
            }
            try
            {
              setTransactionID((byte[])((OCTET_STRING)component.getValue()).getValue());
            }
            catch(Exception ex)
            {
              throw new CodingException("'transactionID' must be an OCTET_STRING");
            }
          break;
          case senderNonceTag:
            if (senderNonce != null)
            {
              throw new CodingException("structure contains multiple 'senderNonce' components");
            }
            try
            {
              setSenderNonce((byte[])((OCTET_STRING)component.getValue()).getValue());
            }
            catch(Exception ex)
            {
              throw new CodingException("'senderNonce' must be an OCTET_STRING");
            }
          break;
          case recipNonceTag:
            if (recipNonce != null)
            {
              throw new CodingException("structure contains multiple 'recipNonce' components");
            }
            try
            {
              setRecipNonce((byte[])((OCTET_STRING)component.getValue()).getValue());
            }
            catch(Exception ex)
            {
              throw new CodingException("'recipNonce' must be an OCTET_STRING");
            }
          break;
          case freeTextTag:
          {
            // freeText is null on entry because decode cleared it, so a non-null value here can
            // only come from an earlier [7] in the same SEQUENCE.
            if (freeText != null)
            {
              throw new CodingException("structure contains multiple 'freeText' components");
            }
            SEQUENCE freeTextObj;
            try
            {
              freeTextObj = (SEQUENCE)component.getValue();
            }
            catch(Exception ex)
            {
              throw new CodingException("'freeText' must be a SEQUENCE");
            }
            // An empty SEQUENCE is refused, matching the SIZE (1..MAX) rule that setFreeText also
            // applies.
            int len = freeTextObj.countComponents();
            if (len < 1)
            {
              throw new CodingException("'freeText' must contain at least one component");
            }
            try
            {
              for (int j=0; j<len; j++)
              {
                // addFreeText creates the list on the first string and appends the rest in encoded
                // order.
                addFreeText((String)((UTF8String)freeTextObj.getComponentAt(j)).getValue());
              }
            }
            catch(Exception ex)
            {
              throw new CodingException("'freeText' components must be UTF8Strings");
            }
          }
          break;
          case generalInfoTag:
          {
            if (generalInfo != null)
            {
              throw new CodingException("structure contains multiple 'generalInfo' components");
            }
            SEQUENCE generalInfoObj;
            try
            {
              generalInfoObj = (SEQUENCE)component.getValue();
            }
            catch(Exception ex)
            {
              throw new CodingException("'generalInfo' must be a SEQUENCE");
            }
            int len = generalInfoObj.countComponents();
            if (len < 1)
            {
              throw new CodingException("'generalInfo' must contain at least one component");
            }
            try
            {
              for (int j=0; j<len; j++)
              {
                // Each element becomes an InfoTypeAndValue keyed by its type, so two elements with
                // the same type leave one entry holding the later value.
                addGeneralInfo(new InfoTypeAndValue(generalInfoObj.getComponentAt(j)));
              }
            }
            catch(Exception ex)
            {
              throw new CodingException("'generalInfo': " + ex.getMessage());
            }
          }
          break;
          // Tags above 8 reach here and fail the decode.
          default:
            throw new CodingException("invalid component tag '" + component.getAsnType().getTag() + "'");
        }
      }
    }
    catch(CodingException ex)
    {
      // Wraps every CodingException raised above, including those from the inner try blocks, so
      // callers see one message prefixed with the structure name. The IllegalArgumentException for
      // a null obj is thrown before this try and is not wrapped.
      throw new CodingException("PKIHeader decode error - " + ex.getMessage());
    }
  }

  /**
   * Builds a fresh SEQUENCE on each call: the fixed components first, then each non-null optional
   * field in ascending tag order.
   */
  public ASN1Object toASN1Object()
  {
    // PKIHeader ::= SEQUENCE
    // {
    //     pvno        INTEGER,
    //     sender      GeneralName,       -- sender of the message
    //     recipient   GeneralName,       -- intended recipient of the message.
    //     messageTime [0] GeneralizedTime OPTIONAL,
    //     protectionAlg [1] AlgorithmIdentifier OPTIONAL,
    //     senderKID   [2] KeyIdentifier OPTIONAL,
    //     recipKID    [3] KeyIdentifier OPTIONAL,
    //     transactionID [4] OCTET STRING OPTIONAL,
    //     senderNonce [5] OCTET STRING OPTIONAL,
    //     recipNonce  [6] OCTET STRING OPTIONAL,
    //     freeText    [7] PKIFreeText OPTIONAL,
    //     generalInfo [8] SEQUENCE SIZE (1..MAX) OF InfoTypeAndValue OPTIONAL
    // }
    SEQUENCE seq = new SEQUENCE();

    seq.addComponent(new INTEGER(pvno));
    try
    {
      if (sender != null)
      {
        seq.addComponent(sender.toASN1Object());
      }
    }
    catch(Exception ex)
    {
      // a 'sender' that cannot be encoded is left out
    }
    try
    {
      if (recipient != null)
      {
        seq.addComponent(recipient.toASN1Object());
      }
    }
    catch(Exception ex)
    {
      // a 'recipient' that cannot be encoded is left out
    }
    // optional components
    if (messageTime != null)
    {
      ChoiceOfTime messageTimeObj = new ChoiceOfTime(messageTime);
      // Forces GeneralizedTime encoding because decode accepts only a GeneralizedTime under tag
      // [0].
      messageTimeObj.setEncodingType(ASN.GeneralizedTime);
      seq.addComponent(new CON_SPEC(messageTimeTag, messageTimeObj.toASN1Object()));
    }
    if (protectionAlg != null)
    {
      seq.addComponent(new CON_SPEC(protectionAlgTag, protectionAlg.toASN1Object()));
    }
    if (senderKID != null)
    {
      seq.addComponent(new CON_SPEC(senderKIDTag, new OCTET_STRING(senderKID)));
    }
    if (recipKID != null)
    {
      seq.addComponent(new CON_SPEC(recipKIDTag, new OCTET_STRING(recipKID)));
    }
    if (transactionID != null)
    {
      seq.addComponent(new CON_SPEC(transactionIDTag, new OCTET_STRING(transactionID)));
    }
    if (senderNonce != null)
    {
      seq.addComponent(new CON_SPEC(senderNonceTag, new OCTET_STRING(senderNonce)));
    }
    if (recipNonce != null)
    {
      seq.addComponent(new CON_SPEC(recipNonceTag, new OCTET_STRING(recipNonce)));
    }
    // Each stored string becomes one UTF8String, kept in list order inside the [7] SEQUENCE.
    if (freeText != null)
    {
      SEQUENCE freeTextObj = new SEQUENCE();
      int len = freeText.size();
      for (int i=0; i<len; i++)
      {
        freeTextObj.addComponent(new UTF8String(freeText.elementAt(i)));
      }
      seq.addComponent(new CON_SPEC(freeTextTag, freeTextObj));
    }
    if (generalInfo != null)
    {
      SEQUENCE generalInfoObj = new SEQUENCE();
      Iterator<Map.Entry<ObjectID, InfoTypeAndValue>> it = generalInfo.entrySet().iterator();
      while (it.hasNext())
      {
        // Entries are written in the map's insertion order, one encoded InfoTypeAndValue per type.
        generalInfoObj.addComponent((it.next().getValue()).toASN1Object());
      }
      seq.addComponent(new CON_SPEC(generalInfoTag, generalInfoObj));
    }

    return (ASN1Object)seq;
  }

  /**
   * Prints the structure that toASN1Object builds, so it shows the current field values rather
   * than the input decode last read.
   */
  public String toString()
  {
    return ASN1.print(this.toASN1Object());
  }
}
