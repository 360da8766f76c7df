package com.solrator.toolkit.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

final class HttpConnection2 extends HttpServer implements HttpConstants, Runnable {


	// Instance variables

	// thread identifier
	String threadName;

	// request/response buffer
	byte[] buffer;

	// request line
	String requestLine;

	// socket variable ( used to communicate with client)
	private Socket socket;

	// AttributeRequestHandler handles "?attribute=" requests.
	private AttributeRequestHandler attributeHandler = null;

	// FileRequestHandler enables file request.
	private FileRequestHandler proxyHandler = null;

	// constructor
	HttpConnection2(String name) {
		threadName = name;
		buffer = new byte[BUFFER_SIZE];
		socket = null;
		attributeHandler = new AttributeRequestHandler(this);
		// The file handler exists only when a root folder is configured.
		if(rootFolder != null) {
			proxyHandler = new FileRequestHandler(this);
		}
	}


	// Property GETter
	Socket getSocket() {
		return socket;
	}

	// Property SETter: set the socket and wake up the waiting thread
	synchronized void setSocket(Socket socket) {
		this.socket = socket;
		notify();
	}

	// Thread run method

	// connection handler is waiting for thread, which will handle the client request
	public synchronized void run() {
		while (true) {
			if (socket == null) {
				try {
					wait();
				}

				catch (InterruptedException e) { // just in case
					continue;
				}
			}

			// still no socket after waking up: stop this handler
			if (socket == null) {
				if (threadTrace > 0)
					log("Stopped client " + threadName);
				return;
			}

			try {
				handleConnection();
			} catch (Exception e) {
			}

			// Clearing the socket lets the next loop wait for the next client.
			socket = null;

			synchronized (handlers) {
				// The handler returns to the pool only while the pool holds fewer than
				// initialHandlers; otherwise its thread ends.
				if (handlers.size() < initialHandlers) {
					handlers.addElement(this);
					if (threadTrace > 2)
						log("Thread \"" + threadName +
							"\" will wait.  " +
						    "(Threads waiting:" + handlers.size() + ")");
				} else {
					if (threadTrace > 1)
						log("Thread \"" + threadName +
							"\" is terminated.  " +
							"(Threads waiting:" + handlers.size() + ")");
					return;
				}
			}
		}
	}

	// handleConnection method of HttpConnection will:
	//	- Handle client connection and read the socket line by line
	//	- Output for browsing in case of well formed HTTP requests
	private void handleConnection() throws IOException {
		InputStream in = null;
		PrintStream out = null;
		try {
			in = new BufferedInputStream(socket.getInputStream());
			out = new PrintStream(socket.getOutputStream());
		} catch (EOFException e) {
			log("Client closed the connection from "+
						socket.getInetAddress().getHostAddress()+
			   			" at \""+new Date()+"\" - "+e.toString());
			socket.close();
			return;
		} catch (SSLException e) {
			log("Failure while handling request from "+
						socket.getInetAddress().getHostAddress()+
			   			" at \""+new Date()+"\" - "+e.toString());
			socket.close();
			return;
		}

		if (sslTrace > 0)
			if (socket instanceof SSLSocket)
				log(((SSLSocket) socket).getSession().
					    		getCipherSuite());

		// Set before any read, so a stalled client makes read throw and the connection is closed
		// below.
		socket.setSoTimeout(socketTimeout);
		socket.setTcpNoDelay(true);

		Thread.yield();

		try {
			int[] params = readRequestBytes(in);

			int newline = params[0];
			int index = params[1];

			// newline == -1 means the request is too long (didn't find EOL)
			// out the headers and close the connection.
			if (newline == -1) {
				writeRequestTooLong(out);
				out.flush();
				in.close();
				out.close();
				socket.close();
				return;
			}

			String resource = parseRequest(params, out);

			// parseRequest has already written the error response.
			if (resource == null) {
				in.close();
				out.close();
				socket.close();
				return;
			}

			// Both the bare and the slash-prefixed query forms go to the attribute handler.
			if (resource.startsWith("?attribute=") || 
				resource.startsWith("/?attribute=")) {
				if (attributeHandler != null) {
					attributeHandler.handle(resource, out, requestLine);
				}
			} else {
				// Without a root folder there is no file handler, and the connection is just
				// closed.
				if (proxyHandler != null) {
					proxyHandler.handle(resource, out, requestLine);
				}
			}
			in.close();
			out.close();
			socket.close();

		} catch (Exception e) {
			// Any failure still flushes whatever was written and closes the socket.
			out.flush();
			in.close();
			out.close();
			socket.close();
		}

	}

