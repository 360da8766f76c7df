package com.solrator.toolkit.smproxy;

/**
 * The type of an SMProxy.
 */
public class SMProxyType
{

 public enum SMType {ENTRUST_CMP, ENTRUST_LDAP, ENTRUST_SPEKE};

    SMType type;

    /**
     * Creates a new SMProxyType of the given type.
     *
     * @param        type the SMProxy type.
     *
     */
    public SMProxyType(SMType type)
    {
        this.type=type;

    }


	
    public String getTypeName()
    {
       // A null type matches none of the branches and yields the fallback name.
       if (type==SMType.ENTRUST_CMP)
    	   return "Entrust-cmp";
       else if (type==SMType.ENTRUST_LDAP)
    	   return "Entrust-ldap";
       else if (type==SMType.ENTRUST_SPEKE)
    	   return "Entrust-speke";
       else 
    	   return "Entrust-UNKNOWN";
    }


}
