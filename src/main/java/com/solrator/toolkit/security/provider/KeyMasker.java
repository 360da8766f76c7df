/*
 * Hides a key in two chunks: a fresh random 17-byte seed, and the key XORed with an ExtendedHasher
 * stream expanded from that seed to the key's length. unmaskKey takes the same {seed, masked} pair
 * back. It XORs again with the stream rebuilt from chunks[0], so the round trip relies on the
 * hasher giving the same output for the same seed. Both methods wipe the digest in a finally
 * block, so the keystream is cleared even when hashing throws.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;

final class KeyMasker {

    private KeyMasker() {
    }

    static byte[] unmaskKey(byte[][] chunks) throws InvalidKeyException {
        byte[] digest = null;
        // The result length comes from the masked chunk, so chunks[1] must be as long as the
        // original key.
        byte[] in = new byte[chunks[1].length];

        ExtendedHasher md = new ExtendedHasher();
        
        try {
            md.setInput(chunks[0]);

            digest = md.getOutput(in.length, 1);

            for (int i = 0; i < in.length; i++)
                in[i] = ((byte) ((digest[i] & 0xff) ^ (chunks[1][i] & 0xff)));
        } finally {
            md.wipe();
            md = null;
            SecureUtils.wipe(digest);
            digest = null;
        }

        return (in);
    }

    final static byte[][] maskKey(byte[] in) {
    	byte[] digest = null;

        try {
        	byte[] seed = new byte[17];
        	
        	Entrust.getDefaultSecureRandomInstance().nextBytes(seed);
        	
        	ExtendedHasher md = new ExtendedHasher();
        	md.setInput(seed);

	        digest = md.getOutput(in.length, 1);
	
	        byte[] out = new byte[in.length];
	
	        for (int i = 0; i < in.length; i++)
	            out[i] = ((byte) ((digest[i] & 0xff) ^ (in[i] & 0xff)));
	
	        // Order matters: unmaskKey reads the seed from index 0 and the masked bytes from index
	        // 1.
	        return (new byte[][] {seed, out});
        } finally {
        	SecureUtils.wipe(digest);
        	digest = null;
    	}
    }
}
