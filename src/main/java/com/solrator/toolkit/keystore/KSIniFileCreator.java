package com.solrator.toolkit.keystore;

import com.solrator.toolkit.credentials.UALUtil;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.MacGenerator;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.security.cipher.SecretKey;
import iaik.utils.Base64Exception;
import iaik.utils.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 *	This class provides encryption/decryption and read/write functions
 * for IniFiles that hold information about KeyStores.
 */
public class KSIniFileCreator
{

	///////////////////
	//Attributes
	///////////////////

	/**	Value for CAST5 algorithm enum */
	final public static String ALG_STRING_CAST = "pbeWithSHA1AndCAST5-CBC";

	/**	Value for DES algorithm enum */
	final public static String ALG_STRING_DES  = "pbeWithSHA1AndDES-CBC";

	/**	Value for 3DES algorithm enum */
	final public static String ALG_STRING_3DES = "pbeWithSHA1AndDES-EDE3-CBC";

	/**	Value for IDEA algorithm enum */
	final public static String ALG_STRING_IDEA = "pbeWithSHA1AndIDEA-CBC";

	/**	Tracelog */
	private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.keystore.KSIniFileCreator", "KSIniFileCreator");

	/**	Path to the *.epf - if this one is used - null if not */
	private String profilePath = null;

	/**	Path to the *.p12 file - if this one is used - null if not */
	private String p12Path = null;

	/**Path to the PKCS #11 library - if this one is used - null if not */
	private String libraryPath = null;

	/**The PKCS #11 slot number - if needed */
	private long slotNumber = 0;

	/**	The number of hash iterations */
	private int hashCount = 10000;

	/**	The underlying cipher for protecting passwords */
	private String protectionAlgorithm = ALG_STRING_CAST;

	/**	The key size of the corresponding cipher in bits */
	private int protectionSize = 128;

	/**	The LdapAddress - if one is provided - null otherwise*/
	private String ldapAddress = null;

	/**	The LdapPort */
	private int ldapPort = 0;

	/**	The LdapTunnel - if one is provided - null otherwise*/
	private URL ldapTunnel;

   private URL authorityTunnel;

	/**	The Authority - if one is provided - null otherwise*/
	private String authorityAddress = null;

	/**	The Authority Port */
	private int authorityPort = 0;

	private String passwordClassName;

	/**	The salt to be used in the hashing process - if one is provided - null otherwise*/
	private String saltValue = null;

	/**	The IV specification for the cipher - if one is provided - null otherwise*/
	private AlgorithmParameterSpec ivSpec = null;

	/**	The MAC key of the corresponding cipher - if one is provided - null otherwise*/
	private SecretKey macKey = null;

	/**	The cipher key of the corresponding cipher - if one is provided - null otherwise*/
	private SecretKey cipherKey = null;

	/**	The type of the underlying credential store */
	private String storeType = null;

	/**	Map of write certificate stores - their filenames and passwords */
	private Hashtable writeStores = new Hashtable();

	/**	Map of read certificate stores - their filenames and passwords */
	private Hashtable readStores  = new Hashtable();

	/**Random object for salt generation */
	private SecureRandom random;


	///////////////////
	//Constructors
	///////////////////

	/**
	 * This constructor creates a KSIniFileCreator object for writing
	 * purposes. The KeyStore-Ini-File will then contain information
	 * about the EPF-File or P12-File pointed to by the argument.<br>
	 * If it needs to read information from a KeyStore-Ini-File use
	 * one of the corresponding constructors
	 * @param crPath The path of the credential store file
	 * @throws IllegalArgumentException If the path to the credential store file
	 * ends neither with *.epf nor with *.p12
	 */
	public KSIniFileCreator(String crPath)
	{
		// Only the suffix is checked, with no dot, so any path ending in "epf" or "p12" is
		// accepted. A null path throws NullPointerException.
		if(!crPath.endsWith("epf"))
		{
			if(!crPath.endsWith("p12"))
				throw new IllegalArgumentException("The path must either point to a *.epf or to a *.p12 file");
			else
			{
				if(log.isFinestTraceEnabled())
					log.trace("P12: "+crPath);
        p12Path = crPath;
				storeType = "PKCS12";
			}//end else
		}
		else
		{
			if(log.isFinestTraceEnabled())
				log.trace("EPF: "+crPath);
      profilePath = crPath;
			storeType = "EntrustProfile";
		}//end else
	}//end KSIniFileCreator() constructor


  /**
   * This constructor takes a slot number as an int.
   */
  public KSIniFileCreator(String pkcs11Path, int slotNumber)
  {
    // The int slot is widened to long, so negative values keep their sign.
    this(pkcs11Path, (long)slotNumber);
  }

  /**
   * This constructor is used to create ini file for a PKCS11 token.
   * @param pkcs11Path A PKCS#11 library (.so or .dll depending on the OS)
   * @param slotNumber A PKCS#11 slot number.
   */
  public KSIniFileCreator(String pkcs11Path, long slotNumber)
  {
    if(log.isFinestTraceEnabled())
    {
      log.trace("P11: "+pkcs11Path);
      log.trace("slotNr: "+slotNumber);
    }//end if
    
    libraryPath = pkcs11Path;
    this.slotNumber = slotNumber;
    storeType = "PKCS11";
  }//end KSIniFileCreators() constructor


	/**
	 * This constructor creates a KSIniFileCreator object for reading
	 * purposes. It takes the a path to an IniFile as an input and parses
   * the file using the SecureStringBuffer object as a password. It is
   * possible that one comes up with a corrupt in which case an IOException
   * is thrown
	 * @param filename The path of the KeyStore-Ini-File
	 * @throws IOException If the IniFile is corrupt
	 * @throws FileNotFoundException If the IniFile cannot be found
	 */
	public KSIniFileCreator(String filename, SecureStringBuffer password) throws FileNotFoundException, IOException, NoSuchAlgorithmException
	{
		this(new FileInputStream(filename), password);
	}//end KSIniFileCreator() constructor


	/**
	 * This constructor creates a KSIniFileCreator object for reading
	 * purposes. It takes an input stream of an IniFile as an input and parses
   * the file using the SecureStringBuffer object as a password.
   * It is possible that one comes up with a corrupt in which case an IOException
   * is thrown
	 * @param fileInputStream InputStream of the KeyStore-Ini-File
	 * @param password Password as extracted from a previously opened IU
	 * @throws IOException If the IniFile is corrupt
	 */
	public KSIniFileCreator(InputStream fileInputStream, SecureStringBuffer password) throws IOException, NoSuchAlgorithmException
	{
		this.readIniFile(fileInputStream,  password);
	}//end KSIniFileCreator() constructor


  /**
   * Returns null when the file names neither an LDAP server nor a tunnel.
   */
  public static LdapDirectory getDirectoryFromKeystore(String keystoreIniFilePath)
    throws IOException
  {
    return getDirectoryFromKeystore(new IniFile(keystoreIniFilePath));
  }

