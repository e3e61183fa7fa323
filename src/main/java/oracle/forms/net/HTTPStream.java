package oracle.forms.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

import oracle.forms.perf.Perf;

/**
 * Output stream that sends buffered data as HTTP POST requests over a socket
 * and feeds the responses to the associated <code>HTTPInputStream</code>.
 */
public class HTTPStream extends OutputStream {
  
  public static final int IXNC_BUFSIZE = 6000;
  public static final String NULLPOST_STR = "NULLPOST";
  public static final String NULLRESP_STR = "NULLRESP";
  protected byte[] mOutBuf;
  protected int mOutLength;
  protected byte[] mInBuf;
  
  protected EncryptedOutputStream mEout;
  protected EncryptedInputStream mEin;
  
  protected HTTPInputStream mHis;
  
  protected InputStream mIn;
  
  protected boolean mHTTP1_0mode;
  protected boolean mConnectionEstablished;
  protected boolean mTransportClosed;
  
  protected Socket mSocket;
  protected int mConnectionType;
  protected String mConnectHost;
  protected int mConnectPort;
  protected String mServerHost;
  protected int mServerPort;

  protected int mSessionId;
  protected Perf mPerf = null;

  protected byte[] mEncryptKey;
  protected boolean mEncryptKeySet;

  protected int[] mInSeedBuffer;
  protected int[] mOutSeedBuffer;
  protected int[] mInIndexBuffer;
  protected int[] mOutIndexBuffer;
  protected HTTPHeaderTool mHTTPHeaderTool;
  protected int mHeaderLength;
  protected byte[] mHeaderBuf;
  private int mHeaderBytes = 0;
  private int mConnectCnt = 0;
  
  public HTTPStream(String connect_host, int connect_port,
		    HTTPInputStream his, 
		    String webentry_host, 
		    int webentry_port, URL url,
		    int ct,
		    boolean HTTP_1_0mode) {

    mInBuf = new byte[IXNC_BUFSIZE];
    mOutBuf = new byte[IXNC_BUFSIZE];
    mOutLength = 0;
    mHeaderBuf = new byte[IXNC_BUFSIZE/15];

    mHis = his;
    if (url == null) {
      mServerHost = webentry_host;
      mServerPort = webentry_port;
    } else {
      mServerHost = url.getHost();
      mServerPort = url.getPort();
      if (mServerPort == -1) {
	if (ct == 4) mServerPort = 443;
	else mServerPort = 80;
      }
    }
    
    if (connect_host == null) {
      mConnectHost = mServerHost;
      mConnectPort = mServerPort;
    } else {
      mConnectHost = connect_host;
      mConnectPort = connect_port;
    }

    mConnectionType = ct;
    mHTTP1_0mode = HTTP_1_0mode;
    mTransportClosed = true;
    mConnectionEstablished = false;
    mSessionId = -1;
    mEncryptKey = null;
    mInSeedBuffer = null;
    mOutSeedBuffer = null;
    mInIndexBuffer = null;
    mOutIndexBuffer = null;
    mEncryptKeySet = false;

    mHTTPHeaderTool = new HTTPHeaderTool(connect_host, connect_port, 
					 mServerHost, mServerPort, url);
  }
  
  public void close()  throws IOException {
    if (mConnectionEstablished) {

      if (mTransportClosed || !isSocketOpen()) {
	try {
	  connect();
	} catch (Exception ex) {
	  throw new IOException("Error in connecting to server");
	} finally {
	  mHis.notifyClose();
	}
      }

      String headerString = mHTTPHeaderTool.makeRequestHeader(0, true);

      mHeaderLength = headerString.length();
      if (mHeaderBuf.length < mHeaderLength) {
	mHeaderBuf = new byte[mHeaderLength];
      }
      headerString.getBytes(0, mHeaderLength, mHeaderBuf, 0);

      mEout.write(mHeaderBuf, 0, mHeaderLength);
      mEout.eflush(mHeaderLength);

      if (mSocket != null) {
	mSocket.close();
      }
    }
    mTransportClosed = true;
    mConnectionEstablished = false;
    mHis.notifyClose();
  }
  
