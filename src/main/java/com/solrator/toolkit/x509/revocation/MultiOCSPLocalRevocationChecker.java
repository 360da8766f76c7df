package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.HashMap;

/**
 * Routes each certificate to the OCSP checkers registered for its issuer DN, and falls back to the
 * checkers registered with no CA DN.
 */
public class MultiOCSPLocalRevocationChecker implements RevocationChecker
{

  /**
   * Maps a CA Name, or the null key for default checkers, to an array of checkers kept in the
   * order they were added. HashMap accepts the null key.
   */
  private HashMap caMappings = new HashMap();

  public MultiOCSPLocalRevocationChecker(OCSPConfiguration[] localOCSPConfigurations, KeyAndCertContainer signingParams, ValidationInfo validationInfo)
  {
    // A null array registers nothing, so every check() call ends in the "could not be found"
    // exception.
    if (localOCSPConfigurations != null)
      for (int i = 0; i < localOCSPConfigurations.length; i++)
      {
        // A checker is built even for a null entry, but registerConfiguration then skips it.
        OCSPRevocationChecker rc = new OCSPRevocationChecker(localOCSPConfigurations[i], signingParams, validationInfo);
        registerConfiguration(localOCSPConfigurations, rc, i);
      }
  }

  private void registerConfiguration(OCSPConfiguration[] localOCSPConfigurations, OCSPRevocationChecker rc, int i)
  {
    if (localOCSPConfigurations[i] != null)
    {
      // A configuration with no CA DNs becomes a default checker, tried only after the
      // issuer-specific ones fail.
      if (localOCSPConfigurations[i].getCADNList().size() > 0)
      {
        // register mappings for each CA DN
        for (int d = 0; d < localOCSPConfigurations[i].getCADNList().size(); d++)
        {
          Name cadn = (Name) localOCSPConfigurations[i].getCADNList().get(d);
          addChecker(cadn, rc);
        }
      }
      else
        // its a default check
        addChecker(null, rc);
    }
  }

  /*
   * --- Implementation of RevocationChecker Interface ---
   */
  @Override
  public void check(X509Certificate[] chain) throws CertificationException
  {
    // A null chain passes without any check. An empty chain also passes, because the loop never
    // runs.
    if (chain == null)
    {
      return;
    }
    else
    {
      // check every certificate, starting from the end of the chain
      for (int i = chain.length - 1; i >= 0; i--)
      {
        X509Certificate cert = chain[i];
        // The first certificate that throws stops the loop, so the certificates nearer the start
        // of the chain are not checked.
        check(cert, chain);
      }
    }
  }

  @Override
  public void check(X509Certificate cert, X509Certificate[] chain) throws CertificationException
  {
    if (cert == null)
      throw new CertificationException("No Certificate was supplied for revocation checking.");

    // First check whether there are any configurations where
    // this cert's issuer was specified as the CA DN
    boolean checkResult = checkWithResponders((OCSPRevocationChecker[]) caMappings.get(cert.getIssuerDN()), cert, chain, "mapped");
    if (checkResult)
      // certificate success.
      return;

    // if we get this far, no configurations were found where this cert's 
    // issuer was explicitly specified as the applicable CA.
    // Try the default configs (those with no applicable CA specified.)
    checkResult = checkWithResponders((OCSPRevocationChecker[]) caMappings.get(null), cert, chain, "default");

    // Both the mapped and the default lists failed to give an answer, so the certificate counts as
    // unverified, not as passed.
    if (!checkResult)
    {
      throw new CertificationException("MultiOCSPLocalRevocationChecker: check() - Revocation information for certificate could not be found using the MultiOCSPLocalRevocationChecker.");
    }
  }

  @Override
  public void check(X509Certificate cert, X509Certificate[] chain, int index) throws CertificationException
  {
    // The index is ignored, and the result is the same as check(cert, chain).
    check(cert, chain);
  }

  @Override
  public void check(X509Certificate cert) throws CertificationException
  {
    // The chain is passed as null, which the interface allows when no path is available.
    check(cert, null);
  }

