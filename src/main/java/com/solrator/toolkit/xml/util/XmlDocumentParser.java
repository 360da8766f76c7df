package com.solrator.toolkit.xml.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A configurable DOM parser: validation mode, schema locations and node expansion are set before
 * parsing.
 */
public interface XmlDocumentParser {

    /** Validation against a schema that must be found. */
    public static final int VALIDATION_YES = 0;

    /** Well-formedness only. */
    public static final int VALIDATION_NO = 1;

    /** Validation only if the document names a schema. */
    public static final int VALIDATION_DYNAMIC = 2;

    /**
     * Sets the validation mode: {@link #VALIDATION_YES}, {@link #VALIDATION_NO} or
     * {@link #VALIDATION_DYNAMIC}.
     */
    public void setValidationMode(int validationMode);

    /**
     * Sets schema documents (space-separated locations) to validate against, whatever the
     * document says; null for none.
     */
    public void setSchemaLocations(String schemaLocations);

    /**
     * Sets namespace and schema location pairs (space-separated) used for the namespaces of the
     * document; null for none.
     */
    public void setExternalSchemaLocations(String externalSchemaLocations);

    /** Sets whether the DOM nodes are built only when first visited. */
    public void setDeferNodeExpansion(boolean deferNodeExpansion);

    /** @return a document builder configured with the settings of this parser */
    public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException, SAXException;

    /** Parses the stream; an error or, when validating, an invalid document fails. */
    public Document parse(InputStream inputStream)
        throws ParserConfigurationException, SAXException, IOException;
}
