/*
 * Drives a four-step BLE pairing wizard. Step 0 waits for Start. Step 1 starts background
 * auto-connect with a 60-second countdown. Step 2 stops scanning and waits 20 seconds for the
 * monitor's ready indication. Step 3 saves the device and opens MainActivity. Connection and ready
 * callbacks move the wizard one step forward, while a disconnect, a timeout or the cancel button
 * returns it to step 0. A Timer thread counts seconds and posts messages to a main-thread handler,
 * which updates the counter or resets the wizard. The receiver, listeners and timer are set up in
 * onCreate and released in onDestroy.
 */
package com.calmetia.bleapp.bekooc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.fragment.BasicControlFragment;
import com.calmetia.bleapp.bekooc.fragment.PairSub1Fragment;
import com.calmetia.bleapp.bekooc.fragment.PairSub2Fragment;
import com.calmetia.bleapp.bekooc.fragment.PairSub3Fragment;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

import java.util.Timer;
import java.util.TimerTask;

public class PairActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = PairActivity.class.getName();

    //for timer
    private static final int LIMIT_SECOND = 3;
    /**
     * Posted when the countdown reaches its limit; the handler answers by resetting to step 0. The
     * per-second tick uses the literal what value 3.
     */
    private static final int TIMER_FIRE = 2;
    public static final int MSG_START_LIMIT = 1;

    private LinearLayout mllBleOpenPair;
    private RelativeLayout mrlPairBottom;

    private TextView mtvBottomCancel;
    private TextView mtvPairCount;

    private Timer mLimitTimer;
    /**
     * Elapsed seconds and the limit for the current step; the timer task and showTime change them
     * only while holding the activity's lock.
     */
    private int mCurrentTime;
    private int mCurrentMaxAllowTime;

    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;

    private static final int MAX_STEP = 3;
    /**
     * Holds the current wizard step, 0 to 3; changeToStep is the only place that shows the
     * matching fragment and countdown.
     */
    private int mCurrentStep = STEP_0;

    private static final boolean D = true;

    public static final int REQUEST_ENABLE_BT = 1;
    private FragmentManager mFragmentManager;

    MyBroadcastReceiver mMyBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate");

        // Drops any existing GATT connections so pairing starts without a link.
        GlobalGatt.getInstance().closeAll();

        mFragmentManager = getSupportFragmentManager();

        registerBroadcast();
        // changeToStep writes to mtvBottomCancel and mtvPairCount, so it must run after the views
        // are bound.
        changeToStep(STEP_0);
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().addListener(mBackgroundScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy()");
        unRegisterBroadcast();
        // The countdown must not outlive the wizard: a late TIMER_FIRE would reset a closed screen.
        stopTime();
        // stopTime only prevents future runs; a TIMER_FIRE already queued has to be removed here.
        mHandler.removeMessages(TIMER_FIRE);
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().removeListener(mBackgroundScanCallback);
    }

    @Override
    protected void initView() {
        View mainContentView = View.inflate(context, R.layout.activity_pair, null);
        addViewToContainer(mainContentView);

        mllBleOpenPair = (LinearLayout) getView(R.id.llBleOpenPair);
        mrlPairBottom = (RelativeLayout) getView(R.id.rlPairBottom);
        mtvBottomCancel = (TextView) getView(R.id.tvBottomCancel);
        mtvPairCount = (TextView) getView(R.id.tvPairCount);
    }

    @Override
    protected void initValues() {
        Logger.info(TAG, "initValues");
    }

    @Override
    protected void initListeners() {
        mllBleOpenPair.setOnClickListener(this);
        mrlPairBottom.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mllBleOpenPair) {
            startBluetooth();
        } else if (v == mrlPairBottom) {
            // The bottom button needs Bluetooth on; otherwise it shows a toast, asks to enable it,
            // and leaves the step unchanged.
            if (!isBLEEnabled()) {
                ToastUtils.getInstance().show(context, R.string.please_turn_on_bluetooth);
                startBluetooth();
                return;
            }
            switch (mCurrentStep) {
                case STEP_0:
                    changeToStep(STEP_1);
                    break;
                case STEP_3:
                    progressStep3();
                    break;
                default:
                    // cancel a running step
                    changeToStep(STEP_0);
                    break;
            }
        }
    }

    private long mLastClickTime;

    @Override
    public void onBackPressed() {
        // Exiting takes two presses within 3000 ms. Presses at 0 and 2500 ms exit, but presses at
        // 0 and 3500 ms only show the toast again. Because mLastClickTime starts at 0, the first
        // press always shows the toast.
        if ((System.currentTimeMillis() - mLastClickTime) > LIMIT_SECOND * 1000) {
            ToastUtils.getInstance().show(this, R.string.main_exit);
            mLastClickTime = System.currentTimeMillis();
        } else {
            BackgroundScanAutoConnected.getInstance().reset();
            super.onBackPressed();
        }
    }

    private void registerBroadcast() {
        mMyBroadcastReceiver = new MyBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mMyBroadcastReceiver, filter);

    }

    private void unRegisterBroadcast() {
        // Guards against unregistering when registration never happened.
        if (null != mMyBroadcastReceiver) {
            unregisterReceiver(mMyBroadcastReceiver);
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The -1 default matches no case, so an intent without a state is ignored, as are
                // the two transitional states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;

                    case BluetoothAdapter.STATE_ON:
                        mllBleOpenPair.setVisibility(View.GONE);
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        mllBleOpenPair.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    private void startBluetooth() {
        if (!isBLEEnabled()) {
            showBLEDialog();
        }
    }

    private boolean isBLEEnabled() {
        // A device with no Bluetooth adapter gives null, which counts as disabled.
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return (adapter != null && adapter.isEnabled());
    }

    private void showBLEDialog() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // onActivityResult only logs the result; the banner is hidden by the receiver when it sees
        // STATE_ON.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult, requestCode: " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Moves exactly one step forward. At step 3 it is a no-op, so repeated connect or ready
     * callbacks cannot push the step past 3.
     */
    private void showNextFragment() {
        if (mCurrentStep == STEP_3) {
            return;
        }
        changeToStep((mCurrentStep += 1));
    }

    /**
     * Steps 0 to 2 swap the container fragment. Step 3 returns before any transaction because
     * progressStep3 finishes the activity. Any other value is ignored. commitAllowingStateLoss
     * lets callbacks that arrive after the state is saved still change the fragment.
     */
    private void changeToStep(int step) {
        mCurrentStep = step;
        BasicControlFragment fragment;

        Logger.debug(TAG, "changeToStep: " + mCurrentStep);

        switch (mCurrentStep) {
            case STEP_0:
                mtvBottomCancel.setText(R.string.start);
                mtvPairCount.setVisibility(View.GONE);
                fragment = new PairSub1Fragment();
                // Returning to step 0 resets the scanner and cancels any running countdown.
                BackgroundScanAutoConnected.getInstance().reset();
                stopTime();
                break;
            case STEP_1:
                mtvBottomCancel.setText(R.string.cancel);
                mtvPairCount.setVisibility(View.VISIBLE);
                fragment = new PairSub2Fragment();
                // Gives the device 60 seconds to connect; when the timer reaches its limit,
                // TIMER_FIRE brings the wizard back to step 0.
                showTime(60);

                BackgroundScanAutoConnected.getInstance().startAutoConnect2();

                break;
            case STEP_2:
                mtvBottomCancel.setText(R.string.cancel);
                mtvPairCount.setVisibility(View.VISIBLE);
                fragment = new PairSub3Fragment();
                // With the device connected, scanning stops and the monitor gets 20 seconds to
                // send its ready indication.
                showTime(20);
                BackgroundScanAutoConnected.getInstance().stopAutoConnect2();
                break;
            case STEP_3:
                mtvBottomCancel.setText(R.string.pair_done);
                mtvPairCount.setVisibility(View.GONE);

                BackgroundScanAutoConnected.getInstance().stopAutoConnect2();

                stopTime();
                progressStep3();
                return;
            default:
                return;
        }
        mFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private void changeFragment(int fragmentId) {
    }

    private BackgroundScanAutoConnected.ScanListener mBackgroundScanCallback = new BackgroundScanAutoConnected.ScanListener() {
        @Override
        public void onError(int errorType) {
            Log.i(TAG, "onError: errorCode: " + errorType);
            BackgroundScanAutoConnected.getInstance().startAutoConnect2();

        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            Log.i(TAG, "onLoginStateChange: status: " + isConnected);
            // A connection moves step 1 to step 2; a disconnect at any step resets the wizard to
            // step 0 and cancels the countdown.
            if (isConnected) {
                showNextFragment();
            } else {
                changeToStep(STEP_0);
            }
        }
    };

    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback() {
        @Override
        public void onDataChanged()
        {
            Log.i(TAG, "onDataChanged");
        }

        @Override
        public void onReadyIndication()
        {
            Log.i(TAG, "onReadyIndication");
            // The ready indication moves step 2 to step 3, which saves the device and leaves the
            // wizard.
            showNextFragment();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Handler
    ///////////////////////////////////////////////////////////////////////////

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {
                case TIMER_FIRE:
                    changeToStep(STEP_0);
                    break;
                case 3:
                    // timer tick: refresh the counter text
                    mHandler.removeMessages(3);
                    mtvPairCount.setText("(" + mCurrentTime + "/" + mCurrentMaxAllowTime + ")");
                    break;
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Handler END
    ///////////////////////////////////////////////////////////////////////////

    private void SendMessage(final int what, final Object object, final int arg1, final int arg2) {
        // An argument of -1 means leave the field unset, so arg1 and arg2 keep their default of 0.
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1) {
                msg.arg1 = arg1;
            }
            if (arg2 != -1) {
                msg.arg2 = arg2;
            }
            if (object != null) {
                msg.obj = object;
            }
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    /**
     * Needs TempMonitorManager to hold a non-null device. It stores that device's address and
     * name, asks the monitor to sync, opens MainActivity, and finishes the wizard.
     */
    private void progressStep3() {
        DeviceInfo deviceInfo = new DeviceInfo();
        BluetoothDevice bluetoothDevice = TempMonitorManager.getInstance().getBluetoothDevice();
        deviceInfo.setAddress(bluetoothDevice.getAddress());
        deviceInfo.setName(bluetoothDevice.getName());
        AppSettings.saveDeviceInfo(context, deviceInfo);
        TempMonitorManager.getInstance().requestSync();
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    /**
     * Resets the count and shows "(0/limit)", such as "(0/60)". It cancels any previous timer and
     * schedules a new one that runs at once and then every 1000 ms.
     */
    private synchronized void showTime(int seconds) {
        mCurrentMaxAllowTime = seconds;
        mCurrentTime = 0;

        mtvPairCount.setText("(" + mCurrentTime + "/" + mCurrentMaxAllowTime + ")");

        stopTime();

        mLimitTimer = new Timer();
        mLimitTimer.schedule(new LimitTimerTask(), 0L, 1000L);
    }

    /**
     * A cancelled Timer cannot be reused, which is why showTime builds a new one each time.
     * Calling cancel again on an already cancelled timer has no effect.
     */
    private void stopTime() {
        if (null != mLimitTimer) {
            mLimitTimer.cancel();
        }
    }

    /**
     * Runs on the Timer's own thread, so it reports through the handler instead of touching views.
     * It holds the activity's lock, as showTime does, so it never sees a new limit with an old count.
     */
    private class LimitTimerTask extends TimerTask {

        @Override
        public void run() {
            // With a limit of 20, the runs at counts 0 to 19 post ticks and the run at count 20,
            // about 20 seconds in, stops the timer and posts TIMER_FIRE.
            synchronized (PairActivity.this) {
                if (mCurrentTime >= mCurrentMaxAllowTime) {
                    stopTime();
                    // Cancelling from inside the task is allowed; this run still completes,
                    // including the increment below.
                    SendMessage(TIMER_FIRE, null, -1, -1);
                } else {
                    SendMessage(3, null, -1, -1);
                }

                mCurrentTime++;
            }
        }
    }
}
