package com.solrator.toolkit.archive;

import iaik.utils.Util;

import java.io.File;

public class LargeFileOptions {
  
  private          int         memorySizeMB;          // Default size of memory storage to use

  private          int         storageFileSizeMB;     // The maximum size of the temporary files, after which new files will be created 

  private          File        storageDirectory;      // Directory where large, temporary files should be stored

  private          String      storageFilePrefix;     // Prefix of temporary files

  private          String      storageFileSuffix;     // Suffix of temporary files
  
  /**
   * Defaults are 16 MB memory, 1024 MB per file and the prefix shown. Storage directory and suffix
   * stay null.
   */
  public LargeFileOptions(){
    this.memorySizeMB = 16;
    this.storageFileSizeMB = 1024;
    this.storageFilePrefix = "EntArchive";
  }
  
  /**
   * Every value goes through its setter, so the same checks apply. A bad argument throws partway,
   * after earlier fields are already set.
   */
  public LargeFileOptions(int memorySizeMB, int storageFileSizeMB, File storageDirectory, String storageFilePrefix, String storageFileSuffix) {
    setMemorySizeMB(memorySizeMB);
    setStorageFileSizeMB(storageFileSizeMB);
    setStorageDirectory(storageDirectory);
    setStorageFilePrefix(storageFilePrefix);
    setStorageFileSuffix(storageFileSuffix);
  }

  public int getMemorySizeMB() {
    return memorySizeMB;
  }

  public void setMemorySizeMB(int newMemorySizeMB) {
    
    // The cap is 2047 because 2047 MB is 2,146,435,072 bytes, which fits in an int. 2048 MB would
    // be 2^31, one past Integer.MAX_VALUE.
    if (newMemorySizeMB > 2047) throw new IllegalArgumentException("Memory storage size is too large; maximum addressable memory size exceeded");
    // Negative sizes are clamped to 0 rather than rejected.
    if (newMemorySizeMB < 0) newMemorySizeMB = 0;
    
    this.memorySizeMB = newMemorySizeMB;
  }

  public int getStorageFileSizeMB() {
    return storageFileSizeMB;
  }

  public void setStorageFileSizeMB(int newStorageFileSizeMB) {
    // Zero and negative limits are rejected, unlike the memory size, which is clamped.
    if (newStorageFileSizeMB <  1) throw new IllegalArgumentException("The size limit of the temporary storage files must be at least 1MB");
    
    this.storageFileSizeMB = newStorageFileSizeMB;
  }

  public File getStorageDirectory() {
    return storageDirectory;
  }

  /**
   * Null is accepted and stored unchecked.
   */
  public void setStorageDirectory(File newStorageDirectory) {
   
    // Check to see if the storage directory is valid
    
    if (newStorageDirectory != null) {
    
      // ensure that the new file represents a valid directory
      if (newStorageDirectory.isDirectory() == false) throw new IllegalArgumentException("The directory where temporary storage files will be written  '" + newStorageDirectory.getAbsolutePath() + "' must represent a directory that exists on the system");
      
      // check that we can read and write to this directory if the JVM has permission to do so
      if (Util.doCheckWritePermission()) {
        // Read and write access is only tested when Util.doCheckWritePermission() returns true.
        // Otherwise only existence as a directory is enforced.
        if ( newStorageDirectory.canRead() == false || newStorageDirectory.canWrite() == false) throw new IllegalArgumentException("The directory where temporary storage files will be written  '" + newStorageDirectory.getAbsolutePath() + "' must permit read and write operations");
      }
    }

    // If we got here then it is safe to set the directory
    this.storageDirectory = newStorageDirectory;
    
  }

  public String getStorageFilePrefix() {
    return storageFilePrefix;
  }

  public void setStorageFilePrefix(String newStorageFilePrefix) {
    if (newStorageFilePrefix == null) throw new IllegalArgumentException("The storage file prefix cannot be null");
    
    // Three characters is also the shortest prefix File.createTempFile accepts.
    if (newStorageFilePrefix.length() < 3) throw new IllegalArgumentException("The storage file prefix must be at least three characters long");
    
    this.storageFilePrefix = newStorageFilePrefix;
  }

  public String getStorageFileSuffix() {
    return storageFileSuffix;
  }

  public void setStorageFileSuffix(String newStorageFileSuffix) {
    // Any value, including null, is stored without checks.
    this.storageFileSuffix = newStorageFileSuffix;
  }

}
