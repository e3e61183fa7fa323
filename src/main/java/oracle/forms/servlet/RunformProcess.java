package oracle.forms.servlet;

import oracle.forms.engine.RunformException;
import oracle.forms.net.HTTPHeaderTool;

/**
 * The class representing the Runform Server process.
 * This represents an 'instance' of the server. This class contains
 * the methods to create (start) and destroy (stop) the process, and
 * read from and write to it.
 * 
 * This class implements 'shell' methods to access the
 * Runform process. Each instance of this class represents a single
 * instance of the Runform process, which can ONLY be accessed by
 * a single client. Therefore, these methods are NOT intended for
 * access by multiple threads.
 */
public class RunformProcess
{
  /**
   * Loads the native library and initialises it while the class is being initialised, so that
   * every native method below is bound before any instance can exist.
   */
  static
  {
    try
    {
      System.loadLibrary("ifjsl60");
    }
    catch (Error e)
    {
      System.out.println("RunformProcess Error: unable to load ifjsl60 !");
      e.printStackTrace();
      // Rethrowing makes class initialisation fail, so any later use of this class in the same JVM
      // raises NoClassDefFoundError instead of running without its native methods.
      throw(e);
    }
    
    // This runs only after the library has loaded. An UnsatisfiedLinkError here means the library
    // was found but nInitLib could not be bound.
    try
    {
      // Initialise the native library as soon as the class is loaded
      nInitLib();
    }
    catch (Error e)
    {
      System.out.println("RunformProcess Error: unable to call Java native methods (nInitLib) !");
      System.out.println("Please check the CLASSPATH seen by the servlet engine");
      e.printStackTrace();
      throw(e);
    }
  }

  /** Name of the library to load for native methods */
  final static String NATIVE_METHODS_LIB_NAME = "ifjsl60";

  /** Used to determine when to stop the process */
  final static long STOP_WAIT_TIME = 5000;

  /** Number of seconds a read from Runform can wait */
  static final int RUNFORM_READ_WAIT_TIME = 3600;

  /** Whether the runform process is running */
  private boolean mIsRunning = false;

  /** The socket used for communication */
  private java.net.Socket mSocket;

  /** Stream for reading data from Runform */
  private java.io.InputStream mFromRunform;

  /** Stream for sending data to Runform */
  private java.io.OutputStream mToRunform;
  
  /** Buffer for the request sent to Runform */
  private byte[] mBuf = new byte[6000];

  /** Port to use when creating socket */
  private int mPort;

  /** Process id of the server process */
  private int mProcId;

  /** Next port to use */
  private static int sNextPort = 0;


  /**
   * Constructor.
   * 
   * Invokes the native method 'nStartProcess' to
   * actually create the Runform server process.
   *
   * @param theJvmId     the id of the jvm the process is running in
   * @param thePort      base port number - # of server ports used
   * @param theNumPorts  number of ports used by the server started by each servlet process
   * @param theEnv       environment variables to set for this process
   * @exception RunformException if the creation of the server process fails
   **/
  public RunformProcess(int theJvmId, int thePort, int theNumPorts, 
                        String[] theEnv, String theWorkingDir)
    throws RunformException
  {
    // A null executable means the default one is used. The other constructor passes it on to the
    // native call as an empty string.
    this(null, theJvmId, thePort, theNumPorts, theEnv, theWorkingDir);
  }


  /**
   * Constructor.
   * 
   * Invokes the native method 'nStartProcess' to
   * actually create the Runform server process.
   *
   * @param theExe       optional: specific executable (null for using default)
   * @param theJvmId     the id of the jvm the process is running in
   * @param thePort      base port number - # of server ports used
   * @param theNumPorts  number of ports used by the server started by each servlet process
   * @param theEnv       environment variables to set for this process
   * @exception RunformException if the creation of the server process fails
   **/
  public RunformProcess(String theExe, int theJvmId, int thePort, int theNumPorts, 
                        String[] theEnv, String theWorkingDir)
    throws RunformException
  {
    // The port is chosen before the process starts because the process learns its port only from
    // the "webfile=HTTP-<port>" argument. For example, port 9001 gives "webfile=HTTP-9001".
    mPort = getNextPort(theJvmId, thePort, theNumPorts);

    // Start actual Runform Server process, using native call
    int theProcId = nStartProcess((theExe == null)? "" : theExe, 
                                  "webfile=HTTP-"+mPort,
                                  theEnv,
                                  theWorkingDir);
    // Zero or a negative value means failure, and the code is put in the exception message. In
    // that case mProcId is never set and no instance is returned.
    if (theProcId <= 0)
    {
      mIsRunning = false;
      throw new RunformException("Error "+theProcId+" from nStartProcess");
    }

    // Set up member variables
    mProcId = theProcId;

    mIsRunning = true;
  }

