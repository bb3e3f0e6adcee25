package com.brirera.router;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Sends log text over UDP, one datagram per message, filtered by a level mask. Lines look like "<E
 * 1250>: text", where 1250 is milliseconds since open.
 */
public class UDPDebug implements IDebugLogger {

	private String mAddress;
	private int mPort;
	private DatagramSocket mSocket;
	private InetAddress mInetAddress;
	private Thread mWriterThread;
	
	/**
	 * Bit flags that combine, e.g. ERR_MASK | WARN_MASK = 3.
	 */
	public static final int ERR_MASK = 1;
	public static final int WARN_MASK = 2;
	public static final int DBG_MASK = 4;
	
	private int mMask = ERR_MASK;
	//All known mask bits.
	private static final int INTERNAL_MASK = 7;
	
	public static final String TAG = "UDPDebug";
	
	private boolean mRunning = false;
	private boolean mFlushOnExit = true;
	
	private long mStartMillis;
	
	private LinkedList<String> mMsgQueue = new LinkedList<String>();
	private Charset mCharSet = StandardCharsets.US_ASCII;
	private String mLineEnding = "\n";
	
	
	@Override
	public void setMask(int newMask) {
		// 0 falls back to errors only. Other values are clipped to the three known bits: 13
		// becomes 5 (error and debug), and 8 becomes 0, which silences everything.
		if(newMask == 0) {
			mMask = ERR_MASK;
		}
		else {
			mMask = newMask & INTERNAL_MASK;
		}
	}
	
	@Override
	public int getMask() {
		return mMask & INTERNAL_MASK;
	}
	
	@Override
	public void enableAll() {
		mMask = INTERNAL_MASK;
	}
	
	private boolean checkMask(int mask) {
		boolean xr = false;
		if( (mMask & mask) != 0 ) {
			xr = true;
		}
		return xr;
	}
	
	@Override
	public void error(String s) {
		checkQueueMessage(ERR_MASK, s);
	}

	@Override
	public void warning(String s) {
		checkQueueMessage(WARN_MASK, s);
	}
	
	@Override
	public void debug(String s) {
		checkQueueMessage(DBG_MASK, s);
	}
	
	@Override
	public void setLineEnding(LINEENDING ending) {switch(ending) {
			// The default covers LF and any other value.
			case CR: mLineEnding = "\r"; break;
			case CRLF: mLineEnding = "\r\n"; break;
			case LFCR: mLineEnding = "\n\r"; break;
			default: mLineEnding = "\n";
		}
	}
	
	@Override
	public void setUTF8(boolean u8) {
		synchronized(this) {
			if(u8 == true) {
				mCharSet = StandardCharsets.UTF_8;
			}
			else {
				mCharSet = StandardCharsets.US_ASCII;
			}
		}
	}
	//--------------------------------
	
	//----internal methods------------
	private void eLog(String s) {
		Log.e(TAG, s);
	}
	
	private void wLog(String s) {
		Log.w(TAG, s);
	}
	
	private void dLog(String s) {
		Log.d(TAG, s);
	}
	
	/**
	 * Before the first open, mStartMillis is 0, so this gives the current epoch time in
	 * milliseconds.
	 */
	private String sinceStart() {
		long l = System.currentTimeMillis() - mStartMillis;
		return Long.toString(l);
	}
	
	private void closeSocket() {
		do {
			try {
				dLog("Closing socket.");
				mSocket.close();
			}
			catch(Exception x) {
				x.printStackTrace();
			}
		} while(false);
	}
	
	/**
	 * Only a single known bit gets its letter. Anything else is labelled "?".
	 */
	private String maskToPrefix(int mask) {
		String s = "";
		switch(mask) {
			case ERR_MASK:
				s = "<E " + sinceStart() + ">: ";
				break;
			case WARN_MASK:
				s = "<W " + sinceStart() + ">: ";
				break;
			case DBG_MASK:
				s = "<D " + sinceStart() + ">: ";
				break;
			default:
				s = "<? " + sinceStart() + ">: ";
				break;
		}
		return s;
	}
	
	/**
	 * Null and empty messages become visible markers instead of a bare prefix.
	 */
	private String modify(String orig) {
		if(orig == null) {
			orig = "(NULL)";
		}
		else if(orig.isEmpty()) {
			orig = "(EMPTY)";
		}
		return orig;
	}
	
