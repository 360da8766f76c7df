/*
 * JCA Signature engine that forwards initialization, updates, signing, verification and parameters
 * to a DsaSignature held in a package-visible field. The default instance uses
 * DsaWithSha1Signature, while the nested Raw variant swaps in DsaWithNoneSignature. The static
 * RStoASN1 helpers turn an (r, s) pair into a DER SEQUENCE of two INTEGERs.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.dsa.DsaSignature;
import com.solrator.toolkit.security.crypto.dsa.DsaWithNoneSignature;
import com.solrator.toolkit.security.crypto.dsa.DsaWithSha1Signature;
import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

public class EntrustDSA
	extends Signature implements ExtendedSignature
{
    DsaSignature dsaSignature = new DsaWithSha1Signature();

    /**
     * Reads r from index 0 and s from index 1, so the array needs at least two entries.
     */
    protected static byte[] RStoASN1(BigInteger[] rs) throws SignatureException {
	return RStoASN1(rs[0], rs[1]);
    }

    protected static byte[] RStoASN1(BigInteger r, BigInteger s) throws SignatureException {
	SEQUENCE asnRS = new SEQUENCE();
	asnRS.addComponent(new INTEGER(r));
	asnRS.addComponent(new INTEGER(s));

	try {
	    return new ASN1(asnRS).toByteArray();
	}
	catch (CodingException ce) {
	    throw new SignatureException("Could not convert (r,s) pair to ASN.1");
	}
    }

    public EntrustDSA()
    {
	// Raw also runs this constructor, so it reports the same algorithm name.
	super("SHAwithDSA");
    }

    public static class Raw
	extends EntrustDSA
    {
	public Raw()
	{
	    super();
	    // Runs after the superclass field initializer, so the DsaWithSha1Signature delegate
	    // created there is replaced before any call reaches it.
	    dsaSignature = new DsaWithNoneSignature();
	}
    }

    protected void  engineInitVerify(PublicKey publicKey)
	throws InvalidKeyException
    {
	dsaSignature.initVerify(publicKey);
    }

    protected void  engineInitSign(java.security.PrivateKey privateKey)
	throws InvalidKeyException
    {
	dsaSignature.initSign(privateKey);
    }

    protected void  engineUpdate(byte b)
	throws SignatureException
    {
	dsaSignature.update(b);
    }

    protected void  engineUpdate(byte[] data, int ofs, int len)
	throws SignatureException
    {
	dsaSignature.update(data, ofs, len);
    }

    protected byte[]  engineSign()
	throws SignatureException
    {
	// Sign and verify results come directly from the delegate, whose byte format is set by the
	// DsaSignature in use.
	return dsaSignature.sign();
    }

    protected boolean
    engineVerify(byte[] signature)
	throws SignatureException
    {
	return dsaSignature.verify(signature);
    }

    protected void  engineSetParameter(String param,
				       Object value)
	throws InvalidParameterException
    {
	dsaSignature.setParameter(param, value);
    }

    protected void  engineSetParameter(AlgorithmParameterSpec params)
	throws InvalidAlgorithmParameterException
    {
	dsaSignature.setParameter(params);
    }

    /**
     * Returns the value of a signature algorithm parameter.
     */
    protected Object  engineGetParameter(String param)
	throws InvalidParameterException
    {
	return dsaSignature.getParameter(param);
    }

    /**
     * Returns whatever digest the current delegate exposes.
     */
    public byte[] getDigest() {
	return (dsaSignature.getDigest());
    }
}
