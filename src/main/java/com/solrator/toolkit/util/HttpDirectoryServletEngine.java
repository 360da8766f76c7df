package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.MultipleDirectories;

import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.TimeLimitExceededException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the servlet engine that will allow other servlets to query a directory for requested data.
 * <br><br>
 * The servlet that is using this servlet engine will need to get the DN and requested attribute from the query string in the HTTP request.  The servlet
 * engine will then handle the communication between the servlet and the directory.
 * <br>
 * <br>Query string parameters:
 * <ul>
 * <li> checkAvailable <br>
 * <li> attribute <br>
 * <li> data <br>
 * </ul>
 * <br>
 * Possible values:
 * <br>
 * <ul>
 * <li> checkAvailable = [true | false]
 * <li> attribute = name of the directory attribute to read
 * <li> data = Base64 encoded DN
 * </ul>
 */
public class HttpDirectoryServletEngine{
	/**
	 * Stays null for the host and port constructor, which makes doGet connect through host and
	 * port on every request.
	 */
	private LdapDirectory ldapDirectory = null;

	private Servlet servlet = null;
	private int port = 0;
	private String host = null;
	
	private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
		HttpDirectoryServletEngine.class.getPackage().getName(), HttpDirectoryServletEngine.class.getName());

	/**
	 * The port must be a decimal integer. Non-numeric text throws NumberFormatException instead of
	 * UnavailableException.
	 */
	public HttpDirectoryServletEngine(Servlet servlet, String host, String port) throws UnavailableException{
		this.servlet = servlet;
		if(host == null || port == null){
			throw new UnavailableException(servlet, "Directory IP or port is not specified");
		}
		this.host = host;
		this.port = Integer.parseInt(port);
	}

	public HttpDirectoryServletEngine(Servlet servlet, User user) throws UnavailableException{
		this.servlet = servlet;
		if(user == null || user.isLoggedIn() == false){
			throw new UnavailableException(servlet, "User object is null or is not logged in");
		}
		if(user.getDirectory() == null){
			throw new UnavailableException(servlet, "Directory not set for User object");
		}
		
		this.ldapDirectory = user.getDirectory();
		if(log.isFinerTraceEnabled()){
			log.trace("Using directory from User object", TraceLevel.FINE);
		}
	}

	
	public HttpDirectoryServletEngine(Servlet servlet, LdapDirectory ldapDirectory) throws UnavailableException{
		if(ldapDirectory == null){
			throw new UnavailableException(servlet, "LdapDirectory object is null");
		}
		this.ldapDirectory = ldapDirectory;
		if(log.isFinerTraceEnabled()){
			log.trace("Using provided LdapDirectory object", TraceLevel.FINE);
		}
	}




	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String file = null;
		String attribute = null;
		String checkAvailable = null;
		PrintWriter writer = null;
		LdapDirectory currentDirectory = null;
		
		try{
			// check the URL for the desired directory attribute
			response.setContentType("text/html");
			writer = response.getWriter();
			
			checkAvailable = request.getParameter("checkAvailable");
			if(checkAvailable != null && checkAvailable.equalsIgnoreCase("true")){
				// request to check directory connection
				// response is "true" if the connection could be established
				// response is "false" if the connection could not be established
				if(log.isFineTraceEnabled()){
					log.trace("Received request to check directory availability", TraceLevel.FINE);
				}
				// Without a configured directory, a new JNDIDirectory is opened for each request
				// from host and port. Otherwise a copy is made through a public constructor taking
				// the directory's own class, so closing it in finally leaves the shared instance
				// open. A class lacking that constructor fails here and the caller gets a 500.
				if(this.ldapDirectory == null){
					// directory object not previously enabled
					currentDirectory = JNDIDirectory.getInstance(this.host, this.port, null);
				}else{
					// copy the configured directory
					currentDirectory = (LdapDirectory)ldapDirectory.getClass().getConstructor(new Class[]{ldapDirectory.getClass()}).newInstance(new Object[]{ldapDirectory});
				}
				boolean result = currentDirectory.isAvailable();
				writer.println(result);
				if(log.isFineTraceEnabled()){
					if(result == true){
						log.trace("Directory is available");
					}else{
						log.trace("Directory is not available");
					}
				}
			}else{
				// request to get directory attribute
				attribute = request.getParameter("attribute");
				// With no attribute parameter, the response body stays empty.
				if(attribute == null){
					// no attribute specified
					// do nothing
				}else{
					// process attribute
					file = Util.toASCIIString(Util.Base64Decode(Util.toASCIIBytes(request.getParameter("data"))));

					// The data parameter holds the Base64 encoded DN. It is decoded as ASCII and
					// used as the entry name for the lookup.
					if(log.isFineTraceEnabled()){
						log.trace("Received request for " + attribute + " at " + file, TraceLevel.FINE);
					}
					// read the desired attribute value from the directory
					if(this.ldapDirectory == null){
						// directory object not previously enabled
						currentDirectory = JNDIDirectory.getInstance(this.host, this.port, null);
					}else{
						// copy the configured directory
						currentDirectory = (LdapDirectory)ldapDirectory.getClass().getConstructor(new Class[]{ldapDirectory.getClass()}).newInstance(new Object[]{ldapDirectory});
					}
					byte[][] attr = null;

					byte[][] directoryValue = currentDirectory.getAttr(file, attribute);
					if(log.isFineTraceEnabled() && directoryValue != null){
						log.trace("Found attribute in Directory", TraceLevel.FINE);
					}
					attr = directoryValue;
							
					// return each value PEM encoded
					response.setContentType("text/html");
					// A null result writes nothing. Otherwise each value becomes its own PEM
					// block, one after another.
					if(attr != null){
						for(int i = 0; i < attr.length; i++){
							writer.println((new PEMString(Util.toASCIIString(Util.Base64Encode(attr[i])))).getPemString());
						}
					}
				}
				// flush and close the writer
				writer.flush();
				writer.close();
			} // end if for checkAvailable request
		}catch(NameNotFoundException e){
			log.trace("NameNotFoundException thrown: ", e);
			// The decoded DN comes from the request, so it is escaped before going into the error
			// page. It is null if the failure came before decoding.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, escapeHtml(file));
		}catch(InvalidNameException e){
			log.trace("InvalidNameException thrown: ", e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, escapeHtml(file));
		}catch(TimeLimitExceededException e){
			log.trace("TimeLimitExceededException thrown: ", e);
			response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
		}catch(CommunicationException e){
			log.trace("CommunicationException thrown: ", e);
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
		}catch(NamingException e){
			log.trace("NamingException thrown: ", e);
			response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
		}catch(Exception e){
			log.trace("Exception thrown: ", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}finally{
			// Only per-request copies reach here. For MultipleDirectories the wrapped directory is
			// closed. A close failure becomes a ServletException, which replaces any exception
			// already being handled.
			if(currentDirectory != null){
				if(currentDirectory instanceof JNDIDirectory){
					try{
						((JNDIDirectory)currentDirectory).close();
					}catch(NamingException e){
						throw new ServletException(e.getMessage());
					}
				}
				if(currentDirectory instanceof MultipleDirectories){
					try{
						((MultipleDirectories)currentDirectory).getDirectory().close();
					}catch(NamingException e){
						throw new ServletException(e.getMessage());
					}
				}
			}
		}
	}
	
    /**
     * Autoflush makes printStackTrace flush into the buffer. The bytes are turned into text with
     * the platform default charset.
     */
    public static String getStackTraceAsString(Exception e)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos, true);
        e.printStackTrace(pw);
        return baos.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities, for example "cn=a&b" becomes
     * "cn=a&amp;b". Null is returned as null.
     */
    private static String escapeHtml(String s)
    {
        if(s == null){
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
