package oracle.forms.net;

/**
 * <code>SingleAccessorQueue</code> is a bounded FIFO queue, 
 * except that only one thread at a time can access the queue.
 * <code>get</code> blocks while the queue is empty and
 * <code>put</code> blocks while it is full.
 */

public class SingleAccessorQueue {
  /** The queue */
  private Object[] mQueue;

  /** The index of the next object to remove. */
  private int mQueueHead = 0;

  /** The number of entries currently in the queue */
  private int mNumEntries = 0;

  /** Only one thread at a time may access the queue; waiting
   *  readers and writers are notified through this lock.
   */
  private Object mLock = new Object();


  /** The construtor specifies the capacity of the queue. */

  public SingleAccessorQueue(int capacity) {
    mQueue = new Object[capacity];
  }


  /** Remove a message from the queue.
   *  If there are no messages, block until a message is available.
   */

  public Object get() throws InterruptedException {
    synchronized(mLock) {
      while (mNumEntries == 0) mLock.wait();
      Object obj = mQueue[mQueueHead];
      mQueue[mQueueHead] = null;
      mQueueHead = (mQueueHead+1) % mQueue.length;
      mNumEntries--;
      mLock.notify();
      return obj;
    }
  }


  /** Store a message to be sent, blocking while the queue is full. */

  public void put(Object obj) throws InterruptedException {
    synchronized(mLock) {
      while (mNumEntries == mQueue.length) mLock.wait();
      int tail = (mQueueHead+mNumEntries) % mQueue.length;
      mQueue[tail] = obj;
      mNumEntries++;
      mLock.notify();
    }
  }

}
