/*
 * Callbacks an implementer supplies to receive incoming bytes, commands to interpret, connect and
 * disconnect events, and to provide a Context.
 */
package com.brirera.router;

import android.content.Context;

public interface BLEDataListener
{
	void onDataReceived(byte[] bytes);
	void interpret(byte[] command);
	void onConnect();
	void onDisconnect();
	// Context to access application information
	Context getContext();
}
