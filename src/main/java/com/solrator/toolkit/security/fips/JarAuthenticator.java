package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.security.cipher.SecretKey;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Mac;

/**
 * The <code>JarAuthenticator</code> class authenticates JAR files by
 * storing a MAC value, computed over the JAR's entries, in the main
 * attributes of its <code>Manifest</code>. Two operations are supported by
 * <code>JarAuthenticator</code>: <code>authenticate</code>,
 * and <code>mac</code>. <code>authenticate</code> verifies
 * the supplied key against the stored MAC value. <code>mac</code>
 * stores the MAC value corresponding to a given key into the
 * JAR file.
 */
public class JarAuthenticator
{
    /**
     * Converts specified Jar URL to proper jar protocol. Example input: http:
     * file:/C:/web_apps/myapp.jar!/
     *
     * To: jar:http: jar:file:/C:/web_apps/myapp.jar!/
     */
    public static String convertToJarProtocol(String jarToConvert, TraceLog logger)
    {
        int suffixIndex = jarToConvert.lastIndexOf(".jar!/");
        // The suffix must end the string. "a.jar!/x" is returned unchanged.
        if (suffixIndex == -1 || suffixIndex != jarToConvert.length() - ".jar!/".length())
        {
            // Not in the form [.jar!/] at the end of the string- we can't do
            // anything with this.
            return jarToConvert;
        }

        // Case-insensitive, so "JAR:" also counts as already converted.
        if (jarToConvert.toLowerCase().startsWith("jar:"))
        {
            // The jarToConvert is already in JAR protocol. Just use
            // jarToConvert unchanged.
            logger.trace("URL to JAR file is already valid jar protocol: " + jarToConvert);
            return jarToConvert;
        }

        logger.trace("Converting to jar protocol from: " + jarToConvert);

        // Here we insert the 'jar:' stuff into the startup of a URL string.
        String result = jarToConvert;
        // The string must contain a colon thus it is one character in:
        // scheme://[user[:password]@]host[:port]/
        //
        // So if there is a colon (it should be at pos 4 for 'http://")
        // then replace the scheme with 'jar'.

        if (result.indexOf(':') != -1)
        {
            // Replaces the scheme with "jar". For example, "file:/C:/web_apps/myapp.jar!/" becomes
            // "jar:/C:/web_apps/myapp.jar!/".
            result = "jar" + result.substring(result.indexOf(':'));
        }

        // If the file protocol is already present, nothing more to add.
        if (result.indexOf("file:/", result.indexOf(':')) != -1)
        {
            logger.trace("Converted to: " + result);
            return result;
        }

        // Insert the file protocol after the 'jar:' prefix.
        result = result.substring(0, result.indexOf(':') + 1) + "file:/" + result.substring(result.indexOf(':') + 1);
        logger.trace("Converted to: " + result);

        // This replaces a string of 'file://'.
        int iChop = result.indexOf("file://");
        if (iChop != -1)
        {
            // Lops off the last slash of 'file://' so that only 'file:/'
            // precedes the file path.
            result = result.substring(0, iChop + "file://".length() - 1) + result.substring(iChop + "file://".length());
        }

        return result;
    }

    /**
     * Constructs a <code>JarAuthenticator</code> with
     * the 'DESede' MAC algorithm.
     */
    public JarAuthenticator()
    {
        setMacAlgorithm("DESede");
    }

    /**
     * Constructs a <code>JarAuthenticator</code> with
     * the specified MAC algorithm configured.
     *
     * @param macAlgorithm the MAC algorithm to use, e.g. 'DESede'
     */
    public JarAuthenticator(String macAlgorithm)
    {
        setMacAlgorithm(macAlgorithm);
    }

    /**
     * Sets the MAC algorithm. Performing a JAR file authentication
     * with this algorithm requires the use of that same algorithm.
     *
     * @param macAlgorithm the MAC algorithm to use, e.g. 'DESede'
     */
    public void setMacAlgorithm(String macAlgorithm)
    {
        if (macAlgorithm == null)
        {
            throw new IllegalArgumentException("'macAlgorithm' cannot be null");
        }

        // Create a MAC implementation and see if it is valid. Abort if the
        // MAC is unavailable.
        Mac macEngine;
        try
        {
            // The second provider is tried only when the first lacks the algorithm. If the first
            // provider is not installed, NoSuchProviderException skips the fallback.
            try
            {
                macEngine = Mac.getInstance(macAlgorithm, "Entrust");
            }
            catch (NoSuchAlgorithmException e3)
            {
                macEngine = Mac.getInstance(macAlgorithm, "IAIK");
            }

        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalArgumentException("'" + macAlgorithm + "' is not a supported MAC algorithm", e);
        }
        catch (NoSuchProviderException e)
        {
            throw new SecurityException("The 'Entrust' or 'IAIK' provider is not installed, but required", e);
        }

        // The fields change only once a usable engine exists, so a failed call keeps the previous
        // algorithm and engine.
        this.macAlgorithm = macAlgorithm;
        this.macEngine = macEngine;
    }

