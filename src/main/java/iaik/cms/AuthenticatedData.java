package iaik.cms;

import com.solrator.toolkit.tracing.TraceLevel;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class represents a CMS Authenticated Data object.
 * This is one implementation of the {@link Content}-interface.
 * 
 * <p>
 * 
 * @see ContentInfo#create
 * @see ContentInfo#getContent
 * 
 */
public class AuthenticatedData extends
			 AuthenticatedDataStream implements Content {

  /**
   * The content of this AuthenticatedData object.
   */
  byte[] content;

  /**
   * Creates an empty AuthenticatedData object. In this case you have to first 
   * decode an DER encoded AuthenticatedData. 
   * 
   * @see #decode(InputStream)
   */
  protected AuthenticatedData() {
    // Encoding listeners stay off for the byte-array form; the stream base class would otherwise
    // track encoding of streamed content this class keeps in memory.
    m_enableEncodeListener = false;
  }

  /**
   * Parse a DER encoded AuthenticatedData CMS Object. The structure need 
   * not be validated at this point.
   * 
   * @see #decode(InputStream)
   *
   * @exception IOException If a read error occurs on the input stream.
   * @exception CMSParsingException If the structure of the data cannot be parsed.
   */
  public AuthenticatedData(InputStream in)
    throws  IOException, CMSParsingException {
    // Runs the no-arg constructor first so the listener flag is cleared before decode reads
    // anything.
    this(); 
    decode(in);
  }


  /**
   * Create an AuthenticatedData object for the given content.
   * 
   * @param contentType An ObjectID specifying the content type.
   * @param content The content for this type.
   * @param macAlg An AlgorithmID specifying the MAC algorithm used to protect the content.
   * @param macKey The MAC key used to calculate the MAC.
   * @param digestAlgorithm An AlgorithmID specifying the digest algorithm.
   * @exception CMSException If the object cannot be created.
   */ 
  public AuthenticatedData(ObjectID contentType, 
			   byte[] content, 
			   AlgorithmID macAlg, 
			   byte[] macKey,
			   AlgorithmID digestAlgorithm, 
			   int rc2KeyVersion) throws CMSException {
    // The base class only receives a stream over a copy source; the byte array itself is not
    // stored in the content field by this constructor.
    super(contentType, new ByteArrayInputStream(content), macAlg, macKey, digestAlgorithm, rc2KeyVersion);
    m_enableEncodeListener = false;
    if (m_macInputStream != null) {
        m_macInputStream.getMac().update(content);
    }
    if (m_digestInputStream != null) {
        m_digestInputStream.getMessageDigest().update(content);
    }
  }

  /**
   * Creates a new AuthenticatedData object for the given content. Parameter specification
   * is needed if non-standard parameters are used.
   *
   * @param cType An ObjectID specifying the content type.
   * @param content The content for this type.
   * @param enc_key_alg An AlgorithmID specifying the key algorithm.
   * @param key_size Key size in bits.
   * @param params An AlgorithmParameterSpec specifying the additional parameter specification.
   * @param macAlg An AlgorithmID specifying the MAC algorithm used to protect the content.
   * @exception CMSException If the object cannot be created.
   */
  public AuthenticatedData(ObjectID cType, byte[] content,
		       AlgorithmID enc_key_alg, int key_size, AlgorithmParameterSpec params, 
			   AlgorithmID macAlg, int rc2KeyVersion)
    throws CMSException {
    // Content is fed straight into the MAC and digest below, since no one ever reads through the
    // wrapping streams for an in-memory object.
    super(cType, new ByteArrayInputStream(content), enc_key_alg, key_size, params, macAlg, rc2KeyVersion);
    m_enableEncodeListener = false;
    // Either stream may be absent depending on which base constructor path applied, so each update
    // is guarded separately.
    if (m_macInputStream != null) {
        m_macInputStream.getMac().update(content);
    }
    if (m_digestInputStream != null) {
        m_digestInputStream.getMessageDigest().update(content);
    }
  }

  /**
   * Creates a new AuthenticatedData object for the given content. Parameter specification
   * is needed if non-standard parameters are used.
   *
   * @param cType An ObjectID specifying the content type.
   * @param content The content for this type.
   * @param macAlg An AlgorithmID specifying the MAC algorithm used to protect the content.
   * @param key_size Key size in bits.
   * @param params An AlgorithmParameterSpec specifying the additional parameter specification.
   * @exception CMSException If the object cannot be created.
   */
  public AuthenticatedData(ObjectID cType, byte[] content,
				AlgorithmID macAlg, int key_size, AlgorithmParameterSpec params, int rc2KeyVersion)
    throws CMSException {
    // Same pattern as the constructor above: the MAC and any digest are primed with the full
    // content right after construction.
    super(cType, new ByteArrayInputStream(content), macAlg, key_size, params, rc2KeyVersion);
    m_enableEncodeListener = false;
    if (m_macInputStream != null) {
        m_macInputStream.getMac().update(content);
    }
    if (m_digestInputStream != null) {
        m_digestInputStream.getMessageDigest().update(content);
    }
  }

  /** 
   * Decodes the given ASN.1 object.
   */
  @Override
  public void decode(ASN1Object content) throws CMSParsingException {
    try {
      // use InputStream's decode method
      decode(new ByteArrayInputStream(DerCoder.encode(content)));
    }
    catch (IOException e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * Parse a DER encoded AuthenticatedData CMS Object. The structure need 
   * not be validated at this point.
   *
   * @exception IOException If a read error occurs on the input stream.
   * @exception CMSParsingException If the structure of the data cannot be parsed.
   */
  @Override
  public void decode(InputStream inStream)
    throws  IOException, CMSParsingException {
    
    super.decode(inStream);
  }

  /**
   * This method returns the content.
   *
   * @return The content.
   */
  public byte[] getContent() {
    return (content);
  }

  /**
   * Return the DER encoded AuthenticatedData.
   *
   * @return byte[] The encoded AuthenticatedData.
   * 
   * @exception CMSException If encoding Authenticated Data fails.
   */
  public byte[] getEncoded() throws CMSException {

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DerCoder.encodeTo(toASN1Object(),baos);
      return (baos.toByteArray() );
    } catch (IOException e) {
      throw new CMSException(e.getMessage());
    }
  }

  @Override
  public InputStream getInputStream() {

    // A null content yields a null stream rather than an empty one, so callers must check.
    if (content == null)
      return (null);

    return (new ByteArrayInputStream(content));
  }

  /**
   * This method sets the content. 
   *
   * @param content The content to set.
   */
  public void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * This method sets the content as input stream.
   * The InputStream will be internally read to a byte array instance
   * and closed afterwards.
   * 
   * @param content The InputStream to read the data from.
   */
  @Override
  public void setInputStream(InputStream content) {
    
    // Reads until read returns -1; a zero-length read just writes nothing and loops again.
    byte[] buffer = new byte[2048];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int len;
    try {
      for (len=content.read(buffer); len>=0; len=content.read(buffer)) {
        baos.write(buffer,0,len);
      }
      content.close();
      // The field is only replaced after the whole stream was read; on an I/O error the previous
      // content stays and the error is only traced, not thrown.
      this.content = baos.toByteArray();
    } 
    catch (IOException ex) {
      AuthenticatedData.tracer.trace("Problem occured when setting the InputStream: "+ex.getMessage(), TraceLevel.FINEST);
    }
  }

  @Override
  protected ASN1Object toASN1Object(final int asnObjectIndex) throws CMSException {
    try {
    	ASN1Object result = super.toASN1Object(asnObjectIndex);
    	// A non-SEQUENCE result is reported as null rather than as an error.
    	if (!(result instanceof SEQUENCE)) { 
    		return null;
    	}
    	// Passes the index of the last component, so the encode notification refers to the final
    	// element of the sequence.
    	super.encodeCalled(result, ((SEQUENCE) result).countComponents()-1);
      	return result;
    } catch (CodingException e) {
    	throw new CMSException("Problem occured when encoding AuthenticatedData: "+e.getMessage(), e);
    }
  }
}
