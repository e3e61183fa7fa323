package oracle.forms.ui;

import java.awt.Component;
import java.awt.Cursor;

import oracle.ewt.event.tracking.GlassMouseGrabProvider;

/**********************************************************************
 * This class is used at the window level to control the mouse
 * cursor. In addition, it allows the cursor to be overridden
 * or replaced by a busy cursor.
 *********************************************************************/
public class FormMouseGrabProvider extends GlassMouseGrabProvider
{
  /**
   * Null means there is no override, and the cursor comes from the superclass.
   */
  private Cursor  mOverrideCursor = null;

  /**
   * Whether the form is busy.
   */
  private boolean mBusy = false;

  /** Private implementation of cursor update */
  private void _updateCursor(Cursor cursor)
  {
    // make sure we have a cursor
    if(cursor == null)
      cursor = Cursor.getDefaultCursor();

    // set the cursor on the form canvas (this is a lightweight)
    getProxyComponent().setCursor(cursor);
   
    // walk up hierarchy to find a container with a
    // heavyweight peer and set the cursor on that
    Component elem = getProxyComponent();
    // Lightweight components have no native cursor of their own, so the cursor is also set on the
    // nearest ancestor with a real peer.
    while(elem != null)
    {
      // keep going up hierarchy only for lightweights
      if(elem.isLightweight())
      {
        elem = elem.getParent();
        continue;
      }

      // make sure we have a cursor
      if(cursor == null)
        cursor = Cursor.getDefaultCursor();

      elem.setCursor(cursor);
      // Only the first heavyweight ancestor is updated; components above it are left alone.
      break;
    }
  }

  /**
   * Get the display cursor given the component under the cursor,
   * the focus state, and the Hot state
   */
  protected Cursor getCursor(Component comp, boolean focused, boolean active) 
  {
    // While busy, the wait cursor takes precedence over both the override and the component's own
    // cursor.
    if(mBusy)
      return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    
    // form override cursor - or local cursor
    Cursor cursor = mOverrideCursor;

    if(cursor == null)
      cursor = super.getCursor(comp, focused, active);

    return cursor;
  }

  /**
   * Get the override cursor.
   */
  public Cursor getOverrideCursor()
  {
    return mOverrideCursor;
  }

  public boolean isBusy()
  {
    return mBusy;
  }

  /**
   * Set the busy state.
   */
  synchronized public void setBusy(boolean busy)
  {
    // same old... no update needed
    if(busy == mBusy)
      return;

    mBusy = busy;
    // Leaving the busy state restores the override cursor, or the default cursor when there is
    // none.
    _updateCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : 
                         mOverrideCursor);
  }

  /**
   * Set the override cursor id.
   */
  public void setOverrideCursor(int cursorId)
  {
    // Zero clears the override. Any other id goes to Cursor.getPredefinedCursor, which throws
    // IllegalArgumentException for an unknown id.
    if(cursorId == Cursor.DEFAULT_CURSOR)
      setOverrideCursor(null);
    else
      setOverrideCursor(Cursor.getPredefinedCursor(cursorId));
  }

  /**
   * Set the override cursor.
   */
  synchronized public void setOverrideCursor(Cursor cursor)
  {
    // same old... no update needed
    if(cursor == mOverrideCursor)
      return;

    mOverrideCursor = cursor;

    // if the form is busy, ignore the override cursor
    if(isBusy())
      return;

    // The new override is shown right away; while busy it is only stored and appears when
    // setBusy(false) is called.
    _updateCursor(cursor);
  }
}
