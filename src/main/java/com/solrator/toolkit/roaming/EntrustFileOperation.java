package com.solrator.toolkit.roaming;

import iaik.asn1.ENUMERATED;

/**
 * EntrustFileOperation contains the enumerated values of the file operations.
 * EntrustFileOperation = {
 * operation ENUMERATED {
 * replace(1),
 * delete(2)
 * }
 */
public class EntrustFileOperation {
    /**
     * These public, non-final instances are compared by reference in EntrustFileDesc, so
     * reassigning them changes which operations that constructor accepts.
     */
    public static ENUMERATED REPLACE = new ENUMERATED(1);
    public static ENUMERATED DELETE = new ENUMERATED(2);
}
