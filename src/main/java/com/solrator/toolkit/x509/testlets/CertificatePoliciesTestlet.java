/*
 * Carries the state used to check the certificate-policies extension along a path: three depth
 * counters and a valid-policy tree that starts as a single anyPolicy root. Each counter starts one
 * above the path length. It is set to zero when its constructor flag is true, and after that its
 * setter can only lower it.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.CertificatePolicies;

final class CertificatePoliciesTestlet extends TestletData {
  private int explicitPolicyDepth;
  private int policyMappingDepth;
  private int inhibitAnyPolicyDepth;
  /**
   * getValidPolicyTree returns this same object, so changes made by callers act on this testlet's
   * tree.
   */
  PolicyTree validPolicyTree = new PolicyTree();
  
  CertificatePoliciesTestlet(X509Certificate[] certPath, boolean inhibitAnyPolicy, boolean policyMapping, boolean explicitPolicy) {
    super(CertificatePolicies.oid);
    this.inhibitAnyPolicyDepth = certPath.length + 1;
    this.policyMappingDepth = certPath.length + 1;
    this.explicitPolicyDepth = certPath.length + 1;
    if (inhibitAnyPolicy)
      this.inhibitAnyPolicyDepth = 0; 
    if (policyMapping)
      this.policyMappingDepth = 0; 
    if (explicitPolicy)
      this.explicitPolicyDepth = 0; 
  }
  
  int getExplicitPolicyDepth() {
    return this.explicitPolicyDepth;
  }
  
  /**
   * All three setters follow the same rule: a negative value, or one not below the current depth,
   * is ignored. For example, 5 then 2 gives 2, and a later 4 leaves it at 2.
   */
  void setExplicitPolicyDepth(int depth) {
    if (depth >= 0 && depth < this.explicitPolicyDepth)
      this.explicitPolicyDepth = depth; 
  }
  
  int getPolicyMappingDepth() {
    return this.policyMappingDepth;
  }
  
  void setPolicyMappingDepth(int depth) {
    if (depth >= 0 && depth < this.policyMappingDepth)
      this.policyMappingDepth = depth; 
  }
  
  int getInhibitAnyPolicyDepth() {
    return this.inhibitAnyPolicyDepth;
  }
  
  void setInhibitAnyPolicyDepth(int depth) {
    if (depth >= 0 && depth < this.inhibitAnyPolicyDepth)
      this.inhibitAnyPolicyDepth = depth; 
  }
  
  public PolicyTree getValidPolicyTree() {
    return this.validPolicyTree;
  }
}
