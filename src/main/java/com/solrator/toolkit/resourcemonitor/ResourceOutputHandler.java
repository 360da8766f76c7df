package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

/**
 * ResourceOutputHandler is an implementation of  {@link ResourceEventHandler}.  It outputs
 * the ResourceEvent messages it handles to a specified OutputStream (ex. System.out).
 * They are output in the format of [date]: [message].
 * @see ResourceEventHandler
 * @see ResourceEvent
 */
public class ResourceOutputHandler implements ResourceEventHandler {
    private PrintWriter writer;

    /**
     * Handles the ResourceEvents that are associated with the {@link Resource}s
     * that trigger the notification.
     * @param ev The ResourceEvent.
     * @throws ResourceEventException Generated if the ResourceEvent cannot be printed to the specified output.
     */
    @Override
    public void handleEvent(ResourceEvent ev) throws ResourceEventException {
        try {
            // PrintWriter reports I/O failures through checkError() rather than by throwing. The
            // catch therefore sees only runtime failures, such as a null writer or event.
            writer.println(new Date() + ": " + ev.getMessage());
        } catch (Exception e) {
            // The cause is kept so callers can inspect the underlying exception.
            throw new ResourceEventException("Exception thrown when outputing message: " + e.getMessage(), e);
        }
    }

    /**
     * Contructs the ResourceOutputHandler with the specified PrintWriter stream.
     * @param w The PrintWriter to receive the ResourceEvent messages.
     */
    public ResourceOutputHandler(PrintWriter w) {
        writer = w;
    }

    /**
     * Contructs the ResourceOutputHandler with the specified OutputStream stream.
     * @param os The OutputStream to receive the ResourceEvent messages.
     */
    public ResourceOutputHandler(OutputStream os) {
        // Autoflush is on, so each println is flushed to the stream at once.
        writer = new PrintWriter(os, true);
    }
}
