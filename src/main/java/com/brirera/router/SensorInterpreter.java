package com.brirera.router;

import android.util.Log;

import java.security.InvalidParameterException;

/**
 * Reassembles framed packets from a byte stream across consume calls and hands each complete
 * packet to the listener.
 */
public class SensorInterpreter
{
	// Logging
	public static final String  TAG = "Interpreter";
	
	private static final int BRIRERA_MSG_INVALID = -1;
	
	// These are the command options.
	public static final int BRIRERA_MSG_INFO = 1;
	public static final int BRIRERA_MSG_CFG  = 2;
	public static final int BRIRERA_MSG_SENSOR   = 3;		// OSRD
	public static final int BRIRERA_MSG_MOTION   = 4;		// Detected motion
	public static final int BRIRERA_MSG_CSL      = 5;		// Text communication
	public static final int BRIRERA_MSG_MOTION_REPORT = 6;
	
	public static final int DATA_DONE     = 0;
	public static final int DATA_CONTINUE = 1;
	public static final int DATA_FAILURE  = 2;
	
	private boolean mStartByteFound = false;
	private int     mGarbageCounter = 0;
	
	// Header bytes covered by the CRC, start byte included.
	private final static int PKT_CRC_LENGTH = 4;
	/**
	 * The length check rejects lengths of 4096 and above, so a packet carries at most 4095 data
	 * bytes.
	 */
	private final static int MAX_PKT_LENGTH = 4096;

	private byte [] mPktCrc = new byte [PKT_CRC_LENGTH];
	private byte [] mPktData = new byte [MAX_PKT_LENGTH];
	private int     mPktOptionField = 0;
	private int     mPktLength = 0;
	private int     mPktDataCount = 0;
	
	// This is the loop pointer.
	private int     mPktDataPtr = 0;
	
	// The packet expiration time.
	private final static long PKT_EXPIRATION_MILLIS = 1000L;
	private long    mPktExpirationTime;
	
	private SensorEventListener mListener;
	
	// A constructor must pass a reference to the Listener implementation
	// to send all the messages to that class.
	public SensorInterpreter(SensorEventListener l)
	{
		mListener = l;
		
		reset();
	}	

	private void dLog(String message)
	{
		Log.d(TAG, message);
	}
	
	private void eLog(String message)
	{
		Log.e(TAG, message);
	}
	
	public void reset()
	{
		// Uses the same lock as consume, so a reset never lands in the middle of a byte.
		synchronized (this) {
			mStartByteFound = false;
			mGarbageCounter = 0;

			mPktOptionField = 0;
			mPktLength = 0;
			mPktDataCount = 0;
			mPktDataPtr = 0;
		}
	}
	
	public void ForceKick()
	{
		int [] buf = {
				0x4D, 0x00, 0x00, 0x00, 0x6B, 0x69, 0x63, 0x6B, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x70, 0x93, 0x2D, 0x7D,
				0x60, 0x01, 0x00, 0x00, 0x96, 0x00, 0x53, 0x08, 0x00, 0x86,
				0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1A, 0x00, 0x00,
				0x00, 0x00, 0x08, 0xF8, 0x92, 0x2D, 0x7D, 0x60, 0x01, 0x00,
				0x00, 0x11, 0x09, 0x16, 0xF8, 0x8B, 0x13, 0x08, 0x09, 0x4B,
				0x14, 0x89, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		};

		byte [] msg = new byte[buf.length];
		
		for (int i = 0; i < buf.length; i++) {
			msg[i] = (byte)buf[i];
		}

		// Goes straight to doCommand as a MOTION packet, with no framing or CRC check.
		doCommand(msg, BRIRERA_MSG_MOTION, msg.length);
	}
	
	/**
	 * Indexed by option code. optionToString falls back for codes outside 0..6.
	 */
	private static final String [] mCommandNames = {
		"unknown command 1",
		"INFO",
		"CONFIG",
		"SINGLE SHOT",
		"RECOGNIZED MOTION",
		"TEXT BASED DATA",
		"MOTION REPORT",
	};
	
	// This method can at any time start a new sequence.
	public void consume2(byte [] input, int length)
	{
		synchronized (this) {
			if (length > 0) {
				// Stops after length bytes or at the end of input, whichever comes first. Null
				// input throws NullPointerException.
				for (byte in : input) {
					consumeByte(in);
					if (--length == 0) break;
				}
			}			
		}
	}
	
	public void consume(byte [] input)
	{
		synchronized (this) {
			if (input != null) {
				for (byte in : input) {
					consumeByte(in);
				}
			}
		}
	}
	