  public void connect()  throws IOException  {

    int nRetries = 10;

    for (int iTry = 0; iTry < nRetries; iTry++) {
      try {
	mSocket = openSocket(mConnectHost, mConnectPort);
        if (iTry > 0) {
          System.out.println("HTTPStream.connect(): " +
                             "connected after " + iTry + " failures");
        }
	break;
      } catch (UnknownHostException uhe) {
	throw uhe;
      } catch (IOException ioe) {
	if (iTry >= (nRetries - 1)) { // if it's last try
          System.out.println("ERROR: HTTPStream.connect(), giving up after " +
                             (iTry + 1) + " failures");
          throw ioe;
        }
	try { Thread.sleep(1000); } catch (InterruptedException ie) {
	  Thread.currentThread().interrupt();
	  throw ioe;
	}
      }
    }

    if (mEncryptKeySet) {
      mInSeedBuffer = mEin.getSeedBuffer();
      mOutSeedBuffer = mEout.getSeedBuffer();
      mInIndexBuffer = mEin.getIndexVars();
      mOutIndexBuffer = mEout.getIndexVars();
      mEout = new EncryptedOutputStream(mSocket.getOutputStream(), false);
      mEin = new EncryptedInputStream(mSocket.getInputStream(),
				      false);
      mEin.setSeedBuffer(mInSeedBuffer);
      mEout.setSeedBuffer(mOutSeedBuffer);
      mEin.setIndexVars(mInIndexBuffer);
      mEout.setIndexVars(mOutIndexBuffer);
    }
    else {
      mEout = new EncryptedOutputStream(mSocket.getOutputStream(), false);
      mEin = new EncryptedInputStream(mSocket.getInputStream(), false);
    }

    mIn = mSocket.getInputStream();

    mTransportClosed = false;
    mConnectionEstablished = true;

    mConnectCnt++;

  }
  
  protected Socket openSocket(String host, int port) throws IOException {
    return new Socket(host, port);
  }

  protected void doPost(int len, boolean nullPost)  throws IOException {
    String headerString = mHTTPHeaderTool.makeRequestHeader(len, false);
    mHeaderLength = headerString.length();

    if (mHeaderBuf.length < mHeaderLength) {
      mHeaderBuf = new byte[mHeaderLength];
    }

    headerString.getBytes(0, mHeaderLength, mHeaderBuf, 0);

    mEout.write(mHeaderBuf, 0, mHeaderLength);
    mEout.write(mOutBuf, 0, len);
	
    if (nullPost)
      mEout.eflush(mHeaderLength + NULLPOST_STR.length());
    else
      mEout.eflush(mHeaderLength);
  }
  
  public synchronized void flush()  throws IOException {
    int len, len2;
    boolean nullPost;
    int fail_cnt = 0;

    len = mOutLength;		// Length of data to send
    nullPost = false;
    
    if (mOutLength <= 0) {
      return;
    }
    
    while (true) {
      if (!mTransportClosed) {
	if (mConnectionType == 3)
	  mTransportClosed = !isSocketOpen();
      }
      if (mTransportClosed) {
	try {
	  connect();
	} catch (IOException ex) {
	  System.out.println("connect(): failed with exception:\n" + ex);
	  throw ex;
	}
      }
      
      // Send data and get response
      
      doPost(len, nullPost);
      len2 = getResponse();
      
      if (len2 > 0) {		// Got a response
	fail_cnt = 0;
	if (len2 == IXNC_BUFSIZE) {
	  
	  // If response length equals max buflen, that means
	  // the server sent a NULLPOST request.  We get this data
	  // and make a null post
	  
	  len = NULLPOST_STR.length();
	  mOutLength = len;
	  nullPost = true;
	  System.arraycopy(NULLPOST_STR.getBytes(), 0,
			   mOutBuf, 0, len);
	  
	} else { // Had a valid response
	  break;
	}
      } else { // Error with reponse
	if (fail_cnt < 1) {
	  fail_cnt++;
	} else throw new IOException();
      }
    }
    mOutLength = 0;
    }	
  
  public int getBytesCount()  {
    return mEin.getBytesCount() 
      + mEout.getBytesCount() 
      + mHeaderBytes;
    
  }
  public int getBytesReceivedCount()  {
    return mEin.getBytesCount() 
      + mHeaderBytes;
    
  }
  public int getBytesSentCount()  {
    return mEout.getBytesCount();
  }
  
