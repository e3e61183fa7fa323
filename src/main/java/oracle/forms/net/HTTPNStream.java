package oracle.forms.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Vector;

import oracle.forms.perf.Perf;

/**
 * <code>HTTPNStream</code> is <code>HTTPStream</code> for native HTTP connection.
 * These connections are made using <code>java.net.URL</code> rather than <code>java.net.Socket</code>.
 * 
 */
public class HTTPNStream extends OutputStream {

  protected static final String SESSION_PREFIX = "SESSID";
  protected static final String LISTENER_SERVLET = "oracle.forms.servlet.ListenerServlet";

  private static final int IXNC_BUFSIZE = 6000;



  private byte[] mBuf;
  private int mLength;
	
  private EncryptedOutputStream mEout;
  private EncryptedInputStream mEin;
	
  private DataInputStream mDis;
  private HTTPInputStream mHis;
	
  private int mI;
  private int mJ;
  private boolean mConnectionClosed;
  private boolean mSetClose = false;
  private boolean mUsingListenerServlet = false;
  private boolean mDoCookies = false;
	
  private int mConnectionType;
  private int mSessionId;
  private String mSessIdStr;

  private byte[] mEncryptKey;
  private boolean mEncryptKeySet;
  private boolean mKeySetBefore;

  private int[] mInSeedBuffer;
  private int[] mOutSeedBuffer;
  private int[] mInIndexBuffer;
  private int[] mOutIndexBuffer;

  private static int sUnique = 0;
  private URLConnection mURLConn = null;
  private URL mURL;

  private String mUrlString;
  private Perf mPerf = null;
  private int mConnectCnt = 0;

  private Vector mCookies = new Vector(2, 1);

  /**
   * A new <code>HTTPNStream</code> is created to act as an <code>OutputStream</code>.  
   * Data written to it is encrypted, if requested, and POST-ed to a URL (in the case of Forms Dispatcher mode)
   * or to the <code>ListenerServlet</code> for restart/redirect (in the case of Listener Servlet mode).  
   * The returned data is decrypted, if necessary, and fed to the reader through the associated <code>HTTPInputStream</code>
   * 
   * @param  his   the associated <code>HTTPInputStream</code>.
   * @param  connect_host  the dispatcher host name to use in creating a new connection.
   * @param  server_port  the dispatcher port to use in creating a new connection.
   * @param  url  URL to use in creating a new connection.
   * @param  ct  connection type.
   * @param  cookiesEnabled  <code>true</code> if cookies are enabled, <code>false</code> otherwise.
   */

  public HTTPNStream(HTTPInputStream his, String connect_host, int server_port, URL url, int ct, boolean cookiesEnabled) 
                         throws MalformedURLException, IOException {
    String proto = "http";
		
    sUnique++;
    mConnectionClosed = true;
    mBuf = new byte[IXNC_BUFSIZE];
    mLength = 0;
    mHis = his;
    mConnectionType = ct;

    mDoCookies = cookiesEnabled;

    mEncryptKey = null;
    mInSeedBuffer = null;
    mOutSeedBuffer = null;
    mInIndexBuffer = null;
    mOutIndexBuffer = null;
    mEncryptKeySet = false;
    mKeySetBefore = false;

    if (mConnectionType  == 3) {
      System.out.println("connectMode=HTTP, native.");
      proto = "http";
      mSessionId = -1;
    } else if (mConnectionType == 4) {
      System.out.println("connectMode=HTTPS, native.");
      proto = "https";
      mSessionId = 0;
    }

    mSessIdStr = Integer.toString(mSessionId);

    if (url == null) {
      mUsingListenerServlet = false;
      mUrlString = new StringBuffer(proto).append("://").append(connect_host).append(":")
                                          .append(server_port).append("/webforms/")
                                          .append(sUnique).append("/").append(mSessionId + 1)
	                              	  .toString();
      mURL = new URL(mUrlString);
    } else {
      // URL was provided, so caller wants Listener Servlet mode
      mUsingListenerServlet = true;
      mURL = url;	

      try {
	getRewrittenURL();
        mDoCookies = false;
      } catch (IOException ioe) {
	throw ioe;
      } catch (Exception e) { }
    }	
  }
	
