package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import com.solrator.toolkit.x509.extensions.IssuingDistributionPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An archive CRL cache that stores CRLs in a DER-encoded ASN.1 SEQUENCE made
 * of pairs of distribution point names and CRL lists.
 */
public final class ArchiveBinaryCRLCache extends ArchiveCRLCache {

    /**
     * Returns the short class name of this revocation store.
     */
    @Override
    String getLogPrefix() {
        // Fixed text used to tag this store's trace messages.
        return "ArchiveBinaryCRLCache";
    }

    /**
     *
     * Constructs a new archive CRL cache that sits in memory, not associated
     * with a file.
     * 
     * @param validationInfo
     *            the ValidationInfo
     *
     */
    public ArchiveBinaryCRLCache(final ValidationInfo validationInfo) {
        // No stream is parsed, so the cache starts with no archived CRLs until parse or
        // addArchivedCRL is called.
        super(validationInfo);
    }

    /**
     *
     * Construct a new archive CRL cache using the given validation info and
     * input stream. The stream will be parsed and the cached data loaded in
     * memory.
     * 
     * @param inputStream
     *            the stream to read from.
     * @param validationInfo
     *            the ValidationInfo
     *
     * @throws UserFatalException
     *             if the SEQUENCE read has a bad number of components
     *
     *
     */
    public ArchiveBinaryCRLCache(final InputStream inputStream, final ValidationInfo validationInfo)
            throws UserFatalException {
        super(validationInfo);
        // Parsing runs after the superclass constructor, so the inherited table exists before
        // addArchivedCRL is reached.
        parse(inputStream);
    }

