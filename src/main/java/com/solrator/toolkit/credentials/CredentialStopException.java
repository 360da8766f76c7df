/*
 * Checked exception with one prebuilt shared instance, INSTANCE, and no message.
 */
package com.solrator.toolkit.credentials;

class CredentialStopException extends Exception {
    final static CredentialStopException INSTANCE = new CredentialStopException();
}
