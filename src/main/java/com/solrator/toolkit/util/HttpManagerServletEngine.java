/*
 * Relays HTTP clients to a Manager over ManagerTransport. A POST carries one Base64 line, which is
 * decoded and handed to the client's transport. When the client asks for a reply under the PKIXCMP
 * protocol, the reply is read at once and parked in a table. A later GET hands that reply back
 * once, Base64-encoded. Clients are told apart by a CLIENTID cookie, which falls back to the
 * servlet session id. Three static tables keyed by that id hold the transports, their creation
 * times and the unclaimed replies; doPost sweeps stale entries from them, and each constructor
 * first probes the Manager with verifyConnection.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 
 * The HttpManagerServletEngine class provides an Http transport that relays client messages to a Manager
 * and keeps the Manager replies until the clients fetch them.
 */
public class HttpManagerServletEngine
{
    /**
     * 1000 * 60 * 60 = 3,600,000 ms; used as the sweep interval unless a constructor or
     * setMaximumLifetime replaces it.
     */
    public static final long DEFAULT_MAXIMUM_LIFETIME = 1000 * 60 * 60; // 1
                                                                        // hour

    private boolean debug = false;

    /**
     * Only passed to UnavailableException so the container knows which servlet failed.
     */
    private Servlet servlet = null;

    // Manager address
    private String managerIP = null;

    // connection data
    private long timeoutManager = DEFAULT_MAXIMUM_LIFETIME;

    /**
     * Static, so every engine instance shares one sweep clock; it starts at class load and is
     * moved forward only by the sweep in doPost.
     */
    private static long lastCleanupTime = new java.util.Date().getTime();

    // Manager port
    private int port;

    // alternatively, a logged-in User supplies the Manager connection
    private User user = null;

    /**
     * Initial capacity of the client hashtables.
     */
    private static final int INITIAL_CAPACITY = 5;

    // hashtables to store client data
    private static Hashtable<String, byte[]> replies = new Hashtable<String, byte[]>(INITIAL_CAPACITY, 0.75F);

    /**
     * Holds the time each client's transport was created; the shown code writes it only when a
     * transport is created, never on later requests.
     */
    private static Hashtable<String, java.util.Date> sessionTimes = new Hashtable<String, java.util.Date>(INITIAL_CAPACITY, 0.75F);

    /**
     * Maps each client id to the ManagerTransport that forwards its messages; entries leave on
     * ENDSESSION or when the sweep finds them stale.
     */
    private static Hashtable<String, ManagerTransport> transports = new Hashtable<String, ManagerTransport>(INITIAL_CAPACITY, 0.75F);

    /**
     * Compared with the configured port in doPost only to emit a trace line; it does not change
     * routing.
     */
    private static final int PKIX_CMP_PORT = 709;

    /**
     * Same tracing-only comparison as above, for requests not flagged PKIXCMP.
     */
    private static final int PKIX4_PORT = 829;
    /**
     * Simple class name, used as the trace component name and in log.entering calls.
     */
    private static final String className = HttpManagerServletEngine.class.getSimpleName();
    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(HttpManagerServletEngine.class.getPackage().getName(),
          className);

    /**
     * Use Manager IP and Port to communicate with the Manager.
     * @param servlet The servlet using this engine.
     * @param managerIP The IP the Manager is listening on.
     * @param port The port the Manager is listening on.
     * @param maximumTimeBetweenClientRequests The maximum time between HTTP requests (in milliseconds).
     */
    public HttpManagerServletEngine(Servlet servlet, String managerIP, int port, long maximumTimeBetweenClientRequests) throws UnavailableException
    {
        // Checked before any field is set, so a failed engine never holds a half-set state.
        if (managerIP == null)
            throw new UnavailableException(servlet, "Manager IP not specified.");

        this.servlet = servlet;
        this.managerIP = managerIP;
        this.port = port;
        // Also used by doPost as the interval between stale-connection sweeps.
        timeoutManager = maximumTimeBetweenClientRequests;

        // Runs last so verifyConnection sees the address and port set just above.
        initialize();
    }

