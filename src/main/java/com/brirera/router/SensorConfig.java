package com.brirera.router;

import android.util.Log;

/**
 * Fields decoded from a CFG reply. Offsets are fixed, so the reply must hold at least 56 bytes or
 * the constructor throws ArrayIndexOutOfBoundsException.
 */
public class SensorConfig
{
	// Logging
	public static final String  TAG = "SensorConfig";
	
	/**
	 * Measurement modes of the sensor.
	 */
	public enum MSR_MODE {
		MSR_OFF,			// Do nothing.
		MSR_RAW_ACC_GYRO,   // Measure raw data from accelerometer and gyro.
		MSR_RAW_ALL         // Measure raw data from acc., gyro and mag.
	};

	public String mName = "";
	public MSR_MODE mMsrMode = MSR_MODE.MSR_OFF;

	public int mAScale = 0;         // Accelerometer scale.
	public int mGScale = 0;         // Gyroscope scale.
	public int mMScale = 0;         // Magnetometer scale.
	
	public int mWomThresh = 0;      // Min. threshold for motion wake-up.
	public int mSampleRate = 0;     // Sample rate for MSR_... modes.
	public int mAdvTime = 0;        // Advertisement time.
	public int mWomMax = 0;         // Max. motion wake-up.
	public int mBattMsrIntvl = 0;   // Battery measure interval.
	public int mPwrOffADC = 0;      // Power-off level for ADC line.
	 
	public boolean mEnableGyro = false;         // Enable gyroscope.
	public boolean mEnableMag = false;          // Enable magnetometer.
	
	public int mRefPage = 0;        // Reference page.
	public int mNoMotionTimeout = 0;
	public int mMotionRepInterval = 0;
	public int mNoMotionThresh = 0;
	
	/**
	 * Constructor of the SensorConfig objects.
	 * 
	 * @param sensorReply
	 * 		The config data yielded by the sensor.
	 */
	public SensorConfig(byte[] sensorReply)
	{
		deserialize(sensorReply);
	}
	
	private void dLog(String message)
	{
		Log.d(TAG, message);
	}
	
	private void eLog(String message)
	{
		Log.e(TAG, message);
	}

	// This is for debugging only, it dumps all the info to log.
	void debugDump()
	{
		dLog("Name = \"" + mName + "\".");
		dLog("MSR mode: " + msrModeString(mMsrMode));
		dLog("A-scale, G-scale: " + mAScale + ", " + mGScale);
		dLog("WOM threshold: " + mWomThresh);
		dLog("Sample rate: " + mSampleRate);
		dLog("Advertisement time: " + mAdvTime);
		dLog("WOM max. : " + mWomMax);
		dLog("Batt. MSR interval: " + mBattMsrIntvl);
		dLog("Power off ADC level: " + mPwrOffADC);
	}

	private byte [] makeCopyForName(byte [] startArray, int off)
	{
		// Zero terminated, max. 32 bytes long string for the config name.
		int i,j;
		// Stops at the first zero byte or after 32 bytes. The caller still skips the full 32-byte
		// field.
		for (i = 0, j = off; i < 32 && startArray[j] != 0; i++, j++);
		byte [] ret = new byte[i];
		System.arraycopy(startArray, off, ret, 0, i);
		return ret;
	}
	
	public MSR_MODE byteToMsrMode(byte data)
	{
		switch (data) {
		case 0:
			return MSR_MODE.MSR_OFF;

		case 1:
			return MSR_MODE.MSR_RAW_ACC_GYRO;

		default:
		// Any byte other than 0 or 1 maps to MSR_RAW_ALL, so unknown modes never fail.
		case 2:
			return MSR_MODE.MSR_RAW_ALL;
		}
	}
	
	public byte msrModeToByte(MSR_MODE mode)
	{
		switch (mode) {
		case MSR_OFF:
			return 0;

		case MSR_RAW_ACC_GYRO:
			return 1;

		default:
		case MSR_RAW_ALL:
			return 2;
		}
	}
	
	public String msrModeString(MSR_MODE mode)
	{
		switch (mode) {
		case MSR_OFF:
			return("MSR_OFF");

		case MSR_RAW_ACC_GYRO:
			return("MSR_RAW_ACC_GYRO");

		default:
		case MSR_RAW_ALL:
			return("MSR_RAW_ALL");
		}
	}
	
	private void deserialize(byte [] buffer)
	{
		// The first double word is the magic.
		int i = 0;

		// Magic sits at offset 0. Name takes offsets 4..35 and the mode byte is at 36.
		int x = BitConverter.toInt32(buffer, i); i += 4;
		dLog("First 8 bytes (magic = " + String.format("0x%08X", x) + "): " + BitConverter.bytesToHexString(buffer, 8, true));

		// Essentials first.
		mName = new String(makeCopyForName(buffer, i)); i += 32;
		mMsrMode = byteToMsrMode(buffer[i++]);
		// Java bytes are signed, so single-byte fields of 0x80..0xFF come out negative. For
		// example, 0xFF gives -1.
		mAScale = buffer[i++];
		mGScale = buffer[i++];
		mWomThresh = buffer[i++];
		mSampleRate = buffer[i++];
		mAdvTime = buffer[i++];
		mWomMax = buffer[i++];
		mBattMsrIntvl = BitConverter.toUInt16(buffer, i); i += 2;
		mPwrOffADC = BitConverter.toUInt16(buffer, i); i += 2;
		
		mEnableGyro = buffer[i++] != 0;
		mEnableMag = buffer[i++] != 0;
		
		mRefPage = buffer[i++];
		mNoMotionTimeout = BitConverter.toUInt16(buffer, i); i += 2;
		mMotionRepInterval = BitConverter.toUInt16(buffer, i); i += 2;
		mNoMotionThresh = buffer[i++];
		mMScale = buffer[i++];
		// Only values above 3 fall back to 0. A negative value from a high byte passes through.
		if (mMScale > 3) mMScale = 0;
	}
	
	public String aScaleSetCmd() {
		// Set commands end in a carriage return, while query commands end in a newline.
		return "ascale " + mAScale + "\r";
	}
	
	public String gScaleSetCmd() {
		return "gscale " + mGScale + "\r";
	}
}
