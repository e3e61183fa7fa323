package oracle.ewt.event.tracking;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Stand-in for the toolkit maker's GlassMouseGrabProvider, written from its callers in
 * oracle.forms.ui. Once attached with setProxyComponent, it sets that component's cursor to what
 * getCursor says whenever the mouse moves over it.
 */
public class GlassMouseGrabProvider
{
  /** The component whose cursor is driven */
  private Component mProxy;

  public Component getProxyComponent()
  {
    return mProxy;
  }

  public void setProxyComponent(Component theComponent)
  {
    mProxy = theComponent;
    mProxy.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent theEvent)
      {
        Component aComp = theEvent.getComponent();
        mProxy.setCursor(getCursor(aComp, aComp.hasFocus(), true));
      }
    });
  }

  /** The cursor of the component under the mouse: its own. */
  protected Cursor getCursor(Component comp, boolean focused, boolean active)
  {
    return comp.getCursor();
  }
}
