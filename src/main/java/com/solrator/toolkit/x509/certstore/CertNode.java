package com.solrator.toolkit.x509.certstore;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the CertificateGraph: one certificate, the links to the nodes of its possible
 * issuers, and the nodes that link to it as their issuer.
 * 
 * @see CertificateGraph
 * @see Link
 */
class CertNode
{
    /**
     * Hands out the ids; DistanceIndex keys its entries by them.
     */
    private static int nextId = 0;

    /**
     * The certificate this node stands for.
     */
    X509Certificate certificate;

    /**
     * How many counted inserts hold this node; CertificateGraph removes a counted node only when
     * this drops to zero.
     */
    int referenceCount;

    /**
     * The unique id of this node.
     */
    Integer id;

    /**
     * Links to the nodes of the certificates that may have issued this one.
     */
    private List<Link> issuers = new ArrayList<Link>(2);

    /**
     * The nodes that hold a link to this node as their issuer.
     */
    private List<CertNode> subjects = new ArrayList<CertNode>(2);

    CertNode(X509Certificate certificate)
    {
        this.certificate = certificate;
        this.referenceCount = 0;
        synchronized (CertNode.class)
        {
            // nextId is shared by all nodes. The class lock keeps two threads from getting the
            // same id.
            this.id = Integer.valueOf(nextId++);
        }
    }

    /**
     * This locks the node itself, not the graph.
     */
    synchronized void incrementReferenceCount()
    {
        referenceCount++;
    }

    synchronized void decrementReferenceCount()
    {
        referenceCount--;
    }

    // The graph changes links only while it holds its own lock, so the methods below do not lock.

    /**
     * Links this node to the node of a possible issuer; a second link to the same node, or a link
     * to this node itself, is not added.
     */
    void addIssuer(CertNode issuer)
    {
        // A link to itself would make a node its own issuer, a loop of length one.
        if (issuer == null || issuer == this)
            return;
        // This is a linear scan, since a node usually has only a few issuers.
        for (Link link : issuers)
            if (link.target == issuer)
                return;
        issuers.add(new Link(this, issuer, 1));
        // Both sides are updated together so that subjects mirrors issuers. detach relies on this.
        issuer.subjects.add(this);
    }

    /**
     * Removes every link to and from this node, so that the graph keeps no edge to it.
     */
    void detach()
    {
        for (Link link : issuers)
            link.target.subjects.remove(this);
        issuers.clear();
        for (CertNode subject : subjects)
            for (int i = subject.issuers.size() - 1; i >= 0; i--)
                if (subject.issuers.get(i).target == this)
                    subject.issuers.remove(i);
        subjects.clear();
    }

    /**
     * A one-line description of a certificate for trace output: subject, issuer and serial
     * number.
     */
    static String describe(X509Certificate certificate)
    {
        if (certificate == null)
            return "null";
        return "subject '" + certificate.getSubjectDN() + "', issuer '" + certificate.getIssuerDN()
                + "', serial " + certificate.getSerialNumber();
    }
}
