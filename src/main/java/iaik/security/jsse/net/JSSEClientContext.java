/*
 * Gets client credentials for an SSL client context from a com.sun.net.ssl X509KeyManager. For
 * each requested certificate type it asks for one alias, then builds a KeyAndCert from that
 * alias's certificate chain and private key. getClientCredentials overrides the SSLClientContext
 * hook, and the constructors and clone only set up the key manager and debug logger it reads.
 * keyManager_ is dereferenced once per type code, so it must be non-null whenever the type array
 * is non-empty.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;

import java.security.Principal;

public class JSSEClientContext extends SSLClientContext implements Cloneable {

    protected com.sun.net.ssl.X509KeyManager keyManager_;

    protected iaik.security.jsse.utils.Debug debug_ = iaik.security.jsse
            .utils.Debug.getInstance();

    public JSSEClientContext(com.sun.net.ssl.X509KeyManager keyManager) {
        super();
        keyManager_ = keyManager;
    }

    /**
     * Copy constructor used by clone; the clone shares the source's key manager and debug logger
     * references.
     */
    protected JSSEClientContext(JSSEClientContext context) {
        super(context);
        keyManager_ = context.keyManager_;
        debug_ = context.debug_;
    }

    public JSSEClientContext(SSLClientContext context, com.sun.net.ssl.X509KeyManager keyManager) {
        super(context);
        debug_.println("JSSE CCTX");
        keyManager_ = keyManager;
    }

    @Override
    protected KeyAndCert[] getClientCredentials(Principal[] p, 
            byte[] type) {
        debug_.println("Searching for matching client certificate ... ");
        String alias, ctype;

        java.util.Vector certs = new java.util.Vector();

        // Each type code yields at most one alias, kept in request order; codes outside 1 to 4
        // leave ctype null and still reach the key manager.
        for (int i = 0; i < type.length; i++) {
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
            
            alias = keyManager_.chooseClientAlias(ctype, p);                        
            
            debug_.println("Found alias: " + alias + " for type: " + ctype);
            
            // Aliases are not deduplicated: codes 3 and 4 both map to DH, so a request of {3, 4}
            // can add the same alias twice and return two identical credentials.
            if((alias != null) && (alias.length() > 0)) 
                certs.addElement(alias);
        }
        
        KeyAndCert[] kac = new KeyAndCert[certs.size()];
        
        // Chain and key are fetched by alias, one KeyAndCert per collected alias; an empty type
        // array or no usable alias gives a zero-length array.
        for (int i = 0; i < certs.size(); i++) {            
            kac[i] = new KeyAndCert(keyManager_.getCertificateChain((String)certs.elementAt(i)),
                    keyManager_.getPrivateKey((String)certs.elementAt(i)));
        }

        return kac;
    }

    @Override
    public Object clone() {
        return (new JSSEClientContext(this));
    }
}
