/*
 * Picks one of two manager transports, one through an SMProxy and one direct, and forwards every
 * ManagerTransport call to whichever is active. Both transports are built from the same INI file
 * in the constructor; if the proxied one cannot be built, the proxy order is forced to NEVERPROXY.
 * The active transport is chosen lazily: nearly every delegating method first calls isAvailable
 * when none is active yet, and isAvailable picks a transport according to the ProxyOrder. Socket
 * option setters called before that choice are applied to both transports, so the one picked later
 * already carries them.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.credentials.GeneralMessageInfo;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.resourcemonitor.Resource;
import com.solrator.toolkit.resourcemonitor.ResourceEvent;
import com.solrator.toolkit.resourcemonitor.ResourceEventHandler;
import com.solrator.toolkit.resourcemonitor.ResourceMonitor;
import com.solrator.toolkit.smproxy.ProxyOrder;
import com.solrator.toolkit.smproxy.SMProxyConfig;
import com.solrator.toolkit.smproxy.SMProxyException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;

/**
 * Extends ManagerTransport but owns no connection of its own; all connection work is done by
 * proxyTransport or directTransport.
 */
public class ManagerTransportWithSMProxy extends ManagerTransport {

    private SMProxyManagerTransport proxyTransport = null;
    private ManagerTransport directTransport = null;
    /**
     * Null until isAvailable runs; afterwards it holds one of the two transports above and is
     * replaced on each later isAvailable call.
     */
    private ManagerTransport activeTransport = null;
    /**
     * Stays PROXYLAST when the constructor is given a null order.
     */
    private ProxyOrder proxyOrder = ProxyOrder.PROXYLAST;

    static TraceLog traceLog =
            TraceLogFactory.getInstance().getTraceLogInstance(
                    "com.solrator.toolkit.util.ManagerTransportWithSMProxy",
                    "ManagerTransportWithSMProxy");

    /**
     * Reads the INI file at the given path and then follows the same setup as the IniFile
     * constructor.
     */
    public ManagerTransportWithSMProxy(String iniFilePath, ProxyOrder proxyOrder)
            throws FileNotFoundException, Exception {

        this(new IniFile(iniFilePath), proxyOrder);
    }

    public ManagerTransportWithSMProxy(IniFile iniFile, ProxyOrder proxyOrder)
            throws Exception {

        if (proxyOrder != null) {
            this.proxyOrder = proxyOrder;
        }

        // Any failure building the proxied transport leaves proxyTransport null, and the
        // NEVERPROXY order set below keeps isAvailable from ever selecting it.
        try {
            this.proxyTransport = new SMProxyManagerTransport(iniFile);
        } catch (Exception e) {

            traceLog.trace(
                    "Proxy configuration for manager transport is missing or invalid. Setting proxy order to NEVERPROXY",
                    e);
            this.proxyOrder = ProxyOrder.NEVERPROXY;
        }

        // Unlike the proxy, failures here are not caught, so a missing or malformed CA address
        // makes construction fail.
        this.directTransport = createDirectTransport(iniFile);
    }

    @Override
    public synchronized ResourceEvent checkStatus(Resource request) {

        if (this.activeTransport == null) {
            // The result is ignored; only the side effect of setting activeTransport is needed, so
            // the call below goes to the selected transport even if it reported itself
            // unavailable.
            isAvailable();
        }

        return this.activeTransport.checkStatus(request);
    }

    @Override
    public ResourceMonitor periodicPoll(int frequencyInSeconds,
            ResourceEventHandler handler, int poll_count) {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.periodicPoll(frequencyInSeconds, handler,
                poll_count);
    }

    @Override
    public void setStreams(InputStream in, OutputStream out, String host) {
        // nothing to do
    }

