/*
 * Bridges a Bluetooth LE sensor and a TCP host. The activity scans for a sensor and connects to it
 * through SensorRouter. Once the user starts routing, it opens a socket and moves bytes both ways
 * through two ring buffers. Sensor bytes arrive in onDataReceived and go into mSensorSideBuffer,
 * which a thread drains into the socket and the sensor interpreter; socket reads go into
 * mHostSideBuffer, which a long-lived writer thread sends to the sensor in 20-byte writes, and
 * local commands such as clock, queries, online and DFU use the same buffer. Routing is torn down
 * on the main thread through terminateRouting, while backend login, network tracking and a
 * periodic upload check run alongside.
 */
package com.brirera.router;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The listener interfaces deliver sensor link events, parsed sensor messages, login results and
 * backend upload events; handlers that touch views move to the main thread with runOnUiThread or
 * mHandler.
 */
public class MainActivity extends AppCompatActivity implements
        BLEDataListener, SensorEventListener, TokenGetter.LoginListener,
        BackendEventListener
{
    /**
     * Port, user and password used when nothing else is known; the port seeds mHostPort in
     * getHostSettings, and the two credentials seed mUsername and mPassword until the login dialog
     * or auto-login replaces them.
     */
    private static final int    DEFAULT_PORT        = 2999;
    private static final String DEFAULT_USER        = "user@mail.example";
    private static final String DEFAULT_PWD         = "PASSWORD_PLACEHOLDER";

    public static String TAG = "BLERouter";
    private static final int DEFAULT_CONN_TIMEOUT = 2000;

    /**
     * verifyAllPermissions requests this whole array whenever any single entry is not yet granted;
     * the REQUEST_* codes below only tell which check triggered the request.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK
    };
    private static final int REQUEST_EXTERNAL_READ      = 0;
    private static final int REQUEST_EXTERNAL_WRITE     = 1;
    private static final int REQUEST_LOCATION           = 2;
    private static final int REQUEST_INTERNET           = 3;
    private static final int REQUEST_WAKE_LOCK          = 4;

    /**
     * Keys in the private SharedPreferences file shared by getHostSettings, getAutoUploadSetting,
     * saveHostSettings, saveAutoUploadSetting and saveUser.
     */
    private static final String PREFS_NAME          = "BLE_router_settings";
    private static final String SETTING_PORT        = "HOST_PORT";
    private static final String SETTING_CONN_TIMEOUT = "CONNECT_TIMEOUT";
    private static final String SETTING_IPADDR      = "HOST_IP_ADDRESS";
    private static final String SETTING_AUTO_UPLOAD = "SETTING_AUTO_UPLOAD";
    private static final String SETTING_BK_AUTOLOGIN    = "AUTOLOGIN";
    private static final String SETTING_BK_USERNAME     = "USERNAME";
    private static final String SETTING_BK_PASSWORD     = "PASSWORD";

    /**
     * Each ring buffer holds 65536 bytes. HOST_SIDE_BUFFER_SIZE caps how many sensor bytes one
     * socket write carries. The 200 ms socket read timeout lets the host reader loop recheck
     * mRouting while the host is silent. The socket buffer sizes asked for after connecting are
     * 256 KiB to send and 1 MiB to receive.
     */
    private static final int DEFAULT_RING_BUFFER_SIZE   = 65536;
    private static final int HOST_SIDE_BUFFER_SIZE      = 512;
    private static final int DEFAULT_SOCKET_TIMEOUT     = 200;
    private static final int OUTPUT_TX_BUFFER_SIZE      = 256 * 1024;
    private static final int OUTPUT_RX_BUFFER_SIZE      = 1024 * 1024;

    /**
     * Reasons passed to terminateRouting and kept in mBreakError until showTerminationReason turns
     * them into toasts; TERM_NONE means nothing is pending.
     */
    private static final int TERMINATED_BY_USER         = 1;
    private static final int TERM_NONE                  = 0;
    private static final int TERM_WRITE_TO_HOST_FAILED  = 2;
    private static final int TERM_READ_FROM_HOST_FAILED = 3;
    private static final int TERM_WRITE_TO_SENSOR_FAILED = 4;
    private static final int TERM_DISCONNECT            = 5;
    private static final int TERM_NETWORK_LOST          = 6;
    private static final int TERM_RING_BUFFER_FAILED    = 7;

    /**
     * Five taps on the connected sensor's row, each within 1000 ms of the previous one, send a DFU
     * command; see processDFUTap.
     */
    private static final long DFU_TAP_INTERVAL      = 1000;
    private static final int DFU_TRIGGER_LEVEL      = 5;

    /**
     * The upload timer fires every 1000 ms, and ten quiet checks in a row, about ten seconds with
     * no new motion, trigger the backend hand-off in timedUploadCheck.
     */
    private static final int UPLOAD_CHECK_PERIOD    = 1000;
    private static final int UPLOAD_CHECK_COUNT     = 10;

    /**
     * Largest payload passed to one writeRXCharacteristic call; writeToSensor splits longer data,
     * and mSensorSender reads at most this many bytes per pass.
     */
    private static final int TX_CHUNK_SIZE          = 20;

    /**
     * View handles filled by assignControls; the two colors are the layout's starting text colors,
     * captured by setDefaults so network status can go back to normal after being shown in red.
     */
    private TextView mNetworkStatusText;
    private int mNetworkTextColor;
    private TextView mBTStatusText;
    private TextView mBTDataBytes;
    private int     mBTTextColor;
    private ListView mDeviceList;
    private TextView mSelectedDevice;
    private Button mViewBtn;
    private Button mConnectCtlBtn;
    private Button mSearchBtn;
    private Button mRouteBtn;
    private TextView mLocalIPText;
    private CheckBox mAutoUploadChk;

    /**
     * mBTDevices is the same list object handed to mBTDeviceAdapter, so any change to it must be
     * followed by notifyDataSetChanged on the main thread.
     */
    private ArrayList<BTDevice> mBTDevices;
    private BTDeviceAdapter mBTDeviceAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private IntentFilter mBTIntentFilter;
    private BroadcastReceiver mBTStatusChangeReceiver;
    private BroadcastReceiver mInetStatusChangeReceiver;
    /**
     * mHandler runs posted work on the main looper; background threads use it to reach views, show
     * toasts and run terminateRouting's shutdown.
     */
    private Handler mHandler;
    /**
     * Set in onConnect from mAutoUpload and used by the first onSensorConfig, which sends the
     * online command and clears the flag so later config replies don't repeat it.
     */
    private boolean mOnlineOnConfig;
    private Timer mTxRxTimer;
    private TimerTask mUploadTimerTask;
    private UploadTimer mUploadTimer;
    private SensorRouter mRouter;

    /**
     * Last host settings that worked, loaded from preferences and saved again by connectToHost;
     * mSocketTimeout is the read timeout applied to mHostSock.
     */
    private String mHostAddr;
    private int mHostPort;
    private int mConnectTimeout;
    private int mSocketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private Socket mHostSock;

    private ConnectivityManager     mConnectivityManager;
    /**
     * The two router threads live for one routing session: start creates them and stop joins them.
     * The sensor writer thread is created in onCreate and keeps draining mHostSideBuffer between
     * sessions, ending only when stop(true) clears mSendingToSensor.
     */
    private Thread mSensorToHostThread;
    private Thread mHostToSensorThread;
    private Thread mSensorWriterThread;
    /**
     * mSensorSideBuffer carries sensor bytes toward the host; mHostSideBuffer carries host bytes
     * and locally built commands toward the sensor.
     */
    private RingBuffer mSensorSideBuffer = new RingBuffer(DEFAULT_RING_BUFFER_SIZE);
    private RingBuffer mHostSideBuffer = new RingBuffer(DEFAULT_RING_BUFFER_SIZE);

    /**
     * Stored backend credentials for auto-login, plus the byte counters of the current routing
     * session, which resetAll sets back to zero.
     */
    private boolean mAutoLogin = false;
    private boolean mAutoUpload = true;
    private String mBkUsername = "";
    private String mBkPassword = "";
    private int mBytesToHost = 0;
    private int mBytesFromHost = 0;

    /**
     * Collects detected motions; timedUploadCheck compares its count between ticks to decide when
     * the sensor has gone quiet.
     */
    private final MotionProcessor mProcessor = new MotionProcessor("");

    private MotionDataLogger        mMotionLogger = new MotionDataLogger();

    /**
     * Consecutive upload-timer ticks with no new motion; set back to zero whenever the motion
     * count changes or nothing is waiting to upload.
     */
    private int                     mUploadCheckCount = 0;

    /**
     * Time of the last counted DFU tap; -1 means no tap sequence is in progress.
     */
    private long mLastDFUTapTime = -1;

    /**
     * Socket streams owned by the routing session: connectToHost sets them, the two router threads
     * use them, and stop nulls them after closing the socket.
     */
    DataOutputStream theStreamToHost    = null;
    DataInputStream  theStreamFromHost  = null;

    private Object mHostSendSync = new Object();

    /**
     * mBackend doubles as the lock for motion-upload state: timedUploadCheck,
     * onNetworkStatusChange, onDisconnect and onPause synchronize on it before calling it or
     * touching mMotionTimeStarted.
     */
    private final BackendConnection mBackend = new BackendConnection("", "", this);
    /**
     * mRouting gates both router loops and many UI choices, and mRouteStarting is true while a
     * background connect attempt runs. The mUsed* values come from the route dialog and become the
     * saved host settings only once connectToHost succeeds.
     */
    private int mBreakError = TERM_NONE;
    private boolean mRouting = false;
    private boolean mRouteStarting = false;
    private String mUsedHostAddress = "";
    private int mUsedConnectionTimeout = -1;
    private int mUsedHostPort = -1;
    /**
     * Last routing error text, with N/A meaning none; getRouterErrorMsg hands it out once and
     * resets it.
     */
    private String mRouteErrorMsg = "N/A";
    /**
     * Whether the active network was connected when onNetworkStatusChange last ran; mDeviceIndex
     * is the selected row in mBTDevices, or -1 for none.
     */
    private boolean mInetAvailable = false;
    private int     mDeviceIndex = -1;


    /**
     * Credentials for the next login, filled from the stored backend credentials when they exist;
     * mStringToken holds the last token received in onLoginOk.
     */
    private String mUsername = DEFAULT_USER;
    private String mPassword = DEFAULT_PWD;
    private String mStringToken = "";
    private TokenGetter mTokenGetter = new TokenGetter(null, this);

    /**
     * Latest info and config replies from the sensor, cleared on disconnect; the View button is
     * enabled only while connected with info present.
     */
    private SensorInfo mSensorInfo = null;
    private SensorConfig mSensorConfig = null;

    /**
     * UDP logging is off by default, so dbg, logData and the logger create and close helpers do
     * nothing unless this flag is set.
     */
    private boolean doUDPLogging = false;
    private UDPDataLogger mBinaryLogger = null;
    private UDPDebug mDebugLogger;


    /**
     * Shows the router's transmit and receive byte counts and the sensor-side buffer fill
     * percentage. It runs on the main thread because mTxRxTimerTask posts it, and it changes the
     * text only while connected or routing.
     */
    private Runnable    mTxRxUpdate = new Runnable()
    {
        @Override
        public void run()
        {
            if( mRouter.isConnected() || mRouting) {
                String strTxRx = getString(R.string.text_data_tx_rx);
                int txBytes = mRouter.getTxBytes();
                int rxBytes = mRouter.getRxBytes();
                int fillLevel = mSensorSideBuffer.getFillLevel();
                mBTDataBytes.setText(strTxRx + txBytes + " / " + rxBytes + "(fill: " + fillLevel + "%)");
            }
        }
    };

    /**
     * Runs on the Timer's own thread every 250 ms once createTxRxTimer schedules it, so it only
     * posts the view update to the main looper.
     */
    TimerTask mTxRxTimerTask = new TimerTask() {
        @Override
        public void run() {
            mHandler.post(mTxRxUpdate);
        }
    };

    /**
     * Taps counted toward the DFU trigger on the selected device row.
     */
    private int mDFUTapCount = 0;

    /**
     * While connected, a row tap counts toward the DFU gesture instead of changing the selection,
     * so the selected device does not switch under an open connection.
     */
    private final AdapterView.OnItemClickListener mOnDeviceSelected = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if(mRouter.isConnected()) {
                processDFUTap(position);
            }
            else {
                mDeviceIndex = position;
                BTDevice dev = mBTDevices.get(position);
                mSelectedDevice.setText(dev.getName() + "\n" + dev.getAddress());
                refreshUI();
            }
        }
    };

    /**
     * Loop flag for mSensorSender, set true in onCreate before the writer thread starts and
     * cleared by terminateSensorWriter; mMotionTimeStarted tells timedUploadCheck whether it
     * already has a baseline motion count.
     */
    private boolean mSendingToSensor = false;
    private boolean mMotionTimeStarted = false;

    /**
     * Targets for optional UDP data and debug logging; createLogger and createDebugger accept only
     * ports from 1024 to 65535, so a debug port of -1 keeps createDebugger from opening anything.
     */
    private String mDataLoggerAddress = "192.168.1.102";
    private String mDebugAddress = "192.168.1.102";  // The same as the logger ...
    private int    mDataLoggerPort = 33000;
    private int    mDebugPort = -1;

    /**
     * The sensor interpreter parses bytes coming from the sensor and reports through this
     * activity's callbacks; the host interpreter is shown the bytes going to the sensor, and stop
     * resets both.
     */
    private SensorInterpreter       mSensorInterpreter = new SensorInterpreter(this);
    private HostInterpreter         mHostInterpreter = new HostInterpreter();

    /**
     * Router thread body that moves sensor bytes to the host. Each pass reads up to 512 bytes from
     * mSensorSideBuffer, writes them to the socket and feeds the same bytes to the sensor
     * interpreter, so sensor messages are still parsed while routing. A write failure ends routing
     * with TERM_WRITE_TO_HOST_FAILED and leaves the loop.
     */
    private Runnable sensorToHostRouter = new Runnable(){

        @Override
        public void run() {
            int actualLength = 0;
            byte[] data = new byte[HOST_SIDE_BUFFER_SIZE];
            long lastTime = System.currentTimeMillis();
            eLog("sensorToHostRouter::BEGIN, routing on = " + Helpers.yesNo(mRouting));
            while (mRouting) {
                actualLength = 0;
                try {
                    // The one-byte write in terminateSensorReader makes this read return, so the
                    // flag check below can end the loop.
                    actualLength = mSensorSideBuffer.read(data, 0, data.length);
                }
                catch(IndexOutOfBoundsException iob) {
                    eLog("Terminate routing due to ring buffer READ failure.");
                    terminateRouting(TERM_RING_BUFFER_FAILED);
                }

                // Checked right after the read, so the wake-up byte written during shutdown is
                // dropped instead of being sent to the host.
                if (!mRouting) {
                    eLog("sensorToHostRouter::BREAK"); break;
                }

                if (mRouting) {
                    if (actualLength > 0) {
                        try {
                            // The copy trims the 512-byte work buffer to the bytes actually read;
                            // with 30 bytes read, copy holds exactly those 30 for both the socket
                            // and the interpreter.
                            byte[] copy = Arrays.copyOf(data, actualLength);
                            theStreamToHost.write(copy, 0, actualLength);
                            mSensorInterpreter.consume(copy);
                            mBytesToHost += actualLength;
                            // Limits this debug line to one every 2000 ms, however many writes
                            // happen in between.
                            if( System.currentTimeMillis() - lastTime >= 2000 ) {
                                lastTime = System.currentTimeMillis();
                                dLog(" -> HOST : " + actualLength + " bytes (" + mBytesToHost + ")");
                            }
                        } catch (Exception x) {
                            eLog("*** Write to host failed.");
                            appError("Host write failure: " + x.getMessage());
                            terminateRouting(TERM_WRITE_TO_HOST_FAILED);
                            break;
                        }
                    }
                }
            }
            eLog("sensorToHostRouter::EXIT");
        }
    };

    /**
     * Writer thread body: drains mHostSideBuffer at most 20 bytes at a time, shows each piece to
     * the host interpreter and sends it with writeToSensor. Because it outlives routing sessions,
     * commands queued by applyTime, sendInfoConfigReq, goOnline or doDFU reach the sensor even
     * with no host connected.
     */
    private Runnable mSensorSender = new Runnable() {
        @Override
        public void run() {
            int avail = 0;
            byte[] toSensor = new byte[1024];
            eLog("mSensorSender::BEGIN, sending on = " + Helpers.yesNo(mSendingToSensor));
            while (mSendingToSensor) {
                // Reading TX_CHUNK_SIZE bytes per pass means each piece normally fits in a single
                // writeRXCharacteristic call.
                avail = mHostSideBuffer.read(toSensor, 0, TX_CHUNK_SIZE);
                // After terminateSensorWriter clears the flag, its wake-up byte lands here and is
                // thrown away instead of being sent.
                if (!mSendingToSensor) {
                    eLog("mSensorSender::BREAK"); break;
                }
                if( avail > 0 ) {
                    mHostInterpreter.consume(Arrays.copyOf(toSensor, avail));
                    writeToSensor(toSensor, avail);
                }
            }
            eLog("mSensorSender::EXIT");
        }
    };

    /**
     * Router thread body that moves host bytes to the sensor: socket reads of up to 1024 bytes are
     * copied into mHostSideBuffer, where mSensorSender picks them up. Reads give up after the
     * socket's 200 ms timeout, so the loop keeps rechecking mRouting.
     */
    private Runnable hostToSensorRouter = new Runnable(){
        @Override
        public void run() {
            int actualLength = 0;
            byte[] data = new byte[1024];
            tryMsSleep(50);     // Some time for host to establish connection...
            eLog("hostToSensorRouter::BEGIN, sending on = " + Helpers.yesNo(mRouting));
            while (mRouting) {
                actualLength = 0;
                try {
                    actualLength = theStreamFromHost.read(data, 0, data.length);
                } catch (SocketTimeoutException x) {
                    // Read timeouts are expected; keep looping while routing.
                } catch (Exception x) {
                    // A reset or broken socket fails like a closed one.
                    actualLength = -1;
                }
                // Tested before the error check, so closing the socket during stop, which makes
                // the read fail, is not reported as a lost host.
                if (!mRouting) {
                    eLog("mSensorSender::BREAK");
                    break;
                }
                // A negative count means end of stream or a failed read; routing ends with
                // TERM_READ_FROM_HOST_FAILED.
                if (actualLength < 0) {
                    eLog("*** Read from host failed.");
                    appError("HOST SIDE READ ERROR!\n");
                    terminateRouting(TERM_READ_FROM_HOST_FAILED);
                    break;
                } else if (mRouting) {
                    if (actualLength > 0) {
                        try {
                            // Bytes are queued here instead of written to the sensor directly, so
                            // the socket reader never waits on BLE writes.
                            mHostSideBuffer.write(data, 0, actualLength);
                            mBytesFromHost += actualLength;
                        }
                        catch(Exception x) {
                            eLog("*** Write to sensor failed (2).");
                            terminateRouting(TERM_WRITE_TO_SENSOR_FAILED);
                            break;
                        }
                    }
                }
            }
            eLog("mSensorSender::EXIT");
        }
    };

    /**
     * Motion count seen at the previous upload-timer tick.
     */
    int mPreviousMotionCount = 0;

    /**
     * Android log helpers at error, warning and debug level under TAG; much routine tracing in
     * this class goes to the error level.
     */
    private void eLog(String msg)
    {
        Log.e(TAG, msg);
    }

    private void wLog(String msg)
    {
        Log.w(TAG, msg);
    }

    private void dLog(String msg)
    {
        Log.d(TAG, msg);
    }

    /**
     * Sends a debug line over UDP only when UDP logging is on and createDebugger has made a debug
     * logger.
     */
    private void dbg(String s)
    {
        if(doUDPLogging && (mDebugLogger != null)) {
            mDebugLogger.debug(s);
        }

    }

    /**
     * Mirrors raw sensor bytes to the UDP data logger under the same conditions, skipping null
     * data.
     */
    private void logData(byte[] data)
    {
        if(doUDPLogging && (mBinaryLogger != null) && (data != null)) {
            mBinaryLogger.write(data);
        }
    }

    /**
     * Wires the activity up in a fixed order: assignControls must find the views before
     * setDefaults reads their colors, and mHandler must exist before anything posts to it. The BLE
     * receiver, device list, tx/rx timer and sensor writer thread are set up only when the device
     * reports Bluetooth LE support. The network receiver is created here but registered in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.app_name);

        setContentView(R.layout.activity_main);
        try {
            // Appends the installed versionName to the title; if the lookup fails, the plain app
            // name stays.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            title += " (v " + pInfo.versionName + ")";
        }
        catch(Exception x) {
            // title is set
        }
        setTitle(title);
        mHandler = new Handler(getMainLooper());
        mConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // The flag is raised before the thread is created, so its loop runs as soon as it starts.
        mSendingToSensor = true;
        mSensorWriterThread = new Thread(mSensorSender);

        mRouter = new SensorRouter(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        assignControls();
        setDefaults();
        getHostSettings();
        getAutoUploadSetting();
        verifyAllPermissions();
        // Turns Bluetooth on without asking the user; the change later arrives as
        // ACTION_STATE_CHANGED and refreshes the UI.
        if( ! mBluetoothAdapter.isEnabled() ) {
            mBluetoothAdapter.enable();
        }
        if(isBLEAvailable()) {
            // Covers scan start and finish, found devices and adapter state, all sent to
            // onBluetoothEvent once onResume registers the receiver.
            mBTIntentFilter = new IntentFilter();
            mBTIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mBTIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            mBTIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mBTIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            mBTIntentFilter.addAction(BluetoothDevice.ACTION_UUID);
            mBTIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mBTIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            mBTStatusChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBluetoothEvent(intent);
                }
            };
            mDeviceList = findViewById(R.id.lv_devices);

            mBTDevices = new ArrayList<BTDevice>();
            // The adapter shares mBTDevices with the activity, so additions and clears show up
            // after notifyDataSetChanged.
            mBTDeviceAdapter = new BTDeviceAdapter(this, mBTDevices);

            mDeviceList.setAdapter(mBTDeviceAdapter);
            mDeviceList.setOnItemClickListener(mOnDeviceSelected);

            // Starts the 250 ms tx/rx display refresh; refreshUI runs before any device is known,
            // so connect and route start disabled.
            createTxRxTimer();
            refreshUI();

            // The writer thread starts only on this branch, so on a device without BLE nothing
            // drains mHostSideBuffer.
            mSensorWriterThread.start();
        }

        mBackend.setProcessor(mProcessor);
        mInetStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkStatusChange();
            }
        };
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Called on a long press of the connect button; the body is empty, so the press is consumed
     * with no effect.
     */
    void handleLongConnectClick()
    {

    }

    /**
     * Tears down in order: stop(true) ends routing and the writer thread, then the sensor link is
     * dropped and the tx/rx timer cancelled. Each step has its own try, so an exception in one
     * does not skip the rest.
     */
    @Override
    protected void onDestroy()
    {
        try {
            stop(true);
        }
        catch(Exception x) {
            // ignore
        }
        try {
            mRouter.disconnect();
        }
        catch (Exception x) {
            // ignore
        }
        try {
            mTxRxTimer.cancel();
        }
        catch (Exception x) {
            // ignore
        }
        super.onDestroy();
    }

    /**
     * Asks for location, internet, write-storage and read-storage permissions in four separate
     * requests, all with request code 1.
     */
    private void getPermissions()
    {
        int PERMISSION_REQUEST = 1;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, PERMISSION_REQUEST);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
    }

    /**
     * Checks five permissions one by one. Each missing one triggers a request for the whole
     * PERMISSIONS_STORAGE array with a code naming that check, so several missing permissions give
     * several identical requests.
     */
    public void verifyAllPermissions()
    {
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_READ);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_WRITE);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_INTERNET);
        }

        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_WAKE_LOCK);
        }
    }

    /**
     * Loads host and backend settings, using -1 and the empty string as not-stored markers: a
     * missing port becomes 2999, a missing address the default from resources, and a missing
     * timeout 2000 ms. A stored port of -1 counts the same as none.
     */
    private void getHostSettings()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        mHostPort = settings.getInt(SETTING_PORT, -1);
        if(mHostPort == -1) {
            mHostPort = DEFAULT_PORT;
        }
        mHostAddr = settings.getString(SETTING_IPADDR, "");
        if(mHostAddr.isEmpty()) {
            mHostAddr = getString(R.string.text_default_ip);
        }
        mConnectTimeout = settings.getInt(SETTING_CONN_TIMEOUT, -1);
        if(mConnectTimeout == -1) {
            mConnectTimeout = DEFAULT_CONN_TIMEOUT;
        }
        mBkUsername = settings.getString(SETTING_BK_USERNAME, "");
        mBkPassword = settings.getString(SETTING_BK_PASSWORD, "");
        mAutoLogin = settings.getBoolean(SETTING_BK_AUTOLOGIN, false);
    }

    /**
     * The stored flag is false when absent. The checkbox shows its inverse, because refreshUI
     * checks it when mAutoUpload is false, so a checked box means no automatic upload.
     */
    private void getAutoUploadSetting()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        mAutoUpload = settings.getBoolean(SETTING_AUTO_UPLOAD, false);   // I N V E R S E!!!
    }

    /**
     * Writes host address, port and connect timeout with a blocking commit. connectToHost calls it
     * only after a connection succeeds, so failed attempts leave the stored values alone.
     */
    private void saveHostSettings()
    {
        SharedPreferences       settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTING_PORT, mHostPort);
        editor.putInt(SETTING_CONN_TIMEOUT, mConnectTimeout);
        editor.putString(SETTING_IPADDR, mHostAddr);
        editor.commit();
    }

    private void saveAutoUploadSetting()
    {
        SharedPreferences       settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTING_AUTO_UPLOAD, mAutoUpload);
        editor.commit();
    }

    /**
     * First refresh after 250 ms, then every 250 ms on the Timer's background thread.
     */
    private void createTxRxTimer()
    {
        mTxRxTimer = new Timer();
        mTxRxTimer.schedule(mTxRxTimerTask, 250, 250);
    }

    /**
     * Remembers the layout's default text colors so onNetworkStatusChange can restore them, and
     * shows the network line as idle until the first connectivity broadcast.
     */
    private void setDefaults()
    {
        mNetworkTextColor = mNetworkStatusText.getCurrentTextColor();
        mBTTextColor = mBTStatusText.getCurrentTextColor();
        mNetworkStatusText.setText(getString(R.string.text_inet_connection) + getString(R.string.text_idle));
    }

    private int getBTState()
    {
        return mBluetoothAdapter.getState();
    }

    private void addDeviceInfo(  BTDevice btDev)
    {
        mBTDevices.add(btDev);
        onListRefresh();
    }

    private void onListRefresh()
    {
        mBTDeviceAdapter.notifyDataSetChanged();
    }

    /**
     * Compares addresses ignoring case, so one device found twice in a scan is listed once; an
     * empty list returns false straight away.
     */
    private boolean deviceAlreadyExists(String strAddress)
    {
        if(mBTDevices.size() > 0) {
            for( int i = 0; i < mBTDevices.size(); i++) {
                if(strAddress.compareToIgnoreCase(mBTDevices.get(i).getAddress()) == 0) {
                    return true;
                }
            }
        }
        dLog("D E V I C E : " + strAddress + " not found!");
        return false;
    }

    /**
     * Runs on the main thread because it changes the list behind the adapter. Devices without a
     * name are skipped, and so are addresses already listed, so the RSSI from the first sighting
     * is kept.
     */
    private void addNewDevice(final BluetoothDevice bd, final int rssi)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                String name = bd.getName();
                if ((name == null) || name.isEmpty()) {
                    eLog("Not adding device with no name!");
                } else {

                    if (!deviceAlreadyExists(bd.getAddress())) {
                        BTDevice newDevice = new BTDevice(bd.getName(), bd.getAddress(), rssi);
                        dLog("New device with ID: " + newDevice.getId() + ".");
                        addDeviceInfo(newDevice);
                    }
                }
            }
        });
    }

    public void onDiscoveryStart()
    {
        threadRefreshUI();
    }

    public void onDiscoveryStop()
    {
        threadRefreshUI();
    }

    public void onBTTurnedOff()
    {
        threadRefreshUI();
    }

    public void onBTTurnedOn()
    {
        threadRefreshUI();
    }

    /**
     * Dispatches adapter broadcasts. A found device is listed only if
     * BTDevice.meetsSensorConditions accepts its name, with RSSI 0 when the broadcast carries
     * none. Discovery and adapter state changes end in a posted refreshUI, so the buttons follow
     * the adapter.
     */
    private void onBluetoothEvent(Intent intent)
    {
        BluetoothDevice newDevice;
        short           rssi = 0;
        String hex;
        int newBTStatus;

        String action = intent.getAction();
        if(action.equals(BluetoothDevice.ACTION_FOUND)) {
            if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) {
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                }
                dLog("Checking device name: " + newDevice.getName());
                if (BTDevice.meetsSensorConditions(newDevice.getName())) {
                    addNewDevice(newDevice, rssi);
                }
            }
        }
        else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            onDiscoveryStart();
            dLog("Bluetooth action = ACTION_DISCOVERY_STARTED");
            dLog("ACTION_DISCOVERY_STARTED !!!");
            threadRefreshUI();
        }
        else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
            onDiscoveryStop();
            dLog("ACTION_DISCOVERY_FINISHED !!!");
            threadRefreshUI();
        }
        else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Integer.MIN_VALUE marks a broadcast with no state; it is logged as an error and then
            // also reaches the default case below.
            newBTStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            if (newBTStatus == Integer.MIN_VALUE) {
                eLog("Bluetooth state change ==> error");
            }
            switch (newBTStatus) {
                case BluetoothAdapter.STATE_CONNECTED:
                    dLog("Bluetooth state = STATE_CONNECTED");
                    break;
                case BluetoothAdapter.STATE_DISCONNECTED:
                    dLog("Bluetooth state = STATE_DISCONNECTED");
                    break;
                case BluetoothAdapter.STATE_ON:
                    onBTTurnedOn();
                    dLog("Bluetooth state = STATE_ON");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    onBTTurnedOff();
                    dLog("Bluetooth state = STATE_OFF");
                    break;
                default:
                    // Pads the unknown state to eight hex digits, e.g. 3 is logged as 00000003.
                    hex = String.format("%08X", newBTStatus);
                    eLog("Unknown new Bluetooth status: " + newBTStatus + " (0x" + hex + ")");
                    break;
            }
            threadRefreshUI();
        }
    }

    private boolean isBLEAvailable()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Recomputes button states and status text from the adapter state, the sensor link and
     * mRouting. BLE missing or the adapter off disables all three buttons and empties the device
     * list. When connected, disconnect and route are enabled, with route labelled terminate while
     * routing. Otherwise connect and search are enabled, and connect also needs a valid selection.
     * Must run on the main thread; background code calls threadRefreshUI instead.
     */
    private void refreshUI()
    {
        boolean connBtnEnable = false;
        boolean searchBtnEnable = false;
        boolean routeBtnEnable = false;
        boolean allOff = false;
        boolean discovering = false;

        String connCtlText = getString(R.string.text_connect);
        String btPrefix = getString(R.string.text_bluetooth);
        String btPostfix = "";
        String searchBtnText = "";
        String routeBtnText = "";

        boolean bleIsNotAvailable = false;

        int btState = getBTState();
        if(!isBLEAvailable()) {
            bleIsNotAvailable = true;
        }
        if(!bleIsNotAvailable) {
            discovering = mBluetoothAdapter.isDiscovering();
        }

        routeBtnText = getString(R.string.text_btn_route);

        if( mDeviceIndex < 0 ) {
            mSelectedDevice.setText("");
        }

        if(bleIsNotAvailable || (btState == BluetoothAdapter.STATE_OFF)) {
            allOff = true;
            // While a route connect is starting, the off or not-available label is not written,
            // and the plain Bluetooth prefix is shown.
            if(!mRouteStarting) {
                allOff = true;
                if (bleIsNotAvailable) {
                    btPrefix = getString(R.string.text_BLE_NA);
                } else {
                    btPostfix = getString(R.string.text_OFF);
                }
            }
        }
        else {
            if(mRouter.isConnected()) {
                btPrefix = getString(R.string.text_sensor_connected);
                connBtnEnable = true;
                connCtlText = getString(R.string.text_disconnect);
                routeBtnEnable = true;
                searchBtnText = getString(R.string.text_search);
                // Every refresh while connected also resets the motion processor's prefilters, so
                // this method is not just a display update.
                mProcessor.resetAllPrefilters();
                if (mRouting) {
                    routeBtnText = getString(R.string.text_terminate);
                }
                else {
                    routeBtnText = getString(R.string.text_btn_route);
                }
            }
            else {
                connBtnEnable = true;
                btPostfix = getString(R.string.text_ON);
                connCtlText = getString(R.string.text_connect);
                if(discovering) {
                    searchBtnText = getString(R.string.text_stop_search);
                    btPrefix = getString(R.string.text_searching);
                }
                else {
                    searchBtnText = getString(R.string.text_search);
                }
                searchBtnEnable = true;
            }
        }

        // Info can be viewed only after the sensor has answered the info query that onConnect
        // queues.
        mViewBtn.setEnabled(mRouter.isConnected() && (mSensorInfo != null));

        if (allOff) {
            mConnectCtlBtn.setEnabled(false);
            mSearchBtn.setEnabled(false);
            mRouteBtn.setEnabled(false);
            mBTDevices.clear();
            mBTDeviceAdapter.notifyDataSetChanged();
        }
        else {
            int szDevices = mBTDevices.size();

            // Connect needs a selection inside the list: with 3 devices, indexes 0 to 2 pass,
            // while -1 (no selection) or a stale 3 fail.
            connBtnEnable &= ((szDevices > 0) && (mDeviceIndex >= 0) && (mDeviceIndex < szDevices));

            mConnectCtlBtn.setEnabled(connBtnEnable);
            mSearchBtn.setEnabled(searchBtnEnable);
            mRouteBtn.setEnabled(routeBtnEnable);
            mRouteBtn.setText(routeBtnText);
        }
        if (discovering) {
            mBTStatusText.setText(getString(R.string.text_searching));
        }
        else {
            mBTStatusText.setText(btPrefix + btPostfix);
        }
        if (!connCtlText.isEmpty()) {
            mConnectCtlBtn.setText(connCtlText);
        }
        if (!searchBtnText.isEmpty()) {
            mSearchBtn.setText(searchBtnText);
        }
        // The checkbox is the inverse of mAutoUpload. If setting it changes the checked state, its
        // listener passes the same value back to onAutoUploadClick, which saves it again.
        mAutoUploadChk.setChecked(!mAutoUpload);
    }

    private void threadRefreshUI()
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshUI();
            }
        });
    }

    /**
     * Handles connectivity broadcasts on the main thread. When connected, it labels the network
     * type, shows the first non-loopback IPv4 address, enables route if the sensor is connected,
     * and posts a login when auto-login is set and both stored credentials exist. When
     * disconnected, it tells the backend under its lock, clears the motion baseline, ends any
     * routing with TERM_NETWORK_LOST and shows the status in red.
     */
    private void onNetworkStatusChange()
    {
        String  strState = getString(R.string.text_inet_connection);;
        String  strIP = getString(R.string.text_local_ip);
        int     networkType;
        int     textColor = mNetworkTextColor;
        NetworkInfo nwInformation   = mConnectivityManager.getActiveNetworkInfo();

        if (nwInformation != null && nwInformation.isConnected()) {

            mInetAvailable = true;
            networkType = nwInformation.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                strState += getString(R.string.text_WIFI);
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                strState += getString(R.string.text_mobile);
            } else {
                strState += getString(R.string.text_available);
            }
            strIP += getIPAddress(true);
            mRouteBtn.setEnabled(nwInformation.isConnected() && mRouter.isConnected());

            // The login is posted, not run inline; it repeats on each broadcast that reports a
            // connection while auto-login is set.
            if(mAutoLogin && !mBkUsername.isEmpty() && !mBkPassword.isEmpty()) {
                mUsername = mBkUsername;
                mPassword = mBkPassword;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doLogin();
                    }
                });
            }
        } else {

            synchronized (mBackend) {
                mBackend.handleNetworkLoss();
                mMotionTimeStarted = false;
            }

            if( mRouting ) {
                terminateRouting(TERM_NETWORK_LOST);
            }
            mRouteBtn.setEnabled(false);
            mInetAvailable = false;
            strState += getString(R.string.text_NA);
            textColor = Color.RED;
        }
        mNetworkStatusText.setTextColor(textColor);
        mNetworkStatusText.setText(strState);
        mLocalIPText.setText(strIP);
    }

    /**
     * Binds views and listeners; the long-press listener returns true, so a long press is not also
     * handled as a click.
     */
    private void assignControls()
    {
        mNetworkStatusText = findTextView(R.id.tv_inet_connection);
        mLocalIPText = findTextView(R.id.tv_local_ip);
        mBTStatusText = findTextView(R.id.tv_bt_status);
        mBTDataBytes = findTextView(R.id.tv_bt_databytes);
        mSelectedDevice = findTextView(R.id.tv_sel_device);

        mViewBtn = findButton(R.id.btn_viewinfo);
        mConnectCtlBtn = findButton(R.id.btn_connect_ctl);

        mConnectCtlBtn.setLongClickable(true);
        mConnectCtlBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleLongConnectClick();
                return true;
            }
        });
        mSearchBtn = findButton(R.id.btn_search);
        mRouteBtn = findButton(R.id.btn_route);
        mAutoUploadChk = findCheckBox(R.id.no_auto_check);
        mDeviceList = findListView(R.id.lv_devices);

        // The checkbox means do not upload, so its state is inverted before it reaches
        // onAutoUploadClick.
        mAutoUploadChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAutoUploadClick(!isChecked);
            }
        });
    }

    /**
     * Saves the new setting right away. Turning upload off while disconnected warns that the next
     * connection won't go online. Turning it on while connected but not routing warns that a
     * reconnect is needed, because the online command is sent only from onSensorConfig after a
     * connect.
     */
    void onAutoUploadClick(boolean autoUpload)
    {
        dLog("Auto upload change: status = " + (autoUpload ? "" : "don't") + " upload automatically.");
        mAutoUpload = autoUpload;
        saveAutoUploadSetting();
        if(!mRouter.isConnected() && !mAutoUpload) {
            shortToast("Next connection will not automatically upload");
        }
        if(mRouter.isConnected() && mAutoUpload && !mRouting) {
            longToast("Re-connection to sensor needed.");
        }
    }

    /**
     * Clears the session byte counters and empties both ring buffers, discarding any queued but
     * unsent bytes, pending sensor commands included.
     */
    void resetAll()
    {
        mBytesToHost = 0;
        mBytesFromHost = 0;
        mSensorSideBuffer.reset();
        mHostSideBuffer.reset();
    }

    /**
     * Queues the DFU command for the writer thread and drops the sensor link 200 ms later, which
     * gives mSensorSender time to send the command first. The disconnect is posted even if the
     * sensor is no longer connected.
     */
    private void doDFU()
    {
        if(mRouter.isConnected()) {
            byte cmd[] = HostInterpreter.getDFUCommand();
            mHostSideBuffer.write(cmd);
            shortToast("DFU sent...");
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRouter.disconnect();
            }
        }, 200);
    }

    /**
     * Counts quick taps on the selected row. Trace: taps at 0, 400, 900, 1500 and 2300 ms give
     * counts 1 to 5 and send DFU on the fifth. If the fourth tap came at 2000 ms instead (a 1100
     * ms gap), the count drops to 0 and the next tap starts again at 1. A tap on another row
     * restarts the count at 1.
     */
    private void processDFUTap(int position)
    {
        long curMillis;
        long interval;

        eLog("processDFUTap: count = " + mDFUTapCount + ", index = " + mDeviceIndex + ", position = " + position + ".");
        if(mRouter.isConnected()) {
            curMillis = System.currentTimeMillis();
            if( (mLastDFUTapTime < 0) || (position != mDeviceIndex)) {
                mLastDFUTapTime = curMillis;
                mDFUTapCount = 1;
                eLog("processDFUTap: 1");
            }
            else {
                interval = curMillis - mLastDFUTapTime;
                eLog("processDFUTap: since last = " + interval + " millis.");
                if( interval <= DFU_TAP_INTERVAL ) {
                    mLastDFUTapTime = curMillis;
                    mDFUTapCount++;
                    eLog("processDFUTap: increment => " + mDFUTapCount);
                }
                else {
                    dfuTapReset();
                    eLog("processDFUTap: 3 (reset)");
                }
            }

            // Equality, not >=, so a sixth quick tap does not resend DFU; the count keeps growing
            // until a slow tap or a tap on another row restarts it.
            if(DFU_TRIGGER_LEVEL == mDFUTapCount) {
                eLog("processDFUTap: 4");
                doDFU();
            }
        }
        else {
            eLog("processDFUTap: not connected.");
            dfuTapReset();
        }
    }

    /**
     * Typed findViewById shortcuts; the generic return type is inferred from each helper's
     * declared type.
     */
    private Button findButton( int id )
    {
        return findViewById(id);
    }

    private TextView findTextView( int id )
    {
        return findViewById(id);
    }

    private EditText findEditTextView( int id )
    {
        return findViewById(id);
    }

    private CheckBox findCheckBox( int id )
    {
        return findViewById(id);
    }

    private ListView findListView(int id)
    {
        return findViewById(id);
    }

    /**
     * Begins a routing session on the connect worker thread that calls it. It clears counters and
     * buffers, and sets mRouting before creating the threads so their loops run. The
     * sensor-to-host thread gets priority 7, above Java's default of 5, favouring the outgoing
     * sensor stream over the host reader.
     */
    private void start()
    {
        resetAll();

        // Zeroes the router's counters that mTxRxUpdate displays.
        mRouter.resetTxRx();
        mRouting = true;
        dLog("** Begin local routers.\n");
        mSensorToHostThread = new Thread(sensorToHostRouter);
        mHostToSensorThread = new Thread(hostToSensorRouter);
        int currentPriority = mSensorToHostThread.getPriority();
        int newPriority = 7;

        eLog("Setting sensor to host priority from " + currentPriority + " to " + newPriority + ".");
        mSensorToHostThread.setPriority(newPriority);
        mSensorToHostThread.start();
        mHostToSensorThread.start();
        dLog("Local routers have been set up.");
        threadRefreshUI();
    }

    /**
     * Wakes the sensor-to-host thread with a dummy byte and waits for it to exit. mRouting must
     * already be false, as stop makes it, or the thread would forward the byte and keep running.
     * If no session thread exists, the join fails and the exception is only logged.
     */
    private void terminateSensorReader()
    {
        mSensorSideBuffer.write(new byte[]{0});
        long execTime = System.currentTimeMillis();
        try {
            mSensorToHostThread.join();
            execTime = System.currentTimeMillis() - execTime;
            eLog("S T O P : sensor READER joined OK in about " + execTime + " millis.");
        }
        catch(Exception x) {
            execTime = System.currentTimeMillis() - execTime;
            eLog("S T O P : sensor READER error " + x.getMessage() + " in about " + execTime + " millis.");
        }
        mSensorToHostThread = null;
    }

    /**
     * Ends the long-lived writer thread: clears its flag, wakes it with a dummy byte and joins it.
     * It is called only from stop(true), which onDestroy uses; after it returns, commands queued
     * in mHostSideBuffer are no longer sent.
     */
    private void terminateSensorWriter()
    {
        mSendingToSensor = false;
        mHostSideBuffer.write(new byte[] {0});  // Kick it to make use of the flag ...
        long execTime = System.currentTimeMillis();
        try {
            mSensorWriterThread.join();
            execTime = System.currentTimeMillis() - execTime;
            eLog("S T O P : sensor WRITER joined OK in about " + execTime + " millis.");
        }
        catch(Exception x) {
            execTime = System.currentTimeMillis() - execTime;
            eLog("S T O P : sensor WRITER error " + x.getMessage() + " in about " + execTime + " millis.");
        }
        mSensorWriterThread = null;
    }

    /**
     * Waits for the host-to-sensor thread, which exits within about one 200 ms read timeout, or at
     * once if its read failed on the closed socket.
     */
    private void waitForHostSideReader()
    {
        long execTime = System.currentTimeMillis();

        try {
            mHostToSensorThread.join();
            execTime = System.currentTimeMillis() - execTime;
            eLog("S T O P : host side joined OK in about " + execTime + " millis.");
        }
        catch(Exception x) {
            execTime = System.currentTimeMillis() - execTime;
            eLog("S T O P : host side error " + x.getMessage() + " in about " + execTime + " millis.");
        }
        mHostToSensorThread = null;
    }

    /**
     * Shuts a routing session down in a set order. mRouting goes false first so both loops stop
     * forwarding, the sensor reader is woken and joined, the socket is closed so the host reader's
     * read ends, and only then is that reader joined and the buffers emptied. Pass true only when
     * the writer thread should end too; terminateRouting passes false so sensor commands keep
     * flowing after routing.
     */
    private void stop(boolean sensorStop)
    {
        mRouting = false;
        terminateSensorReader();
        if(sensorStop) {
            terminateSensorWriter();
        }
        else {
            eLog("STOP called without terminating sensor writing.");
        }
        // Closing before the join matters: a reader waiting in read returns at once instead of
        // sitting out the timeout.
        closeSocket();
        mHostSock = null;
        theStreamFromHost = null;
        theStreamToHost = null;
        mSensorInterpreter.reset();
        mHostInterpreter.reset();
        waitForHostSideReader();
        resetAll();
    }

    private void appError(String eMsg)
    {
        mRouteErrorMsg = eMsg;
    }

    /**
     * Closes the input stream and then the socket, ignoring errors; does nothing when no socket
     * exists.
     */
    private void closeSocket()
    {
        if(mHostSock != null) {
            try {
                theStreamFromHost.close();
            } catch (Exception x) {
                // Ignore
            }

            try {
                mHostSock.close();
            }
            catch (Exception x) {
                // Ignore
            }
        }
    }

    /**
     * Runs on the background thread started by beginRoute, because Android rejects network I/O on
     * the main thread. It connects with the given timeout, sets a 200 ms read timeout and
     * keep-alive, asks for larger socket buffers and opens both streams; each fatal step runs only
     * while rc is still true. On success the values become the saved host settings and start
     * launches the router threads. Every outcome clears mRouteStarting, and a false return leaves
     * the reason in mRouteErrorMsg.
     */
    private boolean connectToHost(final String hostAddr, final int hostPort, final int connectTimeout)
    {
        boolean     rc;
        int         szTxBuffer = 0;
        int         szRxBuffer = 0;
        String      strMsg;

        rc = true;

        dLog("C O N N E C T : " + hostAddr + ":" + hostPort);
        mRouteErrorMsg = "N/A";
        threadRefreshUI();
        try {
            // An unconnected socket is created first so connect can use the user's timeout.
            mHostSock = new Socket();
            mHostSock.connect(new InetSocketAddress(hostAddr, hostPort), connectTimeout);
        }
        catch (UnknownHostException x) {
            eLog("C O N N E C T : socket create error " + x.getMessage());
            appError("C O N N E C T : socket create error:\nUnknown host");
            closeSocket();
            mRouteStarting = false;
            rc = false;
        }
        catch(IOException x) {
            strMsg = "C O N N E C T : socket create/connect I/O error " + x.getMessage();
            eLog(strMsg);
            appError(strMsg);
            closeSocket();
            mRouteStarting = false;
            rc = false;
        }

        if( rc ) {
            try {
                // The 200 ms read timeout is what lets hostToSensorRouter notice mRouting going
                // false while the host is silent.
                mHostSock.setSoTimeout(mSocketTimeout);
                mHostSock.setKeepAlive(true);
            }
            catch (Exception x) {
                eLog("C O N N E C T : socket keep alive error " + x.getMessage());
                appError("Socket keep alive error!");
                mRouteStarting = false;
                rc = false;
            }
        }
        if( rc ) {
            try {
                szTxBuffer = mHostSock.getSendBufferSize();
                eLog("CONNECT: original TX buffer size is " + szTxBuffer + " bytes.");
                // Zeroing the logged value makes the send-buffer check below always true, so 256
                // KiB is requested whatever size the socket reported.
                szTxBuffer = 0;
            }
            catch (Exception x) {
                eLog("CONNECT: error when reading original TX buffer size: " + x.getMessage());
            }
        }
        if( rc ) {
            try {
                szRxBuffer = mHostSock.getReceiveBufferSize();
                eLog("CONNECT: original RX buffer size is " + szRxBuffer + " bytes.");
            }
            catch (Exception x) {
                eLog("CONNECT: error when reading original RX buffer size: " + x.getMessage());
                // On failure the size counts as 0, so the 1 MiB receive buffer is still requested.
                szRxBuffer = 0;
            }
        }
        if( rc ) {
            if (szTxBuffer < OUTPUT_TX_BUFFER_SIZE) {
                try {
                    mHostSock.setSendBufferSize(OUTPUT_TX_BUFFER_SIZE);
                } catch (Exception x) {
                    wLog("WARNING: socket send buffer size setting failed.");
                }
            }
        }
        if( rc ) {
            if (szRxBuffer < OUTPUT_RX_BUFFER_SIZE) {
                try {
                    mHostSock.setReceiveBufferSize(OUTPUT_RX_BUFFER_SIZE);
                } catch (Exception x) {
                    wLog("WARNING: socket receive buffer size setting failed.");
                }
            }
        }

        if( rc ) {
            try {
                theStreamFromHost = new DataInputStream(mHostSock.getInputStream());
            }
            catch(Exception x) {
                eLog("C O N N E C T : INPUT STREAM ERROR" + x.getMessage());
                appError("Socket input stream error!");
                closeSocket();
                mRouteStarting = false;
                rc = false;
            }
        }
        if( rc ) {
            try {
                theStreamToHost = new DataOutputStream(mHostSock.getOutputStream());
            }
            catch(Exception x) {
                eLog("C O N N E C T : OUTPUT STREAM ERROR" + x.getMessage());
                appError("Socket output stream error!");
                closeSocket();
                mRouteStarting = false;
                rc = false;
            }
        }
        // Reached only if every fatal step succeeded, so the dialog's values are kept for next
        // time only when they worked.
        if( rc ) {
            mHostAddr = hostAddr;
            mHostPort = hostPort;
            mConnectTimeout = connectTimeout;
            saveHostSettings();
            start();
            dLog("C O N N E C T : OK.");
            mRouteStarting = false;
        }
        return rc;
    }

    /**
     * Queues the info and config query commands built by the sensor interpreter for the writer
     * thread; nothing is queued when the sensor is not connected.
     */
    private void sendInfoConfigReq()
    {
        byte[] cmd;

        if( mRouter.isConnected() ) {
            cmd = mSensorInterpreter.getQueryCommand(SensorInterpreter.BRIRERA_MSG_INFO);
            mHostSideBuffer.write(cmd, cmd.length);
            cmd = mSensorInterpreter.getQueryCommand(SensorInterpreter.BRIRERA_MSG_CFG);
            mHostSideBuffer.write(cmd, cmd.length);
        }
    }

    /**
     * Waits until the wall clock is at most 10 ms past a whole second, then queues clk with the
     * epoch time in whole seconds. Trace: at 12345678 ms the loop keeps polling because 678 > 10;
     * at 12346004 ms it stops and sends clk 12346. It runs on the main thread from onConnect, and
     * the wait can last up to about a second.
     */
    private void applyTime()
    {
        long tt = System.currentTimeMillis();
        // Spin until just past a full second boundary.
        while((tt % 1000) > 10) {
            tt = System.currentTimeMillis();
        }
        int seconds = (int)(tt / 1000L);
        String timeCmd = "clk " + seconds;
        eLog("Time command = \"" + timeCmd + "\".");
        byte[] cmd = (timeCmd + "\n").getBytes();
        eLog("Time to set: " + Helpers.timeFromSeconds(seconds));
        mHostSideBuffer.write(cmd, cmd.length);
    }

    /**
     * Called from onResume. Clearing mMotionTimeStarted makes the first tick only record a
     * baseline motion count. timedUploadCheck then runs every 1000 ms until onPause stops the
     * timer.
     */
    private void configUploadTimer()
    {
        dbg("= Create upload timer =");
        mMotionTimeStarted = false;
        // A stopped Timer, and a TimerTask once scheduled, can't be scheduled again: make new ones.
        mUploadTimer = new UploadTimer();
        mUploadTimerTask = new TimerTask() {
            @Override
            public void run() {
                timedUploadCheck();
            }
        };
        mUploadTimer.start(mUploadTimerTask, UPLOAD_CHECK_PERIOD, UPLOAD_CHECK_PERIOD);
    }

    /**
     * Queues the newline-terminated text command online on; goOffline below queues online off the
     * same way, for the writer thread to send.
     */
    private void goOnline()
    {
        eLog("GO ONLINE");
        byte cmd[] = "online on\n".getBytes();
        mHostSideBuffer.write(cmd, cmd.length);
    }

    private void goOffline()
    {
        byte cmd[] = "online off\n".getBytes();
        mHostSideBuffer.write(cmd, cmd.length);
    }

    private void dfuTapReset()
    {
        mDFUTapCount = 0;
        mLastDFUTapTime = -1;
    }

    /**
     * Opens the UDP data logger only when UDP logging is on and the target has a valid IP and a
     * port from 1024 to 65535; any earlier logger is closed first.
     */
    private void createLogger()
    {
        if(doUDPLogging) {
            if (Helpers.validIP(mDataLoggerAddress) && (mDataLoggerPort >= 1024) && (mDataLoggerPort < 65536)) {
                closeDataLogger();
                mBinaryLogger = new UDPDataLogger();
                mBinaryLogger.open(mDataLoggerAddress, mDataLoggerPort);
            }
        }
    }

    /**
     * Applies the same checks to mDebugAddress and mDebugPort, so with the port at -1 nothing
     * opens; a logger that does open is enabled for all message kinds.
     */
    private void createDebugger()
    {
        if(doUDPLogging) {
            if (Helpers.validIP(mDebugAddress) && (mDebugPort >= 1024) && (mDebugPort < 65536)) {
                closeDebugLogger();
                mDebugLogger = new UDPDebug();
                mDebugLogger.open(mDataLoggerAddress, mDataLoggerPort);
                mDebugLogger.enableAll();
            }
        }
    }

    /**
     * The close helpers do nothing unless UDP logging is on and the logger exists; the logger
     * objects stay referenced after closing.
     */
    private void closeDataLogger()
    {
        if(doUDPLogging && (mBinaryLogger != null)) {
            mBinaryLogger.close(true);
        }
    }

    private void closeDebugLogger()
    {
        if(doUDPLogging && (mDebugLogger != null)) {
            mDebugLogger.close(true);
        }
    }

    /**
     * Called when the sensor link comes up. After 200 ms on the main thread it sets the sensor
     * clock, arms the go-online step from the auto-upload setting and queues the info and config
     * queries, so the clock command is queued ahead of the queries.
     */
    @Override
    public void onConnect()
    {
        mProcessor.reset();
        dbg("::onConnect");

        createLogger();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyTime();
                mOnlineOnConfig = mAutoUpload;
                sendInfoConfigReq();
                refreshUI();
            }
        }, 200);
    }

    /**
     * Ends any routing with TERM_DISCONNECT, which shows no toast, and forgets sensor info and
     * config. Under the backend lock it then reports the loss, restarts the motion baseline and
     * uploads stored files if canUploadFiles allows.
     */
    @Override
    public void onDisconnect()
    {
        mOnlineOnConfig = false;
        closeDataLogger();
        dbg("::onDisconnect");
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                mUploadCheckCount = 0;
                eLog("* STOP TIMER 2 *");
                terminateRouting(TERM_DISCONNECT);
                // Dropping info disables the View button until the next connection answers the
                // info query.
                mSensorInfo = null;
                mSensorConfig = null;
                synchronized (mBackend) {
                    mBackend.handleNetworkLoss();
                    mMotionTimeStarted = false;     // Restart motion upload system
                    if(canUploadFiles()) {
                        mBackend.uploadLocalFiles();
                    }
                }
                refreshUI();
            }
        });
    }

    /**
     * True only when the backend has files, no upload is running and the network was connected at
     * the last check.
     */
    private boolean canUploadFiles()
    {
        return mBackend.hasUploadableFiles() && !mBackend.isUploading() && mInetAvailable;
    }

    /**
     * Sensor bytes are handled on the main thread, and null or empty payloads are ignored. While
     * routing they are queued for sensorToHostRouter, which feeds the interpreter after sending
     * them; otherwise they go straight to the interpreter, so bytes reach the interpreter on
     * either path.
     */
    @Override
    public void onDataReceived(final byte[] data)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(data != null && (data.length > 0)) {
                    if (mRouting) {
                        mSensorSideBuffer.write(data);
                    } else {
                        mSensorInterpreter.consume(data);
                    }
                    logData(data);  // D E B U G    O N L Y
                }
            }
        });
    }

    @Override
    public void interpret(byte[] data)
    {
        // NOT USED
    }

    /**
     * Gives callers the activity itself as their Context.
     */
    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * Reads and clears mBreakError, then toasts a message for failure reasons. User termination
     * and sensor disconnect show nothing, and an unlisted code leaves the message empty.
     */
    private void showTerminationReason()
    {
        int     reason = mBreakError;
        String  strMsg = "";

        mBreakError = TERM_NONE;
        switch (reason) {
            case TERMINATED_BY_USER:        // No action
                break;
            case TERM_WRITE_TO_HOST_FAILED:
                strMsg = "Terminate routing: write to host failed.";
                break;
            case TERM_READ_FROM_HOST_FAILED:
                strMsg = "Terminate routing: host lost.";
                break;
            case TERM_DISCONNECT:           // No action
                break;
            case TERM_NETWORK_LOST:
                strMsg = "Terminate routing: network lost";
                break;
            case TERM_RING_BUFFER_FAILED:
                strMsg = "Terminate routing: borken connection";
                break;
            case TERM_WRITE_TO_SENSOR_FAILED:
                strMsg = "Terminate routing: write to sensor failed.";
                break;
        }
        if (!strMsg.isEmpty()) {
            threadPostShortMsg(strMsg);
        }
    }

    /**
     * Callable from any thread: the shutdown is posted to the main looper, so a router thread that
     * ends routing never joins itself inside stop. The mRouting check makes repeat requests
     * harmless; if both router threads fail, the second posted request finds routing already off.
     * stop(false) keeps the writer thread alive.
     */
    private void terminateRouting(final int reason)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if( mRouting ) {
                    stop(false);
                    mBreakError = reason;
                    showTerminationReason();
                    threadRefreshUI();
                }
            }
        });
    }

    /**
     * Sleeps and swallows InterruptedException, so an interrupt just ends the sleep early.
     */
    private void tryMsSleep(long millis)
    {
        try {
            Thread.sleep(millis);
        }
        catch(Exception x) {
            // ignore ...
        }
    }

    /**
     * Sends data to the sensor in 20-byte writes, and a non-positive length means the whole array.
     * Trace: 45 bytes gives n = 2 full chunks (0-19 and 20-39) and rem = 5 (40-44). The first
     * failed write logs its byte range, and the rest of the data is dropped.
     */
    private void writeToSensor(byte[] data, int actualLength)
    {
        byte[] out;
        int ptr;
        int n;
        int rem;

        if( ((data != null) && (actualLength > 0)) || (data.length > 0) ) {
            if( actualLength <= 0 ) {
                actualLength = data.length;
            }
            n = actualLength / TX_CHUNK_SIZE;
            rem = actualLength % TX_CHUNK_SIZE;
            ptr = 0;
            for(int i = 0; i < n; i++ ) {
                out = Arrays.copyOfRange(data, ptr, ptr + TX_CHUNK_SIZE);
                if(!mRouter.writeRXCharacteristic(out)) {
                    eLog("T X   F A I L U R E   1 : " + ptr + " ...... " + (ptr + TX_CHUNK_SIZE - 1) + " / " + actualLength);
                    return;
                }
                ptr += TX_CHUNK_SIZE;
            }
            if( rem > 0 ) {
                out = Arrays.copyOfRange(data, ptr, ptr + rem);
                if(!mRouter.writeRXCharacteristic(out)) {   // FAILED!!!
                    eLog("T X   F A I L U R E   2 : " + ptr + " ...... " + (ptr + rem - 1) + " / " + actualLength);
                    return;
                }
            }
        }
        else {
            eLog("T X   G E N E R A L   F A I L U R E !");
        }
    }

    /**
     * Toasts must be shown on the main thread; threadPostShortMsg and threadPostLongMsg post
     * through mHandler for callers on other threads.
     */
    private void toast(String msg, int length)
    {
        Toast.makeText(this, msg, length).show();
    }

    private void shortToast(String msg)
    {
        toast(msg, Toast.LENGTH_SHORT);
    }

    private void threadPostShortMsg(final String msg)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                shortToast(msg);
            }
        });
    }

    private void threadPostLongMsg(final String msg)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                longToast(msg);
            }
        });
    }
    private void longToast(String msg)
    {
        toast(msg, Toast.LENGTH_LONG);
    }

    /**
     * Pairs with onPause: receivers registered here are unregistered there, and a new upload timer
     * is made here because onPause stopped the old one.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        createDebugger();

        dbg("= start =");
        registerReceiver(mInetStatusChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mBTStatusChangeReceiver, mBTIntentFilter);
        mRouter.onResume();
        configUploadTimer();
    }

    @Override
    public void onStop()
    {
        dLog(" STOP ");
        super.onStop();
    }

    /**
     * Undoes onResume, closes the UDP loggers and, under the same lock the upload timer uses,
     * reports a network loss to the backend.
     */
    @Override
    public void onPause()
    {
        dbg("= onPause =");
        closeDebugLogger();
        closeDataLogger();
        mUploadTimer.stop();
        unregisterReceiver(mInetStatusChangeReceiver);
        unregisterReceiver(mBTStatusChangeReceiver);
        mRouter.onPause();
        synchronized (mBackend) {
            mBackend.handleNetworkLoss();
        }
        super.onPause();
    }

    /**
     * Click handler that receives the clicked view and dispatches on its id; an id not listed here
     * shows a toast with its number.
     */
    public void mainButtonHandler(View view)
    {
        int btnId = view.getId();

        dbg("mainButtonHandler: " + btnId);
        switch (btnId) {
            case R.id.btn_viewinfo:        handleInfoView();               break;
            case R.id.btn_route:           eLog("* HANDLE ROUTE *"); handleRoute();                  break;
            case R.id.btn_login:           handleLogin();                  break;
            case R.id.btn_connect_ctl:     handleSensorConnection();       break;
            case R.id.btn_search:          handleSearchClick();            break;
            default:
                String strMsg = "Button: " + btnId;
                shortToast(strMsg);
                break;
        }
    }

    /**
     * Shows the sensor's info text in a dialog; the detailed fields and a fixed app version string
     * go only to the UDP debug log. Without info, it only logs a warning there when UDP logging is
     * enabled.
     */
    private void handleInfoView()
    {
        if( mSensorInfo == null ) {
            if(doUDPLogging && (mDebugLogger != null)) {
                mDebugLogger.warning("Handling info, but none present.");
            }
        }
        else {
            String line = mSensorInfo.getInfo();
            dbg("= Sensor info =");
            dbg("Version: " + mSensorInfo.getVersion() );
            dbg("HW Version: " + mSensorInfo.getHwVersion() );
            dbg("MAC: " + mSensorInfo.getMAC() );
            dbg("Mem: " + mSensorInfo.getMemUsage() + " / " + mSensorInfo.getMemCapacity() );
            dbg("Batt: " + mSensorInfo.getBattLevel() );
            dbg("Voltage: " + Helpers.twoDecimalString(mSensorInfo.getBattVoltage()) );
            dbg("Time: " + mSensorInfo.getTime() );
            int versionCode = 107;
            String versionName = "1.0.7";
            dbg("App version: " + versionName + " " + String.valueOf(versionCode));
            AlertDialog.Builder bld = new AlertDialog.Builder(this).setTitle("Sensor info")
                    .setMessage(line)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            bld.show();
        }
    }

    /**
     * Returns the last routing error once and resets it to N/A, so it is not shown again.
     */
    private String getRouterErrorMsg()
    {
        String  msg = mRouteErrorMsg;

        mRouteErrorMsg = "N/A";
        return msg;
    }

    /**
     * Connects on a new thread with the dialog values; on failure the long toast and UI refresh
     * are posted to the main thread. mRouteStarting is set here and cleared inside connectToHost.
     */
    private void beginRoute()
    {
        new Thread(new Runnable(){
            @Override
            public void run() {
                mRouteStarting = true;
                if(!connectToHost(mUsedHostAddress, mUsedHostPort, mUsedConnectionTimeout)) {
                    threadPostLongMsg("Route error (check address)");
                    threadRefreshUI();
                }
            }
        }).start();
    }

    /**
     * Starts a token request with the current credentials; results come back through the
     * LoginListener callbacks below. A false return, or an InvalidParameterException from
     * getToken, is shown at once as a toast, so this must run on the main thread.
     */
    private void doLogin()
    {
        try {
            if(!mTokenGetter.getToken(mUsername, mPassword)) {
                shortToast("Login start failed.");
            }
        }
        catch(InvalidParameterException x) {
            shortToast("Login error: " + x.getMessage());
        }

    }

    /**
     * Pre-fills the login dialog from the stored credentials when present, otherwise from the last
     * values used. Login keeps the entered values, lets saveUser decide what to store and starts
     * the login; Cancel does nothing. The show-characters box switches the password field between
     * plain and masked text.
     */
    private void handleLogin()
    {
        dbg("Start login");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View dlgLayout = getLayoutInflater().inflate(R.layout.login, null);
        final EditText userEdit = dlgLayout.findViewById(R.id.edit_username);
        final EditText pwdEdit = dlgLayout.findViewById(R.id.edit_password);
        CheckBox showCharChk = dlgLayout.findViewById(R.id.cb_showchar_chk);
        final CheckBox autlogChk = dlgLayout.findViewById(R.id.cb_autologin);

        if(!mBkUsername.isEmpty()) {
            mUsername = mBkUsername;
        }
        userEdit.setText(mUsername);

        if(!mBkPassword.isEmpty()) {
            mPassword = mBkPassword;
        }
        pwdEdit.setText(mPassword);
        autlogChk.setChecked(mAutoLogin);

        alert.setTitle("Login");
        alert.setView(dlgLayout);
        showCharChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    pwdEdit.setTransformationMethod(null);
                }
                else {
                    pwdEdit.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });
        alert.setPositiveButton("Login", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                mUsername = userEdit.getText().toString();
                mPassword = pwdEdit.getText().toString();
                mAutoLogin = autlogChk.isChecked();
                saveUser(mUsername, mPassword, mAutoLogin);
                doLogin();
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                ;
            }
        });
        alert.show();
    }

    /**
     * Stores credentials only when auto-login is chosen and both fields are non-empty; otherwise
     * it writes auto-login off and leaves earlier stored credentials in place. mAutoLogin follows
     * the box either way, so a ticked box with an empty field leaves mAutoLogin true but the
     * stored flag false.
     */
    private void saveUser(String user, String pwd, boolean auto)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(auto && !user.isEmpty() && !pwd.isEmpty()) {
            mBkUsername = user;
            mBkPassword = pwd;
            editor.putString(SETTING_BK_USERNAME, mBkUsername);
            editor.putString(SETTING_BK_PASSWORD, mBkPassword);
            editor.putBoolean(SETTING_BK_AUTOLOGIN, true);
        }
        else {
            editor.putBoolean(SETTING_BK_AUTOLOGIN, false);
        }
        mAutoLogin = auto;
        editor.commit();
    }

    /**
     * Toggles routing: while routing, it asks terminateRouting to stop. Otherwise it opens a
     * dialog pre-filled with the saved host, port and timeout. A port or timeout that does not
     * parse as an integer shows a toast and starts nothing; parsed values go into the mUsed*
     * fields, and beginRoute takes over.
     */
    private void handleRoute()
    {
        dbg("handleRoute");
        if(mRouting) {
            eLog("* HANDLE ROUTE: TERMINATE *");
            dbg("Terminate routing");
            terminateRouting(TERMINATED_BY_USER);
        }
        else {
            dbg("Start routing");

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            View dlgLayout = getLayoutInflater().inflate(R.layout.addr_dialog, null);
            // E d i t    T e x t
            final EditText ipEdit = dlgLayout.findViewById(R.id.edit_ip_addr);
            final EditText portEdit = dlgLayout.findViewById(R.id.edit_host_port);
            final EditText tmoEdit = dlgLayout.findViewById(R.id.edit_conn_tmo);

            ipEdit.setText(mHostAddr);
            portEdit.setText(Integer.toString(mHostPort));
            tmoEdit.setText(Integer.toString(mConnectTimeout));
            ipEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            portEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            tmoEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            alert.setTitle("Enter host address and port");
            alert.setView(dlgLayout);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    mUsedHostAddress        = ipEdit.getText().toString();
                    try {
                        mUsedHostPort           = Integer.parseInt(portEdit.getText().toString());
                        mUsedConnectionTimeout  = Integer.parseInt(tmoEdit.getText().toString());
                    }
                    catch (NumberFormatException x) {
                        longToast("Route error (check address)");
                        return;
                    }
                    beginRoute();
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });
            alert.show();
        }
    }

    /**
     * Empties the device list and redraws it; bleScanControl calls it before each new scan.
     */
    private void clearAll()
    {
        mBTDevices.clear();
        onListRefresh();
    }

    /**
     * Toggles the scan and redraws the buttons at once; later changes arrive through the discovery
     * broadcasts.
     */
    private void handleSearchClick()
    {
        dbg("handleSearchClick");
        bleScanControl();
        refreshUI();
    }

    private String yesNo( boolean yes )
    {
        return yes ? "YES" : "NO";
    }

    /*
        Toggles discovery: stops a running scan, otherwise starts a new one.
        Returns true only when a new scan was started successfully.
     */
    public boolean bleScanControl()
    {
        boolean            rc = true;

        if(!mBluetoothAdapter.isDiscovering()) {
            // Clears the old results before starting, so the list shows only devices found by this
            // scan.
            clearAll();
            if(mBluetoothAdapter.startDiscovery()) {
                dLog("S C A N   S T A R T   O K");
                mSelectedDevice.setText("");
            }
            else {
                rc = false;
                dLog("S C A N   S T A R T: failure");
                shortToast("Scan start error!");
            }
        }
        else {
            mBluetoothAdapter.cancelDiscovery();
            rc = false;
        }
        return rc;
    }

    /**
     * Stops discovery only if it is running and confirms with a toast; the discovery-finished
     * broadcast then refreshes the UI.
     */
    public void cancelScan()
    {
        if(mBluetoothAdapter.isDiscovering()) {
            dLog("C A N C E L   S C A N");
            mBluetoothAdapter.cancelDiscovery();
            shortToast("Scan canceled.");
        }
    }

    /**
     * Toggles the sensor link. Disconnecting also asks routing to end with TERMINATED_BY_USER,
     * which shows no toast, and clears the selection. Connecting uses the selected row's address,
     * and with no valid selection it prompts only if the list has devices.
     */
    private void handleSensorConnection()
    {
        dbg("handleSensorConnection");
        boolean ok;
        String strAddress;
        BTDevice device;

        if(mRouter.isConnected()) {
            mRouter.disconnect();
            terminateRouting(TERMINATED_BY_USER);
            mDeviceIndex = -1;
        }
        else {
            if((mDeviceIndex >= 0) && (mDeviceIndex < mBTDevices.size())) {
                device = mBTDevices.get(mDeviceIndex);
                strAddress = device.getAddress();
                ok = mRouter.connect(strAddress);
                if(!ok) {
                    shortToast("Connect failure");
                }
            }
            else {
                if(mBTDevices.size() > 0) {
                    shortToast("Select a device first...");
                }
            }
        }
        refreshUI();
    }

    /**
     * Walks all interfaces and returns the first non-loopback address of the requested family,
     * judged by whether its text contains a colon. IPv6 results lose the %zone suffix and are
     * uppercased, e.g. fe80::1%wlan0 becomes FE80::1. Returns an empty string when none is found
     * or the walk throws.
     */
    private String getIPAddress(boolean useIPv4)
    {
        String  returnAddr = "";
        String  hostAddress = "";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nwIf : interfaces) {
                List<InetAddress> addresses = Collections.list(nwIf.getInetAddresses());
                for (InetAddress address : addresses) {
                    if (!address.isLoopbackAddress()) {
                        hostAddress = address.getHostAddress();
                        boolean isIPv4 = (hostAddress.indexOf(':') < 0);
                        if (useIPv4) {
                            if (isIPv4) {
                                return hostAddress;
                            }
                        }
                        else {
                            if (!isIPv4) {
                                int delim = hostAddress.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? hostAddress.toUpperCase() : hostAddress.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch(Exception x) {
            // Ignore
        }
        return returnAddr;
    }

    /**
     * Keeps the info for the View button and sets the interpreter's new-motion-version flag when
     * the hardware version is above 1.
     */
    @Override
    public void onSensorInfo(final SensorInfo info )
    {
        mSensorInfo = info;
        dLog("* onSensorInfo, HW version = " + info.getHwVersion() + " *");
        mSensorInterpreter.setNewMotionVersion(info.getHwVersion() > 1);
        threadRefreshUI();
        mSensorInfo.debugDump();
    }

    @Override
    public void onMotionReport(final MotionReport mr )
    {
        // N O T    I M P L E M E N T E D    A N Y M O R E .
    }

    /**
     * Passes the config's three scale values to the motion processor. Then, if onConnect armed it,
     * sends the online command once.
     */
    @Override
    public void onSensorConfig(final SensorConfig config )
    {
        dLog("* onSensorConfig *");
        mSensorConfig = config;
        mSensorConfig.debugDump();
        mProcessor.updateScalings(config.mAScale, config.mGScale, config.mMScale);
        threadRefreshUI();
        if(mOnlineOnConfig) {
            eLog("GO ONLINE at \"::onSensorConfig\".");
            goOnline();
        }
        mOnlineOnConfig = false;    // I G N O R E    E X T R A    C O N F I G      S E N T
    }

    /**
     * Each detected motion raises the processor's count, which timedUploadCheck watches.
     */
    @Override
    public void onDetectedMotion( DetectedMotion dm )
    {
        dLog( "MOTION IN." );
        mProcessor.add(dm);
    }

    @Override
    public void onOneShotRawData( OneShotRawData oneShot )
    {
        // N O T    I M P L E M E N T E D    A N Y M O R E .
    }

    @Override
    public void onTextData( TextBasedData text )
    {
        // N O T    I M P L E M E N T E D    A N Y M O R E .
    }

    /**
     * Runs on the upload timer every 1000 ms under the backend lock, and the first tick after a
     * reset only records the motion count. Later ticks zero the idle counter when the count
     * changed, when there is no internet, or when there is neither motion nor files to upload (&&
     * binds tighter than ||). Otherwise the counter grows, and at 10 it reports a network loss to
     * the backend and uploads stored files if possible. Example: a count held at 7 for ten ticks
     * with the network up fires on the tenth.
     */
    private void timedUploadCheck()
    {
        synchronized (mBackend) {

            if (!mMotionTimeStarted) {
                mMotionTimeStarted = true;
                mPreviousMotionCount = mProcessor.getCount();
                mUploadCheckCount = 0;
            }
            else {
                if (mPreviousMotionCount != mProcessor.getCount()) {                // Still catching motion data...
                    mPreviousMotionCount = mProcessor.getCount();
                    mUploadCheckCount = 0;
                } else {                                                            // Idle or tansient?
                    if ((mProcessor.getCount() == 0) && !mBackend.hasUploadableFiles() || !mInetAvailable) {
                        mUploadCheckCount = 0;
                    } else {
                        mUploadCheckCount++;
                        if (mUploadCheckCount >= UPLOAD_CHECK_COUNT) {             // E N O U G H ! ! !
                            mBackend.handleNetworkLoss();
                            mPreviousMotionCount = mProcessor.getCount();
                            eLog("* NETWORK LOSS 1 : previous count is now " + mPreviousMotionCount);
                            if (canUploadFiles()) {
                                mBackend.uploadLocalFiles();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread: when a valid row is selected it names the processor after that
     * sensor's address, then hands the token string to the backend. If reading the token throws,
     * the stored token is cleared and the error shown.
     */
    @Override
    public void onLoginOk(final BrireraToken token)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eLog("Login OK : processor's count is : " + mProcessor.getCount());
                if( (mDeviceIndex >= 0) && (mDeviceIndex < mBTDevices.size()) ) {
                    String strName = mBTDevices.get(mDeviceIndex).getAddress();
                    mProcessor.setName(strName);
                }
                try {
                    mStringToken = token.getToken();
                    mBackend.setAuthToken(mStringToken);
                    shortToast("Login OK");
                }
                catch(Exception x)
                {
                    mStringToken = "";
                    longToast("Token error " + x.getMessage());
                }
            }
        });
    }

    /**
     * Shows the failure text that TokenGetter gives for the error code.
     */
    @Override
    public void onLoginError(final int error)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                longToast("Login error: " + TokenGetter.errorMessage(error));
            }
        });
    }

    /**
     * Upload callbacks may come from other threads, so each one shows its toast through
     * runOnUiThread; a null or empty start message gives the plain Upload start text.
     */
    @Override
    public void onUploadStart( final String message)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(message != null && !message.isEmpty()) {
                    shortToast("Upload start:\n" + message);
                }
                else {
                    shortToast("Upload start");
                }

            }
        });
    }

    /**
     * Judges success with BackendConnection.isOkReply and otherwise shows BackendConnection's
     * error text for the code.
     */
    @Override
    public void onMotionUploadResult(final int replyCode)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(BackendConnection.isOkReply(replyCode)) {
                    shortToast("Upload completed OK.");
                    eLog("** UPLOADING LOCAL FILES IF ANY 1 *");
                }
                else {
                    longToast("Upload error:\n" + BackendConnection.errorMessage(replyCode));
                }
            }
        });
    }

    /**
     * Reports a batch result, e.g. nFiles 4 with nFilesOk 3 shows 3 out of 4 were uploaded OK.
     */
    @Override
    public void onMultipleFilesUploaded(final int nFiles, final int nFilesOk)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String  msg;
                msg = nFilesOk + " out of " + nFiles + " were uploaded OK.";
                shortToast(msg);
            }
        });
    }

    /**
     * List adapter over the activity's device list; it holds the same ArrayList reference, so it
     * reflects additions and clears once notifyDataSetChanged is called.
     */
    public class BTDeviceAdapter extends BaseAdapter
    {
        public static final String TAG = "BTDevAdapter";
        private Context mContext;
        private ArrayList<BTDevice> mBTDevices;
        private LayoutInflater mInflater;

        private void eLog(String msg)
        {
            Log.e(TAG, msg);
        }

        private void dLog(String msg)
        {
            Log.d(TAG, msg);
        }

        public BTDeviceAdapter(Context context, ArrayList<BTDevice> items)
        {
            mContext = context;
            mBTDevices = items;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return (mBTDevices != null) ? mBTDevices.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // An out-of-range position is logged and gives null instead of throwing.
            Object o;
            try {
                o = mBTDevices.get(position);
            }
            catch(Exception x) {
                Log.e(TAG, "BTDeviceAdapter::getItem, index is invalid: " + position + " (n=" + getCount() + ")");
                o = null;
            }
            return o;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Each row shows the device name, then its address with the RSSI text from BTDevice.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = mInflater.inflate(R.layout.device_item, parent, false);
            TextView nameView = rowView.findViewById(R.id.tv_device_name);
            TextView macRssiView = rowView.findViewById(R.id.tv_mac_rssi);
            BTDevice theDevice = mBTDevices.get(position);
            nameView.setText(theDevice.getName());
            macRssiView.setText(theDevice.getAddress() + ", RSSI: " + theDevice.getRssiString());
            return rowView;
        }
    }
}
