/*
 * Opens a TCP connection to the forms server, runs a handshake through the encrypted stream
 * wrappers, then hands the data streams to a reader thread and a writer thread. connect must run
 * first, because every other method uses the streams and threads it creates. Outgoing messages go
 * through putMessage and putTerminal into the writer's queue, and incoming ones come out of the
 * reader's queue through get. The send and round-trip counters are kept here.
 */
package oracle.forms.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;

public class SocketConnection implements Connection
{
    private Socket         mSocket;
    private String         mServerHost;

    private int            mServerPort;
    private StreamMessageReader    mReader;
    private StreamMessageWriter    mWriter;
    /**
     * Counted when a message is handed to the writer, so a message the writer drops after its
     * thread has ended is still counted.
     */
    private int            mMessagesSentCount = 0;
    private int            mRoundTripsCount = 0;
    private EncryptedOutputStream mEOS;
    private EncryptedInputStream  mEIS;

    public static String NET_DEFAULT_PORT = "9000";

    private static int NEG_SEND = 1195663737;
    private static int NEG_RESPONSE = 1298232421;

    public SocketConnection(String serverHost, int serverPort)
    {
        mServerHost = serverHost;
        mServerPort = serverPort;
    }

    public void connect() throws Exception
    {
        try
        {
            System.out.println("connectMode=Socket");
            System.out.println("serverHost=" + mServerHost);
            System.out.println("serverPort=" + mServerPort);
            mSocket = new Socket(mServerHost, mServerPort);
            mEOS = new EncryptedOutputStream(mSocket.getOutputStream());
            mEIS = new EncryptedInputStream(mSocket.getInputStream());
            DataOutputStream dos = new DataOutputStream(mEOS);
            DataInputStream  dis = new DataInputStream(mEIS);
            // The handshake writes the fixed tag and a fresh random nonce and flushes them, then
            // blocks until the server sends back its tag and its nonce.
            dos.writeInt(NEG_SEND);
            int rand = new SecureRandom().nextInt();
            dos.writeInt(rand);
            dos.flush();
            int neg = dis.readInt();
            int serverNonce = dis.readInt();
            // Keys are set only when the server answers with the expected tag; otherwise no key is
            // set here and the connection carries on.
            if (neg == NEG_RESPONSE)
            {
                // stream key is built from both exchanged values
                byte[] keys = {(byte) (rand >> 8),
                               (byte) (serverNonce >> 4),
                               (byte) 0xAE,
                               (byte) (rand >> 16),
                               (byte) (serverNonce >> 12)};
                mEIS.setEncryptKey(keys);
                mEOS.setEncryptKey(keys);
            }

            // The reader gets a queue of 100 and a newly created message cache, which it destroys
            // when its thread ends; the writer uses a queue of 5 and cache id -1.
            mReader = new StreamMessageReader(dis, 100, Message.createMessageCache());
            mWriter = new StreamMessageWriter(dos, 5, -1 );
            mReader.start();
            mWriter.start();
        }
        catch(IOException e)
        {
            // Only IOException is caught: the socket is closed so that a failed handshake leaves
            // no connection open, and the error is then rethrown.
            if(mSocket != null)
                mSocket.close();
            throw e;
        }
    }

    /**
     * Needs a completed connect, since the reader and writer are used without a null check.
     */
    public void disconnect() throws Exception
    {
        mReader.interrupt();
        mWriter.interrupt();
        try
        {
            if(mSocket != null)
            {
                mSocket.close();
            }
        }
        catch(Exception e)
        {
            System.err.println("Error closing socket: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public Object get() throws Exception
    {
        return mReader.get();
    }

    public int getBytesCount()
    {
        return mEIS.getBytesCount() + mEOS.getBytesCount();
    }

    public int getBytesReceivedCount()
    {
        return mEIS.getBytesCount();
    }

    public int getBytesSentCount()
    {
        return mEOS.getBytesCount();
    }

    public int getMessagesReceivedCount()
    {
        return mReader.getMessagesReceivedCount();
    }

    public int getMessagesSentCount()
    {
        return mMessagesSentCount;
    }

    public int getRoundTripsCount()
    {
        return mRoundTripsCount;
    }

    public void putMessage(Message m) throws Exception
    {
        mWriter.put(m);
        mMessagesSentCount++;
    }

    public void putTerminal(TerminalMessage m) throws Exception
    {
        mWriter.put(m);
        mMessagesSentCount++;
        // A terminal message ends one request, so it also counts as a round trip; the writer
        // flushes the stream only after a terminal message.
        mRoundTripsCount++;
    }
}
