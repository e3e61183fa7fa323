/*
 * Runs Main in each connect mode against several servers: the runform executable, a web app with
 * the listener servlet, JDK HttpServer runtimes, raw socket runtimes and a tunnelling proxy. Every
 * case hosts Main through host() and runs it through run(), which captures standard output, reads
 * the private mConnection by reflection, and checks the printed lines, message and byte counts and
 * the child process's life. Server threads record what they see in mSeen, and mAnswer tells them
 * whether to answer the handshake. JUnit makes a new instance for each test, so mSeen starts empty
 * each time.
 */
package oracle.forms.engine;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.Test;

import oracle.forms.net.Connection;
import oracle.forms.net.HTTPInputStream;
import oracle.forms.net.HTTPStream;
import oracle.forms.servlet.WebAppRunner;

/**
 * The client applet in each connect mode, hosted as a browser's plug-in hosts it
 * (an Applet needs a display: run under xvfb-run).
 */
public class ClientModesTest
{
  /**
   * Null when the property is unset; every test that starts runform or the servlet needs it.
   */
  private static final String RUNFORM = System.getProperty("runform.executable");
  /**
   * Synchronized because server, proxy and pipe threads add to it while the test thread reads it.
   */
  private List<String> mSeen = Collections.synchronizedList(new ArrayList<>());
  /**
   * Read by answer(); when true, the runtimes rewrite the handshake instead of echoing it.
   */
  private boolean mAnswer;

  /* socket; straight over HTTP, own and native; useURLConnection=false where native is the default */
  @Test
  public void runtimeStandIn() throws Exception
  {
    int aPortNum = freePort();
    String aPort = "serverPort=" + aPortNum;
    // The same port goes to runform in its webfile argument and to the client as serverPort.
    Process aRunform = new ProcessBuilder(RUNFORM, "webfile=HTTP-" + aPortNum).start();
    String aVendor = System.getProperty("java.vendor");
    try
    {
      aRunform.getInputStream().read(); // it prints once it listens
      assertTrue(run(false, "serverHost=localhost", aPort).contains("connectMode=Socket"));
      // Matching "connectMode=HTTP" followed by the newline excludes the longer ", native." line,
      // so these checks tell the two HTTP clients apart.
      assertTrue(run(false, "connectMode=http", "serverHost=localhost", aPort).contains("connectMode=HTTP\n"));
      assertTrue(run(false, "connectMode=http", "useURLConnection=true", "serverHost=localhost", aPort).contains("connectMode=HTTP, native."));
      System.setProperty("java.vendor", "Microsoft"); // a JVM whose default is native HTTP
      assertTrue(run(false, "connectMode=http", "useURLConnection=false", "serverHost=localhost", aPort).contains("connectMode=HTTP\n"));
    }
    finally
    {
      // Restores the vendor even when an assertion above has failed.
      System.setProperty("java.vendor", aVendor);
      aRunform.destroy();
    }
  }

  /* the session (cookie; rewritten URL) keeps one runtime process; the URL's protocol beats connectMode */
  @Test
  public void listenerServlet() throws Exception
  {
    // Starts the listener servlet with the runform executable, a free start port and at most 10
    // ports.
    WebAppRunner aRunner = webApp();
    try
    {
      String aCodeBase = "codebase=" + aRunner.url() + "/";
      // The code base is http, so the plain HTTP line is expected even though connectMode says
      // https.
      assertTrue(run(true, aCodeBase, "serverURL=/listener", "connectMode=https").contains("connectMode=HTTP\n"));
      assertTrue(run(true, aCodeBase, "serverURL=/listener", "useURLConnection=true").contains("connectMode=HTTP, native."));
    }
    finally
    {
      aRunner.stop();
    }
  }

