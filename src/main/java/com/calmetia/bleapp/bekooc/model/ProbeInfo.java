/*
 * Holds what the app knows about one probe channel while it runs: the stored slot, the latest
 * reading, the alarm and sleep flags, a count-up timer and the samples for the graph.
 * getAlarmState derives the alarm kind from the reading and the slot's selected target. tickTimer
 * and isTimerFinished drive the timer together with the caller-set timerFired flag. recordTemp
 * appends samples and skips the empty-socket code.
 */
package com.calmetia.bleapp.bekooc.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Live state of one probe channel (in memory only): reading, alarm latches, timer and graph
 * history. A reading of 65526 means the socket is empty.
 */
public class ProbeInfo {
    private CookingModel cooking;
    /**
     * Starts at the empty-socket code, so a new channel reads as unplugged until a reading
     * arrives.
     */
    private int temp = 65526;
    private boolean alarming;
    private boolean sleeping;
    private Date sleepStart;
    private int elapsedTime;
    private int timerTotal;
    private String timerName;
    private boolean timerFired;
    private ArrayList<TempRecord> tempRecords = new ArrayList<TempRecord>();

    public CookingModel getCooking() {
        return cooking;
    }

    public void setCooking(CookingModel cooking) {
        this.cooking = cooking;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    /**
     * True when a probe is plugged in.
     */
    public boolean isSelected() {
        return temp != 65526;
    }

    /**
     * 0 none; single target reached 3; range: above high 1, below low 2.
     */
    public int getAlarmState() {
        // cooking must be set before this is called; only its preset may be null.
        MeatModel meat = cooking.getMeatModel();
        if (!isSelected() || meat == null) {
            return 0;
        }
        TempValue value = meat.getTempValues().get(meat.getSelectedIndex());
        // Example: with a single target of 63, the result is 3 once the reading is 63 or more, and
        // 0 below that.
        if (value.getType() == 1) {
            return temp >= value.getValue() ? 3 : 0;
        }
        if (value.getType() == 2) {
            // Example: with a range of 60 to 70, the result is 1 at 71, 2 at 59 and 0 anywhere
            // from 60 to 70, ends included.
            if (temp > value.getHighTemp()) {
                return 1;
            }
            if (temp < value.getLowTemp()) {
                return 2;
            }
        }
        return 0;
    }

    public boolean isAlarming() {
        return alarming;
    }

    public void setAlarming(boolean alarming) {
        this.alarming = alarming;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public Date getSleepStart() {
        return sleepStart;
    }

    public void setSleepStart(Date sleepStart) {
        this.sleepStart = sleepStart;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public int getTimerTotal() {
        return timerTotal;
    }

    public void setTimerTotal(int timerTotal) {
        this.timerTotal = timerTotal;
    }

    public String getTimerName() {
        return timerName;
    }

    public void setTimerName(String timerName) {
        this.timerName = timerName;
    }

    public boolean isTimerFired() {
        return timerFired;
    }

    public void setTimerFired(boolean timerFired) {
        this.timerFired = timerFired;
    }

    /**
     * Adds one second while a timer is set and not yet run out.
     */
    public void tickTimer() {
        // A total of 0 means no timer. With a total of 3, three ticks reach 3 and later ticks
        // leave it there.
        if (timerTotal > 0 && elapsedTime < timerTotal) {
            elapsedTime++;
        }
    }

    public boolean isTimerFinished() {
        // Stays true after the timer runs out until timerFired is set, so every check in between
        // reports the finish again.
        return timerTotal > 0 && elapsedTime >= timerTotal && !timerFired;
    }

    /**
     * Adds a graph sample; the empty-socket value is not a temperature and is skipped.
     */
    public void recordTemp(int value) {
        if (value == 65526) {
            return;
        }
        TempRecord record = new TempRecord();
        // Each sample is stamped with the time of this call.
        record.setDate(new Date());
        record.setTemperature(value);
        tempRecords.add(record);
    }

    public ArrayList<TempRecord> getTempRecords() {
        return tempRecords;
    }

    public void setTempRecords(ArrayList<TempRecord> tempRecords) {
        this.tempRecords = tempRecords;
    }
}
