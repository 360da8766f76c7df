package com.solrator.toolkit.tracing;

/**
 * A utility class to trace/log calls to this API.  Output trace entries depending on
 * the active trace level.
 */
public abstract class TraceLog {

    /**
     * Both constructors start at NONE, so nothing is enabled until a subclass calls setTraceLevel.
     */
    private TraceLevel traceLevel;
    /**
     * May stay null, in which case OutputStreamTraceLog omits the entry prefix.
     */
    private String traceLogName;

    /**
     * Constructs an unnamed trace log.
     */
    protected TraceLog() {
        this.traceLevel = TraceLevel.NONE;
    }

    protected TraceLog(String traceLogName) {
        this.traceLogName = traceLogName;
        this.traceLevel = TraceLevel.NONE;
    }

    /**
     * Each check is true at the named level or finer. For example, FINER enables BASIC, FINE and
     * FINER but not FINEST.
     */
    public boolean isBasicTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.BASIC);
    }

    public boolean isFineTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.FINE);
    }

    public boolean isFinerTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.FINER);
    }

    public boolean isFinestTraceEnabled() {
        return traceLevel.isFinerThan(TraceLevel.FINEST);
    }

    /**
     * Sets the trace level for this instance.
     */
    protected void setTraceLevel(TraceLevel traceLevel) {
        // Must not be null, since the enabled checks and OutputStreamTraceLog call isFinerThan on
        // this value.
        this.traceLevel = traceLevel;
    }

    /**
     * Gets the current trace level for this instance.
     */
    public TraceLevel getTraceLevel() {
        return traceLevel;
    }

    /**
     * Sets the current trace Log Name, used for outputing.
     */
    protected void setTraceLogName(String traceLogName) {
        this.traceLogName = traceLogName;
    }

    /**
     * Gets the current trace Log Name, used for outputing.
     */
    protected String getTraceLogName() {
        return this.traceLogName;
    }

    /**
     * Writes a simple message at the active trace level to the trace log.  This
     * message will be written only if the current level is finer that the active
     * trace level for this instance.
     *
     * @param message A message object
     */
    public abstract void trace(Object message);

    /**
     * Writes a simple message at the active trace level to the trace log.  This
     * message will be written only if the current level is finer that the active
     * trace level for this instance.
     *
     * @param message A message object
     * @param t       A <code>Throwable</code> object to log
     */
    public abstract void trace(Object message, Throwable t);

    /**
     * Writes a simple message at the specified trace level to the trace log.  This
     * message will be written only if the current level is finer that the specified
     * <code>traceLevel</code> for this instance.
     *
     * @param message A message object
     * @param traceLevel Write the message only if the current level is at this level
     *                   or finer.
     */
    public abstract void trace(Object message, TraceLevel traceLevel);

    /**
     * Writes a simple message at the specified trace level to the trace log.  This
     * message will be written only if the current level is finer that the specified
     * <code>traceLevel</code> for this instance.
     *
     * @param message A message object
     * @param t       A <code>Throwable</code> object to log
     * @param traceLevel Write the message only if the current level is at this level
     *                   or finer.
     */
    public abstract void trace(Object message, Throwable t, TraceLevel traceLevel);

    /**
     * Traces that a method has been entered (no parameters).  Logs a message
     * containing "entering method <i>methodName</i>".
     *
     * @param className The name of the class being traced
     * @param methodName The name of the method caller
     */
    public abstract void entering(String className, String methodName);

    /**
     * Traces that a method has been entered.  Logs a message containing something
     * like "entering method <i>methodName</i> parameter=<i>param</i>".
     *
     * @param className The name of the class being traced
     * @param methodName The name of the method caller
     * @param p0 A parameter to the method
     */
    public abstract void entering(String className, String methodName, Object p0);

    /**
     * Traces that a method has been entered.  Logs a message containing something
     * like "entering method <i>methodName</i> parameter=<i>param</i>".
     *
     * @param className The name of the class being traced
     * @param methodName The name of the method caller
     * @param params An array of the parameters to the method
     */
    public abstract void entering(String className, String methodName, Object[] params);

    /**
     * Traces that a method is about to be exited (no return value).  Logs a message
     * containing "exiting method <i>methodName</i>".
     *
     * @param className The name of the class being traced
     * @param methodName The name of the method caller
     */
    public abstract void exiting(String className, String methodName);

    /**
     * Traces that a method is about to be exited.  Logs a message containing something
     * like "exiting method <i>methodName</i>, result=<i>result</i>".
     *
     * @param className The name of the class being traced
     * @param methodName The name of the method caller
     * @param result The value the method is about to return
     */
    public abstract void exiting(String className, String methodName, Object result);

} // class TraceLog
