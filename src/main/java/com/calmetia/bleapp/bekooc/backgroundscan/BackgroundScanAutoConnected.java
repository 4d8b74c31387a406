/*
 * Scans for BLE devices and drives automatic connection through TempMonitorManager, either to a
 * saved device address or, when none is saved, to the strongest device whose name contains "BBQ".
 * startAutoConnect2 starts a scan, onLeScan collects candidates or spots the saved address, and
 * scanTimeoutTask picks a device 3 s after the scan starts. Both paths post MSG_CONNECT to
 * messageHandler, which connects on a worker thread and arms a 10 s watchdog. Connection callbacks
 * come back as messages, and most outcomes restart startAutoConnect2, so the class keeps retrying
 * until a link holds. The loginInProgress flag, the scanning flag and the candidate list are
 * shared by these paths, and init must run before getInstance returns anything.
 */
package com.calmetia.bleapp.bekooc.backgroundscan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorravik.libs.utils.HexUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.ScanRecord;
import com.dorravik.libs.utils.ScannedDevice;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

import java.util.ArrayList;

public class BackgroundScanAutoConnected {


    /**
     * Set only by init, so it stays null until init has been called.
     */
    private static BackgroundScanAutoConnected instance;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private static final String TAG = "BkScanAutoConnected";
    private final int scanPeriod = 15000;
    ArrayList<ScanListener> listeners;
    private TempMonitorManager bleConnector;
    /**
     * Set to 1 when a connect attempt starts and 2 once connected. MSG_STATE_DISCONNECTED tells
     * listeners about a lost link only when it is 2.
     */
    private int connectState = 0;
    private String lastDeviceName = "";
    /**
     * While true, onLeScan, scanTimeoutTask and startAutoConnect2 return early. MSG_CONNECT sets
     * it, and connect, disconnect, error, watchdog, reset and Bluetooth on/off events clear it.
     */
    private boolean loginInProgress = false;
    private static Context appContext;
    ArrayList<ScannedDevice> scannedDevices;
    private Object lock = new Object();
    /**
     * Address of the attempt the watchdog guards. When it is empty, MSG_CONNECT_CHECK does
     * nothing.
     */
    private String connectingAddress;
    /**
     * Counts onLeScan callbacks since the last fresh scan start. scanLeDevice uses a zero count to
     * detect a scan that never delivered results.
     */
    private int scanCallbackCount = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so init
     * must run on a thread that has a Looper.
     */
    private Handler handler = new Handler();


    public static BackgroundScanAutoConnected getInstance() {
        return instance;
    }


