package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * Structure that provide the following information:    <ul>
 * <li>The container name of a key or the key set name containing a
 * key  CryptAcquireContext or CryptCreateKey
 * <li>The application-defined provider that is used when calling
 * CryptAcquireContext.    <li>The application-defined provider type used
 * when calling CryptAcquireContext.    <li>Flag values that indicate how
 * the key is opened.    <li>The KeySpec that indicates how the key is
 * used. This enumeration is defined in Wincrypt.h.      These parameters
 * are stored in SPC_KEY_PROV_INFO_STRUCT and are used when
 * calling the following functions:    <ul>
 * <li>CryptAcquireContext    <li>CryptGetUserKey    <li>CryptSetProvParam
 * (PP_KEYSPEC)         When working with smart cards, only the
 * dwKeySpec property is used.</ul>
 *
 * @see CertContext
 */
public final class CryptKeyProvInfo
{
    /**
     * The object is left empty for setParameters to fill.
     */
    CryptKeyProvInfo(){}

    public CryptKeyProvInfo(String containerName,
                            String providerName,
                            com.solrator.toolkit.capi.ProviderType providerType,
                            int flags,
                            KeySpec keySpec){
        m_containerName = containerName;
        m_providerName  = providerName;
        // Only the int value of providerType is stored, and a null providerType fails here.
        m_providerType  = providerType.getValue();
        m_flags         = flags;
        m_keySpec       = keySpec;
    }

    public CryptKeyProvInfo(CryptKey key)
        throws CapiException
    {
        CryptProvider provider = key.getCryptProvider();
        m_containerName = provider.getContainerName();
        ProviderInfo pi = provider.getProviderInfo();
        m_providerName = pi.getProviderName();
        m_providerType = pi.getProviderType().getValue();
        // Flags are always 0 when the object is built from a key.
        m_flags = 0;
        m_keySpec = key.getKeySpec();
    }

        protected void setParameters(String pwszContainerName,
                                     String pwszProvName,
                                     int dwProvType,
                                     int dwFlags,
                                     int dwKeySpec){
                m_containerName = pwszContainerName;
                m_providerName  = pwszProvName;
                m_providerType  = dwProvType;
                m_flags         = dwFlags;

                // Any dwKeySpec other than these two leaves m_keySpec null, which makes
                // getKeySpecInt fail.
                if( dwKeySpec == KeySpec.AT_KEYEXCHANGE.getValue() )
                        m_keySpec = KeySpec.AT_KEYEXCHANGE;
                else if( dwKeySpec == KeySpec.AT_SIGNATURE.getValue() )
                        m_keySpec = KeySpec.AT_SIGNATURE;
                else
                        m_keySpec = null;
        }

	/**
         * Key container name.
         *
	 */
	public String getContainerName() {
            return m_containerName;
	}

	/**
         * The flags used when calling CryptAcquireContext.
         *
	 */
	public int getFlags() {
            return m_flags;
	}

	/**
         * The dwKeySpec is one of several KeySpec enumeration values,
                *           which specify the type of key to use. The possible values are               *           defined in Wincrypt.h.
         *
	 */
	public KeySpec getKeySpec() {
            return m_keySpec;
	}

        public int getKeySpecInt(){
            // This fails when the key spec was left null.
            return m_keySpec.getValue();
        }

	/**
         * The name of the cryptographic service provider .
         *
	 */
	public String getProviderName() {
            return m_providerName;
	}

	/**
         * The provider type that can be used with CryptAcquireContext                  to acquire the appropriate provider of the correct type.
         *
	 */
	public ProviderType getProviderType() {
            // A new conversion from the stored int happens on every call.
            return ProviderType.intToProviderType( m_providerType );
	}

        public int getProviderTypeInt(){
            return m_providerType;
        }

        @Override
        public boolean equals(Object other){
            boolean retval = true;

            if(other == null)
                retval = false;
            else if(other == this)
                retval = true;
            else if(!(other instanceof CryptKeyProvInfo))
                retval = false;
            else{
                CryptKeyProvInfo otherKeyProvInfo = (CryptKeyProvInfo)other;
    
                // Null names compare equal only to null names. Provider types are compared with ==
                // on what intToProviderType returns. A null key spec compares equal only to a
                // null key spec.
                retval =
                    (getContainerName() == null ? otherKeyProvInfo.getContainerName() == null : getContainerName().equals( otherKeyProvInfo.getContainerName() )) &&
                    (getProviderName() == null ? otherKeyProvInfo.getProviderName() == null : getProviderName().equals( otherKeyProvInfo.getProviderName() )) &&
                    getProviderType() == otherKeyProvInfo.getProviderType() &&
                    getFlags() == otherKeyProvInfo.getFlags() &&
                    (getKeySpec() == null ? otherKeyProvInfo.getKeySpec() == null : getKeySpec().equals( otherKeyProvInfo.getKeySpec() ));
            }
            return retval;
        }

        @Override
        public int hashCode(){
            // This uses the same five fields as equals(), each folded in with 31 * previous +
            // field. For example, with both names null it starts 7, then 217, then 6727.
            int retval = 7;
            retval = 31 * retval + (getContainerName() == null ? 0 : getContainerName().hashCode());
            retval = 31 * retval + (getProviderName() == null ? 0 : getProviderName().hashCode());
            retval = 31 * retval + getProviderType().getValue();
            retval = 31 * retval + getFlags();
            // A null key spec contributes 0.
            retval = 31 * retval + (getKeySpec() == null ? 0 : getKeySpec().getValue());
            return retval;
        }

        private String m_containerName = null;
        private String m_providerName  = null;
        private int    m_providerType  = 0;
        private int    m_flags         = 0;
        private KeySpec m_keySpec;
}
