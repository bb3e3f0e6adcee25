/*
 * Builds Java source text for a byte-array-of-arrays literal from motion byte buffers. start
 * clears the buffer and writes the declaration header, each put appends one hex row, and end
 * closes the literal, returns the text and clears. Every method that changes the buffer holds
 * mSync. mNrOfItems counts rows so that separators go only between them. Calls are meant to run as
 * start, several puts, then end; a put without start produces rows with no header.
 */
package com.brirera.router;

import android.util.Log;

// For debug purposes this class handles logging of
// motions. When enabled and ready it will
// generate a log of bytes for all detected motions
public class MotionDataLogger {
    public static String TAG = "MOTDataLogger";
    int mNrOfItems;
    private final Object mSync = new Object();
    private StringBuilder mItems;

    public MotionDataLogger() {
        mItems = new StringBuilder();
        mNrOfItems = 0;
    }

    private void eLog(String s) {
        Log.e(TAG, s);
    }

    private void dLog(String s) {
        Log.d(TAG, s);
    }

    public void clear() {
        synchronized(mSync) {
            if (mItems.length() > 0) {
                mItems.delete(0, mItems.length());
            }
            mNrOfItems = 0;
        }
    }

    public void start(long start_time) {
        synchronized(mSync) {
            // clear takes mSync again; Java monitors are reentrant, so this nested call does not
            // deadlock.
            clear();
            mItems.append(makeVarName(start_time));
        }
    }

    public String makeVarName(long time) {
        // The start time becomes part of the name, so time 1234 gives motdata_1234.
        return "byte [][]motdata_" + Long.toString(time) + " = new byte[][]\n{ \n";
    }

    public String end() {
        synchronized(mSync) {
            mItems.append("\n};\n");
            String result = mItems.toString();
            clear();
            return result;
        }
    }

    public void put(byte [] source) {
        synchronized(mSync) {
            if (source != null && source.length > 0) {
                StringBuilder sb = new StringBuilder();
                // A comma goes only before the second and later rows, so the literal never ends
                // with a trailing comma.
                if (mNrOfItems > 0) {
                    sb.append(",\n");
                }
                sb.append("  new byte [] { ");

                // The first byte is written apart so that each later one carries its own leading
                // comma; the length check above makes sure source[0] exists. %X prints a negative
                // byte as unsigned, so -1 becomes 0xFF.
                sb.append(String.format("0x%02X", source[0]));
                for (int i = 1; i < source.length; ++i) {
                    sb.append(String.format(", 0x%02X", source[i]));
                }

                sb.append(" }");
                mItems.append(sb.toString());
                mNrOfItems++;
            }
        }
    }
}
