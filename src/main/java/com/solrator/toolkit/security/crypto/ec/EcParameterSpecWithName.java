/*
 * Extends the standard ECParameterSpec with a format marker, a specified-domain version, an
 * optional hash algorithm and an optional curve object identifier. Each constructor chains to the
 * full one; the seven-argument one derives the format from whether a domain OID is given. The copy
 * constructor takes over the extra fields when its source already carries them. Package-private
 * setters let code in the same package adjust these fields after construction. Equality and
 * hashing cover curve, generator, order, cofactor, version and hash, but ignore the domain name
 * and the format.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * EC DomainParameters, with a name, version and hash optionally.
 */
public class EcParameterSpecWithName extends ECParameterSpec {
    /**
     * Set directly by the full constructor; otherwise it is named when a domain OID is supplied
     * and specified when it is not.
     */
    private EcParameterFormat format;
    private SpecifiedECDomainVersion version;
    private AlgorithmID hash;
    private ObjectID domainName;

    EcParameterSpecWithName(EllipticCurve curve, ECPoint g, BigInteger n, int h, SpecifiedECDomainVersion version, AlgorithmID hashSuite, ObjectID domainName,
            EcParameterFormat format) {
        super(curve, g, n, h);
        this.domainName = domainName;
        this.format = format;
        this.version = version;
        this.hash = hashSuite;

    }

    /**
     * The format follows from domainName: null gives specified, and a non-null value gives named.
     */
    EcParameterSpecWithName(EllipticCurve curve, ECPoint g, BigInteger n, int h, SpecifiedECDomainVersion version, AlgorithmID hashSuite, ObjectID domainName) {
        this(curve, g, n, h, version, hashSuite, domainName, domainName == null ? EcParameterFormat.specified : EcParameterFormat.named);

    }

    EcParameterSpecWithName(EllipticCurve curve, ECPoint g, BigInteger n, int h, SpecifiedECDomainVersion version, AlgorithmID hashSuite) {
        this(curve, g, n, h, version, hashSuite, null, EcParameterFormat.specified);

    }

    /**
     * A plain spec gets version ecdpVer1, no hash, no name and the specified format. When the
     * source is an EcParameterSpecWithName, all four of its extra fields are copied over these
     * defaults.
     */
    EcParameterSpecWithName(ECParameterSpec params) {
        this(params.getCurve(), params.getGenerator(), params.getOrder(), params.getCofactor(), SpecifiedECDomainVersion.ecdpVer1, null, null, EcParameterFormat.specified);
        if (params instanceof EcParameterSpecWithName) {
            EcParameterSpecWithName withName = (EcParameterSpecWithName) params;
            this.version = withName.getVersion();
            this.hash = withName.getHash();
            this.domainName = withName.getDomainName();
            this.format = withName.getFormat();
        }
    }

    public ObjectID getDomainName() {
        return domainName;
    }

    void setDomainName(ObjectID domainName) {
        this.domainName = domainName;
    }

    public EcParameterFormat getFormat() {
        return format;
    }

    void setFormat(EcParameterFormat format) {
        this.format = format;
    }

    public SpecifiedECDomainVersion getVersion() {
        return version;
    }

    void setVersion(SpecifiedECDomainVersion version) {
        this.version = version;
    }

    public AlgorithmID getHash() {
        return hash;
    }

    void setHash(AlgorithmID hash) {
        this.hash = hash;
    }

    /**
     * Two specs for the same curve compare equal even if one is named and the other specified,
     * because domainName and format are not compared. Subclass instances also pass the instanceof
     * test.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof EcParameterSpecWithName)) {
            return false;
        }
        EcParameterSpecWithName that = (EcParameterSpecWithName) obj;
        if (!this.getCurve().equals(that.getCurve())) {
            return false;
        }
        if (!this.getGenerator().equals(that.getGenerator())) {
            return false;
        }
        if (!this.getOrder().equals(that.getOrder())) {
            return false;
        }
        if (this.getCofactor() != that.getCofactor()) {
            return false;
        }
        // Version is an enum, so comparing references is enough.
        if (this.getVersion() != that.getVersion()) {
            return false;
        }
        // A null hash is equal only to another null hash.
        if (this.getHash() == null) {
            if (that.getHash() != null) {
                return false;
            }
        } else {
            if (!this.getHash().equals(that.getHash())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same fields as equals, so specs that are equal also have equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + ((getCurve() == null) ? 0 : getCurve().hashCode());
        result = prime * result + ((getGenerator() == null) ? 0 : getGenerator().hashCode());
        result = prime * result + ((getOrder() == null) ? 0 : getOrder().hashCode());
        result = prime * result + getCofactor();
        result = prime * result + ((getVersion() == null) ? 0 : getVersion().hashCode());
        result = prime * result + ((getHash() == null) ? 0 : getHash().hashCode());
        return result;
    }

    /**
     * Version of specified EC domain parameters.
     */
    public enum SpecifiedECDomainVersion {
        ecdpVer1(1),
        ecdpVer2(2),
        ecdpVer3(3);

        private int versionNumber;

        /**
         * Maps a numeric version to its constant. Any value outside 1 to 3 throws
         * IllegalArgumentException, and the message lists the supported values.
         */
        public static SpecifiedECDomainVersion valueOf(int version) throws IllegalArgumentException {
            switch (version) {
                case 1:
                    return ecdpVer1;
                case 2:
                    return ecdpVer2;
                case 3:
                    return ecdpVer3;
                default:
                    throw new IllegalArgumentException("Unsupported SpecifiedECDomainVersion; found: '" + version + "', supported: ['1' (ecdpVer1), '2' (ecdpVer2), '3' (ecdpVer3)]");
            }
        }

        SpecifiedECDomainVersion(int versionNumber) {
            this.versionNumber = versionNumber;
        }

        /**
         * Returns the number given at construction, for example 2 for ecdpVer2, where ordinal()
         * would give 1.
         */
        public int getVersion() {
            return this.versionNumber;
        }
    }
}
