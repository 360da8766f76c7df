package com.solrator.toolkit.archive;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
<p>The <em>FileTimestamp</em> object reflects a subset of the
complete set of timestamps that are possibly available. </p>

<pre>
FileTimestamp ::= SEQUENCE
{
  modified          ChoiceOfTime,
  -- These next items are not always set
  created           [0] IMPLICIT ChoiceOfTime OPTIONAL,
  lastaccessed      [1] IMPLICIT ChoiceOfTime OPTIONAL
}

ChoiceOfTime ::= CHOICE
{
   Generalized GeneralizedTime,
   Universal UTCTime
}
</pre>
*/
class FileTimestamp implements ASN1Type {

  private ChoiceOfTime modified;
  private ChoiceOfTime created;
  private ChoiceOfTime accessed;

  public void decode(ASN1Object o)
         throws CodingException {
    try {
      SEQUENCE s = (SEQUENCE)o;
      try {
        // One to three components are allowed: the mandatory modified time, plus up to two tagged
        // times.
        if((s.countComponents() > 3) || (s.countComponents() == 0))
          throw new CodingException("Bad ASN.1 encoding for FileTimestamps: wrong numer of components in the SEQUENCE");

        // We start with the mandatory component
        modified = new ChoiceOfTime((UTCTime)s.getComponentAt(0));

        // The subsequent CON_SPECS can be in any order
        for(int count = 1; count < s.countComponents(); count++) {
          // Every component after the first must be context-specific, otherwise the cast fails and
          // a CodingException results. A repeated tag overwrites the earlier value.
          CON_SPEC conspec = (CON_SPEC)s.getComponentAt(count);
          try {
            // With implicit tagging the UTCTime type tag is not in the encoding. Forcing it lets
            // getValue return a UTCTime.
            if(0 == conspec.getAsnType().getTag()) {
              // Implicitly tagged [0]: creation time
              conspec.forceImplicitlyTagged(ASN.UTCTime);
              created = new ChoiceOfTime((UTCTime)conspec.getValue());
            } else if(1 == conspec.getAsnType().getTag()) {
              // Implicitly tagged [1]: last access time
              conspec.forceImplicitlyTagged(ASN.UTCTime);
              accessed = new ChoiceOfTime((UTCTime)conspec.getValue());
            } else
              throw new CodingException("Bad ASN.1 encoding for FileTimestamps: badly tagged component");
          } catch(ClassCastException e) {
            throw e;
          }
        }
      } catch(ClassCastException e) {
      throw e;
      }
    } catch(ClassCastException e) {
      throw new CodingException("Bad ASN.1 encoding for Archive: "+e.toString());
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE sequence =  new SEQUENCE();
    try {
      // modified is mandatory in the encoding. When unset, the current time is stored in the
      // field, so later encodings repeat that same value.
      if(modified == null)
        modified = new ChoiceOfTime(new Date());
      sequence.addComponent(modified.toASN1Object());
      // The true flag requests implicit tagging, which matches forceImplicitlyTagged on decode.
      if(created != null)
        sequence.addComponent(new CON_SPEC(0, created.toASN1Object(), true));
      if(accessed != null)
        sequence.addComponent(new CON_SPEC(1, accessed.toASN1Object(), true));
    } catch(RuntimeException e) {
      throw e;
    }
    return sequence;
  }


  public void setLastModified(long when) {
    modified = new ChoiceOfTime(new Date(when));
  }

  /**
   * modified stays null until decode, setLastModified or toASN1Object runs. Calling this earlier
   * throws NullPointerException.
   */
  public Date getLastModified() {
    return modified.getDate();
  }
}
