package oracle.forms.servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real web application (src/main/webapp, its web.xml) in an embedded Jetty
 * on 127.0.0.1 and a free port; the servlets' classes come from the test class path.
 * Relative paths resolve against the project root, where the tests run.
 */
public class WebAppRunner
{
    private Server mServer;
    private String mURL;

    /* starts it; nameValues (name, value, ...) override init parameters of servletName before it initialises */
    public static WebAppRunner start(final String servletName, final String... nameValues) throws Exception
    {
        WebAppRunner aRunner = new WebAppRunner();
        aRunner.mServer = new Server();
        ServerConnector aConnector = new ServerConnector(aRunner.mServer);
        aConnector.setHost("127.0.0.1");
        aRunner.mServer.addConnector(aConnector);

        WebAppContext aContext = new WebAppContext("src/main/webapp", "/")
        {
            protected void startWebapp() throws Exception
            {
                for (int i = 0; i + 1 < nameValues.length; i += 2)
                    getServletHandler().getServlet(servletName).setInitParameter(nameValues[i], nameValues[i + 1]);
                super.startWebapp();
            }
        };
        aContext.setParentLoaderPriority(true);
        aRunner.mServer.setHandler(aContext);
        aRunner.mServer.start();
        aRunner.mURL = "http://127.0.0.1:" + aConnector.getLocalPort();
        return aRunner;
    }

    /* the base URL, e.g. http://127.0.0.1:PORT */
    public String url()
    {
        return mURL;
    }

    /* the server, for a test that adds a connector */
    public Server server()
    {
        return mServer;
    }

    public void stop() throws Exception
    {
        mServer.stop();
    }
}
