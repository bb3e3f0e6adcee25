/*
 * Contract for a debug log with three message levels, a filter mask, UTF-8 and line-ending
 * options, and open, flush and close calls on an IP address and port.
 */
package com.brirera.router;

public interface IDebugLogger
{
    enum LINEENDING
    {
        /**
         * Order of the carriage return and line feed that ends each message.
         */
        CR,LF,CRLF,LFCR;
    }

    void error(String errorMsg);
    void debug(String debugMsg);
    void warning(String warningMsg);

    void flush();
    String getAddress();
    int getPort();
    boolean open(String ipAddress,int ipPort);
    void close(boolean deleteLog);
    void clear();
    void setUTF8(boolean doUTF8);
    void setMask(int mask);
    void enableAll();
    int getMask();
    void setLineEnding(LINEENDING ending);

}
