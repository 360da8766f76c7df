/*
 * Builds an encrypted roaming connection on an SMProxySocketWrapper around the given socket, using
 * a fixed SMProxyType and the caller's correlation ID, so inherited socket calls act on that
 * wrapper.
 */
package com.solrator.toolkit.roaming;

import com.solrator.toolkit.smproxy.SMProxySocketWrapper;
import com.solrator.toolkit.smproxy.SMProxyType;
import com.solrator.toolkit.smproxy.SMProxyWrapper;

import java.net.Socket;
import java.net.SocketException;

class ProxiedRoamingConnection extends EncryptedRoamingConnection {
    
	ProxiedRoamingConnection(Socket socket, long smProxyCorrelationID) throws SocketException {
        super( new SMProxySocketWrapper(socket, new SMProxyWrapper(
                new SMProxyType(SMProxyType.SMType.ENTRUST_SPEKE), smProxyCorrelationID)));
    }
}
