// Stand-in for the host: the start of the app here. It does what Android does on a phone with
// Bluetooth LE switched on: launches MainActivity (create, start, resume) under Robolectric and
// prints what the main screen shows. Run it with: mvn -q test-compile exec:exec
package com.brirera.router.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirera.router.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(AppLauncher.class);
		if(!result.wasSuccessful())
		{
			System.err.println(result.getFailures());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The system keeps the last connectivity broadcast sticky.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + activity.getTitle() + " ==");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		activity.finish();
	}

	private static void print(View view)
	{
		if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i));
			}
		}
		else if(view instanceof TextView)
		{
			TextView text = (TextView)view;
			String kind = view.getClass().getSimpleName().replace("AppCompat", "");
			System.out.println(kind + ": " + text.getText() + (view.isEnabled() ? "" : " (disabled)")
					+ (view instanceof CheckBox && ((CheckBox)view).isChecked() ? " [x]" : ""));
		}
	}
}
