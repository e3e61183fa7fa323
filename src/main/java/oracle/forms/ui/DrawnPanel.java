package oracle.forms.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import oracle.ewt.lwAWT.LWContainer;
import oracle.ewt.scrolling.scrollBox.ScrollBox;
import oracle.forms.handler.Painter;

/**
 * All canvases/container will be drawn on an object of DrawnPanel.
 */
public class DrawnPanel extends LWContainer 
{
  /**
   * Used to specify the usage on a DrawnPanel.
   */
  /** When DrawnPanel is used as actual canvas */
  public static final byte USAGE_CONTENT = 1;

  /** When DrawnPanel is used as vertical toolbar allay */
  public static final byte USAGE_VTOOLBARALLEY = 2;

  /** When DrawnPanel is used as horizontal toolbar allay */
  public static final byte USAGE_HTOOLBARALLEY = 3;

  /** When DrawnPanel is used as status bar allay */
  public static final byte USAGE_STATUSALLEY = 4;

  /** When DrawnPanel has no usage definition */
  public static final byte USAGE_OTHER = 5;

  /**
   * Used to specify the type of canvas fot USAGE_CONTENT
   */
  /** When canvas is CONTENT_CANVAS type */
  public static final byte UI_CONTENT_CANVAS = 0;

  /** When canvas is STACKED_CANVAS type */
  public static final byte UI_STACKED_CANVAS = 1;

  /** When canvas is SCROLLSTACKED_CANVAS type */
  public static final byte UI_SCROLLSTACKED_CANVAS = 2;

  /** Default font for this panel */
  public static final Font mDefaultFont = new Font("Dialog", Font.BOLD, 10);

  /** Associated Painter */
  private Painter mPainter;

  /** De-facto size of the panel */
  private Point mRealSize;

  /** One of the USAGE_ constants */
  private byte mUsage;

  /** Is part of an multiple document inteface (MDI) */
  private boolean mMDIFlag;

  /** Allow recursion of add() method, for layouting of this DrawnPanel */
  private boolean mAddRecurse;

  /**
   * Null until setOrigin is called; getOrigin then reports (0, 0).
   */
  private Point mCanvasOrigin;

  /** Scroll box used to scroll this panel to its origin */
  private ScrollBox mParent;

  /**
   * Specifies the type of canvas - Content, Stacked or ScrollStacked
   */     
  private byte mCanvasType;

  /**
   * Stores the canvas that was most recently scrolled.
   */
  private DrawnPanel mScrollee;

  /** 
   * Class Constructor 
   */
  public DrawnPanel() 
  {
    super();
    mRealSize = new Point(0, 0);
    mUsage = USAGE_OTHER;
    mMDIFlag = false;
    mAddRecurse = false;
    mCanvasOrigin = null;
    mParent = null;

    mScrollee = null;

    // The font is set before the panel is hidden. Usage is still USAGE_OTHER at this point, so
    // setVisible below does not resize the panel.
    setFont(mDefaultFont);
    setVisible(false);
  }

  /**
   * Method one component to DrawnPanel
   *
   * @param theComponent The component added
   * @param theIndex The index the component should be inserted under
   * @return Component
   */
  public Component add(Component theComponent, int theIndex) 
  {
    byte aUsage = getUsage();

    // Calls made while an add is in progress go straight to the superclass, so the alley handling
    // is applied only once per outer call.
    if (mAddRecurse) 
    {
      return super.add(theComponent, theIndex);
    }

    mAddRecurse = true;

    Component aResultComp = null;

    if ((aUsage == USAGE_VTOOLBARALLEY) || 
        (aUsage == USAGE_HTOOLBARALLEY) ||
        (aUsage == USAGE_STATUSALLEY)) 
    {
      // Alley panels ignore theIndex; the component is placed centre-first at index 0.
      add(theComponent, BorderLayout.CENTER, 0);
      aResultComp = theComponent;
    } 
    else 
    {
      aResultComp = super.add(theComponent, theIndex);
    }

    mAddRecurse = false;

    return aResultComp;
  }

  /** 
   * Override LWContainer's addNotify() method
   */
  public void addNotify() 
  {
    // Scrolling needs the panel to be in a displayable hierarchy, so it follows super.addNotify.
    super.addNotify();
    scrollToOrigin();
  }

  /**
   * Clean up the references
   */
  public void destroy()
  {
    mPainter = null;
    mParent = null;
    mScrollee = null;
    mCanvasOrigin = null;
    mRealSize = null;
  }

