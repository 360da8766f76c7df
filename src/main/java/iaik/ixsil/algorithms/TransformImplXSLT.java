package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * <b>Title: XML Signature Transformation Algorithm XSLT Impl </b><br>
 * <b>Description: </b><br>
 * Used to generate the XML signature transformation Transform</br>
 * element Algorithm="http://www.w3.org/TR/1999/REC-xslt-19991116". </br>
 */
public class TransformImplXSLT extends Transform {
    /**
     * Result of the probe run at class load. Only ESXLT_DISABLED lets transform proceed.
     */
    protected static final int ESXLT_DISABLED = 0;
    protected static final int EXSLT_ENABLED = 1;
    protected static final int EXSLT_UNKNOWN = 2;
    /**
     * Starts at ESXLT_DISABLED so that the probe's own call to transform during class
     * initialization is not blocked.
     */
    static int injectionCheckState = ESXLT_DISABLED;
    static boolean confirmSecureProcessing = true;
    static {
        // Any value other than "false" (case ignored) keeps the probe on. "false" skips it, which
        // leaves the state at ESXLT_DISABLED and transform unblocked.
        String secProcessFlag = System.getProperties().getProperty(
            "com.solrator.toolkit.xml.confirmSecureProcessingEnabled");

        try {
            if (secProcessFlag != null) {
                confirmSecureProcessing = !secProcessFlag.equalsIgnoreCase("false");
            }
        } catch (IXSILRuntimeException ixsILRuntimeException) {
            throw ixsILRuntimeException;
        }

        try {
            if (confirmSecureProcessing) {
                // Runs once when the class is initialized, and the result applies to every
                // instance.
                injectionCheckState = probeXsltInjectionSafety();
            }
        } catch (IXSILRuntimeException ixsILRuntimeException) {
            throw ixsILRuntimeException;
        }
    }

    protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xslt-19991116";

    protected static final String NAMESPACE_URI_XSLT_ = "http://www.w3.org/1999/XSL/Transform";

    protected static final String STYLESHEET_TAG_ = "stylesheet";

    protected Element styleSheetDOMElem_ = null;

    protected URIResolver uRIResolver_ = null;

    protected Transformer transformer_ = null;

    protected URI styleSheetURI_ = null;