  @Test(timeout = 60000)
  public void https() throws Exception
  {
    // The process id in the file name keeps concurrent runs apart; deleting first lets keytool
    // make a new store rather than meet an existing key.
    File aStore = new File(System.getProperty("java.io.tmpdir"), "client-modes-" + ProcessHandle.current().pid() + ".p12");
    aStore.delete();
    aStore.deleteOnExit();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-keystore", aStore.getPath(), "-storepass", "changeit")
        .inheritIO().start().waitFor());
    // These JVM-wide settings make the client trust the certificate just generated, and they stay
    // set after this test.
    System.setProperty("javax.net.ssl.trustStore", aStore.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    WebAppRunner aRunner = webApp();
    try
    {
      Server aServer = aRunner.server();
      SslContextFactory.Server aSsl = new SslContextFactory.Server();
      aSsl.setKeyStorePath(aStore.getPath());
      aSsl.setKeyStorePassword("changeit");
      ServerConnector aTls = new ServerConnector(aServer, aSsl);
      aTls.setHost("127.0.0.1");
      aServer.addConnector(aTls);
      aTls.start();
      String aURL = "serverURL=https://127.0.0.1:" + aTls.getLocalPort() + "/listener";
      assertTrue(run(true, aURL).contains("connectMode=HTTPS\n"));
      assertTrue(run(true, aURL, "useURLConnection=true").contains("connectMode=HTTPS, native."));
      // Closing the proxy socket makes its accept throw, which ends the accept loop.
      try (ServerSocket aProxy = connectProxy())
      {
        assertTrue(run(true, aURL, "proxyHost=127.0.0.1", "proxyPort=" + aProxy.getLocalPort()).contains("connectMode=HTTPS\n"));
      }
      // At least one CONNECT line must have been recorded, and each must name the TLS port, which
      // shows that the HTTPS client tunnelled through the proxy.
      assertFalse(mSeen.isEmpty());
      for (String aSeen : mSeen)
        assertEquals("CONNECT 127.0.0.1:" + aTls.getLocalPort() + " HTTP/1.0", aSeen);
    }
    finally
    {
      aRunner.stop();
    }
  }

  /* the requests go to the proxy with the absolute URI */
  @Test
  public void proxy() throws Exception
  {
    mAnswer = true;
    HttpServer aProxy = fakeRuntime();
    try
    {
      // The fake runtime is the proxy here, so it records what the client asks the proxy for, and
      // each recorded URI must begin with the absolute serverURL.
      run(false, "serverURL=http://127.0.0.1:1/listener", "proxyHost=127.0.0.1", "proxyPort=" + aProxy.getAddress().getPort());
      // Polls up to 50 × 100 ms = 5 s for the third request.
      for (int i = 0; i < 50 && mSeen.size() < 3; i++)
        Thread.sleep(100); // the closing request is not waited for
      assertEquals(3, mSeen.size());
      for (String aSeen : mSeen)
        assertTrue(aSeen, aSeen.startsWith("http://127.0.0.1:1/listener "));
    }
    finally
    {
      aProxy.stop(0);
    }
  }

  /* messages go encrypted exactly when the server answers the handshake with NEG_RESPONSE */
  @Test
  public void handshake() throws Exception
  {
    HttpServer aHttp = fakeRuntime();
    String aHttpPort = "serverPort=" + aHttp.getAddress().getPort();
    try (ServerSocket aRaw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      // Runs once with the handshake answered and once without it, over the socket, own HTTP and
      // native HTTP clients.
      for (boolean aAnswer : new boolean[] {true, false})
      {
        mAnswer = aAnswer;
        mSeen.clear();
        // Each pass needs its own thread because rawRuntime serves exactly one client.
        new Thread(() -> rawRuntime(aRaw)).start();
        run(false, "serverHost=127.0.0.1", "serverPort=" + aRaw.getLocalPort());
        run(false, "connectMode=http", "serverHost=127.0.0.1", aHttpPort);
        run(false, "connectMode=http", "useURLConnection=true", "serverHost=127.0.0.1", aHttpPort);
        // Answered, no recorded body holds the plain text "module=demo"; unanswered, all three do.
        assertEquals(mSeen.toString(), aAnswer ? 0 : 3, mSeen.stream().filter(s -> s.contains("module=demo")).count());
      }
    }
    finally
    {
      aHttp.stop(0);
    }
  }

