/*
 * Keeps the app's small persistent settings in one private SharedPreferences file, each under its
 * own key. Objects arrive as JSON strings already serialized by callers such as ProbeStore and
 * WarningStore, and getters hand the raw string back, so parsing stays with those callers. Every
 * write uses apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a write in the same process sees the new value.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    /**
     * Every method opens this same file name, so all keys below share one store; changing the name
     * would leave already saved values behind in the old file.
     */
    private static String prefName = "SPConfigInfo";

    private static String lastTempSetKey = "SP_KEY_LAST_TEMP_SET_VALUE";
    private static String custName0Key = "SP_KEY_CUSTNAME_0";
    private static String custName1Key = "SP_KEY_CUSTNAME_1";
    private static String custName2Key = "SP_KEY_CUSTNAME_2";
    private static String custName3Key = "SP_KEY_CUSTNAME_3";
    private static String lastConnectedAddressKey = "SPKeyLastConnectedAddress";
    private static String systemSettingKey = "SP_KEY_SYSTEM_SETTING_INFO";
    private static String mainProbeKey = "SP_KEY_MAIN_PROBE_INFO";
    private static String mainAlarmKey = "SP_KEY_MAIN_ALARM_INFO";
    private static String languageKey = "SPLanguage";
    private static String customMeatKey = "SP_KEY_CUSTOM_MEAT_INFO";

    public static int getLanguage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Defaults to 0 when no language was ever saved, which LocaleManager maps to the system
        // locale.
        return sp.getInt(languageKey, 0);
    }

    public static void setLanguage(Context context, int language) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(languageKey, language);
        editor.apply();
    }

    public static void saveSystemSetting(Context context, String json) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(systemSettingKey, json);
        editor.apply();
    }

    public static String getSystemSetting(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // null until saveSystemSetting first runs.
        return sp.getString(systemSettingKey, null);
    }

    public static void saveMainProbe(Context context, String json) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Holds the whole probe list as one JSON string, overwritten as a whole by each ProbeStore
        // save.
        editor.putString(mainProbeKey, json);
        editor.apply();
    }

    public static String getMainProbe(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getString(mainProbeKey, null);
    }

    public static void saveMainAlarm(Context context, String json) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Holds the whole alarm list JSON that WarningStore reads, changes and writes back.
        editor.putString(mainAlarmKey, json);
        editor.apply();
    }

    public static String getMainAlarm(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // null until first saved; WarningStore treats null and an empty string alike and writes an
        // empty list in their place.
        return sp.getString(mainAlarmKey, null);
    }

    public static void saveLastTempSet(Context context, String json) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(lastTempSetKey, json);
        editor.apply();
    }

    public static void saveCustomMeat(Context context, String json) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(customMeatKey, json);
        editor.apply();
    }

    public static String getCustomMeat(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // Null until the first custom meat is saved.
        return sp.getString(customMeatKey, null);
    }
}
