package com.solrator.toolkit.tracing;

/**
 * Utility to trace logging information.  Always writes to the console, using System.out. 
 */
public class ConsoleTraceLog extends OutputStreamTraceLog {

    /**
     * Creates an unnamed trace log, and sets the output stream to the console.
     */
    public ConsoleTraceLog() {
        // A null name suppresses the date, thread and name prefix on every entry.
        super(null);
        this.setStream(System.out);
    }

    /**
     * Creates a named trace log, and sets the output stream to the console.
     */
    public ConsoleTraceLog(String traceLogName) {
        super(traceLogName);
        this.setStream(System.out);
    }
}
