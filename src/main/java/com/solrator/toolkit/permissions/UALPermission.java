/*
 * Defines a BasicPermission subclass whose every instance carries the fixed name in
 * permissionName, passed in by the no-argument constructor.
 */
package com.solrator.toolkit.permissions;

import java.security.BasicPermission;

public final class UALPermission
    extends BasicPermission
{

    /**
     * <P>Default constructor.</P>
     */
    public UALPermission ()
    {
        super( permissionName );
    }


    private static final long serialVersionUID = -702569444021254403L;
    private static final String permissionName = "UALPermission";
}
