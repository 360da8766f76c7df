package com.solrator.toolkit.resourcemonitor;

/**
 * This base class is merely used to contain values, that are later used by an
 * event handler (which is a {@link com.solrator.toolkit.resourcemonitor.ResourceEventHandler ResourceEventHandler}).
 * Event handling is performed through
 * {@link com.solrator.toolkit.resourcemonitor.ResourceEventHandler ResourceEventHandler}s.
 */
public class ResourceEvent {
    /**
     * Left null and 0 (OKAY) only until the constructor assigns them.
     */
    String message = null;
    /**
     * Listeners compare this value with Resource's event trigger using >=, so higher values mean
     * more severe.
     */
    int    eventType = 0;
    private Resource resource;

    /**
     * This implies that everything is fine.
     */
    public static final int OKAY = 0;

    /**
     * This implies that some non-critical exception came up,
     * like a database is not completely consistent.
     */
    public static final int WARNING = 100;

    /**
     * This implies that something else is more important,
     * like an administration program is running.
     */
    public static final int BUSY = 200;

    /**
     * This implies that something very wrong just happened.
     * This could be anything as hardware crash, etc.
     */
    public static final int FAILURE = 300;



    /**
     * Constructs the ResourceEvent with the specified messsage, event type, and associated
     * resource.
     * @param message   The ResourceEvent's message that can be retrieved by the
     *                  {@link ResourceListener}s.
     * @param eventType The event type of this ResourceEvent.
     * @param resource The resource associated with this ResourceEvent.
     */
    public ResourceEvent(String message, int eventType, Resource resource) {
        this.resource = resource;
        this.message = message;
        this.eventType = eventType;
    }

    /**
     * Retrieves the message associated with this ResourceEvent.
     * @return The message associated with this ResourceEvent.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Retrieves the ResourceEvent type.
     * This is one of the class level variables (ex. OKAY, WARNING, etc.)
     * @return The ResourceEvent type returned.
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Retrieves the resource associated with this ResourceEvent.
     * @return The Resource associated with this ResourceEvent.
     */
    public Resource getResource() {
        return this.resource;
    }
}
