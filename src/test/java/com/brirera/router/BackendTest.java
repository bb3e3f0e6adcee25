package com.brirera.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.CheckBox;

import com.brirera.router.stubs.BackendStandIn;
import com.brirera.router.stubs.SensorStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BackendTest extends AppTestBase
{
	private static final String USER = "player@mail.example";
	private static final String PASSWORD = "kick-2026";
	/**
	 * Base publish time in milliseconds; every motion sent here is timed relative to it.
	 */
	private static final long T = 1600000000000L;

	private BackendStandIn backend;

	@Before
	public void startBackend() throws Exception
	{
		backend = new BackendStandIn(USER, PASSWORD);
	}

	@After
	public void stopBackend()
	{
		backend.close();
	}

	private void login(String user, String password, boolean auto)
	{
		click(R.id.btn_login);
		fill(R.id.edit_username, user);
		fill(R.id.edit_password, password);
		((CheckBox)dialog().findViewById(R.id.cb_autologin)).setChecked(auto);
		ok();
	}

	private static File file(String prefix)
	{
		// Returns the first file in external storage whose name starts with the prefix, or null
		// when there is none. The tests read null as never written or already deleted.
		File[] found = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith(prefix));
		return found != null && found.length > 0 ? found[0] : null;
	}

	/**
	 * A right and a left step, a right kick and a ball capture.
	 */
	private void sendMotions()
	{
		sensor.sendMotion(17, "askel_oikealla__", T, 0, new byte[0]);
		sensor.sendMotion(20, "askel_vasemmalla__", T + 600, 0, new byte[0]);
		// The 26-byte little-endian single sample holds the time, two zero shorts, then az 1024,
		// gx -2048, gy 2458 and gz 410, with six zero bytes at the end. At the 8.192 gyro scale
		// that is gx -250, gy 300 and gz 50 dps.
		byte[] kick = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN).putLong(T + 2000)
				.putShort((short)0).putShort((short)0).putShort((short)1024)
				.putShort((short)-2048).putShort((short)2458).putShort((short)410).array();
		sensor.sendMotion(77, "potku_oikealla__", T + 2000, Constants.SINGLE_SAMPLE_PARAM_TYPE, kick);
		sensor.sendMotion(53, "haltuun", T + 4000, 0, new byte[0]);
		// Read from the activity's private field, so the test can count motions that have arrived
		// without any view showing them.
		MotionProcessor processor = ReflectionHelpers.getField(activity, "mProcessor");
		await("motions in", () -> processor.getCount() == 4);
	}

	@Test
	public void loginRightWrongAndEmpty() throws Exception
	{
		// The sensor selected in the first search is gone from the second.
		SensorStandIn other = new SensorStandIn("C4:7A:21:3E:90:5C");
		click(R.id.btn_search);
		sensor.advertise((short)-60);
		other.advertise((short)-70);
		click(R.id.btn_search);
		tapRow(1);
		click(R.id.btn_search);
		sensor.advertise((short)-60);
		click(R.id.btn_search);

		login(USER, PASSWORD, false);
		await("Login OK", () -> "Login OK".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(USER, backend.signedIn().get(0));

		login(USER, "wrong", false);
		await("login error", () -> "Login error: reply error".equals(ShadowToast.getTextOfLatestToast()));

		// An empty password is refused in the app with an immediate toast, with no await, and
		// never reaches the server. The sign-in count therefore stays at one.
		login(USER, "", false);
		assertEquals("Login error: Invalid username or/and password.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, backend.signedIn().size());

		// A password with letters beyond ASCII reaches the server as written.
		backend.close();
		// The server is replaced by one whose password holds non-ASCII letters.
		backend = new BackendStandIn(USER, "p\u00f6yt\u00e4-2026");
		login(USER, "p\u00f6yt\u00e4-2026", false);
		await("Login OK", () -> backend.signedIn().size() == 1);
	}

	@Test
	public void concurrentLoginsEachSendTheirOwnCredentials() throws Exception
	{
		// Synchronized, because the server's handler threads add to the list while the test thread
		// reads its size.
		List<String> users = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Each request records its username, then blocks on the latch until the test releases it.
		// A body that cannot be read adds "?".
		server.createContext("/", exchange -> {
			try
			{
				users.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getString("username"));
				release.await();
			}
			catch(Exception x)
			{
				users.add("?");
			}
			// A 401 with no body makes every login fail; only the usernames that were sent matter
			// here.
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.start();
		TokenGetter getter = new TokenGetter("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
		Thread[] logins = new Thread[3];
		for(int i = 0; i < logins.length; i++)
		{
			String user = "user" + i;
			logins[i] = new Thread(() -> getter.getToken(user, PASSWORD));
		}
		logins[0].start();
		await("the first request", () -> users.size() == 1);
		logins[1].start();
		logins[2].start();
		// BLOCKED is the thread state of waiting for a monitor. Threads 1 and 2 must sit in it
		// while thread 0 waits inside the server, which shows the getter lets only one call
		// through at a time. Only then is the server released.
		await("two logins waiting", () -> logins[1].getState() == Thread.State.BLOCKED
				&& logins[2].getState() == Thread.State.BLOCKED);
		release.countDown();
		for(Thread login : logins)
		{
			login.join();
		}
		server.stop(0);
		// Compared as sets because the order of the last two logins is open. A request that
		// carried another thread's username would leave one name out of the set.
		assertEquals(new HashSet<String>(Arrays.asList("user0", "user1", "user2")), new HashSet<String>(users));
	}

	@Test
	public void autoLoginWhenNetworkComesUpAfterRestart()
	{
		login(USER, PASSWORD, true);
		await("Login OK", () -> backend.signedIn().size() == 1);
		// Destroying and rebuilding the activity acts as a restart; the auto-login choice must
		// outlive it.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Cleared so that the first login's toast cannot satisfy the await below.
		ShadowToast.reset();

		network(ConnectivityManager.TYPE_WIFI);
		// The connectivity broadcast alone triggers the auto login, which gives the second
		// sign-in.
		await("auto login", () -> backend.signedIn().size() == 2);
		await("Login OK", () -> "Login OK".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void idleMotionsArePreFilteredAndUploaded() throws Exception
	{
		login(USER, PASSWORD, false);
		network(ConnectivityManager.TYPE_WIFI);
		connect();
		// The upload timer must run again after a pause.
		controller.pause().resume();
		sendMotions();

		// Four motions go in and three come out. The opening right step is not published, while
		// the left step, the right kick and the capture 2000 ms after the kick are.
		await("the upload", () -> ShadowToast.showedToast("1 out of 1 were uploaded OK."));
		assertEquals(1, backend.uploads().size());
		JSONArray movements = backend.uploads().get(0).getJSONArray("movements");
		assertEquals(3, movements.length());
		assertEquals("askel_V", movements.getJSONObject(0).getString("mov"));
		assertEquals(T + 600, movements.getJSONObject(0).getLong("time"));
		JSONObject kick = movements.getJSONObject(1);
		assertEquals("potku_O", kick.getString("mov"));
		// 15.00 is the speed: |gz| 410 / 8.192 = 50 dps, times 0.3, since the gyro sum is under
		// 700.
		assertEquals("15.00", kick.getJSONArray("parms").getJSONObject(0).getString("value"));
		assertEquals("1", kick.getJSONArray("parms").getJSONObject(1).getString("value"));
		assertEquals("haltuun_O", movements.getJSONObject(2).getString("mov"));
		// After a successful upload no upload file is left, while the capture file is kept.
		assertEquals(null, file(Constants.UPLOAD_FILE_PREFIX));
		assertTrue(file(Constants.CAPTURE_FILE_PREFIX).exists());
	}

	@Test
	public void savedMotionsWaitForLogin()
	{
		// Without a login the motions are written to an upload file instead of being sent.
		network(ConnectivityManager.TYPE_WIFI);
		connect();
		sendMotions();
		await("the saved file", () -> file(Constants.UPLOAD_FILE_PREFIX) != null);
		assertTrue(backend.uploads().isEmpty());

		login(USER, PASSWORD, false);
		// Logging in sends the saved file, and the file is deleted afterwards.
		await("the upload", () -> ShadowToast.showedToast("1 out of 1 were uploaded OK."));
		assertEquals(1, backend.uploads().size());
		assertEquals(null, file(Constants.UPLOAD_FILE_PREFIX));
	}

	@Test
	public void failedSaveKeepsTheMotions()
	{
		connect();
		sendMotions();
		// Folders stand where the next seconds' upload files would be written.
		long now = System.currentTimeMillis() / 1000;
		for(long s = now; s < now + 5; s++)
		{
			new File(Environment.getExternalStorageDirectory(), Constants.UPLOAD_FILE_PREFIX + s + ".txt").mkdir();
		}
		BackendConnection connection = ReflectionHelpers.getField(activity, "mBackend");
		// handleNetworkLoss tries to save the pending motions to a file, but the folders block
		// every name it could use. It must report FILE_ERROR and keep all four motions in the
		// processor.
		assertEquals(BackendConnection.FILE_ERROR, connection.handleNetworkLoss());
		MotionProcessor processor = ReflectionHelpers.getField(activity, "mProcessor");
		assertEquals(4, processor.getCount());
	}

	@Test
	public void dataLogHoldsRawMotions() throws Exception
	{
		// The setting may come before any processor is given.
		new BackendConnection("", "", null).setDataLogUse(true);
		BackendConnection connection = ReflectionHelpers.getField(activity, "mBackend");
		connection.setDataLogUse(true);
		connect();
		sendMotions();
		// The second click on the connect button ends the session before the log file is read.
		click(R.id.btn_connect_ctl);

		String log = new String(Files.readAllBytes(file(Constants.DATALOG_FILE_PREFIX).toPath()));
		// The log is written as Java source: a byte array of arrays named after the first motion's
		// publish time.
		assertTrue(log, log.startsWith("byte [][]motdata_" + T + " = new byte[][]"));
		// id 17, then "as" of the name
		assertTrue(log, log.contains("new byte [] { 0x11, 0x00, 0x00, 0x00, 0x61, 0x73,"));
		// the kick ends with its 26-byte sample: ..., 2458, 410, six zero bytes
		assertTrue(log, log.contains("0x9A, 0x09, 0x9A, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }"));
		// Unlike the upload files checked above, the data log name does not end in .txt.
		assertFalse(file(Constants.DATALOG_FILE_PREFIX).getName().endsWith(".txt"));
	}
}
