package com.solrator.toolkit.util.net;

import java.io.IOException;

public class ConnectionTimer{
    /**
     * @param timeout the amount of time to wait (in milliseconds) before throwing an exception
     * @param sender the HttpSender that is sending the data
     * @throws IOException if the timeout is reached before the sender thread has finished, or if the
     * waiting thread is interrupted.
     */
    public void startTimer(int timeout, Runnable sender)throws IOException{
        // The sender runs on its own daemon thread so a sender that never finishes cannot keep the
        // JVM alive after the caller gives up on it.
        Thread senderThread = new Thread(sender);
        long startTime;
        long currTime;

        //if timeout value is zero, then it should block until the thread finishes
        senderThread.setDaemon(true);
        senderThread.start();

        try{
            startTime = System.currentTimeMillis();

            // join(0) waits until the thread ends, so a zero timeout blocks with no limit.
            senderThread.join(timeout);

        }catch (InterruptedException ie){
            senderThread.interrupt();
            throw new IOException("The thread has been interrupted: " + ie.getMessage());
        }

        currTime = System.currentTimeMillis();
        //if the sender thread is still running when the timeout is reached, then the sender has
        //taken too long to execute, so throw an exception
        if(senderThread.isAlive()){
            throw new IOException("Timeout reached before thread finished execution");
        }
    }
}
