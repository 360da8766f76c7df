package com.solrator.toolkit.credentials;

/**
 * Callback that decides, per contender entry, whether a candidate identity stays in the result
 * set.
 */
public interface CapiIdentityFilter {

    /**
     * Method to determine whether the specified contender in the given
     * identity should be returned in the set of identities.
     * 
     * @param filterCandidate
     *            A {@link CapiIdentity} instance that is a potential
     *            candidate for return.
     * @param contender
     *            The {@link CapiCertificateAndKeyInfo} instance that may cause
     *            our filterCandidate to be removed.
     * @return True to indicate that the filterCandidate identity should be
     *         returned. False to indicate that filterCandidate should be
     *         excluded.
     */
    public boolean matchIdentity(CapiIdentity filterCandidate, CapiCertificateAndKeyInfo contender);

}
