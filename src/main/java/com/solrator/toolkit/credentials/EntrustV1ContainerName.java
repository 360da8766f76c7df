/*
 * Builds and parses pipe-separated container names of the form version|usage|sequence|reference,
 * where usage is 80 for verification keys and 20 otherwise. The constructor throws
 * CredentialStopException.INSTANCE for an id that breaks the shape. belongsToSameIdentity groups
 * names by version and reference alone.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

final class EntrustV1ContainerName extends CapiContainerName {

    private String version;
    private String usage;
    private int sequence;
    private String reference;

    /**
     * A null prefix becomes "2", and usage must equal "verification" exactly to get 80. Example:
     * buildId(null, "verification", 1, "ref") returns "2|80|1|ref", while usage "encryption" gives
     * "2|20|1|ref".
     */
    static String buildId(String prefix, String usage, int sequence, String keyId) {

        String v1Prefix = (prefix == null ? "2" : prefix);
        return v1Prefix + "|" + (
                usage.equals("verification") ? "80" : "20")
                + "|" + sequence + "|" + keyId;
    }

    EntrustV1ContainerName(String id) throws CredentialStopException {
        // Delimiters count as tokens, so a valid id gives exactly seven, with the values at
        // positions 0, 2, 4 and 6 and "|" between them.
        StringTokenizer st = new StringTokenizer(id, "|", true);
        try {
            if (st.countTokens() != 7) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        try {
            version = st.nextToken();

            // Only versions "1" and "2" parse.
            if (!version.equals("1") && !version.equals("2")) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        try {
            st.nextToken();
            usage = st.nextToken();

            if (!("20".equals(usage)) && !("80".equals(usage))) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        try {
            st.nextToken();
            sequence = Integer.parseInt(st.nextToken());

            // Negative sequence numbers are rejected; zero is allowed.
            if (sequence < 0) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        try {
            st.nextToken();
            reference = st.nextToken();

            if (reference == null || reference.length() <= 0) {
                throw CredentialStopException.INSTANCE;
            }
            // id must be in the format version|usage|sequence|reference
        } catch (CredentialStopException cse) {
            throw cse;
        }
    }

    @Override
    public boolean belongsToSameIdentity(CapiContainerName id) {
        // Usage and sequence are not compared, so the signing and encryption containers for one
        // version and reference group together.
        if (id instanceof EntrustV1ContainerName) {
            return
                    version.equals(((EntrustV1ContainerName) id).version)
                    &&
                    reference.equals(((EntrustV1ContainerName) id).reference);
        }
        return false;
    }

    @Override
    CapiIdentity.Format getFormat() {
        return CapiIdentity.Format.ENTRUST_V1;
    }

    String getVersion() {
        return version;
    }

    String getUsage() {
        return usage;
    }

    boolean isVerification() {
        return "80".equals(usage);
    }

    int getSequence() {
        return sequence;
    }

    String getReference() {
        return reference;
    }
}
