package com.solrator.toolkit.x509.certstore;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A DistanceIndex object stores references to CertNodes and distance values to some goal
 * CertNode. The distance values are stored in DistanceEntry objects for easy updates.
 * 
 * @see CertNode
 * 
 */

class DistanceIndex
{

    /**
     * The node this index belongs to.
     */
    CertNode owner;

    /**
     * The smallest distance held in this index.
     */
    int minDistance;

    /**
     * The distance entries, keyed by node.
     */
    Hashtable entries;

    /**
     * Creates a new DistanceIndex object.
     * 
     * @param owner
     *            the node this index belongs to.
     */
    DistanceIndex(CertNode owner)
    {
        this.owner = null;
        // MAX_VALUE marks an empty index with no reachable goal.
        this.minDistance = Integer.MAX_VALUE;
        this.entries = null;
        this.owner = owner;
        entries = new Hashtable(11);
    } // end of DistanceIndex() constructor

    /**
     * Adds a distance for the given node, keeping the smaller one if an entry exists.
     * 
     * @param node
     *            the node the distance is for.
     * @param newDistance
     *            the distance.
     */
    void addDistance(CertNode node, int newDistance)
    {
        DistanceEntry theEntry = null;

        // Entries are keyed by the node's id, so two nodes sharing an id share one entry.
        if (null == (theEntry = (DistanceEntry) entries.get(node.id)))
        {
            theEntry = new DistanceEntry(node, newDistance);

            entries.put(node.id, theEntry);
        }
        else if (theEntry.distance > newDistance)
            theEntry.distance = newDistance;

        if (theEntry.distance < minDistance)
        {
            minDistance = theEntry.distance;
        }
    } // end of addDistance()

    /**
     * This method removes (or upgrades) a distance. A distance value is upgraded if the parameter
     * distance is greater than the current distance. A distance of -1 is used to indicate the
     * removal of the distance entry. If the changed entry held the minimum distance, the minimum
     * is recomputed.
     * 
     * @param theNode
     *            the node the distance is for.
     * @param distance
     *            the new distance, or -1 to remove the entry.
     */
    void removeDistance(CertNode theNode, int distance)
    {
        DistanceEntry theEntry = null;

        if (null == (theEntry = (DistanceEntry) entries.get(theNode.id)))
        {
            return;
        }

        // This records whether the entry held the minimum before any change, so the minimum is
        // rescanned only when it may have moved.
        boolean deleteMin = minDistance == theEntry.distance;

        if (distance == -1)
            entries.remove(theNode.id);
        else
        {
            // A distance no larger than the current one is ignored, so this method can only raise
            // or remove an entry.
            if (theEntry.distance >= distance)
                return;
            else
                theEntry.distance = distance;
        }

        if (deleteMin)
        {
            /* find new minimum */

            DistanceEntry entry = null;
            Enumeration elements = entries.elements();

            // When the index is empty after a removal, the minimum returns to MAX_VALUE.
            minDistance = Integer.MAX_VALUE;

            while (elements.hasMoreElements())
            {
                entry = (DistanceEntry) elements.nextElement();

                if (minDistance > entry.distance)
                {
                    minDistance = entry.distance;
                }
            }
        }
    } // end of removeDistance()

} // end of DistanceIndex class
