package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.roaming.EntrustFileContentType;
import com.solrator.toolkit.roaming.EntrustFiles;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileRetriever;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A credential reader for profiles retrieved from a roaming server.
 */
class RoamingCredentialReader2 extends BaseProfileReader
{
  /**
   * Creates a credential reader that will access files from a server.
   *
   * @param roamingName The roaming username (or distinguished name).
   * @param configuration The configuration that indicates the destination roaming server.
   */
  RoamingCredentialReader2(String roamingName, RoamingConfiguration configuration)
  {
    // No argument is checked here; a null name or configuration surfaces only when the files are
    // retrieved in openWithPassword.
    this.configuration = configuration;
    this.roamingName = roamingName;
    this.reader = new ApfReader();
  }

  String getRoamingName()
  {
    return roamingName;
  }

  RoamingConfiguration getConfiguration()
  {
    return configuration;
  }

  @Override
  CredentialReaderType getKind()
  {
    return CredentialReaderType.ROAMING_READER;
  }

  /**
   * Reads the roaming files and verifies the identity using the login password.
   * @exclude
   *
   * @param user The user to load the identity for.
   * @param password The user's password.
   * @exception UserBadPasswordException If the user's password is incorrect.
   * @exception UserFatalException If the identity could not be adequately loaded.
   */
  @Override
  void writeCredential(User user, SecureStringBuffer password)
      throws UserFatalException, UserBadPasswordException
  {
    // Files are fetched anew on every password login, using the password itself.
    RoamingFileRetriever retriever = new RoamingFileRetriever(this.roamingName, this.configuration);

    try {
      // Holding the retrieved files in a field keeps them available after this method returns.
      this.files = retriever.retrieveFiles(password);
    } catch (RoamingException e) {
      throw new UserFatalException("Could not read roaming digital identity", e);
    }

    byte[] profile;

    try {
      // Only the roaming profile file is parsed here; any other retrieved files are only held.
      profile = this.files.getFile(EntrustFileContentType.entrustRoamingProfile).getWholeValue();
    } catch (iaik.utils.InternalErrorException e) {
      throw new UserFatalException("Could not read roaming digital identity", e);
    }

    // The profile must be loaded into the reader before the base class verifies the password
    // against it.
    this.reader.readStream(new ByteArrayInputStream(profile));
    super.writeCredential(user, password);
  }

  private String roamingName;
  private RoamingConfiguration configuration;
  private EntrustFiles files;
}
