/*
 * Persists the alarm list as one JSON string through PrefsStore. Each read parses a fresh copy,
 * and each change loads the list, edits it and saves the whole list back, so edits to a list from
 * getWarnings stay unsaved unless passed to saveConfig.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorravik.libs.utils.JsonUtils;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmListModel;

import java.util.ArrayList;

public class WarningStore {
    private static final String TAG = "WarningStore";

    public static ArrayList<AlarmInfo> getWarnings(Context context) {
        AlarmListModel config = loadConfig(context);
        return config.getAlarms();
    }

    public static void saveConfig(Context context, AlarmListModel config) {
        saveJson(context, JsonUtils.toJson(config));
    }

    public static void addWarning(Context context, AlarmInfo info) {
        AlarmListModel config = loadConfig(context);
        ArrayList<AlarmInfo> warnings = config.getAlarms();
        // Appends without checking for duplicates.
        warnings.add(info);
        saveConfig(context, config);
    }

    public static void saveJson(Context context, String json) {
        PrefsStore.saveMainAlarm(context, json);
    }

    public static void acknowledgeAll(Context context) {
        AlarmListModel config = loadConfig(context);
        ArrayList<AlarmInfo> warnings = config.getAlarms();
        for (AlarmInfo info : warnings) {
            // Marks every stored warning acknowledged, including older ones; none are removed.
            info.setAcknowledged(true);
        }

        saveConfig(context, config);
    }

    public static AlarmListModel loadConfig(Context context) {
        String json = PrefsStore.getMainAlarm(context);
        // With nothing stored, an empty list is saved right away, so later loads parse it instead
        // of building a new one.
        if (!TextUtils.isEmpty(json)) {
            return JsonUtils.fromJson(json, AlarmListModel.class);
        } else {
            AlarmListModel config = new AlarmListModel();
            ArrayList<AlarmInfo> warnings = new ArrayList<>();
            config.setAlarms(warnings);
            saveConfig(context, config);
            return config;
        }
    }
}
