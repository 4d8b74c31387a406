/*
 * Keeps the live state of each probe channel and turns device data and UI actions into alarms,
 * dialogs and saved settings. The constructor builds one ProbeInfo per slot from ProbeStore.
 * parseTemperatures is fed each temperature frame and raises or clears meat alarms, while
 * checkChannels is the periodic tick that advances timers and ends sleeping periods. Setters
 * change the in-memory ProbeInfo, persist meat or colour through ProbeStore, and push range
 * changes to the device through TempMonitorManager on a new thread.
 */
package com.calmetia.bleapp.bekooc.utils;

import android.app.Application;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.MyApplication;
import com.calmetia.bleapp.bekooc.WarningDialogActivity;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmListModel;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.ProbeList;
import com.calmetia.bleapp.bekooc.model.TempValue;

import java.util.ArrayList;
import java.util.Date;

public class TempManager
{
    private static final String TAG = "TempManager";

    private Application app;
    /**
     * Positions in this list follow the stored probe order. parseTemperatures addresses channels
     * by position, and the other methods address them by channel id through findChannel.
     */
    private ArrayList<ProbeInfo> channels;
    private int lastSelected;
    /**
     * In-memory alarm list that starts empty; clearConfig empties its list in place, so any other
     * holder of that same list sees it emptied too.
     */
    private AlarmListModel config;

    public TempManager(Application app) {
        this.app = app;
        channels = new ArrayList<ProbeInfo>();
        config = new AlarmListModel();
        config.setAlarms(new ArrayList<AlarmInfo>());

        ProbeList probeList = ProbeStore.loadProbes(app);
        for (int i = 0; i < probeList.getProbes().size(); i++) {
            CookingModel model = probeList.getProbes().get(i);
            ProbeInfo info = new ProbeInfo();
            info.setCooking(model);
            info.setElapsedTime(0);
            info.setTimerTotal(0);
            // Every channel starts at 65526, the same value resetChannels writes back.
            info.setTemp(65526);
            channels.add(info);
        }
    }

    /**
     * Ends a sleeping period once the alarm interval in minutes has passed. A start 5 min 30 s ago
     * with an interval of 5 gives 330000 ms, then 330 s, then 5 min, so sleeping and alarming
     * clear; integer division turns 4 min 59 s into 4, which keeps the channel sleeping.
     */
    private void checkSleepTimeout(ProbeInfo probeInfo) {
        Date sleepStart = probeInfo.getSleepStart();
        boolean sleeping = probeInfo.isSleeping();

        if (sleepStart != null && sleeping) {
            Date now = new Date();
            long diffMs = now.getTime() - sleepStart.getTime();

            // 判断分针差
            long diffSecond = diffMs / 1000;
            long diffMinute = diffSecond / 60;

            Logger.debug(TAG, "checkUpdateSleepTime, diffms: " + diffMs + ", diffMin: " + diffMinute);

            if (diffMinute >= AppSettings.getAlarmSettings(app).getAlarmInterval()) {
                probeInfo.setSleeping(false);
                // The start time stays set, so when parseTemperatures raises this alarm again it
                // first sends the device an enable-alarm command.
                probeInfo.setAlarming(false);
            }
        }
    }
    private void showTempDialog(int id, int tempC, int alarmType) {
        AlarmInfo info = new AlarmInfo();
        info.setChannel(id);
        info.setTime(new Date());
        info.setType(WarningDialogActivity.TYPE_MEAT_ALARM);
        info.setTemp(tempC);
        info.setAlarmState(alarmType);

        ((MyApplication) app).startWarningDialogActivity(info);
    }

    private void showAlarmDialog(int id) {
        AlarmInfo info = new AlarmInfo();
        info.setChannel(id);
        info.setTime(new Date());
        info.setType(WarningDialogActivity.TYPE_TIME_ALARM);
        ProbeInfo probeInfo = findChannel(id);
        info.setMessage(probeInfo.getTimerName());

        ((MyApplication) app).startWarningDialogActivity(info);
    }

    public AlarmListModel getConfig() {
        return config;
    }

    /**
     * Removes the channel's temperature alarms; other channels' alarms and timer and disconnect
     * alarms stay. Only the list inside config is replaced, not the config object.
     */
    public void removeAlarms(int id) {
        ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
        if (config == null) {
            return;
        }
        for (AlarmInfo info : config.getAlarms()) {
            if (info.getChannel() != id || info.getType() != WarningDialogActivity.TYPE_MEAT_ALARM) {
                alarms.add(info);
            }
        }
        config.setAlarms(alarms);
    }

