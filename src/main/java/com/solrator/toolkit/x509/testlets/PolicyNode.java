/*
 * One node of a policy tree, holding a valid policy, its qualifiers, a criticality flag and a set
 * of expected policies. PolicyTree fills in the parent, children and depth links when it attaches
 * the node. The children and expected-policy lists are returned directly, so changes made through
 * getChildren or getExpectedPolicySet change the node itself.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class PolicyNode {
  private List children = new LinkedList();
  private PolicyNode parent;
  private ObjectID validPolicy;
  private PolicyQualifierInfo[] qualifierSet;
  private boolean criticalityIndicator;
  private List expectedPolicySet;
  /**
   * Stays false until addExpectedPolicies first runs, so that the first call replaces the set
   * given at construction instead of adding to it.
   */
  private boolean expectedPolicySetModified;
  /**
   * Stays 0 for the root; PolicyTree sets each child to its parent's depth plus one.
   */
  private int depth;
  
  private PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean cInd, ObjectID expected) {
    this.validPolicy = validPolicy;
    this.qualifierSet = qualifierSet;
    this.criticalityIndicator = cInd;
    this.expectedPolicySet = new LinkedList();
    this.expectedPolicySet.add(expected);
  }
  
  private PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean cInd, List expectedPolicies) {
    this.validPolicy = validPolicy;
    this.qualifierSet = qualifierSet;
    this.criticalityIndicator = cInd;
    // Copies the given list, so later changes to the caller's list do not reach this node.
    this.expectedPolicySet = new LinkedList(expectedPolicies);
  }
  
  /**
   * Linear search using ObjectID.equals; returns false when the set is empty.
   */
  boolean expectsPolicy(ObjectID oid) {
    Iterator e = this.expectedPolicySet.iterator();
    while (e.hasNext()) {
      if (((ObjectID)e.next()).equals(oid))
        return true; 
    } 
    return false;
  }
  
  boolean hasChildWithPolicy(ObjectID oid) {
    Iterator e = this.children.iterator();
    while (e.hasNext()) {
      if (((PolicyNode)e.next()).validPolicy.equals(oid))
        return true; 
    } 
    return false;
  }
  
  /**
   * Produces text such as "Policy: P Expected: A B" ending in CRLF; PolicyTree.toString adds
   * indentation by depth.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Policy: " + this.validPolicy.toString() + " Expected:");
    Iterator e = this.expectedPolicySet.iterator();
    while (e.hasNext())
      sb.append(" " + ((ObjectID)e.next()).toString()); 
    sb.append("\r\n");
    return sb.toString();
  }
  
  /**
   * Example: a node built with {anyPolicy} that receives [A] becomes {A}, and receiving [B] next
   * makes it {A, B}; duplicates are kept.
   */
  void addExpectedPolicies(List policies) {
    if (!this.expectedPolicySetModified) {
      this.expectedPolicySet = new LinkedList();
      this.expectedPolicySetModified = true;
    } 
    Iterator i = policies.iterator();
    while (i.hasNext())
      this.expectedPolicySet.add(i.next()); 
  }
  
  public List getChildren() {
    return this.children;
  }
  
  public boolean getCriticalityIndicator() {
    return this.criticalityIndicator;
  }
  
  public List getExpectedPolicySet() {
    return this.expectedPolicySet;
  }
  
  public PolicyNode getParent() {
    return this.parent;
  }
  
  public PolicyQualifierInfo[] getQualifierSet() {
    return this.qualifierSet;
  }
  
  int getDepth() {
    return this.depth;
  }
  
  public ObjectID getValidPolicy() {
    return this.validPolicy;
  }
  
  void setCriticalityIndicator(boolean criticalityIndicator) {
    this.criticalityIndicator = criticalityIndicator;
  }
  
  void setParent(PolicyNode parent) {
    this.parent = parent;
  }
  
  void setDepth(int d) {
    this.depth = d;
  }
  
  PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean cInd, ObjectID expected, ConstructorMarker marker) { this(validPolicy, qualifierSet, cInd, expected); }
  
  PolicyNode(ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet, boolean cInd, List expectedPolicies, ConstructorMarker marker) { this(validPolicy, qualifierSet, cInd, expectedPolicies); }
}