  /**
   * Sends the close-connection to the remote peer.
   * <P>
   * Only applicable to Listener Servlet mode.
   */

  public synchronized void close() throws IOException {
    if (mConnectionClosed) {
      if (mUsingListenerServlet) {
	try {
	  mSetClose = true;
	  connect();
	  doPost(0, true);
	  getResponse();
	} catch (IOException ioe) { }
      }
    }
    mHis.notifyClose();
  }
	
  /**
   * Creates new <code>URLConnection</code>, I/O streams and sets request properties.
   * 
   */

  public void connect() throws IOException {
    try {
      // Open new URLConnection
      mURLConn = mURL.openConnection();
      mURLConn.setDoOutput(true);
      mURLConn.setAllowUserInteraction(true);
      mURLConn.setUseCaches(false);
      
      // Set request properties
      mURLConn.setRequestProperty("Sessid", mSessIdStr);
      if (mSetClose) {
	  mURLConn.setRequestProperty("ifSession", "close");
      }
      if ( mDoCookies ) 
	putCookies();

      if ( mEncryptKeySet ) {
        // Set the encryption key and IV seeds for previous stream
	// counterparts, if they exist.

	if ( mKeySetBefore ) {
	  mInSeedBuffer = mEin.getSeedBuffer();
	  mOutSeedBuffer = mEout.getSeedBuffer();
	  mInIndexBuffer= mEin.getIndexVars();
	  mOutIndexBuffer= mEout.getIndexVars();
	}
	
	// Set the output/input streams
      
	OutputStream os = mURLConn.getOutputStream();
	mEout = new EncryptedOutputStream(os, false);
	
	if ( mKeySetBefore ) {
	  mEout.setSeedBuffer(mOutSeedBuffer);
	  mEout.setIndexVars(mOutIndexBuffer);
	} else {
	  mEout.setEncryptKey(mEncryptKey);
	}
      } else {
	OutputStream os = mURLConn.getOutputStream();
	mEout = new EncryptedOutputStream(os, false);
      }
      mConnectionClosed = false;
    } catch (IOException ioex) {
      throw ioex;
    }

    mConnectCnt++;
  }
	
  /**
   * Sends POST request for a buffer of data and reads <code>InputStream</code> from <code>URLConnection</code>.
   * 
   * <P>
   * Sets encryption keys for <code>EncryptedInputStream</code>.
   * 
   * @param  len  the amount of data to POST from the buffer.
   * @param  nullPost  <code>true</code> if it's a null post, whose content will be ignored.
   */

  protected void doPost(int len, boolean nullPost) throws IOException {
    mEout.write(mBuf, 0, len);
    if (nullPost)
      mEout.eflush(HTTPStream.NULLPOST_STR.length());
    else
      mEout.flush();

    InputStream is = mURLConn.getInputStream();
    mEin = new EncryptedInputStream(is, false);
    
    if ( mEncryptKeySet ) {
      if ( mKeySetBefore ) {
        mEin.setSeedBuffer(mInSeedBuffer);
	mEin.setIndexVars(mInIndexBuffer);
	} else {
          mEin.setEncryptKey(mEncryptKey);
	  mKeySetBefore = true;
	}
      }
    mLength = 0;
  }
  
  /**
   * Flushes data from the output stream.
   * <p>
   * A content-length header is included in the POST request.
   */
  
