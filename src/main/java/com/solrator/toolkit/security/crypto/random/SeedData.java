/*
 * Bundles the inputs for seeding one DRBGusingSHA512: a prediction-resistance flag, a timestamp,
 * and entropy and personalization bytes copied into fresh 111-byte buffers.
 */
package com.solrator.toolkit.security.crypto.random;

class SeedData {
    boolean predictionResistance;
    long timestamp;
    byte[] entropy;
    byte[] personalization;

    SeedData(DRBGusingSHA512 drbg, boolean isPredictionResistance, long time, byte[] aEntropy, byte[] personalizationString) {
        this.drbg = drbg;
        predictionResistance = isPredictionResistance;
        timestamp = time;
        entropy = new byte[111];
        // Copies only when lengthOf reports a positive length, otherwise the buffer stays all
        // zero; input over 111 bytes makes arraycopy throw IndexOutOfBoundsException.
        if (DRBGusingSHA512.lengthOf(aEntropy) > 0) {
            System.arraycopy(aEntropy, 0, entropy, 0, aEntropy.length);
        }
        personalization = new byte[111];
        if (DRBGusingSHA512.lengthOf(personalizationString) > 0) {
            System.arraycopy(personalizationString, 0, personalization, 0, personalizationString.length);
        }
    }

    final DRBGusingSHA512 drbg;
}
