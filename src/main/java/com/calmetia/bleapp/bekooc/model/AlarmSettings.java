/*
 * Plain settings object whose field initialisers act as the defaults. A new instance, which
 * AppSettings returns when nothing is stored, starts with °C, ringtone, vibration, the disconnect
 * alarm and alarms all on. Every member except getTempUnit is a plain getter or setter.
 */
package com.calmetia.bleapp.bekooc.model;

/**
 * App and alarm settings, with the paired device (null when pairing is needed).
 */
public class AlarmSettings {
    private boolean celsius = true;
    private boolean ringtone = true;
    private boolean vibration = true;
    private boolean disconnectAlarm = true;
    private boolean alarmEnabled = true;
    /**
     * Starts at 15; no bound is checked when it is set.
     */
    private int alarmInterval = 15;
    /**
     * No initialiser, so it starts at 0.
     */
    private int muteType;
    /**
     * Null until a device is saved through AppSettings.saveDeviceInfo, and null stands for no
     * pairing.
     */
    private DeviceInfo deviceInfo;

    public boolean isCelsius() {
        return celsius;
    }

    public void setCelsius(boolean celsius) {
        this.celsius = celsius;
    }

    /**
     * The unit as the device code: 0 for °C, 1 for °F.
     */
    public int getTempUnit() {
        return celsius ? 0 : 1;
    }

    public boolean isRingtone() {
        return ringtone;
    }

    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public boolean isDisconnectAlarm() {
        return disconnectAlarm;
    }

    public void setDisconnectAlarm(boolean disconnectAlarm) {
        this.disconnectAlarm = disconnectAlarm;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public void setAlarmEnabled(boolean alarmEnabled) {
        this.alarmEnabled = alarmEnabled;
    }

    public int getAlarmInterval() {
        return alarmInterval;
    }

    public void setAlarmInterval(int alarmInterval) {
        this.alarmInterval = alarmInterval;
    }

    public int getMuteType() {
        return muteType;
    }

    public void setMuteType(int muteType) {
        this.muteType = muteType;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
