package com.solrator.toolkit.asn1.tsp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;

/**
 * This class implements the ASN.1 TimeStampReq type.  The
 * ASN.1 definition is as follows:
 * <pre>
 * TimeStampReq ::= SEQUENCE  {
 *    version                      INTEGER  { v1(1) },
 *    messageImprint               MessageImprint,
 *    reqPolicy             TSAPolicyId                OPTIONAL,
 *    nonce                 INTEGER                    OPTIONAL,
 *    certReq               BOOLEAN              DEFAULT FALSE,
 *    extensions            [0] IMPLICIT Extensions  OPTIONAL
 * }
 * </pre>
 */

public class TimeStampReq implements ASN1Type
{

    /**
     * The tag value for the X509Extensions component.
     */
    private static final byte EXTENSIONS_TAG = 0;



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
     * The messageImprint.
     */
    private MessageImprint messageImprint;


    /**
     * The request policy.
     */
    private ObjectID reqPolicy;


    /**
     * The nonce.
     */
    private BigInteger nonce;


    /**
     * The certReq flag.
     */
    private Boolean certReq;


    /**
     * The extensions.
     */
    private X509Extensions extensions;


    /**
     * Construct a TimeStampReq from the messageImprint.  If other components are
     * required use the setter methods to set them.
     */
    public TimeStampReq( MessageImprint messageImprint )
    {
        // Besides the version, only messageImprint is mandatory. A null imprint throws
        // IllegalArgumentException.
        this.version = SUPPORTED_VERSION;
        setMessageImprint( messageImprint );
    }


