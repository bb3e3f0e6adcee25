package com.brirera.router;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Class to log data packets via UDP.
 *
 */
public class UDPDataLogger implements IDataLogger {

	private String mAddress;
	private int mPort;
	private DatagramSocket mSocket;
	private InetAddress mInetAddress;
	private Thread mWriterThread;
	private boolean mRunning = false;
	private boolean mFlushOnExit = true;
	private LinkedList<byte[]> mMsgQueue = new LinkedList<byte[]>();

	public static final String TAG = "UDPLogger";
	
	private void eLog(String s) {
		Log.e(TAG, s);
	}
	
	private void wLog(String s) {
		Log.w(TAG, s);
	}
	
	private void dLog(String s) {
		Log.d(TAG, s);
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
	
	private Runnable mWriteRunnable = new Runnable() {
		
		@Override
		public void run() {
			dLog("Write thread START.");
			// The writer sleeps on the queue monitor while the queue is empty and drains the whole
			// queue after each wake-up.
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
					
					// An interrupted wait closes the socket and ends the thread with mRunning
					// false, so a later close() does nothing.
					if(!ok) {
						closeSocket();
						mRunning = false;
						return;
					}
				}
				//We can do the massage.
				while((mRunning == true || mFlushOnExit)
						&& mMsgQueue.size() > 0) {
					// After close(), this loop keeps sending leftovers only if mFlushOnExit is
					// true. Otherwise they stay queued until the next open clears them.
					dLog("Data logger: size = " + mMsgQueue.size());
					ok = false;
					byte[] toSend = null;
					do {
						try {
							synchronized(mMsgQueue) {
								toSend = mMsgQueue.remove(0);
							}
							if(toSend != null && toSend.length != 0) {
								ok = true;
							}
						}
						catch(Exception x) {
							eLog("Fatal: queue remove failed!");
						}
					} while(false);
					
					//Something severely broken if not ok to send
					if(!ok) {
						eLog("Fatal: couldn't get data from queue!");
					}
					else {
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
	
	
	
	/**
	 * A second open while running keeps the current socket and target and returns false.
	 */
	@Override
	public boolean open(String address, int port) {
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

	/**
	 * Order matters: stop flag and notify first, then join, then close the socket, so the last
	 * send never hits a closed socket.
	 */
	@Override
	public void close(boolean flush) {
		do {
			synchronized(this) {
				if(!mRunning) {
					break;
				}
				//Say Hel .. signal the thread to die.
				synchronized(mMsgQueue) {
					// The flags are set under the queue lock before notify, so the woken writer
					// reads the new values.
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
		//TODO
	}

	@Override
	public void write(byte[] data) {
		do {
			if(data == null || data.length <= 0) {
				break;
			}
			// The data is copied so a caller reusing its buffer can't change a packet still
			// waiting in the queue. Null or empty data is ignored.
			synchronized(mMsgQueue) {
				//Copy the data.
				byte[] newMsg = Arrays.copyOf(data, data.length);
				mMsgQueue.add(newMsg);
				//Raise the flag.
				mMsgQueue.notify();
			}
		} while(false);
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
