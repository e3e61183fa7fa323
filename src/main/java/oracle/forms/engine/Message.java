package oracle.forms.engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message between the client and its runtime process: a text.
 * On the stream each message opens with a marker byte, and a terminal
 * message, which ends one round trip, has a marker of its own.
 */
public class Message
{
  static final int MESSAGE_MARKER = 1;
  static final int TERMINAL_MARKER = 2;

  private static int sNextCacheId = 0;

  private String mText;

  public Message(String text)
  {
    mText = text;
  }

  /**
   * Gives a reading connection its cache id.
   */
  public static synchronized int createMessageCache()
  {
    return sNextCacheId++;
  }

  /**
   * Frees a cache; -1 means none. Messages are plain texts that keep nothing
   * in a cache, so there is nothing to free.
   */
  public static void destroyMessageCache(int cacheId)
  {
  }

  /**
   * Reads the next message, or returns null when the next item is a terminal
   * message (which TerminalMessage.readDetails then reads).
   */
  public static Message readDetails(int cacheId, DataInputStream in) throws IOException
  {
    int aMarker = in.readUnsignedByte();
    if (aMarker == TERMINAL_MARKER)
      return null;
    if (aMarker != MESSAGE_MARKER)
      throw new IOException("Unknown message marker " + aMarker);
    return new Message(in.readUTF());
  }

  public void writeDetails(int cacheId, DataOutputStream out) throws IOException
  {
    out.writeByte(MESSAGE_MARKER);
    out.writeUTF(mText);
  }

  public String toString()
  {
    return mText;
  }
}
