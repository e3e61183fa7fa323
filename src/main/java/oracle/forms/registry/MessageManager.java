/*
 * Finds a text by key in a named resource bundle for a locale and fills its MessageFormat
 * placeholders from up to three arguments.
 */
package oracle.forms.registry;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the texts of a resource bundle, formatted with their arguments.
 */
public class MessageManager
{
    private String mBundleName;

    public MessageManager(String bundleName)
    {
        mBundleName = bundleName;
    }

    public String getMessage(String key, Locale loc)
    {
        return getMessage(key, loc, null, null, null);
    }

    public String getMessage(String key, Locale loc, Object arg1, Object arg2, Object arg3)
    {
        // Looks up the bundle on every call; a missing bundle or key throws
        // MissingResourceException, and null arguments print as "null".
        String aText = ResourceBundle.getBundle(mBundleName, loc).getString(key);
        MessageFormat aFormat = new MessageFormat(aText, loc);
        return aFormat.format(new Object[] {arg1, arg2, arg3});
    }
}
