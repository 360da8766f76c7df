package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

/**
 * ResourceListener is an interface that handles
 * ResourceEvent notifications.
 * @see ResourceEventHandler
 *
 * <p>Example
 * <pre>
 * // The following class simply prints notifications to System.out.
 * // The sleep time between polls is set to 5 seconds.
 * class MyResourceListener implements ResourceListener {
 *     public void Notification(ResourceEvent ev) throws ResourceEventException {
 *         if (ev instanceof HeartbeatEvent)
 *             return;  // we do nothing in case of a Heartbeat
 *         System.out.println(ev.getMessage() + " has occurred");
 *     }
 * }
 *
 * // create the resource to monitor its status
 * Resource r = new Resource(5, new MyPollableResource());
 *
 * // add a listener to the Resource
 * r.addResourceListener(new MyResourceListener());
 *
 * // start monitoring (infinitely)
 * r.start();
 * </pre>
 */
public interface ResourceListener {

    /**
     * Handles a ResourceEvent notification.
     * @param ev The ResourceEvent to be handled.
     * @throws ResourceEventException Generated if something goes
     *                                wrong during the notification handling.
     */
    public void Notification(ResourceEvent ev) throws ResourceEventException;
}
