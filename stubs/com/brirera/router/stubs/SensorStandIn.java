// Stand-in for the BLE motion sensor (a device, not rebuilt here). It plays the peripheral on
// Robolectric's Bluetooth shadows, so that the app's own code (MainActivity, SensorRouter,
// SensorInterpreter, SensorInfo, SensorConfig) runs unchanged: it advertises as BrireRa_<id>,
// offers the UART service, hears the commands written to RX, answers info and cfg, and sends
// detected motions and raw bytes as TX notifications.
package com.brirera.router.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brirera.router.BitConverter;
import com.brirera.router.SensorInterpreter;
import com.brirera.router.SensorRouter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class SensorStandIn
{
	private static final int NOTIFY_SIZE = 20;

	public final String address;
	public final BluetoothDevice device;

	// What INFO reports.
	public int versionMajor = 2;
	public int versionMinor = 7;
	public int hwVersion = 2;
	public int battery = 87;
	public boolean charging = false;
	public int memCapacity = 4194304;
	public int memUsed = 1024;
	public float temperature = 24.5f;
	public float voltage = 3.85f;
	public String reference = "kick-ref";

	// What CFG reports.
	public String configName = "default";
	public int aScale = 3;
	public int gScale = 3;
	public int mScale = 1;
	public int sampleRate = 100;

	private boolean mOnline = false;
	private final List<String> mCommands = new ArrayList<String>();
	private final List<Integer> mWriteSizes = new ArrayList<Integer>();
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
	private final StringBuilder mLine = new StringBuilder();
	private BluetoothGatt mGatt;
	private BluetoothGattCallback mApp;
	private BluetoothGattCharacteristic mTx;

	public SensorStandIn(String macAddress)
	{
		address = macAddress;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
		shadowOf(device).setName("BrireRa_" + BitConverter.getSensorId(macAddress));
		shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
	}

	/**
	 * Reports the device found, as the adapter does while discovery runs.
	 */
	public void advertise(short rssi)
	{
		if(BluetoothAdapter.getDefaultAdapter().isDiscovering())
		{
			Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
			found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			found.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
			RuntimeEnvironment.getApplication().sendBroadcast(found);
		}
	}

	private void onGattConnection(BluetoothGatt gatt)
	{
		BluetoothGattService uart = new BluetoothGattService(SensorRouter.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		uart.addCharacteristic(new BluetoothGattCharacteristic(SensorRouter.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		mTx = new BluetoothGattCharacteristic(SensorRouter.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		mTx.addDescriptor(new BluetoothGattDescriptor(SensorRouter.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		uart.addCharacteristic(mTx);
		final ShadowBluetoothGatt link = shadowOf(gatt);
		link.addDiscoverableService(uart);
		link.allowCharacteristicNotification(mTx);
		mGatt = gatt;
		mApp = link.getGattCallback();
		link.setGattCallback(new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
			{
				mApp.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status)
			{
				mApp.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
			{
				hear(c.getValue());
				mApp.onCharacteristicWrite(g, c, status);
			}
		});
		// The link comes up after connectGatt has returned, as on a real stack.
		new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(address));
	}

	/**
	 * Drops the link from the sensor's side.
	 */
	public void drop()
	{
		shadowOf(mGatt).notifyDisconnection(address);
	}

	private synchronized void hear(byte[] value)
	{
		mWriteSizes.add(value.length);
		mReceived.write(value, 0, value.length);
		for(byte b : value)
		{
			if(b == '\n')
			{
				onCommand(mLine.toString().trim());
				mLine.setLength(0);
			}
			else
			{
				mLine.append((char)(b & 0xFF));
			}
		}
	}

	private void onCommand(String command)
	{
		mCommands.add(command);
		if(command.equals("info"))
		{
			send(packet(SensorInterpreter.BRIRERA_MSG_INFO, infoData()));
		}
		else if(command.equals("cfg"))
		{
			send(packet(SensorInterpreter.BRIRERA_MSG_CFG, configData()));
		}
		else if(command.startsWith("online "))
		{
			mOnline = command.equals("online on");
		}
	}

	public synchronized List<String> commands()
	{
		return new ArrayList<String>(mCommands);
	}

	/**
	 * @return sizes of the RX writes, in order
	 */
	public synchronized List<Integer> writeSizes()
	{
		return new ArrayList<Integer>(mWriteSizes);
	}

	/**
	 * @return all bytes written to RX
	 */
	public synchronized byte[] received()
	{
		return mReceived.toByteArray();
	}

	/**
	 * Sends bytes as TX notifications of at most 20 bytes.
	 */
	public synchronized void send(byte[] data)
	{
		for(int i = 0; i < data.length; i += NOTIFY_SIZE)
		{
			mTx.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + NOTIFY_SIZE)));
			mApp.onCharacteristicChanged(mGatt, mTx);
		}
	}

	/**
	 * Sends a detected motion, laid out as the sensor's hardware version has it.
	 * @return the packet sent
	 */
	public byte[] sendMotion(int id, String name, long publishTime, int paramType, byte[] param)
	{
		byte[] motion = packet(SensorInterpreter.BRIRERA_MSG_MOTION, motion(hwVersion > 1, id, name, publishTime, paramType, param));
		send(motion);
		return motion;
	}

	/**
	 * A detected motion record: id, name, publish time, time length 100, then the parameter types,
	 * positions and times (two of each in the new layout, eight in the old one), the parameter
	 * length and the parameter bytes.
	 */
	public static byte[] motion(boolean newLayout, int id, String name, long publishTime, int paramType, byte[] param)
	{
		int n = newLayout ? 2 : 8;
		ByteBuffer b = ByteBuffer.allocate(4 + 32 + 8 + 2 + 1 + 5 * n + 4 + (newLayout ? 1 : 0) + param.length)
				.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(id).put(Arrays.copyOf(name.getBytes(), 32)).putLong(publishTime).putShort((short)100).put((byte)0);
		b.put((byte)paramType).position(b.position() + (n - 1) + 4 * n);
		b.putInt(param.length).position(b.position() + (newLayout ? 1 : 0));
		b.put(param);
		return b.array();
	}

	/**
	 * Frames data as the sensor's serial protocol: start byte, option, length, header CRC-8.
	 */
	public static byte[] packet(int option, byte[] data)
	{
		byte[] p = new byte[5 + data.length];
		p[0] = (byte)0xBE;
		p[1] = (byte)option;
		p[2] = (byte)(data.length >> 8);
		p[3] = (byte)data.length;
		p[4] = (byte)SensorInterpreter.CRC8(p, 4);
		System.arraycopy(data, 0, p, 5, data.length);
		return p;
	}

	private byte[] infoData()
	{
		ByteBuffer b = ByteBuffer.allocate(74).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte)versionMajor).put((byte)versionMinor).put((byte)(mOnline ? 1 : 0)).put((byte)battery)
				.put((byte)(charging ? 1 : 0));
		for(String part : address.split(":"))
		{
			b.put((byte)Integer.parseInt(part, 16));
		}
		b.putInt((int)(System.currentTimeMillis() / 1000)).putInt(memCapacity).putInt(memUsed);
		b.putFloat(temperature).putFloat(voltage).putShort((short)0);
		b.put(Arrays.copyOf(reference.getBytes(), 32)).putShort((short)1).putShort((short)0).putInt(0);
		b.put((byte)hwVersion);
		return b.array();
	}

	private byte[] configData()
	{
		ByteBuffer b = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x43464731).put(Arrays.copyOf(configName.getBytes(), 32));
		b.put((byte)1).put((byte)aScale).put((byte)gScale).put((byte)10).put((byte)sampleRate).put((byte)30).put((byte)50);
		b.putShort((short)60).putShort((short)3300).put((byte)1).put((byte)0).put((byte)0);
		b.putShort((short)30).putShort((short)10).put((byte)5).put((byte)mScale);
		return b.array();
	}
}