	// READ BYTES METHOD
	// Reads the bytes available from the stream and returns both the pointer to the
	// carriage return + linefeed, and the pointer to the length of the bytes read in.
	private int[] readRequestBytes(InputStream in) throws IOException {

		// Initialize the buffer array.
		for (int i=0; i<BUFFER_SIZE; i++) {
			buffer[i] = 0;
		}

		int r = -1;
		int linefeed = -1;
		int index = 0;

		while (index < BUFFER_SIZE) {
			r = in.read(buffer, index, BUFFER_SIZE-index);

			if (r==-1) {
				return new int[] {linefeed, index};
			} else {
				r += index;

				// We MUST go to the next available "carriage return" hex 13
				// or linefeed
				for (linefeed = index; linefeed < r; linefeed++) {
					if ( (buffer[linefeed] == 10) || (buffer[linefeed] == 13) ) {
						break;
					}
				}
				index = r;

				// stop reading once the end of the line is found
				if (linefeed < index) {
					break;
				}
			}
		}
		Thread.yield();

		// No CR or LF within the first 4096 bytes; the caller answers 414.
		if (linefeed >= index) {
			linefeed = -1;
		}
		return new int[] {linefeed, index};
	}

	// PARSE REQUEST METHOD
	// Returns resource data.
	private String parseRequest(int[] params, PrintStream out)
	throws IOException {

			int newline = params[0];
			int index = params[1];

			// If there's no GET request it means:
			// * Client sent something else
			// * It was not HTTP, e.g. HTTPS handshaking
			if ((buffer[0] != 71) || (buffer[1] != 69) // != ('GE')
				|| (buffer[2] != 84) || (buffer[3] != 32)) { // != ('T ')
				if (messageTrace > 0) {
					log("--Received garbled request from "+
						socket.getInetAddress().getHostAddress()+
						" at \""+new Date());
				}
				out.print("HTTP/1.0 405 unsupported method type: ");
				// Echoes the first five bytes the client sent.
				out.write(buffer, 0, 5);
				out.write(CRLF);
				out.flush();
				return null;
			}

			if (messageTrace > 2) {
				log("--Request from "+
						socket.getInetAddress().getHostAddress()+
			   			" at \""+new Date()+"\"\n"+
			   			new String(buffer,0,index)+
						"--End of request");
			}

			Thread.yield();

			// Finds the protocol
			// search backwards for the last occurrence
			// of "HTTP/1." in the request line
			// "Request-Line = Method SP Request-URI SP HTTP-Version CRLF"
			String requestLine =
				new String(buffer, 0, newline, "UTF-8");
			int httpVersionIndex = requestLine.lastIndexOf("HTTP/1.");

			if (httpVersionIndex == -1) {
				writeRequestTooLong(out);
				out.flush();
				return null;
			}
			Thread.yield();

			// skip the method, and trim any leading+trailing spaces
			String resource = requestLine.substring(4,
				httpVersionIndex).trim();
			// The field keeps the method and URI without the version, for example "GET
			// /?attribute=cn". The local variable above shadows this field.
			this.requestLine = new String(buffer, 0, httpVersionIndex,
				"UTF-8").trim();

			try {
				// decode the URL-encoded query string, if any
				return urlDecode(resource);
			} catch (Exception e) {
				out.print("HTTP/1.0 405 bad request attributes ");
				writeHeaders(out);
				out.write(CRLF);
				out.flush();
				return null;
			}
	}

	private String urlDecode(String resource) throws IllegalArgumentException {
		if (resource == null) {
			throw new IllegalArgumentException("Requested resource String is null");
		}
		StringBuffer buffer = new StringBuffer();
		try {
			for (int i = 0; i < resource.length(); i++) {
				char c = resource.charAt(i);
				switch (c) {
					// '+' stands for a space only in the query; in the path it is the character itself.
					case '+': buffer.append(resource.lastIndexOf('?', i) < 0 ? '+' : ' ');
							  break;
					case '%': {
						// A run of "%XX" escapes is read as bytes and decoded as UTF-8, for example "%41"
						// gives 'A'. A truncated escape such as "%4" throws, and the exception is
						// rethrown as IllegalArgumentException.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						do {
							bytes.write(Integer.parseInt(
								resource.substring(i+1, i+3), 16));
							i+=3;
						} while (i < resource.length() && resource.charAt(i) == '%');
						i--;
						buffer.append(new String(bytes.toByteArray(), "UTF-8"));
						break;
					}
					default:
						buffer.append(c);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString());
		}
		return buffer.toString();
	}

	// WRITE HEADERS METHOD
	void writeHeaders(PrintStream out) throws IOException {
		out.write(CRLF);
		out.print(SERVER_NAME);
		out.write(CRLF);
		out.print("Date: "+dateFormat.format(new Date()));
		out.write(CRLF);
	}

	private void writeRequestTooLong(PrintStream out)
	throws IOException {
		out.print("HTTP/1.0 414  -- the request is too long: \""+new String(buffer)+"\"");
		writeHeaders(out);
		out.write(CRLF);
	}

	// Static variables **************

	// server name
	private static final String SERVER_NAME = "Server: LDAP proxy /1.0";


	// setting up date format
	private static SimpleDateFormat dateFormat =
				 new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
	static {
		// The Date header is written in GMT.
		dateFormat.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
	}

	// amount of data read in
	private static final int BUFFER_SIZE = 4096;

	// STRINGS
	// Notice that termination of the line is NOT \n, but rather
	// carriage return + linefeed defined below
	static final byte[] CRLF = new byte[] { 13, 10 };
}
