/*
 * Wraps Android BLE GATT access behind one process-wide instance. connect opens one connection per
 * address, with a QueuedCallback around the caller's callback. The read, write and notification
 * methods wrap each request in an Operation and enqueue it, and next starts the head of the queue
 * when nothing is busy. done is reached from the matching completion callback, a failed start or
 * the timeout; it clears busy and starts the next request. The queue and the busy flag are guarded
 * by the queue lock, and the map of connections by the instance lock. init(Context) must run
 * before getInstance returns anything but null.
 */
package com.dorravik.libs.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Holds one BluetoothGatt per device address and runs the read, write and notification requests
 * one at a time, as Android allows only one outstanding GATT operation: each waits for the
 * completion callback of the one before (seen through a wrapper of the caller's callback), or
 * for a timeout when none comes.
 */
public class GlobalGatt {
    private static final String TAG = "GlobalGatt";
    /**
     * The standard Client Characteristic Configuration descriptor UUID.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds that one request may wait for its completion callback before the queue moves
     * on.
     */
    private static final long OPERATION_TIMEOUT = 3000L;
    private static GlobalGatt instance;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private final HashMap<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
    private final LinkedList<Operation> queue = new LinkedList<Operation>();
    private boolean busy;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted once for each started request; when it fires, it frees the queue so that a lost
     * callback cannot stall later requests.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Logger.error(TAG, "operation timed out");
            done();
        }
    };

    /**
     * One queued request; run returns false when it could not be started, so no callback will come.
     */
    private abstract static class Operation {
        final String address;

        Operation(String address) {
            this.address = address;
        }

        abstract boolean run(BluetoothGatt gatt);
    }

    public static void init(Context context) {
        // Replaces any earlier instance, so connections held by that instance are no longer
        // reachable through getInstance.
        instance = new GlobalGatt();
        instance.context = context;
        instance.init();
    }

    public static GlobalGatt getInstance() {
        return instance;
    }

    public void init() {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Replaces any earlier connection to this address.
     */
    public synchronized void connect(String address, BluetoothGattCallback callback) {
        // The old connection is closed before the new one takes the address.
        BluetoothGatt old = gatts.remove(address);
        if (old != null) {
            old.close();
        }
        // autoConnect false asks for a direct connection attempt now, rather than waiting in the
        // background.
        gatts.put(address, bluetoothAdapter.getRemoteDevice(address)
                .connectGatt(context, false, new QueuedCallback(callback)));
    }

    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            // Only disconnects: the BluetoothGatt stays in the map, so requests for this address
            // still find it until connect or closeAll replaces or closes it.
            gatt.disconnect();
        }
    }

    /**
     * Closes every connection and drops the pending requests.
     */
    public synchronized void closeAll() {
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
        synchronized (queue) {
            queue.clear();
            // busy is reset so that a request cut off by the close does not block requests
            // enqueued later.
            busy = false;
        }
        handler.removeCallbacks(timeout);
    }

    public void readCharacteristic(String address, final BluetoothGattCharacteristic characteristic) {
        enqueue(new Operation(address) {
            @Override
            boolean run(BluetoothGatt gatt) {
                return gatt.readCharacteristic(characteristic);
            }
        });
    }

    public void readRemoteRssi(String address) {
        enqueue(new Operation(address) {
            @Override
            boolean run(BluetoothGatt gatt) {
                return gatt.readRemoteRssi();
            }
        });
    }

    /**
     * The value is taken now: the caller may set the next one on the same characteristic
     * before this write runs.
     */
    public void writeCharacteristic(String address, final BluetoothGattCharacteristic characteristic) {
        // Example: write with A, set B, then write again; each queued run puts its own bytes back
        // before writing, so A and then B reach the device.
        final byte[] value = characteristic.getValue();
        enqueue(new Operation(address) {
            @Override
            boolean run(BluetoothGatt gatt) {
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    /**
     * Also writes the client configuration descriptor (0x2902), without which the device sends
     * no notifications.
     */
    public void setCharacteristicNotification(String address, final BluetoothGattCharacteristic characteristic,
                                              final boolean enable) {
        enqueue(new Operation(address) {
            @Override
            boolean run(BluetoothGatt gatt) {
                gatt.setCharacteristicNotification(characteristic, enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null) {
                    // No descriptor means no completion callback will come, so returning false
                    // makes next call done at once.
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
        });
    }

    private void enqueue(Operation operation) {
        synchronized (queue) {
            queue.add(operation);
        }
        next();
    }

    private void next() {
        Operation operation;
        synchronized (queue) {
            // Only one request is out at a time; while the queue is busy, a new request just waits
            // until done calls next.
            if (busy || queue.isEmpty()) {
                return;
            }
            operation = queue.removeFirst();
            busy = true;
        }
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = gatts.get(operation.address);
        }
        // Posted before run so that a synchronous failure, or a callback that arrives at once,
        // finds the timeout already there to remove.
        handler.postDelayed(timeout, OPERATION_TIMEOUT);
        // A missing connection or a refused start gets no callback, so done is called directly. A
        // run of such failures recurses through next and done once per request.
        if (gatt == null || !operation.run(gatt)) {
            done();
        }
    }

    private void done() {
        // Cancels the pending timeout before freeing the queue, so it cannot cut short the request
        // that next starts.
        handler.removeCallbacks(timeout);
        synchronized (queue) {
            busy = false;
        }
        next();
    }

    /**
     * Passes every event on to the caller's callback; the completions also start the next request.
     */
    private class QueuedCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback callback;

        QueuedCallback(BluetoothGattCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connection, discovery and notification events are not replies to queued requests, so
            // they are passed on without calling done.
            callback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The caller's callback runs before done, so it sees this result before the next
            // request is started.
            callback.onCharacteristicRead(gatt, characteristic, status);
            done();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
            done();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(gatt, descriptor, status);
            done();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            callback.onReadRemoteRssi(gatt, rssi, status);
            done();
        }
    }
}
