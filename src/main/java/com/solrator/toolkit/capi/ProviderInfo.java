/*
 * Holds a provider's name and type. Only this package can create an empty instance and fill it
 * through the package-private setters, while other code gets read access and a copy constructor.
 */
package com.solrator.toolkit.capi;

public class ProviderInfo {

    private String      providerName = null;
    private ProviderType providerType = null;

    ProviderInfo() {

    }

    /**
     * Copies both references, so the copy shares the same ProviderType instance.
     */
    public ProviderInfo(final ProviderInfo info) {
        providerName = info.providerName;
        providerType = info.providerType;
    }

    public String getProviderName() {
        return providerName;
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    void setProviderName(final String name) {
        providerName = name;
    }

    void setProviderType(final ProviderType type) {
        providerType = type;
    }

}
