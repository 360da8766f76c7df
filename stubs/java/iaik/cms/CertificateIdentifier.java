// Replacement for outside code that no registry serves, written from this project's callers.
package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A KeyIdentifier that names a certificate (IssuerAndSerialNumber, SubjectKeyID,
 * RecipientKeyIdentifier, SignerRecipientIdentifier).
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /** @return whether this identifier identifies the given certificate */
  public boolean identifiesCert(X509Certificate cert);
}