  /* stop while the client waits for the rest of its answer: the wait ends with the failure */
  @Test(timeout = 10000)
  public void stopWhileWaiting() throws Exception
  {
    try (ServerSocket aServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      new Thread(() -> silentRuntime(aServer)).start();
      // silentRuntime answers the 15-byte start-up request with only 8 bytes, so start blocks in
      // get waiting for the rest.
      Main aMain = host("connectMode=http", "serverHost=127.0.0.1", "serverPort=" + aServer.getLocalPort());
      Field aField = Main.class.getDeclaredField("mConnection");
      aField.setAccessible(true);
      Thread aStart = new Thread(aMain::start);
      aStart.start();
      // mConnection is set only after connect succeeds; the extra 200 ms lets start reach its read
      // before stop runs.
      while (aField.get(aMain) == null)
        Thread.sleep(10);
      Thread.sleep(200);
      aMain.stop();
      // The join returns, within the 10 s timeout, only if stop ends the blocked read.
      aStart.join();
    }
  }

  /* an answer cut short: only the bytes that came reach the reader */
  @Test(timeout = 10000)
  public void shortAnswer() throws Exception
  {
    try (ServerSocket aServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      new Thread(() -> {
        try (Socket aSocket = aServer.accept())
        {
          DataInputStream aIn = new DataInputStream(aSocket.getInputStream());
          while (aIn.readLine().length() > 0);
          aIn.readFully(new byte[3]);
          // Announces 10 bytes but sends 3, and the socket closes as the try block ends.
          aSocket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nabc".getBytes("ISO-8859-1"));
        }
        catch (IOException e)
        {
        }
      }).start();
      HTTPInputStream aHis = new HTTPInputStream();
      HTTPStream aStream = new HTTPStream(null, 0, aHis, "127.0.0.1", aServer.getLocalPort(), null, 3, false);
      aStream.write("xyz".getBytes("ISO-8859-1"));
      aStream.flush();
      // Exactly the 3 bytes that came must be in the pipe after flush returns.
      assertEquals(3, aHis.available());
    }
  }

  /* an invalid serverURL; nothing listening: stop() has nothing to disconnect */
  @Test
  public void connectionFails() throws Exception
  {
    String aOut = run(false, "serverURL=foo://127.0.0.1/listener");
    // foo is not a protocol that java.net.URL knows, hence the MalformedURLException.
    assertTrue(aOut.contains("serverURL=foo://127.0.0.1/listener is invalid"));
    assertTrue(aOut.contains("Main: connection failed: java.net.MalformedURLException"));
    // The port from freePort has nothing listening on it, so connect fails.
    aOut = run(false, "serverHost=127.0.0.1", "serverPort=" + freePort());
    assertTrue(aOut.contains("Main: connection failed: java.net.ConnectException"));
    // Main stores mConnection only after a successful connect, so stop has nothing to disconnect.
    assertFalse(aOut.contains("disconnect failed"));
  }

