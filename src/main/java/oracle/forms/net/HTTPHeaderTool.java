package oracle.forms.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to handle the details of composing and parsing
 * the header data (both beginning and ending) in a HTTP
 * message.
 */

public class HTTPHeaderTool
{

  // Start pieces that make up a HTTP header
  protected static final String CONTENT_PREFIX = "CONTENT-LENGTH: ";
  protected static final String SESSION_PREFIX = "SESSID: ";
  protected static final String STATUS_PREFIX = "HTTP/1.";
  protected static final String CONN_CLOSE = "CONNECTION: CLOSE";
  public static final int GOOD_STATUS = 200;

  protected static final String COLON = ":";
  protected static final String SPACE = " ";
  protected static final String SLASH = "/";

  protected static final String POST = "POST";
  protected static final String HTTP_PREFIX = "http://";
  protected static final String FORMS_PATH = "/webforms"; // default if no serverURL arg
  protected static final String HTTP_11 = "HTTP/1.1";
  protected static final String HOST_STR = "Host: ";
  protected static final String PROXY_CONNECTION_KEEPALIVE = "Proxy-Connection: Keep-Alive";
  protected static final String CONNECTION_KEEPALIVE = "Connection: Keep-Alive";
  public static final String CONTENT_TYPE_TEXT = "Content-type: text/html";
  public static final String CONTENT_TYPE_OCTET_STREAM = "Content-type: application/octet-stream";

  public static final String IXH_HTTP_CONNECTION_CLOSE = "Connection: close\r\n";
  public static final String IXH_HTTP_CONTENT_LENGTH = "Content-length: ";
  public static final String IXH_HTTP_CRLF = "\r\n";
  public static final String IXH_HTTP_SESSION_ID = "Sessid: ";
  public static final String CR_LF = "\r\n";
  public static final String IFSESSION_HEADER_NAME = "IFSession";
  public static final String IFSESSION_CLOSE = "close";

  private int mContentLength;
  private int mHttpStatus;
  private int mSessionId = -1;
  private String mHttpVersion;
  private String mHttpStatusMessage;
  private boolean mConnectionClosed;
  private Vector mCookies = new Vector(5, 5);

  // Used for composing headers
  private boolean mUseProxy = false;
  private boolean mUseListenerServlet = false;
  private String mHeaderURL = null;
  private String mHeaderHostLine = null;
  private int mHeaderUniqueId = 1;

  /**
   * Constructor useful for just parsing headers
   */
  public HTTPHeaderTool()
  {
  }

  /**
   * Constructor useful for parsing and composing
   * @param proxyHost
   * @param proxyPort
   * @param serverHost
   * @param serverPort
   * @param serverURL
   */
  public HTTPHeaderTool(String proxyHost, int proxyPort, String serverHost, int serverPort, URL serverURL)
  {

    String connectToHost;
    int connectToPort;


    // Going to the web listener servlet or directly to the server?
    if (serverURL == null)
    {
      // Going directly to the server
      connectToHost = serverHost;
      connectToPort = serverPort;
      mUseListenerServlet = false;
    }
    else
    {
      // Going to the listener servlet
      connectToHost = serverURL.getHost();
      connectToPort = serverURL.getPort();
      if (connectToPort == -1)
        connectToPort = 80;
      mUseListenerServlet = true;
    }

    // Get the URL to go on the HTTP Header line, if any
    if (serverURL == null)
    {

      mHeaderURL = HTTP_PREFIX + connectToHost + COLON + connectToPort +
          FORMS_PATH;
    }
    else
    {

      if (proxyHost == null)
      {

        // Composing URL absolute path request
        mHeaderURL = serverURL.getFile();

      }
      else
      {

        // Composing URL absolute URI request
        mHeaderURL = serverURL.toString();
      }
    }

    // Generate the HTTP HOST line
    mHeaderHostLine = HOST_STR + connectToHost + COLON + connectToPort + CR_LF;

    if (proxyHost != null)
      mUseProxy = true;
  }

  /**
   * @return - boolean to indicate if the connection was closed
   */
  public boolean getConnectionClosed()
  {
    return mConnectionClosed;
  }

  /**
   * @return  - int content length of the HTTP header.
   */
  public int getContentLength()
  {
    return mContentLength;
  }

  /**
   * @return - String containing HTTP status
   */
  public String getHttpStatusMessage()
  {
    return mHttpStatusMessage;
  }

  /**
   * @return - version of the HTTP
   */
  public String getHttpVersion()
  {
    return mHttpVersion;
  }

  /**
   * Returns the session id.
   * @return - int
   */
  public int getSessionId()
  {
    return mSessionId;
  }

  /**
   * Get the status of the HTTP connection.
   * @return - HTTP status;  GOOD_STATUS (200) means no error.
   */
  public int getStatus()
  {
    return mHttpStatus;
  }

