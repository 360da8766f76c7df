package com.solrator.toolkit.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What happened during a user's login that did not stop it: parts of the profile missing or
 * changed (a status code such as "OPTIONS_CHANGED" with a message), and errors met on the way,
 * for example while writing the user's caches at logout.
 */
public final class UserStatus {

    /**
     * One status: its code, its message and whether it reports an error.
     */
    public static final class Status {
        private final String code;
        private final String message;
        private final boolean error;

        Status(String code, String message, boolean error) {
            this.code = code;
            this.message = message;
            this.error = error;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public boolean isError() {
            return error;
        }

        @Override
        public String toString() {
            return code + ": " + message;
        }
    }

    /**
     * Every access holds this object's lock, so statuses may be added from several threads.
     */
    private final List<Status> statuses = new ArrayList<Status>();

    public synchronized void addStatus(String code, String message) {
        statuses.add(new Status(code, message, false));
    }

    public synchronized void logError(String code, String message) {
        statuses.add(new Status(code, message, true));
    }

    public synchronized List<Status> getStatuses() {
        // A copy is returned, so later statuses never show in a list already handed out, and
        // callers cannot change the record.
        return Collections.unmodifiableList(new ArrayList<Status>(statuses));
    }

    /**
     * Forgets all statuses (a new login starts with none).
     */
    synchronized void clear() {
        // Package-private, so only this package can empty the record.
        statuses.clear();
    }
}
