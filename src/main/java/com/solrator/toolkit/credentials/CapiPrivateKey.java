/*
 * Base for private keys held as open CAPI key handles, where the key material stays inside the
 * provider and is never exported. getInstance chooses the RSA or DSA subclass from the handle's
 * key algorithm. destroyCriticalData closes the handle and its provider, and then clears cryptKey
 * so that later calls do nothing. delete reopens the provider with the delete flag to remove the
 * container, then calls destroyCriticalData. Java serialization is refused in both directions.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeyAlgorithms;
import com.solrator.toolkit.capi.KeyExchangeAlgorithms;
import com.solrator.toolkit.capi.ProviderInfo;
import com.solrator.toolkit.capi.SignatureAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyException;

public abstract class CapiPrivateKey implements EntrustPrivateKey {
    
    private static final long serialVersionUID = 0L;
    
    /**
     * Set to null by destroyCriticalData; getCryptProvider dereferences it, so it must not be
     * called after the key is destroyed.
     */
    transient CryptKey cryptKey;
    
    public static CapiPrivateKey getInstance(CryptKey cryptKey) throws CapiException {
        KeyAlgorithms keyAlgID = cryptKey.getAlgorithm();
        // Both the signature and key-exchange RSA algorithm IDs map to the same RSA key class.
        if (keyAlgID == SignatureAlgorithms.CALG_RSA_SIGN || keyAlgID == KeyExchangeAlgorithms.CALG_RSA_KEYX) {
            return new CapiRsaPrivateKey(cryptKey);
        }

        // DSS signing and the DH algorithm listed here both yield the DSA key class.
        if (keyAlgID == SignatureAlgorithms.CALG_DSS_SIGN || keyAlgID == KeyExchangeAlgorithms.CALG_DH_SF) {
            return new CapiDsaPrivateKey(cryptKey);
        }
        
        // Any other algorithm is rejected rather than wrapped in a generic key.
        throw new CapiException("The given key type has key algorithm " + keyAlgID
                + " which has no associated private key type");
    }
    
    CapiPrivateKey(CryptKey cryptKey) {
        this.cryptKey = cryptKey;
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    /*
     * Closes the CAPI key handle and its provider.
     */
    @Override
    public final void destroyCriticalData() {
        if (this.cryptKey == null) {
            return;
        }
        
        // The provider is fetched first because the key reference is dropped before the provider
        // is closed.
        CryptProvider cryptProvider = this.cryptKey.getCryptProvider();
        
        try {
            this.cryptKey.close();
            // Clearing the reference makes a repeat call, or a later delete, return at the guard
            // above.
            this.cryptKey = null;
            if (cryptProvider != null) {
                cryptProvider.close();
            }
        } catch (SecurityException e) {
            throw e;
        }
    }

    /*
     * Deletes the key container from MSCAPI and destroys the cryptKey.
     */
    @Override
    public final void delete() throws KeyException {
        if (this.cryptKey == null) {
            return;
        }
        
        CryptProvider cryptProvider = this.cryptKey.getCryptProvider();
        // Without a provider there is no container name to delete.
        if (cryptProvider == null) {
            return;
        }
        
        // The container name and provider info are read while the handle is still open, because
        // destroyCriticalData discards it.
        String containerName = cryptProvider.getContainerName();
        ProviderInfo providerInfo = cryptProvider.getProviderInfo();
        
        try {
            // flag 16 (CRYPT_DELETEKEYSET) deletes the key container
            CryptProvider.getInstance(containerName, providerInfo.getProviderName(),
                    providerInfo.getProviderType(), 16);
            // The handle and provider are closed only after the container has been removed.
            destroyCriticalData();
        } catch (Exception e) {
            throw new KeyException("Failed while attempting to delete a key from MSCAPI (key container: " + containerName
                    + ")", e);
        }
    }

    @Override
    public final String getType() {
        return "CapiPrivateKey";
    }

    public CryptKey getCryptKey() {
        return this.cryptKey;
    }

    public CryptProvider getCryptProvider() {
        return this.cryptKey.getCryptProvider();
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream s) throws IOException {
        // The key exists only as a live CAPI handle, so writing it out is blocked outright.
        throw new SecurityException("CAPI private keys cannot be serialized");
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        throw new SecurityException("CAPI private keys cannot be de-serialized");
    }
    
}
