/*
 * Builds and parses version 4 container names of the form
 * 4|certTypeId|certDefnId|keyFlags|reference. The constructor throws
 * CredentialStopException.INSTANCE unless there are exactly nine tokens, the first is "4", the
 * three numbers are non-negative and the reference is non-empty. belongsToSameIdentity groups
 * names by reference alone.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

final class EntrustV2ContainerName extends CapiContainerName {

    private int certTypeId;
    private int certDefnId;
    private int keyFlags;
    private String reference;

    /**
     * Example: buildId(3, 7, 1, "ref") returns "4|3|7|1|ref", which parses back to those values.
     * CapiKeyGenerator passes its key index as keyFlags.
     */
    static String buildId(int certTypeId, int certDefnId, int keyFlags, String keyId) {
        return "4|" + certTypeId + "|" + certDefnId + "|" + keyFlags + "|" + keyId;
    }

    EntrustV2ContainerName(String id) throws CredentialStopException {
        // With delimiters returned as tokens, the five values sit at positions 0, 2, 4, 6 and 8,
        // and each discarded nextToken call consumes a "|".
        StringTokenizer st = new StringTokenizer(id, "|", true);
        try {
            if (st.countTokens() != 9) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        // Only "4" is a valid version for this format.
        String version = st.nextToken();
        try {
            if (!version.equals("4")) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        try {
            st.nextToken();
            certTypeId = Integer.parseInt(st.nextToken());
            if (certTypeId < 0) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        } 
        try {
            st.nextToken();
            certDefnId = Integer.parseInt(st.nextToken());
            if (certDefnId < 0) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        } 
        try {
            st.nextToken();
            keyFlags = Integer.parseInt(st.nextToken());
            if (keyFlags < 0) {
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
        } catch (CredentialStopException cse) {
            throw cse;
        }
    }

    @Override
    public boolean belongsToSameIdentity(CapiContainerName id) {
        // Cert type, cert definition and key flags are not compared, so every container with the
        // same reference belongs to one identity.
        if (id instanceof EntrustV2ContainerName) {
            return reference.equals(((EntrustV2ContainerName) id).reference);
        }
        return false;
    }

    @Override
    CapiIdentity.Format getFormat() {
        return CapiIdentity.Format.ENTRUST_V2;
    }

    int getCertTypeId() {
        return certTypeId;
    }

    int getCertDefnId() {
        return certDefnId;
    }

    int getKeyFlags() {
        return keyFlags;
    }

    String getReference() {
        return reference;
    }
}
