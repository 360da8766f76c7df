package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.utils.StreamCopier;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <i>EncapsulatedContentInfo</i> holds a content type and optionally the content itself as a byte array. It is
 * encoded as:
 * 
 * <pre>
 *  SEQUENCE { 
 * 			contentType OBJECT IDENTIFIER, 
 * 			content [0] EXPLICIT OCTET STRING OPTIONAL }
 * </pre>
 * 
 * @see EncapsulatedContentInfoStream
 */
public class EncapsulatedContentInfo extends EncapsulatedContentInfoStream {

	/**
	 * The encoded content.
	 */
	byte[] contentBytes;

	/**
	 * Creates a new <code>EncapsulatedContentInfo</code>.
	 */
	protected EncapsulatedContentInfo() {
	}

	/**
	 * Creates a new <code>EncapsulatedContentInfo</code> from a byte array.
	 * 
	 * @param contentBytes
	 *            the encoded content data or <code>null</code> for detached data.
	 * @param contentType
	 *            the type of the content as object identifier.
	 */
	public EncapsulatedContentInfo(final byte[] contentBytes, final ObjectID contentType) {
		this.contentBytes = contentBytes;
		this.contentType_ = contentType;
	}

	/**
	 * Creates a new <code>EncapsulatedContentInfo</code> with the given content type and no content.
	 * <p>
	 * If you need to provide the content as byte array please use
	 * {@link iaik.cms.EncapsulatedContentInfo#EncapsulatedContentInfo(byte[], ObjectID)}.
	 * 
	 * @param contentType
	 *            The type of the content as object identifier.
	 */
	public EncapsulatedContentInfo(final ObjectID contentType) {
		this.contentType_ = contentType;
		this.contentBytes = null;
	}

	/**
	 * Creates a new <code>EncapsulatedContentInfo</code> from an ASN.1 object.
	 * 
	 * @param contentInfo
	 *            the ASN.1 object.
	 * @throws CMSParsingException
	 *             if errors occur while parsing the input stream.
	 */
	public EncapsulatedContentInfo(final ASN1Object contentInfo) throws CMSParsingException {
		// The object is DER-encoded and re-read, so that the stream-based decode path is shared by
		// all constructors.
		final ByteArrayInputStream byteInStream = new ByteArrayInputStream(DerCoder.encode(contentInfo));
		try {
			decode(new DerInputStream(byteInStream));
		} catch (IOException e) {
			// should never happen
			throw new InternalErrorException("Error form ByteArrayInputStream!", e);
		}
	}

	/**
	 * Create and decode a new EncapsulatedContentInfo from a stream.
	 * 
	 * @param inputStream
	 *            the stream to decode the object from
	 * @throws IOException
	 *             if a coding exception or an IOException occurred during reading from the stream
	 * @throws CMSParsingException
	 *             if errors occur while parsing the input stream.
	 */
	public EncapsulatedContentInfo(final InputStream inputStream) throws IOException, CMSParsingException {
		// An existing DerInputStream is used directly rather than wrapped in a second one.
		if (inputStream instanceof DerInputStream) {
			decode((DerInputStream) inputStream);
		} else {
			decode(new DerInputStream(inputStream));
		}
	}

	/**
	 * Decodes an encapsulated content info from a stream.
	 * 
	 * @param inputStream
	 *            the stream to decode from.
	 * @throws IOException
	 *             if a coding exception or an IOException occurred during reading from the stream.
	 * @throws CMSParsingException
	 *             if errors occur while parsing the input stream.
	 */
	@Override
	protected void decode(final DerInputStream inputStream) throws IOException, CMSParsingException {
		// The superclass reads the content type and leaves any content as a stream in
		// contentData_.
		super.decode(inputStream);

		// The whole content is read into memory, so hasContent() and getContent() work after the
		// stream is consumed; a missing content leaves contentBytes null.
		if (contentData_ != null) {
			final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			final StreamCopier copier = new StreamCopier(contentData_, bOut);
			copier.copyStream();
			contentBytes = bOut.toByteArray();
		}
	}

