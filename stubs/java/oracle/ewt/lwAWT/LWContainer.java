package oracle.ewt.lwAWT;

import java.awt.Container;
import java.awt.Graphics;

/**
 * Stand-in for the toolkit maker's LWContainer, written from its callers in oracle.forms.ui.
 * A lightweight container that paints its interior first and then its children.
 */
public class LWContainer extends Container
{
  public void paint(Graphics theGraphics)
  {
    paintInterior(theGraphics);
    super.paint(theGraphics);
  }

  /** Paints what lies under the children; nothing here. */
  public void paintInterior(Graphics theGraphics)
  {
  }

  /** 2 when the component orientation is right to left, 1 otherwise. */
  public int getReadingDirection()
  {
    return getComponentOrientation().isLeftToRight() ? 1 : 2;
  }
}
