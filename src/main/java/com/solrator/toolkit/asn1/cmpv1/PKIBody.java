/*
 * Represents the body of a CMP message as a tagged choice: an int tag picks the message kind, and
 * a value holds that kind's content as a Java object. An instance is built either from a tag and
 * value, which the first constructor checks by casting, or from an ASN.1 object through decode,
 * which reads the tag of a context-specific wrapper and parses what it holds. toASN1Object
 * reverses decode by wrapping the encoded value in a CON_SPEC tagged with the stored type, and
 * toString prints that encoding. The type field drives every switch, so the same tag groups appear
 * in all three places and must be kept in step.
 */
package com.solrator.toolkit.asn1.cmpv1;

import com.solrator.toolkit.asn1.crmf.CertReqMsg;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.SEQUENCE;

public class PKIBody
    implements ASN1Type
{
    /**
     * Each constant is both the context-specific tag written on the wire and the index of its name
     * in typeName.
     */
    public static final byte ir = 0;
    public static final byte ip = 1;
    public static final byte cr = 2;
    public static final byte cp = 3;
    public static final byte p10cr = 4;
    public static final byte popdecc = 5;
    public static final byte popdecr = 6;
    public static final byte kur = 7;
    public static final byte kup = 8;
    public static final byte krr = 9;
    public static final byte krp = 10;
    public static final byte rr = 11;
    public static final byte rp = 12;
    public static final byte ccr = 13;
    public static final byte ccp = 14;
    public static final byte ckuann = 15;
    public static final byte cann = 16;
    public static final byte rann = 17;
    public static final byte crlann = 18;
    public static final byte conf = 19;
    public static final byte nested = 20;
    public static final byte genm = 21;
    public static final byte genp = 22;
    public static final byte error = 23;
    public static final byte certconf = 24;
    public static final byte pollreq = 25;
    public static final byte pollrep = 26;

    /**
     * Indexed by tag, for example typeName[kur] is typeName[7], which is "kur". It is used only to
     * build error messages, so the order must match the constants above.
     */
    public static final String[] typeName = {
        "ir", "ip", "cr", "cp", "p10cr",
        "popdecc", "popdecr", "kur", "kup", "krr",
        "krp", "rr", "rp", "ccr", "ccp",
        "ckuann", "cann", "rann", "crlann", "conf",
        "nested", "genm", "genp", "error", "certconf",
        "pollreq", "pollrep",
    };

    /**
     * Holds the tag. It selects how value is cast when encoding.
     */
    private int type;
    /**
     * Holds the kind's content: a CertReqMsg[], InfoTypeAndValue[] or a single content object, or
     * null for conf.
     */
    private Object value;

    /**
     * Checks that value matches the Java type expected for the tag. Tags without a case, such as
     * p10cr or nested, are rejected. Every failure surfaces as IllegalArgumentException.
     */
    public PKIBody(int type, Object value)
    {
        try
        {
            // A cast of null always succeeds in Java, so without this check a null CertRepMessage
            // or ErrorMsgContent would be stored unnoticed. Only conf may pass null.
            if ( (type != conf) && (value == null) )
                throw new IllegalArgumentException("PKIBody - 'value' cannot be null");
        }
        catch (Exception e) {throw e;}

        this.type = type;

        switch ( type )
        {
            case ir:
            case cr:
            case kur:
            case krr:
            case ccr:
                try
                {
                    // A wrong type throws ClassCastException, and a null array element check is
                    // not made. Both the cast failure and the length check end up in the catch
                    // below, so new CertReqMsg[0] is rejected with the same message.
                    this.value = (CertReqMsg[])value;
                    if ( ((CertReqMsg[])value).length < 1 )
                        throw new Exception();
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("PKIBody - for '" +
                        typeName[type] + "', 'value' must be a CertReqMsg [] that contains at least one element");
                }
                break;

            case ip:
            case cp:
            case kup:
            case ccp:
                try
                {
                    // These kinds hold one object, so only the cast is checked.
                    this.value = (CertRepMessage)value;
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("PKIBody - for '" +
                        typeName[type] + "', 'value' must be a CertRepMessage");
                }
                break;

            case krp:
                try
                {
                    this.value = (KeyRecRepContent)value;
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("PKIBody - for '" +
                        typeName[type] + "', 'value' must be a KeyRecRepContent");
                }
                break;

            case conf:
                try
                {
                    // conf carries no content, so any non-null value is refused and the field is
                    // forced to null.
                    if ( value != null )
                        throw new IllegalArgumentException("PKIBody - for '" +
                                typeName[type] + "', 'value' must be null");
                }
                catch (Exception e)
				{
					throw e;
				}
                this.value = null;
                break;

            case genm:
            case genp:
                try
                {
                    // Unlike the request kinds, there is no length check here, so an empty
                    // InfoTypeAndValue array is accepted.
                    this.value = (InfoTypeAndValue[])value;
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("PKIBody - for '" +
                        typeName[type] + "', 'value' must be an InfoTypeAndValue []");
                }
                break;

            case error:
                try
                {
                    this.value = (ErrorMsgContent)value;
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("PKIBody - for '" +
                        typeName[type] + "', 'value' must be an ErrorMsgContent");
                }
                break;

            case certconf:
                try
                {
                    this.value = (CertConfirmContent)value;
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("PKIBody - for '" +
                        typeName[type] + "', 'value' must be an CertConfirmContent");
                }
                break;

            // Tags with no case here cannot be built through this constructor.
            default:
                throw new IllegalArgumentException("PKIBody - invalid type: " + type);
        }
    }

    /**
     * Builds the body by parsing an encoded ASN.1 object. All parsing errors surface as
     * CodingException.
     */
    public PKIBody(ASN1Object obj)
        throws CodingException
    {
        decode(obj);
    }

    public int getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Expects the context-specific wrapper whose tag names the kind. The outer catch wraps every
     * failure once more, so messages read like "PKIBody not coded properly - 'ir': ..." with the
     * inner cause last.
     */
    public void decode(ASN1Object obj)
        throws CodingException
    {
        try
        {
            CON_SPEC cspec;
            try
            {
                cspec = (CON_SPEC)obj;
            }
            catch (Exception e)
            {
                throw new CodingException("must ba a CON_SPEC");
            }

            // The tag is stored before the content is parsed, so the messages below can name the
            // kind through typeName.
            type = cspec.getAsnType().getTag();
            int num = 0;


            // /////////////////////////////////////////////
            // process the PKIBody depending on its type
            // /////////////////////////////////////////////
            switch (type)
            {
                // process the value as a SEQUENCE of messages
                case ir:
                case cr:
                case kur:
                case krr:
				case ccr:
                    SEQUENCE seq;
                    try
                    {
                        seq = (SEQUENCE)cspec.getValue();
                    }
                    catch (Exception err)
                    {
                        throw new CodingException("'" + typeName[type] + "' must be an SEQUENCE");
                    }
                    try
                    {
                        num = seq.countComponents();
                        // Mirrors the constructor's rule that a request body holds at least one
                        // CertReqMsg.
                        if ( num < 1 )
                            throw new CodingException("'" + typeName[type] +
                                "': must contain at least one component");
                    }
                    catch (Exception err) {throw err;}

                    try
                    {
                        CertReqMsg[] crmsgs = new CertReqMsg[num];
                        for (int i = 0;i < num;i++)
                        {
                            try
                            {
                                // Components are parsed in order, so array position i matches
                                // sequence position i. The first bad component aborts the loop,
                                // and its message is prefixed with the kind name.
                                crmsgs[i] = new CertReqMsg(seq.getComponentAt(i));
                            }
                            catch (Exception e)
                            {
                                throw e;
                            }
                        }
                        value = (Object)crmsgs;
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'" + typeName[type] + "': " + e.getMessage());
                    }
                    break;

                // process the value as a CertRepMessage
                case ip:
                case cp:
                case kup:
                case ccp:
                    try
                    {
                        // Parsing of the content is delegated to the content class's own ASN.1
                        // constructor. A cast failure or parse error is rewrapped with the kind
                        // name.
                        value = (Object)(new CertRepMessage((ASN1Object)cspec.getValue()));
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'" + typeName[type] + "': " + e.getMessage());
                    }
                    break;

                case krp:
                    try
                    {
                        // Same delegation as above, for key recovery responses.
                        value = (Object)(new KeyRecRepContent((ASN1Object)cspec.getValue()));
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'" + typeName[type] + "': " + e.getMessage());
                    }
                    break;

                case conf:
                    try
                    {
                        // The content must be an ASN.1 NULL. If it is not, the cast fails and is
                        // reported as a coding error.
                        value = (((NULL)cspec.getValue()).getValue());
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'" + typeName[type] + "' must be a NULL");
                    }
                    break;

                // process the value as a SEQUENCE of InfoTypeAndValue
                case genm:
                case genp:
                    SEQUENCE inf;
                    try
                    {
                        inf = (SEQUENCE)cspec.getValue();
                    }
                    catch (Exception err)
                    {
                        throw new CodingException("'" + typeName[type] + "' must be an SEQUENCE");
                    }
                    // An empty SEQUENCE yields a zero-length array, which matches the constructor
                    // accepting an empty array for these kinds.
                    num = inf.countComponents();
                    InfoTypeAndValue[] infos = new InfoTypeAndValue[num];
                    for (int i = 0;i < num;i++)
                    {
                        try
                        {
                            infos[i] = new InfoTypeAndValue(inf.getComponentAt(i));
                        }
                        catch (Exception e)
                        {
                            throw new CodingException("'" + typeName[type] + "': " + e.getMessage());
                        }
                    }
                    value = (Object)infos;
                    break;

                case error:
                    try
                    {
                        // The error content is parsed by its own class. Any failure is rewrapped
                        // with the kind name.
                        value = (Object)(new ErrorMsgContent((ASN1Object)cspec.getValue()));
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'" + typeName[type] + "': " + e.getMessage());
                    }
                    break;

                case certconf:
                    try
                    {
                        // The certificate confirmation content is parsed by its own class.
                        value = (Object)(new CertConfirmContent((ASN1Object)cspec.getValue()));
                    }
                    catch (Exception e)
                    {
                        throw new CodingException("'" + typeName[type] + "' must be a NULL");
                    }
                    break;

                // Rejects tags outside the handled groups, such as pollreq, after type has already
                // been overwritten.
                default:
                    throw new CodingException("invalid type: " + type);
            }
        }
        catch (Exception e)
        {
            throw new CodingException("PKIBody not coded properly - " + e.getMessage());
        }
    }

    /**
     * Encodes value according to type and wraps it in a CON_SPEC with the same tag, so decode of
     * the result restores the same kind. The casts rely on value having been checked by the
     * constructor or decode.
     */
    public ASN1Object toASN1Object()
    {
        SEQUENCE seq;

        int num = 0;
        // ////////////////////////////////////////////////////////
        // encode the value depending on the PKIBody type
        // ////////////////////////////////////////////////////////
        switch ( type )
        {
            case ir:
            case cr:
            case kur:
            case krr:
            case ccr:
                // Messages are added in array order, so decode rebuilds the array in the same
                // order.
                seq = new SEQUENCE();
                CertReqMsg[] msgs = (CertReqMsg[])value;
                // A zero-length array would yield an empty SEQUENCE, but the constructor and
                // decode both refuse one for these kinds.
                num = msgs.length;

                try
                {
                    for (int i = 0;i < num;i++)
                        seq.addComponent(msgs[i].toASN1Object());
                }
                catch (IllegalArgumentException e)
                {
                    throw e;
                }
                return (ASN1Object)(new CON_SPEC(type, seq));

            case ip:
            case cp:
            case kup:
            case ccp:
                // These kinds delegate encoding to the content object and only add the tag
                // wrapper.
                return (ASN1Object)(new CON_SPEC(type, 
                    ((CertRepMessage)value).toASN1Object()));

            case krp:
                return (ASN1Object)(new CON_SPEC(type, 
                    ((KeyRecRepContent)value).toASN1Object()));

            case conf:
                // A new NULL is encoded each time; the stored value is not consulted.
                return (ASN1Object)(new CON_SPEC(type, new NULL()));

            case genm:
            case genp:
                // Same layout as the request kinds: one SEQUENCE element per array entry.
                seq = new SEQUENCE();
                InfoTypeAndValue[] infos = (InfoTypeAndValue[])value;
                // Unlike the request kinds, a zero-length array is allowed here and encodes as an
                // empty SEQUENCE.
                num = infos.length;

                try
                {
                    for (int i = 0;i < num;i++)
                        seq.addComponent(infos[i].toASN1Object());
                }
                catch (IllegalArgumentException e)
                {
                    throw e;
                }
                return (ASN1Object)(new CON_SPEC(type, seq));

            case error:
                return (ASN1Object)(new CON_SPEC(type, 
                    ((ErrorMsgContent)value).toASN1Object()));

            case certconf:
                // The confirmation content encodes itself, and only the tag wrapper is added here.
                return (ASN1Object)(new CON_SPEC(type, 
                    ((CertConfirmContent)value).toASN1Object()));

            // Tags outside the handled groups have no encoding, so null is returned instead of an
            // exception.
            default:
                return null;
        }
    }

    public String toString()
    {
        // Re-encodes the body on every call and returns the library's text dump of that ASN.1
        // structure.
        return (ASN1.print(toASN1Object()));
    }
}
