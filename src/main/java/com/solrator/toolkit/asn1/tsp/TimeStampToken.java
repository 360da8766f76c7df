/*
 * Abstract base for a time-stamp token whose decoding, encoding, certificate lookups and signature
 * checks come from a subclass. newInstance loads the CMS-based implementation by name, creates it
 * with its no-argument constructor, then decodes the given object into it, so callers never refer
 * to the subclass directly. The package-private tstInfo and tsaCert back the getters and the
 * no-argument verifySignature, which checks the signature against the stored TSA certificate.
 */
package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.Certificate;

abstract public class TimeStampToken
   implements ASN1Type
{
// static constructor-like methods

   static public TimeStampToken newInstance(
      ASN1Object obj
   )
   throws
      ClassNotFoundException,
      CodingException
   {
      TimeStampToken token = null;

      // Because the class is loaded by name, an absent CMS implementation is reported as a
      // ClassNotFoundException when this method is called.
      Class cls = null;
      try
      { cls = Class.forName ("com.solrator.toolkit.asn1.tsp.CMSTimeStampToken"); }
      catch (ClassNotFoundException e)
      { throw new ClassNotFoundException ("The JTK jar file containing the 'CMS' functionality is required when doing time-stamping"); }

      // cls.newInstance needs an accessible no-argument constructor; access or instantiation
      // failures are turned into RuntimeException.
      try
      { token = (TimeStampToken)cls.newInstance(); }
      catch (IllegalAccessException e)
      { throw new RuntimeException ("Logic error: TimeStampToken should always be able to access the CMSTimeStampToken(): " + e.toString()); }
      catch (InstantiationException e)
      { throw new RuntimeException ("Logic error: TimeStampToken should always be able to instantiate CMSTimeStampToken using CMSTimeStampToken(): " + e.toString()); }

      // The token's fields are filled only by this decode, and its CodingException is passed to
      // the caller unchanged.
      token.decode (obj);

      return token;
   }

// public methods

   public X509Certificate getTsaCert()
   { return this.tsaCert; }

   abstract public Certificate[] getCertificates();

   abstract public byte[] getTsaCertHash();

   abstract public GeneralNames getTsaCertIssuer();

   abstract public BigInteger getTsaCertSerialNumber();

   @Override
   abstract public void decode(
      ASN1Object obj
   )
   throws
      CodingException,
      SecurityException;

   @Override
   abstract public ASN1Object toASN1Object()
   throws CodingException;

   public TSTInfo getTstInfo()
   { return this.tstInfo; }

/**
 * @param signerCert the certificate to test against
 */
   abstract public boolean isSigner(
      X509Certificate signerCert
   );

   public void verifySignature()
   throws SignatureException
   {
      try
      {
         // Without a stored TSA certificate there is nothing to verify against, so this throws
         // before delegating.
         if (this.tsaCert == null)
            throw new SignatureException ("The TimeStamp Authority certificate is not included in the TimeStampToken structure");
      }
      catch (SignatureException e)
      { throw e; }

      verifySignature (this.tsaCert);
   }

   abstract public void verifySignature(
      X509Certificate signerCert
   )
   throws SignatureException;

   public String toString()
   {
      String returnString = "";

      try
      { returnString = ASN1.print (toASN1Object()); }
      catch (Exception e)
      { returnString = e.toString(); }

      return returnString;
   }

// package-private data

   TSTInfo             tstInfo;
   /**
    * Package-private so the subclass in this package can set both fields during decoding.
    */
   X509Certificate     tsaCert;
}
