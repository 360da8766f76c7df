package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pkcs12CredentialReader reads the digital identity from a PKCS12 file
 * and prepares for access to it through the digital identity
 * API.
 * 
 * <p>
 * 
 * Digital identity management is not supported for PKCS12-based digital
 * identities.
 * 
 * @see CredentialReader
 * @see CredentialWriter
 * 
 * 
 */
final class Pkcs12CredentialReader extends CredentialBase
{
  
  /**
   * Loads the user's digital identity from a PKCS12 file and prepares
   * for access to it through the digital identity
   * API.
   * 
   * <p>
   * 
   * Digital identity management is not supported for PKCS12-based digital
   * identities.
   * 
   * @param is the input stream of the PKCS12 file which
   * contains the user's digital identity.
   * 
   * @exception PKCSParsingException if there was an error while parsing the
   * input PKCS12 stream.
   * 
   * @exception IOException if there was an error in reading external data from
   * the PKCS12 stream.
   */
  Pkcs12CredentialReader(InputStream is)
    throws PKCSParsingException, IOException
  { 
    super();
    // The whole stream is parsed here, so a malformed file fails at construction rather than at
    // login.
    pkcs12 = new PKCS12(is);
    // Null means only certificates inside the PKCS12 file are used to build the CA chain.
    caCertificates = null;
  }  
  
  /**
   * Loads the user's digital identity from a PKCS12 file and prepares
   * for access to it through the digital identity
   * API.
   * 
   * <p>
   * 
   * Digital identity management is not supported for PKCS12-based digital
   * identities.
   * 
   * @param is the input stream of the PKCS12 file which
   * contains the user's digital identity.
   * @param caCertificates an array of additional CA certificates which are
   * used when building the user's CA chain.
   * 
   * @exception PKCSParsingException if there was an error while parsing the
   * input PKCS12 stream.
   * 
   * @exception IOException if there was an error in reading external data from
   * the PKCS12 stream.
   */
  Pkcs12CredentialReader(InputStream is, X509Certificate [] caCertificates)
    throws PKCSParsingException, IOException
  { 
    super();
    pkcs12 = new PKCS12(is);
    // Null entries in this array are skipped when the chain is built.
    this.caCertificates = caCertificates;
  }
  
  @Override
  CredentialReaderType getKind() {
    return CredentialReaderType.PKCS12_READER;
  }
  
  @Override
  void prepareCredential(User user, SecureStringBuffer password)
    throws UserBadPasswordException, CertificateException
  {
    // Nothing to verify for PKCS12-based digital identities.
  }
  
