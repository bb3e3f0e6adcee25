/*
 * Tests the UDP debug logger and data logger against a loopback datagram socket, and the binary
 * capturer that writes hex lines to external storage. Each test gets a new receiver bound to a
 * free port, with a 5 s timeout. receive returns the bytes of one datagram. assertNothingMore
 * lowers the timeout to 300 ms, so the expected timeout proves no further datagram was sent.
 */
package com.brirera.router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggersTest
{
	private final DatagramSocket mReceiver;

	public LoggersTest() throws Exception
	{
		// Port 0 picks a free port for each test instance, so tests never share a receiver.
		mReceiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		mReceiver.setSoTimeout(5000);
	}

	@After
	public void closeReceiver()
	{
		mReceiver.close();
	}

	private byte[] receive() throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		mReceiver.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	private String receiveText() throws Exception
	{
		return new String(receive(), StandardCharsets.UTF_8);
	}

	private void assertNothingMore() throws Exception
	{
		// Short, because here the timeout is the expected outcome and waiting 5 s would only slow
		// the test.
		mReceiver.setSoTimeout(300);
		try
		{
			receive();
			throw new AssertionError("unexpected datagram");
		}
		catch(SocketTimeoutException x)
		{
			// nothing more, as expected
		}
	}

	@Test
	public void debugLoggerSendsPrefixedLinesByMask() throws Exception
	{
		// The app opens its loggers only for an address.
		assertTrue(Helpers.validIP("127.0.0.1"));
		assertFalse(Helpers.validIP("not an address"));
		UDPDebug debug = new UDPDebug();
		assertTrue(debug.open("127.0.0.1", mReceiver.getLocalPort()));
		// A second open while already open returns false. The datagrams below still reach the
		// first port.
		assertFalse(debug.open("127.0.0.1", mReceiver.getLocalPort() + 1));
		debug.debug("masked: errors only by default");
		debug.error("first");
		debug.setMask(13);
		// setMask(13) must leave exactly ERR_MASK | DBG_MASK set, so the warning that follows is
		// dropped.
		assertEquals(UDPDebug.ERR_MASK | UDPDebug.DBG_MASK, debug.getMask());
		debug.warning("masked: no warnings");
		debug.setLineEnding(IDebugLogger.LINEENDING.CRLF);
		debug.debug("second");
		debug.setMask(0);
		debug.debug("masked: 0 means errors only");
		debug.enableAll();
		debug.setLineEnding(IDebugLogger.LINEENDING.LFCR);
		debug.setUTF8(true);
		debug.warning("ä");
		debug.close(true);

		// Each line is a level letter and a number in angle brackets, then ": ", the text and the
		// line ending in force. That ending is LF by default, then CRLF, then LFCR, and the
		// warning arrives UTF-8 encoded after setUTF8(true).
		assertTrue(receiveText().matches("<E \\d+>: first\n"));
		assertTrue(receiveText().matches("<D \\d+>: second\r\n"));
		assertTrue(receiveText().matches("<W \\d+>: ä\n\r"));
		assertNothingMore();
	}

	@Test
	public void dataLoggerSendsEachWriteInOrder() throws Exception
	{
		UDPDataLogger logger = new UDPDataLogger();
		assertTrue(logger.open("127.0.0.1", mReceiver.getLocalPort()));
		assertFalse(logger.open("127.0.0.1", mReceiver.getLocalPort() + 1));
		logger.write(new byte[] {1, 2, 3});
		logger.write(null);
		logger.write(new byte[0]);
		logger.write(new byte[] {(byte)0xBE, 4});
		logger.close(true);

		// The null and empty writes send nothing; each other write arrives as one datagram, in
		// order.
		assertArrayEquals(new byte[] {1, 2, 3}, receive());
		assertArrayEquals(new byte[] {(byte)0xBE, 4}, receive());
		assertNothingMore();
	}

	@Test
	public void binaryCaptureEndsInHexLinesFile() throws Exception
	{
		// first runs A0 .. C7 and second 00 .. 27, so each gives 80 hex characters.
		byte[] first = new byte[40];
		byte[] second = new byte[40];
		for(int i = 0; i < 40; i++)
		{
			first[i] = (byte)(0xA0 + i);
			second[i] = (byte)i;
		}
		BinaryCapturer capturer = new BinaryCapturer();
		capturer.startNew();
		capturer.push(first);
		capturer.push(null);
		capturer.push(new byte[0]);
		capturer.push(second);
		capturer.push(new byte[] {(byte)0xBE, 0x0f});
		capturer.close();

		File[] files = Environment.getExternalStorageDirectory().listFiles(
				(dir, name) -> name.startsWith(BinaryCapturer.FILE_PREFIX) && name.endsWith(BinaryCapturer.FILE_EXTENSION));
		// startNew must have created exactly one file with the capturer's prefix and extension.
		// The null and empty pushes add nothing to it.
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		// 80 hex characters are under LINE_TRUNCATE_LIMIT, 160 reach it and end the line.
		assertEquals(Arrays.asList(BitConverter.bytesToHexString(first, 40, false)
				+ BitConverter.bytesToHexString(second, 40, false), "BE0F"), lines);
		assertTrue(lines.get(0).startsWith("A0A1A2"));
	}
}
