/*
 * Makes key pairs either in software through CmpTransaction or inside a CAPI key container. For
 * containers, generateKeyPair builds a V2 name when both cert type and cert definition settings
 * are present and a V1 name otherwise. It then opens the provider chosen by
 * CapiCertStoreWriter.selectProvider under that name with the stored password, and picks the key
 * spec and the keyCspFlags bits.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;

import java.security.KeyPair;

class CapiKeyGenerator implements KeyGenerationUtil {

    private String reference;
    private String prefix;
    private CapiCSPConfig cspConfig;
    private CredentialStore handler;
    private SecureStringBuffer password;

    /**
     * Draws 12 bytes from the default secure random source and turns them into a string with
     * Util.toString, so each call gives a fresh value.
     */
    static String newRandomSuffix() {
        byte[] randomSuffix = new byte[12];
        Entrust.getDefaultSecureRandomInstance().nextBytes(randomSuffix);

        return Util.toString(randomSuffix, "");
    }

    CapiKeyGenerator(String reference, String prefix, CapiCSPConfig cspConfig, CredentialStore handler, SecureStringBuffer password) {
        this.reference = reference;
        this.prefix = prefix;
        // A null config is swapped for a CapiCSPConfigDefault, so selectProvider never gets a null
        // config from this class.
        this.cspConfig = cspConfig == null ? new CapiCSPConfigDefault(null) : cspConfig;
        this.handler = handler;
        this.password = password;
    }

    @Override
    public KeyPair generateKeyPair(KeyGenerationParams kgp) throws KeyGenerationException {

        // Key is generated outside of MSCAPI.
        if (kgp.isSoftwareKeyGeneration()) {
            return CmpTransaction.generateKeyPair(kgp.getKeyType());
        } else {
            try {
                EntrustCertDefnSettings defnSettings = kgp.getCertDefnSettings();
                EntrustCertTypeSettings typeSettings = kgp.getCertTypeSettings();

                // If both a cert type and a cert defn are present in the certificate policy, V2 container names are used.
                String name;

                // Example: cert type 3, cert definition 7, key index 1 and reference "ref" give
                // "4|3|7|1|ref". With either settings object missing, the V1 form is used instead,
                // such as "2|80|1|ref" for a verification key with no prefix.
                if (typeSettings != null && defnSettings != null) {
                    name = EntrustV2ContainerName.buildId(
                            typeSettings.getCerttype().getId().intValue(),
                            defnSettings.getCertdefn().getId().intValue(),
                            kgp.getKeyIndex(),
                            this.reference);
                } else {
                    name = EntrustV1ContainerName.buildId(
                            this.prefix,
                            kgp.getKeyUsage(),
                            kgp.getKeyIndex(),
                            this.reference);
                }

                String algId = CapiCertStoreWriter.selectProvider(
                        kgp.getCertDefnSettings(),
                        this.handler,
                        this.cspConfig,
                        kgp.getKeyAlgorithm());
                CryptProvider csp = CapiCertStoreWriter.openProvider(name, algId, this.password);

                KeySpec keyspec;

                // Verification keys get AT_SIGNATURE unless the cert definition sets
                // isKeyCSPForSCLO; that case and every other usage get AT_KEYEXCHANGE. This match
                // ignores case.
                if (kgp.getKeyUsage().equalsIgnoreCase("verification")) {
                    if (kgp.getCertDefnSettings() != null
                            && kgp.getCertDefnSettings().isKeyCSPForSCLO()) {
                        keyspec = KeySpec.AT_KEYEXCHANGE;
                    } else {
                        keyspec = KeySpec.AT_SIGNATURE;
                    }
                } else {
                    keyspec = KeySpec.AT_KEYEXCHANGE;
                }

                int flags = keyCspFlags(kgp.getCertDefnSettings(), kgp.getClientSettings());

                return CryptKey.generateKeyPair(csp, kgp.getKeyType(), keyspec, flags);
            } catch (CapiException cse) {
                throw new KeyGenerationException("Unable to generate '" + kgp.getKeyType().getName() + "' key in MSCAPI", cse);
            }
        }
    }

    /**
     * The defaults are not exportable and protected, which gives 2. Cert definition settings
     * replace both values, and client settings replace them again when there is no definition or
     * it has no encoded policy certificate. Example: with no definition and a client allowing
     * export and no protection, the result is 1; a definition with a policy cert, export and
     * protect gives 3 whatever the client says.
     */
    static int keyCspFlags(EntrustCertDefnSettings defnSettings, ClientSettings clientSettings) {
        boolean exportable = false;
        boolean protect = true;
        boolean noCertMatchingPolicy = true;

        if (defnSettings != null) {
            exportable = defnSettings.isKeyCSPExport();
            protect = defnSettings.isKeyCSPProtect();
            noCertMatchingPolicy = defnSettings.getEncodedCertDefnPolicyCert() == null;
        }

        if (clientSettings != null && noCertMatchingPolicy) {
            exportable = clientSettings.getPrivateKeyExportFromCapi();
            protect = !clientSettings.getAllowNoCapiProtection();
        }

        // bit 1: exportable, bit 2: user protected
        int flags = (exportable ? 1 : 0)
                | (protect ? 2 : 0);

        return flags;
    }

}