  /**
   * Returns the password from the External ProtectedPassword class if one is named, otherwise from
   * the UAL file at UALPath, and null when neither entry is set.
   */
  public static SecureStringBuffer readPasswordFromKeystore(IniFile iniFile)
    throws IOException
  {
    SecureStringBuffer ret = null;
    String ualPath = iniFile.getString("Password Token", "UALPath");
    String externalPasswordClassName  = iniFile.getString("Password Token", "External");
    // is an externally provided password used?
    if (externalPasswordClassName.length() > 0 )
    {
      // try to load this class and get password from ProtectedPassword instance
      ProtectedPassword pp = ProtectedPasswordUtil.loadPassword(externalPasswordClassName);

      if(pp == null)
        throw (new IOException("Could not load the ProtectedPassword class: " + externalPasswordClassName));

      ret = pp.getPassword();

      if(ret == null)
        throw new IOException("Fail decoding ProtectedPassword password.");
    }//end if
    else if(ualPath.length() > 0)
    {
      // decrypt the password from the UAL file
      try
      {
        ret = UALUtil.extractPassword(new FileInputStream(ualPath)).getPassword();
      }//end try
      catch (UserFatalException e)
      {
        throw new IOException("Fail decoding password. Bad UAL file: "+ualPath);
      }//end catch
    }//end else
    return ret;
  }//end readPasswordFromKeystore() method

  /**
   * Builds a directory from the Ldap section; failures while connecting are rethrown as
   * IOException carrying only the message.
   */
  public static LdapDirectory getDirectoryFromKeystore(IniFile iniFile)
    throws IOException
  {
    String ldapTunnelStr = iniFile.getString("Ldap", "LdapTunnel");
    String ldapServerStr = iniFile.getString("Ldap", "LdapServer");
    LdapDirectory ldapDirectory = null;

    if(!(ldapServerStr.equals("")) || !(ldapTunnelStr.equals("")))
    {
      String ldapAddress = null;
      int ldapPort = 0;

      // get LDAP address and port if server exists
      if(!(ldapServerStr.equals("")))
      {
        // The value has the form address+port, for example "server+389". A value without '+'
        // throws StringIndexOutOfBoundsException and a non-numeric port throws
        // NumberFormatException; both happen outside the try, so they are not wrapped as
        // IOException.
        ldapAddress = ldapServerStr.substring(0,ldapServerStr.indexOf('+'));
        ldapPort = (new Integer(ldapServerStr.substring(ldapServerStr.indexOf('+')+1, ldapServerStr.length()))).intValue();
      }//end if

      try
      {
        //check if we have a real direct LDAP connection
        if(ldapAddress != null && !ldapAddress.equals(""))
        {
          ldapDirectory = new JNDIDirectory(ldapAddress, ldapPort);
        }//end if
        // if a tunnel is configured, access goes through the tunnel
        if(ldapTunnelStr != null && !ldapTunnelStr.equals(""))
        {
          // When both are configured, the tunnel replaces the direct directory.
          ldapDirectory = JNDIDirectory.getInstance(ldapTunnelStr, 0, null);
        }//end if

        if(ldapDirectory != null)
          log.trace("Got Directory which is an instance of " + ldapDirectory.getClass().getName());
      } //end wrap
      catch (Exception e)
      {
        throw new IOException("Problem encountered when trying to access the Directory: " + e.getMessage());
      }
    }//end if
    return (ldapDirectory);
  }//end getDirectoryFromKeystore() method

  /**
   * Returns null when the file names neither an authority nor a tunnel.
   */
  public static ManagerTransport getManagerFromKeystore(String keystoreIniFilePath)
    throws IOException
  {
    return getManagerFromKeystore(new IniFile(keystoreIniFilePath));
  }

  /**
   * Builds a transport from the Authority section; failures while creating it are rethrown as
   * IOException carrying only the message.
   */
  public static ManagerTransport getManagerFromKeystore(IniFile iniFile)
    throws IOException
  {
    String authorityStr = iniFile.getString("Authority", "Authority");
    String authorityTunnelStr = iniFile.getString("Authority", "AuthorityTunnel");
    ManagerTransport managerTransport = null;

    if(!(authorityStr.equals("")) || !(authorityTunnelStr.equals("")))
    {
      String authorityAddress = null;
      int authorityPort = 0;

      // get Authority address and port if exists
      if(!(authorityStr.equals("")))
      {
        // The same address+port form as the LdapServer entry, with the same exceptions when '+' or
        // a numeric port is missing.
        authorityAddress = authorityStr.substring(0,authorityStr.indexOf('+'));
        authorityPort = (new Integer(authorityStr.substring(authorityStr.indexOf('+')+1, authorityStr.length()))).intValue();
      }//end if

      try
      {
        //check if we have a real direct Authority connection
        if(authorityAddress != null && !authorityAddress.equals(""))
        {
          managerTransport = new ManagerTransport(authorityAddress, authorityPort);
        }//end if
        // if a tunnel is configured, access goes through the tunnel
        if(authorityTunnelStr != null && !authorityTunnelStr.equals(""))
        {
          // When both are configured, the tunnel replaces the direct transport.
          managerTransport = ManagerTransport.getInstance(authorityTunnelStr, 0, null);
        }//end if
      }//end try
      catch (Exception e)
      {
        throw new IOException("Problem encountered when trying to access the Authority: " + e.getMessage());
      }
    }//end if

    return (managerTransport);
  }//end getManagerFromKeystore() method

	/** Getter for the hash count
	 * @return The hash count */
	public final int getHashCount()
	{
		return this.hashCount;
	}//end getHashCount() method


	/** Setter for the hash count
	*@param  hashCount The hash count which is used for hashing
	 */
	public final void setHashCount(int hashCount)
	{
		this.hashCount = hashCount;
	}//end setHashCount() method


	/**	Getter for the protection algorithm
	 * @return The protection algorithm */
	public final String getProtectionAlgorithm()
	{
		return this.protectionAlgorithm;
	}//end getProtectionAlgorithm()


	/** Setter for the protection algorithm
	*@param  algorithm One of the ALG_STRING_* values
	*@throws IllegalArgumentException If the algorithm is not supported
	 */
	public final void setProtectionAlgorithm(String algorithm)
	{
		// The key size is always set together with the algorithm so that deriveKeys gets a
		// matching pair: 128 for CAST5 and IDEA, 64 for DES, 192 for 3DES.
		if(algorithm.equals(ALG_STRING_CAST) || algorithm.equals(ALG_STRING_IDEA))
		{
			protectionSize = 128;
			protectionAlgorithm = algorithm;
		}
		else if(algorithm.equals(ALG_STRING_DES))
		{
			protectionSize = 64;
			protectionAlgorithm = algorithm;
		}
		else if(algorithm.equals(ALG_STRING_3DES))
		{
			protectionSize = 192;
			protectionAlgorithm = algorithm;
		}//end else if
		else
			throw new IllegalArgumentException("Wrong protection algorithm!");
	}//end setProtectionAlgorithm() method


	/** 	This method adds a certificate store to the list of write certificate stores
	*@param writeStorePath The path to the write certificate store file
	 */
	public final void addWriteCertificateStore(String writeStorePath, SecureStringBuffer password)
	{
		// Adding the same path again replaces its password. Hashtable rejects a null password with
		// NullPointerException.
		if(writeStorePath.endsWith("p12"))
			writeStores.put(writeStorePath, password);
		else
			throw new IllegalArgumentException("The certificate store must be a p12 file");
	}//end addWriteCertificateStore() method


