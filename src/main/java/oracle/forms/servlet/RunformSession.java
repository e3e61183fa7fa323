package oracle.forms.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import oracle.forms.engine.RunformException;
import oracle.forms.perf.Perf;

/**
 *  A runform session.
 *
 *  This class keeps a static list of the active sessions;
 *  it typically stores one session per servlet session.
 *
 */
public class RunformSession
  implements javax.servlet.http.HttpSessionBindingListener
{

  protected static final int LOG_LEVEL_NONE                 = 0;
  /** This is used as the default logging level */
  protected static final int LOG_LEVEL_DEFAULT              = 0; // LOG_LEVEL_NONE
  /** Log level for showing session start and end only */
  protected static final int LOG_LEVEL_SESSION_START_END    = 1;
  /** Log level for showing session start and end, with performance stats */
  protected static final int LOG_LEVEL_SESSION_PERFORMANCE  = 2;
  /** Log level for showing session performance and all request timings */
  protected static final int LOG_LEVEL_REQUEST_PERFORMANCE  = 3;
  /** Log level for showing all of the above, plus debugging */
  protected static final int LOG_LEVEL_DEBUG                = 10; // maximum


  private static final String RUNFORM_SESSION_ATTRIBUTE = "ifRunformSession";

  /**
   * One list shared by every session in this JVM. It is only touched inside static synchronized
   * methods, which share the class monitor.
   */
  private static Vector sActiveSessions = new Vector(100, 100);

  /**
   * Ids start at 1 and only grow, so a stopped session's id is never handed out again.
   */
  private static int sNextSessionId = 1;
  /**
   * Zero means the JVM id has not been read yet. It is set once from the first HttpSession seen.
   */
  private static int sJVM = 0;

  /** The underlying Runform server instance. */
  private RunformProcess mRunform;

  /**
   *  If the HttpSession associated with this session was created
   *  by this RunformSession, it is this flag's responsibility to
   *  destroy the HttpSession when we destroy our RunformSession.
   */
  private boolean         mServletSessionIsOurs  = false;

  /** Used for storing client ip and host name, for logging purposes */
  private String mClientIP;
  private String mClientHost;
  
  /** Used for performance measurement */
  private Perf mPerf;

  /** The log level for this session */
  private int mLogLevel;
  
  /** Context of the servlet which created this session */
  private ServletContext mServletContext;

  /**
  *  Constructor.  Determines the JVM id and stores this
  *  session in the given HttpSession.
  **/
  public RunformSession(HttpSession theSession)
  {
    mClientIP = "Unknown";
    mClientHost = "Unknown";
    
    mLogLevel = LOG_LEVEL_NONE;

    // The JVM id must be known before start, which passes it on to the process for port selection.
    getJVM(theSession);
    save(theSession);
  }


  /**
   *  Add a session to the global list of active sessions.
   *
   *  @returns The ID assigned to the newly added session.
   */
  private static synchronized int addActiveSession(RunformSession theSession)
  {
    sActiveSessions.addElement(theSession);
    // The id is taken after the session is in the list; both happen under the same lock.
    return sNextSessionId++;
  }


  /**
   *  Destroy all active sessions.
   */
  protected static synchronized void destroyAll()
  {
    // This loop ends only because stop removes each session from the list. It re-enters the class
    // monitor, which is already held here.
    while (!sActiveSessions.isEmpty())
    {
      RunformSession anActiveSession = (RunformSession)sActiveSessions.lastElement();
      try
      {
        anActiveSession.stop();
      } 
      catch (Exception anException)
      {
      }
    }
  }


  protected synchronized void dataToRunform(InputStream theData,
                                            int theReceivedBytes,
                                            boolean isProtectedData)
    throws java.io.IOException
  {
     mRunform.dataToRunform(theData, theReceivedBytes, isProtectedData);
  }


  /**
   *  Retrieve the RunformSession currently associated
   *  with this HttpSession, if any.
   *  If none exists, creates a new instance, which stores
   *  itself in HttpSession attribute "ifRunformSession".
   */
  public static RunformSession get(HttpSession theSession, ServletContext theServletContext)
  {
    RunformSession aSession = null;

    // A new HttpSession cannot hold the attribute yet, so the lookup is skipped.
    if (!theSession.isNew())
    {
      aSession = (RunformSession)theSession.getValue(RUNFORM_SESSION_ATTRIBUTE);
    }

    if (aSession == null)
    {
      aSession = new RunformSession(theSession);
    }

    // The context is replaced on every lookup, so logging goes to the servlet that handled the
    // latest request.
    aSession.setServletContext(theServletContext);
        
    return aSession;
  } //end get


  /**
   * Returns the InputStream of the active RunformProcess
   */
  protected InputStream getInputStream()
  {
    return mRunform.getInputStream();
  }

  /**
   * Determine the id of this JVM from the session id
   */
  private static synchronized void getJVM(HttpSession anHttpSession)
  {
    if (sJVM > 0)
      return;

    String aCookieValue = anHttpSession.getId();

    // The JVM id is the number after the last ".JS" in the session id; for example, "abc.JS2"
    // gives 2. A suffix that is not a number throws NumberFormatException.
    int aIndexPos = aCookieValue.lastIndexOf(".JS");
    // The marker must not start the id and must be followed by at least one character. Otherwise
    // the JVM id defaults to 1.
    if (aIndexPos > 0 && (aIndexPos+3) < aCookieValue.length())
    {
      String aJVMStr = aCookieValue.substring(aIndexPos+3);
      sJVM = Integer.parseInt(aJVMStr);
    }
    else
    {
      sJVM = 1;
    }
  }

  /**
   * Returns the performance measurement object
   */
  protected Perf getPerf()
  {
    return mPerf;
  }

  /**
   *  Determine if this servlet session has been started.
   */
  protected boolean isStarted()
  {
    return (mRunform != null);
  }

  /**
   * Log a given message
   */
  private void logMsg(String theMsg)
  {
    System.out.println(theMsg);
    
    // if servlet context is available, use it
    if (mServletContext != null)
      mServletContext.log(theMsg);
  }


  protected int read(byte[] theBuffer, int theContentLength) throws java.io.IOException
  {
     return mRunform.read(theBuffer, theContentLength);
  }

  /**
   *  Remove this RunformSession from the given HttpSession.
   */
  private void remove(HttpSession theSession)
  {
    theSession.removeValue(RUNFORM_SESSION_ATTRIBUTE);
  }


  /**
   *  Remove this RunformSession from the global list
   *  of active client sessions.
   */
  private static synchronized void removeActiveSession(RunformSession theSession)
  {
    sActiveSessions.removeElement(theSession);
  }


  /**
   *  Save this RunformSession into the given HttpSession.
   */
  private void save(HttpSession theSession)
  {
    // Only an HttpSession that is new at this point counts as ours, and only then does
    // stop(HttpSession) invalidate it.
    if (theSession.isNew())
    {
      mServletSessionIsOurs = true;
    }

    theSession.putValue(RUNFORM_SESSION_ATTRIBUTE, this);
  } //end save


  /**
  * Update details of the client
  */
  protected void setClient(String theClientHost,
                           String theClientIP)
  {
    // Update fields
    if (theClientHost != null)
      mClientHost = theClientHost;

    if (theClientIP != null)
      mClientIP = theClientIP;

  }

  /**
   * Set the context of the servlet which owns this session
   */
  private void setServletContext(ServletContext theServletContext)
  {
    mServletContext = theServletContext;
  }

  /**
   * Starts a Runform server process for this session.
   *
   * @param  theSession  The HttpSession requesting the new session.
   * @param  theRuntimeExecutable Runtime executable (null to use the default)
   * @param  theBasePort  The base port number
   * @param  theNumPorts  The number of ports available to each JVM
   * @param  theEnv     Environment values
   * @param  theLogLevel The log level for this session
   * @exception RunformException if the session cannot be created.
   */
  protected void start(HttpSession theSession,
                       String theRuntimeExecutable,
                       int theBasePort,
                       int theNumPorts,
                       String[] theEnv,
                       String theWorkingDir,
                       int theLogLevel)
    throws RunformException
  {
    // Set log level for this session
    mLogLevel = theLogLevel;
    
    // DEBUG: log the creation of a new session
    if (mLogLevel >= LOG_LEVEL_DEBUG)
      logMsg("Creating new Runtime Process "+((theRuntimeExecutable == null) ? "using default executable" : "using executable \""+theRuntimeExecutable+"\""));
    
    // If executable specified, use it, otherwise use default
    RunformProcess aProcess = (theRuntimeExecutable == null) ? 
                              new RunformProcess(sJVM, theBasePort, theNumPorts, theEnv, theWorkingDir) : 
                              new RunformProcess(theRuntimeExecutable, sJVM, theBasePort, theNumPorts, theEnv, theWorkingDir);

    // Form socket connection
    // It is possible that this attempt will occur so quickly,
    // that the server process has not had time to start. Therefore,
    // we attempt to connect several times, with pauses in between,
    // if we fail due to an IOException.
    try
    {
      aProcess.connect();
    }
    catch (IOException ex)
    {
      // mRunform is still null here, so this only unregisters the session; connect has already
      // killed the process.
      stop();
      throw new RunformException("ERROR: Unable to connect to server process", ex);
    }
      
    // This is assigned only after a successful connect, so isStarted stays false when start
    // throws.
    mRunform = aProcess;
    
    // Register this session
    int aSessionId = addActiveSession(this);

    // Create perf object
    mPerf = new Perf(aSessionId);

    // Set threshold at which something is considered a long lap
    mPerf.setLongLapThreshold(1000); // ms

    int aProcId = aProcess.getPID();
    
    
    if (mLogLevel >= LOG_LEVEL_SESSION_START_END)
    {
      logMsg("Forms session <"+mPerf.getInstNum()+"> process id "+aProcId+" started for "+mClientHost+" ("+mClientIP+")");
    }

  } // end start




  private void stop()
  {
    // Stop the server process
    if (mRunform != null)
      mRunform.stop(); 

    mRunform = null;

    // Unregister this session
    removeActiveSession(this);
  }

  /**
   *  Stop this session and associated HTTP session,
   *  if necessary (the HTTP session will only be stopped
   *  if this RunformSession got it in the first place).
   */
  public void stop(HttpSession theSession)
  {
    stop();

    // mPerf is created in start once the process runs; a session whose start failed has none.
    if (mLogLevel >= LOG_LEVEL_SESSION_START_END && mPerf != null)
    {
      String aMsg = "Forms session <"+mPerf.getInstNum()+"> ended";

      if (mLogLevel >= LOG_LEVEL_SESSION_PERFORMANCE)
      {
        logMsg(aMsg + "\n" + mPerf.getFullStatsMsg());
      }
      else
        logMsg(aMsg);
    }

    // Detach from the HTTP session
    remove(theSession);

    // An HttpSession this class did not create is only detached, never invalidated.
    if (mServletSessionIsOurs)
    {
      theSession.invalidate();
    }

  } // end stop

/**
 * Binding does nothing; removing the attribute or expiring the HttpSession stops the process.
 */
public void valueBound(HttpSessionBindingEvent event)
{
}

public void valueUnbound(HttpSessionBindingEvent event)
{
  stop();
}


}
