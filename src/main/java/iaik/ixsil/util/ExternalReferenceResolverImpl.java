package iaik.ixsil.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;

import java.io.InputStream;
import java.net.URL;

/**
 * Default implementation of the <CODE>ExternalReferenceResolver</CODE> interface. Resolves an
 * external uri to an InputStream object. The <CODE>URI </CODE>parameter the resolve() methods gets
 * will be treated relatively to the <CODE>baseURI </CODE>parameter that has been set either by
 * calling the setBaseURI() method or passed to this class' constructor.
 * <P>
 * An absolute URI with the 'file' scheme is opened as a local file using its unescaped path;
 * any other absolute URI is opened with <CODE>java.net.URL.openStream()</CODE>.
 */

public class ExternalReferenceResolverImpl implements ExternalReferenceResolverInterface {

    /**
     * The base absolute URI
     */
    protected URI base_;

    /**
     * Constructor that sets the resolver's <CODE>baseURI</CODE>.
     * 
     * @param baseURI           absolute URI denoting the resolver's <CODE>baseURI
     * </CODE>
     */
    public ExternalReferenceResolverImpl(URI baseURI) {
        Utils.checkArgForNull(baseURI, "base");
        // The condition passed is "base is not absolute". resolve() absolutizes every reference
        // against this base, so the base must be absolute.
        Utils.checkArgForCondition("base", !baseURI.isAbsolute());
        base_ = baseURI;
    }

    /**
     * Method to resolve an external <I>uri</I> parameter value to a resource. Resolves an external
     * URI (without its fragment part) to an <CODE>InputStream</CODE> object.
     * 
     * @param uri            the URI which denotes the resource
     * @return               the <CODE>InputStream </CODE>for the URI
     * @exception ExternalReferenceResolverException
     *                       the URI could not be absolutized against the base URI or could not
     *                       be opened
     */
    public InputStream resolve(URI uri) throws ExternalReferenceResolverException {
        Utils.checkArgForNull(uri, "uri");

        URI absURI = null;

        try {
            // The fragment is dropped before absolutizing, so URIs that differ only in their
            // fragment open the same resource.
            URI u = new URI(uri.getURIWithoutReference());
            absURI = URI.absolutizeURI(base_, u);
        } catch (Exception ex) {
            // Failures from building or absolutizing the URI are reported with both the base and
            // the original URI.
            Object[] errorParams = { base_.toString(), uri.toString() };

            throw new ExternalReferenceResolverException("ExternalReferenceResolver.01", errorParams, ex);
        }

        try {
            URL url = null;

            // A file URI is opened through its unescaped path, so "file:/a%20b.xml" reads the
            // local file "/a b.xml".
            if ("file".equals(absURI.getScheme())) {
                url = new URL("file", null, absURI.getPathUnescaped());
            } else {
                 url = new URL(absURI.toString());
            }
            // The caller owns the returned stream and must close it.
            return url.openStream();
        } catch (Exception e) {
            Object[] errorParam = { absURI.toString() };
            throw new ExternalReferenceResolverException("ExternalReferenceResolver.02", errorParam, e);
        }
    }

    /**
     * Sets the <CODE>baseURI</CODE> property of the <CODE>ExternalReferenceResolver</CODE>
     * class, against which relative URIs passed to <CODE>resolve()</CODE> are resolved.
     * 
     * @param baseURI                   the base URI
     */
    public void setBaseURI(URI baseURI) {
        Utils.checkArgForNull(baseURI, "baseURI");

        // Only null is checked here; resolve() treats whatever is stored as the absolute base.
        base_ = baseURI;
    }
}