    @Override
    public String getAddress() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getAddress();
    }

    @Override
    public int getPort() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getPort();
    }

    @Override
    public OutputStream getOutputStream() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getInputStream();
    }

    @Override
    public void beginNewSession() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        this.activeTransport.beginNewSession();
    }

    @Override
    public void endSession() {
        if (this.activeTransport == null) {
            isAvailable();
        }

        this.activeTransport.endSession();
    }

    @Override
    public void dataReady(byte[] data) throws IOException {
        if (this.activeTransport == null) {
            isAvailable();
        }

        this.activeTransport.dataReady(data);
    }

    @Override
    @Deprecated
    public byte[] readPKIX4Response(boolean firstRequest)
            throws GeneralSecurityException {
        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.readPKIX4Response(firstRequest);
    }

    @Override
    @Deprecated
    public void setClientCredentials(X509Certificate signingCert,
            X509Certificate rootCert, PrivateKey privateKey) {

        if (this.activeTransport == null) {
            isAvailable();
        }
        this.activeTransport.setClientCredentials(signingCert, rootCert,
                privateKey);
    }

    @Override
    public void setClientCredentials(X509Certificate[] clientCerts,
            PrivateKey privateKey) {
        if (this.activeTransport == null) {
            isAvailable();
        }
        this.activeTransport.setClientCredentials(clientCerts, privateKey);
    }

    @Override
    public void setTrustRoots(X509Certificate[] trustRoots,
            LdapDirectory dirInfo, ClientSettings clientSettings)
            throws CertificateException, CertificationRootException {

        // Like the getters, a transport is selected first when none is active yet.
        if (this.activeTransport == null) {
            isAvailable();
        }
        this.activeTransport.setTrustRoots(trustRoots, dirInfo, clientSettings);
    }

    @Override
    public X509Certificate[] getClientCredentials() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getClientCredentials();
    }

    @Override
    public X509Certificate[] getTrustRoots() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getTrustRoots();
    }

    @Override
    public GeneralMessageInfo getGeneralMessageInfo(SecureStringBuffer password,
            AuthorizationCode authorizeForMessageProtectionCertCode)
            throws EntrustPKIXCMPException {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getGeneralMessageInfo(password,
                authorizeForMessageProtectionCertCode);
    }

    /**
     * Re-runs selection on every call and overwrites activeTransport, so calling it later can
     * switch transports. With PROXYFIRST, if the proxy is down and the direct link is up, the
     * direct transport becomes active and true is returned; if both are down, the direct transport
     * stays active and false is returned.
     */
    @Override
    public synchronized boolean isAvailable() {

        boolean isAvailable = false;

        switch (this.proxyOrder) {
        case PROXYFIRST:

            traceLog.trace(
                    "PROXYFIRST - SMProxy connection will be attempted first",
                    TraceLevel.FINER);
            isAvailable = this.proxyTransport.isAvailable();
            if (isAvailable) {
                this.activeTransport = proxyTransport;
            } else {
                traceLog.trace(
                        "Proxied connection is not available. Failing over to non-proxied connection",
                        TraceLevel.FINER);
                // The fallback transport becomes active before it is probed, so it remains
                // selected even if it is also unavailable.
                this.activeTransport = directTransport;
                isAvailable = this.activeTransport.isAvailable();
            }

            break;
        case PROXYLAST:

            traceLog.trace(
                    "PROXYLAST - SMProxy connection will be attempted last",
                    TraceLevel.FINER);
            isAvailable = this.directTransport.isAvailable();
            if (isAvailable) {
                this.activeTransport = directTransport;
            } else {
                traceLog.trace(
                        "Direct connection is not available.  Failing over to proxied connection",
                        TraceLevel.FINER);
                // Mirror of PROXYFIRST: the proxy becomes active and is probed only after the
                // direct probe fails.
                this.activeTransport = proxyTransport;
                isAvailable = this.activeTransport.isAvailable();
            }
            break;
        case ALWAYSPROXY:

            traceLog.trace(
                    "ALWAYSPROXY - Only the SMProxy connection will be attempted",
                    TraceLevel.FINER);
            this.activeTransport = proxyTransport;
            isAvailable = this.activeTransport.isAvailable();
            break;
        case NEVERPROXY:

            traceLog.trace(
                    "NEVERPROXY - Only the direct connection will be attempted",
                    TraceLevel.FINER);
            this.activeTransport = directTransport;
            isAvailable = this.activeTransport.isAvailable();
            break;
        // Leaves activeTransport as it was and returns false.
        default:
            traceLog.trace("Invalid proxy order value", TraceLevel.FINER);
        }
        return isAvailable;
    }

    @Override
    public int getSoLinger() {
        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getSoLinger();
    }

    @Override
    public int getSoTimeout() {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getSoTimeout();
    }

    @Override
    public int getSoConnectTimeout() {
        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.getSoConnectTimeout();
    }

    @Override
    public void setSoLinger(boolean on_off, int linger_sec)
            throws IllegalArgumentException {

        // Once a transport is active, only that one is updated; the other keeps whatever value it
        // had before.
        if (this.activeTransport != null) {
            this.activeTransport.setSoLinger(on_off, linger_sec);
        } else {
            // No transport has been chosen yet, so the value goes to both so that either choice
            // honours it; the proxy is skipped when it could not be built.
            this.directTransport.setSoLinger(on_off, linger_sec);
            if (this.proxyTransport != null) {
                this.proxyTransport.setSoLinger(on_off, linger_sec);
            }
        }
    }

    @Override
    public void setSoTimeout(int timeout_ms) throws IllegalArgumentException {

        // Same split as setSoLinger: only the active transport once chosen, otherwise both.
        if (this.activeTransport != null) {
            this.activeTransport.setSoTimeout(timeout_ms);
        } else {
            this.directTransport.setSoTimeout(timeout_ms);
            if (this.proxyTransport != null) {
                this.proxyTransport.setSoTimeout(timeout_ms);
            }
        }
    }

    @Override
    public void setSoConnectTimeout(int timeout_ms)
            throws IllegalArgumentException {

        // Same split as setSoLinger: only the active transport once chosen, otherwise both.
        if (this.activeTransport != null) {
            this.activeTransport.setSoConnectTimeout(timeout_ms);
        } else {
            this.directTransport.setSoConnectTimeout(timeout_ms);
            if (this.proxyTransport != null) {
                this.proxyTransport.setSoConnectTimeout(timeout_ms);
            }
        }
    }

    @Override
    public byte[] readPKIXCMPResponse(boolean readReply)
            throws IOException, GeneralSecurityException {

        if (this.activeTransport == null) {
            isAvailable();
        }

        return this.activeTransport.readPKIXCMPResponse(readReply);
    }

    @Override
    public void readNegPollRep() throws IOException {
        if (this.activeTransport == null) {
            isAvailable();
        }

        this.activeTransport.readNegPollRep();
    }

    /**
     * Returns null until isAvailable or one of the delegating methods has run.
     */
    ManagerTransport getActiveTransport() {
        return this.activeTransport;
    }

    /**
     * Builds the direct transport from an address of the form host+port. For example
     * "hostA+829,second" is cut at the comma to "hostA+829", giving host "hostA" and port 829.
     */
    ManagerTransport createDirectTransport(IniFile iniFile) throws Exception {
        int managerPort = 0;
        int slashPos = 0;
        // The Authority entry wins; Manager is read only when Authority is empty.
        String idStr = iniFile.getString("Entrust Settings", "Authority");
        if (idStr.length() == 0) {
            idStr = iniFile.getString("Entrust Settings", "Manager");
        }

        if (idStr.length() == 0) {
            throw new Exception(
                    "Entry specifying the connection to the CA ('Authority') is required in the Entrust INI file; it is either missing or empty");
        }
        if (idStr.length() > 0) {

            // Only the first comma-separated entry is used; any later entries are dropped.
            int nextDiscriminator = idStr.indexOf(',');
            if (nextDiscriminator != -1) {
                idStr = idStr.substring(0, nextDiscriminator);
            }

            int ipPortSep = idStr.indexOf('+');
            if (ipPortSep < 0) {
                throw new ParseException("'+' character not found in PKI Address", 0);
            }

            // A '+' in the first position means there is no host part.
            if (ipPortSep == 0) {
                throw new ParseException("'<IP>' is missing", 0);
            }
            String hostname = idStr.substring(0, ipPortSep).trim();

            // A '+' in the last position means there is no port part; the error offset points at
            // the '+'.
            if (ipPortSep + 1 == idStr.length()) {
                throw new ParseException("'<Port>' is missing", ipPortSep);
            }

            int start = ipPortSep + 1;
            try {
                // The port text is trimmed, so "hostA + 829" also parses; anything non-numeric is
                // reported as a ParseException at the port's start offset.
                managerPort = Integer.parseInt(idStr.substring(start)
                        .trim());
            } catch (NumberFormatException e) {
                throw new ParseException("'<Port>' must represent an integer",
                        start);
            }
            return new ManagerTransport(hostname, managerPort);
        }

        throw new Exception("No address for the CA was found in the INI file");
    }

    /**
     * Without a proxied transport this returns a freshly constructed default SMProxyConfig rather
     * than null.
     */
    SMProxyConfig getSMProxyConfig() {

        SMProxyConfig proxyConfig = new SMProxyConfig();

        if (this.proxyTransport != null) {
            proxyConfig = this.proxyTransport.getSMProxyConfig();
        }
        return proxyConfig;
    }

    /**
     * Does nothing when the proxied transport could not be built at construction time.
     */
    public void setSMProxyConfig(SMProxyConfig proxyConfig)
            throws SMProxyException {

        if (this.proxyTransport != null) {
            this.proxyTransport.setSMProxyConfig(proxyConfig);
        }
    }

}
