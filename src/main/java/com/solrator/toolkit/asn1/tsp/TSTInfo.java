package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.util.Date;

/**
 * This class implements the ASN.1 TSTInfo type.  The
 * ASN.1 definition is as follows:
 * <pre>
 * TSTInfo ::= SEQUENCE  {
 *     version                      INTEGER  { v1(1) },
 *     policy                       TSAPolicyId,
 *     messageImprint               MessageImprint,
 *     serialNumber                 INTEGER,
 *     genTime                      GeneralizedTime,
 *     accuracy                     Accuracy                 OPTIONAL,
 *     ordering                     BOOLEAN             DEFAULT FALSE,
 *     nonce                        INTEGER                  OPTIONAL,
 *     tsa                          [0] GeneralName          OPTIONAL,
 *     extensions                   [1] IMPLICIT Extensions  OPTIONAL 
 * }
 * </pre>
 */

public class TSTInfo implements ASN1Type
{

    /**
     * The tag value for the GeneralName choice of the tsa component.
     */
    private static final byte TSA_TAG = 0;


    /**
     * The tag value for the X509Extensions component.
     */
    private static final byte EXTENSIONS_TAG = 1;



    /**
     * A constant false flag; not used.
     */
    private static final boolean ALWAYS_FALSE = false;


    /**
     * The current supported version.
     */
    private static final int SUPPORTED_VERSION = 1;



    /**
     * The version of the structure.
     */
    private int version;


    /**
     * The policy.
     */
    private ObjectID policy;


    /**
     * The messageImprint.
     */
    private MessageImprint messageImprint;


    /**
     * The serialNumber.
     */
    private BigInteger serialNumber;


    /**
     * The genTime.
     */
    private Date genTime;


    /**
     * The accuracy.
     */
    private Accuracy accuracy;


    /**
     * The ordering.
     */
    private Boolean ordering;


    /**
     * The nonce.
     */
    private BigInteger nonce;


    /**
     * Reserved; not used.
     */
    private Boolean reserved;


    /**
     * The tsa name.
     */
    private GeneralName tsa;


    /**
     * The extensions.
     */
    private X509Extensions extensions;


    /**
     * Construct a TSTInfo with the mandatory component values.  If other
     * components are required use the setter methods to set them.
     */
    public TSTInfo( ObjectID policy,
                    MessageImprint messageImprint,
                    BigInteger serialNumber,
                    Date genTime )
    {
        // Version is always 1 for a new instance. The setters reject null, so a missing mandatory
        // value ends construction with IllegalArgumentException.
        this.version = SUPPORTED_VERSION;
        setPolicy( policy );
        setMessageImprint( messageImprint );
        setSerialNumber( serialNumber );
        setGenTime( genTime );
    }


    /**
     * Construct a TSTInfo from a DER encoded representation.
     */
    public TSTInfo( ASN1Object obj )
        throws CodingException
    {
        // A failed decode throws CodingException out of the constructor, so no partly decoded
        // instance is ever returned.
        decode( obj );
    }


    /**
     * Return the version of the structure.
     */
    public int getVersion()
    {
        return version;
    }


    /**
     * Return the policy.
     */
    public ObjectID getPolicy()
    {
        return policy;
    }


    /**
     * Return the message imprint.
     */
    public MessageImprint getMessageImprint()
    {
        return messageImprint;
    }


