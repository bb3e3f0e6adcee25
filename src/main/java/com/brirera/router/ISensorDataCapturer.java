package com.brirera.router;

/*
    stores binary sensor-data FIFO interface
 */
public interface ISensorDataCapturer
{
    /**
     * BinaryCapturer stops any running capture and clears queued data here.
     */
    void startNew();    // new capture
    void push(byte[] data);
    void close();
}
