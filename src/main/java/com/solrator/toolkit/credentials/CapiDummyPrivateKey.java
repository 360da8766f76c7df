/*
 * Represents a CAPI private key known only by its provider info (container name, provider name and
 * provider type), with no open key handle. The algorithm name is inferred from the provider type.
 * Deleting the key reopens the provider with the delete flag to remove the whole key container.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import java.security.KeyException;

public class CapiDummyPrivateKey implements EntrustPrivateKey {
    
    /**
     * Transient, so it is left out if the key is serialized; delete treats null as nothing to do.
     */
    private transient CryptKeyProvInfo keyProvInfo;
    
    CapiDummyPrivateKey(CryptKeyProvInfo keyProvInfo) {
        this.keyProvInfo = keyProvInfo;
    }

    public CryptKeyProvInfo getCryptKeyProvInfo() {
        return this.keyProvInfo;
    }

    @Override
    public String getAlgorithm() {
        // Reads the provider type on each call, so keyProvInfo must be non-null here.
        ProviderType providerType = this.keyProvInfo.getProviderType();
        if (providerType == ProviderType.PROV_DH_SCHANNEL || providerType == ProviderType.PROV_DSS
                || providerType == ProviderType.PROV_DSS_DH) {
            return "DSA";
        }
        if (providerType == ProviderType.PROV_RSA_AES || providerType == ProviderType.PROV_RSA_FULL
                || providerType == ProviderType.PROV_RSA_SCHANNEL || providerType == ProviderType.PROV_RSA_SIG) {
            return "RSA";
        }
        // Any provider type outside the two groups above, such as one for another key family, ends
        // up here.
        return "Unknown";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }

    @Override
    public final void destroyCriticalData() {
        // nothing to destroy
    }

    @Override
    public final void delete() throws KeyException {
        // A key with no provider info has no container to delete, so this returns quietly.
        if (this.keyProvInfo == null) {
            return;
        }
        
        String containerName = this.keyProvInfo.getContainerName();
        
        try {
            // flag 16 (CRYPT_DELETEKEYSET) deletes the key container
            CryptProvider.getInstance(containerName, this.keyProvInfo.getProviderName(),
                    this.keyProvInfo.getProviderType(), 16);
            // This is a no-op here, since no handle is held.
            destroyCriticalData();
        } catch (Exception e) {
            // Any failure is wrapped with the container name so the caller can tell which
            // container was not removed.
            throw new KeyException("Failed while attempting to delete a key from MSCAPI (key container: " + containerName
                    + ")", e);
        }
    }

    @Override
    public final String getType() {
        return "CapiDummyPrivateKey";
    }
    
}
