/*
 * Shows a window-sized alarm dialog for the last entry of the alarm list held by the shared
 * monitor manager, and plays a looping beep and a repeating vibration according to the saved alarm
 * settings. onCreate sizes the window and registers a monitor callback. initView loads the list
 * and starts the sound, initValues draws the alarm, and initListeners wires the buttons. An
 * acknowledgement calls setNeedAlarm and then stopAlarm: stopAlarm silences everything, marks each
 * meat-alarm channel as sleeping, requests status on a background thread and clears the shared
 * alarm config once. The isInAlarm flag lets finish and onDestroy call stopAlarm only while
 * something is still playing.
 */
package com.calmetia.bleapp.bekooc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmListModel;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.ProbeStore;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WarningDialogActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = WarningDialogActivity.class.getName();

    private static final boolean DEBUG = true;

    /**
     * Codes compared with AlarmInfo.getType(); they pick the time, meat or disconnect layout in
     * initValues and the channels stopAlarm marks.
     */
    public static final int TYPE_TIME_ALARM = 0;
    public static final int TYPE_MEAT_ALARM = 1;
    public static final int TYPE_DISCONNECT_ALARM = 2;

    private Vibrator mVibrator;
    private MediaPlayer mMediaPlayer;
    private TextView mtvTitle;
    private ImageView mivFlag;
    private TextView mtvTime;
    private TextView mtvChFlag;
    private TextView mtvMeat;
    private TextView mtvRare;
    private TextView mtvContent;
    private TextView mtvToast;
    private TextView mtvOk;
    private RelativeLayout mrlMore;
    private TextView mtvCount;
    private AlarmListModel mAlarmListModel;
    /**
     * Set only by setNeedAlarm; while true, stopAlarm also clears the shared alarm state, then
     * resets it so one acknowledgement clears only once.
     */
    private boolean isNeedSendClearAlarm = false;
    /**
     * True from playAlarm until stopAlarm; finish and onDestroy read it to avoid silencing twice.
     */
    private boolean isInAlarm = false;
    private AlertDialog mAlertDialog;
    private LinearLayout llNormal;
    private LinearLayout llDisconnect;
    private LinearLayout llTimer;
    private LinearLayout llBtnBackConfirm;
    private LinearLayout llBtnBack;
    private TextView tvConfirm;

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_warn_dialog, null));

        Bundle bundle = getIntent().getExtras();
        // Only the presence of extras is checked, never their content; without them
        // mAlarmListModel stays null, and initValues and getAlarmCnt need it, so the activity must
        // be started with extras.
        if (bundle != null) {
            mAlarmListModel = TempMonitorManager.getInstance().getTempManager().getConfig();
        }

        // initial views
        mtvTitle = (TextView) getView(R.id.tvTitle);
        mivFlag = (ImageView) getView(R.id.ivFlag);
        mtvTime = (TextView) getView(R.id.tvTime);
        mtvChFlag = (TextView) getView(R.id.tvChFlag);
        mtvMeat = (TextView) getView(R.id.tvMeat);
        mtvRare = (TextView) getView(R.id.tvRare);
        mtvContent = (TextView) getView(R.id.tvContent);
        mtvToast = (TextView) getView(R.id.tvToast);
        mtvOk = (TextView) getView(R.id.tvOk);
        mrlMore = (RelativeLayout) getView(R.id.rlMore);
        mtvCount = (TextView) getView(R.id.tvCount);

        llNormal = (LinearLayout) getView(R.id.llNormal);
        llDisconnect = (LinearLayout) getView(R.id.llDisconnect);
        llTimer = (LinearLayout) getView(R.id.llTimer);

        llBtnBackConfirm = (LinearLayout) getView(R.id.llBtnBackConfirm);
        llBtnBack = (LinearLayout) getView(R.id.llBtnBack);
        tvConfirm = (TextView) getView(R.id.tvConfirm);
        // Hides the back-only button, leaving the back-and-confirm row whose tvConfirm acts like
        // OK.
        llBtnBack.setVisibility(View.GONE);

        // Fetched before playAlarm, which uses it when vibration is enabled.
        mVibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);

        // Start playing alarm
        playAlarm();
    }


    private void playAlarm() {
        Log.e(TAG, "playAlarm");
        isInAlarm = true;

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        // Ringtone and vibration are read independently, so either, both or neither may run.
        AlarmSettings config = AppSettings.getAlarmSettings(context);
        boolean isVibrate = config.isVibration();
        boolean isBeep = config.isRingtone();

        String path = "";

        try {
            if (!TextUtils.isEmpty(path)) {
                mMediaPlayer.setDataSource(path);
                Log.e(TAG, "load music, path: " + path);
            } else {
                // The offset and length are passed because an asset descriptor points into the
                // packaged file, not at the start of a standalone file.
                AssetFileDescriptor file = context.getAssets().openFd("beep.mp3");
                Log.d(TAG, "load music, uri: " + file.getFileDescriptor());
                mMediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            }

            // The data source is set even when the beep is off, but the player is only prepared
            // and started when the ringtone setting is on; looping keeps it sounding until
            // stopAlarm.
            if (isBeep) {
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        long[] pattern = {200, 200, 200, 200, 200};   // alternating off/on durations in ms
        // With repeat index 0 the five 200 ms steps form a 1000 ms cycle that restarts until
        // mVibrator.cancel() in stopAlarm.
        if (isVibrate) {
            mVibrator.vibrate(pattern, 0);           // repeat until cancelled
        }
    }

    /**
     * Reached from clicks, back press, onDestroy and clearAlarmInfo. Releasing and nulling the
     * player and the dialog makes later calls skip those steps.
     */
    private void stopAlarm() {
        Log.e(TAG, "stopAlarm");
        isInAlarm = false;

        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(false);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // Releasing and nulling lets a later playAlarm build a new player instead of reusing a
            // released one.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }

        mAlarmSuperHandler.removeCallbacks(mAlarmSuperTask);

        if (isNeedSendClearAlarm) {
            boolean isClearAlarms = false;

            // Only meat alarms have their channel marked; time and disconnect alarms are cleared
            // without this.
            for (AlarmInfo item : mAlarmListModel.getAlarms()) {
                if (item.getType() == TYPE_MEAT_ALARM) {
                    TempMonitorManager.getInstance().getTempManager().markSleepStart(item.getChannel());
                    isClearAlarms = true;
                }
            }
            // The status request runs on its own thread and only when at least one meat alarm was
            // marked.
            if(isClearAlarms) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TempMonitorManager.getInstance().sendRequestStatus();
                    }
                }).start();
            }

            // The whole config is cleared whatever the alarm types were.
            TempMonitorManager.getInstance().getTempManager().clearConfig();
            // One acknowledgement clears once; later calls only silence.
            isNeedSendClearAlarm = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, a 1080 by 1920 pixel screen gives an 810 by 1248 window.
        params.width = (int) (displayMetrics.widthPixels * 0.75);
        params.height = (int) (displayMetrics.heightPixels * 0.65);
        window.setAttributes(params);
        // Paired with unregisterCallback in onDestroy.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void initValues() {
        Logger.debug(TAG, "initValues");
        int alarmCnt = getAlarmCnt();
        // With no alarms the views keep their layout defaults.
        if (alarmCnt <= 0) {
            return;
        }

        ArrayList<AlarmInfo> alarms = mAlarmListModel.getAlarms();
        // The last list entry is drawn; the others are only counted in the badge.
        AlarmInfo alarm = alarms.get(alarmCnt - 1);
        Date alarmTime = alarm.getTime();
        int alarmType = alarm.getType();
        int probeIndex = alarm.getChannel();
        int value = alarm.getTemp();
        int reason = alarm.getAlarmState();
        String message = alarm.getMessage();


        // The badge counts the other alarms: with 3 alarms it shows "2"; with 1 it is hidden.
        if (alarmCnt > 1) {
            mtvCount.setText(alarmCnt - 1 + "");
            mtvCount.setVisibility(View.VISIBLE);
        } else {
            mtvCount.setVisibility(View.GONE);
        }

        AlarmSettings config = AppSettings.getAlarmSettings(context);
        // The probe is looked up by the alarm's channel and supplies the preset meat model and
        // icon.
        ProbeInfo probeTempInfo = TempMonitorManager.getInstance().getTempManager().findChannel(probeIndex);
        MeatModel probeMeatModel = probeTempInfo.getCooking().getMeatModel();

        // clearAlarmInfo runs initValues again on the same views, so each pass starts from the
        // normal layout before a branch changes it.
        llNormal.setVisibility(View.VISIBLE);
        llDisconnect.setVisibility(View.GONE);
        llTimer.setVisibility(View.GONE);
        // a disconnect alarm drawn before hides these
        mtvChFlag.setVisibility(View.VISIBLE);
        mtvRare.setVisibility(View.VISIBLE);
        mtvMeat.setVisibility(View.VISIBLE);
        mtvToast.setVisibility(View.VISIBLE);

        // Channels are zero-based, so channel 0 is titled with probe number 1.
        mtvTitle.setText(getString(R.string.probe) + " " + (probeIndex + 1));

        // The time alarm shows the timer layout and the alarm's own message text.
        if (alarmType == TYPE_TIME_ALARM) {
            mivFlag.setImageResource(R.mipmap.time_alarm_icon_title);
            llNormal.setVisibility(View.GONE);
            llDisconnect.setVisibility(View.GONE);
            llTimer.setVisibility(View.VISIBLE);

            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            mtvTime.setText(df.format(alarmTime));
            mtvChFlag.setBackgroundResource(ProbeStore.getAlarmIcon(probeTempInfo.getCooking()));
            mtvChFlag.setText((probeTempInfo.getCooking().getChannel() + 1) + "");
            if (probeMeatModel != null) {
                mtvMeat.setText(AppSettings.getMeatName(context, probeMeatModel));
                // The meat model's selected index picks which temperature value labels the
                // doneness.
                TempValue tempValue = probeMeatModel.getTempValues().get(probeMeatModel.getSelectedIndex());
                mtvRare.setText(TemperatureUtils.getLabel(context, tempValue));
            } else {
                mtvMeat.setText(R.string.main_no_preset);
            }

            mtvContent.setText(R.string.alarm_timer_ended_title);
            mtvToast.setText(message);

        } else if (alarmType == TYPE_MEAT_ALARM) {
            mivFlag.setImageResource(R.mipmap.temp_alarm_icon_title);
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            mtvTime.setText(df.format(alarmTime));
            mtvChFlag.setBackgroundResource(ProbeStore.getAlarmIcon(probeTempInfo.getCooking()));
            mtvChFlag.setText((probeTempInfo.getCooking().getChannel() + 1) + "");
            mtvChFlag.setVisibility(View.GONE); // hide the channel flag in the dialog
            if (probeMeatModel != null) {
                mtvMeat.setText(AppSettings.getMeatName(context, probeMeatModel));
                TempValue tempValue = probeMeatModel.getTempValues().get(probeMeatModel.getSelectedIndex());
                mtvRare.setText(TemperatureUtils.getLabel(context, tempValue));
            } else {
                mtvMeat.setText(R.string.main_no_preset);
            }
            // The alarm temperature is formatted in Celsius or the other unit according to the
            // saved setting.
            mtvContent.setText(TemperatureUtils.formatTemperature(context, config.isCelsius(), value));
            // Alarm state 3 selects the reached text, 1 the higher text, and any other value the
            // lower text.
            if (reason == 3) {
                mtvToast.setText(R.string.temp_reached);
            } else if (reason == 1) {
                mtvToast.setText(R.string.temp_higher);
            } else {
                mtvToast.setText(R.string.temp_lower);
            }
        } else if (alarmType == TYPE_DISCONNECT_ALARM) {
            llNormal.setVisibility(View.GONE);
            llDisconnect.setVisibility(View.VISIBLE);
            llTimer.setVisibility(View.GONE);

            // Disconnect blanks the probe title; INVISIBLE rather than GONE keeps the hidden
            // views' space in the layout.
            mtvTitle.setText("");
            mivFlag.setImageResource(R.mipmap.disconnect_alarm_icon_title);
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            mtvTime.setText(df.format(alarmTime));
            mtvChFlag.setVisibility(View.INVISIBLE);
            mtvRare.setVisibility(View.INVISIBLE);
            mtvMeat.setVisibility(View.INVISIBLE);
            mtvContent.setText(R.string.phone_disconnected);
            mtvToast.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initListeners() {
        mtvOk.setOnClickListener(this);
        mrlMore.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // setNeedAlarm must come before stopAlarm, or stopAlarm would only silence without
        // clearing the alarms.
        if (v == mtvOk || v == tvConfirm) {
            setNeedAlarm();
            stopAlarm();
            finish();
        } else if (v == mrlMore) {
            setNeedAlarm();
            stopAlarm();
            Intent intent = new Intent(context, AlarmListActivity.class);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Back does not call setNeedAlarm, so it only silences; the alarm config is not cleared.
        super.onBackPressed();

        stopAlarm();
    }

    /**
     * A dialog replaced by a newer alarm is finished before the new one starts: it is silenced
     * here, as its later onDestroy would cancel the new dialog's vibration.
     */
    @Override
    public void finish() {
        if (isInAlarm) {
            stopAlarm();
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // stopAlarm is skipped here when finish already ran it.
        super.onDestroy();

        Logger.debug(TAG, "onDestroy()");
        if (isInAlarm) {
            stopAlarm();
        }
        // Stops onClearAlarm from reaching this closed dialog.
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
    }


    /**
     * Removes one alarm from the shared manager and reloads the list; isInitialed and a non-null
     * list are required, otherwise the call does nothing.
     */
    public void clearAlarmInfo(int alarmIndex) {
        if (mAlarmListModel == null || !isInitialed) {
            return;
        }

        TempMonitorManager.getInstance().getTempManager().removeAlarms(alarmIndex);
        mAlarmListModel = TempMonitorManager.getInstance().getTempManager().getConfig();

        // When the last alarm is gone the dialog silences and closes without clearing, since
        // setNeedAlarm is not called here.
        if (mAlarmListModel.getAlarms().size() == 0) {
            stopAlarm();
            finish();
        } else {
            // Redrawing is posted to the UI thread, as callers may run on another thread; the
            // sound keeps playing for the remaining alarms.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initValues();
                }
            });
        }
    }


    /**
     * Requires mAlarmListModel to be loaded; it is the size of the shared list as last read.
     */
    public int getAlarmCnt() {
        return mAlarmListModel.getAlarms().size();
    }

    public AlarmListModel getCurrentAlarmList() {
        return mAlarmListModel;
    }


    /**
     * Only arms the clearing; stopAlarm performs it.
     */
    public void setNeedAlarm() {
        isNeedSendClearAlarm = true;
    }

    private void changeFragment(int position) {
    }

    /**
     * Created with the activity, so it uses the looper of the thread that built the activity.
     */
    Handler mAlarmSuperHandler = new Handler();

    Runnable mAlarmSuperTask = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Wait Alarm Timeout");
        }
    };

    /**
     * The connection change is only logged; a clear from the monitor goes through the OK button's
     * click handler, so it acknowledges, clears and finishes exactly as a user tap would.
     */
    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback() {
        @Override
        public void onConnectionStateChange(boolean isConnected) {
            Logger.info(TAG, "onConnectionStateChange, status: " + isConnected);
        }

        @Override
        public void onClearAlarm() {
            Logger.info(TAG, "onClearAlarm");
            if (mtvOk != null) {
                mtvOk.callOnClick();
            }
        }
    };
}
