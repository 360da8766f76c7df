/*
 * Wraps an HttpServer built from a port string and a User, and passes configuration, directory
 * setup, directory connection and shutdown to static HttpServer methods, so those settings are not
 * tied to this instance; only start uses the wrapped server itself.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.LdapDirectory;

import java.io.IOException;

import javax.naming.NamingException;

final public class HttpsLdapServer {

	private HttpServer server = null;

	public HttpsLdapServer(final String port, final User user) throws IOException,
			UserFatalException {
		this.server = new HttpServer(port, user);
	}

	public void printConfiguration() throws IOException {
		HttpServer.printConfiguration();
	}

	public void initActiveDirectory(final String baseDN, final String filter,
			final SecureStringBuffer auth) throws NamingException {
		HttpServer.setDirectoryAuthentication(baseDN, filter, auth);
	}

	public void setDirectory(final LdapDirectory directory) {
		HttpServer.setDirectory(directory);
	}

	public void connect() throws NamingException{
		HttpServer.connectDirectory();
	}

	public void start() {
		// run executes on the calling thread, since no new thread is started here.
		this.server.run();
	}
	
	public void stop() {
		HttpServer.shutdown();
	}

}