  /*
   * Hosts Main with the parameters (NAME=VALUE) from init to destroy and returns what it printed.
   * Once connected it must have got its start-up message back, with the counts risen; with
   * theOwnProcess the servlet must have started one runtime process, which stopping ends.
   */
  private String run(boolean theOwnProcess, String... theParams) throws Exception
  {
    Main aMain = host(theParams);
    Field aField = Main.class.getDeclaredField("mConnection");
    aField.setAccessible(true);
    // The child processes seen before start, so that only the ones start creates are counted.
    List<ProcessHandle> aBefore = ProcessHandle.current().children().collect(Collectors.toList());
    List<ProcessHandle> aStarted;
    Connection aConnection;
    // Stays all zeros when no connection was made.
    int[] aCounts = new int[6];
    ByteArrayOutputStream aOut = new ByteArrayOutputStream();
    PrintStream aStdout = System.out;
    // Captures standard output with autoflush, so that Main's lines can be checked.
    System.setOut(new PrintStream(aOut, true));
    try
    {
      aMain.init();
      aMain.start();
      aStarted = ProcessHandle.current().children().filter(p -> !aBefore.contains(p)).collect(Collectors.toList());
      aConnection = (Connection) aField.get(aMain);
      // Polls up to 100 × 10 ms = 1 s for the two received messages, the echoed start-up message
      // and the terminal.
      for (int i = 0; i < 100 && aConnection != null && aConnection.getMessagesReceivedCount() < 2; i++)
        Thread.sleep(10);
      if (aConnection != null)
        aCounts = new int[] {aConnection.getMessagesSentCount(), aConnection.getMessagesReceivedCount(), aConnection.getRoundTripsCount(),
                             aConnection.getBytesCount(), aConnection.getBytesReceivedCount(), aConnection.getBytesSentCount()};
    }
    finally
    {
      // Always stops and destroys Main, restores standard output and echoes what was captured,
      // even after a failure.
      aMain.stop();
      aMain.destroy();
      System.setOut(aStdout);
      System.out.print(aOut);
    }
    String aPrinted = aOut.toString();
    if (aConnection != null)
    {
      assertTrue(aPrinted.contains("Main: received module=demo\n") && aPrinted.contains("Main: received TerminalMessage\n"));
      // Two sent (start-up and terminal), two received and one round trip.
      assertArrayEquals(new int[] {2, 2, 1}, Arrays.copyOf(aCounts, 3));
      // The total byte count must equal the bytes received plus the bytes sent.
      assertEquals(aCounts[3], aCounts[4] + aCounts[5]);
      assertTrue(aCounts[3] > 0 || "true".equals(aMain.getParameter("useURLConnection"))); // native HTTP counts no bytes
    }
    if (theOwnProcess)
    {
      // Exactly one new child process, which must then end within 100 × 100 ms = 10 s of stop and
      // destroy.
      assertEquals(1, aStarted.size());
      for (int i = 0; i < 100 && aStarted.get(0).isAlive(); i++)
        Thread.sleep(100);
      assertFalse(aStarted.get(0).isAlive());
    }
    return aPrinted;
  }

  /* Main with its parameters (NAME=VALUE) and serverArgs=module=demo */
  private static Main host(String... theParams) throws Exception
  {
    Map<String, String> aParams = new HashMap<>();
    for (String aParam : theParams)
      aParams.put(aParam.substring(0, aParam.indexOf('=')).toLowerCase(), aParam.substring(aParam.indexOf('=') + 1));
    // Always replaces any serverArgs passed in, so every run sends the same start-up message.
    aParams.put("serverargs", "module=demo");
    // Serves as both the document base and the code base; Main takes its host from it when
    // serverHost is absent.
    URL aCodeBase = new URL(aParams.getOrDefault("codebase", "http://localhost:8080/"));
    Main aMain = new Main();
    aMain.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return aCodeBase; }
      public URL getCodeBase() { return aCodeBase; }
      public String getParameter(String name) { return aParams.get(name.toLowerCase()); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    return aMain;
  }

  private WebAppRunner webApp() throws Exception
  {
    return WebAppRunner.start("ListenerServlet", "executable", RUNFORM, "startPort", "" + freePort(), "maxPorts", "10");
  }

  private static int freePort() throws IOException
  {
    // The port is free again once this socket closes, which is why the caller can hand it on.
    try (ServerSocket aSocket = new ServerSocket(0))
    {
      return aSocket.getLocalPort();
    }
  }

