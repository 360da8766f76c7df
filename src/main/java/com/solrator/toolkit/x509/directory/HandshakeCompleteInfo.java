package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * <p>
 * This class is a {@link HandshakeCompletedListener} that can be 
 * attached on to <code>EntrustSSLSocketFactory</code> and will log in a handshake complete
 * notification. It keeps a shared history of <code>HandshakeCompletedEvent</code>s; the default
 * maximum count is 30. The maximum count can be set using HandshakeCompleteInfo.setEventCount(int).
 * The events can be fetched through the HandshakeCompleteInfo.getEventInfoList() method and
 * individual elements can be retrieved as follows:
 *<p>
 *<ul><code>HandshakeCompletedEvent event = (HandshakeCompletedEvent)
 * HandshakeCompleteInfo.getHandshakeInfo().getEventInfoList().get(<index of < list size() >)</code></ul>
 *
 * <pre>
 *  HandshakeCompleteInfo.getHandshakeInfo().setEventCount(60);     
 * 	HandshakeCompletedEvent event = (HandshakeCompletedEvent)
 * 	HandshakeCompleteInfo.getHandshakeInfo().getEventInfoList().get(0)
 * </pre>
 * </p>
 */
public class HandshakeCompleteInfo implements HandshakeCompletedListener {

	/**
	 * traceLog
	 */
	static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.HandshakeCompleteInfo", "HandshakeCompleteInfo");

	/** Shared instance of HandshakeCompleteInfo */
	private static HandshakeCompleteInfo srcInstance = new HandshakeCompleteInfo();
	/** Array List which holds a history of the HandshakeCompletedEvent events */
	private static ArrayList srcEvents = new ArrayList();
	/** Field that determines maximum number of handshake events to record */
	private static int srcEventCount = 30;

	/**
	 * @see HandshakeCompletedListener#handshakeCompleted(HandshakeCompletedEvent)
	 */
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		
		// Logs session and socket details at trace level, then records the event in the shared
		// history.
		SSLSession session = event.getSession();
		SSLSocket socket = event.getSocket();
		log.trace("Protocol: " + session.getProtocol());
		log.trace("CipherSuite Selected: " + event.getCipherSuite());
		log.trace("Creation Time: " + new Date(session.getCreationTime()));
		log.trace("Remote Hostname: " + session.getPeerHost());
		log.trace("Remote Port: " + socket.getPort());
		log.trace("Local Port: " +  socket.getLocalPort());

		StringBuffer csBuf = new StringBuffer();
		String [] cs = socket.getSupportedCipherSuites();
		for (int i=0; i < cs.length; i++) {
			csBuf.append("[" + cs[i] + "] \n");
		}
		log.trace("CipherSuites Supported: \n" + csBuf.toString());


		csBuf = new StringBuffer();
		String [] enabledCs = socket.getEnabledCipherSuites();
		for (int i=0; i < enabledCs.length; i++) {
			csBuf.append("[" + enabledCs[i] + "] \n");
		}
		log.trace("CipherSuites Enabled: \n" + csBuf.toString());

		StringBuffer protBuf = new StringBuffer();
		String [] prot = socket.getSupportedProtocols();
		for (int i=0; i < prot.length; i++) {
			protBuf.append("[" + prot[i] + "] \n");
		}
		log.trace("Supported Protocols: \n" + protBuf.toString());

		StringBuffer enabledprotBuf = new StringBuffer();
		String [] enabledprot = socket.getEnabledProtocols();
		for (int i=0; i < enabledprot.length; i++) {
			enabledprotBuf.append("[" + enabledprot[i] + "] \n");
		}
		log.trace("Enabled Protocols: \n" + enabledprotBuf.toString());


		// Eviction happens before the add and only when size exceeds the limit, so the list grows
		// to srcEventCount + 1 entries; e.g. with 30, it holds 31. Lowering the limit drops only
		// one entry per new event.
		if (srcEvents.size() > srcEventCount) {
			srcEvents.remove(0);
		}
		// The history is static and unsynchronized, shared by every listener instance across all
		// sockets.
		srcEvents.add(event);
	}

	/**
	 * This method returns the list of events corresponding to the HandShakeCompleteEvents that have occurred.
	 * The number of events recorded will depend on srcEventCount.
	 * @return A list of the last HandshakeCompleteEvents.
	 */
	public ArrayList getEventInfoList() {
		// Returns the live list, not a copy; callers see later additions and can modify it.
		return srcEvents;
	}

	/**
	 * Returns the shared instance of the HandshakeCompleteInfo.
	 * @return the shared instance for this class.
	 */
	public static HandshakeCompleteInfo getHandshakeInfo() {
		return srcInstance;
	}

	/**
	 * Sets the maximum number of Handshake Complete events to preserve to a given number
	 * @param newEventCount The number of maximum events to retain.  Negative values are ignored.
	 */
	public void setEventCount(int newEventCount) {
		// Zero is accepted; the list still keeps one entry.
		if (newEventCount >=0)
			HandshakeCompleteInfo.srcEventCount = newEventCount;
	}

	/**
	 * Returns the maximum number of Handshake Complete events to preserve.
	 * @return The maximum number of events to preserve.
	 */
	public int getEventCount() {
		return HandshakeCompleteInfo.srcEventCount;
	}

	/**
	 * Clears all general events.
	 */
	public void clearEvents() {
		HandshakeCompleteInfo.srcEvents.clear();
	}

}
