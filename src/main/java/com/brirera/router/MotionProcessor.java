package com.brirera.router;

import android.util.Log;

import java.util.ArrayList;

// MotionProcessor - Aggregation of motions
// Motions will come in with separate messages.
// Motions will be added to an array
// of items until processed.
public class MotionProcessor {
    public static String TAG = "MotionProcessor";
    public static final String DEFAULT_NAME = "Motion set";

    private MotionDataLogger mLogger;

    private String mName;
    private PreFilterFut mPreFilter;
    private ArrayList<DetectedMotion> mDetected;
    private boolean mLogStarted;

    /**
     * The name falls back to DEFAULT_NAME when null or empty is given.
     */
    public MotionProcessor(String name) {
        mDetected = new ArrayList<DetectedMotion>();
        mName = DEFAULT_NAME;

        mPreFilter = new PreFilterFut();
        setName(name);
        mLogStarted = false;
    }

    /**
     * Passing null turns raw-data logging off; every logger call checks for null first.
     */
    public void setDataLogger(MotionDataLogger logger) {
        mLogger =  logger;
    }

    public void updateScalings(int accScale, int gyroScale, int magScale) {
        mPreFilter.updateScalings(accScale, gyroScale, magScale);
    }

    public void resetAllPrefilters() {
        mPreFilter.Reset();
    }

    public String getName() {
        return mName;
    }

    private void eLog(String message) {
        Log.e(TAG, message);
    }

    private void dLog(String message) {
        Log.d(TAG, message);
    }

    public void setName(String s) {
        if (s==null || s.isEmpty()) {
            mName = DEFAULT_NAME;
        } else {
            mName = s;
        }
    }

    public void clear() {
        synchronized(this) {
            mDetected.clear();
        }
    }

    public int getCount() {
        synchronized(this) {
            return mDetected.size();
        }
    }

    /**
     * A new motion discards the log in progress, and the next process() starts a fresh log named
     * by that motion's publish_time.
     */
    public void add(DetectedMotion obj) {
        synchronized(this) {
            mDetected.add(obj);
            mLogStarted = false;
            if (mLogger != null) {
                mLogger.clear();
            }
        }
    }

    public void reset() {
        synchronized(this) {
            setName(null);
            mDetected.clear();
            mLogStarted = false;
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public DetectedMotion cloneMotion(int index) {
        synchronized(this) {
            DetectedMotion obj = null;
            if (index >= 0 && index < mDetected.size()) {
                obj = get(index).clone();
            }
            return obj;
        }
    }

    // Process item at index, assuming pre-filter is ready.
    // Relay the event/state JSON to the pre-filter to see
    // if the JSON is to be published.
    // Across "async calls" the pre-filter remembers statistics
    // by its internal state.
    public String process(int index) {
        // The index must be valid; an invalid one makes ArrayList throw IndexOutOfBoundsException.
        synchronized(this) {
            // The log is started only once, by the first motion processed since the last add().
            if (!mLogStarted && mLogger != null) {
                mLogStarted = true;
                mLogger.start(mDetected.get(index).publish_time);
            }
            if (mLogger != null) {
                // Raw bytes are logged before the pre-filter runs, so motions that produce no JSON
                // are logged too.
                mLogger.put(mDetected.get(index).getRawData());
            }
            // The pre-filter keeps step and kick state between calls, so motions must be processed
            // in time order.
            return mPreFilter.MotionIn(mDetected.get(index));
        }
    }

    public DetectedMotion get(int index) {
        return mDetected.get(index);
    }
}
