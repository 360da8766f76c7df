/*
 * Enumerates three proof kinds whose toString returns a readable label, such as Proof of RA,
 * instead of the constant name.
 */
package com.solrator.toolkit.credentials;

enum ProofType {
    MESSAGE_PROTECTION("Message Protection"),
    PROOF_OF_POSSESSION("Proof of possession"),
    PROOF_OF_RA("Proof of RA");

    private String displayName;

    private ProofType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
