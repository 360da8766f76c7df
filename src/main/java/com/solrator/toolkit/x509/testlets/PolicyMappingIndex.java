/*
 * Indexes policy mappings by issuer domain policy, mapping each to the list of its subject domain
 * policies; the constructor fills the map once and getIndex returns that same map.
 */
package com.solrator.toolkit.x509.testlets;

import iaik.asn1.structures.PolicyMapping;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* Maps each issuer domain policy to the list of its subject domain policies.
*/
final class PolicyMappingIndex {
  private Map index = new HashMap();

  PolicyMappingIndex(PolicyMapping[] policyMappings) {
    for (int i = 0; i < policyMappings.length; i++) {
      List subjectDomainPolicyIDs = (List) index.get(policyMappings[i].getIssuerDomainPolicy());

      if (subjectDomainPolicyIDs == null) {
        subjectDomainPolicyIDs = new LinkedList();
        index.put(policyMappings[i].getIssuerDomainPolicy(), subjectDomainPolicyIDs);
      }
      // Repeated pairs are kept, so one subject policy can appear twice in a list.
      subjectDomainPolicyIDs.add(policyMappings[i].getSubjectDomainPolicy());
    }
  }

  Map getIndex() {
    return index;
  }
}