    /**
     *
     * Parse the given inputstream of cached CRL data
     * 
     * @param inputStream
     *            Input stream to read from.
     *
     * @throws UserFatalException
     *             if the SEQUENCE read has a bad number of components
     *
     *
     */
    @Override
    public void parse(final InputStream inputStream) throws UserFatalException {
        if (inputStream == null) {
            throw new IllegalArgumentException("'inputStream' cannot be null");
        }

        final ASN1 asn1;
        try {
            // A read or decoding failure is only traced and returns with the cache unchanged,
            // whereas a badly shaped SEQUENCE below throws.
            asn1 = new ASN1(inputStream);
        } catch (final IOException ex) {
            log.trace("Could not read the ArchiveBinaryCacheFile: " + ex.getMessage());
            return;
        } catch (final CodingException ex) {
            log.trace("Could not read the ArchiveBinaryCacheFile: " + ex.getMessage());
            return;
        }
        // The top-level object must be a SEQUENCE; any other type fails this cast.
        final SEQUENCE sequence = (SEQUENCE) asn1.toASN1Object();
        //Number of components should be sets of two
        final int numComponents = sequence.countComponents();
        // Components come in name/list pairs, so an empty or odd count is rejected. For example, 4
        // components give two pairs and 3 components throw.
        if (numComponents < 1 || numComponents % 2 != 0) {
            throw new UserFatalException(
                    "Bad ASN.1 encoding for BinaryCacheArchiveFile: not enough components in the SEQUENCE");
        }

        //Create entries in HashMap for each pair of DPName and CRLList
        for (int i = 0; i < numComponents; i += 2) {
            final GeneralName distributionPointName;
            List<InternalCRL> crlList;
            try {
                // Within a pair, the name comes first and the CRL list second, the same order that
                // write uses.
                distributionPointName = new GeneralName(sequence.getComponentAt(i));
                // The whole list is decoded before anything is added, so a pair whose list fails
                // contributes no CRLs at all. The remaining pairs are still loaded.
                crlList = parseCRLs(sequence.getComponentAt(i + 1));

                // Add entry to Table
                for (InternalCRL nextCRL : crlList) {
                    addArchivedCRL(distributionPointName, nextCRL);
                }
            } catch (final CodingException te) {
                log.trace("Problem encountered when decoding CRL List: " + te.getMessage(), te);
            } catch (final CRLException e) {
                log.trace("Problem encountered when decoding CRL List: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Write a ASN1 binary representation of the archive CRL cache to the given
     * output stream
     * 
     * @param outputStream
     *            The output stream to write to
     * @param archiveType
     *            The type of archive to write (1, 2 or 3)
     *
     * @throws IllegalArgumentException
     *             If the output stream is null or the write mode is invalid.
     *
     * @throws CRLException
     *             if there is a problem writing to the output stream
     *
     */
    @Override
    public void write(final OutputStream outputStream, final int archiveType)
            throws IllegalArgumentException, CRLException {
        if (outputStream == null) {
            throw new IllegalArgumentException("'outputStream' cannot be null");
        }
        //Before any writing starts, switch around on the archive type
        if (archiveType != 2 && archiveType != 1 && archiveType != 3) {
            throw new IllegalArgumentException("Invalid write mode specified");
        }

        final SEQUENCE sequence = new SEQUENCE();

        //Write out all DPNames and their CRL Lists as pairs of components
        for (Map.Entry crlEntries : (Set<Map.Entry>) crlTable.entrySet()) {
            final GeneralName currentDPName = (GeneralName) crlEntries.getKey();
            final List crlList = (List) crlEntries.getValue();
            int numCRLsWritten = 0;
            final SEQUENCE crlListSequence = new SEQUENCE();

            for (final Object nextCRL : crlList) {
                final InternalCRL currentCRL = (InternalCRL) nextCRL;
                final IssuingDistributionPoint issuingDP = currentCRL.getDistributionPoint();
                // A CRL with no issuing distribution point extension is written in every mode.
                if (issuingDP != null) {
                    //CA Certificates Only CRL
                    if ((archiveType == 1) && issuingDP.getOnlyContainsCACerts()) {
                        continue;
                    }

                    //User Certificates Only CRL
                    if ((archiveType == 2) && issuingDP.getOnlyContainsUserCerts()) {
                        continue;
                    }
                }

                numCRLsWritten++;
                crlListSequence.addComponent(currentCRL.toASN1Object());
            }

            //If no CRLs were added, the DPName Entry is not added to the
            //SEQUENCE
            if (numCRLsWritten == 0) {
                continue;
            }

            try {
                // The name is encoded before either component is added, so if encoding fails the
                // pair is skipped whole and the component count stays even.
                sequence.addComponent(currentDPName.toASN1Object());
                sequence.addComponent(crlListSequence);
            } catch (final CodingException e) {
                log.trace("A problem occured when writing out the Archive Cache DPName Entry: ", e);
                //Do not throw an exception, go on to the next entry
            }
        }

        //Write out the sequence into the output stream
        try {
            // The whole SEQUENCE is encoded in one pass after all entries are collected; I/O
            // failures surface as CRLException.
            DerCoder.encodeTo(sequence, outputStream);
        } catch (final IOException e) {
            throw new CRLException("Problem encountered when trying to write out the Archive file: " + e.getMessage(),
                    e);
        }
    }

    /**
     *
     * {@inheritDoc}
     *
     * @return The name associated with this cache.
     *
     *
     */
    @Override
    protected String getName() {
        return "Archive Binary Cache revocation store";
    }

    /**
     * Parse the ASN1 object containing the contiguous set of CRLs found in the
     * cache archive file. Return a set of CRLs for one distribution point name.
     * 
     * @param crlSequence
     *            ASN1 sequence of CRLs for a distribution point
     *
     * @return List of CRLs representing the whole set of CRLs in CRL Sequence
     *
     * @throws CRLException
     *             if there is a problem converting the binary CRL to internal
     *             CRL form
     * @throws CodingException
     *             Errors parsing the ASN1 CRL Sequence
     *
     */
    List<InternalCRL> parseCRLs(final ASN1Object crlSequence) throws CRLException, CodingException {

        final List<InternalCRL> crlList = new LinkedList<>();
        // One undecodable CRL throws and discards the whole list for this distribution point.
        final int numComponentCRLs = crlSequence.countComponents();
        for (int i = 0; i < numComponentCRLs; i++) {
            crlList.add(new InternalCRL(crlSequence.getComponentAt(i)));
        }
        return crlList;
    }

}