    public void setConfig(AlarmListModel config) {
        this.config = config;
    }

    public void parseTemperatures(byte[] bytes) {
        for (int i = 0; i < 6; i++) {
            // Channel i reads bytes 2i and 2i+1 as a little-endian unsigned 16-bit value. The mask
            // drops the sign bits the high byte gains when shifted, so bytes 0x2C and 0x81 give
            // 0x812C, 33068. bytes needs at least 12 entries and channels at least six.
            int value = (bytes[i * 2] & 255) | ((bytes[i * 2 + 1] << 8) & 65535);
            channels.get(i).setTemp(value);
            channels.get(i).recordTemp(value);

            // A channel that is not selected has its warning, alarm and sleep state reset on every
            // frame, before the alarm check below runs.
            if (!channels.get(i).isSelected()) {
                ((MyApplication) app).clearWarningInfo(i);
                channels.get(i).setAlarming(false);
                channels.get(i).setSleepStart(null);
                channels.get(i).setSleeping(false);
            }

            int alarmType = channels.get(i).getAlarmState();
            // A nonzero alarm state raises a dialog only on the change into alarming. While the
            // channel is alarming or sleeping no further dialog appears, and a zero state while
            // alarming clears the warning.
            if (!channels.get(i).isAlarming() && !channels.get(i).isSleeping() && alarmType != 0) {
                channels.get(i).setAlarming(true);

                // A start time left set here comes from a sleeping period that checkSleepTimeout
                // ended. The device gets position plus one, so position 0 is sent as 1, and
                // clearing the start afterwards sends this only once.
                if (channels.get(i).getSleepStart() != null) {
                    final int finalI = i;
                    new Thread(new Runnable() {
                        public void run() {
                            TempMonitorManager.getInstance().sendEnableAlarm(finalI + 1);
                        }
                    }).start();
                }

                channels.get(i).setSleepStart(null);

                showTempDialog(i, channels.get(i).getTemp(), alarmType);
            }
            else if(channels.get(i).isAlarming() && alarmType == 0) {
                ((MyApplication) app).clearWarningInfo(i);
                channels.get(i).setAlarming(false);
            }

            Logger.debug(TAG, "i: " + i + ", temp: " + value);
        }
    }

    /**
     * Matches the cooking channel id, not the list position; returns null when no channel has that
     * id.
     */
    public ProbeInfo findChannel(int id) {
        for (ProbeInfo info: channels) {
            if(info.getCooking().getChannel() == id) {
                return info;
            }
        }
        return null;
    }

    public void clearConfig() {
        if (config != null) {
            config.getAlarms().clear();
        }
    }

    public ArrayList<ProbeInfo> getChannels() {
        return channels;
    }

    /**
     * While sleeping, parseTemperatures raises no new dialog for this channel until
     * checkSleepTimeout ends the period or the channel is deselected.
     */
    public void markSleepStart(int id) {
        ProbeInfo info = findChannel(id);
        if (info != null) {
            info.setSleepStart(new Date());
            info.setSleeping(true);
        }
    }

    /**
     * Resets alarm state, sleep state and temperature for every channel, leaving timers and meat
     * settings as they are.
     */
    public void resetChannels() {
        for (ProbeInfo info: channels) {
            info.setSleepStart(null);
            info.setSleeping(false);
            info.setAlarming(false);
            info.setTemp(65526);
        }
    }

    /**
     * Clears the meat in memory and in ProbeStore, clearing the stored one even when no channel
     * matched, then sends the device the new range for that channel off the calling thread.
     */
    public void clearProbe(int select) {
        ProbeInfo probeInfo = findChannel(select);
        if (probeInfo != null) {
            probeInfo.setAlarming(false);
            probeInfo.setSleepStart(null);
            probeInfo.setSleeping(false);
            probeInfo.getCooking().setMeatModel(null);
        }

        ProbeStore.setProbeMeat(app, select, null);

        final int channel = select;
        new Thread(new Runnable() {
            public void run() {
                TempMonitorManager.getInstance().updateTempRangeSet2(channel);
            }
        }).start();
    }

    /**
     * One tick per call: each channel's timer advances, a finished timer raises a timer dialog,
     * and an ended sleeping period is cleared.
     */
    public void checkChannels() {
        for (ProbeInfo info: channels) {
            info.tickTimer();
            if (info.isTimerFinished()) {
                info.setTimerFired(true);
                showAlarmDialog(info.getCooking().getChannel());
            }

            checkSleepTimeout(info);
        }
    }

