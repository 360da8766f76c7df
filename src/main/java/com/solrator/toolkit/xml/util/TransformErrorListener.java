package com.solrator.toolkit.xml.util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener for the serializing transformations of the DOM utilities: warnings are
 * ignored, errors end the transformation.
 */
public class TransformErrorListener implements ErrorListener {

    private final DOMUtilsImplBase domUtils;

    /**
     * @param domUtils the DOM utilities whose serialization this listener watches
     */
    public TransformErrorListener(DOMUtilsImplBase domUtils) {
        this.domUtils = domUtils;
    }

    /**
     * Warnings are dropped and serialization goes on; only error and fatalError below rethrow,
     * which ends the transformation with that same exception.
     */
    public void warning(TransformerException exception) {
    }

    public void error(TransformerException exception) throws TransformerException {
        throw exception;
    }

    public void fatalError(TransformerException exception) throws TransformerException {
        throw exception;
    }
}