  public synchronized void flush() throws IOException {
    int len, len2;
    boolean nullPost;
    
    len = mLength;		// Length of data to send
    nullPost = false;
 
    if (mLength <= 0) return;
 
    try {
      while (true) {
	if (mConnectionClosed) {
	  connect();
	}
	
	// Send data and get response
	
	doPost(len, nullPost);
	len2 = getResponse();

	if (len2 > 0) {		// Got a response
	  if (len2 == IXNC_BUFSIZE) {

	    // If response length equals max buflen, that means
	    // the server sent a NULLPOST request.  We get this data
	    // and make a null post
	    
	    len = HTTPStream.NULLPOST_STR.length();
	    mLength = len;
	    nullPost = true;
	    System.arraycopy(HTTPStream.NULLPOST_STR.getBytes(), 0, mBuf, 0, len);
	  } else { // Had a valid response
	    break;
	  }
	} else { // Error with reponse
	  throw new IOException();
	}
      }
    } catch (IOException e) {
      mHis.filldata(mBuf, 0);
      throw e;
    }
  }
	
  /**
   * Unused by this class.
   * @return <code>0</code>.
   */

  public int getBytesCount() {
    return 0;
  }
	
  /**
   * Unused by this class.
   * @return <code>0</code>.
   */

  public int getBytesReceivedCount() {
    return 0;
  }
	
  /**
   * Unused by this class.
   * @return <code>0</code>.
   */

  public int getBytesSentCount() {
    return 0;
  }

  /**
   * Gets current cookies from last HTTP response header, if they were specified.
   */

  private void getCookies() {
    String key;
    String value;
    for (int hdrNum = 1; ; hdrNum++) {
      if ( ( key = mURLConn.getHeaderFieldKey(hdrNum) ) == null )
	break;
      
      if ( key.equalsIgnoreCase( "SET-COOKIE" ) )  {
        value = mURLConn.getHeaderField(hdrNum);
        if ( value != null ) {
	  HTTPCookie.parseSetCookieValue(value, mCookies);
        }
      }
    }
  }

  /**
   * Parses the HTTP reponse code, session ID and reads the response data from the input stream.
   * 
   * @return  content-length: <code>-1</code> is returned for error; otherwise the amount of data in the buffer.
   */

  protected int getResponse() throws IOException {
    int fileLength;	// Content length of response
    int off = 0;
    int rc;
    String value;
	
    if (mSessionId == -1) {
	// When using HTTP native, we don't know the session id until this point
        value = mURLConn.getHeaderField(SESSION_PREFIX);
        if (value != null) {
	  mSessIdStr = value;
          mSessionId = Integer.parseInt(mSessIdStr);
        }
    }

    if ( mDoCookies ) {
      getCookies();
    }
    
    fileLength = mURLConn.getContentLength();
		
    if (fileLength > 0) { // Some response data
      // Grow the buffer if the response is larger than it
      if (fileLength > mBuf.length) {
	mBuf = new byte[fileLength];
      }
      int nbytes = fileLength;
			
      while (nbytes > 0) {
	// Read response and put it in tmp buffer
	rc = mEin.read(mBuf, off, nbytes);
	if (rc <= 0) {
	  mConnectionClosed = true;
	  break;
	}
	nbytes -= rc;
	off += rc;
      }
    }

    if (mEin != null) {
      mEin.close();
    }
    mConnectionClosed = true;
    if (fileLength == HTTPStream.NULLRESP_STR.length() && (new String(mBuf, 0, fileLength).equalsIgnoreCase(HTTPStream.NULLRESP_STR))) {
	return(fileLength);
    }

    if (fileLength > 0) {
      // Send non-empty reponse data to the rcv pipe
      mHis.filldata(mBuf, off);
    }
    return(fileLength);
  }
	

  /**
   * For Listener Servlet mode: modifies stored URL.  Passes parameters for retrieving rewritten URL from server.
   */

