/*
 * Reads and builds a request SEQUENCE holding an optional user id, an optional shared secret, an
 * algorithm identifier for file encryption and a set of files. Decoding fills the fields from a
 * parsed SEQUENCE, setters fill them for encoding, and toASN1Object writes back whichever fields
 * are non-null, in that same order.
 */
package com.solrator.toolkit.roaming;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

public class CombinedUpdateRegReq implements ASN1Type {
    private BMPString userId = null;
    private OCTET_STRING sharedSecret = null;
    private AlgorithmID fileEncKeyType = null;
    private EntrustFiles files = null;

    public CombinedUpdateRegReq() {
    }

    public void decode(ASN1Object object) throws CodingException {
        if (object.getAsnType() != ASN.SEQUENCE)
            throw new CodingException("Invalid ASN type. SEQUENCE is expected.");
        SEQUENCE sequence = (SEQUENCE) object;
        // Two to four components are allowed because the first two are optional; the algorithm
        // identifier and the files are both read unconditionally.
        if (sequence.countComponents() < 2 || sequence.countComponents() > 4)
            throw new CodingException("Invalid number of components.");
        // index advances only when an optional component is found, so the later reads shift left;
        // for example, with three components OCTET_STRING, SEQUENCE, SEQUENCE, the user id check
        // fails at 0, the shared secret is taken at 0, the algorithm at 1 and the files at 2.
        int index = 0;
        ASN1Object currentComponent = sequence.getComponentAt(index);
        if (currentComponent.getAsnType() == ASN.BMPString) {
            userId = (BMPString) currentComponent;
            index++;
        }
        currentComponent = sequence.getComponentAt(index);
        if (currentComponent.getAsnType() == ASN.OCTET_STRING) {
            sharedSecret = (OCTET_STRING) currentComponent;
            index++;
        }
        currentComponent = sequence.getComponentAt(index);
        if (currentComponent.getAsnType() != ASN.SEQUENCE)
            throw new CodingException("Invalid component. AlgorithmIdentifier is expected");
        fileEncKeyType = new AlgorithmID(currentComponent);
        index++;
        currentComponent = sequence.getComponentAt(index);
        if (currentComponent.getAsnType() != ASN.SEQUENCE)
            throw new CodingException("Invalid component. AlgorithmIdentifier is expected");
        files = new EntrustFiles();
        files.decode((SEQUENCE) currentComponent);
    }

    public ASN1Object toASN1Object() {
        SEQUENCE result = new SEQUENCE();
        if (userId != null)
            result.addComponent(userId);
        if (sharedSecret != null)
            result.addComponent(sharedSecret);
        if (fileEncKeyType != null)
            result.addComponent(fileEncKeyType.toASN1Object());
        if (files != null)
            result.addComponent(files.toASN1Object());
        // The output SEQUENCE is marked for indefinite-length encoding, like the SEQUENCEs built
        // by EntrustFileDesc and EntrustFiles.
        result.setIndefiniteLength(true);
        return result;
    }

    public void setUserId(BMPString userId) {
        this.userId = userId;
    }

    public void setSharedSecret(OCTET_STRING sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public void setFileEncKeyType(AlgorithmID fileEncKeyType) {
        this.fileEncKeyType = fileEncKeyType;
    }

    public void setFiles(EntrustFiles files) {
        this.files = files;
    }

    public BMPString getUserId() {
        return userId;
    }

    public OCTET_STRING getSharedSecret() {
        return sharedSecret;
    }

    public AlgorithmID getFileEncKeyType() {
        return fileEncKeyType;
    }

    public EntrustFiles getFiles() {
        return files;
    }
}
