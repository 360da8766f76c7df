/*
 * Decodes one fixed-size provider algorithm record into five integers, a short name and a long
 * name, then derives a type label from the algorithm id. The constructor does all the parsing, and
 * there are no setters. The getters return the stored values, except getAlgId, which maps the raw
 * id through Algorithms.intToAlgorithm on each call.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

public class ProviderAlgorithmInfo {

    // Cryptographic algorithm.
    private int algId = 0;
    // Default key length.
    private int defaultLen = 0;
    // Minimum key length.
    private int minLen = 0;
    // Maximum key length.
    private int maxLen = 0;
    // Protocols supported by the algorithm.
    private int protocols = 0;
    // Short name of algorithm.
    private String name = null;
    // Long name of algorithm.
    private String longName = null;

    private String algorithmType = null;
    /*
     * Number of bytes in the provider algorithm record parsed by the
     * constructor.
     */
    private static final int RECORD_SIZE = 88;

    public static final String ALG_TYPE_DATA_ENCRYPT = "Encrypt";
    public static final String ALG_TYPE_HASH = "Hash";
    public static final String ALG_TYPE_KEY_EXCHANGE = "Key Exchange";
    public static final String ALG_TYPE_SIGNATURE = "Signature";
    public static final String ALG_TYPE_MSG_ENCRYPT = "Message Encryption";
    public static final String ALG_TYPE_UNKNOWN = "Unknown";

    ProviderAlgorithmInfo(final byte [] data) throws CapiException {
	// Rejecting any other length before parsing keeps every fixed offset below inside the array.
	if (data.length != RECORD_SIZE) {
	    throw new CapiException("Bad array passed to "
				    + "ProviderAlgorithmInfo constructor");
	}

	int index = 0;
	algId = CapiConstants.readInt(data, index);
	index += 4;
	defaultLen = CapiConstants.readInt(data, index);
	index += 4;
	minLen = CapiConstants.readInt(data, index);
	index += 4;
	maxLen = CapiConstants.readInt(data, index);
	index += 4;
	protocols = CapiConstants.readInt(data, index);
	index += 4;

	int byteCount = CapiConstants.readInt(data, index);
	index += 4;
	// The count covers one more byte than is decoded, so a count of 5 yields 4 bytes of text in
	// the platform default charset. A count of 0 gives a length of -1, and the String constructor
	// throws IndexOutOfBoundsException.
	name = new String(data, index, byteCount - 1);
	// Skips the whole 20-byte name area whatever the name's length, so the long-name count is
	// always read at offset 44.
	index += 20;

	byteCount = CapiConstants.readInt(data, index);
	index += 4;
	// Uses the same count-minus-one rule as the short name, with the text starting at offset 48.
	longName = new String(data, index, byteCount - 1);

	// Classify by the algorithm class bits of the algorithm id.
	switch (CapiConstants.getAlgClass(algId)) {

	case 24576: { // ALG_CLASS_DATA_ENCRYPT
	    algorithmType = ALG_TYPE_DATA_ENCRYPT;
	    break;
	}
	case 32768: { // ALG_CLASS_HASH
	    algorithmType = ALG_TYPE_HASH;
	    break;
	}
	case 40960: { // ALG_CLASS_KEY_EXCHANGE
	    algorithmType = ALG_TYPE_KEY_EXCHANGE;
	    break;
	}
	case 16384: { // ALG_CLASS_MSG_ENCRYPT
	    algorithmType = ALG_TYPE_MSG_ENCRYPT;
	    break;
	}
	case 8192: { // ALG_CLASS_SIGNATURE
	    algorithmType = ALG_TYPE_SIGNATURE;
	    break;
	}
	// Any class value not listed becomes ALG_TYPE_UNKNOWN instead of failing, so records with
	// unrecognised ids still parse.
	default: {
	    algorithmType = ALG_TYPE_UNKNOWN;
	    break;
	}

	}
    }

    public Algorithms getAlgId() {
	// Converts on every call, while getAlgIdAsInt still exposes the raw value.
	return Algorithms.intToAlgorithm(algId);
    }

    public int getAlgIdAsInt() {
	return algId;
    }

    public String getLongName() {
	return longName;
    }

    public int getDefaultLen() {
	return defaultLen;
    }

    public int getMaxLen() {
	return maxLen;
    }

    public int getMinLen() {
	return minLen;
    }

    public String getName() {
	return name;
    }

    public int getProtocols() {
	return protocols;
    }

    public String getAlgorithmType() {
	return algorithmType;
    }

}
