/*
 * Shows the paired device's name and firmware version and lets the user change the stored alarm
 * settings: temperature unit, alarm on/off, ringtone, vibration and reminder interval. Each toggle
 * reads AlarmSettings from AppSettings, flips one flag, saves it and re-runs initValues so the
 * screen is redrawn from storage. Unit and interval changes also push the device config through
 * TempMonitorManager on a new thread. Delete clears the stored device, resets background
 * auto-connect and opens pairing. A callback registered in onCreate and removed in onDestroy
 * redraws the screen when the firmware version is read.
 */
package com.calmetia.bleapp.bekooc;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.listener.DialogClickListener;
import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.view.CycleWheelView;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends MyBaseActivity implements View.OnClickListener {
    private final static String TAG = DeviceInfoActivity.class.getName();
    private final static boolean D = true;

    private View mActivityView;

    private ImageView mivBack;
    private ImageView mivDelete;
    private TextView mtvName;
    private TextView mtvPin;
    private TextView mtvFirmwareVersion;

    private RelativeLayout mrlAlarmInterval;
    private TextView mtvAlarmInterval;

    private ImageView mivUnit;
    private ImageView mivAlarm;
    private ImageView mivAlarmRing;
    private ImageView mivAlarmVib;

    // 报警间隔选择弹窗
    PopupWindow mIntervalPopupWindow;

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mivDelete.setOnClickListener(this);

        mrlAlarmInterval.setOnClickListener(this);
        mivUnit.setOnClickListener(this);
        mivAlarm.setOnClickListener(this);
        mivAlarmRing.setOnClickListener(this);
        mivAlarmVib.setOnClickListener(this);
    }

    @Override
    protected void initValues() {
        Logger.info(TAG, "initValues");

        // Read fresh on every refresh, so the icons always reflect what was last saved, not any
        // in-memory copy.
        AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);

        DeviceInfo deviceInfo = AppSettings.getDeviceInfo(context);
        // Whenever a device is stored, the name is set from a fixed string resource; with no
        // device the label keeps its layout text.
        if (deviceInfo != null) {
            mtvName.setText(R.string.device_name_default);
        }

        // The "---" placeholder stays when there is no stored device or its version string is
        // empty.
        String version = "---";
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getFirmwareVersion())) {
            version = deviceInfo.getFirmwareVersion();
        }
        Logger.debug(TAG, "version: " + version);
        mtvFirmwareVersion.setText(version);

        // Each icon shows one saved flag: the C or F icon for the unit, and on/off icons for
        // alarm, ringtone and vibration.
        mivUnit.setImageResource(alarmSettings.isCelsius() ? R.mipmap.device_selected_c : R.mipmap.device_selected_f);
        mivAlarm.setImageResource(alarmSettings.isAlarmEnabled() ? R.mipmap.device_on : R.mipmap.device_off);
        mivAlarmRing.setImageResource(alarmSettings.isRingtone() ? R.mipmap.device_on : R.mipmap.device_off);
        mivAlarmVib.setImageResource(alarmSettings.isVibration() ? R.mipmap.device_on : R.mipmap.device_off);

        // Interval is stored in minutes; for example, 15 is shown as 15 followed by the minutes
        // label.
        mtvAlarmInterval.setText(alarmSettings.getAlarmInterval() + " " + getString(R.string.minutes));
    }

    @Override
    protected void initView() {
        View view = View.inflate(context, R.layout.activity_device_info, null);
        addViewToContainer(view);
        mActivityView = view;

        mivBack = (ImageView)getView(R.id.ivBack);
        mivDelete = (ImageView)getView(R.id.ivDelete);
        mtvName = (TextView)getView(R.id.tvName);
        mtvPin = (TextView)getView(R.id.tvPin);
        mtvFirmwareVersion = (TextView)getView(R.id.tvFirmwareVersion);
        mtvAlarmInterval = (TextView)getView(R.id.tvAlarmInterval);
        mrlAlarmInterval = (RelativeLayout)getView(R.id.rlAlarmInterval);

        mivUnit = (ImageView)getView(R.id.ivUnit);
        mivAlarm = (ImageView)getView(R.id.ivAlarm);
        mivAlarmRing = (ImageView)getView(R.id.ivAlarmRing);
        mivAlarmVib = (ImageView)getView(R.id.ivAlarmVib);
    }

    /**
     * Activity return
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Loaded before branching so each toggle flips the currently saved value. The delete
        // listener also writes through this same instance.
        AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);

        if (v == mivBack) {
            finish();
            return;
        }else if (v == mrlAlarmInterval) {
            showAlarmIntervalPopupWindow();
            return;
        }else if (v == mivUnit) {
            alarmSettings.setCelsius(!alarmSettings.isCelsius());
            AppSettings.saveAlarmSettings(context, alarmSettings);

            // The config push runs on a separate thread, off the main thread. Only the unit toggle
            // sends it here; the other toggles only save locally.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TempMonitorManager.getInstance().sendDeviceConfig();
                }
            }).start();
        }else if (v == mivAlarm) {
            alarmSettings.setAlarmEnabled(!alarmSettings.isAlarmEnabled());
            AppSettings.saveAlarmSettings(context, alarmSettings);
        }else if (v == mivAlarmRing) {
            alarmSettings.setRingtone(!alarmSettings.isRingtone());
            AppSettings.saveAlarmSettings(context, alarmSettings);
        }else if (v == mivAlarmVib) {
            alarmSettings.setVibration(!alarmSettings.isVibration());
            AppSettings.saveAlarmSettings(context, alarmSettings);
        }else if (v == mivDelete) {
            // Confirming clears the device from the saved settings, resets the background
            // auto-connect scanner and asks the application to start pairing. The return skips the
            // redraw below.
            DialogUtils.showDeleteConfirmDialog(context, new DialogClickListener() {
                @Override
                public void onClick(Dialog dialog, View view) {
                    alarmSettings.setDeviceInfo(null);
                    AppSettings.saveAlarmSettings(context, alarmSettings);

                    BackgroundScanAutoConnected.getInstance().reset();
                    ((MyApplication) getApplication()).startPairActivity();
                }
            }, null, true);
            return;
        }

        // Reached only by the toggle branches; it redraws every control from the just-saved
        // settings.
        initValues();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        // Must be paired with the unregister in onDestroy so the manager holds this callback only
        // while the activity exists.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy()");

        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
    }

    private void changeFragment(int index) {

    }

    /**
     * The wheel lists 12 labels from 5 to 60 minutes in steps of 5. Index and interval convert as
     * interval/5 - 1 and (index+1)*5; for example, 20 minutes gives index 3, and confirming index
     * 3 stores (3+1)*5 = 20. This assumes the saved interval is a multiple of 5 between 5 and 60.
     */
    public void showAlarmIntervalPopupWindow() {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_rare,null,false);
        final CycleWheelView cwvValue = (CycleWheelView)view.findViewById(R.id.cwvValue);
        TextView tvSure = (TextView) view.findViewById(R.id.tvSure);
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selection = cwvValue.getSelection();
                // Settings are re-read at confirm time rather than captured when the popup opened,
                // so changes saved in between are kept.
                AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);
                alarmSettings.setAlarmInterval((selection + 1) * 5);
                AppSettings.saveAlarmSettings(context, alarmSettings);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TempMonitorManager.getInstance().sendDeviceConfig();
                    }
                }).start();

                // Dismisses before redrawing; initValues then shows the new interval label.
                mIntervalPopupWindow.dismiss();
                initValues();
            }
        });

        List<String> list = new ArrayList<String>();
        for (int i = 1; i <= 12; i++) {
            list.add(i * 5 + " " + getString(R.string.minutes));
        }
        cwvValue.setLabels(list);
        cwvValue.setSelection(AppSettings.getAlarmSettings(context).getAlarmInterval() / 5 - 1);

        mIntervalPopupWindow = new PopupWindow(
                view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        //设置弹出窗体的动画
        mIntervalPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mIntervalPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback() {
        @Override
        public void onFirmwareRead(String version) {
            Logger.debug(TAG, "onFirmwareRead, version: " + version);
            initValues();
        }
    };

}
