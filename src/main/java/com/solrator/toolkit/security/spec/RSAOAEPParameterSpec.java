/*
 * Holds RSA-OAEP parameters (hash algorithm, mask generation function, and P source with its label
 * bytes) and reads or writes them as an ASN.1 SEQUENCE of context-tagged components 0, 1 and 2. A
 * field left null stands for a default: the getters build SHA-1, MGF1 with SHA-1, and a P source
 * carrying the current P parameter, which is empty when unset. toASN1Object writes only the fields
 * that are set, while getEncoded goes through the getters and so always writes all three.
 * setPSource and parse keep pParameter in step with the P source's octet string.
 */
package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

public class RSAOAEPParameterSpec implements AlgorithmParameterSpec {

	private AlgorithmID hashAlgorithm;
	private AlgorithmID maskGenAlgorithm;
	private AlgorithmID pSource;
	/**
	 * Null means no label was given; getPParameter then reports an empty array.
	 */
	private byte[] pParameter = null;

	public RSAOAEPParameterSpec() {

	}

	public RSAOAEPParameterSpec(ASN1Object obj) throws CodingException {
		parse(obj);
	}

	public RSAOAEPParameterSpec(RSAOAEPParameterSpec params) {
		if (params == null) {
			throw new IllegalArgumentException("The RSA-OAEP algorithm parameters being copied cannot be null");
		}
		if (params.hashAlgorithm != null)
			setHashAlgorithm(params.getHashAlgorithm());
		if (params.maskGenAlgorithm != null)
			setMaskGenAlgorithm(params.getMaskGenAlgorithm());
		if (params.pSource != null)
			setPSource(params.pSource);
		// The label array is shared with the source spec, not copied.
		pParameter = params.pParameter;
	}

	private void parse(ASN1Object obj) throws CodingException {
		if (!(obj instanceof SEQUENCE))
			throw new CodingException("Expected a sequence for a parameter spec!");
		SEQUENCE spec = (SEQUENCE) obj;
		// All fields are reset first, so components absent from the sequence fall back to the
		// getters' defaults.
		pParameter = null;
		hashAlgorithm = null;
		maskGenAlgorithm = null;
		pSource = null;
		int componentCount = spec.countComponents();
		// Components may appear in any order, and a repeated tag overwrites the earlier value.
		for (int i = 0; i < componentCount; i++) {
			// A component that is not context-tagged fails this cast with a ClassCastException
			// rather than a CodingException.
			CON_SPEC con = (CON_SPEC) spec.getComponentAt(i);
			switch (con.getAsnType().getTag()) {
				case 0 :
					hashAlgorithm = new AlgorithmID((SEQUENCE) con.getValue());
					// Only the five listed SHA digests are accepted; any other hash identifier
					// rejects the whole parameter set.
					if (!hashAlgorithm.equals(AlgorithmID.sha1)) {
						if (!hashAlgorithm.equals(AlgorithmID.sha224)) {
							if (!hashAlgorithm.equals(AlgorithmID.sha256)) {
								if (!hashAlgorithm.equals(AlgorithmID.sha384)) {
									if (!hashAlgorithm.equals(AlgorithmID.sha512)) {
										throw new CodingException(
												"We can only support SHA-1|SHA-224|SHA-256|SHA-384|SHA-512 as a hash algorithm!");
									}
								}
							}
						}
					}
					break;

				case 1 :
					maskGenAlgorithm = new AlgorithmID((SEQUENCE) con.getValue());
					if (!maskGenAlgorithm.equals(AlgorithmID.mgf1)) {
						throw new CodingException("We can only handle MGF-1 as a mask generation function!");
					}
					break;

				case 2 :
					pSource = new AlgorithmID((SEQUENCE) con.getValue());
					ObjectID pAlg = pSource.getAlgorithm();
					// The P source must carry this pSourceAlg identifier, and its parameter must
					// be an OCTET_STRING whose bytes become pParameter.
					if (!pAlg.equals(new ObjectID("1.2.840.113549.1.1.9", "pSourceAlg", "pSourceAlg")))
						throw new CodingException("Incorrect P source algorithm!");
					ASN1Object pParm = pSource.getParameter();
					if (!(pParm instanceof OCTET_STRING))
						throw new CodingException("P parameter is not an octet string!");
					try {
						pParameter = (byte[]) ((OCTET_STRING) pParm).getValue();
					} catch (Exception ex) {
						throw new CodingException(ex.getMessage());
					}
					break;

				default :
					throw new CodingException("Unexpected type in OAEP parameters.");
			}
		}

	}

	public ASN1Object getEncoded() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// Null fields are encoded with their defaults, so a spec with nothing set yields SHA-1,
		// MGF1 with SHA-1 and an empty label.
		seq.addComponent(new CON_SPEC(0, getHashAlgorithm().toASN1Object()));
		seq.addComponent(new CON_SPEC(1, getMaskGenAlgorithm().toASN1Object()));
		seq.addComponent(new CON_SPEC(2, getPSource().toASN1Object()));
		return seq;
	}

	public ASN1Object toASN1Object() {
		SEQUENCE spec = new SEQUENCE();
		if (hashAlgorithm != null)
			spec.addComponent(new CON_SPEC(0, hashAlgorithm.toASN1Object()));
		if (maskGenAlgorithm != null)
			spec.addComponent(new CON_SPEC(1, maskGenAlgorithm.toASN1Object()));
		if (pSource != null)
			spec.addComponent(new CON_SPEC(2, pSource.toASN1Object()));
		return spec;
	}

	public void setHashAlgorithm(AlgorithmID o) {
		hashAlgorithm = o;
	}

	public AlgorithmID getHashAlgorithm() {
		if (hashAlgorithm != null) {
			return hashAlgorithm;
		} else {
			AlgorithmID sha_1 = new AlgorithmID(ObjectID.Algorithms.id_sha1);
			sha_1.setParameter(new NULL());
			return sha_1;
		}
	}

	public void setMaskGenAlgorithm(AlgorithmID o) {
		maskGenAlgorithm = o;
	}

	public AlgorithmID getMaskGenAlgorithm() {
		if (maskGenAlgorithm != null) {
			return maskGenAlgorithm;
		} else {
			AlgorithmID mgf1 = new AlgorithmID(AlgorithmID.mgf1.getAlgorithm());
			mgf1.setParameter(AlgorithmID.sha1.toASN1Object());
			return mgf1;
		}
	}

	public void setPSource(AlgorithmID o) {
		pSource = o;
		// o must be non-null. A non-null parameter is cast to OCTET_STRING, while a null parameter
		// leaves any earlier pParameter in place.
		ASN1Object obj = pSource.getParameter();
		if (obj != null)
			pParameter = (byte[]) ((OCTET_STRING) obj).getValue();
	}

	public AlgorithmID getPSource() {
		if (pSource != null) {
			return pSource;
		} else {
			AlgorithmID defaultSource = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.9", "pSourceAlg",
					"pSourceAlg"));
			// The default P source reflects the current pParameter, so a label set with
			// setPParameter appears here when no P source is stored.
			defaultSource.setParameter(new OCTET_STRING(getPParameter()));
			return defaultSource;
		}
	}

	public void setPParameter(byte newPParameter[]) {
		pParameter = newPParameter;
	}

	public byte[] getPParameter() {
		// The stored array is returned directly, not copied.
		if (pParameter == null)
			return new byte[0];
		else
			return pParameter;
	}

}
