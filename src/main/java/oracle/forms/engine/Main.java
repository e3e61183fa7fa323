package oracle.forms.engine;

import java.applet.Applet;

import oracle.forms.net.Connection;
import oracle.forms.net.HTTPConnection;
import oracle.forms.net.SocketConnection;

/**
 * The client applet: connects to its runtime process as its parameters say,
 * sends its start-up request and prints what comes back.
 */
public class Main extends Applet
{
  private Connection mConnection = null;

  public void start()
  {
    try
    {
      Connection aConnection = createConnection();
      aConnection.connect();
      mConnection = aConnection; // stop() disconnects only a connection that was made
      mConnection.putMessage(new Message(getParameter("serverArgs")));
      mConnection.putTerminal(new TerminalMessage());
      Object aValue;
      do
      {
        aValue = mConnection.get();
        if (aValue instanceof Exception)
          throw (Exception) aValue;
        System.out.println("Main: received " + aValue);
      }
      while (!(aValue instanceof TerminalMessage));
    }
    catch (Exception e)
    {
      System.out.println("Main: connection failed: " + e);
    }
  }

  public void stop()
  {
    try
    {
      if (mConnection != null)
        mConnection.disconnect();
    }
    catch (Exception e)
    {
      System.out.println("Main: disconnect failed: " + e);
    }
    mConnection = null;
  }

  /**
   * HTTPConnection when serverURL is given or connectMode is http or https,
   * else SocketConnection.
   */
  private Connection createConnection() throws Exception
  {
    String aHost = getParameter("serverHost");
    if (aHost == null)
      aHost = getCodeBase().getHost();
    String aPort = getParameter("serverPort");
    int aPortNum = Integer.parseInt((aPort == null) ? SocketConnection.NET_DEFAULT_PORT : aPort);
    String aURL = getParameter("serverURL");
    String aMode = getParameter("connectMode");
    if ((aURL != null && !aURL.equals("")) || "http".equalsIgnoreCase(aMode) || "https".equalsIgnoreCase(aMode))
      return new HTTPConnection(this, aHost, aPortNum, aURL, "https".equalsIgnoreCase(aMode) ? 4 : 3);
    return new SocketConnection(aHost, aPortNum);
  }
}
