/*
 * Parses a colon-separated CAPI container name of the form store:name:suffix and groups names that
 * share store and name. Any id not in that shape makes the constructor throw
 * CredentialStopException.INSTANCE.
 */
package com.solrator.toolkit.credentials;

import java.util.StringTokenizer;

final class EntrustLegacyContainerName extends CapiContainerName {

    private String store;
    private String name;
    private String suffix;

    EntrustLegacyContainerName(String id) throws CredentialStopException {
        // Delimiters are returned as tokens, so a valid id gives exactly five tokens: store, ":",
        // name, ":", suffix.
        StringTokenizer st = new StringTokenizer(id, ":", true);
        try {
            if (st.countTokens() != 5) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
        try {
            // Example: "a:::b" also has five tokens, but its name token is ":", so the check below
            // rejects it. The check likewise rejects ":a:b:", whose store is ":".
            store = st.nextToken();
            st.nextToken();
            name = st.nextToken();
            st.nextToken();
            suffix = st.nextToken();
            // id must be in the format store:name:suffix, none of the parts being a delimiter
            if (
                    store.equals(":")
                    ||
                    name.equals(":")
                    ||
                    suffix.equals(":")
            ) {
                throw CredentialStopException.INSTANCE;
            }
        } catch (CredentialStopException cse) {
            throw cse;
        }
    }

    @Override
    public boolean belongsToSameIdentity(CapiContainerName id) {
        // The store is compared ignoring case and the name exactly. The suffix is not compared, so
        // containers that differ only in suffix count as one identity.
        if (id instanceof EntrustLegacyContainerName) {
            return
                    store.equalsIgnoreCase(((EntrustLegacyContainerName) id).store)
                    &&
                    name.equals(((EntrustLegacyContainerName) id).name);
        }
        return false;
    }

    @Override
    CapiIdentity.Format getFormat() {
        return CapiIdentity.Format.ENTRUST_LEGACY;
    }

}
