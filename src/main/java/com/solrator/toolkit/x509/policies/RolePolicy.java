package com.solrator.toolkit.x509.policies;

import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;

/**
 * Defines a role based policy for a certificate.
 */
final class RolePolicy {

    /**
     * Leaves roleId at 0 and both the policy map and default DN null.
     */
    public RolePolicy() {
    }

    /**
     * Creates a role policy from a role identifier, a policy map and a
     * default policy directory name.
     *
     * @param roleId the role identifier.
     *
     * @param policyMap the policy map that contains a list of values
     * representing user configurable policies.
     *
     * @param defaultPolicyDN the distinguished name of the default
     * policy certificate directory for this role.
     *
     */
    public RolePolicy(int roleId, SEQUENCE policyMap, Name defaultPolicyDN) {

        // The SEQUENCE and Name are stored by reference, so later changes by the caller are
        // visible through the getters.
        this.roleId = roleId;
        this.defaultPolicyDN = defaultPolicyDN;
        this.policyMap = policyMap;
    }


    /**
     * Gets the role identifier.
     *
     * @return the role identifier.
     */
    public int getRoleId() {

        return roleId;
    }


    /**
     * Gets the default policy certificate directory name for this
     * role.
     *
     * @return the directory name used as the default directory in
     * which to search for policy certificates.
     */
    public Name getDefaultPolicyDN() {

        return defaultPolicyDN;
    }


    /**
     * Gets the policy map representing user configurable policies.
     *
     * @return the <code>SEQUENCE</code> structure.
     */
    public SEQUENCE getPolicyMap() {

        // Returns the stored SEQUENCE itself; changes made to it affect this policy.
        return policyMap;
    }


    /**
     * The role this object is configured for.
     */
    private int roleId = 0;


    /**
     * The location of the default policy certificate.
     */
    private Name defaultPolicyDN = null;


    /**
     * The policy values.
     */
    private SEQUENCE policyMap = null;
}
