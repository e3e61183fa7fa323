import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import oracle.forms.engine.Main;

/**
 * Does an applet host's part for the client applet, as a browser's applet plug-in would.
 * Arguments are the applet's parameters as NAME=VALUE; codebase=URL gives the code base.
 */
public class AppletHost
{
  public static void main(String[] args) throws Exception
  {
    Map<String, String> aParams = new HashMap<>();
    for (String aArg : args)
      aParams.put(aArg.substring(0, aArg.indexOf('=')).toLowerCase(), aArg.substring(aArg.indexOf('=') + 1));
    URL aCodeBase = new URL(aParams.getOrDefault("codebase", "http://localhost:8080/"));

    Main aApplet = new Main();
    aApplet.setStub(new AppletStub()
    {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return aCodeBase; }
      public URL getCodeBase() { return aCodeBase; }
      public String getParameter(String name) { return aParams.get(name.toLowerCase()); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    Frame aFrame = new Frame("oracle.forms.engine.Main");
    aFrame.add(aApplet);
    aFrame.setSize(300, 200);
    aFrame.setVisible(true);
    aApplet.init();
    aApplet.start();
    aApplet.stop();
    aApplet.destroy();
    aFrame.dispose();
  }
}
