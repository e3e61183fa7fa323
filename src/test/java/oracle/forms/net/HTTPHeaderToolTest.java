/*
 * Checks HTTPHeaderTool, which builds the POST header for each request and parses each response
 * header, carrying state between the two. The session id and cookies from a response show up in
 * the next request, and the request path changes once a response is parsed. With a URL and no
 * proxy the request line holds only the path; with a proxy, or with no URL, it holds the absolute
 * URL.
 */
package oracle.forms.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

public class HTTPHeaderToolTest
{
  /**
   * Two Set-Cookie lines name JSESSIONID. The later value must replace the earlier one, and it is
   * sent back ahead of x=1.
   */
  static final String RESPONSE = "HTTP/1.1 200 OK\r\nContent-Length: 12\r\nSessid: 7\r\n"
      + "Set-Cookie: JSESSIONID=abc; Path=/\r\nSet-Cookie: x=1\r\nSet-Cookie: JSESSIONID=def\r\n"
      + "Connection: close\r\n\r\nBODY";

  @Test
  public void requestHeaderForTheServlet() throws Exception
  {
    URL aURL = new URL("http://web:8080/listener/perf");
    // Before any response the session id is -1. Without a proxy there are no keep-alive lines.
    assertEquals("POST /listener/perf HTTP/1.1\r\nHost: web:8080\r\nContent-type: text/html\r\n"
                 + "Content-length: 5\r\nSessid: -1\r\n\r\n",
                 new HTTPHeaderTool(null, 0, "rt", 9000, aURL).makeRequestHeader(5, false));
    String aProxied = new HTTPHeaderTool("proxy", 3128, "rt", 9000, aURL).makeRequestHeader(5, false);
    assertTrue(aProxied, aProxied.startsWith("POST http://web:8080/listener/perf HTTP/1.1\r\n"));
    assertTrue(aProxied, aProxied.endsWith("Proxy-Connection: Keep-Alive\r\nConnection: Keep-Alive\r\n\r\n"));
    // A closing request carries Connection: close and IFSession: close in place of the keep-alive
    // lines.
    String aClose = new HTTPHeaderTool("proxy", 3128, "rt", 9000, aURL).makeRequestHeader(0, true);
    assertTrue(aClose, aClose.endsWith("Content-length: 0\r\nSessid: -1\r\nConnection: close\r\nIFSession: close\r\n\r\n"));
  }

  @Test
  public void responseParsedAndCookiesSentBack() throws Exception
  {
    HTTPHeaderTool aTool = new HTTPHeaderTool(null, 0, "rt", 9001, null);
    assertTrue(aTool.makeRequestHeader(1, false).startsWith("POST http://rt:9001/webforms/1/0/ HTTP/1.1\r\nHost: rt:9001\r\n"));
    InputStream aIn = new ByteArrayInputStream(RESPONSE.getBytes("ISO-8859-1"));
    // A positive result leaves the stream at the body. Connection: close in the response sets
    // getConnectionClosed.
    assertTrue(aTool.parseResponseHeader(aIn) > 0);
    assertEquals(200, aTool.getStatus());
    assertEquals(12, aTool.getContentLength());
    assertEquals(7, aTool.getSessionId());
    assertTrue(aTool.getConnectionClosed());
    assertFalse(aTool.isHTTP1dot0());
    assertEquals("BODY", new String(aIn.readAllBytes(), "ISO-8859-1"));
    String aNext = aTool.makeRequestHeader(3, false);
    // After one response the second path segment goes from 0 to 8, and the cookies follow the
    // session id.
    assertTrue(aNext, aNext.startsWith("POST http://rt:9001/webforms/1/8/ HTTP/1.1\r\n"));
    assertTrue(aNext, aNext.contains("Sessid: 7\r\nCookie: JSESSIONID=def; x=1\r\n\r\n"));
    // A header with no blank line ending it gives -1.
    assertEquals(-1, aTool.parseResponseHeader(new ByteArrayInputStream("HTTP/1.0 200 OK\r\n".getBytes())));
  }
}