  /** 
   * Override LWContainer's doLayout() method
   */
  public void doLayout() 
  {
    byte aUsage = getUsage();

    if ((aUsage == USAGE_VTOOLBARALLEY) || (aUsage == USAGE_HTOOLBARALLEY)) 
    {
      Dimension aDim = getSize();
      Insets aInsets = getInsets();
  
      // Toolbar children fill the area inside the insets. For example, a size of 30x200 with
      // insets of 2 on each side gives 26x196.
      aDim.width = aDim.width - aInsets.left - aInsets.right;
      aDim.height = aDim.height - aInsets.top - aInsets.bottom;

      for (int i=0; i<getComponentCount(); i++) 
      {
        Component aComp = getComponent(i);
        aComp.setSize(aDim);
      }
      
    } 
    else if (aUsage == USAGE_CONTENT) 
    {
      int aMaxWidth = 0;
      int aMaxHeight = 0;
      int aRealWidth = 0;
      int aRealHeight = 0;

      for (int i=0; i<getComponentCount(); i++) 
      {
        Component aComp = getComponent(i);
        // Hidden children do not widen the canvas.
        if (aComp.isVisible()) 
        {
          Dimension aCompDim = aComp.getSize();
          Point aCompLoc = aComp.getLocation();

          if ((aCompDim.width + aCompLoc.x) > aMaxWidth) 
          {
            aMaxWidth = (aCompDim.width + aCompLoc.x);
          }

          if ((aCompDim.height + aCompLoc.y) > aMaxHeight) 
          {
            aMaxHeight = (aCompDim.height + aCompLoc.y);
          }
        }

      }

      // The extent is the furthest child edge or the current size, whichever is larger, so layout
      // only grows the panel. For example, a child at x=50 that is 300 wide needs 350, and a
      // current width of 400 stays 400.
      if (aMaxWidth > 0) 
      {
        aRealWidth = Math.max(aMaxWidth, getSize().width);
      } // end if

      if (aMaxHeight > 0) 
      {
        aRealHeight = Math.max(aMaxHeight, getSize().height);
      } // end if

      // The size changes only when both dimensions have a visible child; otherwise the real size
      // is left untouched.
      if ((aRealWidth != 0) && (aRealHeight != 0)) 
      {
        setSize(aRealWidth, aRealHeight);
      }

      if (mParent != null)
      {
        // mParent is only set together with the origin, in setOrigin(ScrollBox, Point), so the
        // origin is non-null here unless destroy has run.
        mParent.setScrollPosition(-mCanvasOrigin.x, -mCanvasOrigin.y);
      } // end if

    } // end if

    // If the reading direction is RTL (2) and canvas is scrolling canvas
    // must do the computation for placing of canvas in viewport
    if ((getReadingDirection() == 2) && 
        (mCanvasType == UI_SCROLLSTACKED_CANVAS))
    {
      if (mParent != null)
      {
        mParent.setScrollPosition(-mCanvasOrigin.x, -mCanvasOrigin.y);
      }
    }

    super.doLayout();

  } // end doLayout()
  
  /**
   * Method to return the type of canvas (can be CONTENT, STACKED or SCROLLSTACKED)
   *
   * @return byte mCanvasType the canvas type
   */
  public byte getCanvasType()
  {
    return mCanvasType;
  }

  /**
   * Method to get the multiple document interface flag
   *
   * @return boolean mMDIFlag
   */
  public boolean getMDIFlag() 
  {
    return mMDIFlag;
  }

  /**
   * Method to get the origin point
   *
   * @return Point the origin of the Canvas
   */
  public Point getOrigin() 
  {
    if (mCanvasOrigin == null) 
    {
      return (new Point(0, 0));
    }
    return mCanvasOrigin;
  }

  /** Retrieves painter object used to paint this DrawnPanel. */
  public Painter getPainter() 
  {
    return mPainter;
  }

  /** Retrieves preferred size of this DrawnPanel. */
  public Dimension getPreferredSize() 
  {
    // A status alley takes its size from its layout; every other usage reports the real size set
    // through setSize or setRealSize.
    if (getUsage() == USAGE_STATUSALLEY) 
    {
      return super.getPreferredSize();
    }
    else 
    {
      Point pt = getRealSize();
      return new Dimension(pt.x, pt.y);
    }
  }

  /** Retrieves de-facto size of this DrawnPanel. */
  public Point getRealSize() 
  {
    return mRealSize;
  }

  /** 
   * Returns the content canvas that was recently the scrollee.
   * Applies to DrawnPanel used as an content canvas
   */
  public DrawnPanel getRecentScrollee() 
  {
    return mScrollee;
  }

  /** Return the usage definition of this DrawnPanel */
  public byte getUsage() 
  {
    return mUsage;
  }

  /** Always returns null. */
  public final String getUsageString() 
  {
    return null;
  }

