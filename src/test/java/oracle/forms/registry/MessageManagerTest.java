/*
 * Checks that MessageManager fills a message's placeholders from its arguments, showing integers
 * without digit grouping so that 12345 stays 12345, and that a message given no arguments keeps no
 * placeholder.
 */
package oracle.forms.registry;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

public class MessageManagerTest
{
    @Test
    public void formatsArgumentsWithoutGrouping()
    {
        MessageManager aManager = new MessageManager("oracle.forms.servlet.LBServletBundle");
        String aNolb = aManager.getMessage("NOLB", Locale.US, "lbhost", new Integer(9020), null);
        assertTrue(aNolb, aNolb.contains("lbhost") && aNolb.contains("9020"));
        assertTrue(aManager.getMessage("BADPRS", Locale.US, new Integer(12345), null, null).contains("12345"));
        assertFalse(aManager.getMessage("BADCFG", Locale.US).contains("{"));
    }
}
