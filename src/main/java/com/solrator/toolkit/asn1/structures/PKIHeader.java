/*
 * Holds the fields of a PKI message header and converts them to and from an IAIK ASN.1 SEQUENCE.
 * Setters store a value and raise the modified flag. toASN1Object rebuilds the SEQUENCE only when
 * none is cached or the flag is raised; otherwise it returns the cached one. The encoding starts
 * with an INTEGER version, then sender and recipient, then optional fields under context-specific
 * tags 0 to 7, with defaults filled in for a missing name or time. decode reads the same layout
 * back and accepts only version 0, and a private formatter supplies the current UTC time as a
 * GeneralizedTime string.
 */
package com.solrator.toolkit.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Date;

/*
   -------------------------------------------------------------------------

   Name     Use    Type      Tag
   ====     ===    ====      ===
   sender           GeneralName
   recipient        GeneralName
   messageTime    [0] GeneralizedTime
   protectionAlg  [1] AlgorithmIdentifier
   senderKID      [2] KeyIdentifier
   recipKID       [3] KeyIdentifier
   transactionID  [4] OCTETSTRING
   senderNonce    [5] OCTETSTRING 
   recipNonce     [6] OCTETSTRING
   freeText       [7] PKIFreeText

   GeneralName    ::= CHOICE {
      otherName                    [0]   AnotherName,
      rfc822Name                   [1]   IA5String,
      dnsName                      [2]   IA5String,
      x400Address                  [3]   ORAddress,
      directoryName                [4]   Name,
      ediPartyName                 [5]   EDIPartyName,
      URI                          [6]   IA5String,
      IPAddress                    [7]   OCTETSTRING,
      registeredID                 [8]   OBJECT IDENTIFIER     }


   -------------------------------------------------------------------------
*/


public class PKIHeader
{
    /**
     * Sender and recipient are always written; when either is null, buildEncoding puts a
     * directoryName holding an empty Name in its place.
     */
    private GeneralName                 sender = null;
    private GeneralName                 recipient = null;
    /**
     * When this is null at build time, the encoding gets the current time instead, but the field
     * itself stays null.
     */
    private GeneralizedTime             messageTime = null;
    private iaik.asn1.structures.AlgorithmID protectionAlg = null;
    /**
     * Key identifiers are kept as raw ASN.1 objects and wrapped as they are under tags 2 and 3.
     */
    private ASN1Object                  senderKID = null;
    private ASN1Object                  recipKID = null;
    private OCTET_STRING                transactionID = null;
    private OCTET_STRING                senderNonce = null;
    private OCTET_STRING                recipNonce = null;
    /**
     * Each entry becomes one UTF8String inside the SEQUENCE under tag 7; decode does not fill this
     * field.
     */
    private String [] freeText = null;

    /**
     * Written as the first INTEGER of the SEQUENCE; decode rejects any value other than 0 with a
     * CodingException.
     */
    private int                         version = 0;

    /**
     * Holds either the result of buildEncoding or the SEQUENCE passed to the decoding constructor,
     * and toASN1Object returns it until a rebuild is due.
     */
    private SEQUENCE encoded = null;
    
    /**
     * While true, the next toASN1Object call rebuilds instead of returning the cache; it is
     * cleared right after that rebuild.
     */
    private boolean modified = false;

    /**
     * Every field is left null, so the first toASN1Object emits empty directory names for sender
     * and recipient, the current time under tag 0 and no other optional fields.
     */
    public PKIHeader(int version)
    {
        this.version = version;
    }

    /**
     * The given object becomes the cached encoding with modified false, so toASN1Object returns it
     * unchanged rather than re-encoding the decoded fields. The cast throws ClassCastException if
     * the object is not a SEQUENCE.
     */
    public PKIHeader(ASN1Object asn1Object) throws CodingException
    {
        this.encoded = (SEQUENCE)asn1Object;
        this.decode(asn1Object);
    }
    
    /**
     * freeText stays null here, and the SEQUENCE is only built on the first toASN1Object call.
     */
    public
    PKIHeader(int version,
              GeneralName sender,
              GeneralName recipient,
              GeneralizedTime messageTime,
              iaik.asn1.structures.AlgorithmID protectionAlg,
              ASN1Object senderKID,
              ASN1Object recipKID,
              OCTET_STRING transactionID,
              OCTET_STRING senderNonce,
              OCTET_STRING recipNonce)
    {
        this.version = version;
        this.sender = sender;
        this.recipient = recipient;
        this.messageTime = messageTime;
        this.protectionAlg = protectionAlg;
        this.senderKID = senderKID;
        this.recipKID = recipKID;
        this.transactionID = transactionID;
        this.senderNonce = senderNonce;
        this.recipNonce = recipNonce;
    }