  protected int getResponse() throws IOException {
    int fileLength;	// Content length of response
    int off = 0;
    int rc;
	
    mHeaderBytes = mHTTPHeaderTool.parseResponseHeader(mIn);
    if (mHeaderBytes <= 0) {
      mTransportClosed = true;
      mSocket.close();
      return -1;
    } else if (mHTTPHeaderTool.getStatus() > HTTPHeaderTool.GOOD_STATUS) {
      String errString = mHTTPHeaderTool.getHttpStatusMessage();
      System.out.println(errString);
      throw new IOException(errString);
    }

    mHTTP1_0mode = mHTTPHeaderTool.isHTTP1dot0();

    mTransportClosed = mHTTPHeaderTool.getConnectionClosed();

    fileLength = mHTTPHeaderTool.getContentLength();
    

    mSessionId = mHTTPHeaderTool.getSessionId();
		
    if (fileLength > 0) { // Some response data
      // Grow the buffer if the response is larger than it
      if (fileLength > mInBuf.length) {
	mInBuf = new byte[fileLength];
      }
      int nbytes = fileLength;
			
      while (nbytes > 0) {
	// Read response and put it in tmp buffer
	rc = mEin.read(mInBuf, off, nbytes);
	if (rc <= 0) {
	  mTransportClosed = true;
	  break;
	}
	nbytes -= rc;
	off += rc;
      }
    }

    if (fileLength == NULLRESP_STR.length() && (new String(mInBuf, 0, fileLength).equalsIgnoreCase(NULLRESP_STR))) {
      return(fileLength);
    }
    if (fileLength > 0) {
      // Send non-empty reponse data to the rcv pipe
      try {
	mHis.filldata(mInBuf, off);
      } catch (Exception ex) {
	System.out.println("flush() Error writing to reader: "+ex);
	ex.printStackTrace();
      } 
    }
	// If we had HTTP/1.0, then close the connection.
	// We could peek ahead and see if there is anything from the server,
	// but this would be a waste of time.
    if (mHTTP1_0mode || mTransportClosed) {
      mTransportClosed = true;
      mSocket.close();
    }
	
    return(fileLength);
  }

  private boolean isSocketOpen() {
    int soTimeout=0;
    boolean isOpen = false;
    try {
      soTimeout = mSocket.getSoTimeout();
      if (mSocket == null) {
	isOpen = false;
	return(isOpen);
      }
      mSocket.setSoTimeout(1);
      if(mSocket.getInputStream().read() == -1) isOpen = false;
    }
    catch (InterruptedIOException ex) {
      // If the read() times out, that means the socket is OK
      isOpen = true;
    } catch(SocketException se) {
      isOpen = false;
    } catch(Exception ex) {
      isOpen = false;
    }
    // Otherwise (if read() throws an IOException),
    // we'll close the socket since the server closed the connection.
    // Let's reset the socket time-out to what it was before

    if(isOpen){
      try {
	mSocket.setSoTimeout(soTimeout);
      } catch(SocketException se) {
	isOpen = false;
      }
    }
    else {
      try {mSocket.close();} catch(IOException ioe) {};
    }
    return(isOpen);
  }

    
  public void setEncryptKey(byte [] k) {
    mEncryptKey = k;
    mEout.setEncryptKey(mEncryptKey);
    mEin.setEncryptKey(mEncryptKey);
    mEncryptKeySet = true;
  }
  
  public synchronized void write(int b)  throws IOException {
    if (mOutLength >= mOutBuf.length) {
      /* For written data larger than the buffer, 
       * the buffer is flushed and a new buffer is created.
       */
      flush();			/* Flush buffer */
    }
	
    mOutBuf[mOutLength++] = (byte)b; /* Write next byte */
  }
  
  public synchronized void write(byte[] b, int off, int len)  throws IOException {
    if (mOutLength + len > mOutBuf.length) {
      /* For written data larger than the buffer, 
       * the buffer is flushed and a new buffer is created.
       */
      flush();
      if (len >= mOutBuf.length) {
	/* The new buffer is created with room for the previous data, 
	 * plus the previous buffer length, to insure that there is 
	 * room for the data to be written.
	 */
	mOutBuf = new byte[mOutBuf.length + len];
      }
    }
    /* Copy the rest of the data to the buffer  */
    System.arraycopy(b, off, mOutBuf, mOutLength, len);
    mOutLength += len;
  }
}
