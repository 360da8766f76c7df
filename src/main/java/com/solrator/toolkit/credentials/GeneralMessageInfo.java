package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilityList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.structures.Name;

/**
 * 
 * This class contains information retrieved during a General Message operation.
 */
public class GeneralMessageInfo {

    /**
     * May be null; every getter then returns null rather than throwing.
     */
    CmpProtocolHandler session;

    /**
     * The handler itself is kept, so each getter reads its state at call time, not a snapshot
     * taken here.
     */
    GeneralMessageInfo(CmpProtocolHandler session) {
        this.session = session;
    }

    /**
     * Returns the Entrust Client Entitlements policy PKIX extension.
     * 
     * Returns null if no information is available.
     */
    public ClientSettings getClientSettings() {
        return session == null ? null : session.getClientSettings();
    }

    /**
     * Returns the UserDN.
     * 
     * Returns null if no information is available.
     */
    public Name getUserDN() {
        // Read straight from the handler's field, with no accessor call.
        return session == null ? null : session.userDN;
    }

    /**
     * Returns the user state.
     * 
     * Returns null if no information is available.
     */
    public EntrustState getUserState() {
        return session == null ? null : session.getUserState();
    }

    /**
     * Returns the Entrust certificate type settings.
     * 
     * Returns null if no information is available.
     */
    public EntrustCertTypeSettings getCertTypeSettings() {
        return session == null ? null : session.getCertTypeSettings();
    }

    /**
     * Returns the Entrust Capability List.
     * 
     * Returns null if no information is available.
     */
    public EntrustCapabilityList getEntrustCapabilityList() {
        return session == null ? null : session.getEntrustCapabilityList();
    }

    /**
     * Returns the Entrust Event Info extension.
     * 
     * Returns null if no information is available.
     */
    public EntrustEventInfo getEventInfo() {
        return session == null ? null : session.getEventInfo();
    }

}
