package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.security.provider.Initializer;

import java.util.jar.JarFile;

/**
 * Authenticates the FIPS 140 module. Before a FIPS 140 certified cryptographic
 * module can be used, the module itself must be authenticated.
 * <p>
 * NOTE: This class is internal and must NOT be used by applications.
 *
 */
final class FipsModuleAuthenticator
{
    private FipsModuleAuthenticator()
    {
    }
    
    /**
     * Authenticates the toolkit crypto jar files by verifying the HMAC/SHA
     * value stored in each jar's manifest against the module's MAC key.
     *
     * @throws java.lang.SecurityException if the module cannot be authenticated
     */
    static void verifyToolkitJars()
    throws SecurityException
    {
        // Every failure, including a jar failing its check, leaves as a SecurityException with the
        // cause attached.
        try
        {
            // Get the crypto jar files.
            JarFile[] cryptoJarFiles = Initializer.getToolkitCryptoJarFiles();

            JarAuthenticator authenticator = null;

            // Verify each JAR file.
            authenticator = new JarAuthenticator("HMAC/SHA");
            for (int i = 0 ; i < cryptoJarFiles.length ; ++i)
            {
                JarFile f = cryptoJarFiles[i];
                // The first jar that fails ends the loop, and the jars after it are not checked.
                if (!authenticator.authenticate(f, macKey))
                {
                    throw new SecurityException(f.getName() + " has been modified");
                }

                SecurityEngine.traceLog.trace("  '" + f.getName() + "' authentication PASSED");
            }
        }
        catch (Exception e)
        {
            throw new SecurityException("FIPS 140 cryptographic module authentication FAILED", e);
        }
    }

    // Module's MAC key. Used to detect file modification.
    private static final byte[] macKey = new byte[20];

}
