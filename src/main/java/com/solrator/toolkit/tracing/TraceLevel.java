package com.solrator.toolkit.tracing;

/**
 * Defines various trace levels.
 */
public final class TraceLevel {

    private int level; //0=none, higher numbers=more detailed trace

    /**
     * With a private constructor the five constants are the only instances, so identity
     * comparisons against them are reliable.
     */
    private TraceLevel(int level) { this.level = level; }

    /**
     * Equal levels count as finer. For example, FINE(2).isFinerThan(FINE) is true, while
     * FINE.isFinerThan(FINER(3)) is false.
     */
    public boolean isFinerThan(TraceLevel traceLevel) { return level >= traceLevel.level; }

    /**
     * No tracing
     */
    public static final TraceLevel NONE   = new TraceLevel(0);

    /**
     * Trace basic information, such as warnings and other general information
     */
    public final static TraceLevel BASIC  = new TraceLevel(1);

    /**
     * Trace fine information, such as decoded data.
     */
    public final static TraceLevel FINE   = new TraceLevel(2);

    /**
     * Trace even more detailed information, such as method calls and return values.
     */
    public final static TraceLevel FINER  = new TraceLevel(3);

    /**
     * Trace lots of detailed information, such as method calls and return values.
     */
    public final static TraceLevel FINEST = new TraceLevel(4);

}
