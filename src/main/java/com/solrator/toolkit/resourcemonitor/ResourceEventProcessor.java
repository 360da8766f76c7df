package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.util.ArrayList;

/**
 * Hands each event a Resource reports to the event handlers registered on that Resource, in the
 * order they were added.
 */
public class ResourceEventProcessor implements ResourceListener {

    public void Notification(ResourceEvent ev) throws ResourceEventException {
        Resource resource = ev.getResource();
        ArrayList handlers = resource == null ? null : resource.getEventHandler();
        if (handlers == null) {
            return;
        }
        // Iterating over a copy lets a handler add or remove handlers on the resource without
        // disturbing this pass over the list.
        for (Object handler : new ArrayList(handlers)) {
            ((ResourceEventHandler) handler).handleEvent(ev);
        }
    }
}