	/** 	This method adds a certificate store to the list of read certificate stores
	*@param readStorePath The path to the read certificate store file
	 */
	public final void addReadCertificateStore(String readStorePath, SecureStringBuffer password)
	{
		if(readStorePath.endsWith("p12"))
			readStores.put(readStorePath, password);
		else
			throw new IllegalArgumentException("The certificate store must be a p12 file");
	}//end addReadCertificateStore() method


	/** 	This method returns an array of Strings of all the write certificate stores
	*@return An Array of Strings of all the write certificate stores
	 */
	public final String[] getWriteCertificateStores()
	{
		// Returns null rather than an empty array when no store is set; the order is the
		// Hashtable's, not insertion order.
		if(writeStores.isEmpty())
			return null;

		String[] certificateStores = new String[writeStores.size()];

		int i=0;
		Enumeration writeEnum = writeStores.keys();
		while(writeEnum.hasMoreElements())
			certificateStores[i++] = (String)writeEnum.nextElement();

		return certificateStores;
	}//end getWriteCertificateStores() method


	/** 	This method returns an array of Strings of all the read certificate stores
	*@return An Array of Strings of all the read certificate stores
	 */
	public final String[] getReadCertificateStores()
	{
		// Returns null rather than an empty array when no store is set; the order is the
		// Hashtable's.
		if(readStores.isEmpty())
			return null;

		String[] certificateStores = new String[readStores.size()];
		int i=0;
		Enumeration readEnum = readStores.keys();
		while(readEnum.hasMoreElements())
			certificateStores[i++] = (String)readEnum.nextElement();

		return certificateStores;
	}//end getReadCertificateStores() method


	/** 	This method removes a certificate store from the list of write certificate stores
	*@param writeStore The path to the certificate store file
	 */
	public final void removeWriteCertificateStore(String writeStore)
	{
		writeStores.remove(writeStore);
	}//end removeWriteCertificateStore() method


	/** 	This method removes all certificate stores from the list of write certificate stores
	 */
	public final void removeAllWriteCertificateStores()
	{
		writeStores.clear();
	}//end removeAllWriteCertificateStores() method


	/** 	This method removes a certificate store from the list of read certificate stores
	*@param readStore The path to the certificate store file
	 */
	public final void removeReadCertificateStore(String readStore)
	{
		readStores.remove(readStore);
	}//end removeReadCertificateStore() method


	/** 	This method removes all certificate stores from the list of read certificate stores
	 */
	public final void removeAllReadCertificateStores()
	{
		readStores.clear();
	}//end removeAllReadCertificateStores() method


	/**	This method sets the LDAP address and port
	 * @param ldapAddress The address of the LDAP server
	 * @param ldapPort The LDAP server port
	 */
	public final void setLdap(String ldapAddress, int ldapPort)
	{
		this.ldapAddress = ldapAddress;
		this.ldapPort    = ldapPort;
	}//end setLdap() method


	/** This method sets the LDAP tunnel address
   *@param  tunnelAddress The address of the LDAP through which the LDAP server is
   * accessed */
  public final void setLdapTunnel(String tunnelAddress) throws MalformedURLException
  {
    ldapTunnel = new URL(tunnelAddress);
  }//end setLdapTunnel() method

  /** This method sets the Authority tunnel address
   *@param  tunnelAddress The address of the AuthorityTunnel through which the Authority server is
   * accessed */
  public final void setAuthorityTunnel(String tunnelAddress) throws MalformedURLException
  {
    authorityTunnel = new URL(tunnelAddress);
  }//end setAuthorityTunnel() method

	/** Getter for the Ldap address
	 * @return The Ldap address */
	public final String getLdapAddress()
	{
		return this.ldapAddress;
	}//end getLdapAddress() method


	/** Getter for the Ldap port
	 * @return The Ldap port */
	public final int getLdapPort()
	{
		return this.ldapPort;
	}//end getLdapPort()


	/** This method will remove all information about an Ldap server from the KS-Ini file */
	public final void removeLdap()
	{
		this.ldapAddress = null;
		this.ldapPort    = 0;
	}//end removeLdap() method


	/**	This method sets the Authority address and port
	 * @param authorityAddress The address of the Authority server
	 * @param authorityPort The Authority server port
	 */
	public final void setAuthority(String authorityAddress, int authorityPort)
	{
		this.authorityAddress = authorityAddress;
		this.authorityPort    = authorityPort;
	}//end setAuthority() method


	/** Getter for the Authority address
	 * @return The Authority address */
	public final String getAuthorityAddress()
	{
		return this.authorityAddress;
	}//end getAuthorityAddress() method


	/** Getter for the Authority port
	 * @return The Authority port */
	public final int getAuthorityPort()
	{
		return this.authorityPort;
	}//end getAuthorityPort()


	/** This method will remove all information about an Authority server from the KS-Ini file */
	public final void removeAuthority()
	{
		this.authorityAddress = null;
		this.authorityPort    = 0;
	}//end removeAuthority() method


	/**	This method will write a KeyStore-Ini-FIle to the specified file. If the
	 * given file is not empty, its contents will be overwritten.
	 * @param filename The path to the KeyStore-Ini-File
	 * @throws IOException When the KeyStore-Ini-File could not be written
	 * @throws NoSuchAlgorithmException When the protection algorithm was not found
	 */
	public final void store(String filename, SecureStringBuffer password) throws IOException, NoSuchAlgorithmException
	{
		// The file is truncated when the stream opens, before key derivation, so a later failure
		// leaves it empty.
		store(new FileOutputStream(filename), password);

	}//end store() method


	/**	This method will write a KeyStore-Ini-FIle to the specified stream.
	 * @param fileOutputStream The stream the KeyStore-Ini-File is written to
	 * @throws IOException When the KeyStore-Ini-File could not be written
	 * @throws NoSuchAlgorithmException When the protection algorithm was not found
	 */
	public final void store(OutputStream fileOutputStream, SecureStringBuffer password) throws IOException, NoSuchAlgorithmException
	{
		if(log.isFinestTraceEnabled())
			log.trace("BEGIN write method!");

		// The providers must be in place before buildIniFile, which requests ciphers from them by
		// name.
		Initializer.getInstance().setProviders();
		IniFile idat = buildIniFile(password);

		
		idat.writeStream(fileOutputStream);

		if(log.isFinestTraceEnabled())
			log.trace("END write method!");
	}//end store() method


  /**	This method will write a KeyStore-Ini-File to the specified file. If the
	 * given file is not empty, its contents will be overwritten.
	 * @param filename The path to the KeyStore-Ini-File
   * @param password The path to the UAL file holding the password to be used
   * to protect the keystore
	 * @throws IOException When the KeyStore-Ini-File could not be written
	 * @throws NoSuchAlgorithmException When the protection algorithm was not found
	 */
	public final void store(String filename, String password) throws UserFatalException, NoSuchAlgorithmException, IOException
	{
		store(new FileOutputStream(filename), password);
	}//end store() method


