package iaik.ixsil.util;

import iaik.ixsil.exceptions.XPathUtilsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.ExtensionsProvider;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FuncExtFunction;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides a method which computes XPath expressions.
 */
public class XPathUtilsImpl extends XPathUtilsInterface {

    protected XPathContext xPathContext_;
    protected PrefixResolver prefixResolver_;
    protected XPath xPath_;

    /* (non-Javadoc)
     * @see iaik.ixsil.util.XPathUtilsInterface#setupContext(java.lang.String, org.w3c.dom.Node, java.lang.String, org.w3c.dom.NodeList)
     */
    @Override
    public void setupContext(String xPathExpr, Node contextNode, String additionalNSPrefixes, NodeList hereNodes) throws XPathUtilsException {
        Utils.checkArgForNull(xPathExpr, "xPathExpr");
        // map the iaik-java-extension:here() to the available function
        try {
            // Every literal "here()" is rewritten, including one that is already prefixed, which
            // gives "iaik-java-extension:iaik-java-extension:here()".
            String mappedXPAthExpr = Utils.searchReplace(xPathExpr, "here()", "iaik-java-extension:here()");

            XPathUtilsXPathContextOwner xPathUtilsXPathContextOwner = new XPathUtilsXPathContextOwner();
            // The owner must exist before the context, because the XPathContext sends
            // extension-function calls such as here() to this owner.
            xPathContext_ = new XPathContext(xPathUtilsXPathContextOwner);
            if (hereNodes == null) {
                // without here nodes an empty NodeList is used
                hereNodes = DOMUtils.listToNodeList(new ArrayList(1));
            }
            // here() returns the same precomputed node set each time it is called; it does not
            // look at the current evaluation state.
            xPathUtilsXPathContextOwner.setHereResult(XObject.create(hereNodes, xPathContext_));

            prefixResolver_ = new IXSILPrefixResolver(contextNode, additionalNSPrefixes);

            // Compiled once here; the select methods reuse xPath_, xPathContext_ and
            // prefixResolver_, so setupContext has to be called first.
            xPath_ = new XPath(mappedXPAthExpr, null, prefixResolver_, XPath.SELECT, null);
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.01", e);
        }

    }

    /**
     * Executes the previously set XPath expression.
     *
     * @param contextNode the context node for the XPath expression.
     * @return the result of this expression as node set.
     * @throws XPathUtilsException if XPath expression is incorrect.
     * @see org.w3c.dom.NodeList
     */
    @Override
    public NodeList selectNodeSet(Node contextNode) throws XPathUtilsException {
        XObject xObject;
        try {
            xObject = xPath_.execute(xPathContext_, contextNode, prefixResolver_);
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.02", e);
        }
        try {
            return xObject.nodelist();
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.03", e);
        }

    }

    /**
     * Executes the previously set XPath expression.
     *
     * @param contextNode the context node for the XPath expression.
     * @return the result of this expression as boolean value.
     * @throws XPathUtilsException if XPath expression is incorrect.
     */
    @Override
    public boolean selectBoolean(Node contextNode) throws XPathUtilsException {
        XObject xObject;
        try {
            xObject = xPath_.execute(xPathContext_, contextNode, prefixResolver_);
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.02", e);
        }
        try {
            return xObject.bool();
        } catch (Exception e) {
            throw new XPathUtilsException("XPathUtils.04", e);
        }

    }

    /**
     * Executes the previously set XPath expression. The result must be a single element.
     *
     * @param contextNode the context node for the XPath expression.
     * @return the result of this expression as element.
     * @throws XPathUtilsException if XPath expression is incorrect or does not select exactly one element.
     */
    @Override
    public Element selectElement(Node contextNode) throws XPathUtilsException {
        NodeList nodeList = selectNodeSet(contextNode);

        // Both zero matches and more than one match are rejected, and the actual count is
        // reported.
        if (nodeList.getLength() != 1) {
            throw new XPathUtilsException("XPathUtils.05", new Object[]{new Integer(nodeList.getLength())});
        }
        try {
            if (!(nodeList.item(0) instanceof Element)) {
                throw new XPathUtilsException("XPathUtils.06");
            }
        } catch (XPathUtilsException xe) {
            throw xe;
        }

        return (Element) nodeList.item(0);

    }

