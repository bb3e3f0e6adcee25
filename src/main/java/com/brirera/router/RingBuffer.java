package com.brirera.router;

/**
 * Byte FIFO of fixed capacity between the routing threads. read blocks until some data is there;
 * a write that does not fit, or bad offsets, throw IndexOutOfBoundsException.
 */
public class RingBuffer
{
	private final byte[] mData;
	private int mReadPos = 0;
	private int mCount = 0;

	public RingBuffer(int capacity)
	{
		mData = new byte[capacity];
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int len)
	{
		write(data, 0, len);
	}

	public synchronized void write(byte[] data, int off, int len)
	{
		if(off < 0 || len < 0 || off + len > data.length || len > mData.length - mCount)
		{
			throw new IndexOutOfBoundsException("Ring buffer write of " + len + " bytes, " + (mData.length - mCount) + " free");
		}
		for(int i = 0; i < len; i++)
		{
			mData[(mReadPos + mCount + i) % mData.length] = data[off + i];
		}
		mCount += len;
		notifyAll();
	}

	/**
	 * Waits until data is there, then gives at most len bytes.
	 * @return number of bytes given
	 */
	public synchronized int read(byte[] buf, int off, int len)
	{
		if(off < 0 || len < 0 || off + len > buf.length)
		{
			throw new IndexOutOfBoundsException("Ring buffer read into " + buf.length + " bytes at " + off + ", length " + len);
		}
		while(mCount == 0)
		{
			try
			{
				wait();
			}
			catch(InterruptedException x)
			{
				return 0;
			}
		}
		int n = Math.min(len, mCount);
		for(int i = 0; i < n; i++)
		{
			buf[off + i] = mData[(mReadPos + i) % mData.length];
		}
		mReadPos = (mReadPos + n) % mData.length;
		mCount -= n;
		return n;
	}

	/**
	 * @return fill level in per cent
	 */
	public synchronized int getFillLevel()
	{
		return (int)(mCount * 100L / mData.length);
	}

	public synchronized void reset()
	{
		mReadPos = 0;
		mCount = 0;
	}
}
