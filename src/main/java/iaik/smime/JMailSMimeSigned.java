/*
 * Lets JavaMail code write and serialize S/MIME signed data. writeTo stores the block size, writes
 * the attached body part first when one is set and not already writing, then writes the signed
 * data through SMimeSigned and triggers the signing counter.
 */
package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides an common interface to a S/MIME signed part for JavaMail.
 */
public class JMailSMimeSigned extends SMimeSigned {
	
	SMimeBodyPart bodyPart;
	
	public JMailSMimeSigned(InputStream inputStream, int length) {
		super(inputStream, length);
	}
	
	public JMailSMimeSigned(InputStream inputStream, AlgorithmID[] parameters) throws IOException {
		super(inputStream, parameters);
	}
	
	public JMailSMimeSigned(InputStream inputStream) throws IOException {
		super(inputStream);
	}	
	
	/**
	 * Buffers the whole writeTo output in memory; any failure becomes a CMSException carrying only
	 * its message.
	 */
	public byte[] toByteArray() throws CMSException {
		byte [] b = null;
		try {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		b = out.toByteArray();
		} catch (Exception e) {
			throw new CMSException(e.getMessage());
		}
		return b;
	}
	
	public void writeTo(OutputStream os) throws IOException {
		// Defaults to 2048-byte blocks.
		writeTo(os, 2048);
	}
	
	public void writeTo(OutputStream os, int blockSize) throws IOException {
		this.blockSize_ = blockSize;
		try {
			if (bodyPart != null) {
				if (!bodyPart.writing) {
				bodyPart.writeTo(os);
				}
			}
			super.writeTo(os, blockSize);
			// Trigger when ready to sign
		SMIMECounter.getInstance().trigger(SMIMECounter.SMIME_SIGNING);
		} catch (Exception e) {
			throw new IOException(e.toString());
		}			
	}
}
