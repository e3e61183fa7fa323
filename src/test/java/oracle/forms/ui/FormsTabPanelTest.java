/*
 * Checks that FormsTabPanel hands focus and key handling to its tab bar. Listeners added to the
 * panel are registered on the tab bar as well, and removing them takes them off both. Focus
 * requested on the panel lands on the bar. The display test records events in a shared buffer and
 * polls for them.
 */
package oracle.forms.ui;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.util.Arrays;

import org.junit.Test;

public class FormsTabPanelTest
{
  /** Needs a display: focus goes to the tab bar, whose focus and key events reach the listeners. */
  @Test
  public void focusAndKeysGoToTheTabBar() throws Exception
  {
    // StringBuffer is synchronized, because the event dispatch thread appends while the test
    // thread reads.
    StringBuffer aSeen = new StringBuffer();
    FormsTabPanel aTabs = new FormsTabPanel();
    aTabs.addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent e) { aSeen.append("focus "); }
    });
    aTabs.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e) { aSeen.append("key"); }
    });
    Frame aFrame = new Frame();
    aFrame.add(aTabs);
    aFrame.setSize(200, 100);
    try
    {
      aFrame.setVisible(true);
      aTabs.requestFocus();
      // This waits up to five seconds for the focus event.
      for (int i = 0; i < 50 && aSeen.length() == 0; i++)
        Thread.sleep(100);
      assertTrue(aTabs.getTabBar().hasFocus());
      // The event names the frame, but AWT delivers key events to the focus owner, so it should
      // reach the tab bar.
      Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(aFrame,
        KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
      for (int i = 0; i < 50 && aSeen.indexOf("key") < 0; i++)
        Thread.sleep(100);
      // The exact string shows that one focus event came before one key event and that neither was
      // delivered twice, although the listeners sit on both the panel and the bar.
      assertEquals("focus key", aSeen.toString());
    }
    finally
    {
      aFrame.dispose();
    }
  }

  @Test
  public void listenersAreAddedToAndRemovedFromPanelAndTabBar()
  {
    FormsTabPanel aTabs = new FormsTabPanel();
    Component aBar = aTabs.getTabBar();
    FocusListener aFocus = new FocusAdapter() {};
    KeyListener aKey = new KeyAdapter() {};
    aTabs.addFocusListener(aFocus);
    aTabs.addKeyListener(aKey);
    for (Component aComp : new Component[] {aTabs, aBar})
    {
      // Each component holds exactly the one listener, with no duplicate.
      assertEquals(Arrays.asList(aFocus), Arrays.asList(aComp.getFocusListeners()));
      assertEquals(Arrays.asList(aKey), Arrays.asList(aComp.getKeyListeners()));
    }
    aTabs.removeFocusListener(aFocus);
    aTabs.removeKeyListener(aKey);
    for (Component aComp : new Component[] {aTabs, aBar})
    {
      assertEquals(0, aComp.getFocusListeners().length);
      assertEquals(0, aComp.getKeyListeners().length);
    }
  }
}
