/*
 * Keeps a policy tree both as linked nodes and as a list of levels, where index d holds the nodes
 * at depth d. Level 0 starts with one anyPolicy root whose expected set is {anyPolicy}. Each add
 * and remove updates both views: the node's level list and its parent's children list. After
 * clear, getLevel returns null, isEmpty2 returns true and toString returns an empty string.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class PolicyTree {
  private List levels = new ArrayList();
  
  PolicyTree() {
    List ll = new ArrayList(1);
    ll.add(new PolicyNode(ObjectID.anyPolicy, new PolicyQualifierInfo[0],
       false, ObjectID.anyPolicy, null));
    this.levels.add(ll);
  }
  
  /**
   * The child's depth is its parent's plus one; when no level exists at that depth, a new empty
   * level list is appended and receives the child.
   */
  void addChild(PolicyNode parent, ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet,
     boolean cInd, List expectedPolicies) {
    PolicyNode child = new PolicyNode(validPolicy, qualifierSet, cInd, expectedPolicies, null);
    child.setDepth(parent.getDepth() + 1);
    child.setParent(parent);
    parent.getChildren().add(child);
    getOrCreateLevel(child.getDepth(), true).add(child);
  }
  
  void addChild(PolicyNode parent, ObjectID validPolicy, PolicyQualifierInfo[] qualifierSet,
     boolean cInd, ObjectID expectedPolicy) {
    PolicyNode child = new PolicyNode(validPolicy, qualifierSet, cInd, expectedPolicy, null);
    child.setDepth(parent.getDepth() + 1);
    child.setParent(parent);
    parent.getChildren().add(child);
    getOrCreateLevel(child.getDepth(), true).add(child);
  }
  
  /**
   * Descendants are detached first, so no deeper level list keeps a node whose ancestor is gone;
   * then the node leaves its own level and its parent's children.
   */
  void removeNode(PolicyNode node) {
    removeSubtree(node);
    
    List ll = getLevel(node.getDepth());
    try {
      ll.remove(node);
      if (node.getParent() != null)
        node.getParent().getChildren().remove(node);
    } catch (NullPointerException ne) {
      throw ne;
    } 
  }
  
  /**
   * Works post-order: each child's descendants are cleared before the child leaves level depth+1
   * and loses its parent link. The level list is used only when children exist, so a missing level
   * is never read.
   */
  private void removeSubtree(PolicyNode subtree) {
    Iterator e = subtree.getChildren().iterator();
    try {
      while (e.hasNext())
        removeSubtree((PolicyNode)e.next());
    } catch (NullPointerException ne) {
      throw ne;
    } 
    List ll = getLevel(subtree.getDepth() + 1);
    e = subtree.getChildren().iterator();
    while (e.hasNext()) {
      PolicyNode pn = (PolicyNode)e.next();
      pn.setParent((PolicyNode)null);
      ll.remove(pn);
    } 
  }
  
  /**
   * Unlinks the matching nodes at one level from that level and from their parents, leaving their
   * descendants in the deeper levels; a missing level is a no-op.
   */
  void removeNodesWithPolicy(ObjectID oid, int level) {
    List ll = getLevel(level);
    if (ll != null) {
      Iterator e = ll.iterator();
      while (e.hasNext()) {
        PolicyNode pn = (PolicyNode)e.next();
        try {
          if (pn.getValidPolicy().equals(oid)) {
            e.remove();
            if (pn.getParent() != null)
              pn.getParent().getChildren().remove(pn);
          } 
        } catch (NullPointerException ne) {
          throw ne;
        } 
      } 
    } 
  }
  
  /**
   * Removes childless nodes level by level, from level-1 up to the root, so leaves exposed at one
   * level are removed at the next. Example: the root has A, which has child X at depth 2, and leaf
   * B; prune(2) drops B and keeps A and the root. A missing or emptied level clears the whole
   * tree.
   */
  void prune(int level) {
    try {
      if (this.levels.size() == 1)
        return; 
    } catch (NullPointerException ne) {
      throw ne;
    } 
    
    for (int i = level - 1; i >= 0; i--) {
      List ll = getLevel(i);
      try {
        if (ll == null) {
          clear();
          return;
        } 
      } catch (NullPointerException ne) {
        throw ne;
      } 
      Iterator e = ll.iterator();
      while (e.hasNext()) {
        PolicyNode pn = (PolicyNode)e.next();
        try {
          if (pn.getChildren().size() == 0) {
            
            e.remove();
            if (pn.getParent() != null)
              pn.getParent().getChildren().remove(pn);
          } 
        } catch (NullPointerException ne) {
          throw ne;
        } 
      } 
      try {
        if (ll.isEmpty())
          clear(); 
      } catch (NullPointerException ne) {
        throw ne;
      } 
    } 
  }
  
  void clear() {
    this.levels = new LinkedList();
  }
  
  boolean isEmpty2() {
    try {
      return (this.levels.size() == 0);
    } catch (NullPointerException ne) {
      throw ne;
    } 
  }
  
  /**
   * Requires a tree that has not been cleared, since level 0 must hold the root; returns the nodes
   * kept beneath anyPolicy nodes.
   */
  List getPolicyNodes(List policies) {
    PolicyNode root = (PolicyNode)getLevel(0).get(0);
    List result = new LinkedList();
    try {
      if (root.getValidPolicy().equals(ObjectID.anyPolicy))
        collectNodes(policies, result, root); 
      return result;
    } catch (NullPointerException ne) {
      throw ne;
    } 
  }
  
  /**
   * Children not in validPolicies are gathered first and removed after the loop, because
   * removeNode edits the children list being iterated. Example: the root's anyPolicy child P has A
   * and B and validPolicies is [A]; B is removed, result becomes [A], then [A, P] back at the
   * root.
   */
  private void collectNodes(List validPolicies, List result, PolicyNode node) {
    List l = new LinkedList();
    Iterator e = node.getChildren().iterator();
    while (e.hasNext()) {
      PolicyNode child = (PolicyNode)e.next();
      try {
        if (child.getValidPolicy().equals(ObjectID.anyPolicy)) {
          collectNodes(validPolicies, result, child);
        } else {
          
          try {
            if (!validPolicies.contains(child.getValidPolicy()))
              l.add(child); 
          } catch (NullPointerException ne) {
            throw ne;
          } 
        } 
      } catch (NullPointerException ne) {
        throw ne;
      } 
    } 
    e = l.iterator();
    while (e.hasNext())
      removeNode((PolicyNode)e.next()); 
    e = node.getChildren().iterator();
    try {
      while (e.hasNext())
        result.add(e.next()); 
    } catch (NullPointerException ne) {
      throw ne;
    } 
  }
  
  /**
   * Sets the flag on every node at that depth; a missing level is a no-op.
   */
  void setCriticalityIndicator(int depth, boolean value) {
    List ll = getLevel(depth);
    if (ll != null) {
      Iterator e = ll.iterator();
      while (e.hasNext()) {
        PolicyNode pn = (PolicyNode)e.next();
        pn.setCriticalityIndicator(value);
      } 
    } 
  }
  
  List getLevel(int depth) {
    return getOrCreateLevel(depth, false);
  }
  
  /**
   * With proactive set, a depth at or past the end appends one new level; without it, such a depth
   * returns null.
   */
  private List getOrCreateLevel(int depth, boolean proactive) {
    try {
      if (depth >= this.levels.size() && proactive) {
        
        List ll = new LinkedList();
        this.levels.add(ll);
        return ll;
      } 
    } catch (NullPointerException ne) {
      throw ne;
    } 
    try {
      if (depth >= this.levels.size() && !proactive) {
        return null;
      }
    } catch (NullPointerException ne) {
      throw ne;
    } 
    
    return (List)this.levels.get(depth);
  }
  
  /**
   * Throws NullPointerException when the level does not exist, because getLevel returns null
   * there.
   */
  Iterator levelIterator(int level) throws NullPointerException {
    return getLevel(level).iterator();
  }
  
  public String toString() {
    try {
      if (this.levels.size() == 0)
        return ""; 
    } catch (NullPointerException ne) {
      throw ne;
    } 
    StringBuffer sb = new StringBuffer(1024);
    appendNode((PolicyNode)getLevel(0).get(0), sb);
    return sb.toString();
  }
  
  /**
   * Pre-order walk that indents each node by four spaces per depth.
   */
  private void appendNode(PolicyNode node, StringBuffer sb) {
    String s = "";
    for (int i = 0; i < node.getDepth(); i++)
      s = s + "    "; 
    sb.append(s + node.toString());
    Iterator e = node.getChildren().iterator();
    while (e.hasNext()) {
      PolicyNode child = (PolicyNode)e.next();
      appendNode(child, sb);
    } 
  }
}
