package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;

/**
 * The remaining path length is kept in a BasicConstraintsTestlet stored in the data set under the
 * BasicConstraints OID, so the count carries from one certificate of the chain to the next.
 */
public class BasicConstraintsCertTestlet implements CertTestlet
{
    private X509Certificate[] certificates = null;

    @Override
    public void init(X509Certificate[] certificates,TestletDataSet dataSet)
    {
        this.certificates = certificates;
        // Registers fresh per-chain state. notify and validate look it up by OID, so init must run
        // first.
        dataSet.addElement(new BasicConstraintsTestlet(certificates,null));
    }

    @Override
    public void notify(V3Extension extension,TestletDataSet dataSet)
    {
        ((BasicConstraintsTestlet)dataSet.getTestletData(BasicConstraints.oid)).setExtension(extension);
    }

    @Override
    public void validate(X509Certificate certificate,TestletDataSet dataSet) throws ExtensionException
    {
        BasicConstraintsTestlet basicConstraintsTestlet = (BasicConstraintsTestlet)dataSet.getTestletData(BasicConstraints.oid);

        int pathLength = basicConstraintsTestlet.getPathLength();

        try
        {
	        // nothing is checked for the last certificate in the chain
	        if((dataSet.getChainPosition()+1)==certificates.length)
	            return;

	        // Self-issued certificates do not use up path length. For example, with a constraint
	        // of 1, one non-self-issued intermediate lowers it to 0, and the next non-self-issued
	        // certificate that is not last fails.
	        if(!certificate.isSelfIssued())
	        {
	              // if no more certificates may follow then throw exception
	              if(pathLength==0)
	                  throw new ExtensionException("Path is too long - violates BasicConstraints.");

	              // decrement the pathLength restraint number (allow one more level in path)
	              --pathLength;
	              basicConstraintsTestlet.setPathLength(pathLength);
	        }
        }
        catch(ExtensionException ee)
        {
            throw ee;
        }

        // This certificate's own extension is applied only after the length check, so it limits
        // the certificates that follow it, not itself.
        BasicConstraints basicConstraints = (BasicConstraints) basicConstraintsTestlet.getExtension();
        try
        {
	        if(basicConstraints != null)
	        {
	            // A certificate marked as not a CA is allowed only as the last certificate of the
	            // chain, matched with equals.
	            if(!basicConstraints.ca())
	            {
	                // if BasicConstraints indicates that it is not a CA then it must be the last cert in the path
	                if(!certificate.equals(certificates[certificates.length-1]))
	                {
	                    throw new ExtensionException("BasicConstraints is invalid.");
	                }

	            }

	            // set the path length restriction fresh again - found the new one to apply to this certificate
	            basicConstraintsTestlet.setPathLength(basicConstraints.getPathLenConstraint());
	        }
        }
        catch(ExtensionException ee)
        {
            throw ee;
        }
    }

    /**
     * Nothing to clear here, because the state lives in the data set and init replaces it.
     */
    @Override
    public void reset(TestletDataSet _dataSet)
    {
    }
}
