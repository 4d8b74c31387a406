/*
 * Keeps a single Bluetooth LE link to a multi-channel temperature probe device and turns its
 * traffic into app events and stored readings. GATT callbacks arrive on Bluetooth threads and are
 * forwarded as numbered messages to one Handler, and that Handler calls every registered
 * TempMonitorCallback. Notifications take three paths: 12-byte packets queued for ReceiveThread
 * and parsed into TempManager, 8-byte framed replies on the notify characteristic, and per-channel
 * settings on the fff3 characteristic. Outgoing commands are 8-byte frames that start and end with
 * the same command byte. init must run before getInstance or connect, and connect must come before
 * any send, because the address and characteristics are only set by connect and service discovery.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.HexUtils;
import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.MyApplication;
import com.calmetia.bleapp.bekooc.WarningDialogActivity;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempRecord;
import com.calmetia.bleapp.bekooc.model.TempValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A process-wide singleton. init builds the instance and fills its callback list, queue and
 * GlobalGatt reference, so these stay null if init has not been called.
 */
public class TempMonitorManager {

    private static final String TAG = "TempMonitorManager";

    // The global GATT
    private GlobalGatt globalGatt;

    // GATT management
    private BluetoothGatt gatt;
    /**
     * These are assigned only in onServicesDiscovered, after every required one has been found.
     * Until then they are null, and sendData logs an error and drops any write aimed at one of
     * them.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic fff3Characteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic rssiCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    /**
     * Becomes true only when the Handler processes message 0. Messages 1 and 20 clear it through
     * close2. The disconnect alarm and the periodic RSSI read both depend on it.
     */
    private boolean connected = false;

    // The UUID for key characteristics
    private static final UUID mainServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    /**
     * All of these use the Bluetooth base UUID form for 16-bit ids. The fff0 service must provide
     * fff1, fff2, fff3, fff4 and fff5, or the connection is dropped.
     */
    private static final UUID notifyUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID controlUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    private static final UUID fff3NotifyUuid = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID writeUuid = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID rssiNotifyUuid = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");

    /**
     * The standard Device Information service and its Firmware Revision String characteristic.
     * Service discovery requires both to be present.
     */
    private static final UUID readServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID readUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID extraUuid = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");

    // The current connected device
    private String deviceAddress;
    /**
     * Passed in to connect. Values of 1 or more make temperatures go through
     * TemperatureUtils.toDisplayTemp before they are sent. Values of 2 or more make a settings
     * sync send a sync request instead of writing every channel's range.
     */
    private int deviceType;

    // The receive thread
    private ReceiveThread receiveThread;
    /**
     * Shared by two threads. enqueueReceive adds to it on the GATT callback thread, and
     * pollReceived takes from it on ReceiveThread. Every access locks on the list itself.
     */
    private ArrayList<byte[]> receiveQueue;

    // The storage
    TempManager tempManager;
    /**
     * Each dispatch loops over a copy of this list, so a callback can register or unregister while
     * it is being called without breaking the iteration.
     */
    ArrayList<TempMonitorCallback> callbacks;

    private static Application application;

    // the main handler
    private Handler handler = new Handler() {
        // The Handler is created with no explicit Looper when init constructs the instance, so it
        // is bound to the Looper of the thread that calls init. All listener calls and all timer
        // messages run on that thread. Messages 7, 8 and 10 re-post themselves, which makes them
        // run as repeating timers.
        @Override
        public void handleMessage(Message msg) {

            Log.i(TAG, "handleMessage, msg.what: " + msg.what);

            switch(msg.what) {

                // connected
                case 0: {
                    // Message 0 is sent only after notifications are enabled and, for an unpaired
                    // device, after the sync command has been written.
                    connected = true;
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onConnectionStateChange(true);
                    }
                    break;
                }

                // disconnected
                case 1: {
                    // Checking the flag before clearing it means the alarm is raised only when a
                    // connection that had been reported is lost. A connection attempt that fails
                    // before message 0 raises no alarm.
                    if (connected) {
                        // show the disconnected alarm dialog.
                        showDisconnectAlarm();
                    }
                    connected = false;
                    // Closing happens before the listeners are told, so by the time they see false
                    // the receive thread has been told to stop, the queue is empty and the
                    // channels are reset.
                    close2();
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onConnectionStateChange(false);
                    }
                    break;
                }

                // temperature packet changed
                case 2: {
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onDataChanged();
                    }
                    break;
                }

