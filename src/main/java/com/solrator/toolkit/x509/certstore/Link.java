package com.solrator.toolkit.x509.certstore;

/**
 * A Link connects its owner CertNode to a target CertNode with a weight. Each link has an
 * enabled attribute to indicate its state.
 * 
 */

class Link
{

    /**
     * The node this link points to.
     */
    CertNode target;

    /**
     * The edge weight of this link object.
     */
    int weight;

    /**
     * Whether this link is enabled.
     */
    boolean enabled;

    /**
     * Default constructor.
     * 
     * @param owner
     *            the node owning this link.
     * @param target
     *            the node this link points to.
     * @param weight
     *            is the edge weight of this link object.
     */
    Link(CertNode owner, CertNode target, int weight)
    {
        this.outer = owner;
        this.target = null;
        this.weight = 0;
        this.enabled = true;
        this.target = target;
        this.weight = weight;
    } // end of Link() constructor

    /**
     * Constructs a copy of the given Link for the given owner.
     * 
     * @param owner
     *            the node owning the new link.
     * @param source
     *            the link to copy.
     */
    Link(CertNode owner, Link source)
    {
        this.outer = owner;
        this.target = null;
        this.weight = 0;
        this.enabled = true;
        this.target = source.target;
        this.weight = source.weight;
        // The copy takes the source's target, weight and enabled state, but the owner passed in,
        // not the source's owner.
        this.enabled = source.enabled;
    } // end of Link() copy constructor

    /**
     * The node owning this link.
     */
    final CertNode outer;

} // end of Link class bracket
