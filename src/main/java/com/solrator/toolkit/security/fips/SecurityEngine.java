package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * The state of the toolkit's cryptographic module, as FIPS 140 requires it to be kept.
 * <p>
 * The states {@link #getState()} reports:
 * <ul>
 * <li>0: normal operation, not in FIPS mode;</li>
 * <li>1: FIPS self-tests running: the module authenticates its JAR files and runs the known
 * answer tests; the conditional tests (continuous RNG test, pairwise consistency tests) run as
 * they do in FIPS mode;</li>
 * <li>2: FIPS mode, after the self-tests passed;</li>
 * <li>3: error: a self-test or conditional test failed. Every cryptographic operation is refused
 * with {@link Fips140ErrorStateException} until the engine is initialized again.</li>
 * </ul>
 */
public final class SecurityEngine {

    /**
     * These values are what getState returns.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_SELF_TEST = 1;
    private static final int STATE_FIPS = 2;
    private static final int STATE_ERROR = 3;

    /**
     * The power-up self-tests, class and static method, run in this order. They are named here
     * rather than linked, as the provider names its engines, so the engine does not depend on the
     * module's algorithm classes. The known answer tests come first and the authentication of the
     * module's JAR files last, so a failed authentication is reported after the algorithms were
     * tested; either failure leaves the engine in its error state.
     */
    private static final String[][] SELF_TESTS = {
        { "com.solrator.toolkit.security.crypto.random.FIPS186_2usingSHA1", "runFipsKat" },
        { "com.solrator.toolkit.security.crypto.random.X9_31using3DES", "runFipsKat" },
        { "com.solrator.toolkit.security.crypto.random.X9_31usingAES256", "runFipsKat" },
        { "com.solrator.toolkit.security.fips.FipsModuleAuthenticator", "verifyToolkitJars" },
    };

    static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.security.fips.SecurityEngine", "SecurityEngine");

    /**
     * Every method that reads or writes the state is static synchronized, so all access is under
     * the class lock.
     */
    private static int state = STATE_NORMAL;
    private static String errorReason;

    private SecurityEngine() {
    }

    /**
     * (Re)initializes the module, which also leaves an earlier error state. With fipsMode true the
     * self-tests run; if one fails the engine is left in the error state and the failure is
     * thrown. With fipsMode false the engine returns to normal operation.
     *
     * @exception SecurityException if a FIPS self-test fails
     */
    public static synchronized void initialize(boolean fipsMode) {
        // Cleared on every initialization, FIPS or not, so no earlier error reason survives.
        errorReason = null;
        if (!fipsMode) {
            state = STATE_NORMAL;
            traceLog.trace("Security engine initialized (not in FIPS mode)");
            return;
        }
        // The audit log is set up before the tests run, so a failure during the self-tests can be
        // written to it.
        Fips140AuditLogger.initialize();
        // isInFIPSMode stays false until every test has passed.
        state = STATE_SELF_TEST;
        traceLog.trace("Running the FIPS 140 self-tests");
        for (int i = 0; i < SELF_TESTS.length; i++) {
            try {
                // Each test must be a static method without parameters, since it is looked up with
                // no parameter types and invoked on null.
                Method test = Class.forName(SELF_TESTS[i][0]).getDeclaredMethod(SELF_TESTS[i][1]);
                test.invoke(null);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                setErrorState(SELF_TESTS[i][0] + " self-test failed: " + cause);
                if (cause instanceof SecurityException) {
                    throw (SecurityException) cause;
                }
                throw new SecurityException("FIPS 140 self-test failed", cause);
            } catch (ReflectiveOperationException e) {
                setErrorState("FIPS 140 self-test " + SELF_TESTS[i][0] + " is missing: " + e);
                throw new SecurityException("FIPS 140 self-test missing", e);
            }
            // Checked after each test, since a test can report a mismatch without throwing.
            if (state == STATE_ERROR) {
                // a known answer test reports a mismatch through setErrorState
                throw new Fips140ErrorStateException(message());
            }
        }
        // Reached only when every test ran without error.
        state = STATE_FIPS;
        Fips140AuditLogger.writeFipsAuditLog("FIPS 140 self-tests passed; FIPS mode entered");
        traceLog.trace("FIPS 140 self-tests PASSED");
    }

    /**
     * @exception Fips140ErrorStateException if the engine is in its error state
     */
    public static synchronized void assertCryptoOperationsAllowed() {
        // Only the error state refuses operations. The normal and self-test states allow them.
        if (state == STATE_ERROR) {
            throw new Fips140ErrorStateException(message());
        }
    }

    /**
     * @return whether the self-tests passed and the module is in FIPS mode
     */
    public static synchronized boolean isInFIPSMode() {
        return state == STATE_FIPS;
    }

    /**
     * @return the state, 0 to 3 as listed in the class description
     */
    public static synchronized int getState() {
        return state;
    }

    /**
     * Puts the engine in its error state; cryptographic operations are refused from now on. The
     * call itself returns normally, so the operation that found the failure may complete.
     *
     * @param reason what failed
     */
    public static synchronized void setErrorState(String reason) {
        // Takes effect from any state, normal mode included. Only initialize leaves the error
        // state.
        state = STATE_ERROR;
        errorReason = reason;
        Fips140AuditLogger.writeFipsAuditLog("Cryptographic module error: " + reason, Level.SEVERE);
        traceLog.trace("Entering the error state: " + reason);
    }

    private static String message() {
        return "The cryptographic module is in its error state and performs no cryptographic "
                + "operations: " + errorReason;
    }
}
