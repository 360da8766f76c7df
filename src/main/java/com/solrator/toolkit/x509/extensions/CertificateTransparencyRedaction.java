package com.solrator.toolkit.x509.extensions;

import com.solrator.toolkit.exceptions.EntrustLogicError;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.SubjectAltName;

import java.math.BigInteger;
import java.util.Enumeration;

/**
 * This class encodes and decodes a list of redaction counts as a SEQUENCE
 * of INTEGERs. Each count tells how many domain levels are to be redacted
 * from the DNS-ID at the same position in the SubjectAltName.
 */
public class CertificateTransparencyRedaction extends V3Extension {

    /**
     * The CertificateTransparencyRedaction X.509 extension
     * object ID.
     */
    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.11129.2.4.6",
    		"CertificateTransparencyRedaction");
    
	/**
	 * Holds one count per dNSName, in SubjectAltName order. It stays null until init or the array
	 * constructor has run.
	 */
	private int[] redactedList;

	/**
	 * The String that is to be used to signal the redacted DNS
	 * in the combined SubjectAltName returned by the processRedaction
	 * method.
	 */
    public static final String REDACTION_TOKEN = "(PRIVATE)";

		
	public CertificateTransparencyRedaction(){
		
	}
	
	/**
	 * Create a CertificateTransparencyRedaction. 
	 * @param RedactedList An array in which every position contains the number
	 * of domain levels to be redacted from the DNS SubjectAltName which is 
	 * at the same position in the original Pre-cert.
	 * @throws IllegalArgumentException if any element of the array is less than
	 * zero. Or if the array is null.
	 * When used in {@link #processRedaction} the redaction takes place
	 * from the left to the right. That is to say the left-most domains in the DNS-ID
	 * of the same position in the DNSNames list of the SubjectAltName of the Pre-cert.
	 */
	public CertificateTransparencyRedaction(int[] RedactedList){
		// Null is rejected, but an empty array is accepted.
		if(RedactedList==null){
			throw new IllegalArgumentException("The redaction list must be an array of integers with value 0 or more");
		}
	for (int i=0; i< RedactedList.length; i++){
			try{
		 	// Zero is allowed and means the DNS-ID is left as it is.
		 	if(RedactedList[i]<0){
			 	throw new IllegalArgumentException("The redaction list must not contain an integer with value less than 0");
		 	}
			}catch (IllegalArgumentException illExc){
				throw illExc;
			}
		}
		// The caller's array is stored itself, not a copy, so later changes to it change this
		// extension.
		redactedList = RedactedList;
	}

	@Override
	public void init(ASN1Object oASN) throws X509ExtensionException {
		SEQUENCE sequence;
		try{
			// Anything other than a SEQUENCE is reported as X509ExtensionException.
			sequence = (SEQUENCE)oASN;
		} catch (Exception e) {
			throw new X509ExtensionException("must ba a SEQUENCE: "+e.getMessage());
		}

		int numRedactions = sequence.countComponents();
		int[] redactedList = new int[numRedactions];
		for(int i=0; i< numRedactions; i++){
			// A component that is not an INTEGER throws ClassCastException, not
			// X509ExtensionException.
			INTEGER redaction = ((INTEGER)sequence.getComponentAt(i));
			BigInteger bigRedact = (BigInteger)(redaction.getValue());
			try{
				// Only values strictly below Integer.MAX_VALUE pass, so intValue never truncates.
				// Without this check, 2^31 would wrap to -2147483648.
				if(bigRedact.compareTo(BigInteger.valueOf(Integer.MAX_VALUE))==-1){
					int nextRedaction = bigRedact.intValue();
					try{
						if(nextRedaction >= 0){
							redactedList[i] = nextRedaction;
						} else {
							throw new X509ExtensionException("The Value of a redaction value cannot be negative");
						}
					} catch (Exception e){
						throw e;
					} 
				} else {
					throw new X509ExtensionException("The Value of Integer is too large for a redaction");
					}
			} catch (Exception e) {
				throw e;
			}
		}
		// The list is built locally and assigned only after every value passes, so a failed init
		// keeps the previous list.
		this.redactedList = redactedList;
	}

	@Override
	public ASN1Object toASN1Object() throws X509ExtensionException {
		// Writes one INTEGER per count in list order. Needs redactedList to be non-null.
		SEQUENCE sequence = new SEQUENCE();
		for(int i=0; i< redactedList.length; i++){
			INTEGER redaction = new INTEGER(redactedList[i]);
			sequence.addComponent(redaction);
		}
				
		return sequence;
	}
	
	/**
	 * Combine the DNS of the provided SubjectAltName and the redaction List of this object.
	 *  This will produce SubjectAltName containing the DNS where the redacted
	 *  left-most domain levels are replaced with a single REDACTION_TOKEN.
	 *  For example redacting 2 levels from app.dept.example.com
	 *  yields (PRIVATE).example.com
	 * @param originalSubjectAltName A SubjectAltName to undergo redaction. Redaction is done in the same order as the
	 * DNSNames in the SubjectAltName
	 * @return The combined SubjectAltName
	 */
	public SubjectAltName processRedaction(SubjectAltName originalSubjectAltName){
		return processRedaction(originalSubjectAltName, REDACTION_TOKEN);
	}

	/**
	 * Combine the DNS of the provided SubjectAltName and the redaction List of this object.
	 *  This will produce SubjectAltName containing the DNS where the redacted
	 *  left-most domain levels are replaced with a single token.
	 *  For example redacting 2 levels from app.dept.example.com
	 *  yields (PRIVATE).example.com
	 * @param originalSubjectAltName A SubjectAltName to undergo redaction. Redaction is done in the same order as the
	 * DNSNames in the SubjectAltName
	 * @param token The string that replaces the redacted domain levels; REDACTION_TOKEN if null.
	 * @return The combined SubjectAltName
	 */
	public SubjectAltName processRedaction(SubjectAltName originalSubjectAltName,String token){
		try{
			// A null token goes through the one-argument overload, which passes REDACTION_TOKEN,
			// so the recursion stops after one step.
			if (token==null ){
				return processRedaction(originalSubjectAltName);
			}
		}catch (IllegalArgumentException iex){
			throw iex;
		}
		if(originalSubjectAltName==null){
			return originalSubjectAltName;
		}
		// This is -1 for an empty list. In that case the first dNSName indexes position 0 and
		// throws ArrayIndexOutOfBoundsException.
		int lastPosition = redactedList.length-1; // The last position in the array.
		GeneralNames originalGeneralNames = originalSubjectAltName.getGeneralNames();
		Enumeration<?> originalGeneralNamesList = originalGeneralNames.getNames();
		GeneralNames newGeneralNames = new GeneralNames();
		int countRedactions = 0;
		int countNames = 0;
		// Names of other types, and null entries, are copied unchanged at their position. Only
		// dNSName entries use up counts.
		while(originalGeneralNamesList.hasMoreElements()){
			GeneralName currentName = (GeneralName)originalGeneralNamesList.nextElement();
			try{
				if(currentName!=null){
					int nameType = currentName.getType();
					if(nameType==GeneralName.dNSName){
						int nextRedaction = redactedList[countRedactions];
						Object originalDnsName = currentName.getName();
						if(originalDnsName instanceof String){
							// Throws IllegalArgumentException when the count is not less than the
							// number of levels in the name.
							String newName = redactDomain(nextRedaction, (String) originalDnsName, token);
							currentName = new GeneralName(GeneralName.dNSName, newName);
							// The index stops at the last count, so extra DNS names reuse it. With
							// counts {1,0}, the third DNS name gets 0.
							if(countRedactions < lastPosition){
								countRedactions++;
							}
						} else {
							// Only String DNS names are handled; any other form raises
							// EntrustLogicError.
							String errorMessage = "The DNSName was a format other than String. That was not allowed when this code was written";
							EntrustLogicError error = new EntrustLogicError(errorMessage);
							throw error;
						}
					}
				}
			} catch (IllegalArgumentException ix){
				throw ix;
			}
			// This counts every name, not only DNS names.
			countNames++;
			newGeneralNames.addName(currentName);
		}
		try{
			// Throws when the list holds more counts than names of any type. Three counts against
			// two names throws, because 2 <= 2.
			if((countNames<=lastPosition)){
				throw new IndexOutOfBoundsException("There must not be more Integers in the redaction list than DNS-IDs in the SubjectAltName");
			}
		}catch (IllegalArgumentException excep){
			throw excep;
		}
		return new SubjectAltName(newGeneralNames);
	}
		
	/**
	 * Use a specified string to replace the leftmost domain levels in the input String.
	 * Usually this method will not be called by applications that use this extension,
	 * but is primarily used to facilitate testing.
	 * @param numRedactions The number of left-most domain levels to redact; below 1 nothing is redacted.
	 * @param inputString The DNS-ID that is to undergo redaction.
	 * @param redactionToken The replacement string; REDACTION_TOKEN if null.
	 * @return A String where the domain levels that are to be redacted
	 * have been replaced by the redactionToken.
	 * @throws IllegalArgumentException If the number of redactions is not less than
	 * the number of domain levels in the input String.
	 */
	String redactDomain(int numRedactions, String inputString, String redactionToken){
		try{
			// A count of zero or less returns the input unchanged, before the token is even looked
			// at.
			if (numRedactions < 1){
				return inputString;
			}
		} catch (IllegalArgumentException iex){
			throw iex;
		}
		if(redactionToken==null){
			redactionToken = REDACTION_TOKEN;
		}
		// The split is on literal dots. String.split drops trailing empty parts, so "a.b." gives
		// two levels.
		String[] originalDomainsLeftToRight = inputString.split("\\.");
		try{
			// At least one level must remain. "a.example.com" has 3 levels: a count of 3 throws,
			// and a count of 2 gives "(PRIVATE).com".
			if(numRedactions >= originalDomainsLeftToRight.length){
				throw new IllegalArgumentException("Can't redact more than number of domains in the DNS String");
			}
		}catch (IllegalArgumentException iex){
			throw iex;
		}
		StringBuffer buffy = new StringBuffer();
		// All redacted levels together become one token label.
		buffy.append(redactionToken + ".");
		try{
			// Copies the kept middle levels, each followed by a dot. For "app.dept.example.com"
			// with 2, this appends "example." and then "com" is added.
			for (int i = numRedactions; i< originalDomainsLeftToRight.length - 1; i++){
				buffy.append(originalDomainsLeftToRight[i]);
				buffy.append(".");
			}
		}catch (IllegalArgumentException iex){
			throw iex;
		}
		buffy.append(originalDomainsLeftToRight[originalDomainsLeftToRight.length-1]);
		return buffy.toString();
	}
	
	/**
	 * Return a list of integers telling how many domain levels
	 * to redact from the DNS-IDs in the SubjectAltName
	 * of the corresponding pre-cert.
	 * @return An array where every position in the array
	 * is the number of domain levels to redact from the input String
	 * in Log Entries for that pre-cert. A 2 in the first position
	 * means redact the two left-most domain levels from the
	 * first DNS-ID in the DNSNames list of SubjectAltName.
	 * A 0 means do not redact anything from the corresponding
	 * DNS-ID.
	 */
	public int[] getRedactedList(){
		// Returns the stored array itself, not a copy. It is null before init or the array
		// constructor.
		return this.redactedList;
	}

	@Override
    public ObjectID getObjectID() {
    	return oid;
    }

	
	@Override
    public int hashCode() {
    	// The hash depends only on the OID.
    	return oid.hashCode();
    }
}