  /**
   * Connect to the Runform Server process.
   * 
   * Attempts to form a socket connection with the server.
   *
   * @exception IOException  if the socket connection is not formed
   */
  public synchronized void connect() throws java.io.IOException
  {
    // With a one-second pause after each failed attempt except the last, the server gets about 19
    // seconds to start listening.
    final int MAX_SOCKET_RETRIES = 20;
    
    // Form socket connection.
    // It is possible that this attempt will occur so quickly,
    // that the server process has not had time to start. Therefore,
    // we attempt to connect several times, with pauses in between,
    // if we fail due to an IOException.
    for (int i = 0; i < MAX_SOCKET_RETRIES; ++i)
    {
      try
      {
        mSocket = new java.net.Socket(java.net.InetAddress.getLocalHost(), 
                                      mPort);
        // Setting the counter to the limit ends the loop after the first successful connect.
        i = MAX_SOCKET_RETRIES;
      }
      catch (java.io.IOException e)
      {
        // On the last attempt, stop the Runform Server process
        if (i >= MAX_SOCKET_RETRIES - 1)
        {
          // The server process is killed before the last IOException is rethrown, so a failed
          // connect leaves no process running.
          stop();
          throw(e);
        }

        // Pause and try again
        try
        {
          // An interrupt only shortens this pause; the retry loop carries on.
          Thread.sleep(1000);
        }
        catch (InterruptedException e2)
        {
        }
      }
    }

    // Let the read block for up to the specified time, so that it
    // times out instead of blocking forever if runform dies
    mSocket.setSoTimeout(RUNFORM_READ_WAIT_TIME*1000);

    // Initialise streams to and from runform
    mToRunform   = mSocket.getOutputStream();
    mFromRunform = mSocket.getInputStream();

    mIsRunning = true;
  }

  /**
   * Send the whole of a data stream representing an HTTP request to the runform process.
   * Copies the request header and the data stream to a buffer before sending.
   */
  public synchronized void dataToRunform(java.io.InputStream theStream,
                                         int theReceivedBytes,
                                         boolean isProtectedData) 
  throws java.io.IOException
  {
    // Init tool
    HTTPHeaderTool aHdrTool = new HTTPHeaderTool(null, 0, "localhost", mPort, null);

    // Send Header to Runform
    byte[] aReqHdr = aHdrTool.makeRequestHeader(theReceivedBytes, isProtectedData).getBytes();
    // The header and the body are sent together from the one 6000-byte buffer, so the body may be
    // at most 6000 minus the header length. For example, a 200-byte header allows up to 5800 body
    // bytes.
    int aHeaderLength = aReqHdr.length;
    int aBytesReadThisTime = 0;
    // A header longer than the buffer makes arraycopy throw IndexOutOfBoundsException before the
    // size check is reached.
    System.arraycopy(aReqHdr, 0, mBuf, 0, aHeaderLength);

    // Add the data to the rest of the header
    int aBytesTotal = 0;
    if (theReceivedBytes > (mBuf.length - aHeaderLength))
    {
      throw new java.io.IOException("Data to send to runform exceeds buffer size");
    }
    
    // Keep reading until the expected amount of data has arrived
    // or the end of the stream is reached
    while (aBytesTotal < theReceivedBytes && aBytesReadThisTime != -1)
    {
      // Data goes just after the header, and each read asks only for the bytes still missing, so
      // nothing past theReceivedBytes is taken from the stream.
      aBytesReadThisTime = theStream.read(mBuf, 
                                          aBytesTotal + aHeaderLength,
                                          theReceivedBytes - aBytesTotal);
      if (aBytesReadThisTime > 0)
      {
        aBytesTotal += aBytesReadThisTime;
      }
    }

    // Make sure all of the data arrived
    if (aBytesTotal != theReceivedBytes)
    {
      // This is reached only when the stream ended before theReceivedBytes body bytes arrived;
      // nothing has been written to the process yet.
      throw new java.io.IOException("Unable to read whole response from runform");
    }

    // Flush the request data to runform at this point
    mToRunform.write(mBuf,
                     0, // no offset
                     theReceivedBytes + aHeaderLength);
    mToRunform.flush();
  }

  /**
   * End the Runform session
   */
  protected void endSession()
  {
    stop();
  }

  /**
   * Flush the outgoing datastream
   */
  private void flush() throws java.io.IOException
  {
     mToRunform.flush(); 
  }

  /**
   * Returns a reference to the input stream used in communication with the server process
   */
  protected java.io.InputStream getInputStream() 
  { 
    return mFromRunform; 
  }

