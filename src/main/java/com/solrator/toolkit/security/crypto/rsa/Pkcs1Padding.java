package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.Entrust;

import iaik.utils.CryptoUtils;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * The Encoding and Decoding class for the RSA algorithm.
 */
class Pkcs1Padding{

	/**
	 * These shared one-byte arrays are only read, as copy sources and as the zero value that
	 * padding bytes are compared against.
	 */
	private static byte[] terminatorByte = new byte[] { 0x00 };
	private static byte[] type1Header =  new byte[] { 0x01 };
	private static byte[] type2Header =  new byte[] { 0x02 };

	/**
	 * Encodes the given byteArray according to the blocktype.
	 * Length may not be greater than blocksize-10 for block types 1 and 2,
	 * or blocksize-2 for block type 0.
	 * @param byteArray The plain value
	 * @param blocksize The size of the padded value
	 * @param offset The offset in the plain value
	 * @param length  The length of the plain value
	 * @param blocktype the type of padding (0, 1, 2, or 3 for OAEP)
	 * @param oaep_pad additional input passed to the OAEP encoder
	 * @param sr the SecureRandom for the padding, if needed
	 * @return the padded value
	 * @exception BadPaddingException
	 */
	static byte [] encodeBlock(byte[] byteArray, int blocksize, int offset, int length, int blocktype, byte[] oaep_pad, SecureRandom sr) throws BadPaddingException{
		
		try{
		if (blocktype==0) return encodeType0(byteArray, blocksize, offset,length);
		}catch(BadPaddingException e){throw e;}
		
		try{
		if (blocktype==1) return encodeType1(byteArray, blocksize, offset, length);
		}catch(BadPaddingException e){throw e;}
		
		try{
		if (blocktype==2) return encodeType2(byteArray, blocksize, offset, length, sr);
		}catch(BadPaddingException e){throw e;}

		try{
		if (blocktype==3) return RSAOAEPEncoder.EME_OAEP_ENCODE(byteArray,oaep_pad,blocksize,offset,length,sr);
		}catch(BadPaddingException e){throw e;}
		
		
		// should never get here
		BadPaddingException e3 = new BadPaddingException("Unknown blocktype !");
		// Reached for any blocktype outside 0..3.
		throw e3;
	}
	