	public void consume(byte [] input, int length)
	{
		synchronized (this) {
			if (length > 0) {
				// Same behaviour as consume2.
				for (byte in : input) {
					consumeByte(in);
					if (--length == 0) break;
				}
			}
		}
	}

	/**
	 * Should be the same as (byte)0xBE in two's complement.
	 */
	private static final byte SP_START_BYTE = (byte)0xBE;
	
	/**
	 * This is the Serial Port transfer protocol. {@code 0xBE} start marker,
	 * followed by a 1-byte option, a 2-byte packet length (high byte first) and
	 * a 1-byte CRC-8 of these 4 header bytes. After that comes the packet data.
	 * 
	 * @param data
	 * 		Input data to process.
	 * @return 
	 * 		The processing status: {@code DATA_DONE} when a packet is complete,
	 * 		{@code DATA_FAILURE} on a CRC or data error, {@code DATA_CONTINUE} otherwise.
	 * 		The processing continues across calls as needed.
	 */
	private int consumeByte(byte data)
	{
		// Phases after the start byte, keyed by mPktDataPtr: 0 option, 1 length high, 2 length
		// low, 3 header CRC, then data.
		if (!mStartByteFound) {
			if (data == SP_START_BYTE) {
				mStartByteFound = true;
				mPktDataPtr = 0;
				// And the first one is already covered.
				mPktCrc[0] = SP_START_BYTE;
				mPktExpirationTime = System.currentTimeMillis() + PKT_EXPIRATION_MILLIS;
			} else {
				// Just spurious data, count garbage bytes.
				mGarbageCounter++;
			}
		} else {
			if (System.currentTimeMillis() > mPktExpirationTime) {
				// The packet was cut off: drop it and take this byte as a possible start byte.
				eLog("Packet expired!");
				reset();
				return consumeByte(data);
			}
			if (mPktDataPtr == 0) {
				// This is the option field.
				mPktCrc[1] = data;
				// The option byte is sign-extended, so 0x80 and up becomes negative and is later
				// rejected as unrecognized.
				mPktOptionField = data;
			} else if (mPktDataPtr == 1) {
				mPktCrc[2] = data;
				// This is the upper byte of length.
				mPktLength = data & 0xFF;
				// Example: length bytes 0x01 then 0x2C give 300.
				mPktLength <<= 8;
			} else if (mPktDataPtr == 2) {
				mPktCrc[3] = data;
				// This is the lower byte of length.
				mPktLength |= data & 0xFF;
				// And let us qualify the length right here.
				if (mPktLength >= mPktData.length) {
					eLog("Length error!");
					// Clearing mStartByteFound makes the following bytes get scanned for a new
					// start byte.
					reset();

					// Drop the packet and wait for a new start byte.
					return DATA_CONTINUE;
				}
			} else if (mPktDataPtr == 3) {
				// This is the CRC of the header.  Here we can
				// actually do the CRC check at the go.
				int crcByte = data & 0xFF;
				// Covers start byte, option and both length bytes. The CRC byte itself is not
				// included.
				int crcInt = CRC8(mPktCrc, PKT_CRC_LENGTH);
				if (crcInt == crcByte) {
					// This is OK.  Now the data part follows.
					mPktDataCount = 0;
					if (mPktLength == 0) {
						// No data part: the packet ends here, and the next byte is scanned for a
						// start byte.
						reset();
						return DATA_DONE;
					}
				} else {
					// This is fatal. Let's handle that.
					eLog("CRC-8: " + BitConverter.bytesToHexString(mPktCrc, PKT_CRC_LENGTH, true));
					eLog("Got: " + String.format("0x%02X", crcInt) + ", expected: " + String.format("0x%02X", crcByte)
						+ ", length = " + mPktLength + ", option = " + String.format("0x%02X", mPktOptionField)
						+ " = " + optionToString(mPktOptionField) + ".");

					reset();
					return DATA_FAILURE;
				}
			} else {
				// This is the data.
				if (mPktDataCount < mPktLength) {
					mPktData[mPktDataCount++] = data;					
				} else {
					// Something spurious happened... keep resetting and wait.
					eLog("Spurious error!");
					
					reset();
					return DATA_FAILURE;
				}
				
				if (mPktDataCount == mPktLength) {
					// So now we can do stuff with data...
					doCommand(mPktData, mPktOptionField, mPktLength);
					
					// The listener has already run, still under the lock, before the state is
					// cleared.
					reset();
					return DATA_DONE;
				}
			}

			// Move the loop pointer.
			mPktDataPtr++;
		}
		
		return DATA_CONTINUE;
	}

	private boolean mNewMotionVersion = true;
	
	public void setNewMotionVersion(boolean isNew)
	{
		mNewMotionVersion = isNew;
	}