    /**
     * Construct a TimeStampReq from a DER encoded representation.
     */
    public TimeStampReq( ASN1Object obj )
        throws CodingException
    {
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
     * Return the message imprint.
     */
    public MessageImprint getMessageImprint()
    {
        return messageImprint;
    }


    /**
     * Return the request policy, may be null.
     */
    public ObjectID getReqPolicy()
    {
        return reqPolicy;
    }


    /**
     * Return the nonce, may be null.
     */
    public BigInteger getNonce()
    {
        return nonce;
    }


    /**
     * Return the certReq; defaults to false if not explicity set.
     */
    public boolean isCertReq()
    {
        // A null field means the component was absent, and certReq defaults to FALSE.
        return (certReq == null) ? false : certReq.booleanValue();
    }


    /**
     * Return the extensions, may be null.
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
     * Set the messageImprint, this must not be null.
     */
    private void setMessageImprint( MessageImprint messageImprint )
    {
        if ( messageImprint == null )
            throw new IllegalArgumentException(
                    "'messageImprint' cannot be null" );

        this.messageImprint = messageImprint;
    }


    /**
     * Set the reqPolicy; may be null.
     */
    public void setReqPolicy( ObjectID reqPolicy )
    {
        this.reqPolicy = reqPolicy;
    }


    /**
     * Set the nonce; may be null.
     */
    public void setNonce( BigInteger nonce )
    {
        this.nonce = nonce;
    }


    /**
     * Set the certReq; may be null.
     */
    public void setCertReq( Boolean certReq )
    {
        // Only null omits the component on encoding. Boolean.FALSE set here is still written out
        // as a BOOLEAN.
        this.certReq = certReq;
    }


    /**
     * Set the extensions; may be null.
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
     * Decode the passed ASN1Object as a DER encoded TimeStampReq into this
     * TimeStampReq object.  If the decoding fails any optionally set fields
     * in this instance may be mangled.
     */
    public void decode( ASN1Object obj )
        throws CodingException
    {
        // null is reported as IllegalArgumentException rather than CodingException, because this
        // check runs before the wrapping try block.
        if ( obj == null )
            throw new IllegalArgumentException( "'obj' cannot be null" );

        // if we fail part way through decoding, need to forget partial decode
        this.reqPolicy = null;
        // Each optional branch below treats a non-null field as a duplicate. Without this reset,
        // decoding into an instance that already holds a nonce would fail as "multiple 'nonce'
        // components". The version is not reset and keeps its old value if decoding stops early.
        this.nonce = null;
        this.certReq = null;
        this.extensions = null;

        // position of the next component to read
        int index = 0;

        try
        {
            SEQUENCE seq = null;
            try
            {
                seq = (SEQUENCE) obj;
            }
            catch ( Exception ex )
            {
                throw new CodingException( "must be a SEQUENCE" );
            }

            // make sure we have the minimum number of components
            int numComponents = seq.countComponents();
            // There are 2 mandatory components (version, messageImprint) and at most 4 optional
            // ones, which gives the range 2..6. Duplicates are rejected one by one below.
            if ( numComponents < 2 )
                throw new CodingException( "not enough components" );

            // make sure we have not more than the maximum number of components
            if ( numComponents > 6 )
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

            // we can now assign the message imprint; only do assignment when decode of
            // the field is known to be valid
            MessageImprint imprint = null;
            try
            {
                imprint =
                    new MessageImprint( seq.getComponentAt( index++ ) );
            }
            catch ( Exception ex )
            {
                throw new CodingException( "'messageImprint': "
                        + ex.getMessage() );
            }
            setMessageImprint( imprint );

            // the remaining optional fields are told apart by their ASN.1 type
            ASN1Object optObj = null;
            // Optional components may appear in any order after messageImprint. Each one is
            // identified by its ASN.1 type: ObjectID, INTEGER, BOOLEAN or a context-specific tag.
            for ( int optPos = index; optPos < numComponents; optPos++ )
            {
                optObj = seq.getComponentAt( optPos );
                if ( optObj.isA( ASN.ObjectID ) )
                {
                    if ( reqPolicy != null )
                       throw new CodingException( "structure contains multiple "
                                                   + "'reqPolicy' components" );

                    try
                    {
                        reqPolicy = (ObjectID) optObj;
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "'reqPolicy' must "
                                                    + "be an ObjectID" );
                    }
                }
                else if ( optObj.isA( ASN.INTEGER ) )
                {
                    // An INTEGER here can only be the nonce, because the version INTEGER was
                    // already read at its fixed position.
                    if ( nonce != null )
                       throw new CodingException( "structure contains multiple "
                                                   + "'nonce' components" );

                    try
                    {
                        nonce = (BigInteger)  (((INTEGER) optObj).getValue());
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "'nonce' must "
                                                    + "be an INTEGER" );
                    }
                }
                else if ( optObj.isA( ASN.BOOLEAN ) )
                {
                    if ( certReq  != null )
                       throw new CodingException( "structure contains multiple "
                                                   + "'certReq' components" );

                    try
                    {
                        certReq = (Boolean) ((BOOLEAN)optObj).getValue();
                    }
                    catch ( Exception ex )
                    {
                        throw new CodingException( "'nonce' must "
                                                    + "be a BOOLEAN" );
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

                    int tag = cs.getAsnType().getTag();
                    switch ( tag )
                    {
                        // [0] is the only tag defined for this structure. Any other tag falls to
                        // the default case and is rejected.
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
            // errors, leaves as a single CodingException prefixed with "TimeStampReq decode error
            // - ".
            throw new CodingException( "TimeStampReq decode error - "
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

        // build the mandatory fields
        seq.addComponent( new INTEGER( version ) );
        try
        {
            seq.addComponent( this.messageImprint.toASN1Object() );

            // add the optional fields if they are set
            if ( reqPolicy != null )
                seq.addComponent( reqPolicy );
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

        try
        {
            if ( certReq != null )
               seq.addComponent( new BOOLEAN( certReq.booleanValue() ) );
        }
        catch ( Exception ex )
        {
            throw ex;
        }

        // case of extensions (could possibly fail)
        if ( extensions != null )
        {
            try
            {
                // The true flag makes the tag implicit, matching [0] IMPLICIT and the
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
