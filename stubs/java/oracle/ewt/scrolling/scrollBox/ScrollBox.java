package oracle.ewt.scrolling.scrollBox;

import java.awt.ScrollPane;

/**
 * Stand-in for the toolkit maker's ScrollBox, written from its callers in oracle.forms.ui.
 * Scrolls its one child; setScrollPosition is java.awt.ScrollPane's.
 */
public class ScrollBox extends ScrollPane
{
}
