package com.solrator.toolkit.credentials;

/**
 * Represents the name of a Windows CryptoAPI container and allows you to determine whether two container names
 * refer to the same logical identity.
 * <p>
 * The format of a container name is chosen by its first character: names beginning with {@code 4}, names
 * beginning with {@code 1} or {@code 2}, and all other names are parsed differently. A name that cannot be
 * parsed this way is treated as a container name of a third-party CSP.
 * </p>
 */
public abstract class CapiContainerName {

	/**
	 * Protected/internal constructor.
	 */
	CapiContainerName() {
	}

	/**
	 * Convert a container name into a <code>CapiContainerName</code> object.
	 * @param name The container name to convert.
	 * @return The container name represented as a <code>CapiContainerName</code> object.
	 */
	public static CapiContainerName getContainerName(String name) {
		// An empty name makes charAt throw, so it falls through to the third-party form, as does
		// any name a parser rejects.
		try {
			if(name.charAt(0) == '4') {
				return new EntrustV2ContainerName(name);
			} else if(name.charAt(0) == '1' || name.charAt(0) == '2') {
				return new EntrustV1ContainerName(name);
			} else {
				return new EntrustLegacyContainerName(name);
			}
		} catch(Exception e) {
			// Any exception, including a parse failure, is taken to mean a third-party name.
			return new NonEntrustContainerName(name);
		}
	}

	/**
	 * Determine whether the specified container name belongs to the same logical identity as this container.
	 * @param other The container name to compare to this one.
	 * @return {@code true} if this container name and {@code other} belong to the same logical identity or {@code false}
	 * if they belong to different identities.
	 */
	boolean belongsToSameIdentityAs(String other) {
		// The other name is parsed with the same rules before it is compared.
		return belongsToSameIdentity(CapiContainerName.getContainerName(other));
    }

	/**
	 * Determine whether the specified container name belongs to the same logical identity as this container.
	 * @param other The container name to compare to this one.
	 * @return {@code true} if this container name and {@code other} belong to the same logical identity or {@code false}
	 * if they belong to different identities.
	 */
	public abstract boolean belongsToSameIdentity(CapiContainerName other);

	/**
	 * Obtain the {@code Format} instance representing the format of this container name.
	 * @return The format of this container name.
	 */
    abstract CapiIdentity.Format getFormat();
}