	/**
	 * Decodes the given byteArray according to the blocktype and returns the result.
	 * A blocktype of -1 tries OAEP first and otherwise takes the block type from the first byte.
	 * @param byteArray The padded value
	 * @param oaep_pad The padding needed for the OAEP decode
	 * @param blocktype The type of padding. (Return value is the unencoded value) 
	 * @return the unpadded value
	 * @exception BadPaddingException
	 */
	static byte[] decodeBlock(byte[] byteArray, int blocktype, byte[] oaep_pad) throws BadPaddingException{
	
		// With -1 the padding type is unknown. Any OAEP failure falls back to the type in the
		// first byte, so a block starting 0x01 or 0x02 is then decoded as type 1 or 2.
		if (blocktype==-1) {
			try{
			return RSAOAEPEncoder.EME_OAEP_DECODE(byteArray, oaep_pad);
			} catch(Exception e){ blocktype=byteArray[0]; } 
		}
			
		try{
		if (blocktype==0) return decodeType0(byteArray);
		}catch(Exception e){ throw e; }
		
		try{
		if (blocktype==1) return decodeType1(byteArray);
		}catch(Exception e){ throw e; }

		try{
		if (blocktype==2) return decodeType2(byteArray);
		}catch(Exception e){ throw e; }
	
		try{
			if (blocktype==3) return RSAOAEPEncoder.EME_OAEP_DECODE(byteArray, oaep_pad);
		}catch(Exception e){ throw e; }
		
		// should never get here
		BadPaddingException e3 = new BadPaddingException("Unknown blocktype !");
		throw e3;
	}

	
	private static byte[] encodeType2(byte[] byteArray,int blocksize,int offset,int length, SecureRandom sr) throws BadPaddingException{
		try{
		// At most blocksize-10 bytes leaves at least 8 random padding bytes. For blocksize 128 and
		// length 118 the layout is 0x02, 8 nonzero bytes, 0x00, then 118 data bytes.
		if (length>(blocksize-10)) {
			BadPaddingException e = new BadPaddingException("Message too long"); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		byte [] randomness;
		if (sr==null) sr=Entrust.getDefaultSecureRandomInstance();
		
			randomness=new byte[5];
			sr.nextBytes(randomness);
		
		byte [] rand=new byte[1];
		byte [] randomPadding=new byte[blocksize-length-2];
		// padding bytes must be non-zero
		for (int i=0;i<(blocksize-length-2);i++){
				// Redraw until nonzero, since a zero byte would be read as the terminator on
				// decode.
				do{
					sr.nextBytes(rand);
				}while(CryptoUtils.equalsBlock(rand,terminatorByte));
				randomPadding[i]=rand[0];
		}
		byte [] result =new byte[blocksize];
		System.arraycopy(type2Header,0,result,0,1);
		System.arraycopy(randomPadding,0,result,1,randomPadding.length);
		System.arraycopy(terminatorByte,0,result,1+randomPadding.length,1);
		System.arraycopy(byteArray,offset,result,2+randomPadding.length,length);
		return result;
	}

	private static byte[] decodeType2(byte[] byteArray) throws BadPaddingException{
		try{
		if (byteArray.length<10) {
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		try{
		if (byteArray[0]!=0x02) {
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		//search for terminator
		int start=-1;
			for (int i=1;i<byteArray.length;i++){
				if (byteArray[i]==0x00) {
					start=i+1; break;
				}
				
			}
		
		try{
		// The terminator must sit at index 9 or later, giving at least 8 padding bytes to match
		// the encoder's minimum. A missing terminator leaves start at -1 and also fails here.
		if (start<10){
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		// The result is empty when the terminator is the last byte.
		byte[] temp = new byte[byteArray.length-start];
		System.arraycopy(byteArray, start, temp, 0, byteArray.length-start);
		return temp;
	}
	
	private static byte[] encodeType1(byte[] byteArray, int blocksize, int offset, int length) throws BadPaddingException{
		try{
		if (length>(blocksize-10)) {
			BadPaddingException e = new BadPaddingException("Message too long"); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		byte[] bPadding=new byte[blocksize-length-2];	
			// Type 1 pads with 0xff, so the output depends only on the input and blocksize.
			for (int i=0;i<bPadding.length;i++){ bPadding[i]=(byte)0xff; }
		
		byte [] result =new byte[blocksize];
		System.arraycopy(type1Header,0,result,0,1);
		System.arraycopy(bPadding,0,result,1,bPadding.length);
		System.arraycopy(terminatorByte,0,result,1+bPadding.length,1);
		System.arraycopy(byteArray,offset,result,2+bPadding.length,length);
		return result;
	}
	
	private static byte[] decodeType1(byte[] byteArray) throws BadPaddingException{ 
		try{
		if (byteArray.length<10)
		{
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		try{
		if (byteArray[0]!=0x01)
		{
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		//search for terminator
		int start=-1;
		try{
			for (int i=1;i<byteArray.length;i++){
				if (byteArray[i]==0x00) {
					start=i+1; break;
				}
				try{
				// Every byte between the header and the terminator must be 0xff.
				if (byteArray[i]!=(byte)0xff) {
					BadPaddingException e = new BadPaddingException("Decoding error FF."); 
					throw e;
				}
				}catch(BadPaddingException e){ throw e; }
			}
		}catch(BadPaddingException e){ throw e; }
		

		try{
			if (start<10)
			{
				BadPaddingException e = new BadPaddingException("Decoding error."); 
				throw e;
			}
		}catch(BadPaddingException e){ throw e; }
		
		byte[] temp = new byte[byteArray.length-start];
		System.arraycopy(byteArray, start, temp, 0, byteArray.length-start);
		return temp;
	}

	private static byte[] encodeType0(byte[] byteArray, int blocksize, int offset, int length) throws BadPaddingException{
		
		try{
		if (length > (blocksize-2))
		{
			BadPaddingException e = new BadPaddingException("Message too long"); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }

		try{
		if (byteArray[0]==0x00){
			BadPaddingException e = new BadPaddingException("First block of Message must be zero, if blocktype 0 is chosen."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
	
		byte [] result =new byte[blocksize];
		// Type 0 right-aligns the data behind zero bytes. Decoding strips all leading zeros, so
		// data that begins with 0x00 comes back shorter.
		System.arraycopy(byteArray,offset,result,blocksize-length,length);
		return result;
	}

	private static byte[] decodeType0(byte[] byteArray) throws BadPaddingException{
		try{
		if (byteArray.length<2){
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		try{
		if (byteArray[0]!=0x00){
			BadPaddingException e = new BadPaddingException("Decoding error."); 
			throw e;
		}
		}catch(BadPaddingException e){ throw e; }
		
		// skip leading zero bytes
		int i=0;
			while(byteArray[i]==0x00){ i++; }
		
		byte[] temp = new byte[byteArray.length-i];
		System.arraycopy(byteArray, i, temp, 0, byteArray.length-i);
		return temp;
	}
	

}
