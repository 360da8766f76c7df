package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

/**
	EntrustEventInfo, carried in certAnnContent.

	<br>

	<pre>
	entrustEventInfo OBJECT IDENTIFIER ::= {2 16 840 1 114027 50 4}

	Specific to the Global Key Manager product but contains CMP related information.

	EntrustEventInfo ::= SEQUENCE {
		eventTime				[0] EXPLICIT GeneralizedTime OPTIONAL,
		eventReason				[1] EXPLICIT EntrustEventReason OPTIONAL,
		csSyncNumber			[2] EXPLICIT INTEGER,
		state					[3] EXPLICIT EntrustState OPTIONAL,
		rolloverAllowed			[4] EXPLICIT BOOLEAN OPTIONAL,
		newCAName				[5] EXPLICIT SEQUENCE OF GeneralName OPTIONAL,
		eventIndicator			[6] EXPLICIT INTEGER </pre>
 */
public class EntrustEventInfo implements ASN1Type {

	/**
		The ObjectID for an EntrustEventInfo.
	*/
	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.4", "entrustEventInfo");

	// ==================================================================
	// Class Attributes.
	// ==================================================================
	private static final byte eventTimeTag 					= 0;
	/**
	 * Each tag number is the EXPLICIT context tag [n] from the schema above.
	 */
	private static final byte eventReasonTag				= 1;
	private static final byte csSyncNumberTag				= 2;
	private static final byte stateTag						= 3;
	private static final byte rolloverAllowedTag			= 4;
	private static final byte newCANameTag					= 5;
	private static final byte eventIndicatorTag				= 6;

	// ==================================================================
	// Instance Attributes.
	// ==================================================================
	private Date				eventTime;
	private EntrustEventReason	eventReason;
	private BigInteger			csSyncNumber;
	private EntrustState		state;
	private Boolean				rolloverAllowed;
	/**
	 * Holds GeneralName elements; null means the newCAName component is absent and is never an
	 * empty vector once set.
	 */
	private Vector				newCAName;
	private BigInteger			eventIndicator;

	// ------------------------------------------------------------------
	// Constructor Methods.
	// ------------------------------------------------------------------
	/**
		Construct an EntrustEventInfo from its component parts.
		Besides the parameters, EntrustEventInfo may contain additional optional
		components. These components need to set explicitly by calling the
		provided set-methods such as <code>setEventTime</code> or
		<code>setEventReason</code>.

		@param csSyncNumber The CS Synchronization Number.
		@param eventIndicator The event indicator.

		@exception java.lang.IllegalArgumentException 'csSyncNumber' or 'eventIndicator' is null.
	*/
	public EntrustEventInfo(
		BigInteger 				csSyncNumber,
		BigInteger 				eventIndicator) {

		// Both mandatory fields are checked here; the optional fields start as null and are left
		// out when encoding.
		setCsSyncNumber(csSyncNumber);
		setEventIndicator(eventIndicator);
	}

	/**
		Create an EntrustEventInfo from its ASN.1 encoding.
	*/
	public EntrustEventInfo(
		ASN1Object obj) throws iaik.asn1.CodingException {

		decode(obj);
	}

	// ------------------------------------------------------------------
	// Instance Access Methods.
	// ------------------------------------------------------------------
	/**
		Return the Event Time.
	*/
	public Date getEventTime() {
		return eventTime;
	}

	/**
		Return the Event Reason.
	*/
	public EntrustEventReason getEventReason() {
		return eventReason;
	}

	/**
		Return the CS Synchronization Number.
	*/
	public BigInteger getCsSyncNumber() {
		return csSyncNumber;
	}

	/**
	  Return the State.
	*/
	public EntrustState getState() {
		return state;
	}

	/**
	  Return the Rollover Allowed.
	*/
	public Boolean getRolloverAllowed() {
		return rolloverAllowed;
	}

	/**
		Return the New CA Name.
	*/
	public GeneralName[] getNewCAName() {
		if (newCAName == null) return null;

		// The caller gets a new array, so changing it leaves the stored list unchanged, though the
		// GeneralName elements are shared.
		GeneralName casArray[] = new GeneralName[newCAName.size()];
		return (GeneralName[])newCAName.toArray(casArray);
	}

	/**
		Return the Event Indicator
	*/
	public BigInteger getEventIndicator() {
		return eventIndicator;
	}


	// ------------------------------------------------------------------
	// Instance Set Methods.
	// ------------------------------------------------------------------
	/**
		Set the EventTime.
	*/
	public void setEventTime(
		Date eventTime) {

		this.eventTime = eventTime;
	}

	/**
		Set the Event Reason.
	*/
	public void setEventReason(
		EntrustEventReason eventReason) {

		this.eventReason = eventReason;
	}

	/**
		Set the CS Synchronization Number.
	*/
	private void setCsSyncNumber(
		BigInteger csSyncNumber) {

		if (csSyncNumber == null) throw new IllegalArgumentException("'csSyncNumber' cannot be null");
		this.csSyncNumber	= csSyncNumber;
	}

	/**
	  Set the State.
	*/
	public void setState(
		EntrustState state) {

		this.state = state;
	}