    /**
     * The default time is taken inside buildEncoding, so a header with a null messageTime keeps
     * the time of its first encoding for as long as the cache is reused.
     */
    public ASN1Object toASN1Object() throws CodingException
    {
        if (this.encoded == null || this.modified)
        {
            this.buildEncoding();
            this.modified = false;
        }
        return this.encoded;
    }

    public GeneralName getSender()
    {
        return this.sender;
    }

    public void setSender(GeneralName sender)
    {
        this.sender = sender;
        this.modified = true;
    }

    public GeneralName getRecipient()
    {
        return this.recipient;
    }

    public void setRecipient(GeneralName recipient)
    {
        this.recipient = recipient;
        this.modified = true;
    }

    public GeneralizedTime getMessageTime()
    {
        return this.messageTime;
    }

    /**
     * Stamps the header with the current UTC time from formatTime, with a four-digit year.
     */
    public void setMessageTime()
    {
        this.messageTime = new GeneralizedTime(PKIHeader.currentTime());
        this.modified = true;
    }

    public void setMessageTime(GeneralizedTime time)
    {
        this.messageTime = time;
        this.modified = true;
    }

    public iaik.asn1.structures.AlgorithmID getProtectionAlg()
    {
        return this.protectionAlg;
    }

    public void setProtectionAlg(iaik.asn1.structures.AlgorithmID algorithmIdentifier)
    {
        this.protectionAlg = algorithmIdentifier;
        this.modified = true;
    }


    public ASN1Object getSenderKID()
    {
        return this.senderKID;
    }

    public void setSenderKID(ASN1Object senderKID)
    {
        this.senderKID = senderKID;
        this.modified = true;
    }


    public ASN1Object getRecipKID()
    {
        return this.recipKID;
    }

    public void setRecipKID(ASN1Object recipientKID)
    {
        this.recipKID = recipientKID;
        this.modified = true;
    }


    public OCTET_STRING getTransactionID()
    {
        return this.transactionID;
    }

    public void setTransactionID(OCTET_STRING transactionID)
    {
        this.transactionID = transactionID;
        this.modified = true;
    }


    public OCTET_STRING getSenderNonce()
    {
        return this.senderNonce;
    }

    public void setSenderNonce(OCTET_STRING senderNonce)
    {
        this.senderNonce = senderNonce;
        this.modified = true;
    }


    public OCTET_STRING getRecipNonce()
    {
        return this.recipNonce;
    }

    public void setRecipNonce(OCTET_STRING recipientNonce)
    {
        this.recipNonce = recipientNonce;
        this.modified = true;
    }

    public String [] getFreeText()
    {
        return this.freeText;
    }

    public void setFreeText(String [] freeText)
    {
        this.freeText = freeText;
    }

    private void buildEncoding() throws CodingException
    {
        // A fresh SEQUENCE replaces the cache, so a SEQUENCE returned earlier is not altered by a
        // rebuild.
        this.encoded = new SEQUENCE();

        this.encoded.addComponent(new INTEGER(this.version));

        try
        {
            if (this.sender != null)
            {
                this.encoded.addComponent(this.sender.toASN1Object());
            }
            else
            {
                // The name positions are always filled, which keeps the layout decode expects:
                // INTEGER, name, name, then tagged fields.
                this.encoded.addComponent(new GeneralName(GeneralName.directoryName, new Name()).toASN1Object());
            }

            if (this.recipient != null)
            {
                this.encoded.addComponent(this.recipient.toASN1Object());
            }
            else
            {
                this.encoded.addComponent(new GeneralName(GeneralName.directoryName, new Name()).toASN1Object());
            }

            if (this.messageTime != null)
            {
                this.encoded.addComponent(new CON_SPEC(0, this.messageTime));
            }
            else
            {
                // The default time goes only into the encoding; the messageTime field stays null.
                this.encoded.addComponent(new CON_SPEC(0, new GeneralizedTime(PKIHeader.currentTime())));
            }

            // Each optional field is added only when non-null, in ascending tag order from 1 to 7.
            if (this.protectionAlg != null)
            {
                this.encoded.addComponent(new CON_SPEC(1, this.protectionAlg.toASN1Object()));
            }

            if (this.senderKID != null)
            {
                this.encoded.addComponent(new CON_SPEC(2, this.senderKID));
            }

            if (this.recipKID != null)
            {
                this.encoded.addComponent(new CON_SPEC(3, this.recipKID));
            }

            if (this.transactionID != null)
            {
                this.encoded.addComponent(new CON_SPEC(4, this.transactionID));
            }

            if (this.senderNonce != null)
            {
                this.encoded.addComponent(new CON_SPEC(5, this.senderNonce));
            }

            if (this.recipNonce != null)
            {
                this.encoded.addComponent(new CON_SPEC(6, this.recipNonce));
            }

            if (this.freeText != null)
            {
                // An empty array still produces tag 7 holding an empty SEQUENCE; only a null array
                // leaves the tag out.
                SEQUENCE ftSeq = new SEQUENCE();
                for (int i = 0; i < this.freeText.length; i++)
                {
                    ftSeq.addComponent(new UTF8String(this.freeText[i]));
                }
                this.encoded.addComponent(new CON_SPEC(7, ftSeq));
            }
        }
        catch(CodingException ex)
        {
            throw ex;
        }
    }

