package com.calmetia.bleapp.bekooc.utils;

import android.content.Context;

import com.dorravik.libs.utils.JsonUtils;
import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempValue;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * App settings (with the paired device inside them), the built-in meat presets and the custom meats,
 * all stored as JSON through PrefsStore.
 */
public class AppSettings {

    /**
     * Doneness labels, indexed by TempValue flags. Index 6 marks a custom or device-made target.
     */
    public static final int[] labelResIds = new int[] {
            R.string.label_rare, R.string.label_medium_rare, R.string.label_medium,
            R.string.label_medium_well, R.string.label_well_done, R.string.label_done, R.string.label_custom };

    // Built-in presets, id = index + 1: beef, lamb, pork, chicken, fish. Targets in degrees C.
    private static final int[] meatNames = new int[] {
            R.string.meat_beef, R.string.meat_lamb, R.string.meat_pork, R.string.meat_chicken, R.string.meat_fish };
    private static final int[] meatIcons = new int[] {
            R.mipmap.meat_beef, R.mipmap.meat_lamb, R.mipmap.meat_pork, R.mipmap.meat_chicken, R.mipmap.meat_fish };
    private static final int[] flagIcons = new int[] {
            R.mipmap.flag_beef, R.mipmap.flag_lamb, R.mipmap.flag_pork, R.mipmap.flag_chicken, R.mipmap.flag_fish };
    private static final float[][] presetTemps = new float[][] {
            {52, 57, 63, 68, 74}, {52, 57, 63, 68, 74}, {63}, {74}, {63} };

    /**
     * Never null: a default object when nothing is stored yet.
     */
    public static synchronized AlarmSettings getAlarmSettings(Context context) {
        AlarmSettings settings = JsonUtils.fromJson(PrefsStore.getSystemSetting(context), AlarmSettings.class);
        return settings != null ? settings : new AlarmSettings();
    }

    public static synchronized void saveAlarmSettings(Context context, AlarmSettings settings) {
        PrefsStore.saveSystemSetting(context, JsonUtils.toJson(settings));
    }

    /**
     * Null when no device is paired.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        return getAlarmSettings(context).getDeviceInfo();
    }

    public static synchronized void saveDeviceInfo(Context context, DeviceInfo info) {
        AlarmSettings settings = getAlarmSettings(context);
        settings.setDeviceInfo(info);
        saveAlarmSettings(context, settings);
    }

    public static void saveLastTempSet(Context context, MeatModel meat) {
        PrefsStore.saveLastTempSet(context, JsonUtils.toJson(meat));
    }

    /**
     * The built-in presets followed by the saved custom meats.
     */
    public static synchronized ArrayList<MeatModel> getMeatList(Context context) {
        ArrayList<MeatModel> list = new ArrayList<MeatModel>();
        for (int i = 0; i < presetTemps.length; i++) {
            MeatModel meat = new MeatModel();
            meat.setId(i + 1);
            meat.setPreset(true);
            meat.setTempValues(getPresetValues(i));
            meat.setDefaults(getPresetValues(i));
            list.add(meat);
        }
        list.addAll(getCustomMeats(context));
        return list;
    }

    /**
     * Custom meats are never removed from storage, so the count gives each a new id after the presets.
     */
    public static synchronized void saveMeat(Context context, MeatModel meat) {
        ArrayList<MeatModel> meats = getCustomMeats(context);
        meat.setId(presetTemps.length + meats.size() + 1);
        meats.add(meat);
        PrefsStore.saveCustomMeat(context, JsonUtils.toJson(meats));
    }

    public static int getUserId(Context context) {
        return 0;
    }

    public static int getMeatIcon(MeatModel meat) {
        return meat.isPreset() ? meatIcons[meat.getId() - 1] : R.mipmap.meat_custom;
    }

    public static int getMainMeatIcon(MeatModel meat) {
        return meat.isPreset() ? flagIcons[meat.getId() - 1] : R.mipmap.flag_custom;
    }

    public static String getMeatName(Context context, MeatModel meat) {
        return meat.isPreset() ? context.getString(meatNames[meat.getId() - 1]) : meat.getName();
    }

    public static TempValue getDefaultValue(ArrayList<TempValue> defaults, int index) {
        return defaults.get(index);
    }

    private static ArrayList<TempValue> getPresetValues(int preset) {
        ArrayList<TempValue> values = new ArrayList<TempValue>();
        for (int i = 0; i < presetTemps[preset].length; i++) {
            TempValue value = new TempValue();
            value.setType(1);
            // One target is labelled "done"; five are rare to well done.
            value.setFlags(presetTemps[preset].length == 1 ? 5 : i);
            value.setValue(presetTemps[preset][i]);
            values.add(value);
        }
        return values;
    }

    private static ArrayList<MeatModel> getCustomMeats(Context context) {
        MeatModel[] meats = JsonUtils.fromJson(PrefsStore.getCustomMeat(context), MeatModel[].class);
        return meats != null ? new ArrayList<MeatModel>(Arrays.asList(meats)) : new ArrayList<MeatModel>();
    }
}
