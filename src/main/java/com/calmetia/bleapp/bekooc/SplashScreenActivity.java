/*
 * Launch screen that checks location permission and location services before routing the user on.
 * onCreate asks for the location permissions through AndPermission. On denial it asks again
 * through PermissionUtil, and those results come back in onRequestPermissionsResult, where any
 * denial ends the activity. Once permissions pass, location must be on; if not, the system
 * location settings open for result, and onActivityResult carries on from there. After a 1.5
 * second delay, doNext opens pairing if no device is stored, otherwise the main screen.
 */
package com.calmetia.bleapp.bekooc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.PermissionUtil;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class SplashScreenActivity extends Activity {
    private static final String TAG=SplashScreenActivity.class.getSimpleName();
    //Set time delay to 1.5 seconds
    private static final int SPLASH_DELAY = 1500;

    /**
     * On API 19 and above it reads LOCATION_MODE; if that setting is missing the mode stays 0,
     * which is LOCATION_MODE_OFF, so the result is false. Older versions count location as on when
     * any provider is allowed.
     */
    public static boolean isOpenLocation(Context context) {
        int locationMode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
    @Override
    public void onBackPressed() {
        //Override Back Button to disable it
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        requestPermission(PermissionUtil.LOCATION_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reached for the fallback request made with code 100 in the onDenied branch. A single
        // denied permission shows a toast and closes the splash screen.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<String> deniedList = PermissionUtil.getDeniedFromResults(permissions,grantResults);
        if(deniedList.size()==0)
        {
            processAfterCheckPermissions();
        }
        else
        {
            ToastUtils.getInstance().show(this,"Permission deny, must enable the permission");
            finish();
        }
    }

    private void processAfterCheckPermissions()
    {
        // If location is off, the user is sent to the settings screen and navigation waits for
        // onActivityResult; otherwise doNext runs after SPLASH_DELAY.
        if (!isOpenLocation(this)) {
            ToastUtils.getInstance().show(this,"Please enable location function");
            openLocation(this);
        } else {
            //Wait the specific time and launch the next activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNext();
                }
            }, SPLASH_DELAY);
        }
    }
    private void requestPermission(final String... requestPermissions)
    {
        Logger.info(TAG, "requestPermission()");

        AndPermission.with(this).runtime().permission(requestPermissions).onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> list) {
                Logger.info(TAG, "onGranted()");
                processAfterCheckPermissions();
            }
        }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
            @Override
            public void onAction(List<String> list) {
                Logger.info(TAG, "onDenied()");
                // If requestPermissions returns true, the flow carries on here; otherwise it
                // carries on in onRequestPermissionsResult.
                boolean passed = PermissionUtil.requestPermissions(SplashScreenActivity.this, 100, PermissionUtil.LOCATION_PERMISSIONS);
                if(passed)
                {
                    Logger.info(TAG, "onDenied() passed");
                    processAfterCheckPermissions();
                }
            }
        }).start();
    }
    private static final int SUB_ACTIVITY_ENABLE_LOCATION = 101;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // The location state is not checked again here; the delayed doNext runs once the settings
        // screen returns, whatever the user chose.
        if(requestCode == SUB_ACTIVITY_ENABLE_LOCATION)
        {
            //Wait the specific time and launch the next activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doNext();
                }
            }, SPLASH_DELAY);
        }

    }
    /**
     * 打开Gps设置界面
     */
    public void openLocation(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, SUB_ACTIVITY_ENABLE_LOCATION);

    }

    public void doNext() {
        Intent intent;
        DeviceInfo deviceInfo = AppSettings.getDeviceInfo(SplashScreenActivity.this);
        // A saved device means pairing is done, so the user goes straight to the main screen.
        if(deviceInfo==null)
        {
            intent = new Intent(SplashScreenActivity.this, PairNewActivity.class);
        }else
        {
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing the splash screen takes it off the back stack, so Back from the next screen
        // does not return here.
        finish();
    }
}
