package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 *  <p>The <code>TokenReader</code> class supports the use of a Entrust Digital Identity stored in a PCKS#11 token.</p>
 */
public final class TokenReader extends CredentialReader
{
  /**
   * Creates an instance of <code>TokenReader</code>.
   *
   * @param pkcs11LibraryConnection
   *          The PKCS#11 library connection
   *
   * @param slotID
   *          The slot ID for the token containing the Entrust Digital Identity
   */
  public TokenReader(PKCS11LibraryConnection pkcs11LibraryConnection, long slotID)
  {
    // The slot ID is not checked; only the connection must be non-null.
    if (pkcs11LibraryConnection == null) throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");

    // The installed verifier is what does the work for this reader.
    this.verifier = new TokenCredentials(pkcs11LibraryConnection, slotID);
  }

  /**
   * @return "TokenReader".
   */
  @Override
  public String getType()
  {
    return "TokenReader";
  }
}