  @Override
  void writeCredential(User user, SecureStringBuffer password)
         throws CertificateException, UserFatalException, UserBadPasswordException
  {
    
    // Set before any check, so the user is recorded even if loading fails.
    this.user = user;
    
    List keys = new ArrayList();
    List certs = new ArrayList();
    char [] pwd = null;
    
    try
    { 
      pwd = password.toCharArray();
      // The integrity check runs before decrypt so that a wrong password is reported as
      // UserBadPasswordException and not as a fatal error.
      if(!pkcs12.verify(pwd))
      {
	  throw new UserBadPasswordException("Incorrect password.");
      }
      
      pkcs12.decrypt(pwd);
      
    } catch(UserBadPasswordException bpe){
      throw bpe;    
    } catch (Exception e) {
      throw new UserFatalException(e.getMessage(), e);
    } finally {
      // The char copy of the password is wiped on every path, including failures.
      SecureUtils.wipe(pwd);
      pwd=null;
    }
    
    try
    {
      collectPkcs12Entries(keys, certs);
      
      // At least one key is required, and keyCerts[0] is read below.
      if(keys.size() == 0) {
        throw new PKCSException("Did not find any keys.");
      }
      
      // Matching is done before the extra CA certificates are added, so a user key can never be
      // paired with one of them.
      KeyCertPair[] keyCerts = matchKeysToCertificates(keys, certs);

      if(caCertificates != null)
      {
	for(int i = 0; i < caCertificates.length; i++)
        {
	  if(caCertificates[i] != null)
	  {
	      certs.add(caCertificates[i]);
	  }
	}
      }

      // The issuer of the first matched user certificate is searched for;
      // caCerts[1] holds the issuing CA and caCerts[0] the root CA.
      X509Certificate[] caCerts = new X509Certificate[2];
      X509Certificate userCert = keyCerts[0].certificate;
   
      // The loop stops once an issuing CA is found; certificates whose subject does not match the
      // user certificate's issuer are skipped.
      for(int i=0 ; i<certs.size() && caCerts[1] == null; i++)
      {
        X509Certificate currentCert = (X509Certificate)certs.get(i);
        if(!userCert.getIssuerDN().equals( currentCert.getSubjectDN() ) )
          continue;

        // A self-issued issuer is used as the issuing CA with no separate root, so caCerts[0]
        // stays null.
        if(currentCert.isSelfIssued())
        {
          if(isCertIssuingCa(currentCert))
          {
            caCerts[1] = currentCert;
          }
        }
        else if(isCertIssuingCa(currentCert))
        {
          caCerts[1] = currentCert;
          boolean rootCaFound = false;

          Name issuerName = currentCert.getIssuerDN();
          int steps = 0;
          // Walks up issuer names until a self-issued certificate is reached; intermediates on the
          // way are added to the CertificateGraph.
          while(!rootCaFound)
          {
            // An acyclic walk cannot take more steps than there are certificates.
            if(++steps > certs.size())
            {
              throw new UserFatalException("Unusable PKCS12 file: Could not find top-level root CA certificate.");
            }
            currentCert = null;
            // The scan does not break, so when several certificates share a subject the last one
            // found is the one checked below.
            for(int j=0; j<certs.size(); j++)
            {
              X509Certificate lookup = (X509Certificate)certs.get(j);

              if(lookup.getSubjectDN().equals(issuerName))
              {
                currentCert = lookup;
                
                if(currentCert.isSelfIssued())
                {
                  if(!currentCert.isSelfSigned())
                  { 
                    // self-issued but not self-signed
                    CertificateGraph.Graph().addCertificate(currentCert);
                  }
                  else 
                  {
                    caCerts[0] = currentCert;
                    rootCaFound = true;
                  }
                }
              }
            }

            // No certificate carries the issuer name being searched for, so the chain cannot be
            // completed.
            if(currentCert == null)
            {
              throw new UserFatalException("Unusable PKCS12 file: Could not find top-level root CA certificate.");
            }

            if(!isCertIssuingCa(currentCert))
            {
              throw new UserFatalException("Unusable PKCS12 file: Could not find valid top-level root CA certificate.");
            }
            
            if( currentCert.isSelfIssued())
            {
              // keep the root found in the scan above, if any
              if(!rootCaFound)
              {
                caCerts[0]=currentCert;
                rootCaFound=true;
              }
            }
            else
            {
              CertificateGraph.Graph().addCertificate(currentCert); // interim
              issuerName = currentCert.getIssuerDN();
            }

          }
        }
        }// for

        // Also reached when the user certificate's issuer is absent or is not a CA.
        if(caCerts[1] == null)
        {
          throw new PKCSException("No valid CA certificate for this user");
        }

        //verify that the certs come from the same CA
        for(int i=1 ; i<keyCerts.length ; i++)
        {
          // Every other user certificate must share the first certificate's issuer.
          if(!keyCerts[i].certificate.getIssuerDN().equals( caCerts[1].getSubjectDN() ) )
          {
            throw new PKCSException("User certificates are from different CAs.");
          }
        }
        
        // The store is built only after every chain check has passed.
        store = new CredentialStore(password);
        for (int i = 0; i < keyCerts.length; i++) {
          CredentialEntry entry = new CredentialEntry(keyCerts[i].privateKey, 
                                                      keyCerts[i].certificate);
          store.addEntry(entry);
        }
        // Set the CA certificate
        store.setCaCertificate(caCerts[1]);
        store.setRootCertificate(caCerts[0]);
    } catch (UserFatalException ufe) {
      throw ufe;
    } catch (Exception e) {
      // Any other failure, including PKCSException, is reported as an invalid file.
      throw new UserFatalException("Invalid PKCS12 file", e);
    }
    
    // initialization that follows loading the CredentialStore
    storePassword(password);
  }  
 
