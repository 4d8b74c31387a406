/*
 * Settings screen for the paired temperature device. It shows alarm, unit, language and mute
 * options and writes every change back through AppSettings. initView binds the views,
 * initListeners wires them, and initValues fills them from stored settings; initValues runs again
 * after each change and whenever the firmware version arrives through the TempMonitorManager
 * callback. Interval, language and mute choices come from bottom popup windows. Unit, interval and
 * mute changes are sent to the device on a new thread each. Picking a mute type also previews the
 * alarm sound a number of times that depends on the type.
 */
package com.calmetia.bleapp.bekooc;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.dorravik.libs.listener.DialogClickListener;
import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.LocaleManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

import java.io.IOException;

public class SettingActivity extends MyBaseActivity implements OnClickListener {
    private static final String TAG = SettingActivity.class.getName();
    /**
     * Compile-time switch for the debug and info log calls guarded by "if (D)" in this class.
     */
    private static final  boolean D = true;

    /**
     * Root of the inflated settings layout, used as the anchor view when the popup windows are
     * shown at the bottom.
     */
    private View mActivityView;

    private ImageView mivBack;
    private ImageView mivUnit;
    private LinearLayout mllLanguage;
    private TextView mtvLanguage;
    private LinearLayout mllAlarmInterval;
    private TextView mtvAlarmInterval;
    private LinearLayout mllDeviceMute;
    private TextView mtvDeviceMute;
    private Switch mswAlarmRingtone;
    private Switch mswAlarmVibration;
    private Switch mswDisconnectAlarm;
    private LinearLayout mllChangeDevice;
    private LinearLayout mllSupport;
    private LinearLayout mllE;
    private TextView mtvFirmwareVersion;
    private TextView mtvAbout;

    /**
     * Labels in the same order as the language index used by LocaleManager and selectLanguage, so
     * one index serves both showing and choosing a language.
     */
    private String [] mLanguageStringArray;

    /**
     * Each field holds the popup most recently created by its show method, so the matching select
     * method can dismiss it.
     */
    PopupWindow mIntervalPopupWindow;
    PopupWindow mMutePopupWindow;
    PopupWindow mLanguagePopupWindow;

