/*
 * Contract for a sink of binary log data that is opened on an IP address and port, written to,
 * flushed and closed.
 */
package com.brirera.router;

public interface IDataLogger
{
    void write(byte[] binLogData);
    void flush();
    String getAddress();
    int getPort();
    boolean open(String ipAddress,int ipPort);
    void close(boolean deleteLog);
    void clear(); // clear all text
}
