package oracle.forms.net;

import java.util.Vector;

/**
 * A cookie that a server set, kept to be sent back with the later requests.
 */
public class HTTPCookie
{
  private static final String SET_COOKIE = "SET-COOKIE:";

  private String mName;
  private String mValue;

  public HTTPCookie(String name, String value)
  {
    mName = name;
    mValue = value;
  }

  /**
   * Parses a whole "Set-Cookie: ..." header line into the cookies.
   */
  public static void parseSetCookie(String line, Vector cookies)
  {
    if (line.toUpperCase().startsWith(SET_COOKIE))
      line = line.substring(SET_COOKIE.length());
    parseSetCookieValue(line, cookies);
  }

  /**
   * Parses the value of a Set-Cookie header ("name=value; Path=/; ...") into the cookies;
   * a cookie replaces an older one of the same name.
   */
  public static void parseSetCookieValue(String value, Vector cookies)
  {
    int aEnd = value.indexOf(';');
    String aPair = (aEnd == -1) ? value : value.substring(0, aEnd);
    int aEquals = aPair.indexOf('=');
    if (aEquals <= 0)
      return;
    HTTPCookie aCookie = new HTTPCookie(aPair.substring(0, aEquals).trim(),
                                        aPair.substring(aEquals + 1).trim());
    for (int i = 0; i < cookies.size(); i++)
    {
      if (((HTTPCookie) cookies.elementAt(i)).mName.equals(aCookie.mName))
      {
        cookies.setElementAt(aCookie, i);
        return;
      }
    }
    cookies.addElement(aCookie);
  }

  /**
   * The value of a Cookie header for the cookies: "a=1; b=2".
   */
  public static String makeCookieHeaderValue(Vector cookies)
  {
    StringBuffer aValue = new StringBuffer();
    for (int i = 0; i < cookies.size(); i++)
    {
      if (i > 0)
        aValue.append("; ");
      HTTPCookie aCookie = (HTTPCookie) cookies.elementAt(i);
      aValue.append(aCookie.mName).append('=').append(aCookie.mValue);
    }
    return aValue.toString();
  }

  /**
   * The whole "Cookie: ...\r\n" header line, or null when there are no cookies.
   */
  public static String makeCookieHeader(Vector cookies)
  {
    if (cookies.size() == 0)
      return null;
    return "Cookie: " + makeCookieHeaderValue(cookies) + HTTPHeaderTool.CR_LF;
  }

  public String toString()
  {
    return "HTTPCookie " + mName + "=" + mValue;
  }
}
