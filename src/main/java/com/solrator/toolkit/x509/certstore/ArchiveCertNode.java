package com.solrator.toolkit.x509.certstore;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

/**
 * A node in the list of archived certificates held by an ArchiveCertCache.
 */
class ArchiveCertNode
{
    private Name name;

    private X509Certificate[] certs;

    private ArchiveCertNode successor;

    /**
     * The cache this node belongs to.
     */
    final ArchiveCertCache cache;

    /**
     * Creates a new ArchiveCertNode object.
     * 
     * @param cache
     *            the cache this node belongs to.
     * @param name
     *            the name this node represents.
     * @param certs
     *            the certificates for the name.
     */
    public ArchiveCertNode(ArchiveCertCache cache, Name name, X509Certificate[] certs)
    {
        // The fields are nulled and then set, so the net effect is name and certs from the
        // arguments and no successor.
        super();
        this.cache = cache;
        this.name = null;
        this.certs = null;
        this.successor = null;
        this.name = name;
        this.certs = certs;
    }

    /**
     * Get the Principal name of this CertList.
     * 
     * @return Returns the Name that this object represents.
     */
    public Name getName()
    {
        return name;
    }

    /**
     * @return the certificates held by this node.
     */
    public X509Certificate[] getCerts()
    {
        return certs;
    }

    /**
     * Set the Principal name associated with this CertList.
     * 
     * @param name
     *            the Name for this object.
     */
    public void setName(Name name)
    {
        this.name = name;
    }

    /**
     * @param certs
     *            the certificates to hold.
     */
    public void setCerts(X509Certificate[] certs)
    {
        // The array is stored as given, not copied, so the caller and this node share it.
        this.certs = certs;
    }

    /**
     * @param successor
     *            the next node in the list.
     */
    public void setSuccessor(ArchiveCertNode successor)
    {
        this.successor = successor;
    }

    /**
     * @return the next node in the list.
     */
    public ArchiveCertNode next()
    {
        // Returns null at the end of the list.
        return this.successor;
    }

} // end of ArchiveCertNode class
