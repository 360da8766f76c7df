/*
 * A TraceLog that discards everything: one shared instance reports every level as disabled and its
 * level as NONE, ignores level changes, and gives each trace, entering and exiting call an empty
 * body.
 */
package com.solrator.toolkit.tracing;

/**
 * A non-operational <code>TraceLog</code>.
 */
public final class NoOpTraceLog extends TraceLog {

    /**
     * Created when the class loads; with the constructor private, getInstance hands out only this
     * object.
     */
    private static final NoOpTraceLog INSTANCE = new NoOpTraceLog();

    /**
     * Returns an instance of this class (always the same instance).
     */
    public static NoOpTraceLog getInstance() {
        return INSTANCE;
    }

    /** Prevent external instantiation */
    private NoOpTraceLog() {}

    public boolean isBasicTraceEnabled()  { return false; }
    public boolean isFineTraceEnabled()   { return false; }
    public boolean isFinerTraceEnabled()  { return false; }
    public boolean isFinestTraceEnabled() { return false; }

    /**
     * Ignoring the new level keeps getTraceLevel at NONE, so it always agrees with the
     * is...Enabled answers above.
     */
    public void setTraceLevel(TraceLevel traceLevel) { /* ignore */ }
    public TraceLevel getTraceLevel() { return TraceLevel.NONE; }

    public void trace(Object message) {}
    public void trace(Object message, Throwable t) {}
    public void trace(Object message, TraceLevel traceLevel) {}
    public void trace(Object message, Throwable t, TraceLevel traceLevel) {}

    public void entering(String className, String methodName) {}
    public void entering(String className, String methodName, Object p0) {}
    public void entering(String className, String methodName, Object params[]) {}
    public void exiting(String className, String methodName) {}
    public void exiting(String className, String methodName, Object result) {}

} // class NoOpTraceLog
