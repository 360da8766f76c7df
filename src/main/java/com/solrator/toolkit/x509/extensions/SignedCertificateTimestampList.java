package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.exceptions.CertificateTransparencyException;
import com.solrator.toolkit.util.ByteStreamSerializer;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;

/**
 * The class that represents a {@link SignedCertificateTimestamp} List X.509 {@link V3Extension}.
 * It extends the {@link V3Extension} class so it can be used in an X509Certificate. It can
 * also be used in a standalone context or to verify a certificate's
 * {@link SignedCertificateTimestamp}.
 * 
 * @see SignedCertificateTimestamp
 */
public class SignedCertificateTimestampList extends V3Extension {

  /** The ObjectID of this extension: 1.3.6.1.4.1.11129.2.4.2 */
  public static final ObjectID oid = new ObjectID( "1.3.6.1.4.1.11129.2.4.2", "SignedCertificateTimestampList" );

  // implementation
  private SignedCertificateTimestamp[] timestamps;
  /**
   * Filled by the first getEncoded and never cleared. Later changes to the timestamps, or a later
   * init, are not reflected in it.
   */
  private byte[] encodedForm;
  /**
   * Both the list length and each entry length take 2 bytes, so each is at most 65535.
   */
  private static final int LENGTH_FIELD_SIZE = 2; // Uses 2 bytes for the tls-presentation[65k] size

  // constructors
  public SignedCertificateTimestampList() {
  }

  /**
   * @param aTimestampList
   *            the list of {@link SignedCertificateTimestamp}s to be written inside this
   *            SignedCertificateTimestampList X.509 {@link V3Extension}.
   */
  public SignedCertificateTimestampList(SignedCertificateTimestamp[] aTimestampList) {
    if (aTimestampList == null) {
      throw new IllegalArgumentException("The given array of SignedCertificateTimestamp cannot be null");
    }
    // The array is kept without copying, so later changes by the caller are seen here.
    timestamps = aTimestampList;
  }

  /**
   * Creates a Signed Certificate Timestamp List from the given byte array.
   */
  public SignedCertificateTimestampList(byte[] aList) throws IOException {
    this(new ByteArrayInputStream(aList));
  }

  /**
   * Creates a Signed Certificate Timestamp List from the given stream.
   */
  public SignedCertificateTimestampList(InputStream aStream) throws IOException {
    if (aStream == null) {
      throw new IllegalArgumentException("The given SignedCertificateTimestampList cannot be null");
    }
    timestamps = parseTimestamps(aStream);
  }

  public SignedCertificateTimestamp[] getSignedCertificateTimestampList() {
    return timestamps;
  }

  /**
   * Parses the length of the whole list followed by the serialized timestamps,
   * each preceded by its own length.
   */
  private SignedCertificateTimestamp[] parseTimestamps(InputStream aStream) throws IOException {
    // First part of the stream is the size of the list, 2 byte
    int listLength = (int) ByteStreamSerializer.readLongValue(aStream, LENGTH_FIELD_SIZE);
    // The first entry length is read straight away, which assumes the list holds at least one
    // entry.
    int nextTimestampSize = (int) ByteStreamSerializer.readLongValue(aStream, LENGTH_FIELD_SIZE);
    // the first entry length field already read is counted in the list length
    int sizeToRead = listLength - LENGTH_FIELD_SIZE;
    ArrayList timestampList = new ArrayList();
    do {
      // Decrement size to read from what we just read
      sizeToRead -= nextTimestampSize;

      byte[] timestampAsBytes = ByteStreamSerializer.readDefiniteLength(aStream,
          nextTimestampSize);

      timestampList.add(new SignedCertificateTimestamp(timestampAsBytes));
      // Do a test so that we don't throw a potentially false IOException saying that we read less
      // the expect.
      if (sizeToRead > LENGTH_FIELD_SIZE) {
        try {
          nextTimestampSize = (int) ByteStreamSerializer.readLongValue(aStream,
              LENGTH_FIELD_SIZE);
          sizeToRead -= LENGTH_FIELD_SIZE;
        } catch (IOException ioe) {
          // A failed length read ends the loop and keeps the entries parsed so far.
          sizeToRead = 0;
        }
      }
    } while (sizeToRead > LENGTH_FIELD_SIZE);

    return (SignedCertificateTimestamp[]) timestampList
        .toArray(new SignedCertificateTimestamp[0]);
  }

  private SignedCertificateTimestamp[] parseTimestamps(byte[] aListAsBytes) throws IOException {
    return parseTimestamps(new ByteArrayInputStream(aListAsBytes));
  }

  public byte[] getEncoded() throws IOException {
    // Returns null when no cache exists and no timestamps were set.
    if (encodedForm == null && timestamps != null) {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // First: write for each item the length followed by the actual item
      for (int i = 0; i < timestamps.length; i++) {
        byte[] timestampAsBytes = timestamps[i].getEncoded();
        // Write the size of the Timestamp as LENGTH_FIELD_SIZE byte(s)
        ByteStreamSerializer.writeLongValue(os, timestampAsBytes.length, LENGTH_FIELD_SIZE);
        os.write(timestampAsBytes);
      }
      // Put everything in there
      ByteArrayOutputStream os2 = new ByteArrayOutputStream();

      // The outer length counts each entry's 2-byte prefix plus its bytes, but not itself. Entries
      // of 100 and 50 bytes give 154.
      ByteStreamSerializer.writeLongValue(os2, os.size(), LENGTH_FIELD_SIZE);
      os2.write(os.toByteArray());
      encodedForm = os2.toByteArray();
    }
    return encodedForm;
  }

  public ObjectID getObjectID() {
    return oid;
  }

