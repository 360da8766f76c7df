package com.solrator.toolkit.roaming;

import iaik.asn1.ObjectID;

/**
 * Contains the Object IDs used by Entrust Roaming.
 *
 * entrustRoamFileEncInfo   1.2.840.113533.7.68.22
 * entrustRoamingProfile    1.2.840.113533.7.68.23
 * entrustRoamingPAB        1.2.840.113533.7.68.24
 * entrustRoamingRecipList  1.2.840.113533.7.68.25
 * entrustRoamingSLA        1.2.840.113533.7.68.26
 * entrustRoamingPRV        1.2.840.113533.7.68.27
 * entrustRoamingEOP        1.2.840.113533.7.68.28
 * entrustRoamingCAPAB      1.2.840.113533.7.79.0
 */
public class EntrustFileContentType {
    /**
     * 1.2.840.113533.7.68.22
     */
    static final ObjectID entrustRoamFileEncInfo = new ObjectID("1.2.840.113533.7.68.22", "entrustRoamFileEncInfo", "entrustRoamFileEncInfo");
    
    /**
     * 1.2.840.113533.7.68.23
     * profile
     */
    public static final ObjectID entrustRoamingProfile = new ObjectID("1.2.840.113533.7.68.23", "entrustRoamingProfile","Profile");
    
    /**
     * 1.2.840.113533.7.68.24
     * personal address book
     */
    public static ObjectID entrustRoamingPAB = new ObjectID("1.2.840.113533.7.68.24", "entrustRoamingPAB", "PAB");
    
    /**
     * 1.2.840.113533.7.68.25
     * recipient list
     */
    public static final ObjectID entrustRoamingRecipList = new ObjectID("1.2.840.113533.7.68.25", "entrustRoamingRecipList", "ReciList");
    
    /**
     * 1.2.840.113533.7.68.26
     */
    public static final ObjectID entrustRoamingSLA = new ObjectID("1.2.840.113533.7.68.26", "entrustRoamingSLA", "SLA");
    
    /**
     * 1.2.840.113533.7.68.27
     */
    public static final ObjectID entrustRoamingPRV = new ObjectID("1.2.840.113533.7.68.27", "entrustRoamingPRV", "PRV");
    
    /**
     * 1.2.840.113533.7.68.28
     */
    public static final ObjectID entrustRoamingEOP = new ObjectID("1.2.840.113533.7.68.28", "entrustRoamingEOP", "EOP");
    
    /**
     * 1.2.840.113533.7.79.0
     */
    public static final ObjectID entrustRoamingCAPAB = new ObjectID("1.2.840.113533.7.79.0","entrustRoamingCAPAB",
			    "CAPAB");
}
