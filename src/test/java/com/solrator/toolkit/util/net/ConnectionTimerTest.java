package com.solrator.toolkit.util.net;

import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * The ConnectionTimer throws an IOException when the sender has not finished within the timeout,
 * and returns normally when it has.
 */
public class ConnectionTimerTest {

    @Test
    public void aSenderStillRunningAtTheTimeoutGivesAnIOException() throws Exception {
        // A sender that ends at once returns without an exception.
        new ConnectionTimer().startTimer(100, () -> { });
        // several rounds, since the measured wait is only sometimes longer than the timeout
        for (int i = 0; i < 5; i++) {
            try {
                new ConnectionTimer().startTimer(100, () -> {
                    try {
                        // Sleeps far past the timeout given to startTimer, so the sender is still
                        // running when it expires.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // nobody waits for this sender any more
                    }
                });
                fail("expected an IOException for a sender still running at the timeout");
            } catch (IOException expected) {
                // the timeout was reached before the sender finished
            }
        }
    }
}
