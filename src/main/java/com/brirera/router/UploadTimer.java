/*
 * Schedules one repeating task on this timer and tracks whether it is active; start sets the flag
 * and stop clears it, both under the timer's own lock.
 */
package com.brirera.router;

import java.util.Timer;
import java.util.TimerTask;

public class UploadTimer extends Timer {
	private boolean mActive = false;
	
	private void tryCancel() {
		do {
			try {
				cancel();
			}
			catch(Exception x) {	
			}
		} while(false);
		do {
			try {
				purge();
			}
			catch(Exception x) {	
			}
		} while(false);
	}

	public boolean start(TimerTask tt, long delay, long interval) {
		boolean xr = false;
		synchronized(this) {
			try {
				// After stop has cancelled the timer, schedule throws IllegalStateException, so
				// any later start returns false and leaves the flag false.
				super.schedule(tt, delay, interval);
				mActive = true;
				xr = true;
			}
			catch(Exception x) {
				
			}
		}
		return xr;
	}

	public boolean isRunning() {
		boolean xr;
		synchronized(this) {
			xr = mActive;
		}
		return xr;
	}
	
	public void stop() {
		synchronized(this) {
			tryCancel();
			mActive = false;
		}
	}
}
