/*
 * Writes a profile to a named file by opening a FileOutputStream on that path only when writing
 * starts and handing it to the inherited writeProfile. The constructor splits a name containing
 * .epf into directory and base name for the base class accessors.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class ProfileFileWriter extends ProfileStreamWriter
{

  ProfileFileWriter (String filename, int hashCount)
  {
     File fil = new File(filename);
     String leaf = fil.getName();
     // lastIndexOf on the lower-cased leaf finds the extension case-insensitively;
     // "/keys/user.EPF" gives directory "/keys" and baseName "user". Without ".epf" both fields
     // stay null.
     int i = leaf.toLowerCase().lastIndexOf(".epf");
     if (i>=0)
     {
       directory = fil.getParent();
       baseName = leaf.substring(0,i);
     }
     
    this.filename = filename;
    this.hashCount = hashCount;
  }
  
  private String filename; 
  
  @Override
  void writeCredential (CredentialEntry newsigner, EntrustCertTypeSettings settings,
                        boolean addSigner)
      throws UserFatalException
  {
    try
    {
      File  feprofile = new File(this.filename);
      // The file is created or truncated here; this override does not clear writable, so the same
      // writer can write the file again.
      this.outputStream = new FileOutputStream(feprofile);
    }
    catch (IOException ie)
    {
      throw new UserFatalException("An error occured while writing the Entrust profile format Digital Identity to a file(EPF)",
                                              ie);
    }

    writeProfile(newsigner, settings);
  }
  
  @Override
  CredentialWriterType getWriterType ()
  {
    return CredentialWriterType.FILENAME_PROFILE_WRITER;
  }


}
