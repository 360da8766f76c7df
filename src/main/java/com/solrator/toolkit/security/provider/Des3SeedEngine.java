package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.random.X9_31using3DES;

/**
 * Toolkit-specific SecureRandom implementation (see parent for details, but essentially just implements X9.31 method using 3DES).
 */
class Des3SeedEngine extends X9_31using3DES {

    /**
     * Our X917Random parent (outer class).
     */
    final X917Random outer;

    /**
     * Default constructor.
     */
    Des3SeedEngine(X917Random parent) {
        // Relies on the parent's no-argument constructor for its default seeding.
        super();
        // Keeps a reference to the owning X917Random so that it can reach its parent generator.
        outer = parent;
    }

    /**
     * Constructor with seed bytes.
     */
    Des3SeedEngine(X917Random parent, byte[] seed) {
        // The seed is passed on with the flag set to true; how that flag is used is defined by the
        // parent class.
        super(seed, true);
        outer = parent;
    }

    /**
     * Access to default setSeed method.
     */
    void setSeedBytes(byte[] seed) {
        // Gives a private path to the parent's seeding, separate from any overriding method.
        super.engineSetSeed(seed);
    }

    /**
     * Access to default nextBytes method.
     */
     void nextRandomBytes(byte[] bytes) {
         // Calls the parent's output step directly, so no override in this class is involved.
         super.engineNextBytes(bytes);
     }

     /**
      * Access to default generateSeed method.
      */
     byte[] generateSeedBytes(int numBytes) {
         // Returns fresh seed material from the parent's generator, numBytes bytes long.
         return super.engineGenerateSeed(numBytes);
     }

}
