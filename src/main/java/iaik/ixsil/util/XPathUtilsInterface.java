package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.XPathUtilsException;
import iaik.ixsil.init.IXSILInit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides a method which computes XPath expressions.
 */
public abstract class XPathUtilsInterface {

    /**
     * Creates an instance of the class named by the init property
     * <code>XPathUtils.ImplementingClass</code>.
     *
     * @return the new instance
     */
    public static XPathUtilsInterface getInstance() {
        String initProperty = null;
        try {
            // The implementing class is chosen by configuration, so each call creates a new,
            // unshared instance.
            initProperty = IXSILInit.getInitProperty("XPathUtils.ImplementingClass");
            return (XPathUtilsInterface) IXSILInit.forName(initProperty).newInstance();
        } catch (Exception e) {
            // The exception includes the configured class name, which is null if looking up the
            // property itself failed.
            throw new IXSILRuntimeException("IXSILRuntime.02", new Object[]{initProperty}, e);
        }
    }

    /**
     * Compiles xPathExpr once for later select calls. additionalNSPrefixes lists
     * whitespace-separated prefix and URI pairs, and hereNodes is the node set returned by here().
     */
    public abstract void setupContext(String xPathExpr, Node contextNode, String additionalNSPrefixes, NodeList hereNodes) throws XPathUtilsException;

    /**
     * Executes the previously set XPath expression.
     *
     * @param contextNode the context node for the XPath expression.
     * @return the result of this expression as node set.
     * @throws XPathUtilsException if XPath expression is incorrect.
     * @see org.w3c.dom.NodeList
     */
    public abstract NodeList selectNodeSet(Node contextNode) throws XPathUtilsException;

    /**
     * Executes the previously set XPath expression.
     *
     * @param contextNode the context node for the XPath expression.
     * @return the result of this expression as boolean value.
     * @throws XPathUtilsException if XPath expression is incorrect.
     */
    public abstract boolean selectBoolean(Node contextNode) throws XPathUtilsException;

    /**
     * Executes the previously set XPath expression. The result must be a single element.
     *
     * @param contextNode the context node for the XPath expression.
     * @return the result of this expression as element.
     * @throws XPathUtilsException if XPath expression is incorrect or does not select exactly one element.
     */
    public abstract Element selectElement(Node contextNode) throws XPathUtilsException;

}
