/*
 * Reads three consecutive 4-byte integers from a buffer into x, y and z, starting at offset i.
 */
package com.brirera.router;

public class Axint
{
	public int x = 0;
	public int y = 0;
	public int z = 0;
	
	public Axint(byte[] buf, int i)
	{
		x = BitConverter.toInt32(buf, i);
		// Keeps only the low 16 bits, so 70000 becomes 4464.
		x &= 65535;
		i += 4;
		y = BitConverter.toInt32(buf, i);
		y &= 65535;
		i += 4;
		z = BitConverter.toInt32(buf, i);
		z &= 65535;
	}
}
