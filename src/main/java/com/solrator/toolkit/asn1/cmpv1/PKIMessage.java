/*
 * Wraps a header and body with an optional protection bit string and an optional list of extra
 * X.509 certificates, converting the whole message to and from an ASN.1 SEQUENCE. decode hands the
 * first two components to the PKIHeader and PKIBody constructors, then reads the tagged [0] and
 * [1] fields. toASN1Object writes the same pieces back in that order. The extra-certificate list
 * is set to a non-null Vector by both constructors, so getExtraCerts and toASN1Object use it
 * directly.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 *    PKIMessage ::= SEQUENCE
 *   {
 *        header           PKIHeader,
 *        body             PKIBody,
 *        protection   [0] BIT_STRING OPTIONAL,
 *        extraCerts   [1] SEQUENCE of Certificate OPTIONAL
 *   }
 */
public class PKIMessage implements ASN1Type
{
  private static final byte protectionTag = 0;
  private static final byte extraCertsTag = 1;

  private PKIHeader header;
  private PKIBody body;
  /**
   * Raw Vector of X509Certificate; both the constructor and decode set a fresh empty one.
   */
  private Vector extraCerts;
  private byte[] protection;

  /**
   * Both parts are required; null for either throws IllegalArgumentException before any field is
   * set.
   */
  public PKIMessage(PKIHeader header, PKIBody body)
  {
    if (header == null)
    {
      throw new IllegalArgumentException("PKIMessage - 'header' cannot be null");
    }
    if (body == null)
    {
      throw new IllegalArgumentException("PKIMessage - 'body' cannot be null");
    }
    this.header = header;
    this.body  = body;
    extraCerts = new Vector();
  }

  public PKIMessage(ASN1Object obj) throws CodingException
  {
    decode(obj);
  }

  public void setProtection(byte[] protection)
  {
    this.protection = protection;
  }

  /**
   * Null certificates are skipped, so every element is an X509Certificate.
   */
  public void addExtraCert(X509Certificate extraCert)
  {
    if (extraCert != null)
    {
      extraCerts.addElement(extraCert);
    }
  }

  public PKIHeader getHeader()
  {
    return header;
  }

  public PKIBody getBody()
  {
    return body;
  }

  public byte[] getProtection()
  {
    return protection;
  }

  /**
   * Copies into a new array on each call; with no certificates the result is an empty array, not
   * null.
   */
  public X509Certificate[] getExtraCerts()
  {
    X509Certificate[] certs = new X509Certificate[extraCerts.size()];
    return (X509Certificate[])extraCerts.toArray((Object[])certs);
  }

  public void decode(ASN1Object obj) throws CodingException
  {
    // Reset before reading, so a reused message does not keep protection or certificates from its
    // earlier content.
    protection = null;
    extraCerts = new Vector();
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

      int nbComponents = seq.countComponents();
      // Two mandatory parts plus at most the two tagged fields bound the count to 2..4.
      if (nbComponents < 2)
      {
        throw new CodingException("not enough components");
      }
      if (nbComponents > 4)
      {
        throw new CodingException("too many components");
      }

      int i = 0;
      try
      {
        header = new PKIHeader(seq.getComponentAt(i++));
      }
      catch(Exception ex)
      {
        throw new CodingException("'pvno': " + ex.getMessage());
      }
      try
      {
        body = new PKIBody(seq.getComponentAt(i++));
      }
      catch(Exception ex)
      {
        throw new CodingException("'body': " + ex.getMessage());
      }
      // get optional components
      while (i < nbComponents)
      {
        componentObj = null;
        try
        {
          component = (CON_SPEC)seq.getComponentAt(i++);
        }
        catch(Exception ex)
        {
          throw new CodingException("optional components must be CON_SPECs");
        }
        switch(component.getAsnType().getTag())
        {
          case protectionTag:
            try
            {
              // The BIT_STRING's value is stored as the protection bytes.
              setProtection((byte[])((BIT_STRING)component.getValue()).getValue());
            }
            catch(Exception ex)
            {
              throw new CodingException("'protection' must be an BIT_STRING");
            }
          break;
          case extraCertsTag:
          {
            SEQUENCE extraCertsObj;
            try
            {
              extraCertsObj = (SEQUENCE)component.getValue();
            }
            catch(Exception ex)
            {
              throw new CodingException("'extraCerts' must be a SEQUENCE");
            }
            // An empty [1] SEQUENCE is accepted and adds no certificates.
            int len = extraCertsObj.countComponents();
            try
            {
              for (int j=0; j<len; j++)
              {
                X509Certificate cert = new X509Certificate();
                // Each element is decoded into a new certificate object and appended in encoded
                // order. A failure names the field and carries the certificate's own message.
                cert.decode(extraCertsObj.getComponentAt(j));
                addExtraCert(cert);
              }
            }
            catch(Exception ex)
            {
              throw new CodingException("'extraCerts': " + ex.getMessage());
            }
          }
          break;
          default:
            throw new CodingException("invalid component tag '" + component.getAsnType().getTag() + "'");
        }
      }
    }
    catch(CodingException ex)
    {
      // Adds the structure name to every CodingException raised above, including those passed up
      // from PKIHeader and PKIBody.
      throw new CodingException("PKIMessage decode failed - " + ex.getMessage());
    }
  }

  public ASN1Object toASN1Object()
  {
    // PKIMessage ::= SEQUENCE
    // {
    //      header           PKIHeader,
    //      body             PKIBody,
    //      protection   [0] BIT_STRING OPTIONAL,
    //      extraCerts   [1] SEQUENCE of Certificate OPTIONAL
    // }
    SEQUENCE seq = new SEQUENCE();

    try
    {
      seq.addComponent(header.toASN1Object());
      seq.addComponent(body.toASN1Object());
      if (protection != null)
      {
        seq.addComponent(new CON_SPEC(protectionTag, new BIT_STRING(protection)));
      }
    }
    catch(IllegalArgumentException ex)
    {
      throw ex;
    }
    // The [1] field is written only when at least one certificate is present, so an empty list
    // produces no tag.
    int len = extraCerts.size();
    if (len > 0)
    {
      SEQUENCE extraCertsObj = new SEQUENCE();
      try
      {
        for (int i=0; i<len; i++)
        {
          extraCertsObj.addComponent(((X509Certificate)extraCerts.elementAt(i)).toASN1Object());
        }
      }
      catch(IllegalArgumentException ex)
      {
        throw ex;
      }
      seq.addComponent(new CON_SPEC(extraCertsTag, extraCertsObj));
    }

    return (ASN1Object)seq;
  }

  public String toString()
  {
    // Prints the encoding built from the current fields.
    return ASN1.print(this.toASN1Object());
  }
}
