/*
 * Keeps its own copy of a motion byte buffer for parsing.
 */
package com.brirera.router;

import java.util.Arrays;

// General API for parsing motion items
public class MotionParser {
    private byte []mData;

    public MotionParser(byte []data) {
        // A null array throws here because data.length is read.
        mData = Arrays.copyOf(data, data.length);
    }

    public String parse() {
        String result = "";

        if (mData != null && mData.length > 1) {

        }

        return result;
    }
}
