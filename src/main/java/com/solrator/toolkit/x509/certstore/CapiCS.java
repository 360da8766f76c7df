/*
 * Collects certificates from one or more named CAPI certificate stores, by default the store named
 * "CA". listCertificates opens each named store, walks its certificates and keeps those the filter
 * accepts. findCerts filters by the requested principal and turns each kept context's encoded
 * bytes into an iaik X509Certificate.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.credentials.CapiCertFilter;
import com.solrator.toolkit.credentials.CapiIdentities;
import com.solrator.toolkit.credentials.CertIdentityCertFilter;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CapiCS extends CertificateStore
{

    public CapiCS()
    {
        storeNames = (new String[] {
            "CA"
        });
    }

    /**
     * Replaces the default with the given store names, which are searched in array order. A null
     * or empty array throws CapiException; null entries inside the array are accepted and skipped
     * during the search.
     */
    public CapiCS(String as[])
        throws CapiException
    {
        storeNames = (new String[] {
            "CA"
        });
        if(as != null && as.length != 0)
            storeNames = as;
        else
            throw new CapiException("At least one search store must be provided");
    }

    /**
     * Contexts whose bytes can't be parsed are silently left out, so the result may be empty even
     * when contexts matched. A CapiException from opening or walking the stores is traced and
     * rethrown wrapped in CertificationException.
     */
    public CertificateSet findCerts(Principal principal)
        throws CertificationException
    {
        CertificateSet certificateset;
        try
        {
            certificateset = new CertificateSet();
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new CertificationException("Could not create certificate set: " + classnotfoundexception.getMessage());
        }
        try
        {
            List list = listCertificates(new CertIdentityCertFilter(principal));
            Iterator iterator = list.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                CertContext certcontext = (CertContext)iterator.next();
                try
                {
                    certificateset.addElement(new X509Certificate(certcontext.getCertBytes()));
                }
                catch(CertificateException certificateexception) { }
            } while(true);
            return certificateset;
        }
        catch(CapiException capiexception)
        {
            log3.trace("Could not find any Certificates in Capi: " + capiexception.getMessage(), capiexception);
            throw new CertificationException("Could not find any Certificates in Capi: " + capiexception.getMessage(), capiexception);
        }
    }

    /**
     * A null filter accepts every certificate. A null store name, or a store that can't be opened,
     * is traced and skipped, and the search goes on with the next name.
     */
    private List listCertificates(CapiCertFilter capicertfilter)
        throws CapiException
    {
        LinkedList linkedlist = new LinkedList();
        for(int i = 0; i < storeNames.length; i++)
        {
            CertStore certstore = null;
            CertContext certcontext = null;
            try
            {
                if(storeNames[i] == null)
                {
                    log3.trace("Could not open null Certificate store");
                } else
                {
                    certstore = CapiIdentities.getIdentityCertStore(storeNames[i]);
                    if(certstore == null)
                    {
                        log3.trace("Could not open CAPI certificate store with name '" + storeNames[i]);
                    } else
                    {
                        do
                        {
                            // Each call is given the context returned by the one before it,
                            // starting from null, and a null result ends the walk for this store.
                            certcontext = certstore.enumCertificatesInStore(certcontext);
                            if(null == certcontext)
                                break;
                            if(capicertfilter == null || capicertfilter.acceptCertificate(certcontext, certstore))
                                linkedlist.add(certcontext);
                        } while(true);
                    }
                }
            }
            finally
            {
                // After a normal walk certcontext is already null, so this close only acts when an
                // exception left the loop; the store is closed either way.
                if(certcontext != null)
                    certcontext.close();
                if(certstore != null)
                    certstore.close();
            }
        }

        return linkedlist;
    }

    static final TraceLog log3 = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.certstore.CapiCertificateStore", "CapiCertificateStore");
    private String storeNames[];

}
