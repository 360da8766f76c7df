package com.solrator.toolkit.util;

import com.solrator.toolkit.asn1.cmpv1.InfoTypeAndValue;
import com.solrator.toolkit.asn1.cmpv1.PKIBody;
import com.solrator.toolkit.asn1.cmpv1.PKIHeader;
import com.solrator.toolkit.asn1.cmpv1.PKIMessage;
import com.solrator.toolkit.credentials.GeneralMessageInfo;
import com.solrator.toolkit.credentials.PKIXCMPUtils;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.ResourceEventException;
import com.solrator.toolkit.resourcemonitor.PollableResource;
import com.solrator.toolkit.resourcemonitor.Resource;
import com.solrator.toolkit.resourcemonitor.ResourceEvent;
import com.solrator.toolkit.resourcemonitor.ResourceEventHandler;
import com.solrator.toolkit.resourcemonitor.ResourceMonitor;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection to the CA (the Manager) that PKIX-CMP messages travel over: a direct TCP
 * connection that frames each message as the TCP-based management protocol of RFC 2510
 * (section 5.2) does, a 4-octet length of what follows, a one-octet message type, then the value.
 * A client writes a DER encoded PKIMessage to {@link #getOutputStream()} and calls
 * {@link #readPKIXCMPResponse(boolean)}, which sends it and returns the DER encoded reply.
 * <p>
 * Subclasses reach the CA another way (the HTTP tunnel, an SM proxy) and override what differs;
 * a subclass that hands its own streams to {@link #setStreams} has messages written and read on
 * them as they are, without the TCP framing.
 */
public class ManagerTransport implements PollableResource {

    private static TraceLog traceLog =
        TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.ManagerTransport", "ManagerTransport");

    /** RFC 2510 TCP message types. */
    private static final int MSG_REQ = 0;
    private static final int POLL_REQ = 2;
    private static final int NEG_POLL_REP = 3;
    private static final int FINAL_MSG_REP = 5;
    private static final int ERROR_MSG_REP = 6;

    /** The longest message accepted from the CA. */
    private static final int MAX_MESSAGE = 4 * 1024 * 1024;

    /**
     * A general message with no content: the CA answers it with a general response (or an error),
     * which tells that it is there and speaks PKIX-CMP.
     */
    static final byte[] m;
    static {
        PKIHeader header = new PKIHeader(new GeneralName(GeneralName.directoryName, new Name()),
                                         new GeneralName(GeneralName.directoryName, new Name()));
        m = DerCoder.encode(new PKIMessage(header, new PKIBody(PKIBody.genm, new InfoTypeAndValue[0])).toASN1Object());
    }

    /** Where replies are read from. */
    protected InputStream in;

    /** Where requests are written to (a buffer for the direct TCP transport). */
    protected OutputStream out;

    /** The address of the CA behind a tunnel, or null. */
    protected String recipientAddress;

    /** The address recipientAddress resolved to, or null. */
    private InetAddress recipient;

    private String address;

    private int port;

    private Socket socket;

    private OutputStream socketOut;

    /** Whether messages are framed as RFC 2510 TCP messages (the streams are this class's own). */
    private boolean framed;

    private int soTimeout = 0;

    private int soLinger = -1;

    private int soConnectTimeout = 0;

    private X509Certificate[] clientCertificates;

    private PrivateKey clientKey;

    private X509Certificate[] trustRoots;

    private LdapDirectory directory;

    private ClientSettings clientSettings;

    /**
     * For subclasses that reach the CA their own way.
     */
    protected ManagerTransport() {
    }

    /**
     * A direct TCP connection to the CA at host and port; it is opened by
     * {@link #beginNewSession()}.
     */
    public ManagerTransport(String host, int port) {
        if (host == null) {
            throw new IllegalArgumentException("The address of the CA is required (cannot be null)");
        }
        this.address = host;
        this.port = port;
    }

    /**
     * Returns the transport for an address: a URL ("http://..." or "https://...") gives the HTTP
     * tunnel through the servlet at that URL, anything else a direct connection to host and port.
     *
     * @param address the host of the CA, or the URL of the tunnel servlet
     * @param port the port of the CA (for a URL, used when the URL names none)
     * @param recipientAddress the address of the CA behind the tunnel, or null
     */
    public static ManagerTransport getInstance(String address, int port, String recipientAddress) throws IOException {
        if (address != null && address.regionMatches(true, 0, "https://", 0, 8)) {
            return new HttpsManagerClient(address);
        }
        if (address != null && address.regionMatches(true, 0, "http://", 0, 7)) {
            return recipientAddress == null ? new HttpManagerClient(address, port)
                                            : new HttpManagerClient(address, port, recipientAddress);
        }
        return new ManagerTransport(address, port);
    }

    /**
     * Resolves the address of the CA behind a tunnel.
     */
    protected void DNSLookup() throws UnknownHostException {
        recipient = recipientAddress == null ? null : InetAddress.getByName(recipientAddress);
    }

    // ----------------------------------------------------------------------------- the session

    /**
     * Opens a new connection to the CA, closing any earlier one. A failure is only traced: the
     * next send reports that there is no connection.
     */
    public synchronized void beginNewSession() {
        cleanup();
        try {
            Socket s = new Socket();
            s.setSoTimeout(getSoTimeout());
            s.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));
            s.connect(new InetSocketAddress(address, port), getSoConnectTimeout());
            socket = s;
            socketOut = s.getOutputStream();
            in = new BufferedInputStream(s.getInputStream());
            out = new ByteArrayOutputStream();
            framed = true;
        } catch (IOException e) {
            traceLog.trace("beginNewSession() - cannot connect to " + address + ":" + port, e);
        }
    }

    /**
     * Closes the connection.
     */
    public synchronized void endSession() {
        cleanup();
    }

    /**
     * Closes this class's own connection.
     */
    void cleanup() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                traceLog.trace("cleanup() - error closing the connection", e);
            }
        }
        socket = null;
        socketOut = null;
        if (framed) {
            in = null;
            out = null;
            framed = false;
        }
    }

    /**
     * Has messages written to and read from the given streams as they are (no framing).
     */
    public void setStreams(InputStream in, OutputStream out, String host) {
        this.in = in;
        this.out = out;
        this.framed = false;
        if (host != null) {
            this.address = host;
        }
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    // ----------------------------------------------------------------------------- messages

    /**
     * Sends one message (a DER encoded PKIMessage) to the CA.
     */
    public synchronized void dataReady(byte[] data) throws IOException {
        if (framed) {
            writeFrame(MSG_REQ, data);
        } else {
            if (out == null) {
                throw new IOException("No data can be sent to the CA: there is no connection");
            }
            out.write(data);
            out.flush();
        }
    }

    /**
     * Sends what was written to the output stream and, if asked, reads the CA's reply.
     *
     * @param readReply whether to wait for the reply
     * @return the DER encoded PKIMessage the CA replied with, or null when no reply was asked for
     * @exception IOException if the connection fails, or the CA answers with an error message
     */
    public synchronized byte[] readPKIXCMPResponse(boolean readReply) throws IOException, GeneralSecurityException {
        if (out == null || in == null) {
            throw new IOException("Cannot reach the CA at " + address + ":" + port + ": there is no connection");
        }
        if (!framed) {
            out.flush();
            return readReply ? readDerMessage(in) : null;
        }
        sendBuffered(MSG_REQ);
        if (!readReply) {
            return null;
        }
        DataInputStream din = new DataInputStream(in);
        int length = din.readInt();
        if (length < 1 || length > MAX_MESSAGE) {
            throw new IOException("Invalid message length from the CA: " + length);
        }
        int type = din.readUnsignedByte();
        byte[] value = new byte[length - 1];
        din.readFully(value);
        if (type == FINAL_MSG_REP) {
            return value;
        }
        if (type == ERROR_MSG_REP) {
            throw new IOException("The CA reported an error: " + new String(value, "UTF-8"));
        }
        throw new IOException("Unexpected message type " + type + " from the CA");
    }

    /**
     * Sends what was written to the output stream as a polling request and reads the CA's answer,
     * which must say that no (more) reply will come.
     */
    public synchronized void readNegPollRep() throws IOException {
        if (!framed) {
            throw new IOException("Polling needs a direct connection to the CA");
        }
        sendBuffered(POLL_REQ);
        DataInputStream din = new DataInputStream(in);
        int length = din.readInt();
        if (length < 1 || length > MAX_MESSAGE) {
            throw new IOException("Invalid message length from the CA: " + length);
        }
        int type = din.readUnsignedByte();
        din.readFully(new byte[length - 1]);
        if (type != NEG_POLL_REP) {
            throw new IOException("Expected a negative polling response from the CA, got message type " + type);
        }
    }

    /**
     * The PKIX version 4 protocol is no longer supported.
     */
    @Deprecated
    public byte[] readPKIX4Response(boolean firstRequest) throws GeneralSecurityException {
        throw new GeneralSecurityException("The PKIX version 4 protocol is no longer supported; use PKIX-CMP");
    }

    private void sendBuffered(int type) throws IOException {
        ByteArrayOutputStream buffer = (ByteArrayOutputStream) out;
        if (buffer.size() > 0) {
            byte[] data = buffer.toByteArray();
            buffer.reset();
            writeFrame(type, data);
        }
    }

    private void writeFrame(int type, byte[] value) throws IOException {
        if (socketOut == null) {
            throw new IOException("Cannot reach the CA at " + address + ":" + port + ": there is no connection");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(value.length + 5);
        DataOutputStream dout = new DataOutputStream(frame);
        dout.writeInt(value.length + 1);
        dout.writeByte(type);
        dout.write(value);
        socketOut.write(frame.toByteArray());
        socketOut.flush();
    }

    /**
     * Reads one DER element (definite length) from the stream, octets as they came.
     */
    static byte[] readDerMessage(InputStream in) throws IOException {
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        int tag = in.read();
        if (tag < 0) {
            throw new IOException("The CA closed the connection without a reply");
        }
        element.write(tag);
        int first = in.read();
        if (first < 0) {
            throw new IOException("The reply of the CA was cut short");
        }
        element.write(first);
        long length = first;
        if (first > 0x80) {
            int n = first & 0x7f;
            if (n > 4) {
                throw new IOException("Invalid length in the reply of the CA");
            }
            length = 0;
            for (int i = 0; i < n; i++) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("The reply of the CA was cut short");
                }
                element.write(b);
                length = (length << 8) | b;
            }
        } else if (first == 0x80) {
            throw new IOException("The reply of the CA has an indefinite length");
        }
        if (length > MAX_MESSAGE) {
            throw new IOException("The reply of the CA is too long: " + length + " octets");
        }
        byte[] content = new byte[(int) length];
        new DataInputStream(in).readFully(content);
        element.write(content);
        return element.toByteArray();
    }

    // ----------------------------------------------------------------------------- availability

    /**
     * Whether the CA answers: a new session is opened, an empty general message sent, and a
     * general response or an error message counts as an answer.
     */
    public synchronized boolean isAvailable() {
        beginNewSession();
        try {
            OutputStream os = getOutputStream();
            if (os == null) {
                return false;
            }
            os.write(m);
            byte[] reply = readPKIXCMPResponse(true);
            int type = new PKIMessage(DerCoder.decode(reply)).getBody().getType();
            return type == PKIBody.genp || type == PKIBody.error;
        } catch (Exception e) {
            traceLog.trace("isAvailable() - the CA did not answer", e);
            return false;
        } finally {
            endSession();
        }
    }

    /**
     * The status of the CA as a monitored resource: OKAY when it answers, FAILURE when not.
     */
    public ResourceEvent checkStatus(Resource request) {
        if (isAvailable()) {
            return new ResourceEvent("The CA at " + getAddress() + " is available", ResourceEvent.OKAY, request);
        }
        return new ResourceEvent("The CA at " + getAddress() + " is not available", ResourceEvent.FAILURE, request);
    }

    /**
     * Checks the CA every frequencyInSeconds seconds and hands each status to the handler.
     *
     * @param poll_count the number of checks after which polling stops; 0 or less for no end
     * @return the started monitor
     */
    public ResourceMonitor periodicPoll(int frequencyInSeconds, final ResourceEventHandler handler, final int poll_count) {
        final Resource resource = new Resource(frequencyInSeconds, this);
        resource.setEventTrigger(ResourceEvent.OKAY);
        resource.addEventHandler(new ResourceEventHandler() {
            private int polls;

            public void handleEvent(ResourceEvent ev) throws ResourceEventException {
                handler.handleEvent(ev);
                if (poll_count > 0 && ++polls >= poll_count) {
                    resource.stop();
                }
            }
        });
        ResourceMonitor monitor = new ResourceMonitor();
        monitor.addResource(resource);
        monitor.start();
        return monitor;
    }

    /**
     * Retrieves the user's information (policy, state, certificate definitions) from the CA,
     * authenticated with the user's reference number and authorization code.
     */
    public GeneralMessageInfo getGeneralMessageInfo(SecureStringBuffer password, AuthorizationCode authorizationCode)
            throws EntrustPKIXCMPException {
        return new PKIXCMPUtils(this).getGeneralMessageInfo(password, authorizationCode);
    }

    // ----------------------------------------------------------------------------- credentials

    /**
     * Sets the client's certificate and the root CA certificate with the client's private key.
     *
     * @deprecated use {@link #setClientCredentials(X509Certificate[], PrivateKey)}
     */
    @Deprecated
    public void setClientCredentials(X509Certificate signingCert, X509Certificate rootCert, PrivateKey privateKey) {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        if (signingCert != null) {
            chain.add(signingCert);
        }
        if (rootCert != null) {
            chain.add(rootCert);
        }
        setClientCredentials(chain.toArray(new X509Certificate[chain.size()]), privateKey);
    }

    /**
     * Sets the client's certificate chain (the client's certificate first) and private key.
     */
    public void setClientCredentials(X509Certificate[] clientCerts, PrivateKey privateKey) {
        this.clientCertificates = clientCerts;
        this.clientKey = privateKey;
    }

    /**
     * The client's certificate chain, or null.
     */
    public X509Certificate[] getClientCredentials() {
        return clientCertificates;
    }

    /**
     * Sets the certificates trusted to identify the CA, with the directory and settings to check
     * them with.
     *
     * @exception CertificationRootException if no trust root is given
     */
    public void setTrustRoots(X509Certificate[] trustRoots, LdapDirectory dirInfo, ClientSettings clientSettings)
            throws CertificateException, CertificationRootException {
        List<X509Certificate> roots = new ArrayList<X509Certificate>();
        if (trustRoots != null) {
            for (X509Certificate c : trustRoots) {
                if (c != null) {
                    roots.add(c);
                }
            }
        }
        if (roots.isEmpty()) {
            throw new CertificationRootException("At least one trust root is required");
        }
        this.trustRoots = roots.toArray(new X509Certificate[roots.size()]);
        this.directory = dirInfo;
        this.clientSettings = clientSettings;
    }

    /**
     * The trusted certificates, or null.
     */
    public X509Certificate[] getTrustRoots() {
        return trustRoots;
    }

    // ----------------------------------------------------------------------------- socket options

    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * @param timeout_ms how long a read waits, in milliseconds; 0 waits without limit
     */
    public void setSoTimeout(int timeout_ms) throws IllegalArgumentException {
        if (timeout_ms < 0) {
            throw new IllegalArgumentException("The timeout cannot be negative");
        }
        this.soTimeout = timeout_ms;
    }

    /**
     * @return the linger time in seconds, or -1 when lingering is off
     */
    public int getSoLinger() {
        return soLinger;
    }

    public void setSoLinger(boolean on_off, int linger_sec) throws IllegalArgumentException {
        if (on_off && linger_sec < 0) {
            throw new IllegalArgumentException("The linger time cannot be negative");
        }
        this.soLinger = on_off ? linger_sec : -1;
    }

    public int getSoConnectTimeout() {
        return soConnectTimeout;
    }

    /**
     * @param timeout_ms how long connecting waits, in milliseconds; 0 waits without limit
     */
    public void setSoConnectTimeout(int timeout_ms) throws IllegalArgumentException {
        if (timeout_ms < 0) {
            throw new IllegalArgumentException("The timeout cannot be negative");
        }
        this.soConnectTimeout = timeout_ms;
    }
}
