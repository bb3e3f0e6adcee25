/*
 * Holds one connection state code under the object's own lock; any int is accepted, and state()
 * names the three known codes.
 */
package com.brirera.router;

public class ConnectionState
{
    public static final int DISCONNECTED=0;
    public static final int CONNECTING=1;
    public static final int CONNECTED=2;
    private int mState=DISCONNECTED;

    /**
     * The lock makes a value written by set() on another thread visible here.
     */
    public int get()
    {
        synchronized (this)
        {
            return mState;
        }

    }

    /**
     * Returns the state read just before the assignment; the read and the write take the lock
     * together.
     */
    public int set(int newState)
    {
        int oldState;
        synchronized (this)
        {
            oldState=mState;
            mState=newState;
        }
        return oldState;
    }

    public String state()
    {
        synchronized (this)
        {
            // Values other than the three constants are not rejected by set(); such a value of 5
            // reads back as "unknown state 5!".
            String strState=mState==DISCONNECTED?"disconnected":null;
            if (strState==null)
            {
                strState=mState==CONNECTING?"connecting":null;
                if (strState==null)
                {
                    strState=mState==CONNECTED?"connected":null;
                    if (strState==null)
                        strState="unknown state "+mState+"!";
                }
            }
            return strState;
        }

    }

}
