package oracle.forms.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The pipe from the HTTP streams to the message reader: the answers that the
 * HTTP streams receive are filled in, and the reader reads them out.
 */
public class HTTPInputStream extends InputStream
{
  private byte[] mData = new byte[0];
  private int mPos = 0;
  private boolean mClosed = false;

  /**
   * Appends a copy of the first len bytes of buf.
   */
  public synchronized void filldata(byte[] buf, int len)
  {
    int aLeft = mData.length - mPos;
    byte[] aData = new byte[aLeft + len];
    System.arraycopy(mData, mPos, aData, 0, aLeft);
    System.arraycopy(buf, 0, aData, aLeft, len);
    mData = aData;
    mPos = 0;
    notifyAll();
  }

  /**
   * No more data comes: reads give -1 once what was filled has been read.
   */
  public synchronized void notifyClose()
  {
    mClosed = true;
    notifyAll();
  }

  public synchronized int available()
  {
    return mData.length - mPos;
  }

  public int read() throws IOException
  {
    byte[] aByte = new byte[1];
    return (read(aByte, 0, 1) == -1) ? -1 : (aByte[0] & 0xff);
  }

  public synchronized int read(byte[] b, int off, int len) throws IOException
  {
    try
    {
      while (mPos == mData.length && !mClosed)
        wait();
    }
    catch (InterruptedException e)
    {
      throw new InterruptedIOException();
    }
    if (mPos == mData.length)
      return -1;
    int aCount = Math.min(len, mData.length - mPos);
    System.arraycopy(mData, mPos, b, off, aCount);
    mPos += aCount;
    return aCount;
  }
}
