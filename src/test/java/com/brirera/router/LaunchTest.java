package com.brirera.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchShowsMainScreen()
	{
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("BLE Router (v 1.0.7)", a.getTitle().toString());
		assertEquals("Network: idle", ((TextView)a.findViewById(R.id.tv_inet_connection)).getText().toString());
		assertEquals("Bluetooth: ON", ((TextView)a.findViewById(R.id.tv_bt_status)).getText().toString());
		Button search = a.findViewById(R.id.btn_search);
		assertEquals("Search", search.getText().toString());
		assertTrue(search.isEnabled());
		assertEquals("Connect", ((Button)a.findViewById(R.id.btn_connect_ctl)).getText().toString());
		assertFalse(a.findViewById(R.id.btn_connect_ctl).isEnabled());
		assertEquals("Route", ((Button)a.findViewById(R.id.btn_route)).getText().toString());
		assertFalse(a.findViewById(R.id.btn_viewinfo).isEnabled());
		assertTrue(((CheckBox)a.findViewById(R.id.no_auto_check)).isChecked());
	}
}