  /** 
   * Renders the DrawnPanel components using the DrawnPanel Painter.
   */
  public void paintInterior(Graphics theGraphicsContext) 
  {
    Painter aPainter = getPainter();

    if (aPainter != null) 
    {
      aPainter.paint(theGraphicsContext, getSize(), getBounds());
    }

    super.paintInterior(theGraphicsContext);
  }

  /**
   * Scrolls the DrawnPanel to the model origin point
   */
  public void scrollToOrigin() 
  {
    if ((mCanvasOrigin != null) && (mParent != null))
    {
      mParent.setScrollPosition(-mCanvasOrigin.x, -mCanvasOrigin.y);
    }
  }

  /**
   * Method to set the canvas type for this DrawnPanel
   *
   * @param theCanvasType The canvas type
   */
  public void setCanvasType(byte theCanvasType)
  {
    mCanvasType = theCanvasType;
  }

  /**
   * Method to set the multiple document interface flag
   *
   * @param theMDIFlag Whether multiple document flag is used
   */
  public void setMDIFlag(boolean theMDIFlag) 
  {
    mMDIFlag = theMDIFlag;
  }

  /**
   * Method to set the origin point.
   * Use when there is no vertical tool bar involved.
   *
   * @param point The origin point
   */
  public void setOrigin(Point point) 
  {
    // The point is copied, so later changes to the caller's Point do not move the origin.
    mCanvasOrigin = new Point(point.x, point.y);
  }

  /**
   * Method to set the origin point
   *
   * @param theParent The parent container
   * @param thePoint The origin point
   */
  public void setOrigin(ScrollBox theParent, Point thePoint) 
  {
    mCanvasOrigin = new Point(thePoint.x, thePoint.y);

    mParent = theParent;

    scrollToOrigin();
  }

  /** Assigns a Painter object to this DrawnPanel. */
  public void setPainter(Painter p) 
  {
    mPainter = p;
  }

  /** Set the de-facto size of this DrawnPanel. */
  public void setRealSize(Point pt) 
  {
    mRealSize = new Point(pt.x, pt.y);
  }

  /** 
   * Sets the de-facto scrolled component to the passed component.  If this
   * panel is not of usage USAGE_CONTENT, no updating is done.
   */
  public void setRecentScrollee(DrawnPanel theScrollee) 
  {
    if (getUsage() == USAGE_CONTENT) 
    {
      mScrollee = theScrollee;
    } // end if
  }

  /** 
   * Sets the size of the DrawnPanel.  Also render this real size using
   * DrawnPanel's setRealSize method.
   */
  public void setSize(int width, int height) 
  {
    // A status alley ignores every explicit size, and its real size stays as it was.
    if (getUsage() != USAGE_STATUSALLEY) 
    {
      super.setSize(width, height);
      // The real size is kept in step with the component size, since getPreferredSize reports it.
      setRealSize(new Point(width, height));
    }
  }

  /** 
   * Sets the size of the DrawnPanel.  Also render this real size using
   * DrawnPanel's setRealSize method
   */
  public void setSize(Dimension d) 
  {
    if (getUsage() != USAGE_STATUSALLEY) 
    {
      super.setSize(d);
      setRealSize(new Point(d.width, d.height));
    }
  }

  /** 
   * Assigns a usage definition to this DrawnPanel 
   */
  public void setUsage(byte theUsage) 
  {
    mUsage = theUsage;
    if ((mUsage == USAGE_VTOOLBARALLEY) || (mUsage == USAGE_HTOOLBARALLEY) || 
        (mUsage == USAGE_STATUSALLEY)) 
    {
      // A BorderLayout is needed because add places alley children with the centre constraint.
      setLayout( new BorderLayout() );
    }
  } 

  /** Method to set the visible mode flag */
  public void setVisible(boolean theVisibleFlag) 
  {
    byte aUsage = getUsage();

    if ((aUsage == USAGE_VTOOLBARALLEY) || (aUsage == USAGE_HTOOLBARALLEY) ||
        (aUsage == USAGE_STATUSALLEY)) 
    {
      if (theVisibleFlag) 
      {
        if (aUsage != USAGE_STATUSALLEY) 
        {
          Point aRealSize = getRealSize();

          setSize(aRealSize.x, aRealSize.y);
        }
      } 
      else if (aUsage != USAGE_STATUSALLEY)
      {
        // Only the component shrinks: the real size stays for when it is shown again.
        super.setSize(0, 0);
      }
    }

    super.setVisible(theVisibleFlag);

    if (theVisibleFlag) 
    {
      // Once shown, the panel is scrolled back to its origin.
      scrollToOrigin();
    }
  }

}
