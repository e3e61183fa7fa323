/*
 * Checks how DrawnPanel behaves under each usage. A content canvas paints at its own size, scrolls
 * to its origin, and grows to cover its visible children without ever shrinking. Toolbar alleys
 * give each child the whole area inside the insets, and a status alley ignores any size set on it.
 * A hidden toolbar alley collapses to zero and comes back at its real size, and a recent scrollee
 * is kept only on a content canvas. The display test polls for up to five seconds for the first
 * paint.
 */
package oracle.forms.ui;

import static org.junit.Assert.*;

import java.awt.*;

import oracle.ewt.scrolling.scrollBox.ScrollBox;
import org.junit.Test;

public class DrawnPanelTest
{
  /** Needs a display: a painted content canvas in a window, scrolled to its origin. */
  @Test
  public void contentCanvasIsPaintedAndScrolledToOrigin() throws Exception
  {
    // A one-element array lets the lambda record the size it is handed, since a lambda may only
    // capture effectively final locals.
    Dimension[] aPainted = new Dimension[1];
    DrawnPanel aCanvas = new DrawnPanel();
    aCanvas.setUsage(DrawnPanel.USAGE_CONTENT);
    aCanvas.setSize(800, 600);
    aCanvas.setPainter((g, size, bounds) -> aPainted[0] = size);
    aCanvas.setVisible(true);
    ScrollBox aBox = new ScrollBox();
    aBox.add(aCanvas);
    // The origin (-70, -40) is expected to turn into the scroll position (70, 40), its negation,
    // as asserted below.
    aCanvas.setOrigin(aBox, new Point(-70, -40));
    Frame aFrame = new Frame();
    aFrame.add(aBox);
    aFrame.setSize(300, 200);
    try
    {
      aFrame.setVisible(true);
      // This waits up to 50 times 100 ms and stops as soon as the painter has run; if it never
      // runs, aPainted[0] stays null and the size assertion fails.
      for (int i = 0; i < 50 && aPainted[0] == null; i++)
        Thread.sleep(100);
      assertEquals(new Point(70, 40), aBox.getScrollPosition());
      assertEquals(new Dimension(800, 600), aPainted[0]);
    }
    finally
    {
      aFrame.dispose();
    }
  }

  @Test
  public void toolbarAlleysSizeChildrenToInsideOfInsets()
  {
    for (byte aUsage : new byte[] {DrawnPanel.USAGE_VTOOLBARALLEY, DrawnPanel.USAGE_HTOOLBARALLEY})
    {
      DrawnPanel aAlley = new DrawnPanel()
      {
        public Insets getInsets() { return new Insets(2, 2, 2, 2); }
      };
      aAlley.setUsage(aUsage);
      Component aFirst = new Component() {};
      Component aSecond = new Component() {};
      aAlley.add(aFirst, 5);
      aAlley.add(aSecond, 5);
      aAlley.setSize(30, 200);
      aAlley.doLayout();
      // 30x200 less 2 on each side gives 26x196, and both children get that same full inner area
      // under either alley usage.
      assertEquals(new Dimension(26, 196), aFirst.getSize());
      assertEquals(new Dimension(26, 196), aSecond.getSize());
    }
  }

  @Test
  public void contentCanvasGrowsToVisibleChildrenAndNeverShrinks()
  {
    DrawnPanel aCanvas = new DrawnPanel();
    aCanvas.setUsage(DrawnPanel.USAGE_CONTENT);
    aCanvas.setSize(100, 100);
    Component aChild = new Component() {};
    // The child reaches x 50+300=350 and y 20+30=50, so the width grows to 350 while the height
    // stays at 100.
    aChild.setBounds(50, 20, 300, 30);
    aCanvas.add(aChild);
    Component aHidden = new Component() {};
    aHidden.setBounds(0, 0, 1000, 1000);
    // Counted, this 1000x1000 child would stretch the canvas to 1000x1000; the 350x100 asserted
    // below shows that hidden children are skipped.
    aHidden.setVisible(false);
    aCanvas.add(aHidden);
    aCanvas.doLayout();
    assertEquals(new Dimension(350, 100), aCanvas.getSize());
    assertEquals(new Dimension(350, 100), aCanvas.getPreferredSize());
    // After the child shrinks and the layout runs again, the size stays at 350x100, so the canvas
    // keeps the largest size it has reached.
    aChild.setBounds(0, 0, 10, 10);
    aCanvas.doLayout();
    assertEquals(new Dimension(350, 100), aCanvas.getSize());
  }

  @Test
  public void statusAlleyIgnoresSizesAndTakesItsLayoutSize()
  {
    DrawnPanel aAlley = new DrawnPanel();
    aAlley.setUsage(DrawnPanel.USAGE_STATUSALLEY);
    Component aChild = new Component() {};
    aChild.setPreferredSize(new Dimension(80, 16));
    aAlley.add(aChild, 0);
    // Both setSize overloads are called, so each one is checked to be ignored; the size stays 0x0
    // even once shown.
    aAlley.setSize(50, 50);
    aAlley.setSize(new Dimension(50, 50));
    aAlley.setVisible(true);
    assertEquals(new Dimension(0, 0), aAlley.getSize());
    assertEquals(new Point(0, 0), aAlley.getRealSize());
    // The preferred size comes from the child's preferred 80x16.
    assertEquals(new Dimension(80, 16), aAlley.getPreferredSize());
  }

  @Test
  public void hiddenToolbarAlleyShrinksToZeroAndShowsAtRealSize()
  {
    DrawnPanel aAlley = new DrawnPanel();
    aAlley.setUsage(DrawnPanel.USAGE_HTOOLBARALLEY);
    // The real size is given as a Point that holds the width and height.
    aAlley.setRealSize(new Point(200, 30));
    aAlley.setVisible(true);
    assertEquals(new Dimension(200, 30), aAlley.getSize());
    aAlley.setVisible(false);
    assertEquals(new Dimension(0, 0), aAlley.getSize());
    aAlley.setVisible(true);
    assertEquals(new Dimension(200, 30), aAlley.getSize());
  }

  @Test
  public void recentScrolleeIsKeptOnlyOnContentCanvas()
  {
    DrawnPanel aScrollee = new DrawnPanel();
    DrawnPanel aPanel = new DrawnPanel();
    // A scrollee set before the usage is content is dropped, so null comes back.
    aPanel.setRecentScrollee(aScrollee);
    assertNull(aPanel.getRecentScrollee());
    aPanel.setUsage(DrawnPanel.USAGE_CONTENT);
    aPanel.setRecentScrollee(aScrollee);
    assertSame(aScrollee, aPanel.getRecentScrollee());
  }
}
