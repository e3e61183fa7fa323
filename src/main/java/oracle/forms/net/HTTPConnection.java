/*
 * Chooses how a Forms applet talks to its server over HTTP or HTTPS and then carries messages over
 * that link. The constructor classifies the running JVM, resolves any serverURL against the code
 * base, and picks either HTTPNStream or the HTTPStream/HTTPSStream pair, taking proxy settings
 * from JInitiator or applet parameters. The useURLConnection parameter, read last, can override
 * that pick. connect() must run before the other I/O methods: it opens the chosen stream,
 * exchanges two integers that may set an encryption key, and starts a reader thread and a writer
 * thread that move Messages. The byte and message counters read from whatever connect() created.
 */
package oracle.forms.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import oracle.forms.engine.Main;
import oracle.forms.engine.Message;
import oracle.forms.engine.RunformException;
import oracle.forms.engine.TerminalMessage;

public class HTTPConnection implements Connection

{

  public static final String JINITIATOR_REQUIRED_VERSION = "1.1.8.2";

  private static final String PROXY_PORT_ARG = "proxyPort";
  private static final String PROXY_HOST_ARG = "proxyHost";
  private static final String DROP_CONN_ARG = "dropConnection";
  private static final String ORCL_VENDORSTR = "Oracle Corporation";
  private static final String MS_CLASS_NAME = "com.ms.util.SystemVersionManager";
  private static final String JINIT_CLASS = "sun.applet.JinitAppletPanel";
  private static final String JINIT_PROXY_CLASS_NAME = "oracle.jinitiator.ProxySettings";
  private static final String PLUGIN_PROP = "javaplugin.proxy.settings";
  private static final String USE_URLCONN = "useURLConnection";

  /**
   * Results of getJVMType(); the constructor uses them to pick the transport and the source of
   * proxy settings.
   */
  private static final int JVM_IE = 1;
  private static final int JVM_RECENT_JINIT = 2;
  private static final int JVM_OLD_JINIT = 3;
  private static final int JVM_OTHER = 4;

  /**
   * When true, connect() builds an HTTPNStream; when false, it builds an HTTPStream or
   * HTTPSStream, depending on mConnectionType, and routes it through mProxyHost and mProxyPort.
   */
  private boolean mUseNativeHTTP = false;
  private boolean mDoCookies = false;

  private String mProxyHost = null;
  private String mProxyPortStr = null;
  private int mProxyPort;
  private String mServerHost;
  private int mServerPort;
  private URL mServerURL;
  private int mConnectionType;   // 3 = HTTP, 4 = HTTPS
  private boolean mDropConn = false;
  private StreamMessageReader mReader;
  private StreamMessageWriter mWriter;
  private int mMessagesSentCount = 0;
  private int mRoundTripsCount = 0;
  private HTTPStream mHs = null;
  private HTTPNStream mHNs = null;
  private Main mMainApplet;

  public static String NET_DEFAULT_PORT = "9000";

  /**
   * Handshake values: connect() writes NEG_SEND first, and it derives an encryption key only if
   * the server's first reply integer equals NEG_RESPONSE.
   */
  private static int NEG_SEND = 0x47446179;
  private static int NEG_RESPONSE = 0x4d617465;

