package com.solrator.toolkit.resourcemonitor;

/**
 * HeartbeatEvent is a {@link ResourceEvent} which indicates to its
 * {@link ResourceListener}s that everything is fine with the resource
 * it was associated with.
 */
public class HeartbeatEvent extends ResourceEvent {

    /**
     * Constructs a HeartbeatEvent with the specified messsage, event type, and associated
     * resource.
     * @param message   The HeartbeatEvent's message that can be retrieved by the
     *                  {@link ResourceListener}s.
     * @param eventType The event type of this HeartbeatEvent.
     * @param resource  The Resource associated with this event
     */
    public HeartbeatEvent(String message, int eventType, Resource resource) {
        // The event type is passed through unchanged, so a heartbeat reaches listeners only if its
        // type is at least the Resource's event trigger.
        super(message, eventType, resource);
    }

}