    /**
     * TransformImplXSLT constructor comment.
     */
    public TransformImplXSLT() {
        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        } catch (URIException urie) {
            // this should never happen, inner check if URI is valid
            throw new IXSILRuntimeException("IXSILRuntime.01", urie);
        }
    }

    /**
     * Sets the parameters to use for the transformation.
     * 
     * @param transformElement
     *            the XML Transform element containing parameters
     * @exception AlgorithmException 
     */
    @Override
    public void setParameters(Element transformElement)
            throws AlgorithmException {
        Utils.checkArgForNull(transformElement, "transformElement");

        Element xSLTParamElem = DOMUtils.getChildElementByTagNameNS(
                transformElement, NAMESPACE_URI_XSLT_, STYLESHEET_TAG_, 1);

        try {
            if (xSLTParamElem == null) {
                throw new AlgorithmException("Algorithm.38");
            }

        } catch (AlgorithmException algorithmException) {
            throw algorithmException;
        }

        // Replaces any stylesheet set through setStyleSheet but leaves styleSheetURI_ unchanged,
        // so an earlier stylesheet URI still acts as base URI.
        styleSheetDOMElem_ = xSLTParamElem;
    }

    /**
     * Sets the DOM representation of the stylesheet to apply the
     * transformation with.
     * 
     * @param styleSheetDOMElem
     *            the stylesheet DOM Element
     * @param styleSheetURI
     *            the stylesheet URI belonging to the DOM element. May be
     *            null.In this case, a URI resolver may be supplied to do the
     *            resolution. (e.g. in case external documents and/or XSLT 1.0
     *            functions are called.)
     * @exception AlgorithmException 
     */
    public void setStyleSheet(Element styleSheetDOMElem, URI styleSheetURI)
            throws AlgorithmException {
        Utils.checkArgForNull(styleSheetDOMElem, "styleSheetDOMElem");

        // Both the local name and the namespace must match the XSLT stylesheet element, the same
        // rule the stream variant applies.
        Utils.checkArgForCondition("styleSheetDOMElem", !STYLESHEET_TAG_
                .equals(styleSheetDOMElem.getLocalName()));
        Utils.checkArgForCondition("styleSheetDOMElem",
                !NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem
                        .getNamespaceURI()));

        styleSheetDOMElem_ = styleSheetDOMElem;
        styleSheetURI_ = styleSheetURI;
    }

    /**
     * Sets the inputstream of the stylesheet to apply the transformation
     * with.
     * 
     * @param styleSheetXMLStream
     *            the xml-representation of the stylesheet
     * @param styleSheetURI
     *            the stylesheet URI belonging to the DOM element. May be
     *            null.In this case, a URI resolver may be supplied to do the
     *            resolution. (e.g. in case external documents and/or XSLT 1.0
     *            functions are called.)
     * @exception AlgorithmException 
     */
    public void setStyleSheet(InputStream styleSheetXMLStream, URI styleSheetURI)
            throws AlgorithmException {
        Utils.checkArgForNull(styleSheetXMLStream, "styleSheetXMLStream");

        try {
            Document styleSheetDOMDoc = DOMUtils
                    .createDocumentFromXMLInstance(styleSheetXMLStream,
                            styleSheetURI,
                            1, null,
                            null);
            Element styleSheetDOMElem = styleSheetDOMDoc.getDocumentElement();
            if (styleSheetDOMElem == null) {
                throw new AlgorithmException("Algorithm.38");
            }

            // A well-formed document whose root is not xsl:stylesheet fails with Algorithm.39,
            // which names the root and its namespace.
            if (!STYLESHEET_TAG_
                    .equals(styleSheetDOMElem.getLocalName())
                    || !NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem
                            .getNamespaceURI())) {
                Object[] exLocalParameters = { styleSheetDOMElem
                        .getLocalName()
                        + " in NS " + styleSheetDOMElem.getNamespaceURI() };

                throw new AlgorithmException("Algorithm.39", exLocalParameters);
            }

            this.styleSheetDOMElem_ = styleSheetDOMElem;
            this.styleSheetURI_ = styleSheetURI;
        } catch (DOMUtilsException e) {
            // Parse failures of the stylesheet stream surface as Algorithm.40.
            throw new AlgorithmException("Algorithm.40", e);
        }

    }

    /**
     * Gets the supplied stylesheet element.Can be a NULL value. In this case
     * a user-impl URIResolver should be used to do the resolution of the
     * needed stylesheet.
     * 
     * @return stylesheetelement or null
     */
    public Element getStyleSheetElement() {
        return styleSheetDOMElem_;
    }

    /**
     * Gets the URI of the (supplied) stylesheet. Can be a NULL value. In this
     * case a user-impl URIResolver should be used to do the resolution of the
     * needed stylesheet.
     * 
     * @return stylesheeturi or null
     */
    public URI getStyleSheetURI() {
        return styleSheetURI_;
    }

    /**
     * Sets an URIResolver which is called by the XSLT-Processor every time a
     * document or stylesheet is included.
     * 
     * @param uRIResolver
     *            the implementation of the URIResolver
     */
    public void setURIResolver(URIResolver uRIResolver) {
        this.uRIResolver_ = uRIResolver;
    }

    /**
     * Gets the current URIResolver.
     * 
     * @return the current URIResolver
     */
    public URIResolver getURIResolver() {
        return uRIResolver_;
    }

    /**
     * Returns the DOM Element representing the Transform.
     * 
     * @param signatureDOMDoc
     *            the DOM document to which the attributes will belong,
     *            typically the signature document.
     * @exception AlgorithmException 
     */
    @Override
    public Element toElement(Document signatureDOMDoc)
            throws AlgorithmException {
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }

        if (styleSheetDOMElem_ == null) {
            throw new AlgorithmException("Algorithm.41");
        }

        Element transformElement = signatureDOMDoc.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#",
                IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                        + "Transform");
        transformElement.setAttributeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Algorithm", uri_.toString());

        // make doc-element and current transform elem belong to same document
        if (signatureDOMDoc != styleSheetDOMElem_
            .getOwnerDocument()) {
          transformElement.appendChild(signatureDOMDoc
              .importNode(styleSheetDOMElem_, true));
        } else {
          transformElement.appendChild(styleSheetDOMElem_);
        }

        return transformElement;
    }

    /**
     * Applies the stylesheet to the input.</br> Returns an
     * ByteArrayInputStream object, which represents an octet stream ,in order
     * to allow a subsequent transform
     * 
     * @return an ByteArrayInputStream object representing the resulting octet
     *         stream
     */
    @Override
    public Object transform() throws AlgorithmException {
        // Checked before anything else, so any state other than ESXLT_DISABLED stops every
        // transform with an unchecked SecurityException rather than an AlgorithmException.
        if (injectionCheckState != ESXLT_DISABLED){
          String preface = 
              "This environment is vulnerable to an XML injection attack.  See Security Bulletin E07-013 for details.  ";
          String hint = "unknown";
          
          if (injectionCheckState == EXSLT_UNKNOWN){
            preface = 
              "This environment may be vulnerable to an XML injection attack.  See Security Bulletin E07-013 for details.  ";
          }
              
          // transformer_ is only set by createTransformer, which runs later in this method, so the
          // first call on an instance reports "unknown".
          if (transformer_ != null){
            hint = transformer_.getClass().getName();
          }
          
          hint = "Make sure the underlying XSLT processor is JAXP 1.3 compliant and is able " + 
            "to use the Secure processing feature.  The Underlying XSLT processor used " + 
            "in this implementation is " + hint;
          
          if (injectionCheckState ==  EXSLT_UNKNOWN){
            hint += ".  If you are certain that the issue described in E07-013 " + 
                "does not apply to this environment, set the " + 
                "com.solrator.toolkit.xml.confirmSecureProcessingEnabled System property to false " + 
                "to allow processing to continue."; 
          }
          
          throw new SecurityException(preface + hint);
        }
      
        if (inputNodeSet_ == null && inputOctetStream_ == null) {
            throw new AlgorithmException("Algorithm.27",
                    new Object[] { "XSLT" });
        }

        if (styleSheetDOMElem_ == null) {
            throw new AlgorithmException("Algorithm.41");
        }

        // A new factory and transformer are built on every call, so changes to the stylesheet or
        // resolver apply to the next transform.
        createTransformer();

        // Must be an octet stream.
        if (inputOctetStream_ == null) {
            // Use NodeSet transform in order to get canonical form
            // of octet stream.
            try {
                // The transformer reads a stream, so node-set input is first serialized through
                // canonical XML and stored in inputOctetStream_.
                TransformImplCanonicalXML canonXmlTransform = new TransformImplCanonicalXML();

                canonXmlTransform.setInput(inputNodeSet_, null);

                inputOctetStream_ = (InputStream) canonXmlTransform.transform();
            } catch (Exception exc) {
                throw new AlgorithmException("Algorithm.44", exc);
            }
        }

        try {
            Source xMLSource = new StreamSource(inputOctetStream_);

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            Result xMLResult = new StreamResult(output);

            // The whole output is buffered in memory and returned as a stream, so the next
            // transform in a chain receives octets.
            transformer_.transform(xMLSource, xMLResult);

            InputStream result = new ByteArrayInputStream(output.toByteArray());

            return result;
        } catch (TransformerException trfe) {
            throw new AlgorithmException("Algorithm.45", trfe);
        }
    }

    /**
     * Creates a XSLT Transformer object used to make the transforms.
     * @throws AlgorithmException 
     */
    private void createTransformer() throws AlgorithmException {
        try {
            // Base for resolving include and import: the stylesheet URI first, then the input URI,
            // otherwise none.
            String baseURI = null;

            // Get string representation of stylesheet URI for
            // the JAXP API, so stylesheet include/import URI's will
            // be resolved against it
            // use input octet stream URI as stylesheet URI or base URI,
            // if not supplied.
            if (styleSheetURI_ != null) {
                baseURI = styleSheetURI_.toString();
            } else if (inputURI_ != null) {
                baseURI = inputURI_.toString();
            }

            TransformerFactory transformerFac = TransformerFactory.newInstance();

            // if a custom URIResolver is supplied set it to the
            // Transformer Factory
            if (uRIResolver_ != null) {
                // The resolver set on the factory serves xsl:include and xsl:import while the
                // stylesheet is compiled. The one set on the transformer below serves document()
                // calls at run time.
                transformerFac.setURIResolver(uRIResolver_);
            }

            Utils.setSecureProcessing(transformerFac);

            // The stylesheet is copied into a new document so it becomes the document element of
            // the source and the caller's tree is left untouched.
            Document styleSheetLocalDoc = DOMUtils.createDocumentFromScratch();

            Element importedStyleSheetDOMElem = (Element) styleSheetLocalDoc.importNode(
                    styleSheetDOMElem_, true);

            styleSheetLocalDoc.appendChild(importedStyleSheetDOMElem);

            Source styleSheetSource = new DOMSource(styleSheetLocalDoc, baseURI);

            transformer_ = transformerFac.newTransformer(styleSheetSource);
            // if a custom URIResolver is supplied set it to the
            // Transformer
            if (uRIResolver_ != null) {
                transformer_.setURIResolver(uRIResolver_);
            }
        } catch (Exception trex) {
            throw new AlgorithmException("Algorithm.42", trex);
        }
    }

    /**
     * <p/>Tests for possible XML injection attack where an XSLT transform parameter could result in
     * execution of arbitrary code.
     *
     * Runs a small test to verify there is no problem.
     */
    private static int probeXsltInjectionSafety() {

        // Created during class initialization while injectionCheckState is still ESXLT_DISABLED,
        // so the transform call below is not blocked.
        TransformImplXSLT xslt = new TransformImplXSLT();

        // The stylesheet calls a Java extension function to turn the input attribute into an
        // Integer and back into a string.
        String trustedStr =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<dsig:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xslt-19991116\"" +
                " xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">" +
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"" +
                " xmlns:java=\"http://xml.apache.org/xalan/java\"" +
                " exclude-result-prefixes=\"java\">" +
                "<xsl:template match=\"number\">" +
                "<xsl:variable name=\"integer\" select=\"java:java.lang.Integer.valueOf(string(@input))\"/>" +
                "<xsl:variable name=\"intValue\" select=\"java:toString($integer)\"/>" +
                "<result><xsl:value-of select=\"$intValue\"/></result>" +
                "</xsl:template>" +
                "</xsl:stylesheet>" +
                "</dsig:Transform>";

        // With input 20, the output contains <result>20</result> only if the extension calls were
        // actually executed.
        String untrustedStr =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<number input=\"20\"/>";


        byte[] trusted = Util.toASCIIBytes(trustedStr);
        byte[] untrusted = Util.toASCIIBytes(untrustedStr);

        ByteArrayInputStream str = new ByteArrayInputStream(trusted);
        Document doc = null;
        try {
            doc = DOMUtils.createDocumentFromXMLInstance(
                str, null, 1, null, null);
        } catch (DOMUtilsException duex) {
            // Any failure in the probe maps to EXSLT_UNKNOWN, which also blocks transform.
            return EXSLT_UNKNOWN;
        }

        try {
            xslt.setParameters(doc.getDocumentElement());

            xslt.setInput(new ByteArrayInputStream(untrusted), null);
            Object testResult = xslt.transform();
            if (!(testResult instanceof ByteArrayInputStream)) {
                return EXSLT_UNKNOWN;
            }

            ByteArrayInputStream inStream = (ByteArrayInputStream) testResult;
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] buffer = new byte[60];
            int numRead = inStream.read(buffer);
            while (numRead >= 0) {
                collected.write(buffer, 0, numRead);
                numRead = inStream.read(buffer);
            }
            byte[] transformedBytes = collected.toByteArray();

            String transformedResult = Util.toASCIIString(transformedBytes);
            int encodingSpot = transformedResult.indexOf("<result>20</result>");

            // A match means extension functions ran, so the state becomes EXSLT_ENABLED and
            // transform refuses to run.
            if (encodingSpot > 0) {
                return EXSLT_ENABLED;
            } else {
                return ESXLT_DISABLED;
            }

        } catch (AlgorithmException algExc) {
            return EXSLT_UNKNOWN;
        } catch (IOException ioExc) {
            return EXSLT_UNKNOWN;
        }
    }

}