    public void decode(ASN1Object encodedObject) throws CodingException
    {
        // Clearing first means a field missing from the input ends up null instead of keeping an
        // earlier value; freeText and version are not touched.
        this.sender = null;
        this.recipient = null;
        this.messageTime = null;
        this.protectionAlg = null;
        this.senderKID = null;
        this.recipKID = null;
        this.transactionID = null;
        this.senderNonce = null;
        this.recipNonce = null;

        int pos = 0;

        // Component 0 must be an INTEGER, and its BigInteger value is narrowed with intValue
        // before the version check.
        int headerVersion = ((BigInteger)encodedObject.getComponentAt(pos++).getValue()).intValue();

        try
        {
            if (headerVersion != 0)
            {
                throw new CodingException("The header version is not one that we understand.");
            }
            // Components 1 and 2 are always read as names, so the input needs at least three
            // components.
            this.sender = new GeneralName(encodedObject.getComponentAt(pos++));
            this.recipient = new GeneralName(encodedObject.getComponentAt(pos++));

            // Every remaining component must be a CON_SPEC, or the cast throws ClassCastException.
            // Tags other than 0 to 6 are skipped, and if a tag repeats, the last value wins.
            for (int i = pos; i < encodedObject.countComponents(); i++)
            {
                CON_SPEC component = (CON_SPEC)encodedObject.getComponentAt(i);
                
                int tag = component.getAsnType().getTag();
                
                // Tag 1 is parsed into an AlgorithmID, while tags 0 and 4 to 6 are cast directly
                // to the expected IAIK types.
                if ((tag == 0))
                    this.messageTime = (GeneralizedTime)component.getValue();
                else if ((tag == 1))
                    this.protectionAlg = new iaik.asn1.structures.AlgorithmID((ASN1Object)component.getValue());
                else if ((tag == 2))
                    this.senderKID = (ASN1Object)component.getValue();
                else if ((tag == 3))
                    this.recipKID = (ASN1Object)component.getValue();
                else if ((tag == 4))
                    this.transactionID = (OCTET_STRING)component.getValue();
                else if ((tag == 5))
                    this.senderNonce = (OCTET_STRING)component.getValue();
                else if ((tag == 6))
                    this.recipNonce = (OCTET_STRING)component.getValue();
            }
        }
        catch(CodingException ex)
        {
            throw ex;
        }
    }

    /**
     * Always asks formatTime for a four-digit year.
     */
    private static String currentTime()
    {
        return PKIHeader.formatTime(false);
    }

    private static String formatTime(boolean twoDigitYear)
    {
        // getTimezoneOffset gives UTC minus local time in minutes, and this converts it to
        // milliseconds. For a zone two hours ahead of UTC it returns -120, giving -7,200,000 ms,
        // so the local-time getters below read UTC values.
        long timeZoneOffset = (new Date().getTimezoneOffset() * 1000L) * 60L;
        Date timestamp = new Date();
        timestamp.setTime(timestamp.getTime() + timeZoneOffset);
        StringBuffer time = new StringBuffer(16);
        String year = null;
        if (twoDigitYear) {
            // getYear counts from 1900, so subtracting 100 maps years from 2000 onward to their
            // last digits.
            year = Integer.toString((timestamp.getYear() > 99 ? timestamp.getYear() - 100 : timestamp.getYear()));
        }
        else {
            year = Integer.toString(1900 + timestamp.getYear());
        }
        // getMonth is zero-based, hence the added 1.
        String month = Integer.toString(1 + timestamp.getMonth());
        String day = Integer.toString(timestamp.getDate());
        String hour = Integer.toString(timestamp.getHours());
        String min = Integer.toString(timestamp.getMinutes());
        String sec = Integer.toString(timestamp.getSeconds());

        time.append(year);

        // Each single-digit field gets a leading zero: month 3 becomes "03" and hour 9 becomes
        // "09", giving yyyyMMddHHmmss followed by Z.
        if (month.length() == 1) {
            time.append('0');
        }
        time.append(month);
        
        if (day.length() == 1) {
            time.append('0');
        }
        time.append(day);
        
        if (hour.length() == 1) {
            time.append('0');
        }
        time.append(hour);
        
        if (min.length() == 1) {
            time.append('0');
        }
        time.append(min);
        
        if (sec.length() == 1) {
            time.append('0');
        }

        time.append(sec);
        time.append('Z');
        return time.toString();
    }

}
