package com.solrator.toolkit.security.crypto.digest;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.DigestException;
import java.security.MessageDigest;

/**
 * Implementation of the MessageDigest algorithm required
 * internally by SSL V3 for digesting messages during the
 * SSL V3 exchange.  It is the digesting of message contents
 * using the SHA-1 and MD5 algorithms; the result is the MD5
 * digest followed by the SHA-1 digest.
 */
public final class Ssl3ShaMd5 extends MessageDigest
{	
  private static final String ALGORITHM_NAME = "SSL3-SHAMD5";

  /**
   * Both digests receive every byte, so they always cover the same input.
   */
  private MessageDigest sha1;
  private MessageDigest md5;
  
  public Ssl3ShaMd5()
  {
    super(ALGORITHM_NAME);
    
    sha1 = new SHA1();
    md5 = new MD5();
  }
	
	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		SecurityEngine.assertCryptoOperationsAllowed();
    this.sha1.update(input,offset,len);
    this.md5.update(input,offset,len);
	}

	@Override
	protected void engineUpdate(byte input)
	{
    this.sha1.update(input);
    this.md5.update(input);
	}
	
  @Override
  protected byte[] engineDigest()
  {
  	SecurityEngine.assertCryptoOperationsAllowed();
  	// MD5 goes first in the output; the SHA-1 order of computing does not matter because each is
  	// independent.
  	byte[] md5Data = this.md5.digest();
  	byte[] sha1Data = this.sha1.digest();
  	// MD5 16 bytes plus SHA-1 20 bytes gives 36.
  	byte[] completeDigest = new byte[md5Data.length + sha1Data.length];
  	
  	System.arraycopy(md5Data,0,completeDigest,0,md5Data.length);
  	System.arraycopy(sha1Data,0,completeDigest,md5Data.length,sha1Data.length);
  	
  	return completeDigest;
  }
  
  @Override
  protected int engineDigest(byte[] output, int offset, int len)
  		throws DigestException
  {
  	SecurityEngine.assertCryptoOperationsAllowed();
  	
  	// Both digests are written in one call, so at least 36 bytes must be available; shorter
  	// buffers are refused rather than filled in part.
  	if(len < 36)
  	{
  		throw new DigestException("The alloted number of bytes in the output "+
  				"buffer is not enough to store the digest; "+
  				"Required: 36, "+
  				"Found: "+len+" (This implementation does not support "+
  				"partial digests"); 
  	}
  	
  	if(offset < 0)
  	{
  		throw new DigestException("Negative output offset encountered; "+
  				"the offset into the output buffer cannot be negative");
  	}
  	
  	// hash with MD5 first, then SHA1
  	int md5BytesWritten = this.md5.digest(output,offset,len);
  	// SHA-1 starts right after the MD5 bytes, at offset+16, with len reduced by 16.
  	return (md5BytesWritten +
  			this.sha1.digest(output,offset+md5BytesWritten,len-md5BytesWritten));
  }
  
  @Override
  protected int engineGetDigestLength()
  {
  	SecurityEngine.assertCryptoOperationsAllowed();
  	// the length is the total length of MD5 and SHA1 digests.
  	return 36;
  }
  
	@Override
	protected void engineReset()
	{
		SecurityEngine.assertCryptoOperationsAllowed();
  	this.md5.reset();
  	this.sha1.reset();
	}
}
