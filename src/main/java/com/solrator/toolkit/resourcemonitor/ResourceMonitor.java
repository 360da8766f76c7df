package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;

/**
 * ResourceMonitor is the bridge between the Resource class and its
 * ResourceEvent Notifications.  The Resource is the object to be polled
 * at regular intervals to determine the status.  A registered ResourceMonitor
 * subscribes to the Resource's ResourceEvent and receives notification when the
 * Resource notifies of a status change.  Because ResourceMonitor acts as a
 * {@link ResourceListener}, a user
 * can add individual {@link Resource}s and start the ResourceMonitor itself.
 *
 * <p>ResourceMonitor can start and stop multiple Resources at the same time.
 * A {@link Resource} can also be started on its own.</p>
 *
 * <pre>
 * // first implement a PollableResource (example will print a message):
 * class PrintMessageThread implements PollableResource {
 *     public ResourceEvent checkStatus(Resource resource) {
 *         return new HeartbeatEvent("Hello World!", ResourceEvent.OKAY, resource);
 *     }
 * }
 *
 * // define the resource's polling period (30 secs)
 * Resource r = new Resource(30, new PrintMessageThread());
 *
 * // create a ResourceMonitor
 * ResourceMonitor rm = new ResourceMonitor();
 *
 * // add the Resource to the ResourceMonitor
 * rm.addResource(r);
 *
 * // start all monitoring
 * rm.start();
 * </pre>
 * @see Resource
 * @see PollableResource
 * @see ResourceEvent
 * @see ResourceListener
 */
public class ResourceMonitor extends ResourceEventProcessor {
    /**
     * One trace log shared by every ResourceMonitor instance.
     */
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.resourcemonitor.ResourceMonitor", "ResourceMonitor");

    private ArrayList resources;
    private boolean started = false;

    /**
     * Adds the specified Resource to this ResourceMonitor.  Calling this
     * method also causes this ResourceMonitor to be registered as a
     * {@link ResourceListener} of the specified {@link Resource}.
     * @param resource The Resource to be added to the ResourceMonitor.
     */
    public void addResource(Resource resource){
        log.trace("ResourceMonitor(): addPolledResource() - adding Resource");

        // A null Resource is ignored without any error.
        if ( resource != null ) {
            if (resources == null)
                resources = new ArrayList();

            // Duplicates are detected with equals(); a repeat add neither re-adds the Resource nor
            // registers this monitor twice.
            if (resources.contains(resource))
                log.trace("ResourceMonitor(): addResource() - The Resource is already contained in this Monitor");
            else {
                resources.add(resource);
                // Registers this monitor as a listener so the Resource's qualifying events are
                // delivered to it.
                resource.addResourceListener(this);
            }
        }
    }

    /**
     * Removes the specified Resource from this ResourceMonitor
     * if the Resource was previously added into this monitor.
     * @param resource The Resource to be removed.
     */
    public void removeResource(Resource resource){
        log.trace("ResourceMonitor(): removeResource() - removing Resource");

        // Removing a Resource only unregisters it. Its timer keeps running if it was started.
        if ( resource != null && resources != null && resources.contains(resource)) {
            resources.remove(resource);
            // Keeps the listener list in step with the resources list.
            resource.removeResourceListener(this);
        }
    }

    /**
     * Retrieves a list of polled resources associated with this
     * ResourceMonitor.
     * @return A list of Resources objects that implement the
     *         {@link PollableResource} interface.
     */
    public ArrayList getRegisteredResources() {
        return resources;
    }

    //--------------------------------------------------------------------------
    /**
     * Starts all the various polled resources threads directly managed by this
     * ResourceMonitor.  If there is no polled resource associated with this
     * monitor, a warning is output to the tracing log.
     */
    public void start() {
        log.trace("ResourceMonitor(): ResourceMonitor: start() - starting to monitor each Resource");

        // Any Resource that is already running is restarted by its own start(), which cancels and
        // replaces its timer.
        started = true;

        // we start poll each polled resources thread
        if (resources!=null)
            for (int i=0; i<resources.size(); i++){ // start all timers
                ((Resource)resources.get(i)).start();
            }
        else
            log.trace("ResourceMonitor(): start() - No PolledResources have been added into this ResourceMonitor.  Make sure at least one Resource has been added to the ResourceMonitor by using the addPolledResource() method or use the Resource.start() method.");
    }

    /**
     * Stops the polling of resources of any Resource associated with this ResourceMonitor.
     */
    public void stop() {
        log.trace("ResourceMonitor(): stop() - Stopping registered Resources");

        // Resources stay registered after stopping, so a later start() polls them again.
        started = false;

        if (resources!=null)
            for (int i=0;i<resources.size();i++)
                ((Resource)resources.get(i)).stop();
    }

    /**
     * Checks whether ResourceMonitor has already been started.
     * @return true is the ResourceMonitor has been started, false otherwise.
     */
    public boolean isStarted() {
        return started;
    }

}