    /**
     * Use the Manager connection of a logged-in User to communicate with the Manager.
     * @param servlet The servlet using this engine.
     * @param user A logged-in user providing the Manager connection.
     * @param maximumTimeBetweenClientRequests The maximum time between HTTP requests (in milliseconds).
     */
    public HttpManagerServletEngine(Servlet servlet, User user, long maximumTimeBetweenClientRequests) throws UnavailableException
    {
        // The user path takes its Manager address, port and credentials from the user, so a
        // logged-out user has nothing usable.
        if (user == null || !user.isLoggedIn())
            throw new UnavailableException(servlet, "User object is null or is not logged in");

        log.trace("Manager Servlet initialzied with a User object", TraceLevel.FINEST);

        this.user = user;
        this.servlet = servlet;
        timeoutManager = maximumTimeBetweenClientRequests;

        initialize();
    }

    /**
     * Returns the debug flag.
     */
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Sets the debug flag.
     * @param debug The new value for debug.
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Returns the maximum time (in milliseconds) between client's requests to the servlet. If no Http response is received before the maximum time between client request elapses,
     * the servlet assumes the client has terminated and removes it from its client list.
     */
    public long getMaximumLifetime()
    {
        return timeoutManager;
    }

    /**
     * Sets the maximum time (in milliseconds) between client's requests to the servlet. After this time elapses without a response being received, the servlet assumes that the client
     * has terminated, and removes it from its client list.
     * @param maximumLifetime
     */
    public void setMaximumLifetime(long maximumLifetime)
    {
        this.timeoutManager = maximumLifetime;
    }

    /**
     * Returns the Manager server port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Set the Manager server port.
     */
    public void setPort(int managerPort)
    {
        this.port = managerPort;
    }

    /**
     * Returns the Manager server IP.
     */
    public String getManagerIP()
    {
        return managerIP;
    }

    /**
     * Sets the Manager server IP.
     * @param managerIP address.
     */
    public void setManagerIP(String managerIP)
    {
        this.managerIP = managerIP;
    }

    /**
     * Logs the timeout and then probes the Manager; an UnavailableException from the probe reaches
     * the constructor's caller unchanged.
     */
    private void initialize() throws UnavailableException
    {
        try
        {
            if (log.isBasicTraceEnabled())
            {
                log.trace("Unclaimed responses will be discarded after: " + timeoutManager + " milliseconds.");
            }

            verifyConnection();
        }
        catch (UnavailableException e)
        {
            throw e;
        }
    }

    /**
     * Builds a fresh transport per client, not per request; any exception, including one from the
     * user's getters, is wrapped in a ServletException that keeps the cause.
     */
    private ManagerTransport createTransport() throws ServletException
    {
        try
        {
            ManagerTransport transport = null;

            // No user means the direct-address constructor, using the managerIP and port fields.
            if (this.user == null)
            {
                transport = new ManagerTransport(managerIP, port);
            }
            else
            {
                // The user's own transport supplies only the address and port; a new instance is
                // obtained so each client gets its own session with the Manager.
                transport = ManagerTransport.getInstance(user.getManagerTransport().getAddress(), user.getManagerTransport().getPort(), null);
                // Gives the transport the user's verification certificate, CA certificate and
                // signing key, so the client acts with the user's identity.
                transport.setClientCredentials(user.getVerificationCertificate(), user.getCaCertificate(), user.getSigningKey());
                // The user's root CA certificate is the only trust root, together with the user's
                // directory and client settings.
                transport.setTrustRoots(new X509Certificate[] {user.getRootCaCertificate()}, user.getDirectory(), user.getClientSettings());
            }

            return transport;
        }
        catch (Exception e)
        {
            // The cause's message is copied into the text so it shows in servlet error logs.
            throw new ServletException("Problem occured when configuring Manager: " + e.getMessage(), e);
        }
    }