  public void init(ASN1Object extensionData) throws X509ExtensionException {
    if (extensionData != null) {
      try {
        // The value must be the byte[] content of the OCTET_STRING. A null extensionData leaves
        // the timestamps unchanged.
        timestamps = parseTimestamps((byte[]) extensionData.getValue());
      } catch (IOException e) {
        throw new X509ExtensionException("Error decoding SCT extension: " + e.getMessage());
      }
    }
  }

  /**
   * Tests each of the given public keys against each of the {@link SignedCertificateTimestamp}
   * signatures for the given X.509 Certificate. Each time a key successfully verifies a timestamp,
   * the key is added to the returned array.
   * Note: this method will throw an exception if it can't verify any of the contained time stamps.
   * 
   * @param aCertificate
   *            the X.509 Certificate instance to verify against.
   * @param aGivenPublicKeys
   *            the given Public Keys that will be tested against the
   *            {@link SignedCertificateTimestamp} entries in this list.
   * @param aCallingClass
   *            an additional public key passed on to each timestamp's verification.
   * 
   * @return the public keys that verified a {@link SignedCertificateTimestamp} of this list.
   * 
   * @throws SignatureException
   *             if none of the timestamps could be verified
   */
  public PublicKey[] verify(X509Certificate aCertificate, PublicKey[] aGivenPublicKeys,
      PublicKey aCallingClass) throws SignatureException {
    // Check we have initialized data
    if (timestamps == null) {
      throw new IllegalArgumentException("This SignedCertificateTimestampList does not contain any data.");
    }
    if (aCertificate == null || aGivenPublicKeys == null) {
      throw new IllegalArgumentException("Can't verify the SCT List without the original signing certificate and at least one public key");
    }
    ArrayList asMatchingList = new ArrayList();
    CertificateTransparencyException asMostRevevantException = null;
    // An exception skips only that key for that timestamp. Each failure wraps the previous one
    // as its cause. A key is added once for every timestamp it verifies, so it can appear more
    // than once.
    for (int i = 0; i < timestamps.length; i++) {
      // test each of the given keys against the i-th timestamp. Each time it works add it to the
      // list of returned public keys
      for (int j = 0; j < aGivenPublicKeys.length; j++) {
        try {
          if (timestamps[i].verify(aCertificate, aGivenPublicKeys[j], aCallingClass)) {
            // No Exception => verification was OK => save this Public Key
            asMatchingList.add(aGivenPublicKeys[j]);
          }
        } catch (Exception e) {
          // Ok don't stop at the first failure but record it
          asMostRevevantException = new CertificateTransparencyException(e.getMessage(),
              asMostRevevantException);
        }
      }
    }
    // Throws only if no key verified any timestamp. Other failures are then dropped. An empty key
    // array always ends here.
    if (asMatchingList.size() == 0) {
      throw new SignatureException(
          "None of the Signed Certificate Timestamp objects could be validated with the given certificate, public keys or certificate issuer",
          asMostRevevantException);
    }
    return (PublicKey[]) asMatchingList.toArray(new PublicKey[0]);
  }

  /**
   * Like {@link #verify(X509Certificate, PublicKey[], PublicKey)}, but verifies each timestamp
   * with the given issuer certificate.
   */
  PublicKey[] verifyWithIssuer(X509Certificate aCertificate, PublicKey[] aPrivateKey,
      X509Certificate anIssuerCertificate) throws SignatureException {
    // Check we have initialized data
    if (timestamps == null) {
      throw new IllegalArgumentException("This SignedCertificateTimestampList does not contain any data.");
    }
    if (aCertificate == null || aPrivateKey == null) {
      throw new IllegalArgumentException("Can't verify the SCT List without the original signing certificate and at least one public key");
    }
    // Same loop as verify, but each timestamp is checked against anIssuerCertificate. Matching
    // entries of aPrivateKey are returned.
    ArrayList asMatchingList = new ArrayList();
    CertificateTransparencyException asMostRevevantException = null;
    for (int i = 0; i < timestamps.length; i++) {
      // test each of the given keys against the i-th timestamp. Each time it works add it to the
      // list of returned public keys
      for (int j = 0; j < aPrivateKey.length; j++) {
        try {
          if (timestamps[i].verifyAgainstCertificate(aCertificate, aPrivateKey[j],
              anIssuerCertificate)) {
            // No Exception => verification was OK => save this Public Key
            asMatchingList.add(aPrivateKey[j]);
          }
        } catch (Exception e) {
          // Ok don't stop at the first failure but record it
          asMostRevevantException = new CertificateTransparencyException(e.getMessage(),
              asMostRevevantException);
        }
      }
    }
    if (asMatchingList.size() == 0) {
      throw new SignatureException(
          "None of the Signed Certificate Timestamp objects could be validated with the given certificate, public keys or certificate issuer",
          asMostRevevantException);
    }
    return (PublicKey[]) asMatchingList.toArray(new PublicKey[0]);
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    try {
      // The extension value is the TLS-encoded list inside an OCTET_STRING. It reuses the cached
      // encoding.
      return new OCTET_STRING(getEncoded());
    } catch (IOException e) {
      throw new X509ExtensionException("Error occured when encoding SCT to X.509 V3Extension: "
          + e.getMessage());
    }
  }

  public int hashCode() {
    return oid.hashCode();
  }

  public String toString() {
    StringBuffer sct = new StringBuffer();

    // Without timestamps, only a placeholder line is printed.
    if (timestamps != null){
      try {
        for (int i=0; i<timestamps.length; i++){
          sct.append("Timestamp: "+i+"\n");
          sct.append(timestamps[i].toString());
        }
      } catch(IllegalArgumentException iae ) {
        throw iae;
      }
    } else {
      sct.append("Timestamp: No stampstamp data");
    }
    return sct.toString();
  }
}
