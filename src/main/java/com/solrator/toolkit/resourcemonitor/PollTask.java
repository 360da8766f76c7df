package com.solrator.toolkit.resourcemonitor;

import com.solrator.toolkit.exceptions.ResourceEventException;

import java.util.TimerTask;

/**
 * TimerTask run on the Resource's daemon timer thread for each poll.
 */
class PollTask extends TimerTask {
    final Resource owner;

    PollTask(Resource owner) {
        this.owner = owner;
    }

    /**
     * Polls the status of the object defined in the {@link PollableResource}
     * interface and notifies the Resource's listeners when the event trigger is reached.
     */
    @Override
    public void run() {
        Resource.log.trace("run() - checking status of resource...");
        // checkStatus must not return null. An unchecked exception from it leaves run() and, by
        // java.util.Timer's rules, ends that timer, so polling stops.
        ResourceEvent ev = owner.pollable.checkStatus(owner.selfRef);

        // send the notifications to the ResourceListeners
        // if ev.getEventType() is >= than the eventTrigger

        if (ev.getEventType()>=owner.eventTrigger)
            try{
                // Only ResourceEventException is caught here; the next scheduled poll still runs.
                owner.sendNotification(ev);
            }
            catch (ResourceEventException nfe){
                // a failure is only traced
                Resource.log.trace("run() - an exception was thrown when trying to send a Notification message: " + nfe.getMessage());
            }
    }
}
