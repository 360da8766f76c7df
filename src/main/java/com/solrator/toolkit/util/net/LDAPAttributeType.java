package com.solrator.toolkit.util.net;

/**
 * This defines an LDAPAttribute: its name in the directory and a display name
 */
public abstract class LDAPAttributeType {
    private String directoryAttributeName;
    private String displayName;

    /**
     * Either name may be null; toString then returns null.
     */
    public LDAPAttributeType(String directoryAttributeName, String displayName){
        this.directoryAttributeName = directoryAttributeName;
        this.displayName = displayName;
    }

    /*
        Returns the attribute name
          */
    public String getDirectoryAttributeName(){
        return directoryAttributeName;
    }

    /*
     Returns the display name
     */
    @Override
    public String toString(){
        return displayName;
    }
}
