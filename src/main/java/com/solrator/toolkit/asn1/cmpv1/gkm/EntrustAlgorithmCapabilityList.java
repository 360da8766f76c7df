package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * An ASN1 type for an Entrust Algorithm Capability List attribute value. The list is
 * realised as an ASN1 BIT STRING consisting of multiple bits set as supported
 * with the remaining bits being clear. Each bit maps to an enumerated value of
 * an Entrust Algorithm Capability.
 *
 *
 * @see BinaryString
 */
public class EntrustAlgorithmCapabilityList implements ASN1Type {

    /** ASN1 object identifier for the Entrust Algorithm Capability List attribute value. */
    public static final ObjectID oid = new ObjectID ("2.16.840.1.114027.50.19", "entrustAlgorithmCapabilityList,");

    /** The Entrust algorithm capability list value. */
    private BinaryString capabilities;

    /**
     *  Constructor for an EntrustAlgorithmCapabilityList structure.
     *
     * @param capabilities the encoded list of supported algorithm capabilities
     */
    public EntrustAlgorithmCapabilityList (BinaryString capabilities) {
        // Goes through the setter so the non-null rule also applies when constructing.
        setEntrustAlgorithmCapabilityList (capabilities);
    }

    /**
     *  Constructor for an EntrustAlgorithmCapabilityList structure.
     *
     * @param obj an ASN.1 object representing an EntrustAlgorithmCapabilityList
     * @throws CodingException if something goes wrong with the ASN.1 representation
     */
    public EntrustAlgorithmCapabilityList (ASN1Object obj)
            throws CodingException
    {
        decode (obj);
    }

    /** Get the list of supported Entrust Algorithm capabilities as an encoded BinaryString. */
    public BinaryString getEntrustAlgorithmCapabilityList () {
        return capabilities;
    }

    /** Set the list of supported Entrust Algorithm capabilities as an encoded BinaryString. */
    public void setEntrustAlgorithmCapabilityList (BinaryString capabilities) {
        try {
            // A null list is refused here because every isXxxSupported method calls isBitSet on
            // the field without a null check.
            if (capabilities == null) {
                throw new IllegalArgumentException (
                        "The Entrust algorithm capabilities list value is required (cannot be null)");
            }
            this.capabilities = capabilities;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
    }

    public boolean isEcdsaSha1Supported () {
        // Bit positions are fixed capability numbers; bit 0 is not read by any accessor here.
        return capabilities.isBitSet (1);
    }

    public boolean isEcdsaSha224Supported () {
        return capabilities.isBitSet (2);
    }

    public boolean isEcdsaSha256Supported () {
        return capabilities.isBitSet (3);
    }

    public boolean isEcdsaSha384upported () {
        return capabilities.isBitSet (4);
    }

    public boolean isEcdsaSha512Supported () {
        return capabilities.isBitSet (5);
    }

    public boolean isRsaPssSha1Supported () {
        return capabilities.isBitSet (6);
    }

    public boolean isRsaPssSha224Supported () {
        return capabilities.isBitSet (7);
    }

    public boolean isRsaPssSha256Supported () {
        return capabilities.isBitSet (8);
    }

    public boolean isRsaPssSha384Supported () {
        return capabilities.isBitSet (9);
    }

    public boolean isRsaPssSha512Supported () {
        return capabilities.isBitSet (10);
    }

    public boolean isRsaMd2Supported () {
        return capabilities.isBitSet (11);
    }

    public boolean isRsaMd5Supported () {
        return capabilities.isBitSet (12);
    }

    public boolean isRsaSha1Supported () {
        return capabilities.isBitSet (13);
    }

    public boolean isRsaSha224Supported () {
        return capabilities.isBitSet (14);
    }

    public boolean isRsaSha256Supported () {
        return capabilities.isBitSet (15);
    }

    public boolean isRsaSha384Supported () {
        return capabilities.isBitSet (16);
    }

    public boolean isRsaSha512Supported () {
        return capabilities.isBitSet (17);
    }

    public boolean isDsaSha1Supported () {
        return capabilities.isBitSet (18);
    }

    public boolean isTripleDesDac192Supported () {
        return capabilities.isBitSet (19);
    }

    public boolean isHmacSha1Supported () {
        return capabilities.isBitSet (20);
    }

    public boolean isHmacSha224Supported () {
        return capabilities.isBitSet (21);
    }

    public boolean isHmacSha256Supported () {
        return capabilities.isBitSet (22);
    }

    public boolean isHmacSha384Supported () {
        return capabilities.isBitSet (23);
    }

    public boolean isHmacSha512Supported () {
        return capabilities.isBitSet (24);
    }

    public boolean isAesCbc128Supported () {
        return capabilities.isBitSet (25);
    }

    public boolean isAesCbc192Supported () {
        return capabilities.isBitSet (26);
    }

    public boolean isAesCbc256Supported () {
        return capabilities.isBitSet (27);
    }

    public boolean isAesGcm128Supported () {
        return capabilities.isBitSet (28);
    }

    public boolean isAesGcm192Supported () {
        return capabilities.isBitSet (29);
    }

    public boolean isAesGcm256Supported () {
        return capabilities.isBitSet (30);
    }

    public boolean isTripleDesCbc192Supported () {
        return capabilities.isBitSet (31);
    }

    public boolean isCast5Cbc80Supported () {
        return capabilities.isBitSet (32);
    }

    public boolean isCast5Cbc128Supported () {
        return capabilities.isBitSet (33);
    }

    /**
     * Method to read the ASN.1 image of a EntrustAlgorithmCapabilityList structure.
     *
     * @param obj an ASN.1 image of a EntrustAlgorithmCapabilityList structure.
     *
     * @exception CodingException if something goes wrong with the ASN.1 representation
     */
    @Override
    public void decode (ASN1Object obj)
            throws CodingException
    {
        if (obj == null) {
            throw new IllegalArgumentException ("'obj' cannot be null");
        }

        try {
            try {
                BIT_STRING bitstring = (BIT_STRING) obj;
                // Any failure while casting or parsing the bit text, including a wrong ASN.1 type,
                // is reported as the same CodingException.
                capabilities = new BinaryString (bitstring.getBinaryString());
            }
            catch (Exception e) {
                throw new CodingException ("AlgorithmCapabilityListBitString must be a BIT STRING");
            }

        }
        catch (Exception e) {
            // The outer handler wraps the inner CodingException, so the cause chain keeps both
            // messages.
            throw new CodingException ("AlgorithmCapabilityListBitString decode error", e);
        }
    }

    /**
     * Method to ASN.1 image a AlgorithmCapabilityListBitString structure.
     *
     * @return an ASN.1 image of a AlgorithmCapabilityListBitString structure.
     */
    @Override
    public ASN1Object toASN1Object () {

        // Encoding uses the BinaryString text form, so a decoded list encodes back to the same
        // bits.
        return (new BIT_STRING (capabilities.toString()));
    }

    /**
     * Method to returns a string a printable string representation of this object for debugging purpose.
     *
     * @return A printable String containing the nested ASN1 structure of the encoded AlgorithmCapabilityListBitString.
     */
    @Override
    public String toString() {
        return ASN1.print (this.toASN1Object());
    }
}
