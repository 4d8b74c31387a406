package com.calmetia.bleapp.bekooc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the six-probe Bluetooth LE thermometer: the device itself is not rebuilt. It runs on
 * Robolectric's Bluetooth shadows and plays the device's side of the protocol: it advertises a
 * "BBQ" name with its device type, serves the GATT services and characteristics, answers each
 * command frame the app writes, and streams a 12-byte temperature packet each second from the
 * temperatures that a run or test sets (EMPTY for a probe that is not plugged in). Targets are kept
 * in degrees F, as the device reports them. Used by the start command and the tests only.
 */
public class ThermometerStandIn {
    // The device protocol, one table. UUIDs are 16-bit ids of the Bluetooth base UUID.
    static final UUID MAIN_SERVICE = uuid("fff0");
    static final UUID NOTIFY = uuid("fff1");       // notify: 8-byte status frames
    static final UUID CONTROL = uuid("fff2");      // write: sync command
    static final UUID TARGETS = uuid("fff3");      // notify: probe targets (20-byte all, 8-byte one)
    static final UUID WRITE = uuid("fff4");        // write: every other command
    static final UUID TEMPERATURES = uuid("fff5"); // notify: 12-byte temperature packets
    static final UUID INFO_SERVICE = uuid("180a");
    static final UUID FIRMWARE = uuid("2a26");     // read: firmware version string
    static final UUID CLIENT_CONFIG = uuid("2902");
    // Frame headers: every frame is 8 bytes with the header as first and last byte.
    static final int SYNC = 40, REQUEST_STATUS = 41, REQUEST_MODE = 42, SYNC_REQUEST = 43,
            ENABLE_ALARM = 44, TEMP_STATUS = 45, SET_NONE = 46, SET_TARGET = 34, CONFIG = 35;
    static final int READY = 33, MODE = 36, BATTERY = 38, ALL_TARGETS = 39, ONE_TARGET = 50;
    static final int NO_TARGET = 4095;
    static final byte DEVICE_TYPE = 2;

    public static final int EMPTY = 65526;
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String NAME = "BBQ-6P";
    public static final String FIRMWARE_VERSION = "V1.0.3";

    private final int[] temperatures = {EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY};
    private final int[] upper = {NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET};
    private final int[] lower = {NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET, NO_TARGET};
    private int battery = 80;
    private int mode;
    private boolean alarmOn = true;
    private boolean celsius = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private boolean running;

    private final Runnable second = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (connected && shadowOf(gatt).isClosed()) {
                connected = false; // the app closed the link without a disconnect
            }
            if (connected) {
                byte[] packet = new byte[12];
                for (int i = 0; i < 6; i++) {
                    packet[i * 2] = (byte) temperatures[i];
                    packet[i * 2 + 1] = (byte) (temperatures[i] >> 8);
                }
                send(TEMPERATURES, packet);
            } else {
                advertise();
            }
            handler.postDelayed(this, 1000);
        }
    };

    public ThermometerStandIn() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /** Powers the device on: it advertises each second, and streams once connected. */
    public void start() {
        running = true;
        handler.post(second);
    }

    /** Powers the device off: the link drops and it falls silent. */
    public void stop() {
        running = false;
        if (connected) {
            connected = false;
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }

    public void setTemperature(int probe, int celsius) {
        temperatures[probe] = celsius;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    /** A target set on the device itself, in degrees F; reported to a connected app at once. */
    public void setTarget(int probe, int fahrenheit) {
        upper[probe] = fahrenheit;
        lower[probe] = NO_TARGET;
        reportTarget(probe, 1);
    }

    /** The single target or range high the device keeps for a probe, in degrees F. */
    public int targetOf(int probe) {
        return upper[probe];
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isCelsius() {
        return celsius;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public int getMode() {
        return mode;
    }

    private void advertise() {
        byte[] name = NAME.getBytes();
        byte[] record = new byte[3 + 2 + name.length + 5];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        int at = 5 + name.length;
        record[at] = 4;
        record[at + 1] = 0x59;
        record[at + 2] = DEVICE_TYPE;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** A new GATT connection from the app: serve the services, then accept the link. */
    private void serve(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService main = new BluetoothGattService(MAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID id : new UUID[] {NOTIFY, TARGETS, TEMPERATURES}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            main.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        for (UUID id : new UUID[] {CONTROL, WRITE}) {
            main.addCharacteristic(new BluetoothGattCharacteristic(id,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(FIRMWARE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue(FIRMWARE_VERSION.getBytes());
        info.addCharacteristic(firmware);
        shadow.addDiscoverableService(main);
        shadow.addDiscoverableService(info);
        shadow.setRssi(-60);
        shadow.setGattCallback(new Link());
        handler.post(() -> {
            connected = true;
            shadow.notifyConnection(ADDRESS);
        });
    }

    /** Sees what the app does on the link, hands it on to the app's callback, and answers it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                connected = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] frame = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            handler.post(() -> answer(frame));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    private void answer(byte[] f) {
        if (f.length != 8 || f[0] != f[7]) {
            return;
        }
        int channel = f[1] - 1;
        switch (f[0]) {
            case SYNC:
                send(NOTIFY, frame(READY, 0));
                break;
            case REQUEST_STATUS:
                send(NOTIFY, frame(BATTERY, battery));
                break;
            case REQUEST_MODE:
                send(NOTIFY, frame(MODE, mode));
                send(NOTIFY, frame(BATTERY, battery));
                break;
            case SYNC_REQUEST:
                byte[] all = new byte[20];
                all[0] = ALL_TARGETS;
                all[19] = ALL_TARGETS;
                for (int i = 0; i < 6; i++) {
                    all[i * 3 + 1] = (byte) upper[i];
                    all[i * 3 + 2] = (byte) (((upper[i] >> 8) & 0xF) << 4 | ((lower[i] >> 8) & 0xF));
                    all[i * 3 + 3] = (byte) lower[i];
                }
                send(TARGETS, all);
                break;
            case TEMP_STATUS:
                mode = f[1];
                break;
            case CONFIG:
                alarmOn = f[1] == 0;
                celsius = f[2] == 0;
                break;
            case SET_NONE:
                upper[channel] = NO_TARGET;
                lower[channel] = NO_TARGET;
                reportTarget(channel, 0);
                break;
            case SET_TARGET:
                upper[channel] = (f[3] & 0xFF) | (f[4] & 0xFF) << 8;
                lower[channel] = f[2] == 2 ? (f[5] & 0xFF) | (f[6] & 0xFF) << 8 : NO_TARGET;
                reportTarget(channel, f[2]);
                break;
            default: // ENABLE_ALARM and unknown frames need no answer
                break;
        }
    }

    private void reportTarget(int probe, int kind) {
        byte[] f = frame(ONE_TARGET, probe + 1);
        f[2] = (byte) kind;
        if (kind != 0) {
            f[3] = (byte) upper[probe];
            f[4] = (byte) (upper[probe] >> 8);
        }
        if (kind == 2) {
            f[5] = (byte) lower[probe];
            f[6] = (byte) (lower[probe] >> 8);
        }
        send(TARGETS, f);
    }

    private static byte[] frame(int header, int first) {
        return new byte[] {(byte) header, (byte) first, 0, 0, 0, 0, 0, (byte) header};
    }

    /** Notifies the app on a characteristic, if the app has switched its notifications on. */
    private void send(UUID id, byte[] value) {
        if (!connected || !notifying.contains(id)) {
            return;
        }
        BluetoothGattCharacteristic c = gatt.getService(MAIN_SERVICE).getCharacteristic(id);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
