/*
 * Keeps an ordered list of DigestEntry objects, one per digest algorithm, all tied to the same
 * SignedDataStream, whose security provider supplies each MessageDigest. An entry gets its digest
 * value in one of three ways: it is given when the entry is added, digestAll computes it at once
 * over a byte array, or the DigestInputStream chain built by wrapStream accumulates it. In the
 * stream case the stream must be read to its end before getDigestValue asks the entry to finish
 * its digest. Lookups by algorithm go through findEntry, which returns the first entry whose
 * AlgorithmID equals the one asked for.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

/***
 * This class represents a list of DigestEntries
 */

class DigestEntryList extends Vector
{
    // used for convenience only (to get reference back to the signedDataStream)
    final SignedDataStream signedDataStream;
    
    /**
     * The empty list
     */
    DigestEntryList(SignedDataStream signedDataStream)
    {
        super();
        // The reference is handed to every DigestEntry created later, so entries can reach the
        // stream's provider and input stream.
        this.signedDataStream = signedDataStream;
    }
    
    
    DigestEntryList(SignedDataStream signedDataStream, AlgorithmID[] algorithmIDs)
    {
        super();
        this.signedDataStream = signedDataStream;
        addAlgorithms(algorithmIDs);
    }
    
    
    void addAlgorithms(AlgorithmID[] algorithmIDs)
    {
        for (int i = 0; i < algorithmIDs.length; i++)
        {
            addAlgorithm(algorithmIDs[i]);
        }
    }
    
    
    void addAlgorithm(AlgorithmID algorithmID)
    {
        // The new entry has neither a MessageDigest nor a value; no check for an existing entry
        // with the same algorithm is made, so duplicates can be added.
        addElement(new DigestEntry(signedDataStream, algorithmID));
    }
    
    
    void addAlgorithmWithValue(AlgorithmID algorithmID, byte[] digestValue)
    {
        addElement(new DigestEntry(signedDataStream, algorithmID, digestValue));
    }
    
    
    InputStream wrapStream(InputStream is, boolean force) throws NoSuchAlgorithmException
    {
        DigestEntry digestEntry;
        for (int i = 0; i < elementCount; i++)
        {
            digestEntry = (DigestEntry) elementData[i];
            // entries that already have a digest are skipped unless forced
            if (!force && digestEntry.digest != null)
            {
                continue;
            }
            try
            {
                // With force set, a fresh MessageDigest replaces any earlier one, and whatever
                // that one had accumulated is lost.
                digestEntry.digest = signedDataStream.securityProvider_.getMessageDigest(digestEntry.algorithmId);
            }
            catch(Exception ex)
            {
                throw new NoSuchAlgorithmException("No MessageDigest implementation for " + digestEntry.algorithmId.getAlgorithm().getName());
            }
            is = new DigestInputStream(is, digestEntry.digest);
        }
        // Each pass nests the previous stream, so the first wrapped entry's DigestInputStream is
        // innermost; with entries A and B the result reads through B(A(is)), and one read of it
        // updates both digests.
        return is;
    }
    
    
    void digestAll(byte[] data) throws NoSuchAlgorithmException
    {
        DigestEntry digestEntry;
        MessageDigest messageDigest;
        for (int i = 0; i < elementCount; i++)
        {
            digestEntry = (DigestEntry) elementData[i];
            try
            {
                messageDigest = signedDataStream.securityProvider_.getMessageDigest(digestEntry.algorithmId);
            }
            catch(Exception ex)
            {
                throw new NoSuchAlgorithmException("No MessageDigest implementation for " + digestEntry.algorithmId.getAlgorithm().getName());
            }
            // A fresh MessageDigest is used and entry.digest is left alone, so getDigestValue
            // returns this stored value directly; any earlier value is overwritten.
            digestEntry.digestValue = messageDigest.digest(data);
        }
    }
    
    
    AlgorithmID[] getAlgorithms()
    {
        AlgorithmID[] algorithms = new AlgorithmID[elementCount];
        for (int i = 0, size = algorithms.length; i < size; i++)
        {
            // Order and duplicates follow the list exactly.
            algorithms[i] = ((DigestEntry) elementData[i]).algorithmId;
        }
        return algorithms;
    }
    
    
    byte[] getDigestValue(AlgorithmID algorithmID) throws NoSuchAlgorithmException
    {
        return findEntry(algorithmID).getDigestValue();
    }
    
    
    void setDigestValue(AlgorithmID algorithmID, byte[] digestValue) throws NoSuchAlgorithmException
    {
        findEntry(algorithmID).setDigestValue(digestValue);
    }
    
    
    private DigestEntry findEntry(AlgorithmID algorithmID) throws NoSuchAlgorithmException
    {
        DigestEntry entry;
        for (int i = 0, size = elementCount; i < size; i++)
        {
            entry = (DigestEntry) elementData[i];
            if (entry.algorithmId.equals(algorithmID))
            {
                return entry;
            }
        }
        // Reached only when no entry matches; getDigestValue and setDigestValue pass this
        // exception on to their callers.
        throw new NoSuchAlgorithmException("No such MessageDigest: " + algorithmID.getName());
    }
    
    
    boolean hasAlgorithm(AlgorithmID algorithmID)
    {
        try
        {
            findEntry(algorithmID);
            return true;
        }
        catch(Exception ex)
        {
        }
        // Any exception from the lookup, not only a missing entry, yields false.
        return false;
    }
}