  /**	This method will write a KeyStore-Ini-File to the specified file. If the
	 * given file is not empty, its contents will be overwritten.
	 * @param filename The path to the KeyStore-Ini-File
   * @param protectedPassword The ProtectedPassword providing the password to be used
   * to protect the keystore
	 * @throws IOException When the KeyStore-Ini-File could not be written
	 * @throws NoSuchAlgorithmException When the protection algorithm was not found
	 */
  public final void store(String filename, ProtectedPassword protectedPassword)
    throws UserFatalException, NoSuchAlgorithmException, IOException
  {
    if (protectedPassword == null)
      throw new UserFatalException("The ProtectedPassword is null, no keystore has been written");

    // The class name stays on this object, so later store calls also write it as External.
    passwordClassName = protectedPassword.getClass().getName();
    store(new FileOutputStream(filename), protectedPassword.getPassword());
  }

	/**
	 * Writes the file with the password taken from the UAL file at ualpath; any failure while
	 * decoding that file becomes a UserFatalException.
	 */
	public final void store(OutputStream fileOutputStream, String ualpath) throws UserFatalException, NoSuchAlgorithmException, IOException
  {
    //make sure the security providers are installed
    Initializer.getInstance().setProviders();

		SecureStringBuffer password = null;

    //decrypt the password stored in the UAL file
    try
		{
      password = UALUtil.extractPassword(new FileInputStream(ualpath)).getPassword();
     }
    catch (Exception e)
    {
      throw new UserFatalException("Fail decoding UAL file. ", e);
    }

    //creating IniFile object without ProtectedPasword extraction
    IniFile idat = buildIniFile(password);

    //add UAL filename "Password Token" section
    idat.putString("Password Token", "UALPath", ualpath);

    // UALPath was added after buildIniFile computed the MAC, so it is not part of the section MAC
    // input.
    idat.writeStream(fileOutputStream);
  }//end store() method

  /**	This method will build a KeyStore-Ini-File object based on the given password
	 * @throws IOException When a password or MAC could not be protected
	 * @throws NoSuchAlgorithmException When the protection algorithm was not found
	 */
	private IniFile buildIniFile(SecureStringBuffer password) throws IOException, NoSuchAlgorithmException
  {
    // Note: setting providers must have been done before
    IniFile idat = new IniFile();
    String[] writePaths = null;
    String[] writePwds = null;
    String[] readPaths = null;
    String[] readPwds = null;
    String token = null;
    String allData = "";

    // create a new KeyStore-Ini-File and derive the necessary keys from the given password+
    // if there is no salt value available, we generate a new
    try
    {
      // The salt is created only once per object. A salt read from a file or from an earlier store
      // is kept, so storing again reuses it.
      if(saltValue == null)
        saltValue = this.generateSalt();
    }
    catch(Exception e)
    {
      throw e;
    }

    // Keys are re-derived from the given password on every store, replacing any keys set by a
    // previous read.
    deriveKeys(password, saltValue, protectionSize, hashCount, protectionAlgorithm);
    token = this.computeToken(this.protectionAlgorithm, this.cipherKey, this.ivSpec);

    try
    {
      idat.putInt("Password Token", "Magic Number", 1789);
      idat.putString("Password Token", "Version", "6.0");
      idat.putString("Password Token", "SaltValue", saltValue);
      idat.putString("Password Token", "Token", token);
      idat.putInt("Password Token", "Protection", protectionSize);
      idat.putString("Password Token", "MAC Algorithm", protectionAlgorithm);
      idat.putInt("Password Token", "HashCount", hashCount);
      // The External entry appears only when a ProtectedPassword was used in store or was read
      // from a file. readPasswordFromKeystore prefers it over UALPath.
      if(passwordClassName != null)
        idat.putString("Password Token", "External", passwordClassName);
    }//end try
    catch(Exception e)
    {
      throw e;
    }

    if(log.isFinestTraceEnabled())
    {
      log.trace("SaltValue: "+saltValue);
      log.trace("Token: "+token);
      log.trace("Protection: "+protectionSize);
      log.trace("MAC Algorithm: "+protectionAlgorithm);
      log.trace("HashCount: "+hashCount);
      if(passwordClassName != null)
        log.trace("External: "+ passwordClassName);
    }//end if

    // now write all credential store related information to the KeyStore-Ini-File
    try
    {
      idat.putString("Credential Store", "CRType", storeType);
      if(storeType.equals("EntrustProfile"))
        idat.putString("Credential Store", "CRPath", this.profilePath);
    }//end try
    catch(Exception e)
    {
      throw e;
    }

    try
    {
      if(storeType.equals("PKCS12"))
        idat.putString("Credential Store", "CRPath", this.p12Path);
    }//end try
    catch(Exception e)
    {
      throw e;
    }

    try
    {
      if(storeType.equals("PKCS11"))
      {
        idat.putString("Credential Store", "CRLibrary", this.libraryPath);
        idat.putString("Credential Store", "CRSlotNr",Long.toString(slotNumber));
      }//end if
    }//end try
    catch(Exception e)
    {
      throw e;
    }

    // Process write stores
    // If there are no write stores, no corresponding entry
    // is created in the KS-Ini-File
    if(!writeStores.isEmpty())
    {
      int count = 0;
      // we have to add the number of p12 stores to the KS-Ini-File
      idat.putInt("Certificate Store", "CSP12WriteCount", writeStores.size());

      writePaths = new String[writeStores.size()];
      writePwds = new String[writeStores.size()];

      // Keys and passwords are taken from two parallel enumerations. This relies on keys() and
      // elements() of an unmodified Hashtable walking the same order, so the table must not change
      // during this loop.
      Enumeration writePathEnum = writeStores.keys();
      Enumeration writePwdEnum = writeStores.elements();

      while(writePathEnum.hasMoreElements())
      {
        try
        {
          writePaths[count] = (String)writePathEnum.nextElement();

          if(log.isFinestTraceEnabled())
            log.trace("WritePath: "+writePaths[count]);
        }//end try
        catch(Exception e)
        {
          throw e;
        }
        // the CSP12 stores have to be enumerated from 1 up to n
        idat.putString("Certificate Store", "CSP12Write"+String.valueOf(count+1), writePaths[count]);

        byte[] spwBytes = null;
        try
        {
          spwBytes = ((SecureStringBuffer)writePwdEnum.nextElement()).toUSASCIIByteArray();
          // The section and key name passed here must be exactly those the value is stored under,
          // because decryptPassword checks the decrypted prefix against them.
          writePwds[count] = this.encryptPassword(spwBytes, "Certificate Store", "CSP12WritePwd"+String.valueOf(count+1));
        }//end try
        catch(Exception e)
        {
          throw new IOException("Could not protect password: "+e.getMessage());
        }//end catch
        finally
        {
          SecureUtils.wipe(spwBytes);
          spwBytes = null;
        }//end finally

        idat.putString("Certificate Store", "CSP12WritePwd"+String.valueOf(count+1), writePwds[count]);

        count++;
      }//end while
    }//end if

    // Process read stores
    // If there are no read stores, no corresponding entry
    // is created in the KS-Ini-File
    if(!readStores.isEmpty())
    {
      int count = 0;
      // we have to add the number of p12 stores to the KS-Ini-File
      idat.putInt("Certificate Store", "CSP12ReadCount", readStores.size());

      readPaths = new String[readStores.size()];
      readPwds = new String[readStores.size()];

      // The same parallel-enumeration rule as for write stores applies.
      Enumeration readPathEnum = readStores.keys();
      Enumeration readPwdEnum = readStores.elements();

      while(readPathEnum.hasMoreElements())
      {
        try
        {
          readPaths[count] = (String)readPathEnum.nextElement();
          if(log.isFinestTraceEnabled())
            log.trace("ReadPath: "+readPaths[count]);
        }//end try
        catch(Exception e)
        {
          throw e;
        }
        // the CSP12 stores have to be enumerated from 1 up to n
        idat.putString("Certificate Store", "CSP12Read"+String.valueOf(count+1), readPaths[count]);

        byte[] spwBytes = null;
        try
        {
          spwBytes = ((SecureStringBuffer)readPwdEnum.nextElement()).toUSASCIIByteArray();
          readPwds[count] = this.encryptPassword(spwBytes, "Certificate Store", "CSP12ReadPwd"+String.valueOf(count+1));
        }//end try
        catch(Exception e)
        {
          throw new IOException("Could not protect password: "+e.getMessage());
        }//end catch
        finally
        {
          SecureUtils.wipe(spwBytes);
          spwBytes = null;
        }//end finally

        idat.putString("Certificate Store", "CSP12ReadPwd"+String.valueOf(count+1), readPwds[count]);

        count++;
      }//end while
    }//end if


    //Put LDAP info into the idat object
    if(this.ldapAddress != null)
    {
      // Reading splits at the first '+', so the address must not contain '+'. For example,
      // "server" with 389 becomes "server+389".
      idat.putString("Ldap", "LdapServer", this.ldapAddress+"+"+this.ldapPort);

      if(log.isFinestTraceEnabled())
        log.trace("Ldap: "+this.ldapAddress+"+"+this.ldapPort);
    }//end if
    if(this.ldapTunnel != null)
    {
      idat.putString("Ldap", "LdapTunnel", this.ldapTunnel.toString());

      if(log.isFinestTraceEnabled())
        log.trace("LdapTunnel: "+this.ldapTunnel.toString());
    }//end if

    //Put Authority info into the idat object
    if(this.authorityAddress != null)
    {
      idat.putString("Authority", "Authority", this.authorityAddress+"+"+this.authorityPort);

      if(log.isFinestTraceEnabled())
        log.trace("Ldap: "+this.authorityAddress+"+"+this.authorityPort);
    }//end if
    if(this.authorityTunnel != null)
    {
      idat.putString("Authority", "AuthorityTunnel", this.authorityTunnel.toString());

      if(log.isFinestTraceEnabled())
        log.trace("LdapTunnel: "+this.authorityTunnel.toString());
    }//end if

    //Compute a MAC value for the password token section
    // calculate a MAC from all the bytes to be protected in the MAC section

    allData += ""+"1789";
    // The magic number on the line above and the fields below are joined with no separators, in
    // exactly the order readIniFile uses. Changing the order, the set of fields or their text form
    // on one side only makes every file fail the MAC check on read.
    allData += "6.0";
    allData += this.saltValue;
    allData += token;
    allData += String.valueOf(this.protectionSize);
    allData += this.protectionAlgorithm;
    allData += String.valueOf(this.hashCount);
    if(passwordClassName != null)
      allData += this.passwordClassName;
    allData += this.storeType;

    if(this.storeType.equals("EntrustProfile"))
      allData += profilePath;
    if(this.storeType.equals("PKSC12"))
      allData += p12Path;
    if(this.storeType.equals("PKSC11"))
    {
      allData += this.libraryPath;
      allData += String.valueOf(this.slotNumber);
    }//end if

    // add all CSP12 stores to the allData string
    if(writePaths != null)
    {
      for(int i=0;i<writePaths.length;i++)
      {
        allData += writePaths[i];
        allData += writePwds[i];
      }//end for
    }//end if
    if(readPaths != null)
    {
      for(int i=0;i<readPaths.length;i++)
      {
        allData += readPaths[i];
        allData += readPwds[i];
      }//end for
    }//end if

    // add LdapServer + Port if necessary
    if(this.ldapAddress != null)
    {
      allData += this.ldapAddress;
      allData += String.valueOf(this.ldapPort);
    }//end ldapAddress != null

    // add LdapTunnel URL if necessary
    if(this.ldapTunnel != null)
    {
      allData += this.ldapTunnel.toString();
    }//end ldapTunnel != null

    // add Authority + Port if necessary
    if(this.authorityAddress != null)
    {
      allData += this.authorityAddress;
      allData += String.valueOf(this.authorityPort);
    }//end authorityAddress != null

    // add Authority URL if necessary
    if(this.authorityTunnel != null)
    {
      allData += this.authorityTunnel.toString();
    }//end authorityTunnel != null

    try
    {
      if(log.isFinestTraceEnabled())
        log.trace("All data: "+allData);
    }//end try
    catch(Exception e)
    {
      throw e;
    }//end catch

    String macKeyStr = null;

    try
    {
      //compute MAC
      macKeyStr = this.computeSectionMac(allData, protectionAlgorithm, macKey);
    }//end try
    catch(Exception e)
    {
      throw new IOException("Could not create MAC: " + e.getMessage());
    }//end catch

    // and now write the result
    idat.putString("Integrity", "MAC", macKeyStr);
    
    return idat;

  }//end buildIniFile() method(SecureStringBuffer password)


