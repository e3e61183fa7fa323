package oracle.forms.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import oracle.forms.engine.RunformException;
import oracle.forms.net.HTTPHeaderTool;
import oracle.forms.perf.Perf;

public class ListenerServlet extends HttpServlet {

    private final static String TITLE = "Oracle Forms 6i Listener Servlet";
    private final static String CLASS_NAME = "oracle.forms.servlet.ListenerServlet";

    // servlet parameter names
    private static final String SERVLET_PARAM_START_PORT = "startPort";
    private static final String SERVLET_PARAM_MAX_PORTS = "maxPorts";

    // default servlet parameter values
    private static final int DEFAULT_START_PORT = 9031;
    private static final int DEFAULT_MAX_PORTS = 100;

    private static final String SERVLET_PARAM_EXECUTABLE = "executable";
    private static final String SERVLET_PARAM_TESTMODE =   "testmode";
    private static final String SERVLET_PARAM_ENVFILE = "envFile";
    private static final String SERVLET_PARAM_WORKINGDIR = "WorkingDirectory";

    // Servlet parameters (static, loaded at first instantiation)
    private static int sStartPort = DEFAULT_START_PORT;
    private static int sMaxPorts = DEFAULT_MAX_PORTS;

    private static boolean sGotStaticParams = false;

    // Servlet parameters (per-instance)
    private String mExecutable = null;
    private boolean mInTestMode = false;
    private boolean mGotInitParams = false;
    private String mEnvConfigFile = null;
    private String [] mEnv = null;
    private String mWorkingDir = null;

    private void checkTestCookie(HttpServletRequest req,
                                 PrintWriter out) {
        // getCookies() returns null when the request carries no cookies.
        Cookie[] cookies = req.getCookies();   // get all cookies
        boolean foundTestCookie = false;
        if (cookies != null) {
            for(int i = 0; i < cookies.length; i++){
                Cookie c = cookies[i];
                // The name is matched case-insensitively, so the "testCookie" set by setTestCookie
                // is found.
                if(c.getName().equalsIgnoreCase("testcookie")){
                    foundTestCookie = true;
                    out.println("Found test cookie: " + escapeHtml(c.getName()) + "=" + 
                                escapeHtml(c.getValue()) + "<BR>");
                }
            }
        }
        if(!foundTestCookie){
            out.println("testCookie not found !!<BR>");
        }
    }


    public void destroy() {
        RunformSession.destroyAll();
        super.destroy();
    }

    // called each time the servlet engine receives an HTTP GET
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        int logLevel = getLogLevel(request);
        String command = getCommand(request);