	//Queues the message if its mask is enabled.
	private void checkQueueMessage(int mask, String msg) {
		synchronized(mMsgQueue) {
			if(checkMask(mask)) {
				String s = maskToPrefix(mask);
				String s1 = modify(msg);
				// The line ending and prefix are fixed at queue time, so a later setLineEnding
				// doesn't change lines already queued.
				mMsgQueue.add(s + s1 + mLineEnding);
				mMsgQueue.notify();
			}
		}
	}
	//--------------------------------
	
	private Runnable mWriteRunnable = new Runnable() {
		
		@Override
		public void run() {
			dLog("Write thread START.");
			// The loop ends itself below, so a close() that comes before this thread runs still
			// gets its flush.
			while(true) {
				boolean ok;
				//Wait for data.
				synchronized(mMsgQueue) {
					ok = false;
					do {
						try {
							// Data queued before this wait, or a close, must not wait for another notify.
							while(mRunning && mMsgQueue.isEmpty()) {
								mMsgQueue.wait();
							}
							ok = true;
						}
						catch(Exception x) {
							x.printStackTrace();
						}
					} while(false);
					
					if(!ok) {
						closeSocket();
						mRunning = false;
						return;
					}
				}
				//We can do the massage.
				while((mRunning == true || mFlushOnExit)
						&& mMsgQueue.size() > 0) {
			
					String msg;
					synchronized(mMsgQueue) {
						if(mMsgQueue.isEmpty()) {
							// Emptied by clear() since the size check.
							break;
						}
						msg = mMsgQueue.remove(0);
					}
					// The charset is read at send time. With US_ASCII, unmappable characters are
					// replaced by '?'.
					byte[] toSend = msg.getBytes(mCharSet);
					do {
						try {
							DatagramPacket p = new DatagramPacket(toSend, 0, toSend.length, mInetAddress, mPort);
							mSocket.send(p);
						} catch(Exception x) {
							x.printStackTrace();
							eLog("FATAL: send exception " + x.getMessage());
						}
					} while( false );
	
				}
				//No 'else' since the loop does self-termination above.
				if(mRunning == false) {
					dLog("Write thread received edxit signal.");
					break;
				}
			}
			dLog("Write thread EXIT.");
		}
	};
	
	//--------------------------------
	
	
	@Override
	public boolean open(String address, int port) {
		// Each successful open resets mStartMillis, so timestamps count from the latest open.
		boolean xr = false;

			synchronized(this) {
				do {
					if(mRunning) {
						//Already open!
						break;
					}
					mAddress = address;
					mPort = port;
					//Yeah let's do this.
					boolean ok = false;
					do {
						do {
							try {
								// The address is looked up first, so a failed lookup leaves no socket open.
								mInetAddress = InetAddress.getByName(mAddress);
								mSocket = new DatagramSocket();
								dLog("Socket and address OK.");
								ok = true;
							} catch(Exception x) {
								x.printStackTrace();
								eLog("UDP socket/address creation failed!");
							}
						} while(false);
						if(!ok) {
							break;
						}
						
						//Habn clear msg queue to be sure.
						mMsgQueue.clear();
						//.. then we can create the write thread.
						mWriterThread = new Thread(mWriteRunnable);
						//We're running.
						mRunning = true;
						//Saved the time for relative timing.
						mStartMillis = System.currentTimeMillis();
						//Gonna run it now.
						mWriterThread.start();
						dLog("Write now running.");
					} while(false);
					xr = ok;
					break;
				} while(false);
			}

		return xr;
	}

	@Override
	public void close(boolean flush) {
		do {
			synchronized(this) {
				if(!mRunning) {
					break;
				}
				//Say Hel .. signal the thread to die.
				synchronized(mMsgQueue) {
					mFlushOnExit = flush;
					mRunning = false;
					mMsgQueue.notify();
				}
				//Wait for the thread.
				do {
					try {
						mWriterThread.join();
						dLog("Writer thread joined OK.");
					}
					catch(Exception x) {
						x.printStackTrace();
					}
				} while(false);
				//Close.
				closeSocket();
			}
			break;
		} while(false);
	}

	@Override
	public void clear() {
		synchronized(mMsgQueue) {
			mMsgQueue.clear();
		}
	}

	@Override
	public void flush() {
		//for the moment still empty here
	}

	@Override
	public String getAddress() {
		return mAddress;
	}

	@Override
	public int getPort() {
		return mPort;
	}
	
}
