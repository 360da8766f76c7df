/*
 * Base for credential writers that forwards writability checks and configuration to a handler.
 */
package com.solrator.toolkit.credentials;

public abstract class CredentialWriter {

    CredentialWriterBase handler;

    public boolean writePossible() {
        return handler.isWritable();
    }

    public abstract String getType();

    CredentialWriterBase getHandler() {
        return handler;
    }

    public void addConfiguration(Object config) {
        // A null configuration is ignored and never reaches the handler.
        if (config != null) {
            handler.applySetting(config);
        }
    }

}
