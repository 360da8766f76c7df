/*
 * Checks that each crypto jar reported by Initializer is signed by one fixed code-signing
 * certificate built into this class. The certificate is parsed once when the class initializes.
 * verifyToolkitJars passes each jar to JarVerifier, which requires every non-directory entry
 * outside META-INF to carry a certificate chain whose first certificate equals the embedded one.
 * The first failure stops the loop and is reported as a single SecurityException.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarFile;

/*
 * Checks that the toolkit's crypto jar files are signed by the
 * embedded code-signing certificate.
 */
public class ToolkitSignatureCheck2Impl {
    /**
     * Hex text of the DER-encoded certificate, turned into bytes and parsed by the static
     * initializer below.
     */
    private static final String embeddedCertHex = "308203A930820291A00302010202143D465669F73A88BEA3D4761087D5A360608A80ED300D06092A864886F70D01010B05003060311B3019060355040A0C124F7261636C6520436F72706F726174696F6E31233021060355040B0C1A4A61766120536F66747761726520436F6465205369676E696E67311C301A06035504030C134A434520436F6465205369676E696E67204341301E170D3230313131303032303731345A170D3235313131303032303731345A3054311B3019060355040A0C124F7261636C6520436F72706F726174696F6E31233021060355040B0C1A4A61766120536F66747761726520436F6465205369676E696E673110300E06035504030C07456E747275737430820122300D06092A864886F70D01010105000382010F003082010A02820101008ABF25E7745EFC0E891ACD3E68D1D17F10B7C4B2262E6C27904CE8585F76C1F6F0575AE3DD59602638D431064E81C2B78D0610974EB3DF30E2BD1C6F3AD84F9955940570B8902BEE9A54330AF8DBC09F6929CA4FA6FE874A66E577DF045DF7919CAE0A249D9F89D12B1C81845CD0E84C456AA4BFB789C449782238CE3A2DDE65EBD29CBA0A1423E49F724CA46DB6870624ADFB229B811E4AF18A3A3BD25FA30C7B010B891B86F79ACCD04F06D906EEC6F07B9D197127DB507097F86F5B251AEBEF3ADF8C42A1C8C7F6C67DD024076B230DCE959936D9C8F60F032E7B03D69DBA694BB0128AACB2258C9FCD61386D412B252B4DA3939D2220900862C853F37A910203010001A3673065301F0603551D2304183016801459D50184D3023B8D41974697E7A55107BC6C202B30130603551D25040C300A06082B06010505070303301D0603551D0E0416041448F2297142023EBE78D67AC68B1A858BEB7472A1300E0603551D0F0101FF040403020780300D06092A864886F70D01010B050003820101007EEFC663D85737519F1634AA62805E8C36AD9B67E54084912DA09D5D95179A59431E8C868A1A4C5EAAE6A12DE93A97000D1D49DEE8EAF97FCACAEA67B019AA0BC5DE98C1C21636687F2E770CB51A406C203798DC3A88548B9A90D3BCFFCB09D1090110D4ECDD63804056F99451FAC4639A9EB05585AA16419A843D170287766EB4C77CC9CD6F762BEBD5532187FEBCC78BA630D08ACDB24127FF20485C1EE961C85398DEDDC0966596461412EBB430F37DDB6B834EEB415DBD7BBC11812EAD76948F0FAE13FDF36E3E0E8EF01204106392C93774EB1E980C940E3901FA8B6CE0D944C9F513F09F28263419A4F07EBCEDABC8565984545FE3B8F538785D6F4D02";
    /**
     * Final and assigned only in the static block, so every check compares against the same parsed
     * object.
     */
    private static final X509Certificate embeddedCertificate;
    
    static {
        // A parse failure is thrown as an error from class initialization. The class then cannot
        // be used, so no jar check can run without the certificate.
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(Util.toByteArray(embeddedCertHex));
            embeddedCertificate = (X509Certificate)factory.generateCertificate(bais);
        } catch (Exception ex) {
            // this should never happen but if it does then we should not allow
            // the toolkit to be used on this runtime
            throw new EntrustLogicError("Unable to initizlize Examplesoft's " +
                    "embedded code-signing verification certificate", ex);
        }
    }
    /**
     * Only static members are used; no instance is ever created.
     */
    private ToolkitSignatureCheck2Impl() {
    }

    
    
    /**
     * Nothing is returned: a normal return means every jar passed, and any failure surfaces as a
     * SecurityException.
     */
    static void verifyToolkitJars() throws SecurityException {

        /*
         * Checks the toolkit crypto jars against the embedded
         * public certificate.
         */
        TraceLog log = Initializer.traceLog;
        
        try {
            
            // Go through each jar file checking for the signature
            JarFile[] jarFiles = Initializer.getToolkitCryptoJarFiles();
            for (int i = 0; i < jarFiles.length; i++) {
                JarFile jar = jarFiles[i];
                // JarVerifier compares with equals against this certificate, so the signer's leaf
                // certificate must match it exactly.
                JarVerifier.verifyJarSignatures(jar, embeddedCertificate);

                // The trace line is written only after the jar's verification returned without
                // throwing.
                log.trace("  '"+jar.getName()+"' integrity check PASSED");
            }
            
          // Wrap any failure in a security exception.
        } catch (Exception e) {
            // Missing signatures, a wrong signer and I/O errors all end up here, wrapped with the
            // original exception as the cause.
            throw new SecurityException("Self-Integrity Check FAILED", e);
        }

    }
    
}
