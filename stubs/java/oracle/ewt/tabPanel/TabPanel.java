package oracle.ewt.tabPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import oracle.ewt.lwAWT.LWContainer;

/**
 * Stand-in for the toolkit maker's TabPanel, written from its callers in oracle.forms.ui.
 * Pages go in the centre; above them a focusable tab bar takes focus and key events.
 */
public class TabPanel extends LWContainer
{
  /** The tab bar, above the pages */
  private Component mTabBar;

  public TabPanel()
  {
    setLayout(new BorderLayout());
    mTabBar = new Component()
    {
      {
        enableEvents(AWTEvent.FOCUS_EVENT_MASK);
      }

      public Dimension getPreferredSize()
      {
        return new Dimension(80, 22);
      }

      public void paint(Graphics g)
      {
        g.setColor(Color.lightGray);
        g.fill3DRect(2, 2, 70, getHeight() - 2, true);
        if (hasFocus())
        {
          g.setColor(Color.blue);
          g.drawRect(5, 5, 63, getHeight() - 9);
        }
      }

      protected void processFocusEvent(FocusEvent e)
      {
        repaint();
        super.processFocusEvent(e);
      }
    };
    add(mTabBar, BorderLayout.NORTH);
  }

  public Component getTabBar()
  {
    return mTabBar;
  }
}
