package iaik.smime;

import com.solrator.toolkit.CMSUtil;
import com.solrator.toolkit.KeyAndCertificateSource;
import com.solrator.toolkit.User;
import com.solrator.toolkit.cms.NotARecipientException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Enumeration;

/**
 * This class implements the EnvelopedDataParser API of CMS. It can
 * be used to parse an incoming EnvelopedData stream as well as to
 * create an enveloped data stream. The DER-encoding wraps the
 * EnvelopedData in a ContentInfo:
 * <pre>
 * ContentInfo ::= SEQUENCE {
 *    contentType ContentType,
 *    content
 *      [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 *
 * ContentType ::= OBJECT IDENTIFIER
 * </pre>
 */
public class SMimeEncrypted extends EnvelopedDataStream {
	
	private static boolean debug2 = false;
	static {
		try {
			debug2 = DebugCMS.getDebugMode() && debug2;
		} catch (RuntimeException e) {
			throw e;
		}
	}

  /**
   * Creates a new EnvelopedData object for the given content.
   *
   * @param content the content to be encrypted.
   * @param cea the content encryption algorithm.
   * @param keylen the key length.
   * @exception NoSuchAlgorithmException if the algorithm is not supported.
   */
  public SMimeEncrypted(InputStream content, AlgorithmID cea, int keylen) throws NoSuchAlgorithmException {
      super(content, cea, keylen);
   
  }

  /**
   * Creates a new EnvelopedData object from an input stream. The
   * DER-encoded or BER-encoded enveloped data is read from the
   * input stream and all data is made accessible in the returned
   * object.
   *
   * @param inputStream the stream to read the ContentInfo object from.
   * @exception IOException if an I/O or parsing error occurs.
   */
  public SMimeEncrypted(InputStream inputStream)
    throws IOException
  {
      // The stream must hold a ContentInfo wrapper; decode below removes it before the superclass
      // parses the EnvelopedData.
      decode(inputStream);
  }


  /**
   * Reads an enveloped data object, wrapped in a ContentInfo, from an input stream.
   *
   * @param inputStream the input stream to read the EnvelopedData object from.
   * @exception IOException if an I/O or parsing error occurs.
   */
  @Override
  public void decode(InputStream inputStream) throws IOException
  {
      // Any other stream is wrapped. An existing DerInputStream is used as is and read from its
      // current position.
      if (!(inputStream instanceof DerInputStream)) {
          inputStream = new DerInputStream(inputStream);
      }
      // The sequence
      DerInputStream envelopedStream = ((DerInputStream)inputStream).readSequence();

      // The content type
      ObjectID contentType = envelopedStream.readObjectID();

      // Anything other than the envelopedData type is rejected before the content is read.
      if (!contentType.equals(ObjectID.cms_envelopedData)) {
          throw new IOException("Content type not EnvelopedData!");
      }

      // The explicit [0] content is what the superclass decoder expects.
      DerInputStream derSignedData = envelopedStream.readContextSpecific();


    try {
      super.decode(derSignedData);
    }
    catch (CMSParsingException ex) {
      // The CMSParsingException itself is not passed on; only this fixed message remains.
      throw new IOException("Error parsing enveloped data!");
    }

  } // decode



/**
 * Returns the zero-based position of the first recipient info matching the certificate, in
 * enumeration order. Returns -1 when none matches, including when the list is empty.
 */
public int getRecipientInfoIndex(X509Certificate rcpX509Certificate) 
{
int index=-1; 
   for (Enumeration eRecInfo = recipientInfos_.elements(); eRecInfo.hasMoreElements(); ){
   		// The index is incremented before the match test, so the first element is 0.
   		index++;
	   	RecipientInfo recipientInfo = (RecipientInfo)eRecInfo.nextElement();
   	 
		try { 
			if(recipientInfo.isRecipientInfoFor(rcpX509Certificate) != null) {
   	        return index;
   		 	}
		}
		catch (RuntimeException e) { 
			throw e;
		}
	}
 return -1;
}


