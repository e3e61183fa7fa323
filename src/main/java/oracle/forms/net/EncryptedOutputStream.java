package oracle.forms.net;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds what is written until it is flushed, then sends it encrypted once a key
 * or a cipher state is set.
 */
public class EncryptedOutputStream extends FilterOutputStream
{
  private StreamCipher mCipher = new StreamCipher();
  private byte[] mBuf = new byte[512];
  private int mCount = 0;
  private int mBytesCount = 0;

  public EncryptedOutputStream(OutputStream out)
  {
    this(out, true);
  }

  /**
   * @param buffered  whether the stream under this one is buffered
   */
  public EncryptedOutputStream(OutputStream out, boolean buffered)
  {
    super(buffered ? new BufferedOutputStream(out) : out);
  }

  public void setEncryptKey(byte[] key)
  {
    mCipher.setKey(key);
  }

  public int[] getSeedBuffer()
  {
    return mCipher.getSeedBuffer();
  }

  public void setSeedBuffer(int[] seed)
  {
    mCipher.setSeedBuffer(seed);
  }

  public int[] getIndexVars()
  {
    return mCipher.getIndexVars();
  }

  public void setIndexVars(int[] index)
  {
    mCipher.setIndexVars(index);
  }

  public int getBytesCount()
  {
    return mBytesCount;
  }

  public synchronized void write(int b)
  {
    write(new byte[] {(byte) b}, 0, 1);
  }

  public synchronized void write(byte[] b, int off, int len)
  {
    if (mCount + len > mBuf.length)
    {
      byte[] aBuf = new byte[Math.max(mBuf.length * 2, mCount + len)];
      System.arraycopy(mBuf, 0, aBuf, 0, mCount);
      mBuf = aBuf;
    }
    System.arraycopy(b, off, mBuf, mCount, len);
    mCount += len;
  }

  /**
   * Sends what is held: the first clearBytes bytes unchanged, the rest encrypted.
   */
  public synchronized void eflush(int clearBytes) throws IOException
  {
    int aClear = Math.min(clearBytes, mCount);
    mCipher.crypt(mBuf, aClear, mCount - aClear);
    out.write(mBuf, 0, mCount);
    out.flush();
    mBytesCount += mCount;
    mCount = 0;
  }

  public void flush() throws IOException
  {
    eflush(0);
  }
}
