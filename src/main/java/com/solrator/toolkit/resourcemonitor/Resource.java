package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The Resource class repesents the entity that is being monitored.  The
 * Resource can be any object that implements the {@link PollableResource} interface.
 * The Resource class is associated with a user-defined class that implements the
 * {@link PollableResource} interface.  The actual implementation of that interface's
 * checkStatus() method determines the character of the polling.
 *
 * <p> This class' sole purpose is that it periodically polls the status of a
 * user-defined class, specified through the {@link PollableResource} interface.  Each
 * sleep time is specified by the polling interval, which is also the time between
 * such successive polling operations.  Multiple instances of this class can be
 * started independently.
 *
 * <p> There are two ways to determine the state of a user-defined {@link Resource},
 * the {@link PollableResource}.  The first method is to invoke the {@link #start()} method.
 * For example:
 *
 * <pre>
 * Resource r = new Resource(5, new FileResource("test.txt"));
 *
 * // add the ResourceOutputHandler as an EventHandler
 * r.addEventHandler(new ResourceOutputHandler(System.out));
 *
 * // start the resource, the polling interval is 5 seconds
 * r.start();
 * </pre>
 *
 * <p> The second method is to use the {@link ResourceMonitor}.  The ResourceMonitor
 * allows you to put multiple Resources to be monitored at once.  For example:
 *
 * <pre>
 * ResourceMonitor rm = new ResourceMonitor();
 *
 * // start checking the batch file every 10 seconds
 * rm.addResource(new Resource(10, new FileResource("test.txt")));
 *
 * // start the ResourceMonitor
 * rm.start();
 * </pre>
 * @see PollableResource
 * @see ResourceEvent
 * @see ResourceListener
 * @see ResourceMonitor
 */
public class Resource {
    /**
     * One trace log shared by every Resource instance; PollTask also writes through it.
     */
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.resourcemonitor.Resource", "Resource");

    /**
     * The thread which actually runs each Resource
     */
    private Timer pollTimer;
    /**
     * Placeholder only: the constructor always replaces it with a clamped value.
     */
    private int pollingInterval = 300;

    /**
     * Converts the seconds-based interval to the milliseconds that java.util.Timer expects.
     */
    private static final int MILLIS_PER_SECOND = 1000;

    // min & max polling intervals (see javadoc for setPollingInterval)
    private static final int MIN_POLLING_INTERVAL = 1;
    /**
     * 604800 seconds is seven days. Times 1000 that gives 604,800,000 ms, which still fits in an
     * int, so the millisecond product in start() cannot overflow.
     */
    private static final int MAX_POLLING_INTERVAL = (60*60*24*7);

    PollableResource pollable;  // Resource to monitor
    /**
     * Handed by PollTask to checkStatus so the PollableResource can attach this Resource to the
     * event it builds.
     */
    Resource selfRef = this;
    /**
     * Created on the first addResourceListener call and null until then; the getter exposes this
     * same list.
     */
    public ArrayList m_ResourceListener;
    private boolean started = false;
    public ArrayList m_handler;
    /**
     * Default WARNING (100) keeps OKAY (0) heartbeats from reaching listeners unless the trigger
     * is lowered.
     */
    int eventTrigger = ResourceEvent.WARNING;

    /**
     * Constructs a Resource to monitor an object that implements the {@link PollableResource} interface.
     * The polling interval value defines the sleep time between successive
     * polling executions.
     * @param secs      The time to wait for a status poll.
     * @param pollable  The object that the Resource monitors through a the {@link PollableResource} interface.
     */
    public Resource(int secs, PollableResource pollable) {
        // Clamps the value. For example, 0 or a negative becomes 1 second and 1,000,000 becomes
        // 604800.
        setPollingInterval(secs);
        this.pollable = pollable;
    }

    /**
     * Retrieves the PollableResource associated with this Resource.
     * @return The PollableResource associated with this Resource.
     */
    public PollableResource getResource() {
        return pollable;
    }

    /**
     * Sets the polling interval value.  By default, this value is set
     * to 300 seconds (5 minutes).  The minimum time is 1 second and the maximum
     * is 604800 seconds (7 days); values outside this range are clamped to it.
     * The time specified is the time between polling operations.
     * @param sec   The time to wait (in seconds) for the next poll to be executed.
     */
    public void setPollingInterval(int sec) {
        // Assign first, then clamp. Only one bound can apply, since MIN is less than MAX.
        pollingInterval = sec;
        if (sec<MIN_POLLING_INTERVAL)
            pollingInterval = MIN_POLLING_INTERVAL;
        if (sec>MAX_POLLING_INTERVAL)
            pollingInterval = MAX_POLLING_INTERVAL;
    }

    /**
     * Retrieves the polling interval.
     * @return The time (in seconds) to execute a poll of the Resource
     */
    public int getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Adds a {@link ResourceListener} to the Resource.  All polled
     * {@link ResourceEvent}s whose type reaches the event trigger are sent to this
     * {@link ResourceListener}.
     * @param l A ResourceListener to be notified of ResourceEvents.
     */
    public void addResourceListener( ResourceListener l ){
        log.trace("addResourceListener() - adding listener to Resource");

        // Lazy creation: a Resource that never gets a listener keeps a null list.
        if ( m_ResourceListener == null )
            m_ResourceListener = new ArrayList();

        // Duplicates are found with equals(), so the same listener is notified at most once per
        // event.
        if ( m_ResourceListener.contains(l) )
            log.trace("addResourceListener() - The listener is already contained in this Resource.  It will not be added again.");
        else
            m_ResourceListener.add(l);
    }

    /**
     * Removes a specified ResourceListener from the list of listeners of this Resource.
     *
     * @param l The ResourceListener to remove
     */
    public void removeResourceListener( ResourceListener l){
        log.trace("removeResourceListener() - removing listener from Resource");

        m_ResourceListener.remove(l);
    }

    /**
     * Retrieves a list of the registered ResourceListeners.
     * @return A list of {@link ResourceListener}s.
     */
    public ArrayList getResourceListener() {
        return m_ResourceListener;
    }

    /**
     * Checks if this Resource has already been started.
     * @return true is the Resource has been started, false otherwise.
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Sends a notification to the ResourceListener that was registered.
     * @param ev The ResourceEvent that needs to be notified to the listeners.
     * @throws ResourceEventException Thrown when an Exception occurs when notifying a ResourceListener.  This Exception is not
     *                                handled, thus it is thrown.
     */
    public void sendNotification(ResourceEvent ev) throws ResourceEventException{
        // With no listeners registered this does nothing and raises no error.
        if (m_ResourceListener != null)
            try {
                int i;
                // Delivery follows registration order. The first listener that throws ends the
                // loop, and later listeners miss that event.
                for(i=0; i<m_ResourceListener.size(); i++)
                    ( (ResourceListener)m_ResourceListener.get(i) ).Notification(ev);
            } catch (ResourceEventException nfe) {
                throw nfe;
            }
    }

    /**
     * Adds a ResourceEventHandler to the list of ResourceEventHandlers of this Resource.
     * @param h The ResourceEventHandler to add to the list of ResourceEventHandlers in this Resource.
     */
    public void addEventHandler( ResourceEventHandler h ){
        log.trace("addEventHandler() - adding eventHandler to Resource");

        if ( m_handler == null )
            m_handler = new ArrayList();

        if ( m_handler.contains(h) )
            log.trace("addEventHandler() - The handler is already contained in this Resource.  It will not be added again.");
        else
            m_handler.add(h);
    }

    /**
     * Removes a specified ResourceEventHandler from the list of ResourceEventHandlers of this Resource.
     *
     * @param h The ResourceEventHandler to remove
     */
    public void removeEventHandler( ResourceEventHandler h){
        log.trace("removeEventHandler() - removing handler from Resource");

        m_handler.remove(h);
    }

    /**
     * Retrieves a list of the registered ResourceEventHandlers.
     * @return A list of {@link ResourceEventHandler}s.
     */
    public ArrayList getEventHandler() {
        return m_handler;
    }

    /**
     * Sets the event trigger.  The event trigger indicates what level must
     * be reached in order for the Resource to notify its ResourceListeners.  If this
     * value is not set, by default it is set to ResourceEvent.WARNING.  Negative
     * values are ignored.  The possible values for this method are defined in the
     * ResourceEvent class.  For example:
     *
     * <pre>
     * Resource r = new Resource(5, new FileResource("text.txt"));
     *
     * // notify the Resource's ResourceListeners only if the event type is WARNING or higher
     * r.setEventTrigger(ResourceEvent.WARNING);
     * </pre>
     *
     * <p>See the {@link ResourceEvent} class documentation for a list
     * of the current event types.
     * @param value The event type that needs to be greater or equal to in order for
     *              the ResourceEvent to be sent to the ResourceListeners.
     */
    public void setEventTrigger(int value) {
        // Values below OKAY (0) are ignored and the previous trigger stays in place.
        if (value>=ResourceEvent.OKAY)
            eventTrigger = value;
    }

    /**
     * Retrieves the current event trigger value.
     * @return The event type that needs to be greater or equal to in order for
     *         the ResourceEvent to be sent to the ResourceListeners.
     */
    public int getEventTrigger() {
        return eventTrigger;
    }

    /**
     * Starts the Timer thread associated to this Resource.
     */
    public void start() {
        // Cancelling any earlier timer means calling start() again restarts polling instead of
        // adding a second poller.
        if (pollTimer!=null)
            pollTimer.cancel();
        // A daemon timer, so a running Resource does not keep the JVM alive.
        pollTimer = new Timer(true);

        // start timerTask
        log.trace("start() - starting... polling interval is set to " + pollingInterval + " seconds");

        // First poll 1000 ms after start, then every pollingInterval*1000 ms at a fixed rate. For
        // example, 30 s gives 30000 ms. A fixed-rate Timer runs late executions back to back to
        // catch up.
        pollTimer.scheduleAtFixedRate(new PollTask(this), new Long(1000), new Long(pollingInterval*MILLIS_PER_SECOND));

        // set started flag to true
        started = true;
    }

    /**
     * Stops the polling of the Resource.  The Resource must have been started before.
     */
    public void stop() {
        log.trace("stop() - stopping thread for this Resource");

        pollTimer.cancel();
        started = false;
    }
}
