package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 *  <p>Utility for creating a UAL.</p>
 *
 *  <p>Can be used by a privileged user with a valid Digital Identity to create a UAL for a user.</p>
 */
public class UALCreator
{
  /**
   * Creates a UALCreator that can be used by a privileged user. The privileged user is created as part of the
   * creation process.
   *
   * @param reader
   *          the privileged user's credential reader
   *
   * @param password
   *          the privileged user's password
   */
  public UALCreator(
    CredentialReader                       reader,
    SecureStringBuffer                     password)
  {
    if (reader == null) throw new IllegalArgumentException("The user's credential reader is required (cannot be null)");
    if (password == null) throw new IllegalArgumentException("The user's password is required (cannot be null)");

    this.credentialReader = reader;
    this.password = password;
    // A fresh User that is logged in only inside bind, through the reader given here.
    this.user = new User();
  }

  /**
   * Creates a UALCreator that can be used by a privileged user. Assumes that the user is already logged in.
   *
   * @param user
   *          the privileged user
   *
   * @param password
   *          the privileged user's password
   *
   * @exception UserNotLoggedInException
   *          if the user is not logged in
   */
  public UALCreator(
    User                                   user,
    SecureStringBuffer                     password)
    throws UserNotLoggedInException
  {
    if (user == null) throw new IllegalArgumentException("A user is required (cannot be null)");
    if (password == null) throw new IllegalArgumentException("The user's password is required (cannot be null)");
    // A user supplied by the caller must already be logged in; bind will never log it out.
    if (!user.isLoggedIn()) throw new UserNotLoggedInException("User must be logged in");

    this.password = password;

    this.user = user;
    // Marks the user as owned by the caller, so bind leaves its login state unchanged.
    this.userProvided = true;
  }

  /**
   * Creates a UALCreator that can be used by a privileged user. The privileged user is loaded from a
   * credential file.
   *
   * @param dataDirectoryPath
   *          the directory path containing the privileged user's credential file
   *
   * @param entrustPath
   *          the name of the privileged user's credential file
   *
   * @param password
   *          the privileged user's password
   *
   * @exception UserFatalException
   *          if the privileged user could not be created
   *
   * @exception FileNotFoundException
   *          if the privileged user's credential file is not found
   *
   * @exception UserBadPasswordException
   *          if the privileged user's password is incorrect
   */
  public UALCreator(
    String                                 dataDirectoryPath,
    String                                 entrustPath,
    SecureStringBuffer                     password)
    throws UserFatalException, FileNotFoundException, UserBadPasswordException
  {
    if (password == null) throw new IllegalArgumentException("The user's password is required (cannot be null)");

    this.password = password;
    // The login happens here, so any credential-file or password failure surfaces at construction.
    this.user = new User(entrustPath, this.password, dataDirectoryPath);
  }

  /**
   * Sets the connections on the privileged user.
   *
   * @param directory
   *          to use to connect to a directory over LDAP
   *
   * @param transport
   *          transport to use with manager
   *
   * @exception UserFatalException
   *          if the connection information is invalid
   */
  public void setConnections(LdapDirectory directory, ManagerTransport transport) throws UserFatalException
  {
    this.user.setConnections(directory, transport);
  }

  /**
   * Sets the connections on the privileged user using
   * a file.
   *
   * @param filePath the path of the file
   *
   * @exception UserFatalException If the set up fails
   * @exception FileNotFoundException If the file can't be found
   */
  public void setConnections(String filePath)
    throws FileNotFoundException,
    UserFatalException
  {
    this.user.setConnections(filePath);
  }

  /**
   * Creates the UAL and writes it to the given stream.
   *
   * @param outputBuffer
   *          holds the formatted UAL
   *
   * @exception UserFatalException
   *          if the UAL could not be created or stored
   */
  public void bind(OutputStream outputBuffer)
    throws UserFatalException
  {
    try
    {
      // Logs in only when a reader was supplied and the user is not yet logged in, which covers
      // the first constructor.
      if (!user.isLoggedIn() && credentialReader != null)
      {
        try
        {
          user.login(credentialReader, password);
        }
        catch (Exception e)
        {
          throw new UserFatalException("User login failed", e);
        }
      }

      // Stops binding when the policy does not allow unattended login.
      if (!isServerLoginAllowed(user))
      {
        throw new UserFatalException("The user's client policy settings do not permit Server Login (Unattended Login)");
      }
    }
    catch (Exception e)
    {
      // Login and policy failures are both wrapped, so callers see a single "Failed to bind" cause
      // chain.
      throw new UserFatalException("Failed to bind", e);
    }

    try
    {
      // Only users created by this class are logged out; a failed logout does not stop the bind.
      if (!userProvided) user.logout();
    }
    catch (Exception ignore) {
      // ignore
    }

    // Runs after logout, using only the stored password and the stream.
    UALUtil.bind(password, outputBuffer);
  }

  private boolean isServerLoginAllowed(User sourceUser)
    throws UserFatalException
  {
    // PKCS#12 identities are allowed without consulting certificate or policy.
    if (this.user.getCredentialReader().getVerifier().getKind() == CredentialReaderType.PKCS12_READER)
    {
      return true;
    }

    try
    {
      // A certificate that allows server login is enough; otherwise the client policy decides.
      if (DigitalIdentity.allowsServerLogin(sourceUser.getVerificationCertificate()))
      {
        return true;
      }
    }
    catch (UserNotLoggedInException ignore) {
      // fall back to the client policy settings
    }

    // Reached when the certificate does not allow server login or the user was not logged in.
    final ClientSettings clientSettings = sourceUser.getClientSettings();

    // Invalid or missing settings are an error, not a refusal.
    if (!clientSettings.isValid())
    {
      throw new UserFatalException("Invalid client policy settings; either not found or failed to validate");
    }

    return clientSettings.getAllowServerLogin();
  }

  private SecureStringBuffer               password;
  private User                             user;
  private boolean                          userProvided;
  private CredentialReader                 credentialReader;

}