    /**
     * Returns the MAC algorithm used by this authenticator.
     *
     * @return the MAC algorithm used
     */
    public String getMacAlgorithm()
    {
        return this.macAlgorithm;
    }

    /**
     * Authenticates the JAR file by computing the MAC value using
     * the specified <code>key</code> and storing the MAC value in
     * <code>META-INF/MANIFEST.MF</code> (under the
     * <code>MACValue</code> property).
     *
     * @param jar the JAR file to authenticate
     * @param key the key used to create the MAC value
     * @throws java.io.IOException if an I/O error occurs during
     *            the authentication operation
     * @throws java.security.InvalidKeyException if <code>key</code>
     *            is not a valid key for the MAC algorithm
     */
    public void mac(JarFile jar, byte[] key)
        throws IOException,
        java.security.InvalidKeyException
    {
        // Checked before the arguments, so a disallowed state throws even for null input.
        SecurityEngine.assertCryptoOperationsAllowed();

        if (jar == null)
        {
            throw new IllegalArgumentException("'jar' cannot be null");
        }
        if (key == null)
        {
            throw new IllegalArgumentException("'key' cannot be null");
        }

        // Extract any existing manifest.
        Manifest manifestOriginal = loadManifest(jar);

        // Compute the MAC value.
        byte[] macValue = Util.Base64Encode(computeMac(jar, key));
        // The stored attribute is the Base64 text of the MAC, not the raw bytes.
        String macValueString = Util.toASCIIString(macValue);

        // Store the MAC value if necessary.
        if (!macValueString.equals(manifestOriginal.getMainAttributes().getValue("MACValue")))
        {
            // Reached only when MACValue is missing or differs, so repeating mac with the same key
            // and contents leaves the file untouched.
            manifestOriginal.getMainAttributes().putValue("MACValue", macValueString);
            // On success the passed JarFile is closed and the file on disk replaced, so callers
            // must reopen it.
            rewriteJar(jar, manifestOriginal);
        }
    }

    /**
     * Authenticates the JAR file against the specified <code>key</code> by
     * extracting the manifest from <code>jar</code>
     * and comparing MAC values. More specifically, this method computes
     * the MAC value of <code>jar</code> with the specified <code>key</code>
     * and compares it against the MAC value in the
     * <code>MACValue</code> manifest main attribute. Use the
     * <code>mac</code> method first to add a <code>MACValue</code>
     * attribute to the manifest. <code>key</code>
     * must correspond with the key used to create the original
     * MAC value.
     *
     * @param jar the JAR file to authenticate
     * @param key the key used to create the MAC value
     * @throws java.security.InvalidKeyException if <code>key</code>
     *            is not a valid key for the MAC algorithm
     */
    public boolean authenticate(JarFile jar, byte[] key)
        throws IOException, java.security.InvalidKeyException
    {
        // Checked before the arguments, so a disallowed state throws even for null input.
        SecurityEngine.assertCryptoOperationsAllowed();

        if (jar == null)
        {
            throw new IllegalArgumentException("'jar' cannot be null");
        }
        if (key == null)
        {
            throw new IllegalArgumentException("'key' cannot be null");
        }

        // Extract the manifest.
        Manifest manifest = loadManifest(jar);

        // Compute the MAC value.
        byte[] computedMacValue = Util.Base64Encode(computeMac(jar, key));

        // Retrieve the MAC value.
        String storedMacValueString = manifest.getMainAttributes().getValue("MACValue");
        if (storedMacValueString == null)
        {
            // A jar without MACValue fails authentication instead of throwing.
            return false;
        }

        // Ensure the 2 MAC values match.
        byte[] storedMacValue = storedMacValueString.getBytes("ASCII");
        // Both sides are Base64 ASCII bytes, so the stored text must match the encoding exactly.
        return CryptoUtils.isEqual(computedMacValue, storedMacValue);
    }

    // Loads the JAR's manifest. A new manifest is created if the manifest
    // doesn't exist.
    private Manifest loadManifest(JarFile jar)
        throws IOException
    {
        Manifest manifest;

        // See if there's an existing manifest.
        JarEntry me = jar.getJarEntry("META-INF/MANIFEST.MF");
        // The exact-name lookup missed, so a case-insensitive scan finds names like
        // "meta-inf/manifest.mf".
        if (me == null)
        {
            // Try brute-force way.
            for (Enumeration e = jar.entries(); e.hasMoreElements();)
            {
                JarEntry entry = (JarEntry)e.nextElement();
                if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
                {
                    me = entry;
                    break;
                }
            }
        }

        if (me != null)
        {
            // Extract the manifest.
            try
            {
                manifest = new Manifest(jar.getInputStream(me));
            }
            catch (IOException e)
            {
                throw (IOException)new IOException("Unable to extract the manifest from '" + jar.getName() + "'").initCause(e);
            }
        }
        else
        {
            // Create a new one.
            manifest = new Manifest();
            Attributes mainAttributes = manifest.getMainAttributes();
            // A fresh manifest gets a version and creator line so the rewritten jar carries a
            // complete main section.
            mainAttributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
            mainAttributes.putValue("Created-By", System.getProperty("java.version") + " ( " + System.getProperty("java.vendor") + ")");
        }

        return manifest;
    }

