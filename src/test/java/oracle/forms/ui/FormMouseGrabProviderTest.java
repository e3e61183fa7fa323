/*
 * Checks the order in which FormMouseGrabProvider picks a cursor: busy shows the wait cursor over
 * any override cursor, and an override beats the component's own cursor. The proxy component's
 * cursor follows each change at once, without a mouse move. One test needs a display to check that
 * the busy cursor also reaches the enclosing window.
 */
package oracle.forms.ui;

import static org.junit.Assert.*;

import java.awt.*;

import org.junit.Test;

public class FormMouseGrabProviderTest
{
  private static Cursor cursor(int theId)
  {
    return Cursor.getPredefinedCursor(theId);
  }

  /** Needs a display: the cursor goes on the canvas and on its first heavyweight ancestor. */
  @Test
  public void busyCursorIsShownOnCanvasAndWindow()
  {
    Frame aFrame = new Frame();
    Container aCanvas = new DrawnPanel();
    aFrame.add(aCanvas);
    try
    {
      // addNotify creates the native peers without showing the frame, which gives the canvas a
      // heavyweight ancestor to check.
      aFrame.addNotify();
      FormMouseGrabProvider aGrab = new FormMouseGrabProvider();
      aGrab.setProxyComponent(aCanvas);
      aGrab.setBusy(true);
      assertEquals(cursor(Cursor.WAIT_CURSOR), aCanvas.getCursor());
      assertEquals(cursor(Cursor.WAIT_CURSOR), aFrame.getCursor());
      aGrab.setBusy(false);
      assertEquals(Cursor.getDefaultCursor(), aFrame.getCursor());
    }
    finally
    {
      aFrame.dispose();
    }
  }

  @Test
  public void busyWinsOverOverrideWhichWinsOverOwnCursor()
  {
    Component aOwn = new Component() {};
    aOwn.setCursor(cursor(Cursor.HAND_CURSOR));
    Component aProxy = new Component() {};
    FormMouseGrabProvider aGrab = new FormMouseGrabProvider();
    aGrab.setProxyComponent(aProxy);

    aGrab.setOverrideCursor(Cursor.CROSSHAIR_CURSOR);
    assertEquals(cursor(Cursor.CROSSHAIR_CURSOR), aGrab.getCursor(aOwn, false, true));
    assertEquals(cursor(Cursor.CROSSHAIR_CURSOR), aProxy.getCursor());

    aGrab.setBusy(true);
    // An override set while busy is remembered and appears once busy ends.
    aGrab.setOverrideCursor(Cursor.MOVE_CURSOR);
    assertEquals(cursor(Cursor.WAIT_CURSOR), aProxy.getCursor());
    assertEquals(cursor(Cursor.WAIT_CURSOR), aGrab.getCursor(aOwn, false, true));

    aGrab.setBusy(false);
    assertEquals(cursor(Cursor.MOVE_CURSOR), aProxy.getCursor());

    // 0 is Cursor.DEFAULT_CURSOR; it clears the override, so the component's own hand cursor wins
    // again and the proxy goes back to the default cursor.
    aGrab.setOverrideCursor(0);
    assertEquals(cursor(Cursor.HAND_CURSOR), aGrab.getCursor(aOwn, false, true));
    assertEquals(Cursor.getDefaultCursor(), aProxy.getCursor());
  }
}
