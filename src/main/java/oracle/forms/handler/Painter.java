package oracle.forms.handler;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws the content of a DrawnPanel.
 */
public interface Painter
{
  public void paint(Graphics g, Dimension size, Rectangle bounds);
}