                // the device's answer to the sync command
                case 3: {
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onReadyIndication();
                    }
                    break;
                }

                case 4: {
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onVerifyFailed();
                    }
                    break;
                }

                // remote RSSI read
                case 5: {
                    // arg1 carries the raw RSSI from onReadRemoteRssi. Listeners receive the
                    // running mean of the last ten readings, not the raw value.
                    int rssi = averageRssi(msg.arg1);
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onRssiRead(rssi);
                    }
                    break;
                }

                // mode reported by the device
                case 6: {
                    int mode = msg.arg1;
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onModeUpdated(mode);
                    }
                    break;
                }

                // Read Remote RSSI Period.
                case 7: {
                    // This reschedules itself about every 5 s even while disconnected; only the
                    // read is skipped. removeMessages first ensures that only one chain of message
                    // 7 is ever pending.
                    if (isConnected()) {
                        globalGatt.readRemoteRssi(deviceAddress);
                    }
                    handler.removeMessages(7);
                    handler.sendEmptyMessageDelayed(7, 5010L);
                    break;
                }

                // Request Status
                case 8: {
                    // The mode request is sent every 10 s without checking the connection flag.
                    // The write is skipped only if the write characteristic has never been found.
                    sendRequestMode();
                    handler.removeMessages(8);
                    handler.sendEmptyMessageDelayed(8, 10010L);
                    break;
                }

                case 9: {
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onProbeListChangedByDevice();
                    }
                    break;
                }

                // periodic channel check
                case 10: {
                    // tempManager stays null until connect or getTempManager creates it. Listeners
                    // still get their one-second tick without it.
                    if (tempManager != null) {
                        tempManager.checkChannels();
                    }
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onTimeTicker();
                    }
                    handler.removeMessages(10);
                    handler.sendEmptyMessageDelayed(10, 1000L);
                    break;
                }

                // sync the settings with the device
                case 11: {
                    // The settings sync runs on its own thread so that the chain of GlobalGatt
                    // calls stays off the Handler thread. The order is fixed: device config, then
                    // either a sync request (type 2 and up) or a write of every channel's target,
                    // then a mode request, the firmware read, and finally the mute state.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendDeviceConfig();
                            if (deviceType >= 2) {
                                sendSyncRequest();
                            } else {
                                updateAllTempRangeSets();
                            }
                            sendRequestMode();
                            readRemoteCharacteristic();
                            // The saved mute type is sent as the status byte of a command 45
                            // frame.
                            int state = AppSettings.getAlarmSettings(application).getMuteType();
                            sendTempStatus((byte) state);
                        }
                    }).start();
                    break;
                }

                // firmware version read
                case 12: {
                    // obj holds the firmware revision string decoded in onCharacteristicRead.
                    String name = (String) msg.obj;
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onFirmwareRead(name);
                    }
                    break;
                }

                // device settings received
                case 13: {
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onProbeListChangedByDevice();
                    }
                    break;
                }

                // connect result
                case 20: {
                    // arg1 is the failure reason. It is 1 when a required service or
                    // characteristic is missing and 2 when service discovery itself failed.
                    int result = msg.arg1;
                    close2();
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onError(result);
                    }
                    break;
                }

                // battery level reported by the device
                case 14: {
                    // arg1 is byte 1 of a header-38 packet, sign-extended, so 0x9C arrives as
                    // -100.
                    for (TempMonitorCallback callback : new ArrayList<TempMonitorCallback>(callbacks)) {
                        callback.onBatteryChanged(msg.arg1);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Returns null until init has run.
     */
    public static TempMonitorManager getInstance() {
        return sInstance;
    }

    /**
     * Replaced each time init is called.
     */
    private static TempMonitorManager sInstance;

    /**
     * A value of -1 means the argument is left unset, and Message fields default to 0. So an
     * argument that really equals -1 reaches the Handler as 0: for example, a mode or battery byte
     * of 0xFF becomes -1 and then arrives as 0.
     */
    private void sendMessage(int msgId, Object obj, int arg1, int arg2) {
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = msgId;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (null != obj) {
                msg.obj = obj;
            }
            handler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    /**
     * Init the monitor data, the method must be called at startup.
     */
    public static void init(Application application) {
        // All three timers start here, once for the life of the instance, whether or not a device
        // is ever connected. Their first runs come 1 s, about 5 s and about 10 s later.
        Log.d(TAG, "initial()");
        // Create the instance
        sInstance = new TempMonitorManager();
        TempMonitorManager.application = application;

        sInstance.globalGatt = GlobalGatt.getInstance();
        sInstance.connected = false;
        sInstance.callbacks = new ArrayList<TempMonitorCallback>();
        sInstance.receiveQueue = new ArrayList<byte[]>();

        // start the timers
        sInstance.handler.sendEmptyMessageDelayed(10, 1000L);
        sInstance.handler.sendEmptyMessageDelayed(7, 5010L);
        sInstance.handler.sendEmptyMessageDelayed(8, 10010L);

    }

    /**
     * Sets the value on the characteristic and then asks GlobalGatt to write it to the current
     * deviceAddress. A null characteristic, meaning discovery has not completed, drops the frame
     * after logging it.
     */
    private void sendData(BluetoothGattCharacteristic characteristic, byte[] data) {
        Logger.debug(TAG, "sendDataToRemote, data: " + HexUtils.bytesToHexString(data));

        if (null == characteristic) {
            Logger.error(TAG, "sendDataToRemote, error state");
            return;
        }
        characteristic.setValue(data);
        globalGatt.writeCharacteristic(deviceAddress, characteristic);
    }

    /**
     * notifyAll wakes ReceiveThread if it is blocked in pollReceived's timed wait.
     */
    private void enqueueReceive(byte[] data) {
        synchronized (receiveQueue)	{
            receiveQueue.add(data);
            receiveQueue.notifyAll();
        }
    }

    /**
     * Runs on ReceiveThread. Only 12-byte packets are accepted. Every accepted packet updates
     * TempManager, but message 2 is posted only when the packet's hex string differs from the
     * previous one. For example, if the same packet arrives twice, the readings are parsed twice
     * but listeners are notified once.
     */
    private void parseReceivePacket(byte[] data) {
        String cmdStr = HexUtils.bytesToHexString(data);
        Logger.debug(TAG, "parseReceivePacket, packet: " + cmdStr);

        if (data.length != 12) {
            Logger.error(TAG, "parseReceivePacket, error packet");
            return;
        }

        tempManager.parseTemperatures(data);
        boolean packetDiff = true;
        // connect resets lastPacket to empty, so the first packet after each connect always
        // notifies.
        if (!TextUtils.isEmpty(lastPacket) && lastPacket.equals(cmdStr)) {
            packetDiff = false;
        }
        lastPacket = cmdStr;

        // update ui
        if (packetDiff) {
            sendMessage(2, null, -1, -1); }
    }

    // recent values for the running mean.
    ArrayList<Integer> rssiHistory = new ArrayList<Integer>();
    /**
     * Used only by averageRssi on the Handler thread. The history is not cleared by connect or
     * close2, so readings from an earlier connection stay in the average until they are pushed
     * out.
     */
    private String lastPacket = "";

    // calculate current averaged value by 10.
    private int averageRssi(int newValue) {
        // Adds the new reading, drops the oldest once there are more than ten, and returns the
        // integer mean. Example: with history [-60, -70], a new -80 gives (-60 - 70 - 80) / 3 =
        // -70. With [-65, -66], integer division truncates toward zero, so the result is -131 / 2
        // = -65.
        rssiHistory.add(newValue);
        int count = rssiHistory.size();
        if (count > 10) {
            rssiHistory.remove(0);
        }
        count = rssiHistory.size();
        int sum = 0;
        for (Integer rssi : rssiHistory) {
            sum += rssi;
        }
        return sum / count;
    }


    /**
     * Requests the firmware revision. The result comes back asynchronously in
     * onCharacteristicRead.
     */
    private void readRemoteCharacteristic() {
        globalGatt.readCharacteristic(deviceAddress, readCharacteristic);
    }

    /**
     * Returns the oldest queued packet at once if there is one. Otherwise it waits up to 1 s and
     * returns null even if a packet arrived during the wait; the next call picks that packet up.
     * Because of this, the caller regains control at least about once a second and can check its
     * stop flag. An interrupt is logged and treated as an empty poll.
     */
    private byte[] pollReceived() {
        synchronized (receiveQueue) {

            if (receiveQueue.size() != 0) {
                return receiveQueue.remove(0);
            } else {

                try {
                    receiveQueue.wait(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Raises an alarm only when the disconnect alarm is enabled and a paired device is saved in
     * settings. The alarm is shown by asking MyApplication to start the warning dialog with a
     * disconnect-type AlarmInfo stamped with the current time.
     */
    private void showDisconnectAlarm() {
        AlarmSettings settings = AppSettings.getAlarmSettings(application);
        if (!settings.isDisconnectAlarm()) {
            Logger.error(TAG, "showDisconnectAlarmDialog, with no enable");
            return;
        }
        if (settings.getDeviceInfo() == null) {
            Logger.error(TAG, "showDisconnectAlarmDialog, with no pair device");
            return;
        }
        AlarmInfo warning = new AlarmInfo();
        warning.setTime(new Date());
        warning.setType(WarningDialogActivity.TYPE_DISCONNECT_ALARM);
        ((MyApplication) application).startWarningDialogActivity(warning);
    }

    /**
     * Consumes receiveQueue and parses each packet. connect starts a new one every time, and
     * close2 only sets its stop flag.
     */
    private class ReceiveThread extends Thread {

        // Set from creation, so a stop that comes before run() starts is kept.
        private Boolean running = true;

        /**
         * Locks the thread object, the same lock run uses to read the flag, so run sees the
         * change.
         */
        public void stopReceiving() {
            synchronized (this) {
                running = false;
            }
        }

        /**
         * The stop flag is checked after each poll, so the thread ends after the packet it is
         * parsing or after at most one 1 s empty wait. Packets that close2 clears from the queue
         * are never parsed.
         */
        @Override
        public void run() {
            Log.d(TAG, "ReceiveThread, start.");
            for ( ; ; ) {
                byte[] data = pollReceived();
                if (data != null) {
                    parseReceivePacket(data);
                }
                synchronized (this) {
                    if (!running) {
                        break;
                    }
                }
            }

            Log.d(TAG, "ReceiveThread, stop.");
        }
    };

    // GATT Callbacks
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On a successful connect it stores the gatt and starts service discovery without posting
        // anything; connected is reported only after setup finishes. A successful disconnect and
        // any non-success status both post message 1. Other states with a success status are
        // ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    TempMonitorManager.this.gatt = gatt;
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery:" + TempMonitorManager.this.gatt.discoverServices());
                    return;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "Disconnected from GATT server.");
                } else {
                    return;
                }
            } else {
                Log.e(TAG, "onConnectionStateChange error: status " + status + " newState: " + newState);
            }
            sendMessage(1, null, -1, -1);
        }

        // Every required service and characteristic is checked in turn. The first one missing
        // posts error 1 and requests a disconnect, which leaves the characteristic fields partly
        // filled.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "onServicesDiscovered success.");

                List<BluetoothGattService> gattServices = gatt.getServices();
                for (BluetoothGattService bluetoothGattService : gattServices) {
                    Log.i(TAG, "onServicesDiscovered, gattService: " + bluetoothGattService.getUuid());
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            bluetoothGattService.getCharacteristics();
                    for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
                        Log.i(TAG, "onServicesDiscovered, characteristic: " + bluetoothGattCharacteristic.getUuid());
                    }
                }

                BluetoothGattService service = gatt.getService(mainServiceUuid);
                if (null == service ) {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                notifyCharacteristic = service.getCharacteristic(notifyUuid);
                if (null == notifyCharacteristic)  {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                controlCharacteristic = service.getCharacteristic(controlUuid);
                if (null == controlCharacteristic)  {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                fff3Characteristic = service.getCharacteristic(fff3NotifyUuid);
                if (null == fff3Characteristic)  {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                writeCharacteristic = service.getCharacteristic(writeUuid);
                if (null == writeCharacteristic)  {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                rssiCharacteristic = service.getCharacteristic(rssiNotifyUuid);
                if (null == rssiCharacteristic)  {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                BluetoothGattService deviceInfoService = gatt.getService(readServiceUuid);
                if (null == deviceInfoService) {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                readCharacteristic = deviceInfoService.getCharacteristic(readUuid);
                if (null == readCharacteristic)  {
                    sendMessage(20, null, 1, -1);
                    TempMonitorManager.this.disconnect2();
                    return;
                }

                // Runs on a new thread. Notifications are enabled on fff1, fff3 and fff5 before
                // any command is written.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // enable the notifications.
                        globalGatt.setCharacteristicNotification(deviceAddress, notifyCharacteristic, true);
                        globalGatt.setCharacteristicNotification(deviceAddress, fff3Characteristic, true);
                        globalGatt.setCharacteristicNotification(deviceAddress, rssiCharacteristic, true);

                        // If the device has pair, force to re-sync.
                        DeviceInfo pairedInfo = AppSettings.getDeviceInfo(application);
                        // 0 is the connected message. It is used as is for an unpaired device, and
                        // is replaced by 11 (sync settings) after 0 has already been posted for a
                        // paired one.
                        int msgId = 0;
                        if (null == pairedInfo) {
                            // no paired device: send the sync command, then report connected.
                            sendSyncCommand();
                        } else {
                            // paired: report connected, then sync the settings.
                            sendMessage(0, null, -1, -1);
                            msgId = 11;
                        }

                        // Both messages go through the same Handler queue, so for a paired device
                        // listeners always see connected before the settings sync thread starts.
                        sendMessage(msgId, null, -1, -1);
                    }
                }).start();
            } else {
                sendMessage(20, null, 2, -1);
                TempMonitorManager.this.disconnect2();
                Log.e(TAG, "onServicesDiscovered failed: " + status);
            }
        }

        // Only the firmware revision read is handled. Its bytes are decoded with the platform
        // default charset and stored in the saved device info when one exists, and the string is
        // posted even when no device info is saved.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Logger.debug(TAG, "onCharacteristicRead , characteristic.getUuid(): " + characteristic.getUuid()
                    + ", data: " + HexUtils.bytesToHexString(characteristic.getValue()));

            if (characteristic.getUuid().equals(readUuid)) {
                byte[] value = characteristic.getValue();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    String name = new String(value);
                    // read the firmware version successfully
                    DeviceInfo info = AppSettings.getDeviceInfo(application);
                    if (info != null) {
                        info.setFirmwareVersion(name);
                        AppSettings.saveDeviceInfo(application, info);
                    }
                    sendMessage(12, name, -1, -1);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            Log.d(TAG, "onCharacteristicChanged , characteristic.getUuid(): " + characteristic.getUuid()
                    + ", data: " + HexUtils.bytesToHexString(data));

            // The copy gives the queue and the parsers an array of their own, separate from the
            // characteristic's value buffer.
            byte[] packet = new byte[data.length];
            System.arraycopy(data, 0, packet, 0, data.length);

            if (characteristic.getUuid().equals(notifyUuid)) {

                // fff1 frames must be exactly 8 bytes, with the first and last byte equal. The
                // header byte then selects the meaning, and header 34 and unknown headers are
                // ignored.
                if (packet.length != 8) {
                    Logger.error(TAG, "Error data.");
                    return;
                }
                byte header = packet[0];
                if (header != packet[packet.length - 1]) {
                    Logger.error(TAG, "Error data. start not equal end.");
                    return;
                }

                switch (header) {
                    case 33:
                        // One exact header-33 frame means verification failed. Any other header-33
                        // frame is taken as the device's answer to the sync command.
                        if (packet[0] == 33 && packet[1] == 101 && packet[2] == 67 && packet[3] == 33
                                && packet[4] == 0 && packet[5] == 0 && packet[6] == 0 && packet[7] == 33) {
                            sendMessage(4, null, -1, -1);
                        } else {
                            sendMessage(3, null, -1, -1);
                        }
                        break;

                    case 34:
                        break;

                    case 37:
                        sendMessage(9, null, -1, -1);
                        break;

                    case 38:
                        sendMessage(14, null, packet[1], -1);
                        break;

                    case 36: {
                        byte mode = packet[1];
                        // The mode byte is stored in TempManager on the GATT thread, and then
                        // posted for the listeners.
                        tempManager.setMode(mode);
                        sendMessage(6, null, mode, -1);
                        break;
                    }

                    default:
                        break;
                }
            } else if (characteristic.getUuid().equals(rssiNotifyUuid)) {
                enqueueReceive(packet);
            } else if (characteristic.getUuid().equals(fff3NotifyUuid)) {
                parseFff3ReceiveValue(packet);
            }
        }

        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status) {
            Log.e(TAG, "onReadRemoteRssi, rssi: " + rssi + ", status: " + status);
            // status is not checked, so the reported value is averaged in whatever the result was.
            sendMessage(5, null, rssi, -1);
        }
    };

    /**
     * Send the temp status to remote device.
     * @param mode
     */
    public void sendTempStatus(byte mode) {
        // Command 45 with the status byte in position 1. Called with the saved mute type during a
        // settings sync.
        byte[] cmdTempStatus = new byte[] {(byte) 45, mode, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 45};

        sendData(writeCharacteristic, cmdTempStatus);
    }

    public void sendSetTempNone(int index) {
        Logger.info(TAG, "sendSetTempNone, pos: " + index + ", deviceType: " + deviceType);

        // Command 46 clears the target on the given 1-based channel.
        byte[] cmd = new byte[] {(byte) 46, (byte) index, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 46};

        sendData(writeCharacteristic, cmd);
    }

    public void sendSetTempFloat(int index, float temp) {
        // For deviceType 1 and up, the value is converted first and then truncated. Otherwise it
        // is truncated directly, so 63.9 is sent as 63.
        sendSetTemp(index, (int) (deviceType >= 1 ? TemperatureUtils.toDisplayTemp(false, temp) : temp));
    }

    public void sendSetTempRangeFloat(int index, float max, float min) {
        if (deviceType >= 1) {
            max = TemperatureUtils.toDisplayTemp(false, max);
            min = TemperatureUtils.toDisplayTemp(false, min);
        }
        // Both ends are converted when deviceType is 1 or more, and then truncated to int.
        sendSetTempRange(index, (int) max, (int) min);
    }

    public void sendSetTemp(int index, int temp) {
        Logger.info(TAG, "sendSetTemp, pos: " + index + ", temp: " + temp +
                ", deviceType: " + deviceType);

        // Command 34, subtype 1: a single target as a 16-bit little-endian value in bytes 3 and 4.
        // Example: 300 = 0x012C is sent as 0x2C, 0x01, and -10 is sent as 0xF6, 0xFF.
        byte[] cmd = new byte[] { (byte) 34, (byte) (index),
                0x01, (byte) (temp), (byte) (temp >> 8), (byte) 0, (byte) 0,
                (byte) 34
        };

        sendData(writeCharacteristic, cmd);
    }

    public void sendSetTempRange(int index, int upper, int lower) {
        Logger.info(TAG, "sendSetTemp, pos: " + index + ", max: " + upper + ", min: " + lower +
                ", deviceType: " + deviceType);

        // Command 34, subtype 2: the upper limit in bytes 3 and 4 and the lower limit in bytes 5
        // and 6, both little-endian. Example: upper 300 and lower 100 give 0x2C 0x01 0x64 0x00.
        byte[] cmd = new byte[] { (byte) 34, (byte) (index),
                0x02, (byte) (upper), (byte) (upper >> 8), (byte) (lower), (byte) (lower >> 8),
                (byte) 34
        };

        sendData(writeCharacteristic, cmd);
    }
    public void registerCallback(TempMonitorCallback callback) {
        // Duplicates are detected with equals and are added only once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        Log.i(TAG, "registerCallback, mCallbacks.size(): " + callbacks.size());
    }

    /**
     * Registers the caller's callback and resets packet de-duplication. It starts a new
     * ReceiveThread and creates TempManager if needed. deviceType and deviceAddress are stored
     * before the GlobalGatt connect, because every later write and read is addressed by
     * deviceAddress.
     */
    public void connect(String address, int deviceType, TempMonitorCallback monitorCallback) {
        Log.d(TAG, "Connect to: " + address);
        registerCallback(monitorCallback);
        lastPacket = "";
        receiveThread = new ReceiveThread();
        receiveThread.start();
        if (null == tempManager) {
            tempManager = new TempManager(application);
        }
        this.deviceType = deviceType;
        this.deviceAddress = address;
        globalGatt.connect(address, gattCallback);
    }

    // parseFFF3ReceiveValue
    void parseFff3ReceiveValue(byte[] fff3Value) {
        // Runs on the GATT callback thread and accepts two framed formats. A 20-byte frame with
        // header 39 carries six channels. An 8-byte frame with header 50 carries one channel.
        // Frames whose first and last bytes differ, and any other length or header, are dropped
        // without posting message 13.
        Logger.debug(TAG, "parseFFF3ReceiveValue, data: " + HexUtils.bytesToHexString(fff3Value));

        if (fff3Value == null || fff3Value.length == 0) {
            Logger.error(TAG, "Error data. empty in NOTIFY_FFF3_CHARACTERISTIC_UUID");
            return;
        }

        byte header = fff3Value[0];
        if (header != fff3Value[fff3Value.length - 1]) {
            Logger.error(TAG, "Error data. start not equal end. in NOTIFY_FFF3_CHARACTERISTIC_UUID");
            return;
        }

        // Parse data from device.
        if (20 == fff3Value.length) {
            Logger.info(TAG, "Receive Device Set value all.");
            if (header != 39) {
                return;
            }

            // Six 12-bit pairs fill bytes 1 to 18, and byte 19 is the trailer. Example: bytes
            // 0x2C, 0x13, 0x64 give upper 0x12C = 300 and lower 0x364 = 868. A field of 0xFFF
            // (4095) means unset and is passed on as 16777215.
            for (int i = 0; i < 6; i++) {
                // 12-bit values: low bytes at [i*3+1] and [i*3+3], high nibbles shared in [i*3+2]
                int def_upper = ((((0xF0 & fff3Value[i * 3 + 2]) >> 4) << 8) & 0xF00)
                        | (0xFF & fff3Value[i * 3 + 1]);
                int def_lower = (0xFF & fff3Value[i * 3 + 3])
                        | (((0xF & fff3Value[i * 3 + 2]) << 8) & 0xF00);

                tempManager.setTempModelByDevice(
                        i, def_upper == 4095 ? 16777215 : def_upper,
                        def_lower == 4095 ? 16777215 : def_lower);
            }
        } else {
            if (8 != fff3Value.length) {
                Logger.error(TAG, "Error data. in NOTIFY_FFF3_CHARACTERISTIC_UUID");
                return;
            }
            if (header != 50) {
                return;
            }

            Logger.info(TAG, "Receive Device Set value single.");

            // Byte 1 is a 1-based channel number. It is signed, so bytes above 127 become negative
            // and are rejected along with 0 and anything above 6.
            int index = fff3Value[1] - 1;
            if (index < 0 || index >= 6) {
                Logger.error(TAG, "Error data. channel index out of range in NOTIFY_FFF3_CHARACTERISTIC_UUID");
                return;
            }

            byte tempMode = fff3Value[2];
            // The target is in bytes 3 and 4 and the lower limit in bytes 5 and 6, both
            // little-endian. Example: mode 2 with bytes 0x2C 0x01 0x64 0x00 gives 300 and 100.
            // Mode 0 marks both as unset, mode 1 marks only the lower limit as unset, and the
            // 65535 marker is passed on as 16777215.
            int def = (0xFF & fff3Value[3]) | ((0xFF & fff3Value[4]) << 8);
            int lower = ((0xFF & fff3Value[6]) << 8) | (0xFF & fff3Value[5]);

            switch (tempMode) {
                case 0: {
                    // None model
                    lower = 65535;
                    def = 65535;
                }
                break;

                case 1: {
                    // Def model
                    lower = 65535;
                }
                break;

                default:
                    break;
            }

            tempManager.setTempModelByDevice(index,
                    def == 65535 ? 16777215 : def,
                    lower == 65535 ? 16777215 : lower);
        }

        // send message to ui.
        sendMessage(13, null, -1, -1);
    }

    /**
     * Gives each channel a new empty record list. It does nothing if TempManager has not been
     * created.
     */
    public void clearTempRecords() {
        if (null != tempManager) {
            for (ProbeInfo channel : tempManager.getChannels()) {
                channel.setTempRecords(new ArrayList<TempRecord>());
            }
        }
    }

    /**
     * Send the alarm enable command.
     *
     * @param pos
     */
    public void sendEnableAlarm(int pos) {

        Logger.info(TAG, "sendEnableAlarm, pos: " + pos);

        // Command 44 with the channel position in byte 1.
        byte[] cmd = new byte[] {(byte) 44, (byte) pos, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 44};

        sendData(writeCharacteristic, cmd);
    }

    public void unregisterCallback(TempMonitorCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
        Log.i(TAG, "unRegisterCallback, mCallbacks.size(): " + callbacks.size());
    }

    /**
     * Asks GlobalGatt to close all of its connections, not only this device's. It also stops the
     * receive thread, drops unparsed packets and resets the channels. The characteristic fields
     * and deviceAddress are left as they were.
     */
    public void close2() {
        Log.d(TAG, "close()");
        connected = false;
        globalGatt.closeAll();
        if (receiveThread != null) {
            receiveThread.stopReceiving();
        }

        if (receiveQueue != null) {
            synchronized (receiveQueue) {
                receiveQueue.clear();
            }
        }

        if (tempManager !=null) {
            tempManager.resetChannels();
        }
    }

    /**
     * Looks the channel up by pos and addresses the device with the cooking channel plus one, the
     * same 1-based numbering that fff3 parsing removes. A type-1 value sends a single target, any
     * other type sends a range, and no meat model clears the channel.
     */
    public void updateTempRangeSet2(int pos) {
        Logger.info(TAG, "updateTempRangeSet(), id: " + pos);
        ProbeInfo channel = tempManager.findChannel(pos);
        MeatModel model = channel.getCooking().getMeatModel();
        if (model != null) {
            TempValue tempValue = model.getTempValues().get(model.getSelectedIndex());
            if (tempValue.getType() == 1) {
                sendSetTempFloat(channel.getCooking().getChannel() + 1, tempValue.getValue());
            } else {
                sendSetTempRangeFloat(channel.getCooking().getChannel() + 1, tempValue.getHighTemp(), tempValue.getLowTemp());
            }
        } else {
            sendSetTempNone(channel.getCooking().getChannel() + 1);
        }
    }

    public boolean isConnected() {
        Log.d(TAG, "isConnected: " + connected);
        return connected;
    }

    public void sendSyncCommand() {
        // The only command written to the control characteristic (fff2); all others go to fff4.
        byte[] cmdSync = new byte[] {(byte) 40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 40};

        sendData(controlCharacteristic, cmdSync);
    }

    public void sendRequestStatus() {
        // Command 41 with no payload.
        byte[] cmdSync = new byte[] {(byte) 41, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 41};

        sendData(writeCharacteristic, cmdSync);
    }

    public void sendRequestMode() {
        // Command 42 with no payload. Besides explicit calls, it is sent by the 10 s timer and at
        // the end of each settings sync.
        byte[] cmdSync = new byte[] {(byte) 42, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 42};

        sendData(writeCharacteristic, cmdSync);
    }

    public void sendSyncRequest() {
        // Command 43 with no payload. A settings sync sends it for deviceType 2 and up instead of
        // writing each channel's range.
        byte[] cmdSync = new byte[] {(byte) 43, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 43};

        sendData(writeCharacteristic, cmdSync);
    }

    public void sendDeviceConfig() {
        // Command 35. Byte 1 is 0 when alarms are enabled and 1 when they are disabled, and byte 2
        // is the saved temperature unit.
        byte[] configCmd = new byte[] {(byte) 35,
                AppSettings.getAlarmSettings(application).isAlarmEnabled() ? (byte) 0x00 : (byte) 0x01,
                (byte) (AppSettings.getAlarmSettings(application).getTempUnit()), 0x00, 0x00, 0x00, 0x00,
                (byte) 35
        };

        sendData(writeCharacteristic, configCmd);
    }

    public BluetoothDevice getBluetoothDevice() {
        // Resolved through the adapter from the address stored by the last connect.
        return GlobalGatt.getInstance().getBluetoothAdapter().getRemoteDevice(deviceAddress);
    }

    public TempManager getTempManager() {
        // Created lazily here or in connect, whichever runs first, and then shared.
        if (null == tempManager) {
            tempManager = new TempManager(application);
        }

        return tempManager;
    }

    public void disconnect2() {
        Log.d(TAG, "disconnect()");
        // Only requests the disconnect. Cleanup follows when onConnectionStateChange posts message
        // 1, which runs close2 and notifies the listeners.
        globalGatt.disconnect(deviceAddress);
    }

    public void requestSync () {
        // Runs the same settings sync that follows connecting to a paired device, on the Handler's
        // thread and then a worker thread.
        sendMessage(11, null, -1, -1);
    }

    /**
     * Send the temperature settings of all channels to the device.
     */
    public void updateAllTempRangeSets() {
        // Applies the same per-channel rule as updateTempRangeSet2 to every channel, writing one
        // frame each. A settings sync calls it only for deviceType below 2.
        Logger.info(TAG, "updateTempRangeSet()");

        for (ProbeInfo channelInfo : tempManager.getChannels()) {
            MeatModel meatModel = channelInfo.getCooking().getMeatModel();

            if (meatModel != null) {
                TempValue tempValue = meatModel.getTempValues().get(meatModel.getSelectedIndex());
                if (tempValue.getType() == 1) {
                    sendSetTempFloat(channelInfo.getCooking().getChannel() + 1, tempValue.getValue());
                } else {
                    sendSetTempRangeFloat(channelInfo.getCooking().getChannel() + 1, tempValue.getHighTemp(), tempValue.getLowTemp());
                }
            } else {
                sendSetTempNone(channelInfo.getCooking().getChannel() + 1);
            }
        }
    }
}