    private void changeFragment(int tabID) {
    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mivUnit.setOnClickListener(this);
        mllLanguage.setOnClickListener(this);
        mllAlarmInterval.setOnClickListener(this);
        mllDeviceMute.setOnClickListener(this);
        mswAlarmRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in initValues also fires this listener; only changes made by the
                // user's touch go on, so refreshing the screen never writes settings.
                if (! buttonView.isPressed()) {
                    return;
                }

                AlarmSettings settings = AppSettings.getAlarmSettings(context);
                // Flips the stored value instead of using isChecked, so the saved flag tracks the
                // switch only while the two start out equal.
                settings.setRingtone(!settings.isRingtone());
                AppSettings.saveAlarmSettings(context, settings);
            }
        });
        mswAlarmVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (! buttonView.isPressed()) {
                    return;
                }

                AlarmSettings settings = AppSettings.getAlarmSettings(context);
                settings.setVibration(!settings.isVibration());
                AppSettings.saveAlarmSettings(context, settings);
            }
        });
        mswDisconnectAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (! buttonView.isPressed()) {
                    return;
                }

                AlarmSettings settings = AppSettings.getAlarmSettings(context);
                settings.setDisconnectAlarm(!settings.isDisconnectAlarm());
                AppSettings.saveAlarmSettings(context, settings);
            }
        });
        mllChangeDevice.setOnClickListener(this);
        mllSupport.setOnClickListener(this);
        mllE.setOnClickListener(this);
    }

    @Override
    protected void initValues() {
        // Reads settings and device info afresh on each call, so it can be rerun at any time to
        // redraw the screen after a change.
        if (D) Logger.debug(TAG, "initValues");
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        DeviceInfo deviceInfo = AppSettings.getDeviceInfo(context);

        // The icon shows the current unit; tapping it in onClick flips the unit and calls this
        // method again to swap the image.
        mivUnit.setImageResource(settings.isCelsius()?R.mipmap.device_selected_c:R.mipmap.device_selected_f);
        LocaleManager localeManager = LocaleManager.getInstance();
        int localeIndex = localeManager.getLanguageIndex(context);
        // getLanguageIndex must return 0 to 7 to stay inside mLanguageStringArray's eight entries.
        mtvLanguage.setText(mLanguageStringArray[localeIndex]);

        // The stored interval is in minutes, e.g. 15 shows as "15 " followed by the minutes
        // string.
        mtvAlarmInterval.setText(settings.getAlarmInterval() + " " + getString(R.string.minutes));
        String strMute;
        // Mute types 1 to 3 have their own labels; 0, or any other value, shows the disabled
        // label.
        switch (settings.getMuteType()) {
            case 1:
                strMute = getString(R.string.mute_type_a);
                break;
            case 2:
                strMute = getString(R.string.mute_type_b);
                break;
            case 3:
                strMute = getString(R.string.mute_type_c);
                break;
            default:
                strMute = getString(R.string.mute_type_disable);
                break;
        }
        mtvDeviceMute.setText(strMute);
        mswAlarmRingtone.setChecked(settings.isRingtone());
        mswAlarmVibration.setChecked(settings.isVibration());
        mswDisconnectAlarm.setChecked(settings.isDisconnectAlarm());

        // Shows "---" until device info holds a non-empty firmware version; onFirmwareRead
        // triggers a redraw once the device reports it.
        String version = "---";
        if (deviceInfo != null && ! TextUtils.isEmpty(deviceInfo.getFirmwareVersion())) {
            version = deviceInfo.getFirmwareVersion();
        }
        if (D) Logger.info(TAG, "version: " + version);
        mtvFirmwareVersion.setText(version);

        // Falls back to "1.0" if the package lookup fails. This text also goes into the support
        // email subject.
        String about = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            about = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mtvAbout.setText(about);
    }

    @Override
    protected void initView() {
        // Must run before initListeners and initValues, because they use the views bound here.
        View contentView = View.inflate(context, R.layout.activity_setting, null);
        addViewToContainer(contentView);
        mActivityView = contentView;
        mivBack = getView(R.id.ivBack);
        mivUnit = getView(R.id.ivUnit);
        mtvLanguage = getView(R.id.tvLanguage);
        mllLanguage = getView(R.id.llLanguage);
        mllAlarmInterval = getView(R.id.llAlarmInterval);
        mtvAlarmInterval = getView(R.id.tvAlarmInterval);
        mllDeviceMute = getView(R.id.llDeviceMute);
        mtvDeviceMute = getView(R.id.tvDeviceMute);
        mswAlarmRingtone = getView(R.id.swAlarmRingtone);
        mswAlarmVibration = getView(R.id.swAlarmVibration);
        mswDisconnectAlarm = getView(R.id.swDisconnectAlarm);
        mllChangeDevice = getView(R.id.llChangeDevice);
        mllSupport = getView(R.id.llSupport);
        mllE = getView(R.id.llE);
        mtvFirmwareVersion = getView(R.id.tvFirmwareVersion);
        mtvAbout = getView(R.id.tvAbout);

        // Index 0 is the automatic choice and 1 to 7 are fixed languages, matching the values
        // selectLanguage passes to switchLang.
        mLanguageStringArray = new String[]{
                getString(R.string.auto),
                getString(R.string.english),
                getString(R.string.german),
                getString(R.string.french),
                getString(R.string.italian),
                getString(R.string.spanish),
                getString(R.string.dutch),
                getString(R.string.japanese)};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Read once per click. The change-device dialog saves this same object later, so anything
        // stored between the click and the confirmation is overwritten.
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        if (view == mivBack) {
            finish();
        } else if (view == mllLanguage) {
            showLanguagePopupWindow();
        } else if (view == mllAlarmInterval) {
            showAlarmIntervalPopupWindow();
        } else if (view == mllDeviceMute) {
            showMutePopupWindow();
        } else if (view == mivUnit) {
            // The new unit is saved first so that sendDeviceConfig, which runs afterwards, can
            // send the updated configuration to the device.
            settings.setCelsius(!settings.isCelsius());
            AppSettings.saveAlarmSettings(context, settings);
            // The device write runs on its own thread so that the click handler on the UI thread
            // returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TempMonitorManager.getInstance().sendDeviceConfig();
                }
            }).start();

            initValues();
        } else if (view == mllChangeDevice) {
            // Unpairing happens only after confirmation: the device info is cleared and saved, the
            // background auto-connect scan is reset, and the app goes back to pairing.
            DialogUtils.showConfirmDialog(context, new DialogClickListener(){

                @Override
                public void onClick(Dialog dialog, View view) {
                    settings.setDeviceInfo(null);
                    AppSettings.saveAlarmSettings(context,settings);
                    BackgroundScanAutoConnected.getInstance().reset();
                    ((MyApplication)getApplication()).startPairActivity();
                }
            }, null, true);
        } else if (view == mllSupport) {
            exportSendEmail();
        } else if (view == mllE) {
            openUrl(getString(R.string.setting_website));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (D) Logger.debug(TAG, "onCreate");

        // Registered here and removed in onDestroy, so firmware updates reach the screen only
        // while the activity exists.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Logger.debug(TAG, "onDestroy()");

        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        if (D) Logger.debug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Builds a new popup on each call. Items 0 to 11 pass their own index to selectAlarmInterval.
     */
    public void showAlarmIntervalPopupWindow() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_time_select, null, false);
        
        TextView tvItem0 = (TextView) contentView.findViewById(R.id.tvItem0);
        TextView tvItem1 = (TextView) contentView.findViewById(R.id.tvItem1);
        TextView tvItem2 = (TextView) contentView.findViewById(R.id.tvItem2);
        TextView tvItem3 = (TextView) contentView.findViewById(R.id.tvItem3);
        TextView tvItem4 = (TextView) contentView.findViewById(R.id.tvItem4);
        TextView tvItem5 = (TextView) contentView.findViewById(R.id.tvItem5);
        TextView tvItem6 = (TextView) contentView.findViewById(R.id.tvItem6);
        TextView tvItem7 = (TextView) contentView.findViewById(R.id.tvItem7);
        TextView tvItem8 = (TextView) contentView.findViewById(R.id.tvItem8);
        TextView tvItem9 = (TextView) contentView.findViewById(R.id.tvItem9);
        TextView tvItem10 = (TextView) contentView.findViewById(R.id.tvItem10);
        TextView tvItem11 = (TextView) contentView.findViewById(R.id.tvItem11);
        
        tvItem0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(0);
            }
        });
        tvItem1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(1);
            }
        });
        tvItem2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(2);
            }
        });
        tvItem3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(3);
            }
        });
        tvItem4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(4);
            }
        });
        tvItem5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(5);
            }
        });
        tvItem6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(6);
            }
        });
        tvItem7.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(7);
            }
        });
        tvItem8.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(8);
            }
        });
        tvItem9.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(9);
            }
        });
        tvItem10.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(10);
            }
        });
        tvItem11.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(11);
            }
        });
        
        // The popup is focusable (last argument true), so touches outside it go to the popup
        // rather than the settings screen. It spans the full width at the bottom of the activity
        // view.
        mIntervalPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mIntervalPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mIntervalPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    /**
     *
     * index - [0 - 11]
     */
    private void selectAlarmInterval(int index) {
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        // Index maps to minutes in steps of five: 0 gives 5, 3 gives 20, 11 gives 60.
        settings.setAlarmInterval((index + 1) * 5);
        AppSettings.saveAlarmSettings(context, settings);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TempMonitorManager.getInstance().sendDeviceConfig();
            }
        }).start();

        // Dismisses the popup then redraws, so the new interval text shows as soon as the popup
        // closes.
        mIntervalPopupWindow.dismiss();
        initValues();
    }

    public void showLanguagePopupWindow() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_language_select, null, false);

        TextView tvItem00 = (TextView) contentView.findViewById(R.id.tvItem00);
        TextView tvItem0 = (TextView) contentView.findViewById(R.id.tvItem0);
        TextView tvItem1 = (TextView) contentView.findViewById(R.id.tvItem1);
        TextView tvItem2 = (TextView) contentView.findViewById(R.id.tvItem2);
        TextView tvItem3 = (TextView) contentView.findViewById(R.id.tvItem3);
        TextView tvItem4 = (TextView) contentView.findViewById(R.id.tvItem4);
        TextView tvItem5 = (TextView) contentView.findViewById(R.id.tvItem5);
        TextView tvItem6 = (TextView) contentView.findViewById(R.id.tvItem6);

        // The views are named one step behind the index they send: tvItem00 sends 0 (automatic),
        // tvItem0 sends 1, and so on up to tvItem6, which sends 7.
        tvItem00.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(0);
            }
        });
        tvItem0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(1);
            }
        });
        tvItem1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(2);
            }
        });
        tvItem2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(3);
            }
        });
        tvItem3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(4);
            }
        });
        tvItem4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(5);
            }
        });
        tvItem5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(6);
            }
        });
        tvItem6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(7);
            }
        });

        mLanguagePopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mLanguagePopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mLanguagePopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    /**
     *
     * index - [0 - 7]
     */
    private void selectLanguage(int index) {
        mLanguagePopupWindow.dismiss();

        MyApplication myApplication = (MyApplication)getApplication();
        // The language change is left to MyApplication; this screen does not redraw itself after
        // the switch.
        myApplication.switchLang(index);
    }

    /**
     * Four items send mute types 0 to 3 to selectMute, matching the labels in initValues.
     */
    public void showMutePopupWindow() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_mute_select, null, false);

        TextView tvItem0 = (TextView) contentView.findViewById(R.id.tvItem0);
        TextView tvItem1 = (TextView) contentView.findViewById(R.id.tvItem1);
        TextView tvItem2 = (TextView) contentView.findViewById(R.id.tvItem2);
        TextView tvItem3 = (TextView) contentView.findViewById(R.id.tvItem3);

        tvItem0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(0);
            }
        });
        tvItem1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(1);
            }
        });
        tvItem2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(2);
            }
        });
        tvItem3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(3);
            }
        });

        mMutePopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mMutePopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        mMutePopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    private void selectMute(final int selection) {
        if (D) Logger.info(TAG, "selectMute(), selection: " + selection);
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        // Saved before the device write and the redraw, so initValues shows the new type.
        settings.setMuteType(selection);
        AppSettings.saveAlarmSettings(context, settings);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The type is sent as a single byte; values 0 to 3 fit without loss.
                TempMonitorManager.getInstance().sendTempStatus((byte)selection);
            }
        }).start();
        mMutePopupWindow.dismiss();
        initValues();
        // Type 0 plays no preview. For type n, playAlarm runs once and the completion listener
        // replays while needPlayTime is above 0; for example, n = 2 plays three times (2→1, 1→0,
        // then stops).
        if (selection != 0) {
            // a preview still playing is stopped first, so the new one starts on a fresh player
            stopAlarm();
            needPlayTime = selection;
            playAlarm();
        }
    }
    
    /**
     * When the device reports its firmware version, the whole screen is redrawn through
     * initValues, which reads the version from stored device info rather than from the argument.
     */
    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback() {
        @Override
        public void onFirmwareRead(String version) {
            Logger.info(TAG, "onFirmwareRead, version: " + version);
            initValues();
        }
    };

    private boolean isInAlarm = false;

    /**
     * Handler created on the thread that builds the activity; stopAlarm removes any pending
     * mAlarmSuperTask from it.
     */
    Handler mAlarmSuperHandler = new Handler();
    Runnable mAlarmSuperTask = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Wait Alarm Timeout");
        }
    };
    /**
     * Releases the player and drops the reference so the next playAlarm builds a new MediaPlayer.
     * setDataSource cannot be called again on a player that has already been prepared.
     */
    private void stopAlarm() {
        Log.e(TAG, "stopAlarm");
        // Clearing the flag and releasing the player here lets playAlarm start again from a null
        // player.
        isInAlarm = false;

        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(false);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mAlarmSuperHandler.removeCallbacks(mAlarmSuperTask);
    }

    private MediaPlayer mMediaPlayer;
    /**
     * Counts the remaining replays after the current one; selectMute sets it and each completion
     * decrements it before playing again.
     */
    int needPlayTime =0;
    /**
     * playing music
     */
    private void playAlarm() {
        Log.e(TAG, "playAlarm");
        isInAlarm = true;

        // A new player is created only when stopAlarm has released the last one; every replay in
        // the completion chain goes through stopAlarm first.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            String path = "";

            if (!TextUtils.isEmpty(path)) {
                mMediaPlayer.setDataSource(path);
                Log.e(TAG, "load music, path: " + path);
            } else {
                // The sound is read from the app's assets through its file descriptor with start
                // offset and length, which points setDataSource at just that asset's bytes.
                AssetFileDescriptor afd = context.getAssets().openFd("voice_play.mp3");
                Log.d(TAG, "load music, uri: " + afd.getFileDescriptor());
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // prepare() blocks until the player is ready; an IOException from loading or preparing
            // is logged and no sound plays.
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(false);
            // When playback ends the player is released, and if replays remain the count drops by
            // one and a fresh player plays the sound again.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopAlarm();
                    if(needPlayTime>0)
                    {
                        needPlayTime--;
                        playAlarm();
                    }
                }
            });
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void exportSendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The subject combines the app name, the version shown in mtvAbout, the device brand and
        // model and the Android release, so initValues must have run first to fill in the version.
        String emailSubject = getString(R.string.ui_email_subject) + ": ";
        emailSubject += getResources().getString(R.string.app_name) + " V" + mtvAbout.getText() + " " + Build.BRAND + " "
                +Build.MODEL +" Android "+ Build.VERSION.RELEASE+" ";

        String[] email = {getString(R.string.email)};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.ui_email_text));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.setType("message/rfc822");
        startActivity(android.content.Intent.createChooser(intent, getString(R.string.ui_email_select_mail_client)));
    }

    private void openUrl(String url) {
        // Matching runs on the upper-cased text, so any casing of the scheme counts, including
        // forms without the colon.
        if (!url.toUpperCase().contains("HTTPS://") &&
                !url.toUpperCase().contains("HTTP://") &&
                !url.toUpperCase().contains("HTTPS//") &&
                !url.toUpperCase().contains("HTTP//")) {
            url = "http://"  + url;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
