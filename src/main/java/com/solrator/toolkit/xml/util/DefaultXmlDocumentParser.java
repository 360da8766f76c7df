package com.solrator.toolkit.xml.util;

import iaik.ixsil.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The DOM parser of the XML utilities: the Apache Xerces parser through JAXP, namespace aware,
 * with secure processing, validating against W3C XML Schema as the validation mode says.
 */
public class DefaultXmlDocumentParser implements XmlDocumentParser, JAXParserConstants {

    private int validationMode = VALIDATION_NO;
    private String schemaLocations = null;
    private String externalSchemaLocations = null;
    private boolean deferNodeExpansion = false;

    /**
     * Creates a parser that checks well-formedness only.
     */
    public DefaultXmlDocumentParser() {
    }

    /**
     * Creates a parser with the given validation mode.
     */
    public DefaultXmlDocumentParser(int validationMode) {
        setValidationMode(validationMode);
    }

    public void setValidationMode(int validationMode) {
        // The condition is true for any value other than the three modes.
        Utils.checkArgForCondition("validationMode",
            validationMode != VALIDATION_YES && validationMode != VALIDATION_NO
            && validationMode != VALIDATION_DYNAMIC);
        this.validationMode = validationMode;
    }

    public void setSchemaLocations(String schemaLocations) {
        this.schemaLocations = schemaLocations;
    }

    public void setExternalSchemaLocations(String externalSchemaLocations) {
        this.externalSchemaLocations = externalSchemaLocations;
    }

    public void setDeferNodeExpansion(boolean deferNodeExpansion) {
        this.deferNodeExpansion = deferNodeExpansion;
    }

    public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException, SAXException {
        // Naming the implementation class loads it with this class's loader instead of the JAXP
        // lookup.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(JAXP_DOM_APACHE,
            DefaultXmlDocumentParser.class.getClassLoader());
        factory.setNamespaceAware(true);
        // Together with no entity reference nodes below, entity text ends up inline in the tree.
        factory.setExpandEntityReferences(true);
        Utils.setSecureProcessing(factory);
        factory.setFeature(APACHE_PARSER_FEATURE_DEFER_NODE_EXPANSION, deferNodeExpansion);
        factory.setFeature(APACHE_PARSER_FEATURE_CREATE_ENTITY_REFERENCE_NODES, false);
        if (validationMode != VALIDATION_NO) {
            factory.setValidating(true);
            // With validation on, this selects W3C XML Schema rather than DTD validation.
            factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
            if (validationMode == VALIDATION_DYNAMIC) {
                // Dynamic mode validates only documents for which a grammar is found.
                factory.setFeature(APACHE_PARSER_FEATURE_DYNAMIC_VALIDATION, true);
            }
            if (schemaLocations != null) {
                // A whitespace-separated list: "a.xsd b.xsd" gives two schema sources.
                StringTokenizer st = new StringTokenizer(schemaLocations);
                String[] sources = new String[st.countTokens()];
                for (int i = 0; i < sources.length; i++) {
                    sources[i] = st.nextToken();
                }
                factory.setAttribute(JAXP_PARSER_PROPERTY_SCHEMASOURCE, sources);
            }
            if (externalSchemaLocations != null) {
                factory.setAttribute(APACHE_PARSER_PROPERTY_EXTERNAL_SCHEMALOCATIONS,
                    externalSchemaLocations);
            }
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Recoverable errors, validation errors included, are thrown so that an invalid document
        // fails to parse. Warnings are ignored.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder;
    }

    public Document parse(InputStream inputStream)
        throws ParserConfigurationException, SAXException, IOException {
        Utils.checkArgForNull(inputStream, "inputStream");
        // A fresh builder is made on each call, so settings changed between calls take effect.
        return getDocumentBuilder().parse(inputStream);
    }
}
