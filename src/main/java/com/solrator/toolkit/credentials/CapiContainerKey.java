/*
 * Identifies a CryptoAPI key container by its container name and provider name, taken either from
 * a CapiPrivateKey's provider or from a CryptKeyProvInfo. equals and hashCode cover exactly these
 * two names and treat null as a value of its own. Keys built from different sources therefore
 * match when their names match, and the class works as a hash-map or set key. describe renders the
 * pair for messages.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;

/**
 * A container is identified by the capi container name and the capi provider name.
 */
class CapiContainerKey {

    private String containerName;

    private String providerName;

    /**
     * The key's provider and that provider's info must be non-null, or a NullPointerException is
     * thrown here.
     */
    CapiContainerKey(CapiPrivateKey key) {
        CryptProvider cp = key.getCryptProvider();
        this.containerName = cp.getContainerName();
        this.providerName = cp.getProviderInfo().getProviderName();
    }

    CapiContainerKey(CryptKeyProvInfo keyProvInfo) {
        this.containerName = keyProvInfo.getContainerName();
        this.providerName = keyProvInfo.getProviderName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CapiContainerKey)) {
            return false;
        }
        CapiContainerKey other = (CapiContainerKey) obj;
        if (this.containerName == null) {
            if (other.containerName != null) {
                return false;
            }
        } else {
            if (!this.containerName.equals(other.containerName)) {
                return false;
            }
        }
        if (this.providerName == null) {
            if (other.providerName != null) {
                return false;
            }
        } else {
            if (!this.providerName.equals(other.providerName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With both names null the hash goes 31 * 7 = 217, then 31 * 217 = 6727.
        hash = 31 * hash + (this.containerName == null ? 0 : this.containerName.hashCode());
        hash = 31 * hash + (this.providerName == null ? 0 : this.providerName.hashCode());
        return hash;
    }

    String describe() {
        // A null name prints bare as null while a real name is quoted, so a null name and the text
        // "null" stay distinguishable, e.g. null versus 'null'.
        return "Container Name: " + (this.containerName == null ? "null" : "'" + this.containerName + "'") + ", Provider Name: " + (this.providerName == null ? "null" : "'" + this.providerName + "'");
    }
}