  private void collectPkcs12Entries(List keys, List certs)
  {
    AuthenticatedSafe [] safes = pkcs12.getAuthenticatedSafes();
    
    // A file without authenticated safes yields no keys, which loadCredentials rejects.
    if(safes == null) {
      return;
    }
    
    for(int i = 0; i < safes.length; i++) {
      SafeBag [] bags = safes[i].getSafeBags();
      for (int j = 0; j < bags.length; j++) {
	ObjectID type = bags[j].getBagType();
	// Both shrouded and plain key bags are collected; bags of other types are ignored.
	if(type.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag) || type.equals(ObjectID.pkcs12_keyBag)) {
	  KeyBag keyBag = (KeyBag)bags[j];
	  keys.add(keyBag.getPrivateKey());
	}
	else
	  if(type.equals(ObjectID.pkcs12_certBag)) {
	    certs.add(((CertificateBag)bags[j]).getCertificate());
	  }
      }
    }  
  }
  
  private KeyCertPair [] matchKeysToCertificates(List keys, List certificates)
    throws PKCSException
  {
    // The result has one slot per key, and every slot is filled or the method throws.
    KeyCertPair [] keyCertPair = new KeyCertPair[keys.size()];
    // Do a signature with the private key to determine whether it matches the corresponding
    // public key in one of the X509Certificates. 
    byte [] dummy1 = "fixed string for signing".getBytes();    
    for (int i = 0; i < keys.size(); i++) {
      boolean found = false;
      // The certificate list shrinks as matches are removed, so two keys cannot claim the same
      // certificate.
      for (int j = 0; j < certificates.size(); j++) {
	X509Certificate x509Cert = (X509Certificate)certificates.get(j);
	PrivateKey privateKey = (PrivateKey)keys.get(i);
        try {
	  // Use a specific signature algorithm for each key type
          String privKeyAlg = privateKey.getAlgorithm();
          Signature sig;  
          if("RSA".equalsIgnoreCase(privKeyAlg)) {
            sig = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
          }
	  else if("DSA".equalsIgnoreCase(privKeyAlg)) {
	     sig = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance(); 
	  }
	  else if("EC".equalsIgnoreCase(privKeyAlg)||"ECDSA".equalsIgnoreCase(privKeyAlg)) {
	     sig = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance(); 
	  }
	  else {
	     // Keys of any other algorithm match nothing and end in the exception below.
	     continue;
	  }
	  sig.initSign(privateKey);
	  sig.update(dummy1);

	  byte [] s = sig.sign();
  
	  sig.initVerify(x509Cert.getPublicKey());
	  sig.update(dummy1);
	  
	  // A key matches a certificate when a signature made with the key verifies under the
	  // certificate's public key.
	  if(sig.verify(s))
          {
	    keyCertPair[i] = new KeyCertPair();

	    //Instantiate the private key based on the certificate
	    keyCertPair[i].privateKey = ConfinedPrivateKey.getExportableInstance(privateKey.getEncoded(), x509Cert.getKeyUsageExtension());
            keyCertPair[i].certificate = x509Cert;
            found = true;

            // Remove the certificate from the list.
	    certificates.remove(j);
	    // Breaking right after the remove keeps the shifted indices from being used.
	    break;
	  }
	}
        catch(Exception e)
        {}
      }
      
      // Any exception inside the test counts as a non-match, so a key that can never be tested
      // fails here.
      if(!found) {
	throw new PKCSException("Could not match keys to certificates.");
      }
    }
    return keyCertPair;
  }

  private boolean isCertIssuingCa(X509Certificate cert)
  {    
    // The global CertVerifier setting decides whether v1 certificates count as CAs.
    return X509Certificate.isCertIssuingCaCert(cert, CertVerifier.readForceV1CertsAsCAUsage());
  }

  
  /**
   * Digital identity management is not supported for a 
   * user's digital identity which are read from a PKCS12-based certificate store.
   *
   * @exception UserKeyManagementException indicating that key management is not 
   *            allowed for PKCS12-based digital identities
   */
  @Override
  void finish() throws UserKeyManagementException {
    
    String error = "The user's digital identity was read from a "
      + "PKCS12-based digital identity store; digital identity "
      + "management is not supported for PKCS12-based digital "
      + "identities";
    // Always thrown: PKCS12 identities cannot be managed.
    throw new UserKeyManagementException(error);
  }
  
  
  
  private PKCS12 pkcs12;
  
  private X509Certificate [] caCertificates;
}
