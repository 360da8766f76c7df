/*
 * Wraps any CAPI container name as an opaque string. Two such names belong to one identity only
 * when they are exactly equal, and other name types never match.
 */
package com.solrator.toolkit.credentials;

final class NonEntrustContainerName extends CapiContainerName {

    private String containerName;

    NonEntrustContainerName(String containerName) {
        this.containerName = containerName;
    }

    @Override
    public boolean belongsToSameIdentity(CapiContainerName id) {
        if (id instanceof NonEntrustContainerName) {
            return containerName.equals(((NonEntrustContainerName) id).containerName);
        }
        return false;
    }

    @Override
    CapiIdentity.Format getFormat() {
        return CapiIdentity.Format.NON_ENTRUST;

    }

}
