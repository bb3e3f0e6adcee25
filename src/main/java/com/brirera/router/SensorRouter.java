/*
 * Manages one Bluetooth Low Energy GATT link to a device that has a UART-style service, with one
 * characteristic the phone writes (RX) and one the device notifies (TX). connect() opens the link,
 * and the callback object drives the rest in order. A connected event starts service discovery,
 * and discovery enables TX notifications. Only after that is the state set to CONNECTED and the
 * listener's onConnect() called. Bytes from reads and notifications go to the listener and are
 * counted in mRxBytes. writeRXCharacteristic() sends bytes and blocks until the write callback
 * arrives or one second passes, so writes go out one at a time.
 */
package com.brirera.router;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SensorRouter {
    public static final String ACTION_DATA_AVAILABLE = "com.brirera.routerlib.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTED = "com.brirera.routerlib.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.brirera.routerlib.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.brirera.routerlib.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.brirera.routerlib.DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String EXTRA_DATA = "com.brirera.routerlib.EXTRA_DATA";
    private final static String TAG = SensorRouter.class.getSimpleName();
    /**
     * Bit flags that enableTXNotification() ORs into its result; zero means the service and the TX
     * characteristic were both found and notifications were requested.
     */
    public static int TX_NOTIFICATION_OK = 0;
    public static int TX_NOTIFY_RX_FAILURE = 1;
    public static int TX_NOTIFY_TX_FAILURE = 2;
    /**
     * Standard Client Characteristic Configuration descriptor; writing to it tells the device
     * itself to send notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Service that holds both RX (written by the phone) and TX (notified by the device), looked up
     * by these UUIDs after discovery.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private BLEDataListener mListener = null;
    /**
     * Goes through DISCONNECTED, CONNECTING and CONNECTED, and reaches CONNECTED only after
     * discovery and notification setup succeed, not on the raw link event.
     */
    private ConnectionState mState = new ConnectionState();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private Context mContext;
    /**
     * Byte counters for the current connection: connect() zeroes them, mTxBytes grows only on
     * writes the stack accepted, and mRxBytes grows on each non-empty read or notification.
     */
    private int mTxBytes = 0;
    private int mRxBytes = 0;

    public void resetTxRx() {
        mTxBytes = 0;
        mRxBytes = 0;
    }

    public int getTxBytes() {
        return mTxBytes;
    }

    public int getRxBytes() {
        return mRxBytes;
    }

    private void eLog(String msg) {
        Log.e(TAG, msg);
    }

    private void dLog(String msg) {
        Log.d(TAG, msg);
    }

    public boolean isConnected() {
        // True only after onServicesDiscovered has set up TX notifications; a link that is up but
        // still discovering reports false.
        return (mState.get() == ConnectionState.CONNECTED);
    }

    public String getConnectionState() {
        return mState.state();
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    private void broadcastUpdate(final String action) {
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // Discovery starts as soon as the link is up, and its result arrives in
                // onServicesDiscovered, which finishes the connection.
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                // A drop from the device side lands here too, so the state and the listener are
                // updated even when disconnect() was not called.
                mState.set(ConnectionState.DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);

                if (mListener != null)
                    mListener.onDisconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "*************************************");
                Log.w(TAG, "mBluetoothGatt = " + mBluetoothGatt);
                Log.w(TAG, "*************************************");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

                // Notifications must be set up before the link counts as usable; on failure the
                // state stays CONNECTING and onConnect() is not called.
                int error = enableTXNotification();
                if (error == TX_NOTIFICATION_OK) {
                    dLog("Services discovered OK!");
                    mState.set(ConnectionState.CONNECTED);

                    if (mListener != null)
                        mListener.onConnect();
                } else
                    dLog("TX NOTIFICATION FAILED!");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                // Locks on the callback object itself, so read results are handled one at a time.
                synchronized (this) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (mListener != null) {
                            byte[] value = characteristic.getValue();
                            if (value != null && value.length > 0) {
                                // Hands the listener its own copy, so later changes to the
                                // characteristic's value do not alter data the listener already
                                // holds.
                                byte[] data = Arrays.copyOf(value, value.length);
                                mListener.onDataReceived(data);
                                // Unlike notified data, read results are also passed to
                                // interpret().
                                mListener.interpret(data);
                                mRxBytes += data.length;
                            }
                        }
                    }
                }
        }

        // CALLED WHEN NOTIFY EVENT ARRIVES FROM DEVICE!
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null && value.length > 0) {
                // Notified bytes are copied like read results but only go to onDataReceived().
                byte[] data = Arrays.copyOf(value, value.length);
                mListener.onDataReceived(data);
                mRxBytes += data.length;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Uses the same lock that writeRXCharacteristic() holds from its write until its
            // wait(). So this can only enter once that writer is waiting, and the notify cannot
            // come before the wait starts.
            synchronized (mNextWriteOk) {
                dLog("ON_WRITE_READY: " + status);

                // Wakes up a writer waiting in writeRXCharacteristic()
                try {
                    mNextWriteOk.notify();
                } catch (Exception e) {
                }
            }
        }
    };
    private boolean mTxActive = false;
    /**
     * Monitor shared by writeRXCharacteristic() and onCharacteristicWrite() to pace writes.
     */
    private Object mNextWriteOk = new Object();
    private boolean mFirstTx = true;

    public SensorRouter(BLEDataListener listener) {
        // The listener supplies the Context later passed to connectGatt().
        mContext = listener.getContext();
        mListener = listener;
        initialize();
    }

    public boolean initialize() {
        // Without an adapter, mBluetoothAdapter stays null and connect() then refuses every
        // address.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    public boolean connect(final String address) {
        resetTxRx();
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.w(TAG, "Remote device is found: " + device.getName() + ", " + device.getAddress());
        // A handle left from a dropped link is closed before it is replaced.
        close();
        // mGattCallback receives every later event for this link; close() above also cleared
        // mBluetoothDeviceAddress, so it is set again just after.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        // Only CONNECTING here, because onServicesDiscovered is what moves the state to CONNECTED.
        mState.set(ConnectionState.CONNECTING);
        resetTxRx();
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The listener is told at once rather than after the disconnect callback, and the handle
        // is closed right after the request.
        mBluetoothDeviceAddress = null;
        mBluetoothGatt.disconnect();
        mState.set(ConnectionState.DISCONNECTED);
        if (mListener != null)
            mListener.onDisconnect();

        close();
    }

    public void close() {
        if (mBluetoothGatt != null) {
            Log.w(TAG, "mBluetoothGatt closed");
            mBluetoothDeviceAddress = null;
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The result arrives later in onCharacteristicRead, which forwards the bytes to the listener;
     * nothing is requested when no handle is open.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public int enableTXNotification() {
        int error = TX_NOTIFICATION_OK;

        // Needs an open handle whose services are already discovered, which holds when this is
        // called from onServicesDiscovered.
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic TxChar = null;
        if (RxService == null) {
            // At most one flag is ever set: a missing service gives 1 and skips the characteristic
            // lookup, while a service without the TX characteristic gives 2.
            error |= TX_NOTIFY_RX_FAILURE;
        } else {
            TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
            if (TxChar == null) {
                error |= TX_NOTIFY_TX_FAILURE;
            }
        }

        if (error != TX_NOTIFICATION_OK) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        }
        else {
            showMessage("** enableTXNotification is OK!");
            // This only turns on local delivery to onCharacteristicChanged.
            mBluetoothGatt.setCharacteristicNotification(TxChar, true);

            // Client Characteristic Configuration descriptor: turn notifications on at the device
            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
            error = TX_NOTIFICATION_OK;
        }

        return error;
    }

    /**
     * Formats at most the first 8 bytes as space-separated two-digit hex and appends " ..." when
     * more remain. For example, the 10 bytes 01 to 0A give "01 02 03 04 05 06 07 08 ...", and a
     * null or empty array gives "empty".
     */
    String dumpBytes(byte[] b) {
        String s;
        if (b == null || b.length < 1) {
            s = "empty";
        }
        else {
            int MAX = 8;
            int len = b.length;
            if (len > MAX) len = MAX;
            s = String.format("%02X", b[0]);
            for (int i = 1; i < len; i++)
                s += String.format(" %02X", b[i]);
            if (len < b.length) s += " ...";
        }
        return s;
    }

    public boolean writeRXCharacteristic(byte[] value) {
        boolean status = false;

        // Needs an open handle with discovered services; the RX characteristic is looked up again
        // on every call.
        BluetoothGattService RxService = mBluetoothGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            showMessage("Rx service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        }
        else {
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                showMessage("Rx characteristic not found!");
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            }
            else {
                synchronized (mNextWriteOk) {
                    // The lock is taken before the write and held until wait(), so the completion
                    // callback cannot slip in first.
                    boolean status1 = RxChar.setValue(value);
                    Log.d(TAG, "writeCharacteristic::setValue: " + status1);
                    status = mBluetoothGatt.writeCharacteristic(RxChar);
                    // Counts bytes the stack accepted for sending, not bytes the device confirmed.
                    if (status)
                        mTxBytes += value.length;
                    if (status)
                        Log.d(TAG, "write writeCharacteristic - status=" + status);
                    else
                        Log.e(TAG, "write writeCharacteristic FAILURE!");

                    // Wait (at most 1 s) for onCharacteristicWrite before the next write
                    try {
                        // wait() releases the monitor so onCharacteristicWrite can enter and
                        // notify; the returned status tells only whether the write was queued, not
                        // the callback's result.
                        mNextWriteOk.wait(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }

        return status;
    }

    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null when no handle is open, as before connect() or after close().
        if (mBluetoothGatt == null) return null;

        return mBluetoothGatt.getServices();
    }
}
