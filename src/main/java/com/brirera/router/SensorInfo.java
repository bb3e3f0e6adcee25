/*
 * Decodes one fixed-layout INFO reply from the sensor and exposes the values through getters and
 * two text summaries. The constructor runs deserialize once, walking the buffer with a single
 * running offset, so each field's position depends on the widths of the fields before it. getInfo
 * and debugDump build on getVersion, getHwVersion and getMAC.
 */
package com.brirera.router;

import android.util.Log;

import java.util.Locale;

public class SensorInfo
{
	// Logging
	public static final String  TAG = "SensorInfo";

	private int mVerMajor;
	private int mVerMinor;
	private boolean mIsOnline;
	private int mBattLevel;
	private boolean mCharging;
	private byte [] mMacAddress;
	private int mSec;
	private int mSpiMemCap;
	private int mSpiMemUsed;
	
	private float mBattVoltF = 0.0f;
	private float mTemperatureF = -273.0f;
	
	/**
	 * mActualHw keeps the raw byte and mHwVersion the clamped value; getInfo and debugDump print
	 * both.
	 */
	private int mActualHw = 0;
	private int mHwVersion = 1;
	private int mADC = 0;
	
	// The active reference.
	private String mRefName = "";
	private int mRefCount = 0;
	private int mRefCrc = 0;
	
	private int mFlags = 0;
	
	/*
	 * Let us assume that the array contained an INFO response from the sensor
	 */
	public SensorInfo(byte [] buffer)
	{
		deserialize(buffer);
	}
	
	private void dLog(String message)
	{
		Log.d(TAG, message);
	}
	
	private void eLog(String message)
	{
		Log.e(TAG, message);
	}
	
	/**
	 * Scans at most 32 bytes and stops at the first zero, so the result has 0 to 32 bytes and
	 * excludes the terminator; the caller still skips the whole 32-byte slot.
	 */
	private byte [] makeCopyForName(byte [] startArray, int off)
	{
		// Zero terminated, max. 32 bytes long string for the name.
		int i,j;
		for (i = 0, j = off; i < 32 && startArray[j] != 0; i++, j++);
		byte [] ret = new byte[i];
		System.arraycopy(startArray, off, ret, 0, i);
		return ret;
	}
	
	/**
	 * Offsets are 0 major, 1 minor, 2 online, 3 battery, 4 charging, 5-10 MAC, 11 seconds, 15
	 * capacity, 19 used, 23 temperature, 27 voltage, 31 ADC, 33 reference name, 65 count, 67 CRC,
	 * 69 flags and 73 hardware, so the buffer needs at least 74 bytes.
	 */
	private void deserialize(byte [] buffer)
	{
		int i = 0;

		dLog("First 11 bytes: " + BitConverter.bytesToHexString(buffer, 11, true));
		
		// Single bytes are read as signed Java bytes, so a raw value above 127 comes out negative
		// (0xC8 gives -56).
		mVerMajor = buffer[i++];
		mVerMinor = buffer[i++];
		mIsOnline = buffer[i++] != 0;
		mBattLevel = buffer[i++];
		mCharging = buffer[i++] != 0;
		mMacAddress = new byte [6];
		System.arraycopy(buffer, i, mMacAddress, 0, 6);
		
		// The offset is advanced by hand because arraycopy does not move it.
		i += 6;
		
		mSec = BitConverter.toInt32(buffer, i);
		i += 4;
		mSpiMemCap = BitConverter.toInt32(buffer, i);
		i += 4;
		mSpiMemUsed = BitConverter.toInt32(buffer, i);
		i += 4;

		// The 32-bit words are reinterpreted as IEEE 754 float bits, not converted numerically.
		mTemperatureF = Float.intBitsToFloat(BitConverter.toInt32(buffer, i)); i += 4;
		mBattVoltF = Float.intBitsToFloat(BitConverter.toInt32(buffer, i)); i += 4;
		mADC = BitConverter.toUInt16(buffer, i);
		i += 2;
		
		// The reference data:
		mRefName = new String(makeCopyForName(buffer, i)); i += 32;
		mRefCount = BitConverter.toUInt16(buffer, i);
		i += 2;
		mRefCrc = BitConverter.toUInt16(buffer, i);
		i += 2;
		
		mFlags = BitConverter.toInt32(buffer, i); i += 4;
		
		// Hardware versions below 2 are reported as 1.
		mActualHw = buffer[i++];
		// A raw 0 or 1 gives 1, and a raw 3 gives 3.
		if (mActualHw < 2) mHwVersion = 1;
		else mHwVersion = mActualHw;
	}
	
