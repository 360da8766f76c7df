/*
 * Defines a BasicPermission subclass whose every instance carries the fixed name in
 * permissionName, passed in by the no-argument constructor.
 */
package com.solrator.toolkit.permissions;

import java.security.BasicPermission;

public final class CapiPermission
    extends BasicPermission
{

    /**
     * <P>Default constructor.</P>
     */
    public CapiPermission ()
    {
        super( permissionName );
    }


    private static final long serialVersionUID = 2638173233178361849L;
    private static final String permissionName = "CapiPermission";
}
