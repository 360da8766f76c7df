package com.solrator.toolkit.xml.util;

/**
 * Constants naming the JAXP factories, parser implementation classes,
 * DOM features and parser features and properties used by the DOM utilities.
 */
public interface JAXParserConstants {

    /**
     * The JAXP DocumentBuilderFactory class name.
     */
    public static final String JAXP_DOM = "javax.xml.parsers.DocumentBuilderFactory";

    /**
     * The JAXP SAXParserFactory class name.
     */
    public static final String JAXP_SAX = "javax.xml.parsers.SAXParserFactory";

    /**
     * The JAXP TransformerFactory class name.
     */
    public static final String JAXP_TRANSFORM = "javax.xml.transform.TransformerFactory";

    /** The feature name for a DOM Core 2 compatible parser implementation, the
     * corresponding version is given by {@link #JAXP_DOM_FEATURE_CORE_VALUE}.
     */
    public static final String JAXP_DOM_FEATURE_CORE = "Core";

    /** The value for a DOM Core 2 compatible parser implementation, the
     * feature name is given by {@link #JAXP_DOM_FEATURE_CORE}.
     */
    public static final String JAXP_DOM_FEATURE_CORE_VALUE = "2.0";

    /** The feature name for a DOM Document Traversal compatible parser implementation.
     */
    public static final String JAXP_DOM_FEATURE_TRAVERSAL = "Traversal";

    /**
     * This is the URI of the SAX2 validation feature.
     */
    public static final String SAXFEATURE_VALIDATION = "http://xml.org/sax/features/validation";
    /**
     * This is the URI of the SAX2 namespace processing feature.
     */
    public static final String SAXFEATURE_NAMESPACE_PROCESSING = "http://xml.org/sax/features/namespaces";

    /** The Apache Xerces DocumentBuilderFactory implementation class.
     */
    public static final String JAXP_DOM_APACHE = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
    /** The Apache Xerces SAXParserFactory implementation class.
     */
    public static final String JAXP_SAX_APACHE = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
    /** The Apache Xalan TransformerFactory implementation class.
     */
    public static final String JAXP_TRANSFORM_APACHE = "org.apache.xalan.processor.TransformerFactoryImpl";

    /**
     * This is the Apache parser feature URI for schema validation.
     */
    public static final String APACHE_PARSER_FEATURE_SCHEMA_VALIDATION = "http://apache.org/xml/features/validation/schema";
    /**
     * Apache parser feature and property URIs used to configure entity reference nodes, recovery
     * after fatal errors, deferred node expansion, ignorable whitespace, external schema locations
     * and dynamic validation.
     */
    public static final String APACHE_PARSER_FEATURE_CREATE_ENTITY_REFERENCE_NODES = "http://apache.org/xml/features/dom/create-entity-ref-nodes";
    public static final String APACHE_PARSER_FEATURE_CONTINUE_AFTER_FATAL_ERROR = "http://apache.org/xml/features/continue-after-fatal-error";
    public static final String APACHE_PARSER_FEATURE_DEFER_NODE_EXPANSION = "http://apache.org/xml/features/dom/defer-node-expansion";
    public static final String APACHE_PARSER_FEATURE_INCLUDE_IGNORABLE_WHITESPACE = "http://apache.org/xml/features/dom/include-ignorable-whitespace";
    public static final String APACHE_PARSER_PROPERTY_EXTERNAL_SCHEMALOCATIONS = "http://apache.org/xml/properties/schema/external-schemaLocation";
    public static final String APACHE_PARSER_PROPERTY_EXTERNAL_NONAMESPACESCHEMALOCATION = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
    public static final String APACHE_PARSER_FEATURE_DYNAMIC_VALIDATION = "http://apache.org/xml/features/validation/dynamic";

    /** The Crimson DocumentBuilderFactory implementation class.
     */
    public static final String JAXP_DOM_SUN = "org.apache.crimson.jaxp.DocumentBuilderFactoryImpl";
    /** The Crimson SAXParserFactory implementation class.
     */
    public static final String JAXP_SAX_SUN = "org.apache.crimson.jaxp.SAXParserFactoryImpl";

    /**
     * The XML Schema URI to specify the Schema language
     */
    public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /**
     * JAXP schemaLanguage property
     */
    public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    /**
     * The JAXP schemaSource property, which points the parser at schema documents; it is normally
     * paired with JAXP_SCHEMA_LANGUAGE set to W3C_XML_SCHEMA.
     */
    public static final String JAXP_PARSER_PROPERTY_SCHEMASOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";

}
