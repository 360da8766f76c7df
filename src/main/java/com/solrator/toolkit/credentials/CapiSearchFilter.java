package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;

import java.util.LinkedList;
import java.util.List;

/**
 * Logical AND of filters; an empty list accepts every certificate.
 */
public class CapiSearchFilter implements CapiCertFilter {

    private List<CapiCertFilter> filters = new LinkedList<CapiCertFilter>();

    /**
     * This class is used to chain CapiCertFilter objects together to perform a
     * logical AND of the filters.
     * 
     * For the certificate to be accepted, every one of filters in the
     * provided list must accept it.
     * 
     * @param filters
     *            the filters to chain
     */

    public CapiSearchFilter(List<CapiCertFilter> filters) {
        // The given list is kept by reference, so later changes to it alter this filter.
        this.filters = filters;
    }

    public CapiSearchFilter(CapiCertFilter[] filters) {
        for (int i = 0; i < filters.length; i++)
            this.filters.add(filters[i]);
    }

    @Override
    public boolean acceptCertificate(CertContext cc, CertStore cs) {
        
        for (CapiCertFilter filter : this.filters) {
            // Stops at the first rejecting filter, so later filters are not consulted.
            if (!filter.acceptCertificate(cc, cs))
                return false;
        }
        
        return true;
    }
    
}
