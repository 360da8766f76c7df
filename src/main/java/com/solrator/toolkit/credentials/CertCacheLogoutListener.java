/*
 * On logout, saves the identity's cross-certificate cache to a .xcc file in its profile directory.
 * It does nothing when there is no profile name, no credential writer or no cache, or when the
 * client settings disable the cross-cert cache.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.certstore.ArchiveCertCache;

import java.io.File;
import java.io.FileOutputStream;

class CertCacheLogoutListener implements LogoutListener {

    private ArchiveCertCache certCache;
    final DigitalIdentity identity;
    
    CertCacheLogoutListener(DigitalIdentity identity, ArchiveCertCache certCache) {
         this.identity = identity;
         this.certCache = certCache;
    }
    
    @Override
    public void logout() {
        // Checked first because a null name would otherwise produce a file named "null.xcc".
        if (identity.profileName == null) {
            return;
        }
        if (identity.config.getCredentialWriter() == null) {
            return;
        }
        
        if (certCache == null) {
            return;
        }
        
        if (!identity.config.getClientSettings().isXCertCacheEnabled()) {
            return;
        }
        
        File xccFile = new File(identity.profileDirectory, identity.profileName + ".xcc");
        try {
            FileOutputStream os = new FileOutputStream(xccFile);
            certCache.addMemoryCache();
            certCache.write(os, ArchiveCertCache.CROSS_CERT_ONLY);
            os.close();
        } catch (Exception e) {
            identity.eventLog.logError("XCC_WRITE_FAILED", "An error occurred while writing the user's .xcc file '" + xccFile + "': " + e.toString());
        }
    }
}
