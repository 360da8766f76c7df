package com.solrator.toolkit.security.fips;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * A deterministic random bit source built from a seed: the same seed gives the same bytes.
 * <p>
 * The state is a 32-byte value V = SHA-256(seed). Output comes in blocks SHA-256(V || 0x00 ||
 * counter), counter a 4-byte big-endian number; after each request V becomes SHA-256(V || 0x01),
 * so earlier output cannot be recomputed from the state. More seed is mixed in as
 * V = SHA-256(V || 0x02 || seed).
 */
final class SeededEntropySource extends SecureRandomSpi {

    private static final long serialVersionUID = 0L;

    private byte[] state;
    private int counter;

    /**
     * @param seed the seed; the caller's array is not kept
     */
    SeededEntropySource(byte[] seed) {
        // The seed is only hashed, never stored, so the state always holds exactly 32 bytes
        // whatever the seed length.
        this.state = sha256().digest(seed);
    }

    protected synchronized void engineSetSeed(byte[] seed) {
        MessageDigest md = sha256();
        md.update(this.state);
        // The byte 2 keeps reseeding inputs apart from output blocks (0) and the state step (1),
        // so no hash input of one kind can equal one of another.
        md.update((byte) 2);
        md.update(seed);
        replaceState(md.digest());
    }

    protected synchronized void engineNextBytes(byte[] bytes) {
        MessageDigest md = sha256();
        // One block per 32 bytes, the last one cut short. For example, 70 bytes use counters c,
        // c+1 and c+2 and copy 32 + 32 + 6 bytes.
        for (int done = 0; done < bytes.length; done += 32) {
            md.update(this.state);
            md.update((byte) 0);
            md.update((byte) (this.counter >>> 24));
            md.update((byte) (this.counter >>> 16));
            md.update((byte) (this.counter >>> 8));
            md.update((byte) this.counter);
            // The counter runs on across requests and reseeding. It is never reset.
            this.counter++;
            // digest() also resets md, so the same instance hashes the next block and the state
            // step.
            byte[] block = md.digest();
            System.arraycopy(block, 0, bytes, done, Math.min(32, bytes.length - done));
            Arrays.fill(block, (byte) 0);
        }
        // This step runs even for an empty request, so every call changes V.
        md.update(this.state);
        md.update((byte) 1);
        replaceState(md.digest());
    }

    protected byte[] engineGenerateSeed(int numBytes) {
        byte[] seed = new byte[numBytes];
        // Seed bytes come from the same deterministic stream and advance it as nextBytes does.
        engineNextBytes(seed);
        return seed;
    }

    private void replaceState(byte[] next) {
        // The old state is zeroed before it is dropped.
        Arrays.fill(this.state, (byte) 0);
        this.state = next;
    }

    /**
     * Each call gets a new instance, so no digest object is shared between calls.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform implements SHA-256
            throw new IllegalStateException(e);
        }
    }
}