  public HTTPConnection(Main mainApplet, String host, int port, String urlValue, int connect) throws MalformedURLException, RunformException
  {
    // The JVM type is computed before any field is set so that the JInitiator version check can
    // reject the connection up front.
    int jvmType = getJVMType();

    // The Forms Listener Servlet requires JInitiator version 1.1.8.2 or above
    if ( (jvmType == JVM_OLD_JINIT) && (urlValue != null && !urlValue.equals("")))
    {
      throw new RunformException("JINITVER: cannot connect to Forms Listener Servlet with JInitiator version less than 1.1.8.2");
    }

    mMainApplet = mainApplet;
    mServerHost = host;
    mServerPort = port;
    mConnectionType = connect;
    mDropConn = false;

    // IE;       mUseNativeHTTP=true,  mDoCookies = false
    // Jinit ">=1.1.8.2";
    //           mUseNativeHTTP=true,  mDoCookies = true if serverURL not null
    // others;   mUseNativeHTTP=false, mDoCookies = false
    mUseNativeHTTP = true;
    // A relative urlValue is resolved against the applet code base. From then on, the resolved
    // protocol, not the connect argument, sets mConnectionType.
    if ( (urlValue != null) && !urlValue.equals(""))
    {
      URL codeBase = mMainApplet.getCodeBase();
      try
      {
        mServerURL = new URL(codeBase, urlValue);
        if (mServerURL.getProtocol().equalsIgnoreCase("https"))
          mConnectionType = 4;
        else
          mConnectionType = 3;
      }
      catch (MalformedURLException e)
      {
        System.out.println("Applet parameter serverURL=" + urlValue + " is invalid !");
        throw e;
      }
    }
    if (jvmType == JVM_IE)
    {
      mUseNativeHTTP = true;
      mDoCookies = false;
    }
    else if ( (jvmType == JVM_RECENT_JINIT) && (mServerURL != null))
    {
      mUseNativeHTTP = true;
      mDoCookies = true;
    }
    else
    {
      // This path covers JVM_OTHER, old JInitiator without a serverURL, and recent JInitiator
      // without a serverURL. Proxy values are filled in only here, so the other branches keep
      // mProxyHost null and mProxyPort 0.
      mUseNativeHTTP = false;
      // determine if we are using proxy server
      if (jvmType == JVM_OTHER || !getJinitProxySettings())
      {
        // proxy server info not found in ProxySettings class
        // use parameters in html
        getHttpParameters();
      }
      System.out.println("proxyHost=" + mProxyHost);
      System.out.println("proxyPort=" + mProxyPort);
    }
    // This runs last so that the applet parameter overrides the JVM-based choice made above.
    handleUseURLConnection();

  }

  public void connect() throws Exception
  {
    DataOutputStream out = null;
    DataInputStream in;
    try
    {
      HTTPInputStream his = new HTTPInputStream();
      // Both branches feed server replies into the same HTTPInputStream. The output side is the
      // stream object itself, wrapped in a DataOutputStream.
      if (mUseNativeHTTP)
      {
        mHNs = new HTTPNStream(his, mServerHost, mServerPort, mServerURL, mConnectionType, mDoCookies);
        mHNs.connect();
        out = new DataOutputStream(mHNs);
        in = new DataInputStream(his);
      }
      else
      {
        if (mConnectionType == 3)
        {
          System.out.println("connectMode=HTTP");
          mHs = new HTTPStream(mProxyHost, mProxyPort, his, mServerHost, mServerPort, mServerURL, mConnectionType, mDropConn);
          mHs.connect();
          out = new DataOutputStream(mHs);
          in = new DataInputStream(his);
        }
        else
        {
          System.out.println("connectMode=HTTPS");
          mHs = new HTTPSStream(mProxyHost, mProxyPort, his, mServerHost, mServerPort, mServerURL, mConnectionType);
          mHs.connect();
          out = new DataOutputStream(mHs);
          in = new DataInputStream(his);
        }
      }
      // Handshake: send the marker and a fresh random int, then flush so that the request actually
      // goes out before the blocking reads of two ints below.
      out.writeInt(NEG_SEND);
      int req = (new SecureRandom()).nextInt();
      out.writeInt(req);
      out.flush();
      int neg = in.readInt();
      int resp = in.readInt();
      if (neg == NEG_RESPONSE)
      {
        // The key mixes bits of both random values with one fixed byte. For example, with req =
        // 0x12345678, key[0] is (byte)(req >> 8) = 0x56 and key[3] is (byte)(req >> 16) = 0x34. If
        // the reply marker does not match, no key is set.
        byte key[] = new byte[5];
        key[0] = (byte) (req >> 8);
        key[1] = (byte) (resp >> 4);
        key[2] = (byte) 0xae;
        key[3] = (byte) (req >> 16);
        key[4] = (byte) (resp >> 12);
        if (mUseNativeHTTP)
          mHNs.setEncryptKey(key);
        else
          mHs.setEncryptKey(key);
      }

      // The reader and writer are created only after the handshake, so they never see the
      // handshake integers. The reader runs at the highest priority and the writer at the lowest.
      mReader = new StreamMessageReader(in, 512, Message.createMessageCache());
      mWriter = new StreamMessageWriter(out, 4, -1);
      mReader.start();
      mWriter.start();
      mReader.setPriority(Thread.MAX_PRIORITY);
      mWriter.setPriority(Thread.MIN_PRIORITY);
    }
    catch (MalformedURLException e1)
    {
      System.out.println("HTTP connect(): MalformedURL" + e1);
      System.out.println("Your JDK does not natively support https ?");
      throw e1;
    }
    catch (IOException e)
    {
      // Only the stream that was created is closed; at most one of mHs and mHNs is set by this
      // call. The exception is then rethrown to the caller.
      if (mHs != null)
        mHs.close();
      else if (mHNs != null)
        mHNs.close();
      throw e;
    }
  }


