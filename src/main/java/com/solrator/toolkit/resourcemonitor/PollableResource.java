package com.solrator.toolkit.resourcemonitor;

/**
 * The interface to all Resources that need to be monitored.  This interface
 * defines the {@link #checkStatus(Resource)} method that must be implemented.  The resource
 * status is returned as a {@link ResourceEvent}.
 */
public interface PollableResource {
    /**
     * Checks to see if all is well with the Resource.  If the status
     * if fine, this method should construct a {@link HeartbeatEvent}
     * and have the specified resource as a reference in the HeartbeatEvent.
     * @param resource The resource being monitored.  This parameter is NOT NULL.
     * @return A {@link ResourceEvent}.  This ResourceEvent cannot be NULL.  When no outlying
     *         conditions are found, this method should return a {@link HeartbeatEvent}.
     */
    public ResourceEvent checkStatus(Resource resource);
}
