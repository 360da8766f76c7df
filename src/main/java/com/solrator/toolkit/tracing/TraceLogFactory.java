package com.solrator.toolkit.tracing;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the toolkit's trace logs.
 * <p>
 * Tracing is off by default: every log is the shared {@link NoOpTraceLog}. It is switched on with
 * the system property
 * <pre>
 *   com.solrator.toolkit.tracing.TraceLogFactory.traceLevel = BASIC | FINE | FINER | FINEST
 * </pre>
 * read when the factory is created (NONE, or any other value, leaves it off). Each log then is a
 * {@link ConsoleTraceLog} at that level, named by the short name given, one per log name.
 */
public final class TraceLogFactory {

    /** The system property that switches tracing on. */
    static final String LEVEL_PROPERTY = "com.solrator.toolkit.tracing.TraceLogFactory.traceLevel";

    /**
     * The instance is built when the class loads, so the property has to be set before the first
     * use. Later changes have no effect.
     */
    private static final TraceLogFactory instance = new TraceLogFactory();

    /** The level of every log; NONE means tracing is off. */
    private final TraceLevel level;
    private final Map<String, TraceLog> logs = new HashMap<String, TraceLog>();

    private TraceLogFactory() {
        this.level = parseLevel(System.getProperty(LEVEL_PROPERTY));
    }

    /**
     * @return the factory (always the same instance)
     */
    public static TraceLogFactory getInstance() {
        return instance;
    }

    /**
     * @param name the name of the log, usually the class or package that writes to it; the same
     *        name gives the same log
     * @param shortName the name shown in front of each entry
     * @return the trace log; a {@link NoOpTraceLog} while tracing is off
     */
    public synchronized TraceLog getTraceLogInstance(String name, String shortName) {
        // While tracing is off, no log is created or stored.
        if (this.level == TraceLevel.NONE) {
            return NoOpTraceLog.getInstance();
        }
        // Logs are keyed by name only. A later call with the same name but another short name gets
        // the first log, with the first short name.
        TraceLog log = this.logs.get(name);
        if (log == null) {
            log = new ConsoleTraceLog(shortName);
            log.setTraceLevel(this.level);
            this.logs.put(name, log);
        }
        return log;
    }

    static TraceLevel parseLevel(String value) {
        if (value == null) {
            return TraceLevel.NONE;
        }
        // The value is trimmed and case-insensitive, so " fine " selects FINE. An explicit NONE
        // falls to the default.
        switch (value.trim().toUpperCase()) {
            case "BASIC":
                return TraceLevel.BASIC;
            case "FINE":
                return TraceLevel.FINE;
            case "FINER":
                return TraceLevel.FINER;
            case "FINEST":
                return TraceLevel.FINEST;
            default:
                return TraceLevel.NONE;
        }
    }
}