    /**
     * Every call builds a new instance and registers another state receiver. The system service
     * and adapter lookups follow, so a null manager or adapter is only logged.
     */
    public static void init(Context context) {
        instance = new BackgroundScanAutoConnected();
        appContext = context;
        instance.bleConnector = TempMonitorManager.getInstance();

        if (instance.bluetoothManager == null) {
            instance.bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (instance.bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            }
        }

        if (instance.bluetoothAdapter == null) {
            instance.bluetoothAdapter = instance.bluetoothManager.getAdapter();
            if (instance.bluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            }
        }

        instance.listeners = new ArrayList<>();
        instance.scannedDevices = new ArrayList<>();
        appContext.registerReceiver(instance.new BluetoothOnOffStateReceiver(),
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Runs 3000 ms after a scan starts. It stops the scan and picks the candidate with the highest
     * rssi. For example, with -70 and -60 it picks the -60 device, keeping the first entry if the
     * manager already reports a link. An empty list starts a new scan instead.
     */
    private Runnable scanTimeoutTask= new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "le delay time reached, mScanedDeviceList.size(): " + scannedDevices.size());
            scanLeDevice(false);
            synchronized (scannedDevices) {
                if (scannedDevices.size() > 0) {
                    BluetoothDevice selectedDevice = scannedDevices.get(0).device;
                    ScannedDevice selectedScanedDevice = scannedDevices.get(0);
                    for (final ScannedDevice scannDevice : scannedDevices) {
                        Log.i(TAG, "Scan interval reached, device list: " + selectedDevice.toString());
                        // the strongest signal wins
                        if (scannDevice.rssi > selectedScanedDevice.rssi && !TempMonitorManager.getInstance().isConnected()) {
                            selectedDevice = scannDevice.device;
                            selectedScanedDevice = scannDevice;
                        }
                    }

                    // The scan is already stopped here, so returning during a login leaves it off
                    // until a later message restarts it.
                    if (loginInProgress) {
                        Log.w(TAG, "Scan interval reached, in Login, return.");
                        return;
                    }

                    // If a link exists, startAutoConnect2 takes its connected branch and stops the
                    // scan, so no second connection is posted.
                    if (TempMonitorManager.getInstance().isConnected()) {
                        Log.w(TAG, "Scan interval reached, find a connected device.");
                        startAutoConnect2();
                        return;
                    } else {
                        Log.i(TAG, "Scan interval reached, start connect" + " - Device name is: " + selectedDevice.getName()
                                + " - address is: " + selectedDevice.getAddress());
                        postMessage(MSG_CONNECT, selectedDevice, selectedScanedDevice.deviceType, -1);
                    }
                } else {
                    scanLeDevice(true);
                }
            }
        }
    };

    /**
     * A value of -1 leaves arg1 or arg2 at the Message default of 0, and a null obj is not set.
     * For example, postMessage(MSG_CONNECT, device, btType, -1) fills only what, obj and arg1.
     */
    private void postMessage(int msg, Object obj, int arg1, int arg2) {
        if (messageHandler != null) {
            Message message = Message.obtain();
            message.what = msg;
            if (-1 != arg1) {
                message.arg1 = arg1;
            }
            if (-1 != arg2) {
                message.arg2 = arg2;
            }
            if (null != obj) {
                message.obj = obj;
            }
            messageHandler.sendMessage(message);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }


    /**
     * All callbacks default to no-ops, so listeners override only what they need. Callbacks run on
     * the thread of whichever path calls them.
     */
    public static class ScanListener {
        public void onScanChanged(boolean isScanning) {
        }
        public void onConnectionChanged(boolean connected) {
        }
        public void onError(int error) {

        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] record) {
            byte btType = 0;
            // Callbacks that arrive after scanLeDevice(false) set the flag off are dropped.
            if (!scanning) {
                Log.e(TAG, "is stop le scan, return");
                return;
            }
            scanCallbackCount++;
            DeviceInfo deviceInfo = AppSettings.getDeviceInfo(appContext);
            Log.e(TAG, "Name: " + device.getName() + ", address: " + device.getAddress() + ", rssi: " + rssi + ", need rssi: -110");
            //如果没有保存的目标设备，并且扫描到的设备名包含BBQ、信号足够强，装到ScannedDevicesList中。
            ScanRecord specScanRecord = ScanRecord.parse(record);
            Logger.debug(TAG, "specScanRecord: " + specScanRecord.toString());
            // The device type is the first byte of the record's data entry, used only when that
            // entry has more than two bytes. Otherwise the type stays 0.
            byte[] data = specScanRecord.getData(89);
            if (null != data && data.length > 2) {
                btType = data[0];
            }

            Logger.debug(TAG, "data : " + HexUtils.bytesToHexString(data));

            // Candidates are collected only when no address is saved. The rssi check is strict: a
            // device at -109 is added, but one at -110 is not.
            if ((null == deviceInfo || TextUtils.isEmpty(deviceInfo.getAddress()))) {
                String deviceName = device.getName();
                if (deviceName != null && deviceName.contains("BBQ") &&  rssi > -110) {
                    Logger.debug(TAG, "specScanRecord device type: " + btType);
                    ScannedDevice scannedDevice = new ScannedDevice(device, rssi, false, btType);
                    addScannedDevice(scannedDevice);
                }
            }

            boolean isTargetDevice = false;
            // Only the saved address leads to an immediate connect. Without a saved address the
            // method always returns here, and the choice is left to scanTimeoutTask.
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getAddress()) && deviceInfo.getAddress().equals(device.getAddress())) {
                isTargetDevice = true;
                Log.i(TAG, "Find match device, addr: " + deviceInfo.getAddress());
            }
            if (!isTargetDevice) {
                return;
            }

            if (loginInProgress) {
                Log.w(TAG, "onLeScan() in Login, return.");
                return;
            }

            // The scan stops before posting, so no further callbacks for the same device can post
            // a second connect.
            scanLeDevice(false);

            Log.i(TAG, "onLeScan() find bonded device" + " - Device name is: " + device.getName()
                    + " - address is: " + device.getAddress() + " - device type is: " + btType);
            postMessage(MSG_CONNECT, device, btType, -1);

        }
    };


    /**
     * Entries are keyed by address. A repeat sighting updates the stored rssi in place and keeps
     * the entry's list position, so scanTimeoutTask compares the latest signal of each device.
     */
    private void addScannedDevice(ScannedDevice scannedDevice) {
        Log.i(TAG, "addToScanedDeviceList, device: " + scannedDevice.toString());
        synchronized (scannedDevices) {
            boolean deviceKnown = false;
            for (ScannedDevice listDevice : scannedDevices) {
                if (listDevice.device.getAddress().equals(scannedDevice.device.getAddress())) {
                    deviceKnown = true;
                    listDevice.rssi = scannedDevice.rssi;
                    break;
                }
            }

            if (!deviceKnown) {
                scannedDevices.add(scannedDevice);
            }
        }

    }

    /**
     * Called at every scan start, so candidates from an earlier scan never win a later selection.
     */
    private void clearScannedDeviceList() {
        Log.i(TAG, "clearScanedDeviceList()");
        synchronized (scannedDevices) {
            scannedDevices.clear();
        }
        Log.i(TAG, "mScanedDeviceList.size(): " + scannedDevices.size());
    }


    public void addListener(ScanListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * If the adapter is disabled, the method returns without changing state or telling listeners.
     * Both "already" branches return before the flag update, and the timeout is armed only when
     * scanning is enabled.
     */
    public void scanLeDevice(final boolean enable) {
        if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "scanLeDevice, enable: " + enable + ", wrong with bt not enable.");
            return;
        }

        if (true == enable) {
            //开启扫描的时候，把原有缓存的扫描列表清空，以便于扫描到的最新。
            clearScannedDeviceList();
            if (scanning == enable) {
                Log.e(TAG, "the le scan is already on");
                // If a running scan has produced no callbacks, it is stopped and started again.
                // The timeout is then re-armed for a full 3000 ms.
                if (0 == scanCallbackCount) {
                    Log.w(TAG, "May be something wrong, le scan may be not real start, try restart it.");
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
                handler.removeCallbacks(scanTimeoutTask);
                handler.postDelayed(scanTimeoutTask, 3000);
                for (ScanListener listener : listeners) {
                    listener.onScanChanged(true);
                }
                return;
            } else {
                Log.d(TAG, "start the le scan, on time is " + 3000 + "ms");
                scanCallbackCount = 0;
                bluetoothAdapter.startLeScan(leScanCallback);
                handler.postDelayed(scanTimeoutTask, 3000);
            }
        } else {
            // Stopping an idle scan still tells listeners false, so their state is brought back in
            // line.
            if (scanning == enable) {
                Log.e(TAG, "the le scan is already off");
                for (ScanListener listener : listeners) {
                    listener.onScanChanged(false);
                }
                return;
            } else {
                handler.removeCallbacks(scanTimeoutTask);
                Log.d(TAG, "stop the le scan");
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }

        // The flag changes only after the adapter call, and listeners are always told the new
        // value.
        scanning = enable;
        for (ScanListener listener : listeners) {
            listener.onScanChanged(scanning);
        }
    }


    /**
     * The link is closed and the records cleared before scanning stops. loginInProgress, a pending
     * connect watchdog and its address are reset first so later calls do not return early.
     */
    public void reset() {
        loginInProgress = false;
        messageHandler.removeMessages(MSG_CONNECT_CHECK);
        connectingAddress = "";
        bleConnector.close2();
        bleConnector.clearTempRecords();
        // The scan stops only if the adapter is enabled. Otherwise scanLeDevice would return early
        // anyway.
        stopAutoConnect2();
    }

    public void removeListener(ScanListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }



     /**
      * The manager may call these from a thread other than messageHandler's. Each event is turned
      * into a message so all state changes happen on messageHandler's thread.
      */
     TempMonitorCallback connectionCallback = new TempMonitorCallback() {
        @Override
        public void onConnectionStateChange(boolean status) {
            Log.d(TAG, "onConnectionStateChange, status: " + status);
            if (status) {
                postMessage(MSG_STATE_CONNECTED, null, -1, -1);
            } else {
                postMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }
        }

        @Override
        public void onError(int error) {
            Log.d(TAG, "onError, error: " + error);
            postMessage(MSG_CONNECT_ERROR, null, error, -1);
        }
    };

    /**
     * With no link it schedules scanLeDevice(true) on handler rather than calling it directly.
     * With a link it stops scanning, which ends the retry loop once connected.
     */
    public void startAutoConnect2() {
        Log.d(TAG, "startAutoConnect()");

        if (loginInProgress) {
            Log.w(TAG, "startAutoConnect, in Login, return.");
            return;
        }

        if (!bleConnector.isConnected()) {
            if (bluetoothAdapter.isEnabled()) {
                // The scan starts on the handler's own Looper, as the timeout does, so the scan
                // state and the listeners are only touched from that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(true);
                    }
                });
            }
        } else {
            stopAutoConnect2();
        }
    }

    public void stopAutoConnect2() {
        Log.d(TAG, "stopAutoConnect()");

        if (bluetoothAdapter.isEnabled()) {
            scanLeDevice(false);
        }
    }


    public static final int MSG_STATE_CONNECTED = 0;
    public static final int MSG_STATE_DISCONNECTED = 1;
    public static final int MSG_CONNECT = 7;
    public static final int MSG_CONNECT_CHECK = 8;
    public static final int MSG_CONNECT_ERROR = 10;
    /**
     * Cases that break fall through to startAutoConnect2 at the end. Cases that return skip it,
     * though some of them call startAutoConnect2 themselves.
     */
    private final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_STATE_CONNECTED:
                    Log.d(TAG, "MSG_STATE_CONNECTED, connect");
                    connectState = 2; //ble connected state
                    loginInProgress = false;
                    messageHandler.removeMessages(MSG_CONNECT_CHECK);
                    for (ScanListener listener : listeners) {
                        listener.onConnectionChanged(true);
                    }

                    // If the manager reports no link despite the callback, the break leads to a
                    // new scan.
                    if (!TempMonitorManager.getInstance().isConnected()) {
                        break;
                    } else {
                        return;
                    }
                case MSG_STATE_DISCONNECTED:
                    Log.d(TAG, "MSG_STATE_DISCONNECTED, something is error");

                    loginInProgress = false;
                    messageHandler.removeMessages(MSG_CONNECT_CHECK);
                    // The new scan is requested before listeners are told of the loss, and
                    // listeners hear of it only if a link had been reported.
                    startAutoConnect2();

                    if (connectState == 2) {
                        for (ScanListener listener : listeners) {
                            listener.onConnectionChanged(false);
                        }
                    }

                    return;

                case MSG_CONNECT: {
                    final BluetoothDevice device = (BluetoothDevice)msg.obj;
                    final int deviceType = msg.arg1;
                    // Setting the flag blocks every scan-driven path from posting another connect
                    // until this attempt ends.
                    loginInProgress = true;
                    connectState = 1;
                    connectingAddress = device.getAddress();
                    // A watchdog fires after 10000 ms unless a connect, disconnect or error
                    // message removes it first.
                    messageHandler.sendEmptyMessageDelayed(MSG_CONNECT_CHECK, 10000);

                    // connect runs on a new thread so the handler thread stays free to process the
                    // callbacks it triggers.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bleConnector.connect(device.getAddress(), deviceType, connectionCallback);
                        }
                    }).start();
                }
                return;

                case MSG_CONNECT_CHECK:
                    Log.d(TAG, "MSG_CONNECT_CHECK");

                    messageHandler.removeMessages(MSG_CONNECT_CHECK);
                    loginInProgress = false;
                    // If the connect has not completed, the link is closed and the address is
                    // cleared, then the break restarts the scan. With an empty address the check
                    // does nothing.
                    if (!TextUtils.isEmpty(connectingAddress)) {
                        if (!TempMonitorManager.getInstance().isConnected()) {
                            bleConnector.close2();
                        }
                        connectingAddress = "";
                    } else {
                        return;
                    }
                    break;

                case MSG_CONNECT_ERROR: {
                    int err = msg.arg1;
                    loginInProgress = false;
                    messageHandler.removeMessages(MSG_CONNECT_CHECK);
                    // The link is closed before a new scan is requested, and listeners hear the
                    // error code after the restart is queued.
                    bleConnector.close2();

                    startAutoConnect2();

                    for (ScanListener listener : listeners) {
                        listener.onError(err);
                    }
                }
                return;
                default:
                    return;
            }
            startAutoConnect2();
        }

    };


    /**
     * As an inner class it reaches the instance's scan state and connector, and init registers one
     * per instance.
     */
    public class BluetoothOnOffStateReceiver extends BroadcastReceiver {
        public BluetoothOnOffStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Log.d(TAG, "BluetoothOnOffStateReceiver: state: " + state);
                // The 200 ms sleep runs on the thread that receives the broadcast, which delays
                // the auto-connect request.
                if (state == BluetoothAdapter.STATE_ON) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loginInProgress=false;
                    startAutoConnect2();
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    // The stop is done here rather than through scanLeDevice, which returns
                    // without changes once the adapter reports it is not enabled.
                    if (scanning) {
                        scanning = false;
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        handler.removeCallbacks(scanTimeoutTask);
                        for (ScanListener listener : listeners) {
                            listener.onScanChanged(false);
                        }
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    // The manager may still report a link after the adapter is off. Listeners are
                    // told it is lost, and the link is closed whatever the manager reports.
                    if (bleConnector.isConnected()) {
                        Log.w(TAG, "May be close bluetooth, but not disconnect, something may be error!");
                        for (ScanListener listener : listeners) {
                            listener.onConnectionChanged(false);
                        }
                    }
                    loginInProgress = false;
                    bleConnector.close2();
                }
            }
        }
    }
}
