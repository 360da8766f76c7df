/*
 * Gets client credentials for an SSL client context from a javax.net.ssl X509KeyManager. For each
 * requested certificate type it maps the code to a key algorithm name, asks for the matching
 * client aliases and keeps the first usable one. It then builds a KeyAndCert from that alias's
 * certificate chain and private key. getClientCredentials overrides the SSLClientContext hook, and
 * the constructors and clone only supply the key manager and debug logger it reads.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;

import java.security.Principal;

public class JSSEClientContextJSSE extends SSLClientContext implements Cloneable{

    protected javax.net.ssl.X509KeyManager keyManager_;

    protected iaik.security.jsse.utils.Debug debug_ = iaik.security.jsse
            .utils.Debug.getInstance();

    public JSSEClientContextJSSE(javax.net.ssl.X509KeyManager keyManager) {
        super();
        keyManager_ = keyManager;
    }

    /**
     * Copy constructor used by clone; the clone shares the source's key manager and debug logger
     * references.
     */
    protected JSSEClientContextJSSE(JSSEClientContextJSSE context) {
        super(context);        
        keyManager_ = context.keyManager_;
        debug_ = context.debug_;
    }

    public JSSEClientContextJSSE(SSLClientContext context, javax.net.ssl.X509KeyManager keyManager) {
        super(context);
        debug_.println("JSSEClientContextJSSE(SSLClientContext ctx, X509KeyManager manager) constructor");
        keyManager_ = keyManager;
    }

    @Override
    protected KeyAndCert[] getClientCredentials(Principal[] p, 
            byte[] type) {
        debug_.println("Searching for matching client certificate ... ");
        String[] alias;
        String ctype;

        java.util.Vector certs = new java.util.Vector();

        for (int i = 0; i < type.length; i++) {
            // Reset each round so that a code outside 1 to 4 passes null to the key manager rather
            // than the previous type's name.
            ctype = null;
            
            debug_.println("Type " + (type[i]));
            
            // map the requested certificate type to a key algorithm name
            switch(type[i]) {
                case 1 :
                    ctype = "RSA";
                    break;
                case 2 :
                    ctype = "DSA";
                    break;
                case 3 :
                    ctype = "DH";
                    break;
                case 4 :
                    ctype = "DH";
                    break;
            }
            
            // Only alias[0] is used, so which credential is chosen depends on the order in which
            // the key manager returns its aliases.
            alias = keyManager_.getClientAliases(ctype, p);                        
            
            // A null or empty result skips this type, so the returned array can be shorter than
            // type, down to zero length.
            if ((alias == null) || (alias.length == 0)) {
                debug_.println("Found alias: null for type: " + ctype);
                continue;
            }
            
            debug_.println("Found alias: " + alias[0] + " for type: " + ctype);
            
            // Aliases are not deduplicated: codes 3 and 4 both map to DH, so a request of {3, 4}
            // can add the same alias twice.
            if((alias[0] != null) && (alias[0].length() > 0)) 
                certs.addElement(alias[0]);
        }
        
        KeyAndCert[] kac = new KeyAndCert[certs.size()];
        
        // One KeyAndCert per collected alias, in request order, with chain and key looked up again
        // by alias.
        for (int i = 0; i < certs.size(); i++) {            
            kac[i] = new KeyAndCert(keyManager_.getCertificateChain((String)certs.elementAt(i)),
                    keyManager_.getPrivateKey((String)certs.elementAt(i)));
        }

        return kac;
    }

    @Override
    public Object clone() {
        return (new JSSEClientContextJSSE(this));
    }
}
