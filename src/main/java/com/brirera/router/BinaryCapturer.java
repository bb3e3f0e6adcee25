/*
 * Captures raw sensor byte chunks as hex text and writes them to a file when a capture ends.
 * push() copies each chunk into a FIFO queue. A background thread takes the chunks in order,
 * appends their hex to the current line and moves the line to a write list once it is long enough.
 * stopCurrent() tells that thread to flush everything to a new timestamped file, then waits for it
 * to finish. startNew() runs stopCurrent() before it starts a fresh thread, so one capture is
 * finished before the next begins.
 */
package com.brirera.router;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class BinaryCapturer implements ISensorDataCapturer
{
    public static final String FILE_PREFIX="bincapture_";
    public static final String FILE_EXTENSION=".txt";
    /**
     * Counts hex characters, two per byte, so 128 characters is 64 bytes. A line is only cut after
     * a whole chunk, so it can run longer: 120 characters plus a 10-byte chunk gives one line of
     * 140.
     */
    public static final int LINE_TRUNCATE_LIMIT=128;

    /**
     * Holds private copies of pushed chunks. Its monitor also guards mRunning and mWriteNow, and
     * guards the line buffers while the thread runs.
     */
    private final LinkedList mBinaryQueue=new LinkedList();
    /**
     * Finished lines kept in memory until the one flush at the end of a capture.
     */
    private final ArrayList<String> mWriteList=new ArrayList<String>();
    private final Object mSync=new Object();
    private Thread mCaptureThread;
    private boolean mRunning =false;
    /**
     * Set only by stopCurrent(), so the last pass of the thread writes the file before it exits.
     */
    private boolean mWriteNow =false;

    private Runnable mCaptureRunnable=new Runnable() {
        @Override
        public void run()
        {
            // Loops until stopCurrent() clears mRunning; each pass drains the whole queue while
            // holding its lock. mRunning is read under that lock, so the pass that sees it cleared
            // still drains the queue and flushes.
            boolean running=true;
            while (running)
            {
                synchronized (mBinaryQueue)
                {
                    running=mRunning;
                    while (mBinaryQueue.size()>0)    // read from FIFO
                    {
                        // Taking the head keeps chunks in the order push() added them.
                        byte[] newData=(byte[]) mBinaryQueue.remove(0);
                        checkAddData(newData);
                        checkLineTruncate();
                    }
                    // Possibly flush
                    if (mWriteNow)
                    {
                        flushToFile();
                        mWriteNow=false;
                    }
                }
            }
        }
    };

    /**
     * Hex text still below the truncate limit; flushToFile() empties it.
     */
    private final StringBuilder mCurrentLine=new StringBuilder();

    public static final String generate_filename()
    {
        return FILE_PREFIX+Long.toString(System.currentTimeMillis())+FILE_EXTENSION;
    }

    private void checkAddData(byte[] newData)
    {
        // Null or empty chunks add nothing; maxLen equal to the length converts every byte, with
        // no spaces.
        if (newData!=null && newData.length>0)
            mCurrentLine.append(BitConverter.bytesToHexString(newData,newData.length,false));
    }

    private void checkLineTruncate()
    {
        if (mCurrentLine.length()>=LINE_TRUNCATE_LIMIT)
        {
            // Add line to write list
            mWriteList.add(mCurrentLine.toString());
            mCurrentLine.setLength(0);
        }
    }

    private void flushToFile()
    {
        // The collected lines and the unfinished last one are written to a new file, a line each
        if (mCurrentLine.length()>0)
        {
            mWriteList.add(mCurrentLine.toString());
            mCurrentLine.setLength(0);
        }
        // Each flush creates a separately named file in the external storage root; an IOException
        // is only printed.
        try (FileWriter writer=new FileWriter(Helpers.getLocalDirectory()+generate_filename()))
        {
            for (String line:mWriteList)
                writer.write(line+"\n");
        }
        catch (IOException x)
        {
            x.printStackTrace();
        }
        // Cleared even when the write failed, so those lines are dropped.
        mWriteList.clear();
    }

    private void stopCurrent()
    {
        // Does nothing when no capture runs, so close() before startNew() or a second close() is
        // harmless.
        if (mRunning)
        {
            synchronized (mBinaryQueue)
            {
                // Both flags change under the queue lock, so the thread's next pass sees them
                // together and flushes before leaving its loop.
                mWriteNow=true;
                mRunning=false;
                mBinaryQueue.notify();
            }
            try
            {
                // Returns only after the thread has written the file.
                mCaptureThread.join();
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    }

    @Override
    public void startNew()
    {
        stopCurrent();
        mCaptureThread=new Thread(mCaptureRunnable);
        synchronized (mBinaryQueue)
        {
            // Drops chunks pushed while no capture was running.
            mBinaryQueue.clear();
        }
        synchronized (mWriteList)
        {
            mWriteList.clear();
        }
        // Set before start(); set after it, the thread's first pass could read false and end at
        // once.
        mRunning=true;
        mCaptureThread.start();
    }

    @Override
    public void push(byte[] data)
    {
        synchronized (mBinaryQueue)
        {
            // Copying lets the caller reuse its buffer; null or empty data is ignored.
            if (data!=null && data.length>0)
                mBinaryQueue.add(Arrays.copyOf(data,data.length));
            mBinaryQueue.notify();
        }
    }

    @Override
    public void close()
    {
        stopCurrent();
    }
}
