package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.File;

/**
<p>The name of an archived file.</p>

<pre>
FileName::= SEQUENCE
{
  nameType        ENUMERATED,
  asciiName       OCTET STRING,
  localName       OCTET STRING
}
</pre>

<p>The 'nameType' field defaults to 2. The 'asciiName' holds the
file name as ASCII bytes, the 'localName' holds the file name in the
platform's default encoding.</p>
*/

class FileLocation implements ASN1Type {

  private ENUMERATED nameType = new ENUMERATED(2);
  private OCTET_STRING asciiName = new OCTET_STRING();
  private OCTET_STRING localName = new OCTET_STRING();

  public void decode(ASN1Object o) throws CodingException {
    try {
      SEQUENCE s = (SEQUENCE)o;
      try {
        // Any count other than three is rejected, including too few components.
        if(s.countComponents() != 3)
          throw new CodingException("Bad ASN.1 encoding for FileName: too many components in the SEQUENCE");

        nameType = (ENUMERATED)s.getComponentAt(0);
        asciiName = (OCTET_STRING)s.getComponentAt(1);
        localName = (OCTET_STRING)s.getComponentAt(2);
      } catch(ClassCastException e) {
        throw e;
      }
    } catch(ClassCastException e) {
      throw new CodingException("Bad ASN.1 encoding for Archive: "+e.toString());
    }
  }


  public ASN1Object  toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(nameType);
    s.addComponent(asciiName);
    s.addComponent(localName);
    return s;
  }


  /**
   * Only the last path element from File.getName is stored. For non-ASCII names the two values can
   * differ. localName depends on the default charset, so it may read back differently on another
   * platform.
   */
  public void setFile(File f) {
    String name = f.getName();
    // Make sure that the string contains only ASCII 7 bit codes
    asciiName.setValue(Util.toASCIIBytes(name));
    // Platform default encoding
    localName.setValue(name.getBytes());
  }
}