  public boolean detectAnyJinit()
  {
    boolean anyJinit = false;

    try
    {
      // Loading succeeds only when the JInitiator proxy class is on the class path. Any Throwable,
      // including linkage errors, counts as absent.
      Class.forName(JINIT_PROXY_CLASS_NAME);
      anyJinit = true;
    }
    catch (Throwable t)
    {}

    return anyJinit;
  }


  public void disconnect() throws Exception
  {
    // The threads are interrupted before the stream is closed. A failure during close is logged
    // and not rethrown, so disconnect() completes even if the socket is already broken.
    if (mReader != null)
      mReader.interrupt();
    if (mWriter != null)
      mWriter.interrupt();
    try
    {
      if (mHs != null)
        mHs.close();
      else if (mHNs != null)
        mHNs.close();
    }
    catch (Exception e)
    {
      System.err.println("Error closing socket: " + e.getMessage());
      e.printStackTrace();
    }
  }


  public Object get() throws Exception
  {
    // mReader exists only after connect() succeeds, so this method, getMessagesReceivedCount() and
    // the put methods need a prior connect().
    return mReader.get();
  }


  public int getBytesCount()
  {
    // This reads from whichever stream mUseNativeHTTP selected in connect(). The same rule applies
    // to the two byte counters below.
    return mUseNativeHTTP ? mHNs.getBytesCount() : mHs.getBytesCount();
  }


  public int getBytesReceivedCount()
  {
    return mUseNativeHTTP ? mHNs.getBytesReceivedCount() : mHs.getBytesReceivedCount();
  }


  public int getBytesSentCount()
  {
    return mUseNativeHTTP ? mHNs.getBytesSentCount() : mHs.getBytesSentCount();
  }

  //
  // Obtains connection parameters defined in applet html tag.
  //
  private void getHttpParameters()
  {
    // An empty proxyHost parameter becomes null, which later makes HTTPHeaderTool treat the link
    // as unproxied. A missing or empty proxyPort gives port 0.
    mProxyHost = mMainApplet.getParameter(PROXY_HOST_ARG);
    if (mProxyHost == null || mProxyHost.equals(""))
      mProxyHost = null;

    mProxyPortStr = mMainApplet.getParameter(PROXY_PORT_ARG);
    if (mProxyPortStr != null && !mProxyPortStr.equals(""))
      mProxyPort = Integer.parseInt(mProxyPortStr);
    else
      mProxyPort = 0;
  }


  private int getJVMType()
  {
    String javaVersion = System.getProperty("java.version");
    String jvendor = System.getProperty("java.vendor");

    // Vendor checks run in order: Microsoft means IE, then Oracle plus the JInitiator class means
    // JInitiator, and anything else is JVM_OTHER.
    if (jvendor.toUpperCase().indexOf("MICROSOFT") >= 0)
      return JVM_IE;
    else if (jvendor.equalsIgnoreCase(ORCL_VENDORSTR) && detectAnyJinit())
    {
      // JInitiator
      StringTokenizer st = new StringTokenizer(javaVersion, ".o");
      // Both tokenizers split on '.' and on 'o', so each version is read as four integers.
      StringTokenizer verToken = new StringTokenizer(JINITIATOR_REQUIRED_VERSION, ".o");

      int type = JVM_RECENT_JINIT;
      try
      {
        int major = Integer.parseInt(st.nextToken());
        int minor1 = Integer.parseInt(st.nextToken());
        int minor2 = Integer.parseInt(st.nextToken());
        int minor3 = Integer.parseInt(st.nextToken());

        int minMajor = Integer.parseInt(verToken.nextToken());
        int minMinor1 = Integer.parseInt(verToken.nextToken());
        int minMinor2 = Integer.parseInt(verToken.nextToken());
        int minMinor3 = Integer.parseInt(verToken.nextToken());

        // compare the version parts in order, the first differing part decides
        if (major != minMajor)
        {
          if (major < minMajor)
            type = JVM_OLD_JINIT;
        }
        else if (minor1 != minMinor1)
        {
          if (minor1 < minMinor1)
            type = JVM_OLD_JINIT;
        }
        else if (minor2 != minMinor2)
        {
          if (minor2 < minMinor2)
            type = JVM_OLD_JINIT;
        }
        else if (minor3 < minMinor3)
          type = JVM_OLD_JINIT;
      }
      catch (Exception e)
      {
        // Fewer than four tokens, or a non-numeric part, lands here and is treated as old
        // JInitiator.
        type = JVM_OLD_JINIT;
      }
      return type;
    }
    return JVM_OTHER;
  }


