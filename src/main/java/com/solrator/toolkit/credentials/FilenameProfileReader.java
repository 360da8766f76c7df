package com.solrator.toolkit.credentials;

import java.io.FileNotFoundException;

/**
 * This class inherits from the CredentialReader class.
 * It instantiates a credential reader that reads Entrust encrypted files (EEF)
 * and allows the recovery of any Entrust credential.
 */
public final class FilenameProfileReader extends CredentialReader {

    /**
     * Constructs a new credential reader that reads Entrust encrypted files (EEF)
     * located in the specified path.
     * 
     * @param fileName
     *          the name of the file
     * 
     * @throws FileNotFoundException
     *          if the path does not point to an existing file on the file system OR
     *          it does not represent a normal file
     */
    public FilenameProfileReader(String fileName) throws FileNotFoundException {
        
        // Null is rejected here. The declared FileNotFoundException can only come from
        // constructing FileProfileReader.
        if (fileName == null) 
        {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
       
        // This reader delegates all reading to the inherited 'verifier' field.
        verifier = new FileProfileReader(fileName);
    }

    @Override
    public String getType() {
    	// The fixed name "FilenameProfileReader" is what callers see from getType.
    	return "FilenameProfileReader";
    }
}
