/*
 * Unit tests, without the activity, for the rules routing depends on: sensor packet framing,
 * DetectedMotion raw records, RingBuffer and the host command interpreter. The listener keeps only
 * decoded motions, collected in mMotions for the packet test, and ignores every other callback.
 * Each test builds its own interpreter or buffer, so no state carries over between tests.
 */
package com.brirera.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirera.router.stubs.SensorStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The framing, motion record, ring buffer and host command rules that routing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class InterpretersTest
{
	private final List<DetectedMotion> mMotions = new ArrayList<DetectedMotion>();

	private final SensorEventListener mListener = new SensorEventListener()
	{
		public void onSensorInfo(SensorInfo info) {}
		public void onSensorConfig(SensorConfig config) {}
		public void onOneShotRawData(OneShotRawData data) {}
		public void onDetectedMotion(DetectedMotion motion) { mMotions.add(motion); }
		public void onTextData(TextBasedData text) {}
		public void onMotionReport(MotionReport report) {}
	};

	@Test
	public void sensorPacketsSurviveGarbageBadCrcAndSplits() throws Exception
	{
		byte[] good = SensorStandIn.packet(SensorInterpreter.BRIRERA_MSG_MOTION,
				SensorStandIn.motion(false, 17, "askel", 1600000000000L, 0, new byte[0]));
		// Byte 4 of the copy is changed so that its check fails.
		byte[] badCrc = good.clone();
		badCrc[4]++;
		byte[] tooLong = SensorStandIn.packet(SensorInterpreter.BRIRERA_MSG_MOTION, new byte[4096]);
		SensorInterpreter interpreter = new SensorInterpreter(mListener);
		// Garbage, a bad-CRC header and the header of a 4096-byte packet arrive before the good
		// packet, which itself comes split after byte 7. Exactly one motion may come out.
		interpreter.consume(new byte[] {1, 2, 3});
		interpreter.consume(Arrays.copyOf(badCrc, 5));
		interpreter.consume(Arrays.copyOf(tooLong, 5));
		interpreter.consume(Arrays.copyOf(good, 7));
		interpreter.consume(Arrays.copyOfRange(good, 7, good.length));

		assertEquals(1, mMotions.size());
		assertEquals(17, mMotions.get(0).id);
		assertEquals(1600000000000L, mMotions.get(0).publish_time);

		// A packet cut off mid-data expires after a second; the next packet is read whole.
		byte[] next = SensorStandIn.packet(SensorInterpreter.BRIRERA_MSG_MOTION,
				SensorStandIn.motion(false, 20, "askel", 1600000000500L, 0, new byte[0]));
		interpreter.consume(Arrays.copyOf(good, 20));
		// 1100 ms is just past the one-second expiry of the cut-off packet.
		Thread.sleep(1100);
		interpreter.consume(next);
		assertEquals(2, mMotions.size());
		assertEquals(20, mMotions.get(1).id);
	}

	@Test
	public void rawMotionIsTheWholeRecordAndClonesBack()
	{
		byte[] sample = new byte[26];
		sample[25] = 0x5A;
		for (byte[] record : new byte[][] {
				SensorStandIn.motion(true, 77, "potku", 1600000002000L, Constants.SINGLE_SAMPLE_PARAM_TYPE, sample),
				SensorStandIn.motion(true, 17, "askel", 1600000000000L, 0, new byte[0])})
		{
			// getRawData must return the whole record, parameter included, and cloneRaw must
			// rebuild an equal motion from it. This is checked once with a single-sample parameter
			// and once with none.
			DetectedMotion motion = new DetectedMotion(record, true);
			assertArrayEquals(record, motion.getRawData());
			DetectedMotion clone = motion.cloneRaw();
			assertEquals(motion.id, clone.id);
			assertEquals(motion.publish_time, clone.publish_time);
			assertEquals(motion.paramLength, clone.paramLength);
			assertArrayEquals(motion.param, clone.param);
		}
	}

	@Test
	public void ringBufferKeepsOrderAcrossTheEndAndRefusesOverflow()
	{
		// Trace for capacity 8: six bytes give 6 * 100 / 8 = 75 %. Reading four leaves 5 and 6 at
		// positions 4 and 5. The next five bytes go to positions 6, 7, 0, 1 and 2, across the end.
		// Reading seven into out[1..7] keeps out[0] = 1, which gives 1, 5 .. 11.
		RingBuffer ring = new RingBuffer(8);
		byte[] out = new byte[8];
		ring.write(new byte[] {1, 2, 3, 4, 5, 6});
		assertEquals(75, ring.getFillLevel());
		assertEquals(4, ring.read(out, 0, 4));
		ring.write(new byte[] {7, 8, 9, 10, 11, 12}, 5);
		assertEquals(7, ring.read(out, 1, 7));
		assertArrayEquals(new byte[] {1, 5, 6, 7, 8, 9, 10, 11}, out);
		ring.write(new byte[8]);
		try
		{
			ring.write(new byte[] {1});
			throw new AssertionError("overflow accepted");
		}
		catch(IndexOutOfBoundsException x)
		{
			// The refused write leaves the buffer as full as before.
			assertEquals(100, ring.getFillLevel());
		}
		ring.reset();
		assertEquals(0, ring.getFillLevel());
	}

	@Test
	public void hostOnlineCommandsEndWithCarriageReturn()
	{
		HostInterpreter host = new HostInterpreter();
		// A command counts only once a CR arrives; the LF alone does not complete it, and letter
		// case is ignored.
		host.consume("online on\n".getBytes());
		assertFalse(host.online());
		host.consume("\r".getBytes());
		assertTrue(host.online());
		host.consume("ONLINE OFF\r\n".getBytes());
		assertFalse(host.online());
		// A 33rd byte without CR drops the 32 buffered ones and itself.
		host.consume((new String(new char[33]).replace('\0', 'x') + "online on\r").getBytes());
		assertTrue(host.online());
	}
}
