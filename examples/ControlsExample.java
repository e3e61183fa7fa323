/*
 * Builds one AWT frame with a scrollable drawn canvas in the centre, toolbar and status alleys
 * above and below, and a tab panel on the right, then prints the canvas size, scroll position and
 * cursors to standard output. The canvas is laid out before it goes into the scroll box, and the
 * frame is shown before the scroll position is read and focus is requested. A mouse grab provider
 * then sets and clears an override cursor and the busy state on the canvas. With an argument, a
 * Robot presses the right arrow and the program exits after that many seconds.
 */
import java.awt.*;
import java.awt.event.*;

import oracle.ewt.scrolling.scrollBox.ScrollBox;
import oracle.forms.ui.DrawnPanel;
import oracle.forms.ui.FormMouseGrabProvider;
import oracle.forms.ui.FormsTabPanel;

/**
 * Shows the UI controls in one window. With an argument N it closes itself after N seconds.
 */
public class ControlsExample
{
  public static void main(String[] args) throws Exception
  {
    Frame aFrame = new Frame("Controls example");

    // Content canvas, painted by a Painter, with a child beyond its 600x500 size
    DrawnPanel aCanvas = new DrawnPanel();
    aCanvas.setUsage(DrawnPanel.USAGE_CONTENT);
    aCanvas.setSize(600, 500);
    aCanvas.setPainter((g, size, bounds) -> {
      g.setColor(Color.white);
      g.fillRect(0, 0, size.width, size.height);
      g.setColor(Color.gray);
      g.drawLine(0, 0, size.width, size.height);
      g.drawString("origin 100,100 of a " + size.width + "x" + size.height + " canvas", 105, 115);
    });
    Label aBeyond = new Label("child at 650,520");
    // The label ends at 770,544 (650+120, 520+24), so the printed canvas size shows whether layout
    // made room for it.
    aBeyond.setBounds(650, 520, 120, 24);
    aCanvas.add(aBeyond);
    aCanvas.doLayout(); // grows now, before the scroll box takes its size
    System.out.println("canvas grew to " + aCanvas.getSize());
    aCanvas.setVisible(true);
    ScrollBox aBox = new ScrollBox();
    aBox.add(aCanvas);
    // The canvas origin is set to -100,-100, which matches the text "origin 100,100" that the
    // painter draws at 105,115.
    aCanvas.setOrigin(aBox, new Point(-100, -100));

    DrawnPanel aToolbar = alley(DrawnPanel.USAGE_HTOOLBARALLEY, new Button("Toolbar button"));
    aToolbar.setRealSize(new Point(0, 30));
    DrawnPanel aStatus = alley(DrawnPanel.USAGE_STATUSALLEY, new Label("Status alley"));

    FormsTabPanel aTabs = new FormsTabPanel();
    aTabs.add(new Label("Tab page"), BorderLayout.CENTER);
    aTabs.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) { report("focus gained", e); }
      public void focusLost(FocusEvent e) { report("focus lost", e); }
    });
    aTabs.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) { report("key " + KeyEvent.getKeyText(e.getKeyCode()), e); }
    });

    aFrame.add(aToolbar, BorderLayout.NORTH);
    aFrame.add(aBox, BorderLayout.CENTER);
    aFrame.add(aTabs, BorderLayout.EAST);
    aFrame.add(aStatus, BorderLayout.SOUTH);
    aToolbar.setVisible(true);
    aStatus.setVisible(true);
    aFrame.setSize(640, 420);
    aFrame.addWindowListener(new WindowAdapter() {
      // Without this listener, the frame's close button would do nothing.
      public void windowClosing(WindowEvent e) { System.exit(0); }
    });
    aFrame.setVisible(true);
    // Waits one second after showing the frame before it reads the scroll position and moves
    // focus.
    Thread.sleep(1000);
    System.out.println("scrolled to " + aBox.getScrollPosition());
    // The tab panel takes focus so that the Robot's key press below reaches its key listener.
    aTabs.requestFocus();

    FormMouseGrabProvider aGrab = new FormMouseGrabProvider();
    aGrab.setProxyComponent(aCanvas);
    aGrab.setOverrideCursor(Cursor.HAND_CURSOR);
    System.out.println("override: " + aCanvas.getCursor());
    aGrab.setBusy(true);
    // Prints the canvas cursor and its parent's cursor, so the busy state can be seen on both.
    System.out.println("busy: " + aCanvas.getCursor() + ", heavyweight parent " + aCanvas.getParent().getCursor());
    Thread.sleep(1000);
    aGrab.setBusy(false);
    System.out.println("not busy: " + aCanvas.getCursor());
    // 0 is Cursor.DEFAULT_CURSOR.
    aGrab.setOverrideCursor(0);
    System.out.println("no override: " + aCanvas.getCursor());

    if (args.length > 0)
    {
      Robot aRobot = new Robot();
      aRobot.keyPress(KeyEvent.VK_RIGHT);
      aRobot.keyRelease(KeyEvent.VK_RIGHT);
      // The long multiply keeps a large N from overflowing; for example, 5 gives 5000 ms. An
      // argument that is not a number throws out of main.
      Thread.sleep(Integer.parseInt(args[0]) * 1000L);
      System.exit(0);
    }
  }

  static DrawnPanel alley(byte theUsage, Component theChild)
  {
    DrawnPanel aAlley = new DrawnPanel();
    aAlley.setUsage(theUsage);
    // Index 0 puts the child first among the alley's components.
    aAlley.add(theChild, 0);
    return aAlley;
  }

  static void report(String theWhat, ComponentEvent e)
  {
    // Only events whose source is the FormsTabPanel itself are reported as "panel"; any other
    // source is reported as "tab bar".
    System.out.println(theWhat + " on the " + (e.getComponent() instanceof FormsTabPanel ? "panel" : "tab bar"));
  }
}
