package com.calmetia.bleapp.bekooc.utils;

/**
 * Events of TempMonitorManager, delivered on the main thread. Every method is an empty default, so a
 * screen overrides only what it needs.
 */
public class TempMonitorCallback {
    public void onConnectionStateChange(boolean connected) {
    }

    public void onDataChanged() {
    }

    public void onTimeTicker() {
    }

    public void onRssiRead(int rssi) {
    }

    public void onFirmwareRead(String version) {
    }

    public void onProbeListChangedByDevice() {
    }

    public void onError(int code) {
    }

    public void onReadyIndication() {
    }

    public void onBatteryChanged(int percent) {
    }

    public void onClearAlarm() {
    }

    public void onVerifyFailed() {
    }

    public void onModeUpdated(int mode) {
    }
}
