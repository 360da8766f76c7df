package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.random.X9_31usingAES256;

/**
 * Toolkit-specific SecureRandom implementation (see parent for details, but essentially just implements X9.31 method using AES).
 */
class AesSeedEngine extends X9_31usingAES256 {

    /**
     * Our AnsiRandom parent (outer class).
     */
    final AnsiRandom outer;

    /**
     * Default constructor.
     */
    AesSeedEngine(AnsiRandom parent) {
        // Relies on the parent's no-argument constructor for its default seeding.
        super();
        // Keeps a reference to the owning AnsiRandom so that it can reach its parent generator.
        outer = parent;
    }

    /**
     * Access to default setSeed method.
     */
    void setSeedBytes(byte[] bytes) {
        // Calls the parent's seeding directly, so no override in this class is involved.
        super.engineSetSeed(bytes);
    }

    /**
     * Access to default nextBytes method.
     */
    void nextRandomBytes(byte[] bytes) {
        super.engineNextBytes(bytes);
    }

    /**
     * Access to default generateSeed method.
     */
     byte[] generateSeedBytes(int numBytes) {
         // Returns seed material from the parent's generator, numBytes bytes long.
         return super.engineGenerateSeed(numBytes);
     }

}
