package com.calmetia.bleapp.bekooc.model;

/**
 * One target of a preset, in °C. type 1 is a single target (value), type 2 a range (highTemp,
 * lowTemp); flags is the label index into AppSettings.labelResIds.
 */
public class TempValue {
    private int type;
    private int flags;
    private float value;
    private float highTemp;
    private float lowTemp;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public float getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(float highTemp) {
        this.highTemp = highTemp;
    }

    public float getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(float lowTemp) {
        this.lowTemp = lowTemp;
    }
}