  private void getRewrittenURL() throws IOException, Exception {
    String urlStr;

    // Set request properties
    urlStr = mURL.toString() + "?ifcmd=getsessionurl";

    String hostName = null;
    String ipAddress = null;
    try { 
      InetAddress myHost = InetAddress.getLocalHost();
      hostName = myHost.getHostName();
      ipAddress = myHost.getHostAddress();
    } catch (UnknownHostException uhe) { }

    if (hostName != null) {
      if (!hostName.equalsIgnoreCase("localhost"))
        urlStr = urlStr + "&ifhost=" + hostName + "&ifip=" + ipAddress;
    }

    URL tmpUrl = new URL(urlStr);
    mURLConn = tmpUrl.openConnection();
    mURLConn.setAllowUserInteraction(true);
    mURLConn.setUseCaches(false);

    int contentLen = mURLConn.getContentLength();
    if (contentLen == 0) {
      // null response (recoverable error)
      getCookies();
      throw new Exception("Unable to get rewritten URL");
    } else if (contentLen == -1) {
      // Error getting response (abort connect attempt)
      throw new IOException();
    }

    // Set the output/input streams

    InputStream is = mURLConn.getInputStream();
    byte [] tmpBuf = new byte[contentLen];
    int offset = 0;
    int rc = 0;

    while (contentLen > 0) {
      // Read response and put it in tmpBuf
      rc = is.read(tmpBuf, offset, contentLen);
      if (rc <= 0) {
      	System.out.println("Unable to get rewritten serverURL.  Read returned " + rc);
	is.close();

    	// Error - read must be greater than 0
	throw new IOException("Read returned " + rc);
      }
      contentLen -= rc;
      offset += rc;
    }

    is.close();
    String respUrl = new String(tmpBuf, 0, offset);
    mURL = new URL(mURL, respUrl);
  }

  /**
   * For use in debug only -- prints response headers.
   */

  private void printHeaders( URLConnection uc ) {
    String key;
    String value;
    System.out.println( "Response headers:" );
    for (int i=1; ; i++) {
      key = uc.getHeaderFieldKey(i);
      if ( key == null ) {
	break;
      } 
      value = uc.getHeaderField(i);
      System.out.println("  " + key + ": " + value );
    }
  }
	
  /**
   * Adds cookies to outgoing header.
   */

  private void putCookies( ) {
    if ( mCookies.size() == 0 )
	return;

    String headerValue = HTTPCookie.makeCookieHeaderValue( mCookies );
    mURLConn.setRequestProperty( "Cookie", headerValue );
  }
	
  /**
   * Sets the current encryption key for the <code>EncryptedInputStream</code> and the <code>EncryptedOutputStream</code>
   * 
   * @param  k  the key to set.
   * 
   */

  public void setEncryptKey(byte [] k) {
    mEncryptKey = k;
    mEncryptKeySet = true;
  }

  /**
   * Allows a single byte of data to be written on the buffer.
   * 
   * @param  b  the byte to write.
   */

  public synchronized void write(int b) throws IOException {
    if (mLength >= IXNC_BUFSIZE) {
      /* For written data larger than IXNC_BUFSIZE, 
       * the buffer is flushed and a new buffer is created.
       */
      flush();			/* Flush buffer */
    }
    mBuf[mLength++] = (byte) b; /* Write next byte */
  }

  /**
   * Copies a buffer from the <code>OutputStream</code> into this one.
   * 
   * @param  b  the buffer to copy.
   * @param  off  the offset in this buffer where the copy will begin.
   * @param  len  the number of bytes to copy.
   */

  public synchronized void write(byte [] b, int off, int len) throws IOException {
    if (mLength + len > mBuf.length) {
      /* For written data larger than the buffer, 
       * the buffer is flushed and a new buffer is created.
       */

      flush();
      if (len >= mBuf.length) {
	/* The new buffer is created with room for the previous data, 
	 * plus the previous buffer length, to insure that there is 
	 * room for the data to be written.
	 */
	System.out.println("Possible error, reallocating HTTP buffer");
	mBuf = new byte[mBuf.length + len];
      }
    }
    /* Copy the rest of the data to the buffer  */
    System.arraycopy(b, off, mBuf, mLength, len);
    mLength += len;
  }
}