  /**
   * Decrypts the symmetric key using the given <code>Key</code>.
   *
   * @param privateKey the decryption key, i.e., the private key of the recipient.
   * @param this_recipientIndex the index of the recipient info, containing the to be used
   *        key encryption algorithm, the encrypted symmetric key, etc.
   * @exception InvalidKeyException if the given key is invalid.
   * @exception SMimeException if the key or content decryption fails otherwise.
   */
  public void decryptSymmetricKey(Key privateKey, int this_recipientIndex)
	  throws SMimeException, InvalidKeyException
	  {
		try {
			// InvalidKeyException is rethrown unchanged, so callers can tell a wrong key apart
			// from other failures. Every other exception, runtime ones included, becomes an
			// SMimeException carrying only the message.
			super.setupCipher(privateKey, this_recipientIndex);
      }  
      catch(InvalidKeyException e) {
          throw e;
      }
	  catch(Exception e) {
			throw new SMimeException("Key/content decryption error: "+e.getMessage());
		}
	}






  /**
   * Decrypts the symmetric key using a password based key encryption algorithm.
   *
   * @param password the password used in the key encryption process.
   * @param this_recipientIndex the index of the recipient info, containing the to be used
   *        key encryption algorithm, the encrypted symmetric key, etc.
   * @exception InvalidKeyException if the given key is invalid.
   * @exception SMimeException if the key or content decryption fails otherwise.
   */
  public void decryptSymmetricKey(SecureStringBuffer password, int this_recipientIndex)
	throws SMimeException, InvalidKeyException
	   {
      try {
          // This follows the same exception rule as the Key-and-index overload.
          super.setupCipher(password, this_recipientIndex);
      }
      catch(InvalidKeyException e) {
          throw e;
      }
	  catch(Exception e) {
		throw new SMimeException("Key/content decryption error: "+e.getMessage());
	   }
	}



  /**
   * Decrypts the symmetric key using the given <code>Key</code> and the
   * given key identifier of the recipient.
   *
   * @param key the decryption key, i.e., the private key of the recipient.
   * @param keyIdentifier the key identifier of the recipient.
   * @exception InvalidKeyException if the given key is invalid.
   * @exception SMimeException if the key or content decryption fails otherwise.
   */
  public void decryptSymmetricKey(Key key, KeyIdentifier keyIdentifier)
 throws SMimeException, InvalidKeyException
	   {
      try {
          // This follows the same exception rule as the Key-and-index overload.
          super.setupCipher(key, keyIdentifier);
      }
      catch(InvalidKeyException e) {
          throw e;
      }
      catch(Exception e) {
        throw new SMimeException("Key/content decryption error: "+e.getMessage());
       }
	}




  /**
   * Decrypts the symmetric key using the given <code>Key</code> and the
   * certificate of the recipient.
   *
   * @param key the decryption key, i.e., the private key of the recipient.
   * @param this_cert the certificate of the recipient.
   * @exception InvalidKeyException if the given key is invalid.
   * @exception SMimeException if the key or content decryption fails otherwise.
   */
  public void decryptSymmetricKey(Key key, X509Certificate this_cert)
  throws SMimeException, InvalidKeyException
	   {
      try {
          // This follows the same exception rule as the Key-and-index overload.
          super.setupCipher(key, this_cert);
      }
      catch(InvalidKeyException e) {
          throw e;
      }
	  catch(Exception e) {
		throw new SMimeException("Key/content decryption error: "+e.getMessage());
	   }
	}

  /**
   * Decrypts the symmetric key using information in an <TT>User</TT>.
   * The private key matching one of the recipients is located through
   * the user.
   * @param user the user to select the decryption key from.
   * @return an int indicating which recipient info was matched.
   * @exception UserNotLoggedInException if the user is not logged in.
   * @exception NotARecipientException if the private key needed is not in the user's
   *            private key store.
   * @exception SMimeException if the located key cannot decrypt the content.
   */
  public int decryptSymmetricKey(User user) 
			throws UserNotLoggedInException, NotARecipientException, SMimeException {
	  
	// The result holds the private key at [0] and the recipient index as an Integer at [1], as the
	// casts below require.
	Object [] keys = CMSUtil.getRecipientDecryptionKey(user, getRecipientInfos());

	try {
		decryptSymmetricKey((PrivateKey) keys[0], ((Integer) keys[1]).intValue());
	} 
	catch (InvalidKeyException ex) {
		// Unlike the overloads above, an invalid key is reported here as an SMimeException with
		// the cause kept.
		throw new SMimeException("Unable to decrypt content", ex);
	}
  	// Returns the index of the recipient info whose key was used.
  	return ((Integer)keys[1]).intValue();

  } // End: decryptSymmetricKey()

