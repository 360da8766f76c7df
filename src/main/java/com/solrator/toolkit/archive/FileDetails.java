/*
 * Holds a version number, a MAC value, its salt and an encrypted flag for one archived file, and
 * converts them to and from a four-element ASN.1 SEQUENCE. decode and toASN1Object use the same
 * component order, so encoding a decoded object reproduces its structure.
 */
package com.solrator.toolkit.archive;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

/**
<p>MAC details of an archived file.</p>

<pre>
FileDetails ::= SEQUENCE
{
    version        INTEGER,
    macValue       OCTET STRING,
    macSalt        OCTET STRING,
    encrypted      BOOLEAN
}
</pre>
*/

class FileDetails implements ASN1Type {

   /**
    * Defaults are version 0, empty MAC value and salt, and encrypted false; toASN1Object emits
    * these as they are if decode was never called.
    */
   private INTEGER       version    = new INTEGER(0);
   private OCTET_STRING  macValue   = new OCTET_STRING();
   private OCTET_STRING  salt       = new OCTET_STRING();
   private BOOLEAN       encrypted  = new BOOLEAN(false);

   /**
    * Requires exactly four components in the order version, macValue, salt, encrypted. Any other
    * count, or a component of the wrong ASN.1 type, ends in a CodingException. On success each
    * field is replaced by the decoded object itself.
    */
   public void  decode(ASN1Object o) throws CodingException {
      try {
         SEQUENCE s = (SEQUENCE)o;
         try {
            if(s.countComponents() == 4) {
               version   = (INTEGER)s.getComponentAt(0);
               macValue  = (OCTET_STRING)s.getComponentAt(1);
               salt      = (OCTET_STRING)s.getComponentAt(2);
               encrypted = (BOOLEAN)s.getComponentAt(3);
            } else
               throw new CodingException("Bad ASN.1 encoding for FileMacInfo: wrong number of components in the SEQUENCE");
         } catch(ClassCastException e) {
            throw e;
         }
      } catch(ClassCastException e) {
         throw new CodingException("Bad ASN.1 encoding for FileMacInfo: "+e.toString());
      }
   }


   public ASN1Object  toASN1Object() throws CodingException {
      SEQUENCE s = new SEQUENCE();
      s.addComponent(version);
      s.addComponent(macValue);
      s.addComponent(salt);
      s.addComponent(encrypted);
      return s;
   }
}
