package iaik.cms;

import iaik.asn1.structures.AlgorithmID;
import iaik.utils.InternalErrorException;

import java.security.MessageDigest;

/***
 * This class represents one Digest entry in the DigestEntryList Vector
 */

class DigestEntry
{
    /**
     * One digest algorithm with either a preset value or a running MessageDigest fed from the
     * signed data stream.
     */
    AlgorithmID algorithmId;
    
    byte[] digestValue;
    
    MessageDigest digest; // used when computing the digest while reading the input stream
    
    
    // to get reference back to the signedDataStream
    final SignedDataStream signedDataStream;
    
    
    // Constructors
    
    DigestEntry(SignedDataStream signedDataStream, AlgorithmID algorithmId)
    {
        super();
        this.signedDataStream = signedDataStream;
        this.algorithmId = algorithmId;
    }
    
    
    DigestEntry(SignedDataStream signedDataStream, AlgorithmID algorithmId, byte[] digestValue)
    {
        super();
        this.signedDataStream = signedDataStream;
        this.algorithmId = algorithmId;
        this.digestValue = digestValue;
    }
    
    
    // Methods
    
    byte[] getDigestValue()
    {
        // compute the digest value if not set yet
        if (digestValue == null)
        {
            // A value can only be computed once wrapStream has installed a digest.
            if (digest == null)
            {
                throw new InternalErrorException("MessageDigest not initialized yet!");
            }
            else
            {
                // make sure the input stream has been set
                try
                {
                    // available() serves only as a probe: if the stream is unset it throws, and
                    // that becomes an InternalErrorException instead of a digest over missing
                    // data.
                    signedDataStream.inputStream_.available();
                }
                catch(Exception ex)
                {
                    throw new InternalErrorException("InputStream not set yet!");
                }
                
                // digest() resets the MessageDigest, so the result is cached and later calls
                // return the stored value.
                digestValue = digest.digest();
            }
        }
        return digestValue;
    }
    
    
    void setDigestValue(byte[] digestValue)
    {
        this.digestValue = digestValue;
    }
    
    
    /**
     * Entries match by implementation name, either against another entry or a bare AlgorithmID;
     * any exception, such as a null algorithm, yields false.
     */
    public boolean equals(Object obj)
    {
        try
        {
            if (obj instanceof DigestEntry)
            {
                // No matching hashCode is defined, so hash-based collections do not keep this
                // equality.
                return algorithmId.getImplementationName().equals(((DigestEntry) obj).algorithmId.getImplementationName());
            }
            if (obj instanceof AlgorithmID)
            {
                return algorithmId.getImplementationName().equals(((AlgorithmID) obj).getImplementationName());
            }
            return false;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    
}
