/*
 * Background thread that takes entries off its queue and encodes them onto the output stream.
 * Ordinary messages are written without a flush, and a terminal message is written and then
 * flushed, so a batch goes out when its terminal arrives. Entries of any other type are taken off
 * the queue and ignored, and any exception ends the thread.
 */
package oracle.forms.net;

import java.io.DataOutputStream;

import oracle.forms.engine.Message;
import oracle.forms.engine.TerminalMessage;

public class StreamMessageWriter extends Thread
{
    private DataOutputStream mDataStream;
    private SingleAccessorQueue mQueue;
    private int mCacheId;

    public StreamMessageWriter(DataOutputStream dataStream, int queueSize, int cacheId)
    {
        super("Forms-StreamMessageWriter");
        mDataStream = dataStream;
        mQueue = new SingleAccessorQueue(queueSize);
        mCacheId = cacheId;
    }

    public void put(Object value) throws InterruptedException
    {
        // Once the thread has ended, values are dropped instead of waiting on a queue that nothing
        // empties.
        if(isAlive())
        {
            mQueue.put(value);
        }
    }

    public void run()
    {
        try
        {
            while(true)
            {
                Object value = mQueue.get();
                if(value instanceof Message)
                {
                    ((Message) value).writeDetails(mCacheId, mDataStream);
                }
                else if(value instanceof TerminalMessage)
                {
                    ((TerminalMessage) value).writeDetails(mDataStream);
                    mDataStream.flush();
                }
            }
        }
        catch(Exception e)
        {
            // nothing to do
        }
    }
}
