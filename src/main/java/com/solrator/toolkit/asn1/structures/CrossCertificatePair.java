/*
 * Parses a BER-encoded cross certificate pair into up to two X509Certificate objects, held in
 * fields for the getters. Both stay null when the outer SEQUENCE is empty, and any structural
 * CodingException is reported as a CertificateEncodingException.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * This class implements a CrossCertificatePair which is a SEQUENCE
 * of a forward cross certificate and a reverse cross certificate.<br>
 * 
 * <pre> 
 * Example:
 * asn1 = SEQUENCE {
 *   forward     [0] EXPLICIT CERTIFICATE OPTIONAL,
 *   reverse     [1] EXPLICIT CERTIFICATE OPTIONAL,
 *  ... }
 * </pre>
 */
public class CrossCertificatePair {

  X509Certificate forwardCertificate = null;
  X509Certificate reverseCertificate = null;

  public CrossCertificatePair(byte[] asn1BER)
      throws CertificateException {
    try {
      ASN1Object asn1 = new ASN1(asn1BER).toASN1Object();
      if(asn1.getAsnType()!=ASN.SEQUENCE)
        throw new iaik.asn1.CodingException();
      int n = asn1.countComponents();
      if(n==0) return;
      ASN1Object tasn1 = asn1.getComponentAt(0);
      if(!tasn1.isA(ASN.CON_SPEC))
        throw new iaik.asn1.CodingException();
      // Tag 0 on the first element means a forward certificate, which a reverse one may follow. A
      // first element with any other tag falls through to the reverse check. For example, SEQUENCE
      // { [1] cert } leaves forward null and sets reverse, while SEQUENCE { [0] cert } sets only
      // forward.
      if(tasn1.getAsnType().getTag()==0) {
        forwardCertificate = new X509Certificate(
          new ASN1(tasn1.getComponentAt(0)).toByteArray());
        if(asn1.countComponents()<=1) return;
        tasn1 = asn1.getComponentAt(1);
        if(!tasn1.isA(ASN.CON_SPEC))
          throw new iaik.asn1.CodingException();
      }
      if(tasn1.getAsnType().getTag()!=1)
        throw new iaik.asn1.CodingException();
      reverseCertificate = new X509Certificate(
        new ASN1(tasn1.getComponentAt(0)).toByteArray());
    } catch(iaik.asn1.CodingException ex) {
      throw new CertificateEncodingException(ex.getMessage());
    }
  }
  
  public X509Certificate getForwardCertificate() {
    return forwardCertificate;
  }
  
  public X509Certificate getReverseCertificate() {
    return reverseCertificate;
  }

}