        if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
            logMsg("==============================================");
            logMsg("GET request received, cmd=" + command +
                   ", qstring=" + request.getQueryString());
        }

        // First check for commands which don't return an HTML page
        if (command.equalsIgnoreCase("getsessionurl")) {
            getSessionURL(request, response, logLevel);
            return;
        }
        if (command.equalsIgnoreCase("testsession")) {
            testSession(request, response);
            return;
        }

        // Commands which return HTML pages
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        printHeader(out);
        // The debugging and test commands are honoured only in test mode; otherwise they fall
        // through to the home page.
        if (command.equalsIgnoreCase("testjni")) {
            testJNI(out);
        } else if (command.equalsIgnoreCase("endsession")) {
            // getSession(true) creates a session if none exists, so invalidate() always has one to
            // act on.
            request.getSession(true).invalidate();
            printHomePage(request, out);
        } else if (mInTestMode && command.equalsIgnoreCase("info")) {
            printInfo(request, out);
        } else if (mInTestMode && command.equalsIgnoreCase("setcookie")){
            setTestCookie(request, response, out, false);
        } else if (mInTestMode && command.equalsIgnoreCase("setcookiesess")){
            setTestCookie(request, response, out, true);
        } else if (mInTestMode && command.equalsIgnoreCase("checkcookie")) {
            checkTestCookie(request, out);
        } else if (mInTestMode && command.equalsIgnoreCase("proctest")) {
            procTest(request, out);
        } else {
            printHomePage(request, out);
        }
        printFooter(out);
        out.close();
    }

    // called each time the servlet engine receives an HTTP POST
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {

        int logLevel = getLogLevel(request);
        int length = request.getContentLength();

        if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
            logMsg("***********************************************");
            logMsg("Got POST request, length = " + length);
            printHeaders(request);
        }

        // Retrieve the current session, creating it if needed.
        HttpSession session = request.getSession(true);
        if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
            printSessionDetails(request, session);
        }

        // Check for the special IFSession=close HTTP header,
        // or a request length of 0. Either condition signals us to
        // terminate the user session and the associated runform
        String closeSessionHdr = request.getHeader("IFSession");
        // getContentLength() returns -1 when the length is unknown. Only an explicit zero-length
        // body closes the session; -1 is forwarded as a normal request.
        if ( (closeSessionHdr != null &&
              closeSessionHdr.equalsIgnoreCase("close")) ||
             (length == 0) ) {

            RunformSession runformSession =
                RunformSession.get(session, getServletContext());
            if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
                logMsg("Got close Forms Session request");
            }

            // call RunformSession.stop to stop the process
            // (the HttpSession itself is not invalidated, as the
            // user is still using it)
            runformSession.stop(session);
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentLength(0);
            response.setHeader("Connection", "Close");
            return;
        }

        InputStream inStream;
        RunformSession runformSession =
            getRunformSession(session, logLevel);

        //For performance monitoring, count elapsed time etc.
        //Timing performed for a complete request and response cycle
        Perf perfMonitor = null;
        // perfMonitor is non-null exactly when logLevel >= 2. The check after the exchange must
        // use the same threshold, because it dereferences perfMonitor.
        if (logLevel >= RunformSession.LOG_LEVEL_SESSION_PERFORMANCE) {
            perfMonitor = runformSession.getPerf();
            perfMonitor.startTimer();
        }

        int bytesWrittenOut;
        // get the input and output streams
        try {
            // The whole request body is pushed to runform before any reply is read, since the
            // reply header only follows once runform has the request.
            inStream = request.getInputStream();

            // read the request from the browser and forward it
            // into the runform process's stdin
            runformSession.dataToRunform(inStream, length, false);
            inStream.close();

            // read response from Runform, and write it into the outputStream
            bytesWrittenOut = forwardResponseFromRunform(response, runformSession);

        } catch (IOException e) {
            // this appears to be fatal...
            String errMsg =
                "ERROR - unable to communicate with server process, " +
                "ending session";
            logMsg(errMsg);
            e.printStackTrace();
            runformSession.stop(session);
            throw new ServletException(errMsg);
        }

        if (logLevel >= RunformSession.LOG_LEVEL_SESSION_PERFORMANCE) {
            perfMonitor.stopTimer();
            perfMonitor.incrementByteCounts(length, bytesWrittenOut);
            if (logLevel >= RunformSession.LOG_LEVEL_REQUEST_PERFORMANCE) {
                logMsg(perfMonitor.getTimerMsg(length,bytesWrittenOut));
            }
        }
    }

    // read the response-header from runform's stdout and decode it
    // then forward remaining data to the browser.
    // Returns total bytes written to the response
    private int forwardResponseFromRunform(HttpServletResponse response,
                                           RunformSession runformSession)
        throws IOException, ServletException {

        HTTPHeaderTool httpTool = new HTTPHeaderTool();
        int bytesRead = 0;
        bytesRead = httpTool.parseResponseHeader(runformSession.getInputStream());

        // parseResponseHeader returns the number of header bytes consumed. Zero or less means
        // runform sent no header.
        if (bytesRead <= 0) {
            // a valid header should have been received !!
            throw new ServletException("No HTTP headers received from " +
                                       "runform");
        }

        // set the HTTP status for the response returned to the browser
        response.setStatus(httpTool.getStatus());

        // set the HTTP content length for the response returned to the browser
        int contentLength = httpTool.getContentLength();
        // A Content-Length of 0 is valid: status and headers go out and no body is read from
        // runform. A negative value means the header carried no usable length.
        if (contentLength >= 0) {
            response.setContentLength(contentLength);
            // Status, length and type must all be set before sendDataFromRunform calls
            // getOutputStream().
            response.setContentType("application/octet-stream");
            // getOutputStream() can be called after the response header has
            // been set
            sendDataFromRunform(response, runformSession, contentLength);
            return contentLength;
        } else {
            throw new ServletException(
                    "Invalid or absent Content-Length from runform");
        }
    }

    private String getCommand(HttpServletRequest request) {
        String command = null;
        // ifcmd is honoured only on GET. POSTs, and GETs without a non-empty ifcmd, take the
        // command from the last path element, e.g. ".../ListenerServlet/testSession".
        if (request.getMethod().toLowerCase().equals("get")) {
            command = request.getParameter("ifcmd");
        }
        if (command == null || command.length() == 0) {
            command = getLastPathElement(request);
        }
        if (command == null) {
            command = "none";
        }
        return command;
    }

    /**
     * Returns the NAME=VALUE entries of the "default" section. Returns null when no file is named,
     * the file cannot be read, or parsing fails.
     */
    private Vector getFormsEnv(String configFileName) {
    	Vector formsEnv = null;
    	if (configFileName != null) {
    		ConfigFileParser parser = null;
    		try{
    			parser = new ConfigFileParser(configFileName);
    		} catch (IOException excp){
    			logMsg("Unable to parse the ENV Config File"+excp.toString());
    			return null;
    		}
    		int errorLine = parser.populateVector();
    		// populateVector returns 0 on success, otherwise the number of the failing line.
    		if (errorLine != 0){
    			logMsg("ERROR parsing the Env Config File at line"+ errorLine);
    			return null;
    		} else {
    			formsEnv =  parser.getNameEqualValueParams("default");
    		}
    	} else {
    		return null;
    	}
		return formsEnv;
    }

    // get last section of the URI: /aaa/bbb/ccc => ccc
    private String getLastPathElement(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String lastElement = null;
        if ( uri != null ) {
            // lastIndexOf returns -1 when there is no '/', so the whole URI is used. A URI ending
            // in '/' yields an empty string, not "none". A path parameter (";jsessionid=..." of URL
            // rewriting) is not part of the element.
            lastElement = uri.substring(uri.lastIndexOf("/") + 1).split(";")[0];
        }
        if (lastElement == null) {
            lastElement = "none";
        }
        return lastElement;
    }

    // check the last section of the path from the URI from the
    // request and if it contains keywords turn on the appropriate
    // debugging level.
    private int getLogLevel(HttpServletRequest request) {
        // The level is chosen per request from the URL path. Level 1 is session, 3 is perf (timing
        // from 2 up, timing messages from 3 up), and 10 is debug, which enables all logging.
        String lastPathElement = getLastPathElement(request);
        int logLevel = RunformSession.LOG_LEVEL_NONE;

        if (lastPathElement.equalsIgnoreCase("perf")) {
            logLevel = RunformSession.LOG_LEVEL_REQUEST_PERFORMANCE;
        } else if (lastPathElement.equalsIgnoreCase("debug")){
            logLevel = RunformSession.LOG_LEVEL_DEBUG;
        } else if (lastPathElement.equalsIgnoreCase("session")){
            logLevel = RunformSession.LOG_LEVEL_SESSION_START_END;
        }
        return logLevel;
    }


    private RunformSession getRunformSession(HttpSession session,
                                             int logLevel)
        throws ServletException {
        RunformSession runformSession =
            RunformSession.get(session, getServletContext());
        // If the session not started, we start it
        if (!runformSession.isStarted()) {
            try {
                runformSession.start(
                    session,
                    mExecutable,
                    sStartPort,
                    sMaxPorts,
                    this.mEnv,
                    this.mWorkingDir,
                    logLevel);
            }catch (RunformException e) {
                logMsg("ERROR: Exception starting/connecting to runform" +
                       " process:\n" +
                       e.getLocalizedMessage() +
                       "\n due to following error:\n" +
                       e.getRootCause().toString());
                e.getRootCause().printStackTrace();
                throw new ServletException(e.toString());
            }
        }
        return runformSession;
    }

    // retrieve servlet parameters. Called from init().
    // The 'testmode' parameter enables extra debugging/test commands
    // on the home page if its value is "true" or "yes".
    private synchronized void getServletInitParams() {
        String val;
        String oracleHomeDir=null;
        // don't check literals for localization
        mExecutable = null;
        mInTestMode = false;

        for (Enumeration e = this.getInitParameterNames();
             e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            val = this.getInitParameter(name);
            if (val != null) {
                // Blank or whitespace-only values become null, so an empty parameter behaves
                // exactly like an absent one.
                val = val.trim();
                if (val.equals("")) {
                    val = null;
                }
            }

            // don't check literals for localization
            if (name.equalsIgnoreCase(SERVLET_PARAM_EXECUTABLE)) {

                mExecutable = val;
            } else if (name.equalsIgnoreCase(SERVLET_PARAM_TESTMODE)) {
                if ( (val != null) && (val.equalsIgnoreCase("yes") ||
                                       val.equalsIgnoreCase("true")) ) {
                    mInTestMode = true;
                }
            } else if (name.equalsIgnoreCase(SERVLET_PARAM_ENVFILE)) {
            	mEnvConfigFile = val;
                // A null result (no file named, read error or parse error) leaves mEnv as it was.
                Vector formsEnv =  getFormsEnv(this.mEnvConfigFile);
                boolean debugFlag = false;
                if (debugFlag) {
                	for (int i=0;i < formsEnv.size();i++ ) {
                		System.out.println("The ENV from the Config File is: "+formsEnv.elementAt(i));
                	}
                }
                if (formsEnv != null) {
                	this.mEnv = new String[formsEnv.size()];
                	for (int i=0;i < formsEnv.size();i++ ) {
                		this.mEnv[i] = (String)formsEnv.elementAt(i);
                        // Each env entry is NAME=VALUE. The name is matched case-insensitively,
                        // and only the text up to the next '=' is taken as the value, so a value
                        // containing '=' is cut short there.
                        StringTokenizer st = new StringTokenizer(this.mEnv[i],"=");
                        if (  st.nextToken().equalsIgnoreCase("oracle_home") ) {
                        	oracleHomeDir = st.hasMoreTokens() ? st.nextToken() : null;

                        }
                	}
                }
            } else if (name.equalsIgnoreCase(SERVLET_PARAM_WORKINGDIR)) {
                this.mWorkingDir = val;
            }
        }
        // Applies only when no WorkingDirectory parameter was given (a blank value counts as none)
        // and the env file set ORACLE_HOME. The directory is ORACLE_HOME plus forms60, joined with
        // the separator style the path already uses.
        if ( (mWorkingDir == null) && (oracleHomeDir != null) ) {
        	// No forward slashes: Microsoft Windows like path
        	if ( oracleHomeDir.indexOf('/') == -1) {
        		// Example: "C:\orant" becomes "C:\orant\forms60".
        		mWorkingDir = oracleHomeDir + "\\forms60";
        	}
        	// No backslashes: UNIX like path
        	if ( oracleHomeDir.indexOf('\\') == -1 ) {
        		// Example: "/u01/ora" becomes "/u01/ora/forms60".
        		mWorkingDir = oracleHomeDir + "/forms60";
        	}
        }
    }

    // return a URI containing only the servlet portion of the URI fro the request
    // e.g. /servlet/ListenerServlet/cmd -> /servlet/ListenerServlet  
    // This must be run per request rather than in our constructor/init()
    // method as the servlet engine may only inform us about our servlet uri
    // per request
    private String getServletURI(HttpServletRequest req) {
        String reqUri = req.getRequestURI();
        String servletUri = req.getServletPath();
        // When the engine reports no servlet path, the full request URI is returned unchanged.
        if (servletUri != null) {
            // Example: request URI "/ctx/servlet/ListenerServlet/info" with servlet path
            // "/servlet/ListenerServlet" is found at index 4 and gives
            // "/ctx/servlet/ListenerServlet". Index 0 (no prefix) and -1 (not found) both fall
            // back to the servlet path alone.
            int lastPathElementPos = reqUri.indexOf(servletUri);
            if (lastPathElementPos <= 0) {
                // should never be
                reqUri = servletUri;
            } else {
                reqUri = reqUri.substring(0, lastPathElementPos) + servletUri;
            }
        }
        return reqUri;
    }

    // Handles a getsessionurl request sent by the applet.
    // Rejects it if the runform session is already started; otherwise
    // returns the session-encoded URL path (or nothing if the URL
    // is not rewritten).
    private void getSessionURL(HttpServletRequest request,
                               HttpServletResponse response,
                               int logLevel)
        throws IOException, ServletException {
        PrintWriter out = null;
        String rewrittenURL = null;

        // Request an existing session from the servlet engine
        HttpSession session = request.getSession(true);
        if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
            printSessionDetails(request, session);
        }
        RunformSession runformSession =
            RunformSession.get(session, getServletContext());
        // A runform session already started for this HttpSession is treated as a second browser
        // window. The 404 makes the applet raise an exception instead of sharing the process.
        if (runformSession.isStarted()) {
            if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
                logMsg("getSessionURL: Rejecting connection from new browser " +
                       "window");
            }
            // return an error, this will generate
            // an exception in the applet.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.setContentLength(-1);
            return;
        }
        runformSession.setClient(request.getParameter("ifhost"),
                                 request.getParameter("ifip"));

        // Construct back a URL which points to absolute servlet engine
        // URI from the caller. We pass this to the Servlet engine API
        // encodeURL method which return the same URL if session
        // tracking is by cookies or adds the session id to the URL
        // if session tracking is by URL rewriting.
        String url = HttpUtils.getRequestURL(request).toString();
        String rewrittenUrl = response.encodeUrl(url);

        if (rewrittenUrl.equals(url)) {
            if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
                logMsg("getSessionurl(): encodeUrl had no effect");
            }
            rewrittenURL = null;
        } else {
            // parse https URLs as http
            if (rewrittenUrl.toLowerCase().startsWith("https")) {
                rewrittenUrl = "http" + rewrittenUrl.substring(5);
            }
            rewrittenURL = (new URL(rewrittenUrl)).getFile();

            if (logLevel >= RunformSession.LOG_LEVEL_DEBUG) {
                logMsg("  Input URL: " + url);
                logMsg("  RewrittenURL: " + rewrittenURL);
            }
        }

        // Return the result to the caller (applet)
        response.setContentType("text/plain");
        // An empty body tells the applet that no URL rewriting is in effect.
        if (rewrittenURL == null) {
            response.setContentLength(0);
        } else {
            response.setContentLength(rewrittenURL.length());
            out = response.getWriter();
            out.println(rewrittenURL);
            out.close();
        }
    }



    // Get static servlet parameters from the servletConfig object passed
    // to us by the servlet engine.
    private synchronized static void getStaticParams(ServletConfig config) {
        // Ports are static and shared by every instance of this servlet. Once the flag is set,
        // later instances keep the values read first.
        if (sGotStaticParams) {
            return;
        }

        for (Enumeration e = config.getInitParameterNames();
             e.hasMoreElements(); ) {
            String name = (String) e.nextElement();

            // don't check literals for localization
            if (name.equalsIgnoreCase(SERVLET_PARAM_START_PORT)) {
                String valStr = config.getInitParameter(name);
                // A value that is not a number, or is zero or negative, logs a warning and falls
                // back to the default. For example, "abc" or "-5" for startPort yields 9031.
                try {
                    int val = Integer.parseInt(valStr);
                    if (val <= 0) {
                        throw new Exception("Invalid " +
                                            SERVLET_PARAM_START_PORT +
                                            " parameter value");
                    }
                    sStartPort = val;
                } catch (Exception exc) {
                    sStartPort = DEFAULT_START_PORT;
                    String msg = "Warning: invalid " + SERVLET_PARAM_START_PORT +
                        " parameter value " + valStr + " ignored";
                    logMsg(config, msg);
                }
            } else if (name.equalsIgnoreCase(SERVLET_PARAM_MAX_PORTS)) {
                String valStr = config.getInitParameter(name);
                try {
                    int val = Integer.parseInt(valStr);
                    if (val <= 0) {
                        throw new Exception("Invalid " + SERVLET_PARAM_MAX_PORTS +
                                            " parameter value");
                    }
                    sMaxPorts = val;
                } catch (Exception exc) {
                    sMaxPorts = DEFAULT_MAX_PORTS;
                    String msg = "Warning: invalid " + SERVLET_PARAM_MAX_PORTS +
                        " parameter value " + valStr + " ignored"; 
                    logMsg(config, msg);
                }
            }
            // The flag is set once any init parameter has been examined. With no init parameters
            // at all it stays false and the defaults remain in use.
            sGotStaticParams=true;
        }
    }

    public void init(ServletConfig config) throws ServletException {
        // super.init must run first, because getInitParameter and getServletContext depend on the
        // stored config. Static port settings are read before the per-instance ones.
        super.init(config);
        getStaticParams(config);
        getServletInitParams();

        logMsg(
          "ListenerServlet init(): using the following settings:\n" +
          "    Executable name:  " + mExecutable + "\n" +
          "    TestMode:         " + mInTestMode + "\n" +
          "    EnvFile:          " + mEnvConfigFile + "\n" +
          "    WorkingDirectory: " + mWorkingDir + "\n" +
          "    StartPort:        " + sStartPort + "\n" +
          "    MaxPorts:         " + sMaxPorts);
    }

    // log a message to the console and to the servlet context log
    private void logMsg(String msg) {
        System.out.println(msg);
        getServletContext().log(msg);
    }

    // Same as above but for static callers, using the servlet config
    private static void logMsg(ServletConfig config, String msg) {
        System.out.println(msg);
        config.getServletContext().log(msg);
    }

    // print out the page footer
    private void printFooter(PrintWriter out) throws IOException {
        out.println("</body>");
        out.println("</html>");
    }

    // print out the page header
    private void printHeader(PrintWriter out) throws IOException {
        out.println("<html>");
        out.println("<head>");
        out.println("<title>" + TITLE + "</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<h1>" + TITLE + "</h1>");
    }

    // Print this request's headers, for debugging purposes
    // Should only be called if logging is on to avoid wasted CPU
    public void printHeaders(HttpServletRequest request) {
        Enumeration headerList = request.getHeaderNames();
        logMsg("HTTP request headers:");
        while (headerList.hasMoreElements()) {
            String header = (String) headerList.nextElement();
            logMsg ("    " + header + ": " +
                    request.getHeader(header));
        }
    }

    // print out the main servlet home page
    private void printHomePage(HttpServletRequest request, PrintWriter out)
        throws IOException {
        out.println("The Forms listener servlet is up and running.");
        // The request-derived path is escaped before it goes into the href attributes.
        String reqUrl = escapeHtml(getServletURI(request));
        // Each link ends in a command name that getCommand reads back from the last path element.
        out.println("<P><a href=\"" + reqUrl + "/testJNI\">" +
                    "Test native method call (JNI)</a>");
        out.println("<P><a href=\"" + reqUrl + "/testSession\">" +
                    "Test servlet engine session support</a>");
        if (mInTestMode) {
            out.println("<P><a href=\"" + reqUrl + "/info\">" +
                        "More information (for debugging)</a>");
            out.println("<P><a href=\"" + reqUrl + "/setcookie\">" +
                        "Set a test Cookie in the browser</a>");
            out.println("<P><a href=\"" + reqUrl + "/checkcookie\">" +
                        "Check if test cookie is set in browser</a>");
            out.println("<H4>Process test (create N runtime processes)</H4>");
            out.println("<FORM method=\"GET\" name=\"procTestForm\" ");
            out.println("    action=\"" + reqUrl + "\">");
            // Submits to the servlet's own URI with ifcmd=procTest. Command matching is
            // case-insensitive, so this reaches proctest.
            out.println("<INPUT type=\"HIDDEN\" NAME=\"ifcmd\" VALUE=\"procTest\">");
            out.println("Number of runtime processes:");
            out.println("<INPUT type=\"TEXT\" NAME=\"nprocs\" SIZE=\"5\" ");
            out.println("   VALUE=\"" + "1\">");
            out.println("<INPUT type=\"SUBMIT\" value=\"Go\">");
            out.println("</FORM>");
        }
    }

    // display runtime information about the current servlet environment,
    // request, and session.
    public void printInfo(HttpServletRequest request, PrintWriter out) {

        out.println("<h2>Paths</h2>");
        printNameValue("request.getPathInfo()",
                       request.getPathInfo(),
                       out);
        printNameValue("request.getServletPath()",
                       request.getServletPath(),
                       out);
        printNameValue("request.getRequestURI()",
                       request.getRequestURI(),
                       out);
        printNameValue("request.getPathTranslated()",
                       request.getPathTranslated(),
                       out);
        printNameValue("HttpUtils.getRequestURL(request)",
                       HttpUtils.getRequestURL(request).toString(),
                       out);
        printNameValue("Internal getServletURI() call",
                       getServletURI(request),
                       out);
        printNameValue("Internal getCommand() call",
                       getCommand(request),
                       out);

        // http headers
        out.println("<h2>HTTP Headers</h2>");
        Enumeration headerList = request.getHeaderNames();
        while (headerList.hasMoreElements()) {
            String header = (String)headerList.nextElement();
            printNameValue(header,
                           request.getHeader(header),
                           out);
        }

        // other stuff from the servlet request object
        out.println("<h2>Other stuff from request object</h2>");
        printNameValue("request.getScheme()",
                       request.getScheme(),
                       out);
        printNameValue("REQUEST_METHOD",
                       request.getMethod(),
                       out);
        printNameValue("QUERY_STRING",
                       request.getQueryString(),
                       out);
        printNameValue("REMOTE_ADDR",
                       request.getRemoteAddr(),
                       out);
        printNameValue("REMOTE_HOST",
                       request.getRemoteHost(),
                       out);
        printNameValue("REMOTE_USER",
                       request.getRemoteUser(),
                       out);
        printNameValue("SERVER_NAME",
                       request.getServerName(),
                       out);
        printNameValue("SERVER_PORT",
                       Integer.toString(request.getServerPort()),
                       out);
        printNameValue("SERVER_PROTOCOL",
                       request.getProtocol(),
                       out);
        printNameValue("this.getAuthType()",
                       request.getAuthType(),
                       out);

        // parameters from a GET or POST
        out.println("<h2>Parameters (query or post)</h2>");
        Enumeration paramList = request.getParameterNames();
        while (paramList.hasMoreElements()) {
            String param = (String)paramList.nextElement();
            String vals[] = request.getParameterValues(param);
            for (int i = 0 ; i < vals.length ; i++) {
                printNameValue(escapeHtml(param),
                               vals[i],
                               out);
            }
        }

        // Servlet init parameters
        out.println("<h3>Servlet initialization parameters " +
                    "(from GenericServlet)</h3>");
        Enumeration initParamList = this.getInitParameterNames();
        while (initParamList.hasMoreElements()) {
            String param = (String)initParamList.nextElement();
            printNameValue(param, this.getInitParameter(param), out);
        }

        // Other information
        ServletContext cxt = this.getServletContext();
        printNameValue("context.getServerInfo()",
                       cxt.getServerInfo(),
                       out);
    }

    private void printNameValue(String name, String val, PrintWriter out) {
        out.println(name + " = " + escapeHtml(val) + "<BR>");
    }

    // escape HTML special characters so request data can't inject markup
    private static String escapeHtml(String s) {
        if (s == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void printSessionDetails(HttpServletRequest request,
                                     HttpSession session) {
        boolean fromCookie = request.isRequestedSessionIdFromCookie();
        if (session.isNew()) {
            logMsg("++++++++++++++++++++++++++++++++++++++++++");
            logMsg("NEW servlet session, id = " + session.getId());
            String invalidSessionId = request.getRequestedSessionId();
            if (invalidSessionId != null) {
                String cookieMsg;
                if (request.isRequestedSessionIdFromCookie()) {
                    cookieMsg = ", from cookie)";
                } else {
                    cookieMsg = ", not from cookie)";
                }
                logMsg("(requested, invalid session id was " +
                       invalidSessionId + cookieMsg);
            }
        } else {
            String cookieMsg;
            if (fromCookie)
                cookieMsg = ", from cookie";
            else
                cookieMsg = ", not from cookie";
            logMsg("Existing servlet session, id = " + session.getId() +
                   cookieMsg);
        }
    }

    // Test to create a given number of runtime processes
    private synchronized void procTest(HttpServletRequest request,
                                       PrintWriter out) {
        // A missing or non-numeric nprocs leaves the count at 1, since Integer.parseInt throws
        // NumberFormatException for both null and bad text.
        int maxProcs = 1;
        int currentProc = 0;
        String what = "No message";
        // Get process count parameter from query string
        try {
            maxProcs =
                Integer.parseInt(request.getParameter("nprocs"));
        }
        catch (NumberFormatException e) {
            String msg = "Warning: invalid nprocs query parameter, using 1<BR>";
            out.println(msg);
            logMsg(msg);
        }

        String msg = "Process test starting with " + maxProcs + " processes...<BR>";
        out.println(msg);
        logMsg(msg);

	RunformProcess[] processes = new RunformProcess [Math.max(maxProcs, 0)];
	try {
	for (int i = 0 ; i < maxProcs ; i++) {
            currentProc = i + 1;
            what = "create ";
            msg = "Creating process " + currentProc;
            out.println(msg + "<BR>");
            logMsg(msg);
            // Test processes use the default port range and no env or working directory. Of the
            // configured settings, only the executable is applied.
            RunformProcess rp =
            new RunformProcess(
                mExecutable,
                1,
                DEFAULT_START_PORT,
                DEFAULT_MAX_PORTS,
                null,
                null);
            what = "connect to ";
            msg = "Connecting to process " + currentProc;
            out.println(msg + "<BR>");
            logMsg(msg);
            rp.connect();
            processes[i]=rp;
                }
	} catch (Exception e) {
            msg = "ERROR: Failed to " + what + currentProc + "th process:\n" +
                e + "\nAborting test...";
            out.println(msg + "<BR");
            logMsg(msg);
            // The failing process was never stored in the array, so it is excluded from the count
            // of processes to stop.
            currentProc--;
    	}
        msg = currentProc + " processes started and connected to.";
        out.println(msg + "<BR>");
        logMsg(msg);
        msg = "Stopping the " + currentProc + " runtime processes";
        out.println(msg + "<BR>");
        logMsg(msg);
	// Only processes that were created and connected are stopped; the null check covers unfilled
	// slots.
	for (int i = 0 ; i < currentProc ; i++) {
        RunformProcess rp = processes[i];
        if (rp != null) {
        	rp.stop();
                }
    	}
        msg = "Process test complete";
        out.println(msg);
        logMsg(msg);
    }

    // read exactly contentLength bytes from the runform process and
    // send them to the browser
    private void sendDataFromRunform (HttpServletResponse response,
                                      RunformSession runformSession,
                                      int contentLength)
        throws IOException, ServletException {
        // A zero-length reply leaves the output stream untouched.
        if (contentLength <= 0) {
            return;
        }
        // The whole body is buffered in one byte array of contentLength bytes. A short read from
        // runform fails the request rather than sending a truncated body.
        byte[] bfr = new byte[contentLength];
        int cnt = runformSession.read(bfr, contentLength);
        if (cnt != contentLength) {
            throw new ServletException(
                "Failed to read " + contentLength + "bytes from runform");
        }
        OutputStream os = response.getOutputStream();
        os.write(bfr, 0, cnt);
        os.flush();
        os.close();
    }

    // set a test cookie so we can check if the client has cookies enabled
    private void setTestCookie(HttpServletRequest req,
                               HttpServletResponse resp,
                               PrintWriter out,
                               boolean createSession) {
        // Only the setcookiesess variant also creates a servlet session, so the cookie test can
        // run with and without one.
        if(createSession) {
            req.getSession(true);
        }
        Cookie cookie = new Cookie("testCookie", "testCookieValue");
        // Path "/" makes the browser return the cookie for every path on the host, including the
        // checkcookie URL.
        cookie.setPath("/");
        resp.addCookie(cookie);
        out.println("Test cookie set: <BR>" +
                    "  name: " +  cookie.getName() + "<BR>" +
                    "  value: " + cookie.getValue() + "<BR>" +
                    "  path: " +  cookie.getPath() + "<BR>" +
                    "  maxAge: " + cookie.getMaxAge() + "<BR>");
    }

    private void testJNI(PrintWriter out) throws IOException {

        // Run nInitLib to check that the native library loads
        // and its JNI routines are linked
        out.println("Calling RunformProcess.nInitLib()...<BR>");
        // Catches Error rather than Exception, because a missing or unlinked native library
        // surfaces as a LinkageError such as UnsatisfiedLinkError.
        try {
            RunformProcess.nInitLib();
            out.println("RunformProcess.nInitLib() succeded<BR>");
        } catch (Error e) {
            out.println("RunformProcess.nInitLib() failed:" +
                        "<BR><PRE>");
            e.printStackTrace();
            out.println(e + "</PRE>");
            out.println("Your server configuration needs correcting.  ");
            out.println("Please refer to the Forms documentation " +
                        "for details");
        }
    }

    // Test function used to check if the servlet engine's session
    // support is working
    private void testSession(HttpServletRequest req, HttpServletResponse resp)
        throws IOException {
        HttpSession session = req.getSession(true);
        int testValue;
        // A session counts as just created only if it is new and carries no test value. The random
        // value is stored on first sight of a session, new or not, so reloads show whether the same
        // session comes back.
        boolean noTestValue = (session.getValue("iftest") == null);
        boolean justCreated = (noTestValue && session.isNew());
        if (noTestValue) {
            testValue = new Random().nextInt();
            session.putValue("iftest", new Integer(testValue));
        } else {
            testValue = ((Integer)session.getValue("iftest"));
        }

        // Get current request URL
        String reqURL = HttpUtils.getRequestURL(req).toString();
        String cookieURL = reqURL + "?ifsess=cookie";
        String reqPlusURLString = reqURL + "?ifsess=url";
        String redirectUrl = resp.encodeRedirectUrl(reqPlusURLString);
        String endSession = req.getParameter("endsession");
        boolean endIt = (endSession != null);
        // Redirect sequence: a first visit goes to ?ifsess=cookie. If that arrives as a new
        // session, cookies did not work and the client is sent to the URL-rewritten ?ifsess=url. A
        // new session there too means neither tracking method works.
        if (justCreated && !endIt) {
            logMsg("New servlet session established");
            String ifSess = req.getParameter("ifsess");
            if (ifSess == null) {
                // Not called by client recursively - check for cookie
                // or URL rewriting support
                logMsg("Sending redirect to " + cookieURL);
                resp.sendRedirect(cookieURL);
            } else if (ifSess.equals("cookie")) {
                // cookies did not keep the session - try URL rewriting
                logMsg("Sending redirect to " + redirectUrl);
                resp.sendRedirect(redirectUrl);
            } else {
                // Redirection returned to the caller still created a
                // new session, so the server does not support sessions
                // at all....
                resp.setContentType("text/html");
                PrintWriter out = resp.getWriter();
                printHeader(out);
                out.println("ERROR: Unable to initiate a servlet session !!" +
                            "<BR>Please change your Web Browser settings to " +
                            "accept cookies, or use a servlet engine which " +
                            "supports session tracking by URL rewriting");
                ServletContext ctx = this.getServletContext();
                out.println("<BR><BR>Your server software is:<BR>" +
                            "nbsp;nbsp;nbsp;" + ctx.getServerInfo());
                out.close();
            }
        } else {
            // Existing session
            resp.setContentType("text/html");
            PrintWriter out = resp.getWriter();
            printHeader(out);
            if (req.getParameter("endsession") != null) {
                session.invalidate();
                out.println("Session invalidated<BR");
            } else {
                String mode = "an unknown method";
                if (req.isRequestedSessionIdFromCookie()) {
                    mode = "cookies";
                } else {
                    // An engine whose servlet API lacks isRequestedSessionIdFromUrl throws
                    // NoSuchMethodError. Catching it keeps the page working, with the mode
                    // reported as unknown.
                    try {
                        if (req.isRequestedSessionIdFromUrl()) {
                            mode = "URL rewriting";
                        }
                    } catch(NoSuchMethodError e) {
                        logMsg(e.getMessage());
                    }
                }
                out.println("A servlet session is now active. " +
                            "It is being tracked using " + mode + ".<BR>" +
                            "Test session data " +
                            "is the integer value:<BR>&nbsp;&nbsp;&nbsp;&nbsp;"
                            + testValue);
                out.println("<BR>It should remain the same when you " +
                            "click your Browser's Reload or Refresh button");
            }
            printNameValue("<BR>Cookie header ",
                           req.getHeader("cookie"),
                           out);
            out.println("<BR><BR>");
            out.println("<A HREF=\"" + escapeHtml(getServletURI(req)) + "\">" +
                        "Listener Servlet Home Page");
            out.close();
        }
    }
}
