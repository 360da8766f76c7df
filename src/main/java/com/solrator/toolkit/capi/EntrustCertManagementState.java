package com.solrator.toolkit.capi;

import java.util.Arrays;

/**
 * Enumeration of certificate management states.
 * 
 */
public enum EntrustCertManagementState {

    /**
     * Watchdog mode.
     * 
     */
    EE_MGMT_STATE_WATCHDOG(0),

    /**
     * Silent mode.
     * 
     */
    EE_MGMT_STATE_SILENT(2),

    /**
     * Read-only mode.
     * 
     */
    EE_MGMT_STATE_READONLY(4);

    /**
     * This is the raw CAPI value. The values 0, 2 and 4 must match what the native layer returns.
     */
    private final int m_value;

    /**
     * Create a locally interpreted <code>EntrustCertManagementState</code> object from an integer that was returned
     * from the CAPI.
     * 
     * @param CAPIValue
     *            Integer returned from CAPI layer. the actual value of one of the enumerated values.
     */
    static EntrustCertManagementState getInstance(int CAPIValue) {
        // This is a linear search over the three constants. The value must match exactly.
        for (EntrustCertManagementState entrustCertManagementState : EntrustCertManagementState.values()) {
            if (CAPIValue == entrustCertManagementState.intValue()) {
                return entrustCertManagementState;
            }
        }
        // An unknown native value fails loudly instead of being mapped to a default, and the
        // message lists the supported states.
        throw new IllegalArgumentException("Unsupported certificate management state; found: " + CAPIValue
                + ", supported: " + Arrays.toString(EntrustCertManagementState.values()));
    }

    /**
     * Create a local enumeration object with the given value.
     * 
     * @param i
     *            Real management state.
     */
    EntrustCertManagementState(int i) {
        m_value = i;
    }

    /**
     * Get the integer value associated with this enumeration type.
     * 
     * @return get the enumeration type integer value.
     */
    public int intValue() {
        return m_value;
    }
}
