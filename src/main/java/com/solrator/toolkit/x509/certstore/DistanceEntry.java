package com.solrator.toolkit.x509.certstore;

/**
 * DistanceEntry objects are stored in DistanceIndex objects. DistanceIndex objects maintain the
 * distance values to some goal node for a specified node. Each distance value to some goal is
 * stored in a DistanceEntry object
 * 
 */
class DistanceEntry
{
    /**
     * DistanceEntry ctor.
     * 
     * @param node
     *            the node the distance is for.
     * @param distance
     *            the distance.
     */
    DistanceEntry(CertNode node, int distance)
    {
        this.node = null;
        this.distance = 0;
        this.node = node;
        this.distance = distance;
    } // end of DistanceEntry()

    /**
     * @return the node the distance is for.
     */
    CertNode getNode()
    {
        return (node);
    }

    /**
     * @return the distance.
     */
    synchronized int getDistance()
    {
        return (distance);
    }

    /**
     * @param value
     *            the new distance.
     */
    synchronized void setDistance(int value)
    {
        // The accessors are synchronized, but DistanceIndex reads and writes the distance field
        // directly, bypassing that lock.
        distance = value;
    }

    /**
     * The node the distance is for.
     */
    CertNode node;

    /**
     * The distance value.
     */
    int distance;

} // end of DistanceEntry class bracket
