/*
 * Drives the listener servlet over HTTP and checks the runform processes it starts, finding their
 * pids in its log and inspecting them through Linux /proc. startUp copies System.out into sLog so
 * the tests can search the log. resetPorts clears the static port state so that the runners and
 * testProcessSettings start from the first port. A session's first POST starts a process and
 * relays the body to it, returning its answer; later POSTs reuse that process. An IFSession close
 * header, a zero-length POST or the end of the HTTP session stops it.
 */
package oracle.forms.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The listener servlet through the real web app: sOn with the shipped test mode and an env file,
 * sOff with test mode off and a WorkingDirectory. Both on ports 9500-9501 (startPort and maxPorts
 * are static, read once per JVM: reset here). The servlet's log is taken from System.out.
 */
public class ListenerServletTest
{
    /**
     * The runform executable comes from a system property. testProcessSettings expects it first on
     * each process's command line.
     */
    static final String RUNFORM = System.getProperty("runform.executable");
    static final ByteArrayOutputStream sLog = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so log bytes can still be echoed to it and restored at the end.
     */
    static final PrintStream sOut = System.out;
    static WebAppRunner sOn;
    static WebAppRunner sOff;
    static Path sDir;

    @BeforeClass
    public static void startUp() throws Exception
    {
        // Each byte goes both to sLog and to the real console. Autoflush is on so log lines are
        // printed as they come.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int theByte)
            {
                sLog.write(theByte);
                sOut.write(theByte);
            }
        }, true));
        // This runs before either runner starts, so each servlet reads its static params afresh.
        resetPorts();
        sDir = Files.createTempDirectory("listener");
        // forms60 under ORACLE_HOME must exist: testProcessSettings expects sOn's processes to run
        // there.
        Files.createDirectory(sDir.resolve("forms60"));
        Path aEnv = Files.writeString(sDir.resolve("env.cfg"),
                                      "[default]\nORACLE_HOME=" + sDir + "\nFoo=bar=1\n[other]\nNOT=this\n");
        sOn = WebAppRunner.start("ListenerServlet", "executable", RUNFORM, "startPort", "9500",
                                 "maxPorts", "2", "envFile", aEnv.toString());
        // Both runners use ports 9500-9501; the port counter is static and shared between them.
        sOff = WebAppRunner.start("ListenerServlet", "executable", RUNFORM, "startPort", "9500",
                                  "maxPorts", "2", "testmode", "false", "WorkingDirectory", sDir.toString());
    }

    @AfterClass
    public static void shutDown() throws Exception
    {
        // Every runform process is destroyed before the runners stop. The directories are then
        // removed innermost first, since each must be empty.
        RunformSession.destroyAll();
        sOn.stop();
        sOff.stop();
        // The statics are reset again so that no later web app in this JVM inherits them.
        resetPorts();
        System.setOut(sOut);
        Files.delete(sDir.resolve("env.cfg"));
        Files.delete(sDir.resolve("forms60"));
        Files.delete(sDir);
    }

    static void resetPorts() throws Exception
    {
        // Clearing sGotStaticParams makes the next servlet reread startPort and maxPorts.
        // sNextPort at 0 restarts from startPort.
        Field aField = ListenerServlet.class.getDeclaredField("sGotStaticParams");
        aField.setAccessible(true);
        aField.set(null, false);
        aField = RunformProcess.class.getDeclaredField("sNextPort");
        aField.setAccessible(true);
        aField.set(null, 0);
    }

    static HttpClient client(boolean theCookies)
    {
        HttpClient.Builder aBuilder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL);
        // With a cookie manager the session is kept by cookie. Without one the server falls back
        // to URL rewriting.
        return (theCookies ? aBuilder.cookieHandler(new CookieManager()) : aBuilder).build();
    }

    /* a GET, or a POST of theBody (bytes as chars) with name, value headers */
    static HttpResponse<String> send(HttpClient theClient, String theURL, String theBody, String... theHeaders)
        throws Exception
    {
        HttpRequest.Builder aReq = HttpRequest.newBuilder(URI.create(theURL));
        if (theBody != null)
            aReq.POST(HttpRequest.BodyPublishers.ofString(theBody, StandardCharsets.ISO_8859_1));
        if (theHeaders.length > 0)
            aReq.headers(theHeaders);
        // ISO-8859-1 in both directions maps each char to one byte, so binary bodies such as
        // "\0\0\0\7" survive.
        return theClient.send(aReq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    static String get(HttpClient theClient, String theURL) throws Exception
    {
        return send(theClient, theURL, null).body();
    }

    static void has(String theText, String... theParts)
    {
        for (String aPart : theParts)
            assertTrue(aPart + " not in:\n" + theText, theText.contains(aPart));
    }

    /* the pid of the process the last logged session start started */
    static long lastPid()
    {
        // The last match wins, giving the newest process logged; the result is -1 if none has been
        // logged.
        Matcher aMatch = Pattern.compile("process id (\\d+) started").matcher(sLog.toString());
        long aPid = -1;
        while (aMatch.find())
            aPid = Long.parseLong(aMatch.group(1));
        return aPid;
    }

    static boolean alive(long thePid)
    {
        // A pid counts as alive only while the system still has a process for it.
        return ProcessHandle.of(thePid).isPresent();
    }

    /* job 5: home page, test-mode links only in test mode (test commands off: the home page) */
    @Test
    public void testHomePage() throws Exception
    {
        has(get(client(false), sOn.url() + "/listener"), "The Forms listener servlet is up and running.",
            "href=\"/listener/testSession\"", "href=\"/listener/info\"", "VALUE=\"procTest\"");
        String aOff = get(client(false), sOff.url() + "/listener/info");
        has(aOff, "href=\"/listener/testJNI\"");
        // With testmode false, /info gives the home page without test links and without procTest.
        assertFalse(aOff, aOff.contains("/listener/info") || aOff.contains("procTest"));
    }

    /* job 6 */
    @Test
    public void testJNI() throws Exception
    {
        has(get(client(false), sOn.url() + "/listener/testJNI"), "RunformProcess.nInitLib() succeded");
    }

    /* jobs 7 and 8: tracked by cookie or by the rewritten URL; endsession (parameter and command) */
    @Test
    public void testSession() throws Exception
    {
        String aURL = sOn.url() + "/listener/testSession";
        has(get(client(false), aURL), "It is being tracked using URL rewriting.");
        HttpClient aClient = client(true);
        HttpResponse<String> aFirst = send(aClient, aURL, null);
        has(aFirst.body(), "It is being tracked using cookies.");
        // A new session is first redirected, and the client follows the redirect. Once the cookie
        // is held, the next request is not redirected. After endsession, or the endsession
        // command, a redirect shows a fresh session.
        assertTrue(aFirst.previousResponse().isPresent());
        assertFalse(send(aClient, aURL, null).previousResponse().isPresent());
        has(get(aClient, aURL + "?endsession=1"), "Session invalidated");
        assertTrue(send(aClient, aURL, null).previousResponse().isPresent());
        has(get(aClient, sOn.url() + "/listener/endsession"), "The Forms listener servlet is up and running.");
        assertTrue(send(aClient, aURL, null).previousResponse().isPresent());
    }

    /* job 9 */
    @Test
    public void testTestMode() throws Exception
    {
        String aURL = sOn.url() + "/listener";
        HttpClient aClient = client(true);
        // Both names and values are echoed escaped, so <b> shows as &lt;b&gt;.
        has(get(aClient, aURL + "?ifcmd=info&x=%3Cb%3E&%3Ci%3E=y"), "Internal getCommand() call = info<BR>", "x = &lt;b&gt;<BR>",
            "&lt;i&gt; = y<BR>");
        has(get(aClient, aURL + "/checkcookie"), "testCookie not found !!");
        HttpResponse<String> aSet = send(aClient, aURL + "/setcookie", null);
        // setcookie sets exactly one cookie, with Path=/.
        assertEquals("[testCookie=testCookieValue; Path=/]", aSet.headers().allValues("Set-Cookie").toString());
        has(get(aClient, aURL + "/checkcookie"), "Found test cookie: testCookie=testCookieValue<BR>");
        has(send(aClient, aURL + "/setcookiesess", null).headers().allValues("Set-Cookie").toString(),
            "JSESSIONID=", "testCookie=testCookieValue");
        has(get(aClient, aURL + "/testSession"), "It is being tracked using cookies.");
        // nprocs processes are started and connected to. A value that is not a number warns and
        // falls back to 1; -1 starts none.
        has(get(aClient, aURL + "?ifcmd=procTest&nprocs=3"), "Connecting to process 3<BR>",
            "3 processes started and connected to.", "Process test complete");
        has(get(aClient, aURL + "?ifcmd=procTest&nprocs=x"), "Warning: invalid nprocs",
            "1 processes started and connected to.");
        has(get(aClient, aURL + "?ifcmd=procTest&nprocs=-1"), "0 processes started and connected to.");
    }

    /* jobs 10-13: getsessionurl, relay on the first and later POSTs, close; log levels from the path */
    @Test
    public void testPostByCookie() throws Exception
    {
        String aURL = sOn.url() + "/listener";
        HttpClient aClient = client(true);
        int aMark = sLog.size();
        // The rewritten URL comes only for the first getsessionurl and is empty the second time.
        // Once a process exists the answer is a 404.
        has(get(aClient, aURL + "?ifcmd=getsessionurl"), "/listener;jsessionid=");
        assertEquals("", get(aClient, aURL + "?ifcmd=getsessionurl"));
        // The process answers the first POST with its body, so "hello" comes back.
        assertEquals("hello", send(aClient, aURL + "/session", "hello").body());
        long aPid = lastPid();
        assertTrue(alive(aPid));
        // An 8-byte body gets an 8-byte answer starting "Mate", from the same pid: the process is
        // reused.
        String aAnswer = send(aClient, aURL + "/perf", "GDay\0\0\0\7").body();
        assertEquals(8, aAnswer.length());
        assertTrue(aAnswer, aAnswer.startsWith("Mate"));
        assertEquals(aPid, lastPid());
        assertEquals(404, send(aClient, aURL + "?ifcmd=getsessionurl", null).statusCode());
        // The IFSession: close header ends the process, and the request still gets 200.
        assertEquals(200, send(aClient, aURL + "/debug", "x", "IFSession", "close").statusCode());
        assertFalse(alive(aPid));
        // The search starts at aMark so that log lines from earlier tests don't count.
        has(sLog.toString().substring(aMark), "request processed in ", "Received 8 bytes, returned 8 bytes.",
            "Got POST request, length = 1", "Got close Forms Session request", "> ended");
        // a session that ends without a close stops its process too
        send(aClient, aURL + "/session", "x");
        aPid = lastPid();
        assertTrue(alive(aPid));
        get(aClient, aURL + "/endsession");
        assertFalse(alive(aPid));
    }

    /* jobs 10-12 with the session in the URL; a zero-length POST closes */
    @Test
    public void testPostByURL() throws Exception
    {
        HttpClient aClient = client(false);
        // A fresh client without cookies gets a path carrying ;jsessionid=. It is trimmed and put
        // after the server URL, and later POSTs use it as their URL.
        String aURL = sOn.url() + get(aClient, sOn.url() + "/listener/session?ifcmd=getsessionurl").trim();
        assertEquals("abc", send(aClient, aURL, "abc").body());
        long aPid = lastPid();
        assertTrue(alive(aPid));
        assertEquals("de", send(aClient, aURL, "de").body());
        assertEquals(aPid, lastPid());
        assertEquals(404, send(aClient, aURL + "?ifcmd=getsessionurl", null).statusCode());
        // A zero-length POST closes the session with 200 and stops the process.
        assertEquals(200, send(aClient, aURL, "").statusCode());
        assertFalse(alive(aPid));
    }

    /* job 13: env file ([default] only), ORACLE_HOME/forms60 or WorkingDirectory, startPort, maxPorts */
    @Test
    public void testProcessSettings() throws Exception
    {
        // Reset so the three sessions get 9500 and 9501, then 9500 again: with maxPorts 2 the port
        // wraps. Each process is closed before the next starts.
        resetPorts();
        String[] aPorts = { "9500", "9501", "9500" };
        for (String aPort : aPorts)
        {
            HttpClient aClient = client(true);
            send(aClient, sOn.url() + "/listener/session", "x");
            long aPid = lastPid();
            // The command line is the executable followed only by webfile=HTTP-<port>.
            assertEquals(RUNFORM + "\0webfile=HTTP-" + aPort + "\0", Files.readString(Path.of("/proc/" + aPid + "/cmdline")));
            // The environment holds only what [default] gives: ORACLE_HOME and FOO. Nothing from
            // [other] and nothing inherited appears.
            assertEquals("ORACLE_HOME=" + sDir + "\0FOO=bar=1\0", Files.readString(Path.of("/proc/" + aPid + "/environ")));
            // sOn's processes run in ORACLE_HOME/forms60, while sOff's use its WorkingDirectory.
            assertEquals(sDir.resolve("forms60"), Files.readSymbolicLink(Path.of("/proc/" + aPid + "/cwd")));
            send(aClient, sOn.url() + "/listener", "");
            assertFalse(alive(aPid));
        }
        HttpClient aClient = client(true);
        send(aClient, sOff.url() + "/listener/session", "x");
        assertEquals(sDir, Files.readSymbolicLink(Path.of("/proc/" + lastPid() + "/cwd")));
        send(aClient, sOff.url() + "/listener", "");
    }

    /* an executable that cannot start: an error page naming the cause; closing it then is fine */
    @Test
    public void testBadExecutable() throws Exception
    {
        // The executable path names a file that does not exist.
        WebAppRunner aRunner = WebAppRunner.start("ListenerServlet", "executable", sDir + "/none");
        try
        {
            HttpClient aClient = client(true);
            HttpResponse<String> aPost = send(aClient, aRunner.url() + "/listener/session", "x");
            assertEquals(500, aPost.statusCode());
            // The 500 page names RunformException and error -2 from nStartProcess.
            has(aPost.body(), "RunformException: Error -2 from nStartProcess");
            // Closing a session whose process never started still gives 200.
            assertEquals(200, send(aClient, aRunner.url() + "/listener", "x", "IFSession", "close").statusCode());
        }
        finally
        {
            aRunner.stop();
        }
    }
}
