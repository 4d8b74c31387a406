/*
 * Plain holder for one alarm record: its channel, time, kind, temperature, state, text and whether
 * it was acknowledged. No method does more than get or set a field.
 */
package com.calmetia.bleapp.bekooc.model;

import java.util.Date;

/**
 * One raised alarm, kept in the alarm list. type: 0 timer, 1 temperature, 2 disconnect.
 */
public class AlarmInfo {
    private int channel;
    private Date time;
    /**
     * Only the codes listed above are named, and no check rejects other values.
     */
    private int type;
    /**
     * An int, while preset targets are floats.
     */
    private int temp;
    private int alarmState;
    private String message;
    private boolean acknowledged;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(int alarmState) {
        this.alarmState = alarmState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }
}
