/*
 * Checks the main screen right after launch: the title with its version, the network and Bluetooth
 * status lines, the button labels and which buttons start enabled. Of the buttons whose state is
 * checked, only Search starts enabled. Connect, Route and the info view start disabled.
 */
package com.brirera.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

public class LaunchTest extends AppTestBase
{
	@Test
	public void launchShowsMainScreen()
	{
		assertEquals("BLE Router (v 1.0.7)", activity.getTitle().toString());
		assertEquals("Network: idle", text(R.id.tv_inet_connection));
		assertEquals("Bluetooth: ON", text(R.id.tv_bt_status));
		assertEquals("Search", text(R.id.btn_search));
		assertTrue(activity.findViewById(R.id.btn_search).isEnabled());
		assertEquals("Connect", text(R.id.btn_connect_ctl));
		assertFalse(activity.findViewById(R.id.btn_connect_ctl).isEnabled());
		assertEquals("Route", text(R.id.btn_route));
		assertFalse(activity.findViewById(R.id.btn_route).isEnabled());
		assertEquals("Login", text(R.id.btn_login));
		assertFalse(activity.findViewById(R.id.btn_viewinfo).isEnabled());
		// Auto upload is off until the user clears "no auto upload".
		assertTrue(((CheckBox)activity.findViewById(R.id.no_auto_check)).isChecked());
	}
}
