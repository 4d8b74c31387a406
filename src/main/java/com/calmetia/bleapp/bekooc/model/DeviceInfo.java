/*
 * Plain holder for the paired thermometer, stored inside AlarmSettings and so saved with the
 * settings JSON. Each member only gets or sets a field.
 */
package com.calmetia.bleapp.bekooc.model;

/**
 * The paired thermometer: its address, advertised name and firmware version.
 */
public class DeviceInfo {
    private String address;
    private String name;
    private String firmwareVersion;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
