package oracle.forms.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * <code>HTTPStream</code> over TLS; through a proxy, over a CONNECT tunnel.
 */
public class HTTPSStream extends HTTPStream {

  public HTTPSStream(String connect_host, int connect_port,
		     HTTPInputStream his,
		     String webentry_host,
		     int webentry_port, URL url,
		     int ct) {
    super(connect_host, connect_port, his, webentry_host, webentry_port, url, ct, false);
  }

  protected Socket openSocket(String host, int port) throws IOException {
    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    if (host.equals(mServerHost) && port == mServerPort) {
      return factory.createSocket(host, port);
    }
    // through a proxy: a CONNECT tunnel to the server, then TLS over it
    Socket socket = new Socket(host, port);
    try {
      socket.getOutputStream().write(("CONNECT " + mServerHost + ":" + mServerPort +
				      " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
      // read byte by byte (as HTTPHeaderTool reads its headers), so no TLS byte is taken
      DataInputStream in = new DataInputStream(socket.getInputStream());
      String status = String.valueOf(in.readLine());
      for (String line = status; line != null && line.length() > 0; line = in.readLine()) {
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
}