  //
  // Obtains proxy server info from ProxySettings class in Jinit if so used
  //
  private boolean getJinitProxySettings()
  {
    boolean proxyFound = false;

    try
    {
      // getProxyForURL is looked up and invoked reflectively as a static method taking a URL. Any
      // failure on the way returns false, so the constructor falls back to applet parameters.
      Class jinitProxyClass = Class.forName(JINIT_PROXY_CLASS_NAME);
      Class[] parmTypes = new Class[1];
      parmTypes[0] = Class.forName("java.net.URL");
      Method proxyForURL = jinitProxyClass.getMethod("getProxyForURL", parmTypes);

      Object[] args = new Object[1];
      // Without a serverURL, the proxy is looked up for a URL built from the server host and port.
      if (mServerURL == null)
        args[0] = new URL("http://" + mServerHost + ":" + mServerPort);
      else
        args[0] = mServerURL;
      String proxyStr = (String) proxyForURL.invoke(null, args);

      if (proxyStr != null)
      {
        // prefix the host:port string from ProxySettings for parseProxyStr
        String str = "http=" + proxyStr;
        // A null proxy string returns false, just like a failure.
        proxyFound = parseProxyStr(str);
      }
    }
    catch (Throwable t)
    {
      proxyFound = false;
    }
    return proxyFound;
  }


  public int getMessagesReceivedCount()
  {
    return mReader.getMessagesReceivedCount();
  }


  public int getMessagesSentCount()
  {
    return mMessagesSentCount;
  }


  public int getRoundTripsCount()
  {
    return mRoundTripsCount;
  }

  /*
  *  If a value of "true" or "yes" is found,
  *  we'll force the use of native URLConnection.
  *  If a value of "false" or "no" is found,
  *  we'll force the use of the Forms implementation.
  */
  private void handleUseURLConnection()
  {
    String s = mMainApplet.getParameter(USE_URLCONN);
    if (s == null) return;

    // Values other than true/yes/false/no, in any case, leave the earlier choice unchanged.
    if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes"))
    {
      mUseNativeHTTP = true;
      System.out.println("Forcing use of native URLConnection");
    }
    else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no"))
    {
      mUseNativeHTTP = false;
      System.out.println("Forcing use of Forms HTTP(S) implementation");
    }
  }


  private boolean parseProxyStr(String tmpProp)
  {
    int httpIndex;
    if ( (httpIndex = tmpProp.indexOf("http=")) != -1)
    {
      // Only the text after "http=" up to the next ';' is used. For example,
      // "http=host:8080;other" gives host "host" and port 8080.
      StringTokenizer st = new StringTokenizer(tmpProp.substring(httpIndex + "http=".length()), ";");
      String proxyURLTokenStr = st.nextToken();
      StringTokenizer sturl = new StringTokenizer(proxyURLTokenStr, ":");
      mProxyHost = sturl.nextToken();
      try
      {
        mProxyPortStr = sturl.nextToken();
      }
      catch (NoSuchElementException e)
      {
        System.out.println("NoSuchElementException while reading proxyPort");
      }
      // With no port after the colon, mProxyPortStr keeps its previous value. On the JInitiator
      // path that value is null, so the port defaults to 80. A "-1" port also becomes 80.
      if (mProxyPortStr == null || mProxyPortStr.equals("") || mProxyPortStr.equals("-1"))
      {
        System.out.println("Defaulting proxyPort to 80");
        mProxyPort = 80;
      }
      else
        mProxyPort = Integer.parseInt(mProxyPortStr);
      return true;
    }
    else
      return false;
  }


  public void putMessage(Message m) throws Exception
  {
    mWriter.put(m);
    mMessagesSentCount += 1;
  }


  public void putTerminal(TerminalMessage m) throws Exception
  {
    // Each terminal message counts both as a sent message and as one round trip.
    mWriter.put(m);
    mMessagesSentCount += 1;
    mRoundTripsCount += 1;
  }
}
