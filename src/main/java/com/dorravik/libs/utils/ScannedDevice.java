package com.dorravik.libs.utils;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen in a scan, with its signal strength and advertised device type.
 */
public class ScannedDevice {
    public BluetoothDevice device;
    public int rssi;
    public boolean connected;
    public byte deviceType;

    public ScannedDevice(BluetoothDevice device, int rssi, boolean connected, byte deviceType) {
        this.device = device;
        this.rssi = rssi;
        this.connected = connected;
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        return "ScannedDevice{" + device.getAddress() + ", rssi=" + rssi + ", type=" + deviceType + "}";
    }
}