  /* a runtime over HTTP (or a proxy): answers the handshake as mAnswer says, echoes the rest, records "URI body" */
  private HttpServer fakeRuntime() throws IOException
  {
    // A backlog of 0 lets HttpServer use the system default.
    HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    aServer.createContext("/", e -> {
      byte[] aBody = e.getRequestBody().readAllBytes();
      mSeen.add(e.getRequestURI() + " " + new String(aBody, "ISO-8859-1"));
      // -1 tells HttpServer there is no body, whereas 0 would mean a chunked body.
      e.sendResponseHeaders(200, (aBody.length == 0) ? -1 : aBody.length);
      e.getResponseBody().write(answer(aBody));
      e.close();
    });
    aServer.start();
    return aServer;
  }

  /* a proxy that only tunnels (CONNECT host:port), recording each request line */
  private ServerSocket connectProxy() throws IOException
  {
    ServerSocket aProxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try
      {
        while (true)
        {
          Socket aClient = aProxy.accept();
          DataInputStream aIn = new DataInputStream(aClient.getInputStream());
          String aRequest = aIn.readLine();
          mSeen.add(aRequest);
          while (aIn.readLine().length() > 0);
          String[] aTarget = aRequest.split(" ")[1].split(":");
          Socket aServer = new Socket(aTarget[0], Integer.parseInt(aTarget[1]));
          // Confirms the tunnel, then copies bytes in each direction on its own thread.
          aClient.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
          new Thread(() -> pipe(aClient, aServer)).start();
          new Thread(() -> pipe(aServer, aClient)).start();
        }
      }
      catch (IOException e)
      {
      }
    }).start();
    return aProxy;
  }

  private static void pipe(Socket theFrom, Socket theTo)
  {
    try
    {
      theFrom.getInputStream().transferTo(theTo.getOutputStream());
      // Passes the end of stream on to the other side as a half-close.
      theTo.shutdownOutput();
    }
    catch (IOException e)
    {
    }
  }

  /* a runtime over HTTP for one client: echoes the handshake, then only a part of the start-up messages */
  private void silentRuntime(ServerSocket theServer)
  {
    try (Socket aSocket = theServer.accept())
    {
      DataInputStream aIn = new DataInputStream(aSocket.getInputStream());
      // Serves the 8-byte handshake request and then the 15-byte start-up request, answering each
      // with Content-Length 8 and the first 8 bytes: the handshake comes back whole, the start-up
      // answer cut short.
      for (int aLength : new int[] {8, 15})
      {
        while (aIn.readLine().length() > 0);
        byte[] aBuf = new byte[aLength];
        aIn.readFully(aBuf);
        aSocket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\n".getBytes("ISO-8859-1"));
        aSocket.getOutputStream().write(aBuf, 0, 8);
      }
      // Holds the socket open until the client closes it.
      aIn.readAllBytes();
    }
    catch (IOException e)
    {
    }
  }

  /* the same for one client that speaks no HTTP */
  private void rawRuntime(ServerSocket theServer)
  {
    try (Socket aSocket = theServer.accept())
    {
      DataInputStream aIn = new DataInputStream(aSocket.getInputStream());
      byte[] aBuf = new byte[8];
      aIn.readFully(aBuf);
      aSocket.getOutputStream().write(answer(aBuf));
      aBuf = new byte[15]; // the start-up message and the terminal message
      aIn.readFully(aBuf);
      mSeen.add(new String(aBuf, "ISO-8859-1"));
      aSocket.getOutputStream().write(aBuf);
      // Holds the socket open until the client sends one more byte or closes.
      aIn.read();
    }
    catch (IOException e)
    {
    }
  }

  private byte[] answer(byte[] theBody)
  {
    // ByteBuffer reads big-endian, so the first four body bytes are compared as one int; on a
    // match they are overwritten in place, and the same array is returned either way.
    if (mAnswer && theBody.length >= 8 && ByteBuffer.wrap(theBody).getInt() == 0x47446179)
      ByteBuffer.wrap(theBody).putInt(0x4d617465);
    return theBody;
  }
}