  /**
   * Get the next port to use for the server process.
   * Assumes a range of ports available to each JVM, starting from 'thePort'.
   * Works with the private 'sNextPort' member. This method will
   * increment 'sNextPort' by 1, ensuring that we loop within the range of ports available.
   *
   * @param theJvmId     the id of the jvm
   * @param thePort      base port number
   * @param theNumPorts  number of ports available to each jvm
   * @return int The next port to use for the server process
   */
  synchronized private static int getNextPort(int theJvmId,
                                              int thePort,
                                              int theNumPorts)
  {
    // Each JVM owns a block of theNumPorts ports, numbered by JVM id from 1. For example, base
    // 9000, 10 ports and JVM 3 give ports 9020 to 9029.
    int aPortForJVM = thePort + (theNumPorts * (theJvmId - 1));

    // Zero means no port has been handed out yet. The counter is static, so all processes in this
    // JVM share the same block and cycle through it.
    if (sNextPort == 0)
      sNextPort = aPortForJVM;

    int aResultPort = sNextPort;

    // After the last port of the block, the counter wraps to the first port. With block 9020 to
    // 9029, the call that returns 9029 leaves the counter at 9020.
    sNextPort++;

    // If we have reached the max of ports to use, loop back to start
    if (sNextPort >= (aPortForJVM + theNumPorts))
      sNextPort = aPortForJVM;

    return aResultPort;
  }

  /**
   * Get the process id of the runform process
   *
   * @return int The process id
   */
  protected int getPID()
  {
    return mProcId;
  }

  /**
   * Tests if this 'RunformProcess' instance is currently running
   */
  public boolean isRunning() 
  {
    // This asks the native layer each time, so it reflects a process that has died on its own.
    // mIsRunning is not consulted.
    return nIsRunning(mProcId);
  }

  /**
   * Initialises the native library.
   */
  public static native void nInitLib();

  /**
   * Native method to determine if the runform server process
   * associated with 'procId' is active.
   */
  private native boolean nIsRunning(int procId);

  /**
   * Native method to stop a server instance, the
   * process of which is identified by 'procId'.
   */
  private native void nKillProcess(int procId);

  /**
   * Native method to start a server process.
   * 
   * @param theEnv   the environment to define for the process
   * @return the process id of the new process; zero or less on failure
   * @exception RunformException   if the server process is not created
   */
  private native int nStartProcess(String theRuntimeExe,
                                   String theRuntimeArg,
                                   String[] theEnv,
                                   String theWorkingDir)
    throws RunformException;

  /**
   * Read from the input stream from Runform
   * 
   * @param  theBuffer                 the buffer to read into
   * @param  theContentLength          the number of bytes expected
   * @return the number of bytes read
   */
  protected int read(byte[] theBuffer, int theContentLength) throws java.io.IOException
  {
    // Set up vars
    int aReadResult = 0;
    int aTotalBytes = 0;

    // The loop target is the smaller of the expected length and the buffer length. For example, a
    // 4096-byte buffer and an expected length of 100 wait for 100 bytes or the end of the stream.
    int aExpectedContentLength = (theContentLength < theBuffer.length) ? theContentLength : theBuffer.length;

    // Perform blocking reads until the expected number of bytes
    // has been received or the end of the stream is reached
    while (aTotalBytes < aExpectedContentLength && aReadResult != -1)
    {
      try
      {
        // A placeholder that a returned read result always replaces. It is never -1, so it cannot
        // end the loop by itself.
        aReadResult = -9999;    
        aReadResult = mFromRunform.read(theBuffer,
                                        aTotalBytes,
                                        aExpectedContentLength - aTotalBytes);

        // Only positive results are counted
        if (aReadResult > 0)
        {
          aTotalBytes += aReadResult;
        }
      }
      catch (java.io.InterruptedIOException e)
      {
        // Read timeout has been exceeded: count what was transferred and stop
        aReadResult = e.bytesTransferred;
        // The read timed out after RUNFORM_READ_WAIT_TIME seconds. Any bytes moved before the
        // timeout are counted, and the method returns fewer bytes than the target.
        System.out.println("InterruptedIOException while reading data from runform");
        System.out.println("Bytes read this time (from exception) = "+aReadResult);
        if (aReadResult > 0)
        {
          // Add to total bytes
          aTotalBytes += aReadResult;
        }
        break;
      }
    }
    return aTotalBytes;
  }

  /**
   * Stop this instance of the runform server process.
   */
  public void stop()
  {
    // Only kill the server if it is still running
    if (isRunning())
      nKillProcess(mProcId);

    // The socket is closed whether or not the process was still running. A failure while closing
    // is ignored so that stop always completes.
    try
    {
      if (mSocket != null) 
        mSocket.close();
    }
    catch (java.io.IOException e)
    {
    }
    mIsRunning = false;
  }

  /**
   * Write to the output stream to Runform
   */
  private void write(byte[] theDataToSend) throws java.io.IOException
  {
     mToRunform.write(theDataToSend);
  }

}