    /**
     * Handles a client message. Steps: parse the query, sweep stale clients, find the client id,
     * apply BEGIN/CONTINUE/ENDSESSION, find or create the transport, re-send the cookie, forward
     * the decoded body, optionally store the reply, and answer ACK. Synchronized on the engine, so
     * requests to one engine are handled one at a time.
     */
    public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        boolean beginSession = false;
        boolean endSession = false;
        boolean responseExpected = false;
        boolean isPKIXCMP = false;
        ManagerTransport transport = null;
        Cookie cookie = null;
        String requestString = null;

        try
        {
            if (log.isFineTraceEnabled())
            {
                log.trace("Entering " + request.getMethod(), TraceLevel.FINE);
            }

            // Parse the query string parameters
            Hashtable postParameters = new Hashtable();
            // Query pairs are parsed by hand and used as a fallback for each parameter read below.
            String inputLine = request.getQueryString();

            if (inputLine != null)
            {
                // Tokens are taken in pairs, so "request=BEGIN&response=READ&protocol=PKIXCMP"
                // yields request->BEGIN, response->READ, protocol->PKIXCMP.
                StringTokenizer st = new StringTokenizer(inputLine, "=&");
                while (st.hasMoreTokens())
                    postParameters.put(st.nextToken(), st.nextToken());
            }

            Enumeration e = null;
            Date now = new java.util.Date();
            // The sweep runs only when more than timeoutManager ms have passed since the last one;
            // with 3,600,000 ms and the last sweep at T, a request at T+3,600,001 starts one.
            long nowTicks = now.getTime();

            // Scan the connections Hashtable for dead connections using
            // our maximum lifetime value.
            if ((lastCleanupTime + timeoutManager) < nowTicks)
            {
                e = transports.keys();
                while (e.hasMoreElements())
                {
                    String id = (String) e.nextElement();
                    if (id != null)
                    {
                        Date sessionTime = sessionTimes.get(id);
                        if (sessionTime != null)
                        {
                            long sessionTicks = sessionTime.getTime();

                            // A client is stale when its recorded time is earlier than the
                            // previous sweep. One created at T+1 survives the sweep at T+3,600,001
                            // and is removed by the sweep after it, so it lives for between one
                            // and about two intervals.
                            if (sessionTicks < lastCleanupTime)
                            {
                                // Remove this client!
                                if (log.isFineTraceEnabled())
                                {
                                    log.trace("Removed stale Manager connection: " + id, TraceLevel.FINE);
                                }
                                // The Manager session is ended before the id is dropped from all
                                // three tables, so no transport is left untracked with an open
                                // session.
                                transport = transports.get(id);
                                if (transport != null)
                                    transport.endSession();
                                transports.remove(id);
                                sessionTimes.remove(id);
                                replies.remove(id);
                            }
                        }
                    }
                }

                // Set after the loop, so the next sweep compares against this one's time.
                lastCleanupTime = nowTicks;
            }

            // Extract client id from cookies
            String id = null;
            // The first cookie named CLIENTID, in any letter case, gives the id; the loop breaks
            // there.
            Cookie[] cookies = request.getCookies();

            if (cookies != null)
            {
                for (int counter = 0; counter < cookies.length; counter++)
                {
                    cookie = cookies[counter];
                    if (cookie.getName().equalsIgnoreCase("CLIENTID"))
                    {
                        id = cookie.getValue();

                        if (log.isFineTraceEnabled())
                        {
                            log.trace("cookie.getName: " + cookie.getName(), TraceLevel.FINE);
                            log.trace("cookie.getValue(): " + cookie.getValue(), TraceLevel.FINE);
                        }
                        break;
                    }
                }
            }

            // Get a client session id from Web server
            HttpSession session = request.getSession(true);

            // If client wants to create a new PKI session
            String beginString = request.getParameter("request");
            // Falls back to the hand-parsed query pairs when the container does not offer the
            // parameter.
            if (beginString == null)
            {
                beginString = (String) postParameters.get("request");
            }

            // BEGIN only sets a flag here; the new Manager session starts after the client's
            // transport has been found or created.
            if (beginString.equals("BEGIN"))
            {
                if (log.isFineTraceEnabled())
                    log.trace("BEGINSESSION REQUEST WAS RECEIVED", TraceLevel.FINE);
                beginSession = true;
            }
            else if (beginString.equals("CONTINUE"))
            {
                // client continues with existing session
            }
            else if (beginString.equals("ENDSESSION"))
            {
                // Tears the client down at once and skips the rest of the handling, so the client
                // still gets a plain ACK.
                endSession = true;
                if (log.isFineTraceEnabled())
                    log.trace("Received ENDSESSION from " + id, TraceLevel.FINE);

                // An id with no transport is only removed from the tables; an absent id is not
                // looked up here.
                transport = transports.get(id);
                if (transport != null)
                    transport.endSession();
                transports.remove(id);
                sessionTimes.remove(id);
                replies.remove(id);
            }
            else
            {
                if (log.isFineTraceEnabled())
                    log.trace("Received bad query string", TraceLevel.FINE);
            }

            // Everything below needs a live client, so it is skipped for ENDSESSION.
            if (!endSession)
            {
                // If client expects a synchronous response or not
                String replyString = request.getParameter("response");
                if (replyString == null)
                {
                    replyString = (String) postParameters.get("response");
                }

                // Only READ asks for a stored reply; NOREAD, an unknown value or no value leaves
                // responseExpected false.
                if (replyString != null)
                {
                    if (replyString.equals("READ"))
                    {
                        if (log.isFineTraceEnabled())
                            log.trace("A RESPONSE IS EXPECTED", TraceLevel.FINE);

                        responseExpected = true;
                    }
                    else if (replyString.equals("NOREAD"))
                    {
                        // client does not expect a synchronous message
                    }
                    else
                    {
                        if (log.isFineTraceEnabled())
                            log.trace("Received bad query string", TraceLevel.FINE);
                    }
                }

                String protoString = request.getParameter("protocol");
                if (protoString == null)
                {
                    protoString = (String) postParameters.get("protocol");
                }

                // isPKIXCMP starts false, so a missing or unknown protocol takes the same path as
                // PKIX4, and no reply is stored for it.
                if (protoString != null)
                {
                    if (protoString.equals("PKIXCMP"))
                    {
                        if (log.isFineTraceEnabled())
                            log.trace("It's a PKIX-CMP message", TraceLevel.FINE);
                        isPKIXCMP = true;
                    }
                    else if (protoString.equals("PKIX4"))
                    {
                        if (log.isFineTraceEnabled())
                            log.trace("It's a proto PKIX4 message", TraceLevel.FINE);
                        isPKIXCMP = false;
                    }
                    else
                    {
                        if (log.isFineTraceEnabled())
                            log.trace("Received bad query string", TraceLevel.FINE);
                    }
                }

                if (log.isFineTraceEnabled())
                    log.trace("id: " + id, TraceLevel.FINE);

                // Search for (or create) a ManagerTransport for this connection
                if (id == null)
                {
                    if (log.isFineTraceEnabled())
                        log.trace("id is null. Get id from session.", TraceLevel.FINE);

                    // A client without a cookie is keyed by its servlet session id. It always gets
                    // a new transport, and the cookie added below lets its later requests find
                    // that transport.
                    id = session.getId();
                    if (log.isFineTraceEnabled())
                        log.trace("session.getId: " + id, TraceLevel.FINE);

                    transport = createTransport();
                    if (log.isFineTraceEnabled())
                        log.trace("manager created.", TraceLevel.FINE);
                    // Registers the transport and stamps its creation time, which is what the
                    // sweep later compares.
                    transports.put(id, transport);
                    sessionTimes.put(id, new java.util.Date());
                }
                else
                {
                    if (log.isFineTraceEnabled())
                        log.trace("id is not null: " + id, TraceLevel.FINE);

                    // A cookie id the tables no longer know, such as one removed by the sweep,
                    // gets a new transport under the same id.
                    transport = transports.get(id);
                    if (log.isFineTraceEnabled())
                        log.trace("get manager by id. done.", TraceLevel.FINE);

                    // Does the client have a ManagerTransport?
                    if (transport == null)
                    {
                        if (log.isFineTraceEnabled())
                            log.trace("manager is null. Create a new manager.", TraceLevel.FINE);

                        // If not, create one
                        transport = createTransport();
                        if (log.isFineTraceEnabled())
                            log.trace("manager created.", TraceLevel.FINE);
                        transports.put(id, transport);
                        sessionTimes.put(id, new java.util.Date());
                    }
                }

                // Has this client requested a new session begin?
                if (beginSession)
                {
                    // Starts the Manager session only after a transport is known to exist for this
                    // id.
                    transport.beginNewSession();
                }

                if (log.isFineTraceEnabled())
                    log.trace(request.getQueryString() + " received from client " + id, TraceLevel.FINE);

                // Trace only; the request is still forwarded
                if (isPKIXCMP && (port == PKIX_CMP_PORT))
                {
                    if (log.isFineTraceEnabled())
                        log.trace("Client " + id + " requested PKIX-CMP to port " + port + " (?)", TraceLevel.FINE);
                }
                else if (!isPKIXCMP && (port == PKIX4_PORT))
                {
                    if (log.isFineTraceEnabled())
                        log.trace("Client " + id + " requested PKIX4 to port " + port + " (?)", TraceLevel.FINE);
                }

                // Headers are set before the body is read, so the cookie below goes out with both
                // the ACK and the error path.
                response.setContentType("text/html");
                response.setStatus(HttpServletResponse.SC_OK);

                // Add a cookie to response
                cookie = new Cookie("CLIENTID", id);
                // Re-sent on every POST, so the id, even one taken from the session, stays with
                // the client for its next POST and GET.
                response.addCookie(cookie);
                if (log.isFineTraceEnabled())
                    log.trace("addCookie: (" + cookie.getName() + ", " + cookie.getValue() + ")", TraceLevel.FINE);

                // No manager transport for this client
                if (transport == null)
                {
                    if (log.isFineTraceEnabled())
                        log.trace("NOT CONNECTED TO MANAGER -- CANNOT FORWARD MESSAGE FROM CLIENT", TraceLevel.FINE);
                    // Sends a 400 with "No manager" and ends without forwarding.
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No manager");

                    return;
                }
                else
                {
                    if (log.isFineTraceEnabled())
                        log.trace("FOUND A MANAGER for this client", TraceLevel.FINE);
                }

                byte[] request_bytes = null;

                // Only the first line of the body is read, so the whole Base64 message must sit on
                // one line.
                BufferedReader in = request.getReader();

                // Read the Base64-encoded client request
                requestString = in.readLine();
                // An empty body is answered with ACK and no forwarding, so a client can refresh
                // its cookie without sending data.
                if (requestString == null)
                {
                    if (log.isFineTraceEnabled())
                        log.trace("Request from client was null!", TraceLevel.FINE);

                    // Wrap it up...
                    PrintWriter out = response.getWriter();
                    out.println("ACK");
                    out.flush();
                    out.close();
                    if (log.isFineTraceEnabled())
                        log.trace("RESPONDED to POST", TraceLevel.FINE);

                    return;
                }

                // Assume Base64 encoding
                request_bytes = iaik.utils.Util.Base64Decode(iaik.utils.Util.toASCIIBytes(requestString));
                if (log.isFineTraceEnabled())
                {
                    log.trace("RECEIVED " + requestString.getBytes().length + " bytes from client" + "\r\n" + requestString, TraceLevel.FINE);
                    log.trace("Base64 decoded as " + request_bytes.length + " bytes", TraceLevel.FINE);
                }

                if (log.isFineTraceEnabled())
                    log.trace("Forwarding message to Authority...", TraceLevel.FINE);
                try
                {
                    // Hands the decoded bytes to the Manager; any failure becomes an IOException,
                    // and no ACK is written.
                    transport.dataReady(request_bytes);
                }
                catch (Exception ex)
                {
                    throw new IOException("The Http Request was not formed correctly, no data will be sent: " + ex.getMessage());
                }
                if (responseExpected)
                {
                    try
                    {
                        byte[] data = null;

                        if (isPKIXCMP == true)
                        {
                            // Reads the Manager's reply synchronously, during this POST, so the
                            // later GET only collects it.
                            data = transport.readPKIXCMPResponse(true);

                            if (log.isFineTraceEnabled())
                                log.trace("RECEIVED REPLY FROM MANAGER: " + data.length + " bytes", TraceLevel.FINE);

                            // Keyed by the cookie value, which equals id here. A second READ
                            // before a GET replaces the earlier unclaimed reply.
                            replies.put(cookie.getValue(), data);

                            if (log.isFineTraceEnabled())
                            {
                                log.trace("Adding to hashtable with key: " + cookie.getValue(), TraceLevel.FINE);
                                log.trace("Hashtable contains replies for " + replies.size() + " clients", TraceLevel.FINE);
                            }
                        }
                        else
                        {
                            if (log.isFineTraceEnabled())
                                log.trace("Proto-PKIX reply requested by client, but Proto-PKIX is no longer supported", TraceLevel.FINE);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Read failures are only traced. No reply is stored, the client still gets
                        // ACK, and its next GET answers 204.
                        if (log.isBasicTraceEnabled())
                        {
                            log.trace(ex.toString());
                            ex.printStackTrace();
                        }
                    }
                }
            }

            // Wrap it up...
            PrintWriter out = response.getWriter();
            // Reached by BEGIN, CONTINUE, unknown and ENDSESSION requests alike; the body is
            // always the single line ACK.
            out.println("ACK");
            out.flush();
            out.close();
            if (log.isFineTraceEnabled())
                log.trace("RESPONDED to POST", TraceLevel.FINE);
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Handles HTTP GET request from the client and returns the stored Manager reply, if any.
     * @param request The HttpServletRequest object from the client.
     * @param response The HttpServletResponse object to write the response.
     * @exception IOException
     */
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Handles a reply fetch. It finds the client id from the cookie, applies an ENDSESSION if
        // one is requested, and otherwise writes and removes any stored reply. Synchronized like
        // doPost, so within one engine a fetch does not overlap a POST that stores a reply.
        boolean endSession = false;

        if (log.isFineTraceEnabled())
        {
            log.entering(className, "doGet");
            log.trace("Hashtable contains replies for " + replies.size() + " clients", TraceLevel.FINE);
        }

        String id = null;
        Cookie cookie = null;
        Cookie[] cookies = request.getCookies();

        // Same cookie lookup as doPost. GET never falls back to the session id, so it needs a
        // cookie from an earlier POST.
        if (cookies != null)
        {
            for (int counter = 0; counter < cookies.length; counter++)
            {
                cookie = cookies[counter];
                if (cookie.getName().equalsIgnoreCase("CLIENTID"))
                {
                    id = cookie.getValue();

                    if (log.isFineTraceEnabled())
                    {
                        log.trace("cookie.getName: " + cookie.getName(), TraceLevel.FINE);
                        log.trace("cookie.getValue(): " + cookie.getValue(), TraceLevel.FINE);
                    }
                    break;
                }
            }
        }

        // Did we find a client id?
        if (id == null)
        {
            if (log.isFineTraceEnabled())
                log.trace("Did not find a session ID for client", TraceLevel.FINE);

            // A GET without a CLIENTID cookie gets a 400 with "No id for client".
            response.setContentType("text/html");
            // Wrap it up...
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No id for client");

            if (log.isFineTraceEnabled())
                log.trace("SENT SC_BAD_REQUEST BACK TO CLIENT", TraceLevel.FINE);

            return;
        }

        // Does the client want to end its PKI session?
        String beginString = request.getParameter("request");
        // Read only through getParameter; GET has no hand-parsed query fallback.
        if ("ENDSESSION".equals(beginString))
        {
            endSession = true;
            if (log.isFineTraceEnabled())
                log.trace("Received ENDSESSION from " + id, TraceLevel.FINE);

            ManagerTransport transport = transports.get(id);
            if (transport != null)
                transport.endSession();

            transports.remove(id);
            sessionTimes.remove(id);
            replies.remove(id);
        }

        // The client is asking for a synchronous response
        response.setContentType("text/html");
        // The status is set before the outcome is known, and the no-reply path replaces it with
        // 204 through sendError.
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter out = response.getWriter();

        PEMString pem = null;
        byte[] reply = null;

        // Runs at most once and serves as a block that break can leave; both outcomes then share
        // the flush and close below.
        do
        {
            if (!endSession)
            {
                // Retrieve the server's reply, if any
                reply = replies.get(id);
                // The reply is removed as soon as it is read, so each stored reply is delivered at
                // most once.
                replies.remove(id);
                if (reply == null)
                {
                    if (log.isFineTraceEnabled())
                        log.trace("**** FAILED TO FIND A REPLY FOR THIS CLIENT ****", TraceLevel.FINE);
                    // No stored reply for this id gives 204 "NULL REPLY", as after a NOREAD post,
                    // a read failure or a second GET.
                    response.sendError(HttpServletResponse.SC_NO_CONTENT, "NULL REPLY");
                    break;
                }
                else
                {
                    if (log.isFineTraceEnabled())
                        log.trace("Found a reply for client " + id, TraceLevel.FINE);
                }

                // Assume Base64 encoding
                pem = new PEMString(iaik.utils.Util.toASCIIString(iaik.utils.Util.Base64Encode(reply)));
                // The raw reply bytes are Base64-encoded and wrapped in a PEMString before being
                // written.
                if (pem != null)
                {
                    // Prints the PEM text as the body; break then goes straight to the shared
                    // flush.
                    out.println(pem.getPemString());
                    break;
                }
                else
                {
                    if (log.isFineTraceEnabled())
                        log.trace("FAILED to send manager reply for request " + beginString, TraceLevel.FINE);
                }
            }
        }
        while (false);

        // Wrap it up...
        out.flush();
        // Also reached after ENDSESSION, which therefore answers 200 with an empty body.
        out.close();
        if (log.isFineTraceEnabled())
            log.trace("RESPONDED to GET", TraceLevel.FINE);
    }

    /* Checks that a session with the Manager can be opened */
    private synchronized void verifyConnection() throws UnavailableException
    {
        // Opens and then ends one Manager session as a reachability probe at construction time.
        ManagerTransport transport;
        try
        {
            if (this.user == null)
            {
                // Uses a throwaway transport, so no per-client state is created by the probe.
                transport = new ManagerTransport(managerIP, port);
                if (log.isFineTraceEnabled())
                    log.trace("Attempting connection to Manager at " + managerIP + ":" + port, TraceLevel.FINE);
            }
            else
            {
                // Probes through the user's own transport instead of creating one, so that
                // transport's session is begun and ended here.
                transport = this.user.getManagerTransport();
                if (log.isFineTraceEnabled())
                    log.trace("Attempting connection to Manager using User at " + transport.getAddress(), TraceLevel.FINE);
            }
        }
        catch (Exception x)
        {
            // A failure while building the transport makes the servlet unavailable, carrying the
            // cause's message.
            throw new UnavailableException(servlet, x.getMessage());
        }
        if (transport != null)
        {
            // Begins and then ends a session; reaching the line after it is what counts as
            // connected.
            transport.beginNewSession();
            if (log.isFineTraceEnabled())
                log.trace("CONNECTED !", TraceLevel.FINE);
            transport.endSession();
            return;
        }
        if (log.isFineTraceEnabled())
            log.trace("NOT CONNECTED !", TraceLevel.FINE);
        // Reached only when no transport was obtained, and reported as the Manager refusing the
        // connection.
        throw new UnavailableException(servlet, "*** MANAGER REFUSED CONNECTION  ***");
    }
} /* end of HttpManagerServletEngine class */