  /**
   * Decrypts the symmetric key using information in a <TT>KeyAndCertificateSource</TT>.
   * The private key matching one of the recipients is located through
   * the key source.
   * @param keySource the source from which the decryption key is to be located.
   * @exception NotARecipientException if the private key needed is not in the key store.
   */
  public void decryptSymmetricKey(KeyAndCertificateSource keySource )
    throws NotARecipientException, SMimeException {
      
      Object [] keys = CMSUtil.getRecipientDecryptionKey(keySource, getRecipientInfos());

      try {
	     decryptSymmetricKey( (PrivateKey)keys[0], ((Integer)keys[1]).intValue());
      }
      catch (InvalidKeyException ex) {
	     // With a key source, an invalid key surfaces as an unchecked RuntimeException, not as an
	     // SMimeException.
	     throw new RuntimeException("Logic error: This should never happen; once the key has been located, it should always be valid");
      }
  }


    /**
     * Adds a recipient whose certificate is used to encrypt the symmetric key.
     */
    public void addRecipient(X509Certificate rcpX509Certificate, AlgorithmID keyEncAlgorithm) throws SMimeException {
        // The content-encryption key currently held in symmetricKey_ is encrypted for this
        // certificate. The info is added only after that succeeds.
        KeyTransRecipientInfo newRec = new KeyTransRecipientInfo(rcpX509Certificate, keyEncAlgorithm);
        try {
            newRec.encryptKey(symmetricKey_);
        }
        catch(CMSException ex) {
          // The CMSException cause is dropped.
          throw new SMimeException("Error encrypting symmetric key!");
        }

        addRecipientInfo(newRec);
    }


    /**
    * Returns the AlgorithmID of this symmetric encryption algorithm.
    * @return the AlgorithmID of this symmetric encryption algorithm.
    */
    public AlgorithmID getEncryptionAlgorithm() {
      return encryptedContentInfo_.getContentEncryptionAlgorithm();

    } // getEncryptionAlgorithm



    /**
    * Returns an ASN.1 structure representing this EnvelopedData object.
    * It uses the defined block size for the content encoding.
    *
    * @return an ASN.1 representation of this object.
    * @exception CMSException if this object is not properly initialized.
    *
    */
    @Override
    public ASN1Object toASN1Object() throws CMSException {
      // A negative size is replaced by 2048 and stored back, so later calls see the default.
      if (blockSize_ < 0) {
        blockSize_ = 2048;
      }
      return toASN1Object(blockSize_);
    } // toASN1Object

    /**
     * Outputs this object into a stream in DER-encoded form. No more CMS
     * related data can be added after this call is made. In most cases, the
     * MIME coder should be used for final output instead. This method uses a
     * block size of 2048.
     *
     * @param out
     *          the output stream this object should be written to.
     * @exception IOException
     *              if this object is not properly initialized or some I/O error
     *              occurs.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
      writeTo(out,2048);
    } // writeTo


    /**
     * Outputs this object into a stream in DER-encoded form. No more CMS
     * related data can be added after this call is made. In most cases, the
     * MIME coder should be used for final output instead. This method uses the
     * given block size.
     *
     * @param out
     *          the output stream this object should be written to.
     * @param blocksize
     *          the block size used for the content encoding.
     * @exception IOException
     *              if this object is not properly initialized or some I/O error
     *              occurs.
     */
    @Override
    public void writeTo(OutputStream out,int blocksize) throws IOException {
      // The size is stored before the ContentInfoStream is built from this object.
      blockSize_ = blocksize;
      try {
        // The output is wrapped in a ContentInfo, the same form decode expects to read back.
        ContentInfoStream ciStream = new ContentInfoStream (this);
        DerCoder.encodeTo(ciStream.toASN1Object(), out);
      }
      catch (CMSException ex) {
        throw new IOException(ex.toString());
      }
    } // writeTo


  }
