package com.calmetia.bleapp.bekooc.model;

import java.util.ArrayList;

/**
 * The stored alarm history, also the list of alarms open in the alarm dialog.
 */
public class AlarmListModel {
    private ArrayList<AlarmInfo> alarms;

    public ArrayList<AlarmInfo> getAlarms() {
        return alarms;
    }

    public void setAlarms(ArrayList<AlarmInfo> alarms) {
        this.alarms = alarms;
    }
}