	/**
	  Set the Rollover Allowed.
	*/
	public void setRolloverAllowed(
		Boolean rolloverAllowed) {

		this.rolloverAllowed = rolloverAllowed;
	}

	/**
		Set the New CA Name.
	*/
	public void setNewCAName(
		GeneralName newCAName[]) {

		if (newCAName == null) {
			this.newCAName = null;
			return;
		}

		int cnt = newCAName.length;
		// An empty array is rejected because the encoding needs at least one GeneralName, which
		// decode also enforces; pass null to clear the list.
		if (cnt == 0) throw new IllegalArgumentException("'newCAName' must contain at least one component");

		// The list is replaced here, not added to; null entries in the array are skipped by
		// addNewCAName.
		this.newCAName = new Vector(cnt);
		for (int i=0; i<cnt; i++) {
			addNewCAName(newCAName[i]);
		}
	}

	/**
		Add a GeneralName to the New CA Name; a null name is ignored.
	*/
	public void addNewCAName(
		GeneralName newCAName) {

		if (newCAName == null) return;
		// The vector is created on the first name, so adding to an absent list starts a new one.
		if (this.newCAName == null) this.newCAName = new Vector();

		try {
			// Encoding once up front makes a bad name fail now with IllegalArgumentException
			// instead of later inside toASN1Object.
			newCAName.toASN1Object();	// will generate an exception if 'newCANmae' is not valid
		}
		catch(Exception e) {
			throw new IllegalArgumentException("'newCANmae' is not valid: " + e.getMessage());
		}

		this.newCAName.add(newCAName);
	}

	/**
		Set the Event Indicator.
	*/
	private void setEventIndicator(
		BigInteger eventIndicator) {

		if (eventIndicator == null) throw new IllegalArgumentException("'eventIndicator' cannot be null");

		this.eventIndicator	= eventIndicator;
	}

