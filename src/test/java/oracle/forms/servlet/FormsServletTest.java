/*
 * Runs the start-page servlet in two web apps and checks the HTML it builds. Values from the
 * request, or from the named config section, fill the page's placeholders. The base HTML is chosen
 * by browser and config, %leastloadedhost% is answered over UDP, and failures give error pages or
 * a redirect. sTemp reads a temp config file that each test rewrites before its requests, so those
 * tests depend on what they write and not on the order they run in.
 */
package oracle.forms.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.forms.stubs.MetricsServerStandIn;

/**
 * The start page through the real web app: with the shipped settings (sShipped), and with a
 * temp config file each test writes, no Windows page and a missing MSIE page (sTemp).
 */
public class FormsServletTest
{
    /**
     * Two agents that steer the base-HTML choice: a Windows one and the old IE5 one.
     */
    static final String WIN = "Mozilla/5.0 (Windows NT 10.0; rv:115.0) Firefox/115.0";
    static final String IE5 = "Mozilla/4.0 (compatible; MSIE 5.5; Windows 98)";
    static WebAppRunner sShipped;
    static WebAppRunner sTemp;
    /**
     * The file sTemp reads. Tests overwrite it and testErrorPages deletes it, which is why
     * shutDown uses deleteIfExists.
     */
    static Path sCfg;

    @BeforeClass
    public static void startUp() throws Exception
    {
        sShipped = WebAppRunner.start("FormsServlet");
        sCfg = Files.createTempFile("forms", ".cfg");
        // The empty baseHTMLJinitiator gives the WIN agent the plain page. The absent baseHTMLie
        // makes ie50=native fail in testErrorPages.
        sTemp = WebAppRunner.start("FormsServlet", "configFileName", sCfg.toString(),
                                   "baseHTMLJinitiator", "", "baseHTMLie", "nothere.htm");
    }

    @AfterClass
    public static void shutDown() throws Exception
    {
        sShipped.stop();
        sTemp.stop();
        Files.deleteIfExists(sCfg);
    }

