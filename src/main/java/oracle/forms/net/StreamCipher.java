package oracle.forms.net;

/**
 * The RC4-style keyed stream cipher of the encrypted streams: the same key gives
 * the same keystream, so what one stream encrypts the other decrypts.
 */
class StreamCipher
{
  private int[] mState = null;
  private int mI = 0;
  private int mJ = 0;

  void setKey(byte[] key)
  {
    mState = new int[256];
    for (int i = 0; i < 256; i++)
      mState[i] = i;
    int j = 0;
    for (int i = 0; i < 256; i++)
    {
      j = (j + mState[i] + (key[i % key.length] & 0xff)) & 0xff;
      swap(i, j);
    }
    mI = 0;
    mJ = 0;
  }

  /** Until a key or a state is set, bytes pass unchanged. */
  void crypt(byte[] b, int off, int len)
  {
    if (mState == null)
      return;
    for (int k = off; k < off + len; k++)
    {
      mI = (mI + 1) & 0xff;
      mJ = (mJ + mState[mI]) & 0xff;
      swap(mI, mJ);
      b[k] ^= (byte) mState[(mState[mI] + mState[mJ]) & 0xff];
    }
  }

  private void swap(int i, int j)
  {
    int aTmp = mState[i];
    mState[i] = mState[j];
    mState[j] = aTmp;
  }

  int[] getSeedBuffer()
  {
    return (mState == null) ? null : (int[]) mState.clone();
  }

  void setSeedBuffer(int[] seed)
  {
    mState = (int[]) seed.clone();
  }

  int[] getIndexVars()
  {
    return new int[] {mI, mJ};
  }

  void setIndexVars(int[] index)
  {
    mI = index[0];
    mJ = index[1];
  }
}
