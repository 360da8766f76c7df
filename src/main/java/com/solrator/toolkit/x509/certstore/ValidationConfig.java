package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.LinkedList;

/**
 * This class is used to represent options and behaviors regarding cert path validation.
 * 
 * @see CertificateStore
 * 
 */
public class ValidationConfig
{

    /**
     * Stays null when the constructor gets null stores, which getCertificateStores, equals and
     * hashCode each handle.
     */
    LinkedList<CertificateStore> certificateStores;

    private boolean allowAIAExtensionFollowing = true;

    private boolean allowSIAExtensionFollowing = true;

    static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.x509.certstore.ValidationConfig", "ValidationConfig");

    /**
     * Constructor.
     * 
     * @param stores
     *            CertificateStore[] containing the a list of the Certficate Stores to be used
     * 
     * @param allowAIAExtensionFollowing
     *            indicates whether the AIA will be followed.
     * 
     * @param allowSIAExtensionFollowing
     *            indicates whether the SIA will be followed.
     * 
     */
    public ValidationConfig(CertificateStore[] stores, boolean allowAIAExtensionFollowing,
            boolean allowSIAExtensionFollowing)
    {
        if (stores != null)
        {
            certificateStores = new LinkedList<CertificateStore>();

            // Duplicates are dropped by equals while the first order is kept, for example [A, B,
            // A] becomes [A, B].
            for (int i = 0; i < stores.length; i++)
                if (!certificateStores.contains(stores[i]))
                    certificateStores.add(stores[i]);

        }

        this.allowAIAExtensionFollowing = allowAIAExtensionFollowing;
        this.allowSIAExtensionFollowing = allowSIAExtensionFollowing;
    }

    /**
     * Gets a list of the CertificateStores in this object.
     * 
     * @return CertificateStore[] containing the Certificate stores this object holds.
     */
    public CertificateStore[] getCertificateStores()
    {
        // Returns a new array each call, so callers changing it do not touch this configuration.
        if (certificateStores != null)
            return certificateStores
                    .toArray(new CertificateStore[certificateStores.size()]);
        else
            return null;
    }

    /**
     * Returns a boolean whether AIA extension following is allowed.
     * 
     * @return boolean indicating if the AIA extension following is allowed.
     */
    public boolean getAllowAIAExtensionFollowing()
    {
        return allowAIAExtensionFollowing;
    }

    /**
     * Returns a boolean whether SIA extension following is allowed.
     * 
     * @return boolean indicating if the SIA extension following is allowed.
     */
    public boolean getAllowSIAExtensionFollowing()
    {
        return allowSIAExtensionFollowing;
    }

    /**
     * Two configurations are equal when their flags match and their stores are of the same
     * classes in the same order.
     * 
     * @param other
     *            the object to compare with.
     * 
     * @return true if the objects are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == this)
            return true;

        if (other == null || other.getClass() != this.getClass())
            return false;

        ValidationConfig v = (ValidationConfig) other;

        if (v.allowAIAExtensionFollowing != this.allowAIAExtensionFollowing)
            return false;

        if (v.allowSIAExtensionFollowing != this.allowSIAExtensionFollowing)
            return false;

        LinkedList stores = v.certificateStores;
        LinkedList certStores = this.certificateStores;

        if (stores == null && certStores != null)
            return false;

        if (stores != null && certStores == null)
            return false;

        if (stores != null && certStores != null)
        {
            if (stores.size() != certStores.size())
                return false;

            // Stores are compared by class name only, so two stores of the same class with
            // different settings count as equal.
            for (int i = 0; i < stores.size(); i++)
                if (!((CertificateStore) stores.get(i)).getClass().getName()
                        .equals(((CertificateStore) certStores.get(i)).getClass().getName()))
                    return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 11;

        // A true flag adds 0 and a false flag adds 1.
        hash = 31 * hash + (this.allowAIAExtensionFollowing == true ? 0 : 1);
        hash = 31 * hash + (this.allowSIAExtensionFollowing == true ? 0 : 1);
        // This uses the stores' own hashCode, while equals compares only class names, so equal
        // configurations can hash differently.
        hash = 31 * hash + ((this.certificateStores == null) ? 0 : certificateStores.hashCode());

        return hash;
    }

} // end of ValidationConfig.java
