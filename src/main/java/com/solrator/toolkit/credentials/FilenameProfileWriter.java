package com.solrator.toolkit.credentials;

import iaik.utils.Util;

import java.io.File;

/**
 * Constructs a new credential writer that writes Entrust encrypted files (EEF).
 */
public final class FilenameProfileWriter extends CredentialWriter {

    /** The default algorithm used to encrypt the .epf file */
    public static final String DEFAULT_PROTECTION_ALGORITHM = EntrustProfileProtectionAlgorithms.CAST128_CBC_AND_SHA1;

    /** The default 'hash-count' value used to encrypt the .epf file */
    public static final int DEFAULT_HASH_COUNT              = 10000;

    /** The minimum value for 'hash-count' used to encrypt the .epf file */
    public static final int MINIMUM_HASH_COUNT              = 5000;

    /**
     * Constructs a new credential writer to write Entrust encrypted files (EEF).
     * 
     * The new credential writer is created with a hash count value of 0.
     * 
     * @param fileName
     *          the name of the file
     */
    public FilenameProfileWriter(String fileName) {

        // Passes a hash count of 0, which goes through the same checkHashCount validation against
        // MINIMUM_HASH_COUNT as an explicit value.
        this(fileName, 0);
    }

    /**
     * Constructs a new credential writer to write Entrust encrypted files (EEF).
     * 
     * The new credential writer will attempt to encrypt the information
     * using the provided configuration parameters.
     * 
     * @param fileName
     *          a path to which the file wil be written. If it exists, it must be a
     *          normal file that may be written to
     * 
     * @param protectionAlgorithm
     *           one of the EPF protection algorithms, or null.
     * 
     * @param hashCount
     *           the PBE hash count value used to encrypt the content.
     * 
     * @throws IllegalArgumentException
     *           if the 'fileName' parameter is null OR
     *           the 'fileName' does not point to a normal file that may be written to OR
     *           'protectionAlgorithm' is not a supported algorithm
     * 
     */
    public FilenameProfileWriter(String fileName, String protectionAlgorithm, int hashCount) {
    	
        // verify 'fileName' is a valid filename and the file may be written to
        if (fileName == null) 
        {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        
        // validate 'fileName'
        File file = new File(fileName);
        // A path that does not exist yet is accepted. Only an existing path must be a regular
        // file, so a directory is rejected.
        if (file.exists())
        {
            if (!file.isFile())
            {
                throw new IllegalArgumentException("'" + fileName + "' does not represent a normal file");
            }
            // write access is only checked when write-permission checks are enabled
            if (Util.doCheckWritePermission() && !file.canWrite())
            {
                // canWrite is consulted only when Util.doCheckWritePermission() is true. Otherwise
                // an existing read-only file passes here.
                throw new IllegalArgumentException("'" + fileName + "' represents a file that cannot be written to");
            }
        }
        
        // validate 'protectionAlgorithm'
        EntrustProfileProtectionAlgorithms.getKeySize(protectionAlgorithm);

        // validate 'hashCount'
        ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
        
        // Reached only after the file, algorithm and hash-count checks. A null algorithm passes,
        // because getKeySize returns 0 for null.
        handler = new ProfileFileWriter(fileName, hashCount);
        ((ProfileFileWriter) handler).setProtectionProfile(protectionAlgorithm);
    }

    /**
     * Constructs a new credential writer to write Entrust encrypted files (EEF).
     * 
     * The new credential writer will attempt to encrypt the information
     * using the provided configuration parameters.
     * 
     * @param fileName
     *          a path to which the file wil be written. If it exists, it must be a
     *          normal file that may be written to
     * 
     * @param hashCount
     *           the PBE hash count value used to encrypt the content.
     * 
     * @throws IllegalArgumentException
     *           if the 'fileName' parameter is null OR
     *           the 'fileName' does not point to a normal file that may be written to
     * 
     */
    public FilenameProfileWriter(String fileName, int hashCount) {
        
        // verify 'fileName' is a valid filename and the file may be written to
        if (fileName == null) 
        {
            // The checks match the three-argument constructor except for algorithm validation;
            // keep the two constructors in step.
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        
        // validate 'fileName'
        File file = new File(fileName);
        if (file.exists())
        {
            if (!file.isFile())
            {
                throw new IllegalArgumentException("'" + fileName + "' does not represent a normal file");
            }
            // write access is only checked when write-permission checks are enabled
            if (Util.doCheckWritePermission() && !file.canWrite())
            {
                throw new IllegalArgumentException("'" + fileName + "' represents a file that cannot be written to");
            }
        }

        // validate 'hashCount'
        ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

        handler = new ProfileFileWriter(fileName, hashCount);
    }

    @Override
    public String getType() {
    	// The fixed name "FilenameProfileWriter" is what callers see from getType.
    	return "FilenameProfileWriter";
    }

}
