package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class describes the parameters to be passed to a KeyGenerationUtil
 * when asking it to generate a key pair. A KeyGenerationUtil uses the
 * accessors to get all the necessary information for the generation.
 */
public class KeyGenerationParams 
 {
    /**
     * The fields are set only by the constructors; no setters exist, so an instance keeps its
     * values.
     */
    private EntrustAsymKeyType      keyType;
    private String                  keyUsage;
    private EntrustCertTypeSettings certTypeSettings;
    private EntrustCertDefnSettings certDefnSettings;
    private int                     policyFlags;
    private boolean                 recoverable;
    private ClientSettings          clientSettings;
    
    /**
     * Leaves the settings null, policyFlags 0 and recoverable false; the package accessors then
     * return these defaults.
     */
    KeyGenerationParams(EntrustAsymKeyType keyType, String keyUsage) 
    {
        this.keyType   = keyType;
        this.keyUsage = keyUsage;
    }
    
    KeyGenerationParams(EntrustAsymKeyType keyType, String keyUsage, 
                        EntrustCertTypeSettings certTypeSettings, EntrustCertDefnSettings certDefnSettings,
                        ClientSettings clientSettings, 
                        int policyFlags, boolean recoverable) 
    {
        // Chains to the two-argument constructor so keyType and keyUsage are assigned in one
        // place.
        this(keyType, keyUsage);
        this.certTypeSettings = certTypeSettings;
        this.certDefnSettings = certDefnSettings;
        this.clientSettings  = clientSettings;
        this.policyFlags     = policyFlags;
        this.recoverable     = recoverable;
    }

    /**
     * Gets the key algorithm for the generation.
     * 
     * @return the name of the algorithm 
     */
    public String getKeyAlgorithm() 
    {
        // Delegates to keyType. A null keyType causes a NullPointerException here and in
        // getKeySizeBits and getKeyParams.
        return keyType.getKeyAlgorithm();
    }
    
    
    /**
     * Gets the key size in bits for the generation.
     * 
     * @return the size in bits of the key to be generated.
     */
    public int getKeySizeBits() 
    {
        return keyType.getKeySizeBits();
    }
    
    
    /**
     * Gets the specific key algorithm parameters for the generation.
     *
     * @return an object of AlgorithmParameterSpec if needed or null
     */
    public AlgorithmParameterSpec getKeyParams()
    {
        // Null means the key type needs no extra algorithm parameters.
        return keyType.getKeyParams();
    }
    
    /**
     * Gets the key type
     * 
     * @return the key type 
     */
    public EntrustAsymKeyType getKeyType()
    {
        return keyType;
    }

    /**
     * Gets the key usage 
     * 
     * @return the key usage
     */
    public String getKeyUsage()
    {
        return keyUsage;
    }

    /**
     * Gets Entrust certificate type settings for the new certificate.
     * 
     * @return the Entrust certificate type settings 
     */
    EntrustCertTypeSettings getCertTypeSettings()
    {
        return certTypeSettings;
    }

    /**
     * Gets Entrust certificate definition settings for the new certificate profile.
     * 
     * @return the Entrust certificate definition settings
     */
    EntrustCertDefnSettings getCertDefnSettings()
    {
        return certDefnSettings;
    }

    /**
     * Gets Entrust client settings for the user of the new certificate 
     * 
     * @return the Entrust client settings 
     */
    ClientSettings getClientSettings()
    {
        return clientSettings;
    }
    
    /**
     * Gets the policy flags.
     * 
     * @return the policy flag 
     */
    int getPolicyFlags()
    {
        return policyFlags;
    }
    
    /**
     * Whether the key pair is made in software rather than in the key store that keeps it: a key
     * the CA backs up (recoverable) must be exportable.
     */
    boolean isSoftwareKeyGeneration()
    {
        return recoverable;
    }

    /**
     * The index of the new key among the keys of its kind that the identity holds: a new or
     * recovered identity's keys are the first (0).
     */
    int getKeyIndex()
    {
        return 0;
    }

    /**
     * Gets an information about key recovery support.
     *  
     * @return true if key recovery is supported.
     */
    boolean isRecoverable()
    {
        return recoverable;
    }    
 }