    /**
     * Return the serial number.
     */
    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }


    /**
     * Return the genTime.
     */
    public Date getGenTime()
    {
        return genTime;
    }


    /**
     * Return the accuracy, null if none present.
     */
    public Accuracy getAccuracy()
    {
        return accuracy;
    }


    /**
     * Return the ordering value if present, otherwise false.
     */
    public boolean isOrdering()
    {
        // A null field means the component was absent, and the ASN.1 default for ordering is
        // FALSE.
        return (ordering == null) ? false : ordering.booleanValue();
    }


    /**
     * Return the nonce, null if none present.
     */
    public BigInteger getNonce()
    {
        return nonce;
    }


    /**
     * Return the optional (null if not set) tsa.
     */
    public GeneralName getTsa()
    {
        return tsa;
    }


    /**
     * Return the X509Extensions, null if none.
     */
    public X509Extensions getExtensions()
    {
        return extensions;
    }


    /**
     * Gets the extension with the given object identifier.
     *
     * @param objectID The object identifier of the requested extension.
     *
     * @return The extension with given object identifier; null if no such
     * extension exists.
     */
    public V3Extension getExtension( ObjectID objectID )
        throws X509ExtensionInitException
    {
        // With no extension container this returns null without throwing. An existing container
        // can still throw while reading the requested extension.
        return (extensions == null)
            ? null
            : extensions.getExtension( objectID );
    }


    /**
     * Set the version; we only support v1.
     */
    private void setVersion( int version )
    {
        // Only version 1 passes. During decode, this IllegalArgumentException is caught by the
        // outer handler and reported as a CodingException.
        if ( version != SUPPORTED_VERSION )
            throw new IllegalArgumentException( "Invalid version; found "
                    + version + ", supported " + SUPPORTED_VERSION );

        this.version = version;
    }


    /**
     * Set the policy, this must not be null.
     */
    private void setPolicy( ObjectID policy )
        throws IllegalArgumentException
    {
        if ( policy == null )
            throw new IllegalArgumentException( "'policy' cannot be null" );

        this.policy = policy;
    }


    /**
     * Set the messageImprint, this must not be null.
     */
    private void setMessageImprint( MessageImprint messageImprint )
        throws IllegalArgumentException
    {
        if ( messageImprint == null )
            throw new IllegalArgumentException(
                    "'messageImprint' cannot be null" );

        this.messageImprint = messageImprint;
    }


    /**
     * Set the serialNumber, this must not be null.
     */
    private void setSerialNumber( BigInteger serialNumber )
        throws IllegalArgumentException
    {
        if ( serialNumber == null )
            throw new IllegalArgumentException(
                    "'serialNumber' cannot be null" );

        this.serialNumber = serialNumber;
    }


    /**
     * Set the genTime, this must not be null.
     */
    private void setGenTime( Date genTime )
        throws IllegalArgumentException
    {
        if ( genTime == null )
            throw new IllegalArgumentException( "'genTime' cannot be null" );

        this.genTime = genTime;
    }


    /**
     * Set the accuracy, may be null.
     */
    public void setAccuracy( Accuracy accuracy )
    {
        this.accuracy = accuracy;
    }


    /**
     * Set the ordering, may be null.
     */
    public void setOrdering( Boolean ordering )
    {
        // Only null omits the component on encoding. Boolean.FALSE set here is still written out
        // as a BOOLEAN.
        this.ordering = ordering;
    }


    /**
     * Set the nonce, may be null.
     */
    public void setNonce( BigInteger nonce )
    {
        this.nonce = nonce;
    }


    /**
     * Set the tsa, may be null.
     */
    public void setTsa( GeneralName tsa )
    {
        this.tsa = tsa;
    }


    /**
     * Set the extensions, may be null.
     */
    public void setExtensions( X509Extensions extensions )
    {
        // The passed container is stored as given, so later addExtension calls add into the
        // caller's object.
        this.extensions = extensions;
    }


    /**
     * Appends the specified extension to this extensions.  If this object
     * doesn't yet contain any extensions, this method creates a container that
     * will hold the given extension (and any that will be added to it later).
     * Otherwise, it adds the specified extension to the container created by an
     * earlier call to this method.  If the given extension is null, this
     * method just returns.
     *
     * @param extension The extension to add; null if no extension is to be
     * added.
     *
     * @exception X509ExtensionException If the extension cannot be added.
     */
    public void addExtension( V3Extension extension )
            throws X509ExtensionException
    {
        if ( extension == null )
           return;

        // The container is created on first use only. If setExtensions or an earlier call supplied
        // one, extensions are appended to that same object.
        if ( extensions == null )
           extensions = new X509Extensions();

        extensions.addExtension( extension );
    }


    /**
     * Decode the passed ASN1Object as a DER encoded TSTInfo into this TSTInfo
     * object.  If the decoding fails any optionally set fields in this
     * instance may be mangled.
     */
    public void decode( ASN1Object object )
        throws CodingException
    {
        // null is reported as IllegalArgumentException rather than CodingException, because this
        // check runs before the wrapping try block.
        if ( object == null )
            throw new IllegalArgumentException( "'obj' cannot be null" );

        // if we fail part way through decoding, need to forget partial decode
        this.accuracy = null;
        this.ordering = null;
        this.nonce = null;
        this.tsa = null;
        this.extensions = null;

        // position of the next component to read
        int index = 0;

        try
        {
            SEQUENCE seq = null;
            try
            {
                seq = (SEQUENCE) object;
            }
            catch ( Exception ex )
            {
                throw new CodingException( "must be a SEQUENCE" );
            }

            // make sure we have the minimum number of components
            int numComponents = seq.countComponents();
            // There are 5 mandatory components and at most 5 optional ones, which gives the range
            // 5..10. Duplicates are rejected one by one below, so passing this check does not make
            // the count valid.
            if ( numComponents < 5 )
                throw new CodingException( "not enough components" );

            // make sure we have not more than the maximum number of components
            if ( numComponents > 10 )
                throw new CodingException( "too many components" );

            // make sure first field is an INTEGER and is supported
            int version;
            try
            {
                version = ((BigInteger) ((INTEGER) seq.getComponentAt( index++ ))
                        .getValue()).intValue();
            }
            catch ( Exception ex )
            {
                throw new CodingException( "'version' must be an INTEGER" );
            }
            setVersion( version );

            // ensure second field is an ObjectID
            ObjectID policy = null;
            try
            {
                policy = (ObjectID) seq.getComponentAt( index++ );
            }
            catch ( Exception ex )
            {
                throw new CodingException( "'policy' must be an ObjectID" );
            }
            setPolicy( policy );

            // get message imprint
            try
            {
                // Assigned directly because new never yields null, so the setter's null check is
                // not needed. A failure inside MessageImprint keeps its message in the
                // CodingException.
                this.messageImprint = new MessageImprint(
                                        seq.getComponentAt( index++ ) );
            }
            catch ( Exception ex )
            {
                throw new CodingException( "'messageImprint': "
                        + ex.getMessage() );
            }

            // ensure next field is an INTEGER
            BigInteger serialNumber = null;
            try
            {
                serialNumber = (BigInteger) ((INTEGER) seq.getComponentAt(
                                                        index++ )).getValue();
            }
            catch ( Exception ex )
            {
                throw new CodingException( "'serialNumber' must "
                                            + "be an INTEGER" );
            }
            setSerialNumber( serialNumber );

            // get ChoiceOfTime, dont assign until we know valid
            Date genTime = null;
            try
            {
                GeneralizedTime genTimeObj = null;

                try
                {
                    // Only GeneralizedTime is accepted here. Any other type, UTCTime included,
                    // fails this cast.
                    genTimeObj = (GeneralizedTime) seq.getComponentAt( index++ );
                }
                catch ( ClassCastException ex )
                {
                    throw new CodingException(
                            "'genTime' must be a GeneralizedTime" );
                }

                ChoiceOfTime cot = null;
                try
                {
                   cot = new ChoiceOfTime( genTimeObj );
                }
                catch ( Exception ex )
                {
                    throw new CodingException( "'genTime': "
                            + ex.getMessage() );
                }
                // The Date comes through ChoiceOfTime and reaches the field only after the
                // conversion succeeded.
                genTime = cot.getDate();
            }
            catch ( Exception ex )
            {
                throw ex;
            }
            // now valid
            setGenTime( genTime );

            // the remaining optional fields are told apart by their ASN.1 type
            ASN1Object optObj = null;

            // Optional components may appear in any order after genTime. Each one is identified by
            // its ASN.1 type: SEQUENCE, BOOLEAN, INTEGER or a context-specific tag.
            for ( int optPos = index; optPos < numComponents; optPos++ )
            {
                optObj = seq.getComponentAt( optPos );

                // Accuracy is the only optional SEQUENCE, so any SEQUENCE at this point is decoded
                // as Accuracy.
                if ( optObj.isA( ASN.SEQUENCE ) )
                {
                    if ( accuracy != null )
                       throw new CodingException(
                          "structure contains multiple 'accuracy' components" );

                    try
                    {
                       accuracy = new Accuracy( optObj );
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "'accuracy': "
                                + ex.getMessage() );
                    }
                }
                else if ( optObj.isA( ASN.BOOLEAN ) )
                {
                    if ( ordering != null )
                       throw new CodingException( "structure contains "
                                + "multiple 'ordering' components" );

                    try
                    {
                        ordering = (Boolean) ((BOOLEAN)optObj).getValue();
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "'ordering' must "
                                                    + "be a BOOLEAN" );
                    }
                }
                else if ( optObj.isA( ASN.INTEGER ) )
                {
                    // An INTEGER here can only be the nonce, because serialNumber was already read
                    // at its fixed position.
                    if ( nonce != null )
                       throw new CodingException( "structure contains "
                                + "multiple 'nonce' components" );

                    try
                    {
                        nonce = (BigInteger) ((INTEGER)optObj).getValue();
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "'nonce' must "
                                                    + "be an INTEGER" );
                    }
                }
                else if ( optObj.isA( ASN.CON_SPEC ) )
                {
                    CON_SPEC cs = null;

                    try
                    {
                        cs = (CON_SPEC) optObj;
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "tagged optional "
                                + "components must be a CON_SPECs" );
                    }

                    // The context tag tells tsa [0] from extensions [1]. Any other tag is
                    // rejected.
                    int tag = cs.getAsnType().getTag();
                    switch ( tag )
                    {
                        case TSA_TAG:
                            if ( tsa != null )
                                throw new CodingException( "structure contains "
                                        + "multiple 'tsa' components" );

                            try
                            {
                               // tsa is explicitly tagged, so the tagged value is the GeneralName
                               // encoding itself.
                               tsa = new GeneralName( (ASN1Object)cs.getValue());
                            }
                            catch ( Exception ex )
                            {
                                throw new CodingException( "'tsa': "
                                                             + ex.getMessage() );
                            }
                            break;

                        case EXTENSIONS_TAG:
                            if ( extensions != null )
                                throw new CodingException( "structure contains "
                                            + "multiple 'extensions' components" );

                            try
                            {
                               // Extensions are IMPLICIT, so the tagged content has no SEQUENCE
                               // tag of its own. This reinterprets it as a SEQUENCE before the
                               // cast below.
                               cs.forceImplicitlyTagged( ASN.SEQUENCE );
                               extensions =
                                    new X509Extensions((SEQUENCE)cs.getValue());
                            }
                            catch ( Exception ex )
                            {
                                throw new CodingException(
                                    "'extensions': " + ex.getMessage() );
                            }
                            break;

                        default:
                            throw new CodingException( "invalid optional "
                                    + "component tag '" + tag
                                    + "'" );
                    }
                }
                else
                    throw new CodingException( "invalid optional component "
                            + "type '" + optObj.getAsnType().getName() + "'" );
            } // for
        }
        catch ( Exception ex )
        {
            // Every failure above, including IllegalArgumentException from the setters and cast
            // errors, leaves as a single CodingException prefixed with "TSTInfo decode error - ".
            throw new CodingException( "TSTInfo decode error - "
                    + ex.getMessage() );
        }
    }


    /**
     * Return an ASN1Object containing the DER encoded representation of this
     * object.  Throws CodingException if a checks of the data fails.
     */
    public ASN1Object toASN1Object()
        throws CodingException
    {
        // Components are emitted in definition order. The decoder accepts optional components in
        // any order, but the output always follows this one.
        SEQUENCE seq = new SEQUENCE();

        // Build the mandatory fields.
        seq.addComponent( new INTEGER( version ) );
        seq.addComponent( policy );
        seq.addComponent( messageImprint.toASN1Object() );
        seq.addComponent( new INTEGER( serialNumber ) );
        ChoiceOfTime cot = new ChoiceOfTime( genTime );

        try
        {
            // genTime is encoded as GeneralizedTime
            cot.setEncodingType( ASN.GeneralizedTime );
            seq.addComponent( cot.toASN1Object() );

            // Add the optional fields if they are set.
            if ( accuracy != null )
                seq.addComponent( accuracy.toASN1Object() );
        }
        catch ( Exception ex )
        {
            throw ex;
        }


        // ordering and nonce are straight forward
        try
        {
            if ( ordering != null )
               seq.addComponent( new BOOLEAN( ordering.booleanValue() ) );
        }
        catch ( Exception ex )
        {
            throw ex;
        }

        try
        {
            if ( nonce != null )
               seq.addComponent( new INTEGER( nonce ) );
        }
        catch ( Exception ex )
        {
            throw ex;
        }


        // case of tsa (could possibly fail)
        if ( tsa != null )
        {
            try
            {
               // There is no implicit flag, so the tag is explicit, as a tagged CHOICE such as
               // GeneralName requires. This matches decode, which reads the GeneralName as the
               // tag's value.
               seq.addComponent( new CON_SPEC( TSA_TAG, tsa.toASN1Object() ) );
            }
            catch ( Exception ex )
            {
                throw new CodingException( "Problem encoding 'tsa': " +
                                            ex.toString() );
            }
        }

        // case of extensions (could possibly fail)
        if ( extensions != null )
        {
            try
            {
                // The true flag makes the tag implicit, matching [1] IMPLICIT and the
                // forceImplicitlyTagged call in decode.
                seq.addComponent( new CON_SPEC( EXTENSIONS_TAG,
                                          extensions.toASN1Object(), true ) );
            }
            catch ( Exception ex )
            {
                throw new CodingException( "Problem encoding extensions: " +
                                            ex.toString() );
            }
        }

        return seq;
    }


    /**
     * Produce a human-readable text representation of the object.
     *
     * @return A human-readable text representation of the object.
     */
    public String toString()
    {
        String tempStr = null;
        try
        {
            // Encoding failures become text here, so toString never throws CodingException.
            tempStr = ASN1.print( toASN1Object() );
        }
        catch ( CodingException ex )
        {
            tempStr = "Unable to create text representation" + ex.getMessage();
        }

        return tempStr;
    }

}
