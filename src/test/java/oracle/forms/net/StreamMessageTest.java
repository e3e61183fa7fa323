/*
 * Runs a StreamMessageWriter and a StreamMessageReader, each started as its own worker, over a
 * pipe. Messages put to the writer come out of the reader's get in the same order, a
 * TerminalMessage included. Closing the pipe ends the reader, and its next get returns the
 * exception.
 */
package oracle.forms.net;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;

import org.junit.Test;

public class StreamMessageTest
{
  @Test(timeout = 10000)
  public void messagesGoThroughAPipe() throws Exception
  {
    PipedInputStream aPipeIn = new PipedInputStream();
    StreamMessageWriter aWriter = new StreamMessageWriter(new DataOutputStream(new PipedOutputStream(aPipeIn)), 4, -1);
    StreamMessageReader aReader = new StreamMessageReader(new DataInputStream(aPipeIn), 4, Message.createMessageCache());
    aWriter.start();
    aReader.start();
    aWriter.put(new Message("module=one"));
    aWriter.put(new Message("userid=x"));
    aWriter.put(new TerminalMessage());
    assertEquals("module=one", aReader.get().toString());
    assertEquals("userid=x", aReader.get().toString());
    assertTrue(aReader.get() instanceof TerminalMessage);

    // the end of the stream reaches the reader as an exception
    aWriter.stop();
    aPipeIn.close();
    assertTrue(aReader.get() instanceof Exception);
    // counted after queueing: the count is sure only once the reader has stopped
    assertEquals(3, aReader.getMessagesReceivedCount());
  }
}