	// ------------------------------------------------------------------
	// ASN.1 Decode Methods.
	// ------------------------------------------------------------------
	/**
		Decode (ie parse) an EntrustEventInfo.

		@param obj The ASN1Object to be decoded.
		@exception iaik.asn1.CodingException An error occurred while trying to decode 'obj'.
	*/
	public void decode(
		ASN1Object obj) throws iaik.asn1.CodingException {

		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		// clear all fields:
		eventTime 			= null;
		eventReason			= null;
		// Mandatory fields are cleared too, so the checks after the loop can tell whether they
		// were present in this encoding.
		csSyncNumber		= null;
		state				= null;
		rolloverAllowed		= null;
		newCAName			= null;
		eventIndicator		= null;

		ASN1Object asn1Obj = null;
		try {
			SEQUENCE seq = null;
			try {
				seq = (SEQUENCE)obj;
			}
			catch (Exception e) {
				throw new iaik.asn1.CodingException("must be a SEQUENCE");
			}

			int cnt = seq.countComponents();
			// Two is the minimum because csSyncNumber and eventIndicator are mandatory; seven is
			// one per tag 0 to 6.
			if (cnt < 2) throw new iaik.asn1.CodingException("not enough components");
			if (cnt > 7) throw new iaik.asn1.CodingException("too many components");

			// Decode all components
			for (int i=0; i<cnt; i++) {
				CON_SPEC conSpec = null;
				try {
					conSpec = (CON_SPEC)seq.getComponentAt(i);
				}
				catch (Exception e) {
					throw new iaik.asn1.CodingException("components must be CON_SPECs");
				}

				int tag = conSpec.getAsnType().getTag();
				switch (tag) {
					case eventTimeTag:
						if (eventTime != null) throw new iaik.asn1.CodingException("structure contains multiple 'eventTime' components");
						try {
							GeneralizedTime genTime = (GeneralizedTime)conSpec.getValue();
							// The GeneralizedTime is turned into a Date through ChoiceOfTime.
							eventTime = new ChoiceOfTime(genTime).getDate();
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'eventTime' must be a GeneralizedTime");
						}
						break;

					case eventReasonTag:
						if (eventReason != null) throw new iaik.asn1.CodingException("structure contains multiple 'eventReason' components");
						try {
							ASN1Object conSpecObj = (ASN1Object)conSpec.getValue();
							eventReason = new EntrustEventReason(conSpecObj);
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'eventReason': " + e.getMessage());
						}
						break;

					case csSyncNumberTag:
						if (csSyncNumber != null) throw new iaik.asn1.CodingException("structure contains multiple 'csSyncNumber' components");
						try {
							ASN1Object conSpecObj = (ASN1Object)conSpec.getValue();
							csSyncNumber = (BigInteger)((INTEGER)conSpecObj).getValue();
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'csSyncNumber' must be an INTEGER");
						}
						break;

					case stateTag:
						if (state != null) throw new iaik.asn1.CodingException("structure contains multiple 'state' components");
						try {
							ASN1Object conSpecObj = (ASN1Object)conSpec.getValue();
							state = new EntrustState(conSpecObj);
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'state': " + e.getMessage());
						}
						break;

					case rolloverAllowedTag:
						if (rolloverAllowed != null) throw new iaik.asn1.CodingException("structure contains multiple 'rolloverAllowed' components");
						try {
							ASN1Object conSpecObj = (ASN1Object)conSpec.getValue();
							rolloverAllowed = (Boolean)((BOOLEAN)conSpecObj).getValue();
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'rolloverAllowed' must be a BOOLEAN");
						}
						break;

					case newCANameTag:
						if (newCAName != null) throw new iaik.asn1.CodingException("structure contains multiple 'newCAName' components");
						try {
							asn1Obj = (SEQUENCE)conSpec.getValue();		// seq of GeneralNames
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'newCAName' must be a SEQUENCE of GeneralNames");
						}
						int cnt2 = ((SEQUENCE)asn1Obj).countComponents();
						// An empty SEQUENCE OF GeneralName is rejected, which keeps the rule that
						// the list is either null or non-empty.
						if (cnt2 == 0) throw new iaik.asn1.CodingException("'newCAName' must contain at least one GeneralName");
						newCAName = new Vector(cnt2);
						for (int j=0; j<cnt2; j++) {
							try {
								newCAName.add(new GeneralName(((SEQUENCE)asn1Obj).getComponentAt(j)));
							}
							catch (Exception e) {
								throw new iaik.asn1.CodingException("'newCAName': " + e.getMessage());
							}
						}
						break;

					case eventIndicatorTag:
						if (eventIndicator != null) throw new iaik.asn1.CodingException("structure contains multiple 'eventIndicator' components");
						try {
							asn1Obj = (ASN1Object)conSpec.getValue();
							eventIndicator = (BigInteger)((INTEGER)asn1Obj).getValue();
						}
						catch (Exception e) {
							throw new iaik.asn1.CodingException("'eventIndicator' must be an INTEGER");
						}
						break;

					default:
						throw new iaik.asn1.CodingException("invalid component tag '" + tag + "'");
				}
			}

			// Make sure all mandatory components have been checked
			if (csSyncNumber == null) throw new iaik.asn1.CodingException("'csSyncNumber' is a required component, but was not found");
			if (eventIndicator == null) throw new iaik.asn1.CodingException("'eventIndicator' is a required component, but was not found");
		}
		catch (Exception e) {
			// This catch also takes in the inner CodingExceptions, so their messages end up with
			// this prefix added.
			throw new iaik.asn1.CodingException("EntrustEventInfo decode error - " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// ASN.1 Encode Methods.
	// ------------------------------------------------------------------
	/**
		Encode the EntrustEventInfo.

		@return The ASN.1 Encoding.
	*/
	public ASN1Object toASN1Object() {

		SEQUENCE seq = new SEQUENCE();

		// Add all components:
		if (eventTime != null) {
			ChoiceOfTime choiceOfTime = new ChoiceOfTime(eventTime);
			// The encoding type is forced so that eventTime always goes out as a GeneralizedTime,
			// as the schema requires and decode expects.
			choiceOfTime.setEncodingType(ASN.GeneralizedTime);		// always encoded as a GeneralizedTime
			seq.addComponent(new CON_SPEC(eventTimeTag, choiceOfTime.toASN1Object()));
		}

		try {
			if (eventReason != null) seq.addComponent(new CON_SPEC(eventReasonTag, eventReason.toASN1Object()));
		}
		catch (Exception e) {
			throw e;
		}

		try {
			// csSyncNumber keeps its full BigInteger value here, as eventIndicator does below.
			seq.addComponent(new CON_SPEC(csSyncNumberTag, new INTEGER(csSyncNumber)));
			if (state != null) seq.addComponent(new CON_SPEC(stateTag, state.toASN1Object()));
		}
		catch (Exception e) {
			throw e;
		}

		try {
			if (rolloverAllowed != null) {
				seq.addComponent(new CON_SPEC(rolloverAllowedTag, new BOOLEAN(rolloverAllowed.booleanValue())));
			}
		}
		catch (Exception e) {
			throw e;
		}

		if (newCAName != null) {
			SEQUENCE newCANameSeq = new SEQUENCE();
			int cnt = newCAName.size();
			for (int i=0; i<cnt; i++) {
				try {
					newCANameSeq.addComponent(((GeneralName)newCAName.elementAt(i)).toASN1Object());
				}
				catch (Exception e) {
					// The checked exception from GeneralName encoding is wrapped so toASN1Object
					// can keep a signature with no throws clause.
					throw new RuntimeException( e.toString() );
				}
			}
			seq.addComponent(new CON_SPEC(newCANameTag, newCANameSeq));
		}

		// The full BigInteger value is written, so any eventIndicator encodes back to the same
		// value.
		seq.addComponent(new CON_SPEC(eventIndicatorTag, new INTEGER(eventIndicator)));

		return seq;
	}

	// ------------------------------------------------------------------
	// Misc Methods.
	// ------------------------------------------------------------------
	/**
		Return a String representation of this EntrustEventInfo
	*/
	public String toString() {
		ASN1Object obj = toASN1Object();
		return(ASN1.print(obj));
	}
}