	/**	This method will read the information from the provided KeyStore-Ini-File. Then
	 * it will check the given password-String against that from the KS-Ini-File.
	 * @param password Can be either the User-Password, the Admin-Password or
	 * a Read- or Write-Password
	 * @throws IOException When the information could not be read from the given KeyStore-Ini-File or the
	 * given password String does not match
	 */
	private void readIniFile(InputStream fileInputStream,SecureStringBuffer password) throws IOException, NoSuchAlgorithmException
	{
		if(log.isFinestTraceEnabled())
			log.trace("BEGIN read method!");

		// Providers are installed before key derivation and decryption, which need them.
		Initializer.getInstance().setProviders();
		IniFile idat = new IniFile(fileInputStream);

		String allData = "";

		int magicNumber = idat.getInt("Password Token", "Magic Number");
		String versionString = idat.getString("Password Token", "Version");

		try
		{
			// The values must equal the ones buildIniFile writes; changing either side alone makes
			// every existing file rejected as corrupt.
			if(!(magicNumber == 1789 && versionString.equals("6.0")))
				throw new IOException("The KeyStore-Ini-File is corrupt!");
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		// These information is needed to create the IV specification
		// and the MAC and the cipher keys:
		this.saltValue = idat.getString("Password Token", "SaltValue");
		// The protection size comes from the file, not from the algorithm, so the stored size must
		// match the stored algorithm.
		protectionSize = idat.getInt("Password Token", "Protection");
		protectionAlgorithm = idat.getString("Password Token", "MAC Algorithm");
		hashCount = idat.getInt("Password Token", "HashCount");
		passwordClassName = idat.getString("Password Token", "External");
		// An empty External entry is treated as absent, so the MAC input leaves it out, matching
		// buildIniFile, which writes it only when non-null.
		if(passwordClassName.equalsIgnoreCase(""))
			passwordClassName = null;

		deriveKeys(password, saltValue, protectionSize, hashCount, protectionAlgorithm);
		String token = this.computeToken(this.protectionAlgorithm, this.cipherKey, this.ivSpec);

		// check if this is the correct password
		try
		{
			// The token depends only on the cipher key and IV derived from the password, so a
			// wrong password is rejected here, before any stored password is decrypted or the
			// section MAC is checked.
			if(!(token.equals(idat.getString("Password Token", "Token"))))
				throw new IOException("Password is incorrect or KeyStore-Ini-File is corrupt!");
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		// now read all credential store related information from the KeyStore-Ini-File
		try
		{
			storeType = idat.getString("Credential Store", "CRType");
			if(storeType.equals("EntrustProfile"))
				profilePath = idat.getString("Credential Store", "CRPath");
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		try
		{
			if(storeType.equals("PKCS12"))
				p12Path = idat.getString("Credential Store", "CRPath");
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		try
		{
			if(storeType.equals("PKCS11"))
			{
				libraryPath = idat.getString("Credential Store", "CRLibrary");
				slotNumber = idat.getInt("Credential Store", "CRSlotNr");
			}//end try
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		// now process the certificate store data

		String[] writePaths = null;
		String[] writePasswords = null;
		String[] readPaths = null;
		String[] readPasswords = null;

		// A count of zero or less means no write stores are read.
		int writeCount = idat.getInt("Certificate Store", "CSP12WriteCount");

		if(writeCount > 0)
		{
			writePaths = new String[writeCount];
			writePasswords = new String[writeCount];

			for(int i=0;i<writeCount;i++)
			{
				// Indices start at 1, matching buildIniFile.
				writePaths[i] = idat.getString("Certificate Store", "CSP12Write"+String.valueOf(i+1));
				writePasswords[i] = idat.getString("Certificate Store", "CSP12WritePwd"+String.valueOf(i+1));

				try
				{
					// The decrypted bytes are read as ASCII, matching the US-ASCII encoding used
					// when the password was encrypted.
					writeStores.put(writePaths[i], new SecureStringBuffer(new StringBuffer((new String(this.decryptPassword(writePasswords[i], "Certificate Store", "CSP12WritePwd"+String.valueOf(i+1)), Util.getASCIIEncoding())))));
				}//end try
				catch(Exception e)
				{
					throw new IOException("Could not decrypt certificate store password!");
				}//end catch
			}//end for
		}//end if

		if(log.isFinestTraceEnabled())
		{
			System.out.println("Write certificate stores!");
			Enumeration writeEnum = writeStores.keys();
			try
			{
				while(writeEnum.hasMoreElements())
				{
					log.trace("Write Path: "+writeEnum.nextElement());
				}//end while
			}//end try
			catch(Exception e)
			{
				throw e;
			}//end catch
		}//end if

		// A count of zero or less means no read stores are read.
		int readCount = idat.getInt("Certificate Store", "CSP12ReadCount");

		if(readCount > 0)
		{
			readPaths = new String[readCount];
			readPasswords = new String[readCount];

			for(int i=0;i<readCount;i++)
			{
				readPaths[i] = idat.getString("Certificate Store", "CSP12Read"+String.valueOf(i+1));
				readPasswords[i] = idat.getString("Certificate Store", "CSP12ReadPwd"+String.valueOf(i+1));
				try
				{
					readStores.put(readPaths[i], new SecureStringBuffer(new StringBuffer((new String(this.decryptPassword(readPasswords[i], "Certificate Store", "CSP12ReadPwd"+String.valueOf(i+1)), Util.getASCIIEncoding())))));
				}//end try
				catch(Exception e)
				{
					throw new IOException("Could not decrypt certificate store password!");
				}//end catch
			}//end for
		}//end if

		if(log.isFinestTraceEnabled())
		{
			System.out.println("Read certificate stores!");
			Enumeration readEnum = readStores.keys();
			try
			{
				while(readEnum.hasMoreElements())
				{
					log.trace("Read Path: "+readEnum.nextElement());
				}//end while
			}//end try
			catch(Exception e)
			{
				throw e;
			}//end catch
		}//end if

		String ldapServer = idat.getString("Ldap", "LdapServer");
		try
		{
			if(!ldapServer.equals(""))
			{
				// A value without '+' or with a non-numeric port throws an unchecked exception out
				// of the constructor.
				ldapAddress = ldapServer.substring(0,ldapServer.indexOf('+'));
				ldapPort = (new Integer(ldapServer.substring(ldapServer.indexOf('+')+1, ldapServer.length()))).intValue();
			}//end if
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		String ldapTunnelTmp = idat.getString("Ldap", "LdapTunnel");
		try
		{
			if(!ldapTunnelTmp.equals(""))
				ldapTunnel = new URL(ldapTunnelTmp);
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		String authority = idat.getString("Authority", "Authority");
		try
		{
			if(!authority.equals(""))
			{
				authorityAddress = authority.substring(0,authority.indexOf('+'));
				authorityPort = (new Integer(authority.substring(authority.indexOf('+')+1, authority.length()))).intValue();
			}//end if
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		String authorityTunnelTmp = idat.getString("Authority", "AuthorityTunnel");
		try
		{
			if(!authorityTunnelTmp.equals(""))
				authorityTunnel = new URL(authorityTunnelTmp);
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		String macKeyStr = idat.getString("Integrity", "MAC");

		try
		{
			// A missing or empty MAC is rejected before any recomputation.
			if(macKeyStr.equals(""))
			{
				throw new IOException("Could not read MAC section");
			}//end if
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		// calculate a MAC from all the data
		allData += ""+"1789";
		// The magic number on the line above and the fields below are joined in the same order and
		// form as in buildIniFile. A one-sided change makes the comparison at the end fail for
		// every file, even with the right password.
		allData += "6.0";
		allData += this.saltValue;
		allData += token;
		allData += String.valueOf(this.protectionSize);
		allData += this.protectionAlgorithm;
		allData += String.valueOf(this.hashCount);
		if(this.passwordClassName != null)
			allData += this.passwordClassName;
		allData += this.storeType;

		if(this.storeType.equals("EntrustProfile"))
			allData += profilePath;
		if(this.storeType.equals("PKSC12"))
			allData += p12Path;
		if(this.storeType.equals("PKSC11"))
		{
			allData += this.libraryPath;
			allData += String.valueOf(this.slotNumber);
		}//end if

		// add all CSP12 stores to the allData string
		if(writePaths != null)
		{
			for(int i=0;i<writePaths.length;i++)
			{
				allData += writePaths[i];
				allData += writePasswords[i];
			}//end for
		}//end if
		if(readPaths != null)
		{
			for(int i=0;i<readPaths.length;i++)
			{
				allData += readPaths[i];
				allData += readPasswords[i];
			}//end for
		}//end if

		// add LdapServer + Port if necessary
		if(this.ldapAddress != null)
		{
			allData += this.ldapAddress;
			allData += String.valueOf(this.ldapPort);
		}//end ldapAddress != null

		// add LdapTunnel URL if necessary
		if(this.ldapTunnel != null)
		{
			allData += this.ldapTunnel.toString();
		}//end ldapTunnel != null
    // add Authority + Port if necessary
    if(this.authorityAddress != null)
    {
      allData += this.authorityAddress;
      allData += String.valueOf(this.authorityPort);
    }//end authorityAddress != null

    // add Authority URL if necessary
    if(this.authorityTunnel != null)
    {
      allData += this.authorityTunnel.toString();
    }//end authorityTunnel != null
		try
		{
			if(log.isFinestTraceEnabled())
				log.trace("All data: "+allData);
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		String macStr2 = null;
		try
		{
			macStr2 = this.computeSectionMac(allData, protectionAlgorithm, macKey);
		}//end try
		catch(Exception e)
		{
			throw new IOException("Could not create MAC: " + e.getMessage());
		}//end catch

		// check if this matches the supplied one. If not we may assume
		// that at least the file has been tampered or is corrupt
		try
		{
			// Both strings come from the same hex encoding, so plain string equality is enough.
			if(!(macKeyStr.equals(macStr2)))
				throw new IOException("The KeyStore-Ini-File is corrupt!");
		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		if(log.isFinestTraceEnabled())
			log.trace("END read method!");
	}//end readIniFile() method


	/**
	 * This method generates a random 64 bit salt value and returns it as Base64 String
	 * @throws IllegalArgumentException If SecureRandom objects cannot be generated =>some serious error
	 */
	private String generateSalt()
	{
		// 8 random bytes give a 12-character Base64 string, which is the form stored in the file
		// and hashed.
		byte[] salt = new byte[8];

		try
		{
			// The SecureRandom is created on first use and reused for later salts.
			if(this.random == null)
				this.random = Entrust.getDefaultSecureRandomInstance();
		}//end try
		catch(IllegalArgumentException iae)
		{
			throw iae;
		}//end catch

		this.random.nextBytes(salt);
		return Util.toASCIIString(Util.Base64Encode(salt));
	}//end generateSalt() method


	/** This method generates the password token MAC from the given parameters and returns it as
	 * a hexadecimal String.
	 * @param alg The algorithm which will be used to generate the MAC
	 * @param key The key which will be used to generate the MAC
	 * @param ivSpec The IV specification used for the MAC
	 * @return The hexadecimal MAC as a String
	 * @throws IOException When no MAC of the given parameters could be generated
	 */
	private String computeToken(String alg, SecretKey key, AlgorithmParameterSpec ivSpec) throws IOException
	{
		ByteArray ba = new ByteArray();
		// The token is a MAC over a block of eight zero bytes under the cipher key and IV. It is
		// stored as hex, so a password can be checked later without decrypting any entry.
		byte[] dummy = new byte[8];

		try
		{
			// the MAC is computed over a block of eight zero bytes
			for(int i=0;i<8;i++)
				dummy[i] = 0;

		}//end try
		catch(Exception e)
		{
			throw e;
		}//end catch

		try
		{
			ba = new ByteArray(MacGenerator.generate(alg, key, dummy, ivSpec));
		}//end try
		catch(Exception e)
		{
			throw new IOException("Could not generate Section MAC: " + e.getMessage());
		}//end catch

		return ba.toHexString();
	}//end computeToken() method


	/** This method derives the cipher key, the IV and the MAC key
	 * from the given password and salt value.
	 * @param password The password that will be used to compute the keys
	 * @param salt The salt value to be used in the hashing process
	 * @param keySize The key size in bits
	 * @param hashCount The number of hash iterations
	 * @param algorithm The protection algorithm
	 * @throws NoSuchAlgorithmException When the given algorithm was not found
	 */
	private void deriveKeys(SecureStringBuffer password, String salt, int keySize, int hashCount, String algorithm) throws NoSuchAlgorithmException
	{
		byte[] passwordBytes = null;
		byte[] mac2Bytes = null;
		byte[] mac1Bytes = null;
		int saltByteLength = 0;
		int macByteLength = 0;

		// create a hasher instance
		ExtendedHasher hasher =  new ExtendedHasher();

		try
		{
			// set up the password bytes, the salt and the extra bytes
			passwordBytes = password.toUSASCIIByteArray();
			byte[] saltBytes = Util.toASCIIBytes(salt);
			byte[] macBytes = Util.toASCIIBytes("MAC");

			int passwordByteLength = passwordBytes.length;
			saltByteLength = saltBytes.length;

			// The cipher key input is the password bytes followed by the ASCII bytes of the Base64
			// salt. For example, a 3-byte password and a 12-character salt give 15 bytes; the MAC
			// key input below adds "MAC" for 18 bytes.
			mac2Bytes = new byte[passwordByteLength+saltByteLength];

			System.arraycopy(passwordBytes, 0, mac2Bytes, 0, passwordByteLength);
			System.arraycopy(saltBytes, 0, mac2Bytes, passwordByteLength, saltByteLength);

			// first generate cipher key
			hasher.setInput(mac2Bytes);

			// These literals must stay equal to the ALG_STRING_* constants. An algorithm string
			// read from a file that matches none of them ends in NoSuchAlgorithmException.
			if(algorithm.equals("pbeWithSHA1AndCAST5-CBC"))
				cipherKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "CAST128");
			else if(algorithm.equals("pbeWithSHA1AndDES-CBC"))
				cipherKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "DES");
			else if(algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC"))
				cipherKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "DESede");
			else if(algorithm.equals("pbeWithSHA1AndIDEA-CBC"))
				cipherKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "IDEA");
			else
				throw new NoSuchAlgorithmException("Unknown algorithm: "+algorithm);

			// The IV always takes 8 bytes, one block of each of the supported ciphers, from the
			// same hasher input as the cipher key.
			ivSpec = new IvParameterSpec(hasher.getOutput(8, hashCount));

			macByteLength = mac2Bytes.length;
			mac1Bytes = new byte[macByteLength+macBytes.length];

			System.arraycopy(mac2Bytes, 0, mac1Bytes, 0, macByteLength);
			System.arraycopy(macBytes, 0, mac1Bytes, macByteLength, macBytes.length);

			// now generate the MAC key from the given values
			// therefore we have to get a new instance of the hasher
			hasher =  new ExtendedHasher();
			hasher.setInput(mac1Bytes);

			if(algorithm.equals("pbeWithSHA1AndCAST5-CBC"))
				macKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "CAST128");
			else if(algorithm.equals("pbeWithSHA1AndDES-CBC"))
				macKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "DES");
			else if(algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC"))
				macKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "DESede");
			else if(algorithm.equals("pbeWithSHA1AndIDEA-CBC"))
				macKey = new SecretKey(hasher.getOutput((keySize/8), hashCount), "IDEA");
			else
				throw new NoSuchAlgorithmException("Unknown algorithm: "+algorithm);
		}//end try
		finally
		{
			// Wiping in finally also clears the buffers when an unknown algorithm throws halfway
			// through.
			SecureUtils.wipe(passwordBytes);
			passwordBytes = null;
			SecureUtils.wipe(mac2Bytes);
			mac2Bytes = null;
			SecureUtils.wipe(mac1Bytes);
			mac1Bytes = null;
			saltByteLength = 0;
			macByteLength = 0;
			hasher.wipe();
		}//end finally
	}//end deriveKeys() method


	/** This method encrypts the given password under the cipher key.
	 * @param password The password to be encrypted
	 * @param keyName1 The section name bound to the password
	 * @param keyName2 The key name bound to the password
	 * @return The encrypted password in PEM format
	 * @throws NoSuchAlgorithmException When the algorithm was selected during initialization was not found
	 * @throws InvalidKeyException The key used to encrypt is in trouble
	 * @throws GeneralSecurityException When some other security-fault occurs
	 */
	private synchronized String encryptPassword(byte[] password, String keyName1, String keyName2) throws NoSuchAlgorithmException, InvalidKeyException, GeneralSecurityException
	{
		Cipher cipher = null;

		// The IDEA cipher is requested from the IAIK provider and the others from Entrust, so the
		// providers must be installed before this runs.
		if(protectionAlgorithm.equals("pbeWithSHA1AndCAST5-CBC"))
         cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
		else if(protectionAlgorithm.equals("pbeWithSHA1AndDES-CBC"))
         cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "Entrust");
		else if(protectionAlgorithm.equals("pbeWithSHA1AndDES-EDE3-CBC"))
         cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "Entrust");
		else if(protectionAlgorithm.equals("pbeWithSHA1AndIDEA-CBC"))
         cipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding", "IAIK");
		else
			throw new NoSuchAlgorithmException("Unknown algorithm: "+protectionAlgorithm);

		// combine section name, key name and the password itself

		byte[] keyNameByte1 = Util.toASCIIBytes(keyName1);
		byte[] keyNameByte2 = Util.toASCIIBytes(keyName2);
		// The plaintext is section name + key name + password. Binding the entry name means a
		// ciphertext copied to another entry fails the name check in decryptPassword.
		byte[] result = new byte[keyNameByte1.length+keyNameByte2.length+password.length];

		System.arraycopy(keyNameByte1, 0, result, 0, keyNameByte1.length);
		System.arraycopy(keyNameByte2, 0, result, keyNameByte1.length, keyNameByte2.length);
		System.arraycopy(password, 0, result, keyNameByte1.length+keyNameByte2.length, password.length);
		byte[] mac = MacGenerator.generate(protectionAlgorithm, macKey, result);
		// The plaintext is followed by the first 8 bytes of its MAC. For example, "Certificate
		// Store" (17) + "CSP12WritePwd1" (14) + a 6-byte password gives 37 bytes, 45 with the MAC,
		// padded to 48 and encoded as 64 Base64 characters.
		byte[] tmp = new byte[result.length+8]; //8: mac length

		System.arraycopy(result, 0, tmp, 0, result.length);
		System.arraycopy(mac, 0, tmp, result.length, 8);

		//encrypt the contents
      cipher.init(Cipher.ENCRYPT_MODE, cipherKey, ivSpec);

		tmp = cipher.doFinal(tmp);

      String tmpString = Util.toASCIIString(Util.Base64Encode(tmp));
		return (new PEMString(tmpString)).getPemString();
	}//end encryptPassword() method


	/** This method decrypts the given password under the cipher key.
	 * @param password The encrypted password in Base64 format
	 * @param keyName1 The section name bound to the password
	 * @param keyName2 The key name bound to the password
	 * @return The decrypted password
	 * @throws NoSuchAlgorithmException When the algorithm was selected during initialization was not found
	 * @throws InvalidKeyException The key used to decrypt is in trouble
	 * @throws Base64Exception When the base64 encoding was malformed
	 * @throws GeneralSecurityException When some other cryptographic fault occurs
	 */
	private synchronized byte[] decryptPassword(String password, String keyName1, String keyName2) throws NoSuchAlgorithmException, GeneralSecurityException, InvalidKeyException, Base64Exception
	{
		Cipher cipher = null;
		String algorithm = this.protectionAlgorithm;
		
    if(algorithm.equals("pbeWithSHA1AndCAST5-CBC"))
       cipher = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "Entrust");
		else if(algorithm.equals("pbeWithSHA1AndDES-CBC"))
       cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", "Entrust");
		else if(algorithm.equals("pbeWithSHA1AndDES-EDE3-CBC"))
       cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", "Entrust");
		else if(algorithm.equals("pbeWithSHA1AndIDEA-CBC"))
       cipher = Cipher.getInstance("IDEA/CBC/PKCS5Padding", "IAIK");
		else
			throw new NoSuchAlgorithmException("Unknown algorithm: "+algorithm);


    // decrypt the password
    cipher.init(Cipher.DECRYPT_MODE, cipherKey, ivSpec);
    byte[] result = Util.Base64Decode(Util.toASCIIBytes(password));
		result = cipher.doFinal(result);

		// The decrypted data is the protected content followed by the 8-byte MAC.

		byte[] pw = new byte[result.length-8];
		System.arraycopy(result, 0, pw, 0, pw.length);

		byte[] macBytes = new byte[8];
		System.arraycopy(result, pw.length, macBytes, 0, 8);
		ByteArray mac = new ByteArray(macBytes);

		// Check whether this is equal to the given MAC. If not
		// some one may have tampered the password.
		if(!mac.isEqual(MacGenerator.generate(algorithm, macKey, pw)))
		{
			wipeBytes(result);
			result = null;
			wipeBytes(pw);
			pw = null;
			throw new GeneralSecurityException("The MAC was not valid on entry "+keyName2);
		}//end if

    // Check whether the content starts with the section name and the
		// key name. If not it may be assumed that the entry was tampered.

    StringBuffer nameBuffer = new StringBuffer(keyName1+keyName2);

		for(int i=0;i<nameBuffer.length();i++)
		{
			if(nameBuffer.charAt(i) != (char)pw[i])
			{
				wipeBytes(result);
				result = null;
				wipeBytes(pw);
				pw = null;
				throw new GeneralSecurityException("The value for entry "+keyName2+" has been tampered.");
			}//end if
		}//end for

		// String lengths equal byte counts here only because the names are ASCII, as
		// encryptPassword encodes them.
		int offset = keyName1.length()+keyName2.length();
		byte[] passwordBytes = new byte[pw.length-offset];

		System.arraycopy(pw, offset, passwordBytes, 0, passwordBytes.length);

		wipeBytes(result);
		result = null;
		wipeBytes(pw);
		pw = null;

		return passwordBytes;
	}//end decryptPassword() method


	/** This method generates a MAC from the given parameters and returns it as
	 * a hexadecimal String.
	 * @param allData The data which will be used to generate the MAC
	 * @param alg The algorithm which will be used to generate the MAC
	 * @param key The key which will be used to generate the MAC
	 * @return The hexadecimal MAC as a String
	 * @throws GeneralSecurityException When no MAC of the given parameters could be generated
	 */
	private String computeSectionMac(String allData, String alg, SecretKey key) throws GeneralSecurityException
	{
		ByteArray ba = null;

		try
		{
			// The MAC is computed over the ASCII bytes of the joined string under the MAC key, not
			// the cipher key.
			ba = new ByteArray(MacGenerator.generate(alg, key, Util.toASCIIBytes(allData)));
		}//end try
		catch(Exception e)
		{
			throw new GeneralSecurityException("Could not generate section MAC: " + e.getMessage());
		}//end catch

		return ba.toHexString();
	}//end computeSectionMac() method


	/** This method wipes all the information from the given byte array.
	 * @param data The byte array to be cleaned
	 */
	synchronized private void wipeBytes(byte[] data)
	{
		// A null array is ignored.
		if(data == null) return;

		for(int i=0;i<data.length;i++)
			data[i]= 0;
	}//end wipeBytes() method

}//end KSIniFileCreator class
