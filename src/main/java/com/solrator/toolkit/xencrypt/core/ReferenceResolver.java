/*
 * Declares one abstract operation, which subclasses implement to turn a URI into a DOM Element.
 */
package com.solrator.toolkit.xencrypt.core;

import com.solrator.toolkit.xencrypt.exceptions.ReferenceResolverException;

import iaik.ixsil.util.URI;

import org.w3c.dom.Element;

/**
 * Resolves URI references to elements.
 * 
 */
abstract class ReferenceResolver
{

    /**
     * Failures to resolve are reported by throwing ReferenceResolverException.
     */
    abstract Element resolve(URI uriObject) throws ReferenceResolverException;

}
