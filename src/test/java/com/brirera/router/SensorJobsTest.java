package com.brirera.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SensorJobsTest extends AppTestBase
{
	@Test
	public void searchListsSensorsOnceAndStops()
	{
		click(R.id.btn_search);
		assertEquals("Stop search", text(R.id.btn_search));
		sensor.advertise((short)-60);
		// A repeat advertisement from the same sensor must not add a row; the single row keeps the
		// first RSSI of -60.
		sensor.advertise((short)-58);
		// A device not named as a sensor is broadcast too; the count of 1 below shows it is left
		// out.
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
		shadowOf(phone).setName("Phone_1");
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone);
		RuntimeEnvironment.getApplication().sendBroadcast(found);
		idle();

		ListView list = activity.findViewById(R.id.lv_devices);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_mac_rssi);
		assertEquals(MAC + ", RSSI: -60", row.getText().toString());

		click(R.id.btn_search);
		assertEquals("Search", text(R.id.btn_search));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void connectQueriesSensorAndShowsInfo()
	{
		searchAndSelect();
		assertEquals("BrireRa_" + BitConverter.getSensorId(MAC) + "\n" + MAC, text(R.id.tv_sel_device));
		connect();
		// The clock command must come first, ahead of info and cfg.
		assertTrue(sensor.commands().get(0).matches("clk \\d+"));
		assertTrue(sensor.commands().contains("info"));
		assertTrue(sensor.commands().contains("cfg"));
		assertEquals("Sensor connected", text(R.id.tv_bt_status));

		click(R.id.btn_viewinfo);
		String info = ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(info, info.contains("Version: 2.7\n"));
		assertTrue(info, info.contains("MAC: " + MAC + "\n"));
		assertTrue(info, info.contains("Temperature: 24.50"));
	}

	@Test
	public void autoUploadSettingSendsOnlineAfterConfigAndIsKept() throws Exception
	{
		// Ticked "no auto upload" (the default): the CFG reply is not followed by "online on".
		connect();
		// The pause leaves time for a stray "online on" to arrive, since an await cannot prove
		// that something never happens.
		Thread.sleep(1500);
		idle();
		assertFalse(sensor.commands().contains("online on"));
		click(R.id.btn_connect_ctl);

		click(R.id.no_auto_check);
		connect();
		await("online on", () -> sensor.commands().contains("online on"));
		// "online on" has to follow the cfg sent on this second connection, not just any earlier
		// one.
		assertTrue(sensor.commands().indexOf("online on") > sensor.commands().lastIndexOf("cfg"));

		controller.pause().stop().destroy();
		// The activity is rebuilt so the check below reads the stored setting rather than the live
		// checkbox.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertFalse(((CheckBox)activity.findViewById(R.id.no_auto_check)).isChecked());
	}

	@Test
	public void txRxLineCountsBytesWhileConnected()
	{
		connect();
		// RX is 79 + 61 bytes: the info reply is a 5-byte header plus 74 data bytes, and the cfg
		// reply is 5 plus 56.
		await("Tx/Rx line", () -> text(R.id.tv_bt_databytes)
				.equals("Data TX/RX: " + sensor.received().length + " / " + (79 + 61) + "(fill: 0%)"));
	}

	@Test
	public void fiveQuickTapsOnConnectedRowSendDfuAndDisconnect()
	{
		connect();
		for(int i = 0; i < 5; i++)
		{
			tapRow(0);
		}
		await("dfu", () -> sensor.commands().contains("dfu"));
		// The main looper is advanced 200 ms before the button is expected back at Connect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Connect", text(R.id.btn_connect_ctl));
	}

	@Test
	public void disconnectOrLinkDropReturnsToConnect()
	{
		connect();
		click(R.id.btn_connect_ctl);
		assertEquals("Connect", text(R.id.btn_connect_ctl));
		assertFalse(activity.findViewById(R.id.btn_viewinfo).isEnabled());

		connect();
		// The router's GATT handle is taken before the drop so that the test can later check it
		// was closed.
		BluetoothGatt dropped = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mRouter"), "mBluetoothGatt");
		sensor.drop();
		idle();
		assertEquals("Connect", text(R.id.btn_connect_ctl));
		assertEquals("Bluetooth: ON", text(R.id.tv_bt_status));
		assertFalse(activity.findViewById(R.id.btn_viewinfo).isEnabled());

		// Connecting again closes the handle that the dropped link left.
		connect();
		assertTrue(shadowOf(dropped).isClosed());
	}
}
