/*
 * Background thread that decodes messages from the input stream and queues them for a consumer
 * calling get. Each read first tries an ordinary message against the cache, and a null result
 * means a terminal message follows, which is read instead. Any exception ends the loop and is
 * itself queued, so the consumer's get then returns the exception object instead of a message.
 */
package oracle.forms.net;

import java.io.DataInputStream;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;

public class StreamMessageReader extends Thread
{
    private DataInputStream mDataStream;
    private SingleAccessorQueue mQueue;
    private int mCacheId;
    private int mMessagesReceivedCount = 0;

    public StreamMessageReader(DataInputStream dataStream, int queueSize, int cacheId)
    {
        super("Forms-StreamMessageReader");
        mDataStream = dataStream;
        mQueue = new SingleAccessorQueue(queueSize);
        mCacheId = cacheId;
    }

    public Object get() throws InterruptedException
    {
        return mQueue.get();
    }

    public int getMessagesReceivedCount()
    {
        return mMessagesReceivedCount;
    }

    public void run()
    {
        Object value;
        try
        {
            while(true)
            {
                value = Message.readDetails(mCacheId, mDataStream);
                if(value == null)
                {
                    value = TerminalMessage.readDetails(mDataStream);
                }
                mQueue.put(value);
                mMessagesReceivedCount++;
            }
        }
        catch(Exception e)
        {
            try
            {
                mQueue.put(e);
            }
            catch(InterruptedException ex)
            {
                // interrupted while queueing the failure
            }
        }
        // Reached whenever the loop ends, and frees the cache this reader was given.
        Message.destroyMessageCache(mCacheId);
    }
}