    // Computes the MAC value for all the entries in a JAR file
    // ((except for entries in the
    // 'meta-inf' directory).
    private byte[] computeMac(JarFile jar, byte[] keyBytes)
        throws IOException, java.security.InvalidKeyException
    {
        // Convert the JAR file to a byte array;
        byte[] entries = concatenateEntries(jar);

        // Configure the MAC engine with the key.
        SecretKey key = new SecretKey(keyBytes, this.macAlgorithm);
        try
        {
            // The single engine is re-keyed on every call, so one instance must not serve two
            // threads at once.
            this.macEngine.init(key);
        }
        catch (java.security.InvalidKeyException e)
        {
            throw new java.security.InvalidKeyException("The MAC key is not valid", e);
        }

        // Hash the JAR's contents.
        return this.macEngine.doFinal(entries);
    }

    // Concatenate all file data into a byte array.
    private byte[] concatenateEntries(JarFile jar)
        throws IOException
    {
        // The whole jar content is held in memory, so memory use grows with the jar's size.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

        try
        {
            // Get the JAR enumeration.
            Enumeration en = jar.entries();

            // to assure the data is always in the same order, sort em
            // Implicitly sorted by entry name
            SortedMap sortedEntries = new TreeMap();
            while (en.hasMoreElements())
            {
                JarEntry jarEntry = (JarEntry)en.nextElement();
                String jarEntryName = jarEntry.getName();

                // skip everything under META-INF
                if (!jarEntryName.toUpperCase().startsWith("META-INF"))
                {
                    // Everything under META-INF, the manifest included, is left out, so storing
                    // MACValue does not change the MAC. The upper-case prefix test also drops
                    // names such as "meta-inf-x/a".
                    sortedEntries.put(jarEntryName, jarEntry);
                }
            }
            // TreeMap orders names by case-sensitive String order, giving the same byte sequence
            // whatever the jar's internal order.
            Collection c = sortedEntries.values();

            for (Iterator i = c.iterator(); i.hasNext();)
            {
                JarEntry jarEntry = (JarEntry)i.next();
                InputStream is = jar.getInputStream(jarEntry);

                // Get the file data.
                byte[] b = new byte[1024];
                int len;
                // Only content bytes are appended, so directories and empty entries add nothing.
                while ((len = is.read(b)) > 0)
                {
                    // Add file data to the buffer.
                    buffer.write(b, 0, len);
                }
                is.close();
            }
        }
        catch (IOException e)
        {
            throw (IOException)new IOException("Error occured while reading the JAR file").initCause(e);
        }

        return buffer.toByteArray();
    }

    // Rewrite the JAR file with the supplied manifest.
    private void rewriteJar(JarFile jar, Manifest manifest)
        throws IOException
    {
        File jarFile = new File(jar.getName());
        // The temporary file sits beside the jar, and an existing file of that name is
        // overwritten.
        File jarFileTemp = new File(jar.getName() + ".tmp");

        JarEntry entry;

        try
        {
            FileOutputStream fos = new FileOutputStream(jarFileTemp);
            JarOutputStream jos = new JarOutputStream(fos, manifest);
            for (Enumeration e = jar.entries(); e.hasMoreElements();)
            {
                entry = (JarEntry)e.nextElement();
                // JarOutputStream has already written the new manifest, so the old one is skipped
                // to avoid a duplicate entry.
                if (!entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
                {
                    // Only the name is copied, so times and compression method take JarEntry
                    // defaults.
                    jos.putNextEntry(new JarEntry(entry.getName()));
                    InputStream is = jar.getInputStream(entry);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = is.read(buf)) > 0)
                    {
                        jos.write(buf, 0, len);
                    }
                    jos.closeEntry();
                }
            }
            jos.flush();
            jos.close();
            // The jar must be closed before deleting it, since an open file may not be deletable.
            jar.close();
            // If the delete fails, the .tmp file is left behind next to the original.
            if (!jarFile.delete())
            {
                throw new IOException("Unable to delete the old JAR file");
            }
            else
            {
                // If the rename fails after the delete, only the .tmp file holds the contents.
                if (!jarFileTemp.renameTo(jarFile))
                {
                    throw new IOException("Unable to rename the new JAR file");
                }
            }
        }
        catch (IOException e)
        {
            throw (IOException)new IOException("Error occured while updating '" + jar.getName() + "'").initCause(e);
        }
    }

    private String macAlgorithm;
    private Mac macEngine;
}
