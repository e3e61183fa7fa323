/*
 * Declares the client's link to its runtime process: connect, send a message and a terminal to
 * make a round trip, read answers with get, then disconnect; the counters report the traffic.
 */
package oracle.forms.net;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;

/**
 * A client's connection to its runtime process, over a socket or HTTP.
 */
public interface Connection
{
  public void connect() throws Exception;

  public void disconnect() throws Exception;

  public Object get() throws Exception;

  public int getBytesCount();

  public int getBytesReceivedCount();

  public int getBytesSentCount();

  public int getMessagesReceivedCount();

  public int getMessagesSentCount();

  public int getRoundTripsCount();

  public void putMessage(Message m) throws Exception;

  public void putTerminal(TerminalMessage m) throws Exception;
}
