// Stand-in for the SM proxy that no test machine has, written from the toolkit's proxy client
// (com.solrator.toolkit.smproxy): the client sends each chunk of its protocol as the body of an HTTP
// POST, wrapped with the service type (SMProxyType.getTypeName() of cmp, ldap or speke), a correlation
// id and the length. The proxy unwraps each POST and forwards the data, by type, on one connection per
// client connection to the CA, the directory or the roaming server; what the service sends back goes
// to the client as HTTP responses, one per chunk. The CA leg speaks the CA's TCP protocol (RFC 2510,
// section 5.2): each POST, one DER PKIMessage, goes as a message request, and the value of each final
// message reply comes back. Plain HTTP only; binds to 127.0.0.1.
package hosts;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SMProxy {

  private static final String CMP = "Entrust-cmp";

  private final Map<String, InetSocketAddress> routes = new ConcurrentHashMap<>();
  private ServerSocket server;

  /**
   * Forwards the data of the given type ("cmp", "ldap" or "speke", or the full type name that
   * SMProxyType.getTypeName() gives) to a service.
   */
  public void route(String type, String host, int port) {
    String name = type.startsWith("Entrust-") ? type : "Entrust-" + type;
    routes.put(name.toLowerCase(), new InetSocketAddress(host, port));
  }

  /** Starts listening on 127.0.0.1 (0 picks a free port). */
  public void start(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          Thread c = new Thread(() -> serve(s), "smproxy-connection");
          c.setDaemon(true);
          c.start();
        } catch (IOException e) {
          // closed
        }
      }
    }, "smproxy");
    t.setDaemon(true);
    t.start();
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** The URL clients are configured with. */
  public String getURL() {
    return "http://127.0.0.1:" + getPort() + "/";
  }

  public void stop() throws IOException {
    server.close();
  }

  private void serve(Socket client) {
    Socket service = null;
    String serviceType = null;
    try (Socket c = client) {
      InputStream in = new BufferedInputStream(c.getInputStream());
      OutputStream out = c.getOutputStream();
      String requestLine;
      while ((requestLine = readLine(in)) != null) {
        if (requestLine.isEmpty()) {
          continue;
        }
        int length = -1;
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
          int colon = line.indexOf(':');
          if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
            length = Integer.parseInt(line.substring(colon + 1).trim());
          }
        }
        if (!requestLine.startsWith("POST ") || length < 0) {
          respond(out, "405 Method Not Allowed", new byte[0]);
          return;
        }
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(in.readNBytes(length)));
        String type = body.readUTF();
        body.readLong(); // the correlation id; each client connection has its own service connection
        byte[] data = new byte[body.readInt()];
        body.readFully(data);

        if (service == null) {
          InetSocketAddress target = routes.get(type.toLowerCase());
          if (target == null) {
            respond(out, "502 Bad Gateway", new byte[0]);
            return;
          }
          service = new Socket(target.getAddress(), target.getPort());
          serviceType = type;
          pump(service, out, c, CMP.equalsIgnoreCase(type));
        } else if (!type.equalsIgnoreCase(serviceType)) {
          respond(out, "400 Bad Request", new byte[0]);
          return;
        }
        if (CMP.equalsIgnoreCase(type)) {
          // RFC 2510 TCP message: length of what follows, type 0 (message request), the message
          ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 5);
          DataOutputStream header = new DataOutputStream(frame);
          header.writeInt(data.length + 1);
          header.writeByte(0);
          header.write(data);
          data = frame.toByteArray();
        }
        OutputStream toService = service.getOutputStream();
        toService.write(data);
        toService.flush();
      }
    } catch (IOException e) {
      // the connection ends
    } finally {
      if (service != null) {
        try {
          service.close();
        } catch (IOException e) {
          // ignored
        }
      }
    }
  }

  /**
   * Sends what the service answers to the client, one response per chunk (per final message reply
   * of the CA), until it closes.
   */
  private void pump(Socket service, OutputStream out, Socket client, boolean cmp) {
    Thread t = new Thread(() -> {
      byte[] buffer = new byte[16384];
      try {
        InputStream from = service.getInputStream();
        if (cmp) {
          DataInputStream frames = new DataInputStream(from);
          while (true) {
            int length = frames.readInt();
            if (length < 1) {
              break;
            }
            int type = frames.readUnsignedByte();
            byte[] value = new byte[length - 1];
            frames.readFully(value);
            if (type != 5) { // not a final message reply: an error message, or a polling answer
              respond(out, "502 Bad Gateway", value);
              break;
            }
            respond(out, "200 OK", value);
          }
        }
        int n;
        while (!cmp && (n = from.read(buffer)) > 0) {
          byte[] chunk = new byte[n];
          System.arraycopy(buffer, 0, chunk, 0, n);
          respond(out, "200 OK", chunk);
        }
      } catch (IOException e) {
        // the service connection ended
      }
      try {
        client.close();
      } catch (IOException e) {
        // ignored
      }
    }, "smproxy-pump");
    t.setDaemon(true);
    t.start();
  }

  private static void respond(OutputStream out, String status, byte[] body) throws IOException {
    synchronized (out) {
      out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/binary\r\nContent-Length: " + body.length
          + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      out.write(body);
      out.flush();
    }
  }

  private static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != '\n') {
      if (b < 0) {
        return line.size() == 0 ? null : line.toString("US-ASCII");
      }
      if (b != '\r') {
        line.write(b);
      }
    }
    return line.toString("US-ASCII");
  }

  /**
   * Starts a proxy: {@code SMProxy <port> <type>=<host>:<port> ...}, for example
   * {@code SMProxy 8088 ldap=127.0.0.1:389 cmp=127.0.0.1:829 speke=127.0.0.1:640}.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: SMProxy <port> <type>=<host>:<port> ...  (type: cmp, ldap, speke)");
      System.exit(2);
    }
    SMProxy proxy = new SMProxy();
    for (int i = 1; i < args.length; i++) {
      String[] typeAndTarget = args[i].split("=", 2);
      int colon = typeAndTarget[1].lastIndexOf(':');
      proxy.route(typeAndTarget[0], typeAndTarget[1].substring(0, colon),
          Integer.parseInt(typeAndTarget[1].substring(colon + 1)));
    }
    proxy.start(Integer.parseInt(args[0]));
    System.out.println("SM proxy on " + proxy.getURL());
    Thread.currentThread().join();
  }
}
