/*
 * Writes trace entries as text lines to the OutputStream given to setStream, through a
 * PrintWriter. Each public method takes the lock, compares the inherited trace level with a
 * threshold, and writes nothing while no stream is set. A log with a name starts each entry with a
 * bracketed time, thread id and name, and every entry is flushed as soon as it is written.
 */
package com.solrator.toolkit.tracing;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A <code>TraceLog</code> that can write to any <code>OutputStream</code>.
 */
public class OutputStreamTraceLog extends TraceLog {

    /**
     * Holds the runtime Class object, so all instances of the same class share one monitor; this
     * serialises their output and keeps each instance's dateFormat, used only under that monitor,
     * to one thread at a time.
     */
    private Object lock;
    private PrintWriter writer;

    //SimpleDateFormat not thread-safe
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy h:mm:ss.SSS a zz");

    /**
     * Creates a trace log with the given name.
     */
    public OutputStreamTraceLog(String traceLogName) {
        super(traceLogName);
        this.lock = this.getClass();
    }

    /**
     * Sets the output stream for logging.
     */
    public void setStream(OutputStream outputStream) {
        // A null stream silences the log: writer becomes null, and every method checks for that
        // before writing. The PrintWriter is made without auto-flush, which is why each entry
        // flushes itself.
        if (outputStream == null) {
             this.writer   = null;
             this.lock  = this.getClass();
        } else {
            this.writer = new PrintWriter(outputStream);
        }
    }

    public void trace(Object message) {
        // These shorthand overloads pass to the three-argument trace, using BASIC and no
        // throwable.
        trace(message, null, TraceLevel.BASIC);
    }

    public void trace(Object message, Throwable t) {
        trace(message, t, TraceLevel.BASIC);
    }

    public void trace(Object message, TraceLevel traceLevel) {
        trace(message, null, traceLevel);
    }

    /**
     * Creates the prefix to add to a named log entry.  Includes timestamp.
     */
    private String createLogPrefix() {
        StringBuffer prefixBuf = new StringBuffer();
        // Formats the current time with the shared dateFormat, so it must run under the lock, as
        // all its callers do; the result looks like [time][Thread id 7][name] followed by a space.
        prefixBuf.append("[" + dateFormat.format(new Date()) + "]");
        String threadId = String.valueOf(Thread.currentThread().getId());
        prefixBuf.append("[Thread id " + threadId + "]");
        prefixBuf.append("[" + getTraceLogName() + "] ");
        return prefixBuf.toString();
    }

    public void trace(Object message, Throwable t, TraceLevel traceLevel) {
        synchronized (lock) {
            // Writes only if the current level is at or above the message's: with the log at FINE
            // (2), a BASIC (1) message passes since 2 >= 1 and a FINER (3) one is skipped. NONE is
            // rejected explicitly because its level 0 would pass that test at any setting.
            if (traceLevel != TraceLevel.NONE &&
                getTraceLevel().isFinerThan(traceLevel) &&
                writer != null) {
                if (getTraceLogName() != null) {
                    writer.print(createLogPrefix());
                }
                writer.println(message);
                if (t != null)
                    t.printStackTrace(writer);
                writer.flush(); // don't lose the trace if there is an exception in the next call!
            }
        }
    }

    public void entering(String className, String methodName) {
        synchronized (lock) {
            // Method entry and exit are traced only at FINER or FINEST, since isFinerThan(FINER)
            // needs a level of at least 3.
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) &&
                writer != null) {
                if (getTraceLogName() != null) {
                    writer.print(createLogPrefix());
                }
                if (className != null) {
                    writer.print("Class " + className + " ");
                }
                writer.println("entering method " + methodName);
                writer.flush();
            }
        }
    }

    public void entering(String className, String methodName, Object p0) {
        synchronized (lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) &&
                writer != null) {
                if (getTraceLogName() != null) {
                    writer.print(createLogPrefix());
                }
                if (className != null) {
                    writer.print("Class " + className + " ");
                }
                writer.println("entering method " + methodName + " parameter=" + p0);
                writer.flush();
            }
        }
    }

    public void entering(String className, String methodName, Object[] params) {
        synchronized (lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) &&
                writer != null) {
                if (getTraceLogName() != null) {
                    writer.print(createLogPrefix());
                }
                if (className != null) {
                    writer.print("Class " + className + " ");
                }
                writer.println("entering method " + methodName);
                // Each parameter goes on its own indented line numbered from 0; a null array
                // leaves only the header line.
                if (params != null)
                    for (int i = 0; i < params.length; i++) {
                        writer.print("  Parameter " + i + ": ");
                        writer.println(params[i]);
                    }
                writer.flush();
            }
        }
    }

    public void exiting(String className, String methodName) {
        synchronized (lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) &&
                writer != null) {
                if (getTraceLogName() != null) {
                    writer.print(createLogPrefix());
                }
                if (className != null) {
                    writer.print("Class " + className + " ");
                }
                writer.println("exiting method " + methodName);
                writer.flush();
            }
        }
    }

    public void exiting(String className, String methodName, Object result) {
        synchronized (lock) {
            if (getTraceLevel().isFinerThan(TraceLevel.FINER) &&
                writer != null) {
                if (getTraceLogName() != null) {
                    writer.print(createLogPrefix());
                }
                if (className != null) {
                    writer.print("Class " + className + " ");
                }
                writer.println("exiting method " + methodName +  ", result=" + result);
                writer.flush();
            }
        }
    }

} // class OutputStreamTraceLog
