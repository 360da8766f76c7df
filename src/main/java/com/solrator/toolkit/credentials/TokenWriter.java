package com.solrator.toolkit.credentials;

/**
 *  <p>The <code>TokenWriter</code> class supports writing a Entrust Digital Identity to a token.</p>
 */
public final class TokenWriter extends CredentialWriter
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
   * Package-visible and also installed as the inherited handler, so the setters and the base class
   * share one writer.
   */
  CredentialWriterImpl writer;

  /**
   * Creates an instance of <code>TokenWriter</code>.
   */
  public TokenWriter()
  {
    // Null path and user are passed through; unlike TokenInitializer, this class does not reject
    // them.
    this(null, null);
  }

  /**
   * Creates an instance of <code>TokenWriter</code>.
   *
   * @param entrustPath
   *          The path to the credential template file
   *
   * @param entrustUser
   *          Reference data from the credential template file (currently the user entry limitation)
   */
  public TokenWriter(
    String                      entrustPath,
    String                      entrustUser)
  {
    // Hash count 0 is handed to the four-argument form, which checks it against
    // MINIMUM_HASH_COUNT.
    this(entrustPath, entrustUser, null, 0);
  }

  /**
   * Creates an instance of <code>TokenWriter</code>.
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
  public TokenWriter(
    String                      entrustPath,
    String                      entrustUser,
    String                      protectionAlgorithm,
    int                         hashCount
  )
  {
    // Only the hash count is checked; the protection algorithm is neither validated nor passed to
    // the writer.
    ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);

    this.writer = new CredentialWriterImpl(entrustPath, entrustUser, hashCount);
    this.handler = writer;
  }

  /**
   * Creates an instance of <code>TokenWriter</code>.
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
  public TokenWriter(
    String                      entrustPath,
    String                      entrustUser,
    int                         hashCount
  )
  {
    // Same check as the four-argument form; an out-of-range count is rejected before any writer is
    // created.
    ApfReader.checkHashCount(hashCount, MINIMUM_HASH_COUNT);
    this.writer = new CredentialWriterImpl(entrustPath, entrustUser, hashCount);
    this.handler = writer;
  }

  /**
   * @return "TokenWriter".
   */
  @Override
  public String getType()
  {
    return "TokenWriter";
  }

  /**
   * Indicates if an auxiliary credential should be created on the token.
   *
   * @param create
   *          <code>true</code> if an auxiliary credential should be created on the token.
   */
  public void createAuxProfile(boolean create)
  {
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
   *          If <code>true</code> then intermediate CA certificates will be stored on the token
   */
  public void storeIntermediateCACertsOnToken(boolean store)
  {
    writer.setIncludeIntermediates(store);
  }
}
