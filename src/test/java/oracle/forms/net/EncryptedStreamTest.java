/*
 * Checks the encrypting stream pair. An EncryptedOutputStream sends bytes clear until it has a
 * key; after that it holds bytes until they are flushed, and eflush(n) sends the first n clear. An
 * EncryptedInputStream with the same key recovers the rest. The keystream position lives in the
 * seed buffer and the index variables, so copying them into a new stream lets a later connection
 * carry on where the first stopped; each new stream takes the state of the stream of its own
 * direction.
 */
package oracle.forms.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class EncryptedStreamTest
{
  static final byte[] KEY = {1, 2, (byte) 0xae, 3, 4};

  @Test
  public void roundTripAndStateCarriedToNewStreams() throws Exception
  {
    byte[] aText = "HEADERpayload one".getBytes();
    ByteArrayOutputStream aWire = new ByteArrayOutputStream();
    EncryptedOutputStream aOut = new EncryptedOutputStream(aWire, false);
    aOut.write(aText);
    aOut.flush();
    // With no key set, write and flush pass the bytes through unchanged.
    assertArrayEquals("clear before a key", aText, aWire.toByteArray());
    aWire.reset();
    aOut.setEncryptKey(KEY);
    aOut.write(aText);
    // Once a key is set, written bytes stay in the stream and nothing reaches the wire until a
    // flush.
    assertEquals("held until flushed", 0, aWire.size());
    // eflush(6) sends "HEADER" clear and encrypts the remaining 11 bytes of the 17.
    aOut.eflush(6);
    byte[] aSent = aWire.toByteArray();
    assertArrayEquals("the first n bytes clear", "HEADER".getBytes(), Arrays.copyOf(aSent, 6));
    assertFalse(Arrays.equals(aText, aSent));
    // The count covers both writes, the clear one and the encrypted one: 2 × 17 = 34.
    assertEquals(2 * aText.length, aOut.getBytesCount());

    // The input stream starts past the 6 clear bytes, because once keyed it decrypts everything it
    // reads.
    EncryptedInputStream aIn = new EncryptedInputStream(new ByteArrayInputStream(aSent, 6, aSent.length - 6), false);
    aIn.setEncryptKey(KEY);
    byte[] aBack = new byte[aText.length - 6];
    assertEquals(aBack.length, aIn.read(aBack, 0, aBack.length));
    assertArrayEquals("payload one".getBytes(), aBack);

    // the next connection's streams go on with the same keystream
    aWire.reset();
    EncryptedOutputStream aOut2 = new EncryptedOutputStream(aWire, false);
    aOut2.setSeedBuffer(aOut.getSeedBuffer());
    aOut2.setIndexVars(aOut.getIndexVars());
    aOut2.write("second".getBytes());
    aOut2.eflush(100);
    assertArrayEquals("n beyond what is held sends all clear", "second".getBytes(), aWire.toByteArray());
    // "second" went out clear, so the keystream must not have moved: aIn2 takes aIn's state, which
    // has consumed only the 11 encrypted bytes, and "third" is then encrypted by the plain flush.
    aOut2.write("third".getBytes());
    aWire.reset();
    aOut2.flush();
    EncryptedInputStream aIn2 = new EncryptedInputStream(new ByteArrayInputStream(aWire.toByteArray()), false);
    aIn2.setSeedBuffer(aIn.getSeedBuffer());
    aIn2.setIndexVars(aIn.getIndexVars());
    // A single-byte read and readAllBytes both decrypt, each going on from where the other
    // stopped.
    assertEquals('t', aIn2.read());
    assertEquals("hird", new String(aIn2.readAllBytes()));
  }

  @Test
  public void inputReadsNoFurtherThanAsked() throws Exception
  {
    ByteArrayInputStream aRaw = new ByteArrayInputStream("abcdef".getBytes());
    EncryptedInputStream aIn = new EncryptedInputStream(aRaw, false);
    // Only the 2 requested bytes are taken from the raw stream, with no read-ahead, and the count
    // reflects just those.
    assertEquals(2, aIn.read(new byte[2], 0, 2));
    assertEquals(4, aRaw.available());
    assertEquals(2, aIn.getBytesCount());
  }
}
