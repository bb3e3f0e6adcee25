/*
 * Holds a service token, its type and an absolute expiry time in epoch seconds, worked out at
 * construction from a validity period. The accessors throw rather than return unusable values.
 * getToken throws on a null or empty token. getExpiration and hasExpired throw when the validity
 * given was shorter than MIN_EXPIRATION_SEC, so callers must handle those exceptions.
 */
package com.brirera.router;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;

// Class to handle token from session with Brirera web service
public class BrireraToken {
    /**
     * Validity periods in seconds below this leave the expiry unset: 599 gives no expiry, while
     * 600 gives now plus 600.
     */
    public static final long MIN_EXPIRATION_SEC = 600;
    public static String TAG = "BrireRaToken";

    private String mToken;
    private String mType;
    private boolean mExpirationOk;
    private long mExpiration;

    public BrireraToken(String token, long secondsValid, String type) {
        mToken = token;
        mExpirationOk = false;
        mExpiration = 0;
        mType = type;
        if (secondsValid >= MIN_EXPIRATION_SEC) {
            // The expiry is fixed against the clock at construction, not when the token is first
            // used.
            mExpiration = seconds() + secondsValid;
            mExpirationOk = true;
        }
    }

    private void eLog(String s) {
        Log.e(TAG, s);
    }

    private void dLog(String s) {
        Log.d(TAG, s);
    }


    public String getToken() throws InvalidKeyException {
        if (mToken == null || mToken.isEmpty()) {
            eLog("Get token: token is invalid!");
            throw new InvalidKeyException();
        }

        dLog("Returning token");
        return mToken;
    }

    public String getType() {
        // A placeholder is returned for a null or empty type, so this method never returns null.
        return (mType == null || mType.isEmpty() ? "(empty)" : mType);
    }

    public long getExpiration() throws InvalidParameterException {
        if (!mExpirationOk) {
            throw new InvalidParameterException("The expiration time is not set or is too short.");
        }

        return mExpiration;
    }

    public long seconds() {
        return System.currentTimeMillis() / 1000;
    }

    public boolean hasExpired() throws InvalidParameterException {
        if (!mExpirationOk) {
            throw new InvalidParameterException("The expiration time is not set or is too short.");
        }

        // The comparison is strict, so during the exact expiry second the token still counts as
        // valid.
        return mExpiration < seconds();
    }

}
