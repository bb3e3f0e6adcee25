package com.brirera.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RoutingTest extends AppTestBase
{
	private final ServerSocket mHost;

	public RoutingTest() throws Exception
	{
		mHost = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	private void route(int port)
	{
		click(R.id.btn_route);
		fill(R.id.edit_ip_addr, "127.0.0.1");
		fill(R.id.edit_host_port, Integer.toString(port));
		fill(R.id.edit_conn_tmo, "1000");
		ok();
	}

	private Socket routeToHost() throws Exception
	{
		route(mHost.getLocalPort());
		// Blocks the test thread until the app opens its socket to the host.
		Socket host = mHost.accept();
		await("Terminate", () -> text(R.id.btn_route).equals("Terminate"));
		return host;
	}

	private static byte[] read(InputStream in, int n) throws Exception
	{
		// available() is polled so that the read below cannot block. An IOException counts as not
		// yet.
		await(n + " bytes at the host", () -> {
			try
			{
				return in.available() >= n;
			}
			catch(Exception x)
			{
				return false;
			}
		});
		byte[] b = new byte[n];
		assertEquals(n, in.read(b));
		return b;
	}

	@Test
	public void routesBothWaysAndTerminates() throws Exception
	{
		connect();
		Socket host = routeToHost();
		InputStream fromHost = host.getInputStream();

		byte[] motion = sensor.sendMotion(17, "askel_oikealla__", 1600000000000L, 0, new byte[0]);
		// Sensor bytes reach the host unchanged, and the app also decodes them itself, so the
		// processor counts the motion.
		assertArrayEquals(motion, read(fromHost, motion.length));
		MotionProcessor processor = ReflectionHelpers.getField(activity, "mProcessor");
		await("the routed motion decoded", () -> processor.getCount() == 1);

		// The host's text must reach the sensor byte for byte. On the way, the online on line is
		// recognised, and the info command makes the sensor answer with a 79-byte INFO packet.
		byte[] toSensor = "online on\r\nname abcdefghijklmnopqrstuvwxyz\ninfo\n".getBytes();
		int before = sensor.received().length;
		OutputStream toHost = host.getOutputStream();
		toHost.write(toSensor);
		toHost.flush();
		await("host bytes at the sensor", () -> sensor.received().length == before + toSensor.length);
		assertArrayEquals(toSensor, Arrays.copyOfRange(sensor.received(), before, before + toSensor.length));
		// Writes to the sensor are cut into chunks of at most 20 bytes.
		assertTrue(sensor.writeSizes().stream().allMatch(n -> n <= 20));
		byte[] info = read(fromHost, 79);
		assertEquals((byte)0xBE, info[0]);
		assertEquals(SensorInterpreter.BRIRERA_MSG_INFO, info[1]);
		// TX counts the bytes sent from host to sensor; RX counts the motion plus the INFO reply.
		await("Tx/Rx line", () -> text(R.id.tv_bt_databytes).startsWith(
				"Data TX/RX: " + toSensor.length + " / " + (motion.length + 79)));
		click(R.id.btn_viewinfo);
		String shown = ((TextView)dialog().findViewById(android.R.id.message)).getText().toString();
		// The info dialog shows the online state that the host command set.
		assertTrue(shown, shown.contains("Online: YES"));
		dialog().dismiss();

		click(R.id.btn_route);
		assertEquals("Route", text(R.id.btn_route));
		// -1 means the app closed its end. A new route to the same port must then work.
		assertEquals(-1, fromHost.read());
		host.close();
		routeToHost().close();
	}

	@Test
	public void portWithoutHostGivesRouteError() throws Exception
	{
		connect();
		int port = mHost.getLocalPort();
		// With the server closed, the port has no listener, so the app's connection attempt fails.
		mHost.close();
		route(port);
		await("the toast", () -> "Route error (check address)".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Route", text(R.id.btn_route));
		// A failed route leaves the sensor connection as it was.
		assertEquals("Sensor connected", text(R.id.tv_bt_status));

		// An empty port field gives the same error.
		ShadowToast.reset();
		click(R.id.btn_route);
		fill(R.id.edit_host_port, "");
		ok();
		// There is no await here: an empty port is refused at once, before any connection is
		// tried.
		assertEquals("Route error (check address)", ShadowToast.getTextOfLatestToast());
		assertEquals("Route", text(R.id.btn_route));
	}

	@Test
	public void hostClosingEndsRouting() throws Exception
	{
		connect();
		routeToHost().close();
		await("the toast", () -> "Terminate routing: host lost.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Route", text(R.id.btn_route));
	}

	@Test
	public void networkStatusLineAndLossEndingRouting() throws Exception
	{
		network(ConnectivityManager.TYPE_WIFI);
		assertEquals("Network: Wi-Fi", text(R.id.tv_inet_connection));
		// The local IP must be shown as four dotted numbers.
		assertTrue(text(R.id.tv_local_ip), text(R.id.tv_local_ip).matches("Local IP: \\d+\\.\\d+\\.\\d+\\.\\d+"));

		connect();
		Socket host = routeToHost();
		// Losing the network both marks the status line N/A in red and ends the running route.
		network(-1);
		TextView status = activity.findViewById(R.id.tv_inet_connection);
		assertEquals("Network: N/A", status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
		await("the toast", () -> "Terminate routing: network lost".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Route", text(R.id.btn_route));
		host.close();
	}
}
