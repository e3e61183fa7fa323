package oracle.forms.net;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts what it reads once a key or a cipher state is set.
 */
public class EncryptedInputStream extends FilterInputStream
{
  private StreamCipher mCipher = new StreamCipher();
  private int mBytesCount = 0;

  public EncryptedInputStream(InputStream in)
  {
    this(in, true);
  }

  /**
   * @param buffered  whether this stream may read ahead of what it is asked for
   */
  public EncryptedInputStream(InputStream in, boolean buffered)
  {
    super(buffered ? new BufferedInputStream(in) : in);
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

  public int read() throws IOException
  {
    byte[] aByte = new byte[1];
    return (read(aByte, 0, 1) == -1) ? -1 : (aByte[0] & 0xff);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    int aCount = in.read(b, off, len);
    if (aCount > 0)
    {
      mCipher.crypt(b, off, aCount);
      mBytesCount += aCount;
    }
    return aCount;
  }
}
