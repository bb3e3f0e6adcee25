/*
 * Decodes one fixed-size record from a byte array at a given offset: one 64-bit value and then
 * nine 16-bit values, read in field order, 26 bytes in all. getParsedSize() reports how many bytes
 * were used, so a caller can step to the next record.
 */
package com.brirera.router;

import android.util.Log;

import java.util.Locale;

public class SensorValue {
    public static final String TAG = "S_Value";
    public long ms;
    public short ax;
    public short ay;
    public short az;
    public short gx;
    public short gy;
    public short gz;
    public short mx;
    public short my;
    public short mz;

    private int mLastParseSize = 0;

    private void eLog(String s) {
        Log.e(TAG, s);
    }

    public SensorValue() {
    }

    /**
     * Reads 26 bytes starting at offset; for example, offset 4 uses bytes 4 to 29.
     */
    public SensorValue(byte[] data, int offset) {
        int next = offset;
        this.ms = BitConverter.toInt64(data, next);
        next += 8;

        this.ax = BitConverter.toInt16(data, next);
        next += 2;
        this.ay = BitConverter.toInt16(data, next);
        next += 2;
        this.az = BitConverter.toInt16(data, next);
        next += 2;
        this.gx = BitConverter.toInt16(data, next);
        next += 2;
        this.gy = BitConverter.toInt16(data, next);
        next += 2;
        this.gz = BitConverter.toInt16(data, next);
        next += 2;
        this.mx = BitConverter.toInt16(data, next);
        next += 2;
        this.my = BitConverter.toInt16(data, next);
        next += 2;
        this.mz = BitConverter.toInt16(data, next);
        next += 2;

        // Always 26 here, since every field is read with no condition; it stays 0 for the
        // no-argument constructor.
        mLastParseSize = next - offset;
    }

    public int getParsedSize() {
        return mLastParseSize;
    }

    /**
     * Shows each value in hex and as a decimal, e.g. x = 255 gives X:(00FF / 255.00).
     */
    private String dbgString(String s, int x, int y, int z) {
        return s + " = X:(" + String.format(Locale.US, "%04X / %.2f", x, (double)x) + "), " +
                "Y:(" + String.format(Locale.US, "%04X / %.2f", y, (double)y) + "), " +
                "Z:(" + String.format(Locale.US, "%04X / %.2f", z, (double)z) + ")";
    }
}
