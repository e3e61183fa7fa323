package oracle.forms.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends one round trip of messages.
 */
public class TerminalMessage
{
  /**
   * Reads a terminal message whose marker Message.readDetails has read.
   */
  public static TerminalMessage readDetails(DataInputStream in) throws IOException
  {
    return new TerminalMessage();
  }

  public void writeDetails(DataOutputStream out) throws IOException
  {
    out.writeByte(Message.TERMINAL_MARKER);
  }

  public String toString()
  {
    return "TerminalMessage";
  }
}