	/**
	 * Returns this CMS object as ASN.1 object.
	 * 
	 * @return the ASN.1 object of this CMS Object.
	 * @throws CMSException
	 *             if the content type is not set.
	 */
	@Override
	public ASN1Object toASN1Object() throws CMSException {
		if (contentType_ == null) {
			throw new CMSException("Cannot create ASN.1 object. At least the " + "content type must be set!");
		}
		// contentData_ is rebuilt from the bytes on each call, since a stream read by an earlier
		// encoding would be empty.
		if (contentBytes != null) {
			contentData_ = new ByteArrayInputStream(contentBytes);
		}

		// A positive block size selects indefinite-length (BER) encoding for the sequence, the
		// octet string and the [0] tag alike; otherwise definite lengths are used.
		final SEQUENCE cInfoSeq = new SEQUENCE(blockSize_ > 0);
		cInfoSeq.addComponent(contentType_);
		// Without content the [0] field is left out, which gives the detached form.
		if (contentData_ != null) {
			OCTET_STRING content;
			if (blockSize_ > 0) {
				content = new OCTET_STRING(contentData_, blockSize_);
			} else {
				content = new OCTET_STRING(contentData_);
			}
			// The [0] tag wraps the octet string explicitly, as the structure above requires.
			final CON_SPEC tagged = new CON_SPEC(0, content);
			tagged.setIndefiniteLength(blockSize_ > 0);
			cInfoSeq.addComponent(tagged);
		}
		return cInfoSeq;
	}

	/**
	 * Convert this EncapsulatedContentInfo into its byte array representation.
	 * 
	 * @return the ASN.1 DER encoded representation of this EncapsulatedContentInfo.
	 * @throws CMSException
	 *             if content info could not be encoded.
	 */
	public byte[] toByteArray() throws CMSException {
		try {
			// Encode SEQUENCE
			final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DerCoder.encodeTo(toASN1Object(), bytesOut);

			return bytesOut.toByteArray();
		} catch (IOException e) {
			// Only the message of the I/O error is kept; the cause is not chained.
			throw new CMSException(e.getMessage());
		}
	}

	/**
	 * Writes the DER encoding of this EncapsulatedContentInfo to the given stream.
	 * 
	 * @param outputStream
	 *            the stream to write to.
	 * @throws IOException
	 *             if an I/O error occurs writing to the stream.
	 * @throws CMSException
	 *             if the ASN.1 object cannot be created.
	 */
	@Override
	public void writeTo(final OutputStream outputStream) throws IOException, CMSException {
		DerCoder.encodeTo(toASN1Object(), outputStream);
	}

	/**
	 * Check if this EncapsulatedContentInfo contains content.
	 * 
	 * @return true, if content is present, false otherwise.
	 */
	@Override
	public boolean hasContent() {
		// Only the byte array counts; content held solely in contentData_ is not reported here.
		return contentBytes != null;
	}

	/**
	 * Returns the ContentInfo content as byte array.
	 * 
	 * @return the ContentInfo content.
	 */
	public byte[] getContent() {
		return contentBytes;
	}

	/**
	 * Returns the content as InputStream.
	 * 
	 * @return the InputStream containing the content, or <code>null</code> if there is no content.
	 */
	@Override
	public InputStream getContentInputStream() {
		return contentBytes == null ? null : new ByteArrayInputStream(contentBytes);
	}

	/**
	 * Returns the ContentInfo's content type.
	 * 
	 * @return the ContentInfo's content type
	 */
	@Override
	public ObjectID getContentType() {
		return this.contentType_;
	}

	/**
	 * Return a string representation of this ContentInfo
	 * 
	 * @return a string representation of this ContentInfo
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Return a string representation of this ContentInfo
	 * 
	 * @param verbose
	 *            if set to true, additional information will printed
	 * @return a string representation of this ContentInfo
	 */
	@Override
	public String toString(boolean verbose) {
		StringBuffer sBuff = new StringBuffer();
		// A null content type would throw here, though toASN1Object() reports the same case as a
		// CMSException.
		sBuff.append("ContentType: " + contentType_.getName() + " {\n");
		if (contentBytes != null) {
			sBuff.append(contentBytes.length + " bytes");
			if (verbose) {
				// Verbose output shows the first 15 bytes; for 40 bytes it prints "40 bytes: " and
				// those bytes, followed by "...".
				sBuff.append(": " + Util.toString(contentBytes, 0, 15));
				if (contentBytes.length > 15) {
					sBuff.append("...");
				}
			}
		} else
			sBuff.append("No content!");

		return sBuff.toString();
	}
}
