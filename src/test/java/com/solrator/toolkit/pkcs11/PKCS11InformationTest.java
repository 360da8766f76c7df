package com.solrator.toolkit.pkcs11;

import static org.junit.Assert.*;

import com.solrator.toolkit.exceptions.UserFatalException;

import org.junit.Test;

/**
 * What the PKCS#11 library (SoftHSM2) says about itself, its slots and mechanisms, read through
 * JNIPKCS11 into the info classes; a closed connection answers nothing more.
 */
public class PKCS11InformationTest {

    /**
     * The library, slot, mechanism list and mechanism info all come through the same connection
     * before it is closed.
     */
    @Test
    public void describesTheLibraryAndRefusesAClosedConnection() throws Exception {
        PKCS11LibraryConnection connection = SoftHsm.connect();
        PKCS11Information info = new PKCS11Information(connection);
        assertEquals("SoftHSM", info.getInfo().getManufacturerID());
        long slot = SoftHsm.freeSlot(connection);
        assertTrue(info.getSlotInfo(slot).isFlagSet(SlotInfo.CKF_TOKEN_PRESENT));
        assertTrue(info.getMechanismList(slot).hasMechanism(MechanismList.CKM_RSA_PKCS_PSS));
        // Both flags are passed in one mask, so the mechanism must report signing and decryption
        // for RSA PKCS.
        assertTrue(info.getMechanismInfo(slot, MechanismList.CKM_RSA_PKCS).isFlagSet(MechanismInfo.CKF_SIGN | MechanismInfo.CKF_DECRYPT));

        // The same info object is used after the close, so the refusal comes from the connection's
        // state.
        connection.closeConnection();
        try {
            info.getSlotList(true);
            fail("a closed connection must be refused");
        } catch (UserFatalException e) {
            assertEquals("The connection to the PKCS11 library is closed", e.getMessage());
        }
    }
}
