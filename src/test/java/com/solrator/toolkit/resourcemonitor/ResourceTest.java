package com.solrator.toolkit.resourcemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A Resource polls its PollableResource on its timer and notifies its listeners of the events that
 * reach its trigger; a ResourceMonitor hands them on to the Resource's event handlers.
 */
public class ResourceTest {

    /** Answers a heartbeat, then a failure, in turn. */
    static final class Alternating implements PollableResource {
        final AtomicInteger polls = new AtomicInteger();

        public ResourceEvent checkStatus(Resource resource) {
            // The count starts at 1, so the first poll gives a heartbeat. Odd polls (1, 3, ...)
            // give heartbeats and even polls give failures.
            return polls.incrementAndGet() % 2 == 1 ? new HeartbeatEvent("fine", ResourceEvent.OKAY, resource)
                : new ResourceEvent("down", ResourceEvent.FAILURE, resource);
        }
    }

    @Test
    public void theListenerSeesThePolledEventsThatReachTheTrigger() throws Exception {
        Alternating pollable = new Alternating();
        Resource resource = new Resource(1, pollable);
        final BlockingQueue<ResourceEvent> seen = new LinkedBlockingQueue<ResourceEvent>();
        resource.addResourceListener(ev -> seen.add(ev));
        resource.start();
        // Takes the first event to reach the listener, waiting at most 10 seconds.
        ResourceEvent ev = seen.poll(10, TimeUnit.SECONDS);
        resource.stop();

        assertNotNull("no event within 10 seconds", ev);
        // the heartbeat of the first poll is below the default trigger (WARNING)
        assertEquals(ResourceEvent.FAILURE, ev.getEventType());
        // The failure comes from an even poll, so there were at least two polls.
        assertTrue(pollable.polls.get() >= 2);
        assertEquals(resource, ev.getResource());
    }

    @Test
    public void theMonitorHandsTheEventsToTheHandlers() throws Exception {
        Resource resource = new Resource(1, new Alternating());
        // With the trigger lowered to OKAY, the heartbeat of the first poll gets through, so the
        // first event handed on is a heartbeat.
        resource.setEventTrigger(ResourceEvent.OKAY);
        final BlockingQueue<ResourceEvent> seen = new LinkedBlockingQueue<ResourceEvent>();
        resource.addEventHandler(ev -> seen.add(ev));
        ResourceMonitor monitor = new ResourceMonitor();
        monitor.addResource(resource);
        monitor.start();
        ResourceEvent ev = seen.poll(10, TimeUnit.SECONDS);
        monitor.stop();

        assertNotNull("no event within 10 seconds", ev);
        assertTrue(ev instanceof HeartbeatEvent);
    }

    @Test
    public void eachMonitorHasItsOwnStartedState() throws Exception {
        ResourceMonitor started = new ResourceMonitor();
        started.addResource(new Resource(1, new Alternating()));
        started.start();
        ResourceMonitor idle = new ResourceMonitor();
        try {
            assertTrue(started.isStarted());
            assertFalse("a monitor that was never started", idle.isStarted());
            // Stopping a monitor that never started must return without an exception.
            idle.stop();
        } finally {
            // Stopped even when an assertion fails, so its resources do not keep polling after the
            // test.
            started.stop();
        }
        assertFalse(started.isStarted());
    }
}