	/**
	 * Processes a sub-packet that passed the header CRC check and passes
	 * the data to the listener according to the option.
	 * 
	 * @param data
	 * 		Data buffer to work on.
	 * @param option
	 * 		Option field from the sub-packet.
	 * @param length
	 * 		Number of data bytes in the sub-packet.
	 * @return
	 * 		The sub-packet option.
	 */
	private int doCommand(byte [] data, int option, int length)
	{
		// Unknown options are logged and dropped. The option is returned either way.
		if (cmdIsNotRecognized(option)) {
			eLog("*** DO_COMMAND: " + option + ", \"" + optionToString(option) + "\", length = " + length + " bytes.");
			return option;
		}

		if (mListener != null) {
			if (option == BRIRERA_MSG_INFO) {
				mListener.onSensorInfo(new SensorInfo(data));
			} else if (option == BRIRERA_MSG_CFG) {
				mListener.onSensorConfig(new SensorConfig(data));
			} else if (option == BRIRERA_MSG_SENSOR) {
				mListener.onOneShotRawData(new OneShotRawData(data));
			} else
			if (option == BRIRERA_MSG_MOTION) {
				mListener.onDetectedMotion(new DetectedMotion(data, mNewMotionVersion));
			} else
			if (option == BRIRERA_MSG_MOTION_REPORT) {
				mListener.onMotionReport(new MotionReport(data));
			}
			else {
				mListener.onTextData(new TextBasedData(data));
			}
		}

		return option;
	}
	
	/**
	 * Bits are processed least significant first, starting from 0. Example: the single byte 0x01
	 * gives 0x5E.
	 */
	public static int CRC8(byte [] data, int length)
	{
		// Reflected form of the CRC-8 polynomial 0x31.
		int polynomial = 0x8C;
	    int crc = 0x00;

	    int ptr = 0;
	    while (length-- > 0) {
		    int extract = data[ptr++] & 0xFF;
		    for (int tempI = 8; tempI > 0; tempI--) {
		    	int sum = (crc ^ extract) & 0x01 & 0xFF;
		        crc >>= 1;
		        if (sum > 0) {
		            crc = (crc ^ polynomial) & 0xFF;
		        }
		        extract >>= 1;
		    }
	    }

	    return crc & 0xFF;
	}
	
	/**
	 * Checks whether the received option code corresponds to one of the
	 * codes recognized by the receiver.
	 * 
	 * @param cmd
	 * 		The option code to check.
	 * @return
	 * 		{@code true} when the option is recognized, {@code false} otherwise.
	 */
	private boolean cmdIsOk(int cmd) {
		return cmd == BRIRERA_MSG_INFO ||
			cmd == BRIRERA_MSG_CFG ||
			cmd == BRIRERA_MSG_SENSOR ||
			cmd == BRIRERA_MSG_MOTION ||
			cmd == BRIRERA_MSG_CSL ||
			cmd == BRIRERA_MSG_MOTION_REPORT;
	}
	
	/**
	 * Checks whether the received option code does NOT correspond to one of the
	 * codes recognized by the receiver. New option codes are implemented in 
	 * {@code cmdIsOk(int)} method.
	 * 
	 * @param cmd
	 * 		The option code to check.
	 * @return
	 * 		{@code true} when the option is NOT recognized, {@code false} otherwise.
	 */
	private boolean cmdIsNotRecognized(int cmd)
	{
		return !cmdIsOk(cmd);
	}
	
	private String optionToString(int option)
	{
		String ret;
		try {
			// Out-of-range codes, negative ones included, throw an exception that is caught here
			// and turned into a fallback text.
			ret = mCommandNames[option];
		} catch (Exception e) {
			ret = "unknown option " + option;
		}
		return ret;
	}
	
	/**
	 * The list of sensors commands that produce some kind of output.
	 * Each command has a numeric identifier and this method attempts
	 * to make a string command output that corresponds to the set ID.
	 * 
	 * @param nCmd
	 * 		The ID of the command to return.
	 * @return
	 * 		Corresponding sensor command.
	 * @throws InvalidParameterException
	 * 		Thrown when an invalid command ID is passed to this method.
	 */
	public byte [] getQueryCommand(int nCmd)
		throws InvalidParameterException
	{
		String strCommand;
		
		switch (nCmd) {
		case BRIRERA_MSG_INFO:
			strCommand = "info\n";
			break;
			
		case BRIRERA_MSG_CFG:
			strCommand = "cfg\n";
			break;
			
		default:
			throw new InvalidParameterException("Command ID " + nCmd + " not recognized.");
		}
		
		// Uses the platform default charset. The command text is plain ASCII.
		return strCommand.getBytes();
	}
}
