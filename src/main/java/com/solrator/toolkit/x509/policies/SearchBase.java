package com.solrator.toolkit.x509.policies;

import iaik.asn1.structures.Name;

/**
 * The <code>SearchBase</code> holds a directory name and its friendly
 * name for use as a search base.
 */
public class SearchBase {

  /**
   * Constructs a <code>SearchBase</code> object and initializes it
   * with default values.
   */
  public SearchBase() {
  }


  /**
   * Constructs a <code>SearchBase</code> object using the specified
   * values.
   *
   * @param baseDN the directory name of a subordinate directory used
   * for searching.
   *
   * @param rolename the name of the role associated with the
   * directory.
   */
  public SearchBase(Name baseDN, String rolename) {

    // Neither value is checked; either may be null, as the getters document.
    name = baseDN;
    friendlyName = rolename;
  }


  /**
   * Gets the directory name of the subordinate directory used for
   * searching.
   *
   * @return the directory name (may be <code>null</code>).
   */
  public Name getName() {

    // Null when the no-argument constructor was used.
    return name;
  }


  /**
   * Gets the friendly name of the role associated with the
   * subordinate directory name (type).
   *
   * @return the friendly role name (may be <code>null</code>).
   */
  public String getFriendlyName() {

    return friendlyName;
  }


  /**
   * The DN of the search base.
   */
  private Name name;


  /**
   * The friendly name for the DN or type (may be <code>null</code>).
   */
  private String friendlyName;

}
