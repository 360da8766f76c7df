package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 *  <p>The <code>TokenInitializer</code> class supports the initialization of a Entrust Digital Identity onto a PKCS#11 token.</p>
 */
public final class TokenInitializer extends CredentialWriter
{
  /**
   * Default encryption key protection algorithm
   */
  public static final String   DEFAULT_PROTECTION_ALGORITHM        = "pbeWithSHA1AndCAST5-CBC";

  /**
   * The default value for the number of hashes
   */
  public static final int      DEFAULT_HASH_COUNT                  = 2;

  /**
   * The minimum value for the number of hashes
   */
  public static final int      MINIMUM_HASH_COUNT                  = 2;

  /**
   * Every constructor builds this writer and also installs it as the inherited handler, so the
   * option setters below reach the same object that performs the write.
   */
  private TokenInitializer2 writer;

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID for initialization
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    String                                               entrustPath,
    String                                               entrustUser)
  {
    // Without PINs, only the path and user are checked here; the null algorithm and zero hash
    // count go on to the eight-argument constructor.
    this(slotID, pkcs11LibraryConnection, (SecureStringBuffer)null, (SecureStringBuffer)null, entrustPath, entrustUser, null, 0);
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID for initialization
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   *
   * @param protectionAlgorithm
   *          The protection algorithm for the encryption key
   *
   * @param hashCount
   *          The number of hash iterations
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    String                                               entrustPath,
    String                                               entrustUser,
    String                                               protectionAlgorithm,
    int                                                  hashCount
  )
  {
    // Delegates with null PINs to the constructor that also validates the protection algorithm.
    this(slotID, pkcs11LibraryConnection, (SecureStringBuffer)null, (SecureStringBuffer)null, entrustPath, entrustUser, protectionAlgorithm, hashCount);
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID for initialization
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param soPin
   *          The token SO PIN
   *
   * @param userPin
   *          The USER PIN
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    SecureStringBuffer                                   soPin,
    SecureStringBuffer                                   userPin,
    String                                               entrustPath,
    String                                               entrustUser)
  {
    // Passes a null algorithm and a zero hash count, which the seven-argument SecureStringBuffer
    // overload then checks.
    this(slotID, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, null, 0);
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID for initialization
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param soPin
   *          The token SO PIN
   *
   * @param userPin
   *          The USER PIN
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   *
   * @param hashCount
   *          The number of hash iterations
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    SecureStringBuffer                                   soPin,
    SecureStringBuffer                                   userPin,
    String                                               entrustPath,
    String                                               entrustUser,
    int                                                  hashCount
  )
  {
    // The PINs are not checked here, so either may be null; only the connection, path and user are
    // required.
    if (pkcs11LibraryConnection == null) throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
    if (entrustPath == null) throw new IllegalArgumentException("'entrustPath' cannot be null");
    if (entrustUser == null) throw new IllegalArgumentException("'entrustUser' cannot be null");

    // The hash count is checked against MINIMUM_HASH_COUNT before any writer exists, so a rejected
    // count leaves no half-built writer behind.
    ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

    // This overload takes a user PIN in place of a label, so it selects the TokenInitializer2
    // constructor with the second SecureStringBuffer argument.
    writer = new TokenInitializer2(slotID, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, hashCount);
    this.handler = writer;
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID for initialization
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param soPin
   *          The token SO PIN
   *
   * @param userPin
   *          The USER PIN
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   *
   * @param protectionAlgorithm
   *          The protection algorithm for the encryption key
   *
   * @param hashCount
   *          The number of hash iterations
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    SecureStringBuffer                                   soPin,
    SecureStringBuffer                                   userPin,
    String                                               entrustPath,
    String                                               entrustUser,
    String                                               protectionAlgorithm,
    int                                                  hashCount
  )
  {
    if (pkcs11LibraryConnection == null) throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
    if (entrustPath == null) throw new IllegalArgumentException("'entrustPath' cannot be null");
    if (entrustUser == null) throw new IllegalArgumentException("'entrustUser' cannot be null");

    // The algorithm is checked before the hash count, so a call with both values bad reports the
    // algorithm.
    EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);
    ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

    // Only the hash count goes on to the writer; the algorithm is validated here but is not passed
    // to TokenInitializer2.
    writer = new TokenInitializer2(slotID, pkcs11LibraryConnection, soPin, userPin, entrustPath, entrustUser, hashCount);
    this.handler = writer;
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID to initialize
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param soPin
   *          The token SO PIN
   *
   * @param label
   *          The token label
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    SecureStringBuffer                                   soPin,
    String                                               label,
    String                                               entrustPath,
    String                                               entrustUser)
  {
    // The String label sets overload resolution apart from the user-PIN constructors even when the
    // other arguments match.
    this(slotID, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, null, 0);
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID to initialize
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param soPin
   *          The token SO PIN
   *
   * @param label
   *          The token label
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   *
   * @param hashCount
   *          The number of hash iterations
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    SecureStringBuffer                                   soPin,
    String                                               label,
    String                                               entrustPath,
    String                                               entrustUser,
    int                                                  hashCount
  )
  {
    // This form sets a label on the token, so unlike the user-PIN forms it also requires the SO
    // PIN and the label.
    if (pkcs11LibraryConnection == null) throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
    if (soPin == null) throw new IllegalArgumentException("'soPin' cannot be null");
    if (label == null) throw new IllegalArgumentException("'label' cannot be null");
    if (entrustPath == null) throw new IllegalArgumentException("'entrustPath' cannot be null");
    if (entrustUser == null) throw new IllegalArgumentException("'entrustUser' cannot be null");

    ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

    // Uses the TokenInitializer2 constructor that takes a String label in place of a user PIN.
    writer = new TokenInitializer2(slotID, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, hashCount);
    this.handler = writer;
  }

  /**
   * Creates an instance of <code>TokenInitializer</code>.
   *
   * @param slotID
   *          The PKCS#11 slot ID for initialization
   *
   * @param pkcs11LibraryConnection
   *          A conection to a PKCS#11 library
   *
   * @param soPin
   *          The token SO PIN
   *
   * @param label
   *          The token label
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   *
   * @param protectionAlgorithm
   *          The protection algorithm for the encryption key
   *
   * @param hashCount
   *          The number of hashes
   */
  public TokenInitializer(
    long                                                 slotID,
    PKCS11LibraryConnection                              pkcs11LibraryConnection,
    SecureStringBuffer                                   soPin,
    String                                               label,
    String                                               entrustPath,
    String                                               entrustUser,
    String                                               protectionAlgorithm,
    int                                                  hashCount)
  {
    if (pkcs11LibraryConnection == null) throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
    if (soPin == null) throw new IllegalArgumentException("'soPin' cannot be null");
    if (label == null) throw new IllegalArgumentException("'label' cannot be null");
    if (entrustPath == null) throw new IllegalArgumentException("'entrustPath' cannot be null");
    if (entrustUser == null) throw new IllegalArgumentException("'entrustUser' cannot be null");

    // Validates the algorithm before the hash count, the same order as the user-PIN variant.
    EntrustProfileProtectionAlgorithms.checkAlgorithm(protectionAlgorithm);
    ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

    writer = new TokenInitializer2(slotID, pkcs11LibraryConnection, soPin, label, entrustPath, entrustUser, hashCount);
    this.handler = writer;
  }

  /**
   * @return "TokenInitializer".
   */
  @Override
  public String getType()
  {
    return "TokenInitializer";
  }

  /**
   * Indicates if an auxiliary credential should be created on the token.
   *
   * @param create
   *          <code>true</code> if an auxiliary credential should be created on the token.
   */
  public void createAuxProfile(boolean create)
  {
    // Each setter forwards to the writer created in the constructor; it is never null once
    // construction has succeeded.
    writer.setAuxProtEnabled(create);
  }

  /**
   * Instructs whether the previous key history should be stored in the credential file.
   *
   * @param store
   *          If <code>true</code>, then the previous key history, if it exists, will be stored in the credential file.
   */
  public void useKeyHistory(boolean store)
  {
    writer.setWriteHistoryKeys(store);
  }

  /**
   * Set whether intermediate CA certificates should be stored on the token.
   *
   * @param store
   *          Optional argument that indicates if intermediate CA certificates should be stored on the token
   */
  public void storeIntermediateCACertsOnToken(boolean store)
  {
    writer.setIncludeIntermediates(store);
  }

  /**
   * Sets the token deletion mechanism.
   *
   * @param deletionMechanism
   *          Token deletion mechanism
   */
  public void setDeletionMechanism(TokenDeletionMechanism deletionMechanism)
  {
    writer.setDeletionMechanism(deletionMechanism);
  }

  /**
   * Indicates if the client policy should be automatically configured.
   *
   * @param autoConfigure
   *          <code>true</code> if the client policy should be automatically configured.
   * @exclude
   */
  void setAutoConfigure(boolean autoConfigure)
  {
    // Package-private, so only code in this package can switch on automatic client-policy
    // configuration.
    writer.setAutoConfigure(autoConfigure);
  }
}