    protected class IXSILPrefixResolver extends PrefixResolverDefault {

        protected HashMap additionalNSPrefixesMap_ = new HashMap();

        public IXSILPrefixResolver(Node xpathExpressionContext, String additionalNSPrefixes) {
            super(xpathExpressionContext);

            // additionally, we have to consider our namespace for 'iaik-java-extension'
            additionalNSPrefixesMap_.put("http://www.iaik.at/#iaik-java-extension".substring("http://www.iaik.at/#iaik-java-extension".indexOf('#') + 1), "http://www.iaik.at/#iaik-java-extension");
            // now set the mappings the user gave us
            if (additionalNSPrefixes != null) {
                // Expects whitespace-separated pairs of prefix and URI; an odd number of tokens
                // throws IXSILIllegalArgumentException.
                StringTokenizer stringTokenizer = new StringTokenizer(additionalNSPrefixes, " ");
                while (stringTokenizer.hasMoreTokens()) {
                    String prefix = stringTokenizer.nextToken();
                    if (!stringTokenizer.hasMoreTokens()) {
                        Utils.checkArgForCondition("additionalNSPrefixes", true);
                    }
                    String uri = stringTokenizer.nextToken();
                    additionalNSPrefixesMap_.put(prefix, uri);
                }
            }
        }

        /* (non-Javadoc)
         * @see org.apache.xml.utils.PrefixResolver#getNamespaceForPrefix(java.lang.String)
         */
        @Override
        public String getNamespaceForPrefix(String prefix) {
            String namespace = (String) additionalNSPrefixesMap_.get(prefix);
            // User-supplied and built-in prefixes take precedence over declarations in scope on
            // the context node.
            return (namespace != null) ? namespace : super.getNamespaceForPrefix(prefix);
        }

    }

    protected class XPathUtilsXPathContextOwner implements ExtensionsProvider {

        protected XObject hereResult_;

        public void setHereResult(XObject hereResult) {
            hereResult_ = hereResult;
        }

        /* (non-Javadoc)
         * @see org.apache.xpath.ExtensionsProvider#functionAvailable(java.lang.String, java.lang.String)
         */
        public boolean functionAvailable(String ns, String funcName) throws TransformerException {
            if ("http://www.iaik.at/#iaik-java-extension".equals(ns) && "here".equals(funcName)) {
                return true;
            }
            return false;
        }

        /* (non-Javadoc)
         * @see org.apache.xpath.ExtensionsProvider#extFunction(java.lang.String, java.lang.String, java.util.Vector, java.lang.Object)
         */
        public Object extFunction(String ns, String funcName, Vector args, Object methodKey) throws TransformerException {
            if (functionAvailable(ns, funcName)) {
                return hereResult_;
            } else {
                throw new TransformerException("Function {" + ns + "}:" + funcName + " not available.");
            }
        }

        /* (non-Javadoc)
         * @see org.apache.xpath.ExtensionsProvider#extFunction(org.apache.xpath.functions.FuncExtFunction, java.util.Vector)
         */
        public Object extFunction(FuncExtFunction extFunction, Vector args) throws TransformerException {
            // Arguments are dropped, because here() takes none.
            return extFunction(extFunction.getNamespace(), extFunction.getFunctionName(), null, null);
        }

        /* (non-Javadoc)
         * @see org.apache.xpath.ExtensionsProvider#elementAvailable(java.lang.String, java.lang.String)
         */
        public boolean elementAvailable(String ns, String elName) throws TransformerException {
            return false;
        }

    }
}
