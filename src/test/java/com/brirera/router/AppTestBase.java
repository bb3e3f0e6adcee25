package com.brirera.router;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirera.router.stubs.SensorStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Drives MainActivity through its own views, with the BLE sensor stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final String MAC = "C4:7A:21:3E:90:5B";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	SensorStandIn sensor;

	@Before
	public void launch()
	{
		// Declared before the activity is built, so its creation already sees BLE as supported.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		sensor = new SensorStandIn(MAC);
	}

	@After
	public void finish()
	{
		// Skipped when the test has already destroyed the current activity itself, for example
		// after a simulated restart.
		if(!activity.isDestroyed())
		{
			controller.pause().stop().destroy();
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for 30 s at the most.
	 */
	static void await(String what, BooleanSupplier condition)
	{
		// 1500 rounds with a 20 ms sleep each give the 30 s limit. An interrupt leaves the loop
		// early and ends in the same failure.
		for(int i = 0; i < 1500; i++)
		{
			idle();
			if(condition.getAsBoolean())
			{
				return;
			}
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException x)
			{
				break;
			}
		}
		fail("Timed out waiting for " + what);
	}

	/**
	 * Sends the connectivity broadcast for a network of that type, or for none when type is below 0.
	 */
	static void network(int type)
	{
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. Otherwise a connected NetworkInfo of the
		// given type is installed, such as ConnectivityManager.TYPE_WIFI, before the broadcast
		// tells the app to look.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	void tapRow(int position)
	{
		ListView list = activity.findViewById(R.id.lv_devices);
		// performItemClick needs the row view, so it is built from the list's own adapter, and the
		// item listener gets the same view, position and id as a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	void searchAndSelect()
	{
		// The advertisement is delivered between two clicks of the search button, so it arrives
		// while the search started by the first click runs. Row 0 is then the only device that
		// advertised.
		click(R.id.btn_search);
		sensor.advertise((short)-60);
		idle();
		click(R.id.btn_search);
		tapRow(0);
	}

	/**
	 * Connects to the stand-in and waits until its INFO and CFG replies are read.
	 */
	void connect()
	{
		if(!text(R.id.tv_sel_device).contains(MAC))
		{
			searchAndSelect();
		}
		click(R.id.btn_connect_ctl);
		// applyTime, 200 ms after onConnect, waits for a whole second of the clock.
		long now = SystemClock.uptimeMillis();
		// Worked example: with an uptime of 5300 ms, (5500 / 1000 + 1) * 1000 = 6000, the first
		// whole second after the 200 ms delay.
		SystemClock.setCurrentTimeMillis(((now + 200) / 1000 + 1) * 1000);
		idle();
		// The sensor's command log gets cfg last of the connect exchange, so once it is there the
		// INFO and CFG replies have been sent.
		await("the CFG reply", () -> sensor.commands().contains("cfg"));
		idle();
	}

	static Dialog dialog()
	{
		// fill and ok act on this latest dialog, so a click that opens the dialog must come first.
		return ShadowDialog.getLatestDialog();
	}

	static void fill(int id, String value)
	{
		((EditText)dialog().findViewById(id)).setText(value);
	}

	static void ok()
	{
		((AlertDialog)dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
