package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

/**
 * ResourceEventHandler is an interface whose only role is to handle
 * ResourceEvents.
 *
 * <p>Example
 * <pre>
 * // The following class simply prints non-heartbeat events to System.out.
 * // The sleep time between polls is set to 5 seconds.
 * class MyEventHandler implements ResourceEventHandler {
 *     public void handleEvent(ResourceEvent ev) throws ResourceEventException {
 *         if ((ev instanceof HeartbeatEvent))
 *             return;  // we do nothing in case of a Heartbeat
 *         System.out.println(ev.getMessage() + " has occurred");
 *     }
 * }
 *
 * // create the resource to monitor its status
 * Resource r = new Resource(5, new MyPollableResource());
 *
 * // add an event handler to the Resource
 * r.addEventHandler(new MyEventHandler());
 *
 * // start monitoring (infinitely)
 * r.start();
 * </pre>
 * @see ResourceListener
 */
public interface ResourceEventHandler {

    /**
     * Handles a ResourceEvent.
     * @param ev The ResourceEvent to be handled.
     * @throws ResourceEventException Generated if the event handling fails.
     */
    public void handleEvent(ResourceEvent ev) throws ResourceEventException;
}