    /* status, Location and body of a GET, or a POST when post is given */
    static String fetch(String url, String agent, String post) throws Exception
    {
        HttpURLConnection aConn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 and its Location can be checked.
        aConn.setInstanceFollowRedirects(false);
        if (agent != null)
            aConn.setRequestProperty("User-Agent", agent);
        if (post != null)
        {
            aConn.setDoOutput(true);
            aConn.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        int aCode = aConn.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and up, so their body is
        // read from the error stream.
        InputStream aIn = (aCode < 400) ? aConn.getInputStream() : aConn.getErrorStream();
        return aCode + " " + aConn.getHeaderField("Location") + "\n"
               + new String(aIn.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void has(String response, String... parts)
    {
        for (String aPart : parts)
            assertTrue(aPart + " not in:\n" + response, response.contains(aPart));
    }

    static String title(String name)
    {
        // An empty name gives the plain "<title>Start page</title>".
        return "<title>Start page" + name + "</title>";
    }

    /* job 1: the page from the base HTML and [default] */
    @Test
    public void testPage() throws Exception
    {
        String aPage = fetch(sShipped.url() + "/forms", null, null);
        has(aPage, "200 ", "code=\"oracle.forms.engine.Main\"", "name=\"serverURL\" value=\"/listener\"");
        // No % left means every placeholder on the page was replaced.
        assertTrue(aPage, !aPage.contains("%"));
    }

    /* a named section falls back to [default]; request values win, escaped; POST; htmldelimiter */
    @Test
    public void testSectionRequestAndDelimiter() throws Exception
    {
        has(fetch(sShipped.url() + "/forms?config=dollar", null, null), title(" (dollar delimiter)"),
            "value=\"module=dollar.fmx\"", "name=\"serverURL\" value=\"/listener\"");
        // The POST body is read like query parameters, and the <b> from the request comes back
        // escaped.
        has(fetch(sShipped.url() + "/forms", null, "config=dollar&serverArgs=%3Cb%3E"),
            title(" (dollar delimiter)"), "name=\"serverArgs\" value=\"&lt;b&gt;\"");
        // a request value is only text, even where it names itself
        has(fetch(sShipped.url() + "/forms?serverArgs=a%25serverArgs%25", null, null), "value=\"a%serverArgs%\"");
    }

    /* job 2: the base HTML by browser and config, falling back to the servlet's */
    @Test
    public void testBaseHtmlByBrowser() throws Exception
    {
        String aURL = sShipped.url() + "/forms";
        has(fetch(aURL, IE5, null), title(" (MSIE native)"));
        has(fetch(aURL + "?config=plugin", IE5, null), title(" (Windows plug-in)"));
        has(fetch(aURL, WIN, null), title(" (Windows plug-in)"));
        has(fetch(aURL, "Mozilla/5.0 (X11; Linux x86_64)", null), title(""));
        has(fetch(aURL + "?config=dollar", WIN, null), title(" (dollar delimiter)"));
        // no Windows page: the plain one
        Files.writeString(sCfg, "[default]\n");
        // sTemp has no Windows page, so the WIN agent gets the plain page with status 200.
        has(fetch(sTemp.url() + "/forms", WIN, null), "200 ", title(""));
        // the config file and the page are closed once read
        try (Stream<Path> aFds = Files.list(Path.of("/proc/self/fd")))
        {
            List<Path> aOpen = aFds.map(p -> {
                try { return Files.readSymbolicLink(p); } catch (IOException e) { return p; } }).collect(Collectors.toList());
            assertFalse(aOpen.toString(), aOpen.contains(sCfg.toRealPath()));
            assertFalse(aOpen.toString(), aOpen.contains(Path.of("src/main/webapp/WEB-INF/basehtml.htm").toRealPath()));
        }
    }

    /* job 3: %leastloadedhost% from the Metrics Server; without it NOLB, or MetricsServerErrorURL */
    @Test
    public void testLeastLoadedHost() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back into the config.
        DatagramSocket aSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int aPort = aSocket.getLocalPort();
        Thread aServer = new Thread(() -> MetricsServerStandIn.serve(aSocket, "appserver7"));
        aServer.start();
        Files.writeString(sCfg, "[default]\nMetricsServerHost=127.0.0.1\nMetricsServerPort=" + aSocket.getLocalPort()
                          + "\nserverHost=%leastloadedhost%\n[redir]\nMetricsServerErrorURL=http://127.0.0.1/down.html\n");
        String aURL = sTemp.url() + "/forms";
        has(fetch(aURL, null, null), "200 ", "name=\"serverHost\" value=\"appserver7\">");

        // Once the socket is closed and the serving thread has ended, nothing answers. Without
        // MetricsServerErrorURL the page is a 500 naming the host and port; [redir] sets that URL
        // and gets a 302 to it.
        aSocket.close();
        aServer.join();
        has(fetch(aURL, null, null), "500 ",
            "no answer from the Metrics Server at 127.0.0.1, port " + aPort);
        has(fetch(aURL + "?config=redir", null, null), "302 http://127.0.0.1/down.html");
    }

    /* job 4: error pages */
    @Test
    public void testErrorPages() throws Exception
    {
        String aURL = sTemp.url() + "/forms";
        Files.writeString(sCfg, "[default]\nie50=native\n");
        // ie50=native picks the IE page for IE5, and sTemp's baseHTMLie names a missing file.
        has(fetch(aURL, IE5, null), "500 ", "the base HTML file cannot be found");
        Files.writeString(sCfg, "; settings\n[default]\n[broken\nx=1\n");
        has(fetch(aURL, null, null), "500 ", "does not parse at line 3.");
        Files.delete(sCfg);
        // With the file deleted, a POST gets the missing-config error as well.
        has(fetch(aURL, null, "a=b"), "500 ", "the configuration file cannot be found");
    }
}