  /**
   * Determines if HTTP/1.0
   * @return   - boolean
   */
  public boolean isHTTP1dot0()
  {
    return (mHttpVersion.equals("1.0"));
  }


  /**
   * makeRequestHeader
   * @param      contentLength
   * @param      closeConnection
   * @exception  IOException
   * @return     - String
   */
  public String makeRequestHeader(int contentLength, boolean closeConnection) throws IOException
  {
    if (mHeaderURL == null || mHeaderHostLine == null) throw new IOException("HTTPHeaderTool Internal Error: this instance cannot generate headers");

    String header = POST + SPACE + mHeaderURL;

    if (!mUseListenerServlet)
    {
      // Need to build the /<PP_VALUE>/<SESSION_ID>/ portion of the URL
      header += SLASH + mHeaderUniqueId + SLASH + (mSessionId + 1) + SLASH;
    }

    header += SPACE + HTTP_11 + CR_LF;

    header += mHeaderHostLine;

    header += CONTENT_TYPE_TEXT + CR_LF;

    header += (IXH_HTTP_CONTENT_LENGTH + contentLength + CR_LF);
    header += (IXH_HTTP_SESSION_ID + mSessionId + CR_LF);

    String cookie = HTTPCookie.makeCookieHeader(mCookies);
    if (cookie != null)
      header += cookie;

    if (closeConnection)
    {
      header += IXH_HTTP_CONNECTION_CLOSE;
      header += (IFSESSION_HEADER_NAME + COLON + SPACE + IFSESSION_CLOSE + CR_LF);
    }
    else if (mUseProxy)
    {
      header += (PROXY_CONNECTION_KEEPALIVE + CR_LF);
      header += (CONNECTION_KEEPALIVE + CR_LF);
    }

    header += CR_LF;

    return header;
  } // makeRequestHeader

  /**
   * Parse an HTTP response header.  Extract any cookies and set the
   * member variables which can then be checked (Content-Length, status,
   * or sessionId).
   * Returns the number of characters read from the stream,
   * or -1 if the stream ended.
   * @param  is - InputStream
   * @return - int
   * @exception IOException
   * @see    HTTPCookie
   */
  public int parseResponseHeader(InputStream is) throws IOException
  {
    String strLine = "";
    int bytesRead = 0;

    mSessionId = -1;
    mContentLength = -1;
    mHttpStatus = 0;
    mHttpVersion = null;
    mConnectionClosed = false;


    // Create DataInputStream for reading
    DataInputStream in = new DataInputStream(is);

    while ((strLine.length() != 0) || (mHttpStatus < 200))
    {
      strLine = in.readLine();
      if (strLine == null)
        return -1;
      bytesRead += strLine.length();
      String tmpLine = strLine.toUpperCase();
      if (tmpLine.startsWith(STATUS_PREFIX))
      {

        // Http status
        StringTokenizer tokenLine = new StringTokenizer(strLine, SPACE + SLASH);
        tokenLine.nextToken();
        mHttpVersion = tokenLine.nextToken();
        mHttpStatus = Integer.parseInt(tokenLine.nextToken());
        mHttpStatusMessage = strLine;
        if ((mHttpStatus >= 100) && (mHttpStatus < 200))
        {
        }
      }
      else if (tmpLine.startsWith(CONN_CLOSE))
      {
        mConnectionClosed = true;
      }
      else if (tmpLine.startsWith(CONTENT_PREFIX))
      {
        mContentLength = Integer.parseInt(strLine.substring(CONTENT_PREFIX.length()));
      }
      else if (tmpLine.startsWith(SESSION_PREFIX))
      {
        try
        {
          mSessionId = Integer.parseInt(strLine.substring(SESSION_PREFIX.length()));
        }
        catch (NumberFormatException nfe)
        {
        }
      }
      else if (tmpLine.startsWith("SET-COOKIE:"))
      {
        HTTPCookie.parseSetCookie(strLine, mCookies);
      }
    } // Read the lines
    return bytesRead;
  } // parseResponseHeader

  // TESTING & DEBUG

  public void printParsedHeaderInfo()
  {
    System.out.println("Parsed header info:\n" +
                       "  HttpStatus=" + mHttpStatus + ",\n" +
                       "  HttpVersion=" + mHttpVersion + ",\n" +
                       "  contentLengh=" + mContentLength + ",\n" +
                       "  sessionId=" + mSessionId + ",\n" +
                       "  connectionClosed=" + mConnectionClosed + ",\n");

    System.out.println("Cookies:");
    HTTPCookie httpCookie=null;
    for (Enumeration ee = mCookies.elements(); ee.hasMoreElements(); ) {
        httpCookie = (HTTPCookie)ee.nextElement();
        System.out.println( httpCookie.toString() );
    }
  } //printParsedHeaderInfo
};