	public int getVersionMajor() { return mVerMajor; }
	public int getVersionMinor() { return mVerMinor; }
	/**
	 * Major 2 and minor 5 give "2.5"; the leading "" makes + concatenate rather than add.
	 */
	public String getVersion() {
		return "" + mVerMajor + "." + mVerMinor;
	}
	
	public int getBattLevel() { return mBattLevel; }
	
	public int getSec() { return mSec; }
	public String getTime() { return Helpers.timeFromSeconds(mSec); }

	public int getMemUsage() { return mSpiMemUsed; }
	public int getMemCapacity() { return mSpiMemCap; }
	
	public boolean isOnline() { return mIsOnline; }
	public boolean isCharging() { return mCharging; }
	
	// This gets the MAC address of the sensor.
	public boolean getMAC(byte [] dest) {
		// When dest is null or shorter than six bytes, it is left untouched and false is returned.
		if (dest != null && mMacAddress != null && mMacAddress.length == 6 && dest.length >= 6) {
			System.arraycopy(mMacAddress, 0, dest, 0, mMacAddress.length);
			return true;
		}
		return false;
	}
	
	// This gets the MAC address of the sensor as a string.
	public String getMAC() {
		if (mMacAddress != null && mMacAddress.length == 6) {
        // %02X on a Byte prints its unsigned form, so negative bytes render as 80 to FF.
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",                   
                mMacAddress[0],
                mMacAddress[1], mMacAddress[2], mMacAddress[3], mMacAddress[4],
                mMacAddress[5]);
		}
		return null;
	}
	
	public float getBattVoltage() { return mBattVoltF; }
	public float getTemperature() { return mTemperatureF; }
	public int getHwVersion() { return mHwVersion; }
	
	public int getAdc() { return mADC; }
	
	public String getReferenceName() { return mRefName; }
	public int getReferenceCount() { return mRefCount; }
	
	public int getRefCrc() { return mRefCrc; }
	
	public int getFlags() { return mFlags; }
	
	public String getInfo()
	{
		String strInfo = "";
		
		strInfo = strInfo + "Version: " + getVersion() + "\n";
		strInfo = strInfo + "HW version: " + getHwVersion() + " (" + mActualHw + ")\n";
		strInfo = strInfo + "MAC: " + getMAC() + "\n";
		strInfo = strInfo + "Online: " + (isOnline() ? "YES" : "NO") + "\n";
		strInfo = strInfo + "Charging: " + (isCharging() ? "YES" : "NO") + "\n";
		strInfo = strInfo + "Mem capacity: " + mSpiMemCap + "\n";
		strInfo = strInfo + "Mem used: " + mSpiMemUsed + "\n";

		// The reference line is left out when the name's first byte was zero.
		if (!mRefName.isEmpty()) {
			strInfo = strInfo + "Reference: " + mRefName + "\n";
		}	
		// Locale.US keeps a dot as the decimal separator, so 3.7 prints as "3.70"; the last line
		// has no trailing newline.
		strInfo = strInfo + "Batt volt: " + String.format(Locale.US, "%.2f", mBattVoltF) + "\n";
		strInfo = strInfo + "Temperature: " + String.format(Locale.US, "%.2f", mTemperatureF);
		
		return strInfo;
	}
	
	// This is for debugging only, it dumps all the info to log.
	public void debugDump()
	{
		// This also logs the raw seconds counter, which getInfo omits.
		dLog("TIME: " + mSec + " / " + Helpers.timeFromSeconds(mSec));
		dLog("Version: " + getVersion());
		dLog("HW version: " + getHwVersion() + " (" + mActualHw + ")");
		dLog("MAC: " + getMAC());
		dLog("Online: " + (isOnline() ? "YES" : "NO"));
		dLog("Charging: " + (isCharging() ? "YES" : "NO"));
		dLog("Mem capacity: " + mSpiMemCap);
		dLog("Mem used: " + mSpiMemUsed);
		dLog("Batt volt: " + mBattVoltF);
		dLog("Temperature: " + mTemperatureF);
	}
}
