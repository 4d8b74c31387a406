/*
 * Sets up shared managers once per process, applies the saved language to the base context,
 * creates the storage directories, and offers helpers that act on the activity list kept by
 * ActivityStackManager. The restart helpers finish every listed activity and start one screen in a
 * new task. The pairing-exit helper finishes all but the bottom one. The warning helper adds the
 * alarm to the temperature monitor's config and to WarningStore before it opens a new
 * WarningDialogActivity. File logging runs only when isneedLog is true, and both onCreate and
 * onTerminate check that flag.
 */
package com.calmetia.bleapp.bekooc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;

import com.dorravik.libs.utils.ActivityStackManager;
import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.WriteLog;
import com.calmetia.bleapp.bekooc.config.StoragePaths;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmListModel;
import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.utils.LocaleManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.WarningStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Gates both the WriteLog start in onCreate and the stop in onTerminate, so mWriteLog is only
     * non-null when this is true.
     */
    private boolean isneedLog = false;
    WriteLog mWriteLog;

    @Override
    public void onCreate() {
        super.onCreate();
        // The singletons get the application context here, before any activity's onCreate runs.
        GlobalGatt.init(this);
        TempMonitorManager.init(this);
        BackgroundScanAutoConnected.init(this);
        LocaleManager.initialize(this);
        initialCacheFile();
        if(isneedLog){
            mWriteLog = new WriteLog(this);
            // Gives the log file a name of the form year-month-day_hour-minute-second, using
            // hyphens instead of colons; Locale.US keeps the digits ASCII whatever language is
            // selected.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd_HH-mm-ss", Locale.US);
            String currentTime = sdf.format(new Date());

            mWriteLog.setFileName(currentTime);

            mWriteLog.start();
        }


    }

    // The following lines for Language setup when API 24
    @TargetApi(24)
    private Context updateResources(Context context) {

        // Reads the locale from the stored language index, sets it as both the primary locale and
        // the only LocaleList entry, and returns a context built from that configuration.
        Locale locale = LocaleManager.getLocale(context, LocaleManager.getLanguageIndex(context));
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(config);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs here because attachBaseContext comes before onCreate, and updateResources needs
        // LocaleManager ready to resolve the language index.
        LocaleManager.initialize(base);
        // On API 24 and later the base is replaced by the locale-specific configuration context;
        // older versions keep the base as is.
        super.attachBaseContext(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? updateResources(base) : base);
    }

    @Override
    public void onTerminate() {
        Log.d("111111111", "onTerminate");

        super.onTerminate();

        // Stops the writer before releasing it, so buffered output is written first.
        if(isneedLog) {
            Log.d("11111111", "stop log()");
            mWriteLog.stop();

            mWriteLog.release();
            Log.d("11111111", "stop log end()");
        }

    }

    /**
     * Treats the last entry of the managed list as the top activity; returns null when the list is
     * empty.
     */
    public Activity getCurrentActivity() {
        List<Activity> list = ActivityStackManager.getInstance().getActivities();

        if (list.size() > 0) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }

    public boolean isCurrentInLoginActivity() {
        return true;
    }

    public void initialCacheFile() {
        Log.i("111111111111111", "initialCacheFile");
        // Each directory is created with mkdirs, which also builds missing parents, so the four
        // checks do not depend on their order.
        File pathFile = new File(StoragePaths.rootPath);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        File imageCacheDir = new File(StoragePaths.imagePath);
        if (!imageCacheDir.exists()) {
            imageCacheDir.mkdirs();
        }
        File fileCacheDir = new File(StoragePaths.filePath);
        if (!fileCacheDir.exists()) {
            fileCacheDir.mkdirs();
        }
        File logCacheDir = new File(StoragePaths.logPath);
        if (!logCacheDir.exists()) {
            logCacheDir.mkdirs();
        }

    }

    /**
     * Index 0 is kept until the rest are finished, then finished too. A fresh MainActivity is
     * started with FLAG_ACTIVITY_NEW_TASK, which a start from the application context needs. When
     * the list is empty, nothing is started.
     */
    public void startHomeActivity() {
        List<Activity> activityList = ActivityStackManager.getInstance().getActivities();
        Activity homeActivity = null;
        for (int i = 0; i < activityList.size(); i++) {
            Activity activity = activityList.get(i);
            if (i == 0) {
                homeActivity = activity;
            } else {
                activity.finish();
            }
        }

        if (homeActivity != null) {
            homeActivity.finish();
            Intent homeIntent = new Intent(this, MainActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    /**
     * Finishes the first open WarningDialogActivity. It then appends the alarm to the stored
     * config, creating an empty model when none exists, and saves it through setConfig and
     * WarningStore. After that it starts a new dialog in a new task.
     */
    public void startWarningDialogActivity(AlarmInfo alarmInfo) {
        Intent intent = new Intent(this, WarningDialogActivity.class);
        List<Activity> activityList = ActivityStackManager.getInstance().getActivities();
        WarningDialogActivity warningDialogActivity = null;
        for (Activity activity : activityList) {
            if (activity instanceof WarningDialogActivity) {
                warningDialogActivity = (WarningDialogActivity) activity;
                break;
            }
        }

        AlarmListModel alarmListModel = TempMonitorManager.getInstance().getTempManager().getConfig();
        if (warningDialogActivity != null) {
            warningDialogActivity.finish();
        }
        if (alarmListModel == null) {
            alarmListModel = new AlarmListModel();
            alarmListModel.setAlarms(new ArrayList<AlarmInfo>());
        }
        alarmListModel.getAlarms().add(alarmInfo);
        TempMonitorManager.getInstance().getTempManager().setConfig(alarmListModel);
        WarningStore.addWarning(this,alarmInfo);

        // The bundle is empty, so the dialog is started with no extras.
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Forwards the channel to the first open WarningDialogActivity; does nothing when none is
     * open.
     */
    public void clearWarningInfo(int channel) {
        List<Activity> activityList = ActivityStackManager.getInstance().getActivities();
        WarningDialogActivity warningDialogActivity = null;
        for (Activity activity : activityList) {
            if (activity instanceof WarningDialogActivity) {
                warningDialogActivity = (WarningDialogActivity) activity;
                break;
            }
        }
        if (warningDialogActivity != null) {
            warningDialogActivity.clearAlarmInfo(channel);
        }
    }

    /**
     * Same stack reset as startHomeActivity, but it ends on PairNewActivity.
     */
    public void startPairActivity() {
        List<Activity> activityList = ActivityStackManager.getInstance().getActivities();
        Activity homeActivity = null;
        for (int i = 0; i < activityList.size(); i++) {
            Activity activity = activityList.get(i);
            if (i == 0) {
                homeActivity = activity;
            } else {
                activity.finish();
            }
        }
        if (homeActivity != null) {
            homeActivity.finish();
            Intent homeIntent = new Intent(this, PairNewActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    /**
     * Finishes every activity above index 0 and starts nothing, so the bottom activity becomes
     * visible again.
     */
    public void startLoginActivity() {
        List<Activity> activityList = ActivityStackManager.getInstance().getActivities();
        for (int i = 0; i < activityList.size(); i++) {
            Activity activity = activityList.get(i);
            if (i == 0) {
                continue;
            } else {
                activity.finish();
            }

        }
    }

    /**
     * Stores the language first, then rebuilds the stack through startHomeActivity so the screens
     * are recreated after the change.
     */
    public void switchLang(int index) {
        LocaleManager.setLanguage(this, index);
        startHomeActivity();
    }


}