  /**
   * Returns true only when some checker in the list succeeded. A null list means nothing is
   * configured for this category and returns false. A revoked result is thrown instead of
   * returned.
   */
  private boolean checkWithResponders(OCSPRevocationChecker[] availableOCSPCheckers, X509Certificate cert, X509Certificate[] chain, String defaultOrMapped) throws RevocationException
  {
    if (availableOCSPCheckers != null)
    {
      if (!tryCheckers(availableOCSPCheckers, cert, chain))
      {
        // it either failed to check or to get revocation information.
        LOG.trace("MultiOCSPLocalRevocationChecker: check() - Revocation information for certificate could not be found using the list of " +
          defaultOrMapped + " responders.", TraceLevel.FINE);

        return false;
      }

      // if we get this far, we were successful
      return true;
    }
    else
    {
      LOG.trace("MultiOCSPLocalRevocationChecker: check() - No " + defaultOrMapped + " OCSPConfigurations found for cert with issuer " + cert.getIssuerDN(), TraceLevel.FINE);
      return false;
    }
  }

  /**
   * The first successful checker wins, and the rest are not tried.
   */
  private boolean tryCheckers(OCSPRevocationChecker[] availableOCSPCheckers, X509Certificate cert, X509Certificate[] chain) throws RevocationException
  {
    boolean checkResult = false;

    // try all available checkers, in the order they were added
    for (int i = 0; availableOCSPCheckers != null && i < availableOCSPCheckers.length; i++)
    {
      try
      {
        availableOCSPCheckers[i].check(cert, chain);

        // success
        // exception thrown otherwise
        return true;
      }
      catch (RevocationException e)
      {
        // cert is actually revoked, throw
        throw new RevocationException("MultiOCSPLocalRevocationChecker: check() - Certificate with DN " + cert.getSubjectDN().getName() + " is revoked: " + e.getMessage());
      }
      catch (CertificationException e)
      {
        // check the next configuration
        LOG.trace("MultiOCSPLocalRevocationChecker: check() - CertificationException thrown when attempting to check revocation using local configuration: " + e.getMessage(), e, TraceLevel.FINE);
      }
    }
    // Reached only when every checker threw a CertificationException, or when the list is empty,
    // so this is always false.
    return checkResult;
  }

  /**
   * Returns the internal array, not a copy, or null if nothing is registered. Pass null to get the
   * default checkers.
   */
  public OCSPRevocationChecker[] getCAMappings(Name cadn)
  {
    return (OCSPRevocationChecker[]) caMappings.get(cadn);
  }

  /**
   * Returns false only when an equal checker is already mapped to cadn. Every other case adds the
   * checker and returns true.
   */
  boolean addChecker(Name cadn, OCSPRevocationChecker rc)
  {
    // see if there are any existing mappings for this cadn	
    OCSPRevocationChecker[] existingCheckers = (OCSPRevocationChecker[]) caMappings.get(cadn);
    OCSPRevocationChecker[] newCheckers = null;
    // A duplicate is detected with equals, so an equal checker built from an identical
    // configuration is not added twice.
    if (existingCheckers != null && existingCheckers.length > 0)
    {
      // we're going to add the new value to the list of existing values
      // assign the entire set of checkers to be equal to thos elements plus the 
      // just generated rc
      //check for the addition of a duplicate object 
      for (int i = 0; i < existingCheckers.length; i++)
        if (existingCheckers[i].equals(rc))
          return false;

      newCheckers = (OCSPRevocationChecker[]) Util.resizeArray(existingCheckers, existingCheckers.length + 1);
      newCheckers[newCheckers.length - 1] = rc;
    }
    else
    {
      // no existing values.  Add a new value in a list with a single element.
      newCheckers = new OCSPRevocationChecker[] { rc };
    }

    // If cadn already had checkers, put returns the old array, which is non-null. If the mapping
    // is new, the array has one element. Either way the result is true.
    return (caMappings.put(cadn, newCheckers) != null) || newCheckers.length == 1;
  }
}
