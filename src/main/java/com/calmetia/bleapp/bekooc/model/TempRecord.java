package com.calmetia.bleapp.bekooc.model;

import java.util.Date;

/**
 * One graph sample: when it was read and its temperature in °C.
 */
public class TempRecord {
    private Date date;
    private float temperature;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
