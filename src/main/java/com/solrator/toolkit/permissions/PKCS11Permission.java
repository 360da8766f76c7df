/*
 * Defines a BasicPermission subclass whose every instance carries the fixed name in
 * permissionName, passed in by the no-argument constructor.
 */
package com.solrator.toolkit.permissions;

import java.security.BasicPermission;

public final class PKCS11Permission
    extends BasicPermission
{

    /**
     * <P>Default constructor.</P>
     */
    public PKCS11Permission ()
    {
        super( permissionName );
    }

	private static final long serialVersionUID = 8564873299747045692L;
    private static final String permissionName = "PKICS11Permission";
}
