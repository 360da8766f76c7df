package com.solrator.toolkit.security.crypto.random;

class TestEntropySource implements EntropySource {
    private boolean entropyRequested;
    private boolean entropyFailing;
    TestEntropySource(DRBGusingSHA512 drbg) {
        this.drbg = drbg;
        entropyRequested = false;
        entropyFailing = false;
    }
    @Override
    public byte[] getEntropy(int bits) throws SecurityException {
        /**
         * This is an insecure implementation of an entropy source, used simply for testing
         * The entropy source will return "bits" bits of zeroes, as long as entropyFailing is false.
         *
         **/
        entropyRequested = true;
        // setEntropyFailing lets tests drive the failure path; the request is still recorded
        // before any throw.
        if (entropyFailing) {
            throw new SecurityException("The DRBG could not generate any entropy");
        } else {
            // Rounds up to whole bytes, so 12 bits gives (12+7)>>>3 = 2 bytes, all zero.
            return new byte[((bits + 7) >>> 3)];		// 0 padded to make correct number of bytes
        }
    }
    boolean getEntropyRequested() {
        return entropyRequested;
    }
    void setEntropyRequested(boolean b) {
        entropyRequested = b;
    }
    void setEntropyFailing(boolean b) {
        entropyFailing = b;
    }
    final DRBGusingSHA512 drbg;
}
