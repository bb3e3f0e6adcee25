/*
 * Decodes a fixed-layout binary motion report into public fields, reading with BitConverter from a
 * given offset. The layout is two 64-bit times, four 32-bit counts, twelve 16-bit axis values and
 * four 32-bit values, 72 bytes in all. Both constructors decode at once, so a report is filled in
 * as soon as it exists.
 */
package com.brirera.router;

// Creates motion report from given interface
// format. This is a data container for later
// API usage.
public class MotionReport {
    public long start_ms;
    public long stop_ms;
    public int sample_count;
    public int count_ax;
    public int count_ay;
    public int count_az;
    public int max_gx;
    public int max_gy;
    public int max_gz;
    public int max_ax;
    public int max_ay;
    public int max_az;
    public int maxD_gx;
    public int maxD_gy;
    public int maxD_gz;
    public int maxD_ax;
    public int maxD_ay;
    public int maxD_az;
    public int travelled_distance_X;
    public int travelled_distance_Y;
    public int travelled_distance_Z;
    public int compass_direction;

    public MotionReport(byte [] buffer) {
        this(buffer, 0);
    }

    /**
     * The offset lets a report be read from inside a larger buffer; the buffer must hold at least
     * offset plus 72 bytes.
     */
    public MotionReport(byte [] buffer, int offset) {
        deserialize(buffer, offset);
    }

    public String process() {
        return "MotionReport::process";
    }

    public void deserialize(byte [] buffer, int offset) {
        // Fields are read in declaration order, and each read moves offset on by that field's
        // width. Adding, removing or reordering one line shifts every field after it.
        start_ms = BitConverter.toInt64(buffer, offset);
        offset += 8;
        stop_ms = BitConverter.toInt64(buffer, offset);
        offset += 8;
        sample_count = BitConverter.toInt32(buffer, offset);
        offset += 4;
        count_ax = BitConverter.toInt32(buffer, offset);
        offset += 4;
        count_ay = BitConverter.toInt32(buffer, offset);
        offset += 4;
        count_az = BitConverter.toInt32(buffer, offset);
        offset += 4;
        // The twelve 16-bit readings are stored in int fields, each taking 2 bytes of the buffer.
        max_gx = BitConverter.toInt16(buffer, offset);
        offset += 2;
        max_gy = BitConverter.toInt16(buffer, offset);
        offset += 2;
        max_gz = BitConverter.toInt16(buffer, offset);
        offset += 2;
        max_ax = BitConverter.toInt16(buffer, offset);
        offset += 2;
        max_ay = BitConverter.toInt16(buffer, offset);
        offset += 2;
        max_az = BitConverter.toInt16(buffer, offset);
        offset += 2;
        maxD_gx = BitConverter.toInt16(buffer, offset);
        offset += 2;
        maxD_gy = BitConverter.toInt16(buffer, offset);
        offset += 2;
        maxD_gz = BitConverter.toInt16(buffer, offset);
        offset += 2;
        maxD_ax = BitConverter.toInt16(buffer, offset);
        offset += 2;
        maxD_ay = BitConverter.toInt16(buffer, offset);
        offset += 2;
        maxD_az = BitConverter.toInt16(buffer, offset);
        offset += 2;
        // At this point offset has moved 56 bytes past its start, so the last four 32-bit fields
        // fill bytes 56 to 71.
        travelled_distance_X = BitConverter.toInt32(buffer, offset);
        offset += 4;
        travelled_distance_Y = BitConverter.toInt32(buffer, offset);
        offset += 4;
        travelled_distance_Z = BitConverter.toInt32(buffer, offset);
        offset += 4;
        // offset is a parameter copy, so the caller's value is never moved by this method.
        compass_direction = BitConverter.toInt32(buffer, offset);
    }
}
