/*
 * Holds the state common to credential handlers: the store, user, password, base name and
 * directory. Subclasses supply prepareCredential, writeCredential, finish and getKind. Each is*
 * predicate looks up getKind()'s index in ReaderTypeOrdinals.readerTypeOrdinals and tests it
 * against a fixed set, so the kind alone decides them and several may hold at once. storePassword
 * keeps its own buffer of the password, and wipeSecrets later closes the store and wipes that
 * buffer.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.FileNotFoundException;
import java.security.cert.CertificateException;

abstract class CredentialBase {

    CredentialStore store;

    User user;

    SecureStringBuffer password;

    String baseName;

    String directory;

    CredentialStore getSession() {
        return this.store;
    }

    User getUser() {
        return this.user;
    }

    SecureStringBuffer getPassword() {
        return this.password;
    }

    abstract void prepareCredential(User user, SecureStringBuffer password)
            throws UserBadPasswordException, CertificateException;

    abstract void writeCredential(User user, SecureStringBuffer password)
            throws UserFatalException, CertificateException, UserBadPasswordException;

    /**
     * The given buffer itself is not kept; this.password becomes a new SecureStringBuffer built
     * from its characters.
     */
    void storePassword(SecureStringBuffer password) {
        char[] chars = null;
        try {
            chars = password.toCharArray();
            this.password = new SecureStringBuffer(chars, 2);
        } catch (RuntimeException e) {
            // the copy is only wiped when it could not be handed over
            SecureUtils.wipe(chars);
            throw e;
        }
    }

    /**
     * Closes the store before wiping the password and nulls each field, so a second call finds
     * both null and does nothing.
     */
    void wipeSecrets() {
        if (this.store != null) {
            this.store.close();
            this.store = null;
        }
        if (this.password != null) {
            this.password.wipe();
            this.password = null;
        }
    }

    abstract void finish() throws UserKeyManagementException;

    // computed properties
    boolean isCreator() {
        // An index of 1, 2 or 3 marks a creator; 3 is also auto-detect, so such a kind reports
        // both.
        switch (ReaderTypeOrdinals.readerTypeOrdinals[this.getKind().ordinal()]) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    boolean isReader() {
        // Indexes 5 to 7 also count as recoverers, and 8 as auto-detect, so those kinds answer
        // true to two predicates.
        switch (ReaderTypeOrdinals.readerTypeOrdinals[this.getKind().ordinal()]) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    boolean isProfileReader() {
        // Indexes 10 to 12 are profile readers that also recover.
        switch (ReaderTypeOrdinals.readerTypeOrdinals[this.getKind().ordinal()]) {
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }
    }

    abstract CredentialReaderType getKind();

    boolean isRecoverer() {
        // Indexes 13 to 15 recover without being creator, reader or profile reader; any index
        // outside a predicate's set, including 0, makes it false.
        switch (ReaderTypeOrdinals.readerTypeOrdinals[this.getKind().ordinal()]) {
            case 5:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return true;
            default:
                return false;
        }
    }

    boolean isAutoDetect() {
        switch (ReaderTypeOrdinals.readerTypeOrdinals[this.getKind().ordinal()]) {
            case 3:
            case 8:
                return true;
            default:
                return false;
        }
    }

    boolean needsUpdate() {
        return false; // default
    }

    /**
     * A no-op unless a subclass overrides it.
     */
    void open() throws UserFatalException, FileNotFoundException {
        // default, no operation
    }

    CredentialBase asBase() {
        return this;
    }

    boolean isWrapped() {
        return false; // only a credential that wraps another says so
    }

    String getBaseName() {
        return this.baseName;
    }

    String getDirectory() {
        return this.directory;
    }
}