    public void clearTimer(int select) {
        ProbeInfo info = findChannel(select);
        if (info != null) {
            info.setTimerTotal(0);
            info.setElapsedTime(0);
            info.setTimerFired(false);
            info.setTimerName("");
        }
    }

    public void setLastSelected(int select) {
        lastSelected = select;
    }

    /**
     * Mirrors clearProbe with a meat instead of none: alarm and sleep reset in memory, meat saved
     * in ProbeStore and kept as the last temperature setting, then the device updated on a new
     * thread.
     */
    public void applyProbeSettings(int channel, MeatModel meat) {
        ProbeInfo info = findChannel(channel);
        if (info != null) {
            info.setAlarming(false);
            info.setSleepStart(null);
            info.setSleeping(false);
            info.getCooking().setMeatModel(meat);
        }

        ProbeStore.setProbeMeat(app, channel, meat);

        AppSettings.saveLastTempSet(app, meat);

        // 更新设备信息
        new Thread(new Runnable() {
            public void run() {
                TempMonitorManager.getInstance().updateTempRangeSet2(channel);
            }
        }).start();
    }

    /**
     * Clears alarming but leaves any sleeping period running; the index must stay between 0 and 5
     * for the ProbeStore icon getters.
     */
    public void setColorIndex(int select, int index) {
        ProbeInfo info = findChannel(select);
        if (info != null) {
            info.setAlarming(false);
            info.getCooking().setColorIndex(index);
        }

        ProbeStore.setProbeColor(app, select, index);
    }

    public void setTimer(int select, int value, String name) {
        ProbeInfo info = findChannel(select);
        if (info != null) {
            info.setTimerTotal(value);
            info.setElapsedTime(0);
            info.setTimerFired(false);
            info.setTimerName(name);
        }
    }

    /**
     * Both limits equal to 16777215 clear the channel's meat and stop. When only low equals it,
     * high is stored as a single target (type 1); otherwise high and low become a range (type 2).
     * Each limit is first passed through TemperatureUtils.toCelsius.
     */
    public void setTempModelByDevice(int select, int high, int low) {
        Logger.debug(TAG, "setTempModelByDevice, select: " + select + ", tempHigh: " + high + ", tempLow: " + low);

        ProbeInfo info = findChannel(select);
        if (high == 16777215 && low == 16777215) {
            if (info != null) {
                info.setAlarming(false);
                info.setSleepStart(null);
                info.setSleeping(false);
                info.getCooking().setMeatModel(null);
            }

            ProbeStore.setProbeMeat(app, select, null);
            return;
        }

        // With no meat stored, a new non-preset entry with one TempValue in the current
        // temperature unit is built. Either way the entry is changed in place and saved at the end
        // through setProbeMeat.
        MeatModel meatInfo = ProbeStore.findProbeMeat(app, select);
        if (meatInfo == null) {
            meatInfo = new MeatModel();
            meatInfo.setPreset(false);
            meatInfo.setName("");
            ArrayList<TempValue> tempValues = new ArrayList<TempValue>();
            TempValue val = new TempValue();
            val.setFlags(6);
            tempValues.add(val);
            meatInfo.setTempValues(tempValues);
            meatInfo.setTempUnit(AppSettings.getAlarmSettings(app).getTempUnit());
        }

        TempValue tempValue = meatInfo.getTempValues().get(meatInfo.getSelectedIndex());

        if (low == 16777215) {
            tempValue.setType(1);
            tempValue.setValue(TemperatureUtils.toCelsius(false, high));
        } else {
            tempValue.setType(2);
            tempValue.setHighTemp(TemperatureUtils.toCelsius(false, high));
            tempValue.setLowTemp(TemperatureUtils.toCelsius(false, low));
        }

        if (info != null) {
            info.setAlarming(false);
            info.setSleepStart(null);
            info.setSleeping(false);
            info.getCooking().setMeatModel(meatInfo);
        }

        ProbeStore.setProbeMeat(app, select, meatInfo);
    }

    /**
     * The mode the device reports is its mute type, the value sendTempStatus sends. It is saved only
     * when it changed, as it comes every 10 s.
     */
    public void setMode(byte mode) {
        AlarmSettings settings = AppSettings.getAlarmSettings(app);
        if (settings.getMuteType() != mode) {
            settings.setMuteType(mode);
            AppSettings.saveAlarmSettings(app, settings);
        }
    }
}
