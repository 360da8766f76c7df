/*
 * Models a time-stamp response as an ASN.1 SEQUENCE holding a required PKIStatusInfo followed by
 * an optional TimeStampToken. An object is built either from a status alone, with the token
 * attached later through the setter, or by decoding a SEQUENCE, which replaces both fields.
 * toASN1Object writes the status first and the token only when one is set, in the same order
 * decode reads them; toString prints that encoding, or the exception text if encoding fails.
 */
package com.solrator.toolkit.asn1.tsp;

import com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * A TimeStampResp, made of a status and an optional TimeStampToken.
 */

public class TimeStampResp
   implements ASN1Type
{
// public methods

   public
   TimeStampResp(
      PKIStatusInfo status
   )
   {
      // setStatus rejects null with an IllegalArgumentException, so a response built this way
      // always has a status to encode.
      setStatus (status);
   }

/**
 * Creates a TimeStampResp by decoding the given ASN.1 object.
 */
   public
   TimeStampResp(
      ASN1Object obj
   )
   throws CodingException
   {
      decode (obj);
   }

   public PKIStatusInfo getStatus()
   { return this.status; }

   public TimeStampToken getTimeStampToken()
   { return this.timeStampToken; }

   private void setStatus(PKIStatusInfo status)
   {
      try
      {
         if (status == null)
            throw new IllegalArgumentException ("'status' cannot be null");
      }
      catch (IllegalArgumentException e)
      { throw e; }

      this.status = status;
   }

   public void setTimeStampToken(TimeStampToken token)
   { this.timeStampToken = token; }

/**
 * Decodes a TimeStampResp SEQUENCE with a mandatory status and an optional timeStampToken.
 */
   public void decode(
      ASN1Object obj
   )
   throws
      CodingException
   {

      try
      {
         if (obj == null)
            throw new IllegalArgumentException ("'obj' cannot be null");
      }
      catch (IllegalArgumentException e)
      { throw e; }

      int                 pos;
      SEQUENCE            seq;
      // The token is cleared before parsing, so decoding a one-component sequence into a reused
      // object leaves no token from an earlier decode.
      this.timeStampToken = null;

      // Every failure inside this block, including the CodingExceptions thrown below, is rewrapped
      // with the 'TimeStampResp decode error - ' prefix, so messages nest.
      try
      {
         try
         {
            seq = (SEQUENCE)obj;
         }
         catch (Exception ex)
         { throw new CodingException ("must be a SEQUENCE"); }

         // Only one or two components are accepted; for example, three components give
         // 'TimeStampResp decode error - too many components'.
         int numComponents = seq.countComponents();

         try
         {
            if (numComponents < 1)
               throw new CodingException ("not enough components");
         }
         catch (CodingException ee)
         { throw ee; }

         try
         {
            if (numComponents > 2)
               throw new CodingException ("too many components");
         }
         catch (CodingException ee)
         { throw ee; }

         pos = 0;

         try
         { this.status = new PKIStatusInfo (seq.getComponentAt (pos++)); }
         catch (Exception ex)
         { throw new CodingException ("'status': " + ex.getMessage()); }

         if (numComponents > 1)
         {
            // newInstance loads the CMS-based implementation by name, so a missing class also
            // surfaces here as a CodingException.
            try
            { this.timeStampToken = TimeStampToken.newInstance (seq.getComponentAt (pos++)); }
            catch (Exception ex)
            { throw new CodingException ("'timeStampToken: " + ex.getMessage()); }
         }
      }
      catch (Exception e)
      { throw new CodingException ("TimeStampResp decode error - " + e.getMessage()); }
   }

    public ASN1Object toASN1Object()
    throws CodingException
    {
      SEQUENCE seq = new SEQUENCE();

      try
      {
         // Once either constructor has returned normally, status is set, so it is always written
         // as the first component.
         seq.addComponent (status.toASN1Object());
         if (this.timeStampToken != null)
            seq.addComponent (timeStampToken.toASN1Object());
      }
      catch (CodingException e)
      { throw e; }

      return seq;
   }

   public String toString()
   {
      String returnString = "";

      try
      { returnString = ASN1.print (toASN1Object()); }
      catch (Exception e)
      { returnString = e.toString(); }

      return returnString;
   }
// private data

   private PKIStatusInfo status;
   private TimeStampToken timeStampToken;
}
