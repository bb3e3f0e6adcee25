package com.brirera.router;

/**
 * Takes a data buffer but stores nothing; deserialize reads no bytes.
 */
public class SensorMotion
{
	public SensorMotion(byte [] data)
	{
		deserialize(data);
	}

	private void deserialize(byte [] input)
	{
		// Nothing to parse yet.
	}
}
