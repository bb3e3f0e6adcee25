/*
 * Gathers bytes sent by the host into commands that end with a carriage return, and keeps an
 * online flag that online() reads without taking the lock. consume() and reset() take the object
 * lock. Line feeds are ignored. A command longer than 32 bytes is thrown away. A finished command
 * is lowercased, and any command starting with "online on" or "online off" sets or clears the
 * flag.
 */
package com.brirera.router;

import android.util.Log;

import java.util.Arrays;

/**
 *
 *  Handles messages coming from the host (host commands)
 */
public class HostInterpreter
{
    public static final String TAG="HostIntepreter";
    public static final int MAX_CMD_LENGTH=32;
    private static final byte EOC_INDICATOR=13;
    private byte[] mBuffer=new byte[MAX_CMD_LENGTH];
    private int mRxPtr=0;
    /**
     * A running total of discarded bytes; only reset() sets it back to zero.
     */
    private int mGarbage=0;
    private volatile boolean mOnlineDetected=false;


    private void eLog(String strMsg)
    {
        Log.e(TAG,strMsg);
    }

    private void dLog(String strMsg)
    {
        Log.d(TAG,strMsg);
    }

    public boolean online()
    {
        return mOnlineDetected;
    }

    public void consume(byte[] btRaw)
    {
        synchronized (this)
        {
            for (byte oneByte : btRaw)
            {
                consumeByte(oneByte);
            }
        }
    }

    public void reset()
    {
        synchronized (this)
        {
            mGarbage=0;
            mRxPtr=0;
            mOnlineDetected=false;
        }
    }

    private void showCommand()
    {
        try
        {
            // Only the bytes gathered so far are decoded; the carriage return is never stored.
            String strCmd=new String(Arrays.copyOf(mBuffer,mRxPtr),"UTF-8");
            strCmd=strCmd.toLowerCase();
            if (strCmd.startsWith("online on"))
                mOnlineDetected|=true;
            else if (strCmd.startsWith("online off"))
                mOnlineDetected=false;
            // else may implement others here if needed!
            dLog("** From host: \""+strCmd+"\".");
        }
        catch (Exception x)
        {
            eLog("showCommand error : "+x.getMessage());
        }
        // Clears the buffer even after an error, so the next command starts fresh.
        mRxPtr=0;
    }

    private void consumeByte(byte oneByte)
    {
        if (oneByte==EOC_INDICATOR)
        {
            showCommand();
        }
        else if (mRxPtr<MAX_CMD_LENGTH)
        {
            // Dropping line feeds means both CRLF and LFCR endings give the same command.
            if (oneByte!=10) mBuffer[mRxPtr++]=oneByte;
        }
        else
        {   // discard
            // A full buffer is dropped when a 33rd non-CR byte arrives, and that byte is lost too.
            mGarbage+=mRxPtr; // was that much!
            eLog("** Host garbage: "+mGarbage);
            mRxPtr=0; // continue
        }
    }

    public static byte[] getDFUCommand()
    {
        // Ends with a line feed and uses the platform default charset.
        return "dfu\n".getBytes();
    }





}
