package oracle.forms.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * <code>HTTPStream</code> over TLS; through a proxy, over a CONNECT tunnel.
 */
public class HTTPSStream extends HTTPStream {

  public HTTPSStream(String connect_host, int server_port,
		     HTTPInputStream his,
		     String webentry_host,
		     int webentry_port, URL url,
		     int ct) {
    super(connect_host, server_port, his, webentry_host, webentry_port, url, ct, false);
  }

  protected Socket openSocket(String host, int port) throws IOException {
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    if (host.equals(mServerHost) && port == mServerPort) {
      return factory.createSocket(host, port);
    }
    Socket socket = new Socket(host, port);
    try {
      socket.getOutputStream().write(("CONNECT " + mServerHost + ":" + mServerPort +
				      " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
      InputStream in = socket.getInputStream();
      String status = readLine(in);
      while (readLine(in).length() > 0) {
      }
      String[] words = status.split(" ");
      if (words.length < 2 || !words[1].startsWith("2")) {
	throw new IOException("Proxy refused CONNECT: " + status);
      }
      return factory.createSocket(socket, mServerHost, mServerPort, true);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  /* one line of the proxy's answer, read byte by byte so that no TLS byte is taken */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c == -1) {
	throw new EOFException("Proxy closed the connection");
      }
      if (c != '\r') {
	line.append((char) c);
      }
    }
    return line.toString();
  }
}
