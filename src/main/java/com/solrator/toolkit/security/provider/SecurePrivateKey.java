package com.solrator.toolkit.security.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Key material is never exposed through getEncoded or Java serialization.
 */
public abstract class SecurePrivateKey implements EntrustPrivateKey {

    public SecurePrivateKey() {
        super();
    }

    // Prevent reading of key data
    @Override
    public final byte[] getEncoded() {
        // A null encoding blocks export of the key through the standard Key interface.
        return null;
    }

    // No encoding format is reported
    @Override
    public final synchronized String getFormat() {
        return null;
    }

    // Prevent serialization
    private final void writeObject(ObjectOutputStream oos) throws IOException {
        // Always throws, so any object graph holding this key cannot be serialized.
        throw new IOException(
                "Entrust SecurePrivateKey objects do not support serialization");
    }

    // Prevent deserialization
    private final void readObject(ObjectInputStream ois) throws IOException {
        throw new IOException(
                "Entrust SecurePrivateKey objects do not support serialization");
    }

    // Version ID used for serialized forms
    private static final long serialVersionUID = 0;
}
