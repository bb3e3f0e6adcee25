package com.brirera.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brirera.router.stubs.SensorStandIn;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules MotionIn applies before motions are uploaded (gyro scale 8.192, acceleration 1024).
 */
@RunWith(RobolectricTestRunner.class)
public class PreFilterFutTest
{
	private static final long T = 1600000000000L;
	private static final byte[] NONE = new byte[0];

	private final PreFilterFut filter = new PreFilterFut();

	private String in(int id, String name, long time, int type, byte[] param)
	{
		return filter.MotionIn(new DetectedMotion(SensorStandIn.motion(true, id, name, time, type, param), true));
	}

	private String step(int id, long time)
	{
		return in(id, id == Constants.STEP_RIGHT ? "askel_oikealla__" : "askel_vasemmalla__", time, 0, NONE);
	}

	private String kick(long time, int gx, int gy, int gz, int az)
	{
		byte[] sample = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN).putLong(time).putShort((short)0)
				.putShort((short)0).putShort((short)az).putShort((short)gx).putShort((short)gy).putShort((short)gz).array();
		return in(Constants.ONE_SHOT_IDENT, "potku", time, Constants.SINGLE_SAMPLE_PARAM_TYPE, sample);
	}

	private String capture(long time)
	{
		return in(53, "haltuun", time, 0, NONE);
	}

	private static String json(String mov, long time, String parms)
	{
		return "{\"mov\":\"" + mov + "\", \"time\":" + time + parms + "}";
	}

	private static String parms(String... pairs)
	{
		StringBuilder b = new StringBuilder(", \"parms\":[");
		for(int i = 0; i < pairs.length; i += 2)
		{
			b.append(i > 0 ? "," : "").append("{\"param\":\"" + pairs[i] + "\",\"value\":\"" + pairs[i + 1] + "\"}");
		}
		return b.append("]").toString();
	}

	@Test
	public void stepsAlternateAndRestartAfterLongPause()
	{
		assertEquals("", step(Constants.STEP_RIGHT, T));
		assertEquals(json("askel_V", T + 500, ""), step(Constants.STEP_LEFT, T + 500));
		assertEquals(json("askel_O", T + 1000, ""), step(Constants.STEP_RIGHT, T + 1000));
		// Right again while already ahead (3 against 1): not published.
		assertEquals("", step(Constants.STEP_RIGHT, T + 1200));
		assertEquals(json("askel_V", T + 1500, ""), step(Constants.STEP_LEFT, T + 1500));
		assertEquals(json("askel_V", T + 2000, ""), step(Constants.STEP_LEFT, T + 2000));
		// Under 60 s after the last counted step the counts go on.
		assertEquals(json("askel_O", T + 61000, ""), step(Constants.STEP_RIGHT, T + 61000));
		// Over 60 s after it they restart.
		assertEquals("", step(Constants.STEP_LEFT, T + 122000));
		assertEquals(json("askel_O", T + 122500, ""), step(Constants.STEP_RIGHT, T + 122500));
	}

	@Test
	public void stepLengthParameter()
	{
		step(Constants.STEP_RIGHT, T);
		byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(75).array();
		assertEquals(json("askel_V", T + 500, parms("pituus", "75")), in(20, "askel_vasemmalla__", T + 500, 4, length));
		length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(1200).array();
		assertEquals("", in(20, "askel_vasemmalla__", T + 1000, 4, length));
		// Average acceleration 1.0 + 0.6 + 0.6 g over time length 100: 100 * sqrt(1.0) * 0.19 + 0.5
		byte[] axes = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1024).putInt(614).putInt(615).array();
		assertEquals(json("askel_O", T + 1500, parms("pituus", "19")), in(17, "askel_oikealla__", T + 1500, 1, axes));
		// Below 1.2 g in all there is no length: dropped, and the total stays a number.
		axes = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(512).putInt(0).putInt(0).array();
		assertEquals("", in(20, "askel_vasemmalla__", T + 2000, 1, axes));
		assertFalse(Double.isNaN(filter.total_length_cm));
	}

	@Test
	public void kickSpeedStyleAndDropThreshold()
	{
		// Gyro sum under 700: speed is |gz| * 0.3; gx -250, gy 300, gz 50 dps.
		assertEquals(json("potku_O", T, parms("nopeus", "15.00", "tyyli", "1")), kick(T, -2048, 2458, 410, 1024));
		// Gyro sum 1000: 2023 * 30 g / 707.1 dps = 85.8, over 65 so scaled by 0.6.
		assertEquals(json("potku_O", T + 10, parms("nopeus", "51.50", "tyyli", "1")), kick(T + 10, -4096, 4096, 0, 30720));
		// gx 300 against gy 300: style 3.
		assertEquals(json("potku_O", T + 20, parms("nopeus", "15.00", "tyyli", "3")), kick(T + 20, 2458, 2458, 410, 1024));
		// gy 150 is under the drop threshold, and a right kick needs gy and az of zero or more.
		assertEquals("", kick(T + 30, -2048, 1229, 410, 1024));
		assertEquals("", kick(T + 40, -2048, -2458, 410, 1024));
		assertEquals("", kick(T + 50, -2048, 2458, 410, -1024));
		// Fewer right steps than left: a left kick, style + 4, with gy below zero.
		step(Constants.STEP_LEFT, T + 100);
		assertEquals(json("potku_V", T + 200, parms("nopeus", "15.00", "tyyli", "5")), kick(T + 200, -2048, -2458, 410, 1024));
		assertEquals("", kick(T + 300, -2048, 2458, 410, 1024));
		// Only a single sample parameter makes a kick.
		assertEquals("", in(Constants.ONE_SHOT_IDENT, "potku", T + 400, 4, new byte[4]));
	}

	@Test
	public void capturesTooCloseToStepOrKickAreDropped()
	{
		step(Constants.STEP_RIGHT, T);
		assertEquals("", capture(T + 200));
		assertEquals(json("haltuun_O", T + 300, ""), capture(T + 300));
		kick(T + 1000, -2048, 2458, 410, 1024);
		assertEquals("", capture(T + 1500));
		assertEquals(json("haltuun_O", T + 1700, ""), capture(T + 1700));
		step(Constants.STEP_LEFT, T + 2000);
		step(Constants.STEP_LEFT, T + 2500);
		assertEquals(json("haltuun_V", T + 3000, ""), capture(T + 3000));
	}

	@Test
	public void publishTimesOutOfRangeAreDropped()
	{
		assertEquals("", capture(1514021903344L));
		assertEquals("", in(99, "pallo", 1814021903346L, 0, NONE));
		assertEquals(json("pallo", 1814021903345L, ""), in(99, "pallo", 1814021903345L, 0, NONE));
	}
}
