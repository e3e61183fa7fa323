/*
 * Makes a tab panel add and remove focus and key listeners on both itself and its tab bar, so
 * events from either reach the same listener.
 */
package oracle.forms.ui;

import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import oracle.ewt.tabPanel.TabPanel;

public class FormsTabPanel extends TabPanel
{

public void addFocusListener(FocusListener l)
{
	getTabBar().addFocusListener(l);
  	super.addFocusListener(l);
}

public void addKeyListener(KeyListener l)
{
	getTabBar().addKeyListener(l);
  	super.addKeyListener(l);
}


public void removeFocusListener(FocusListener l)
{
  	getTabBar().removeFocusListener(l);
  	super.removeFocusListener(l);
}

public void removeKeyListener(KeyListener l)
{
  	getTabBar().removeKeyListener(l);
  	super.removeKeyListener(l);
}

public void requestFocus()
{
  	// Only the tab bar is asked for focus; the panel itself never requests it here.
  	getTabBar().requestFocus();
}

} // end of FormsTabPanel
