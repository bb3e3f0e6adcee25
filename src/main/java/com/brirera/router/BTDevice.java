package com.brirera.router;

public class BTDevice
{
	private String mName = "";
	private String mAddress = "";
	private int mRSSI = 0;
	
	/**
	 * Bluetooth device details
	 * @param t_name name of device
	 * @param t_address address of device
	 * @param t_rssi signal strength of device
	 */
	public BTDevice(String t_name, String t_address, int t_rssi)
	{
		mName = t_name;
		mAddress = t_address;
		mRSSI = t_rssi;
	}
	
	/**
	 * @return device name string
	 */
	public String getName()
	{
		return mName;
	}
	
	/**
	 * @return device address string
	 */
	public String getAddress()
	{
		return mAddress;
	}
	
	/**
	 * @return RSSI int
	 */
	public int getRSSI()
	{
		return mRSSI;
	}
	
	/**
	 * @return RSSI string
	 */
	public String getRssiString()
	{
		// Non-negative readings print as "?", so 0 gives "?" and -60 gives "-60".
		if(mRSSI >= 0)
		{
			return "?";
		}
		else
		{
			return Integer.toString(mRSSI);
		}
	}
	
	/**
	 * Obtain sensor identifier from the device address
	 * @return sensor id, or -1 if the address is empty
	 */
	public int getId()
	{
		if(mAddress.isEmpty())
		{
			return -1;
		}
		else
		{
			return BitConverter.getSensorId(mAddress);
		}
	}
	
	// Check if the name matches the BrireRa sensor naming
	public static boolean meetsSensorConditions(String t_name)
	{
		if(t_name == null || t_name.isEmpty())
		{
			return false;
		}
		// The name must split into exactly two parts, like "BrireRa_20863"; "a_b_c" is rejected.
		String[] name_elems = t_name.split("_");
		if(name_elems == null || name_elems.length != 2)
		{
			return false;
		}
		else
		{
			try
			{
				// Non-numeric or int-overflowing suffixes are rejected here, before the second
				// parse.
				Integer.parseInt(name_elems[1]);
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		
		// Expected id to be within range
		int id = Integer.parseInt(name_elems[1]);
		// Inclusive bounds, 20863 to 86398 in decimal.
		if(id < Constants.SENSOR_ID_ADDITION || id > Constants.MAX_ID_SENSOR_ID)
		{
			return false;
		}

		// Expected name to be BrireRa
		if(name_elems[0].compareToIgnoreCase("brirera") != 0)
		{
			return false;
		}
		
		return true;
	}
}
