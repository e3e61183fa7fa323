package oracle.forms.net;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * <code>HTTPStream</code> over TLS.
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
    return SSLSocketFactory.getDefault().createSocket(host, port);
  }
}
