/*
 * Runs the main screen of a Bluetooth LE temperature monitor, showing the probe channels of the
 * shared TempManager in a list, plus a battery readout and a Bluetooth status icon. onCreate
 * connects the activity to the TempMonitorManager and BackgroundScanAutoConnected singletons and
 * registers a receiver for adapter on/off broadcasts, and onDestroy undoes each of these.
 * Connection and probe-list changes rebuild the screen through initValues, while data changes and
 * clock ticks refresh the existing adapter. The public show methods open a colour dialog or other
 * activities for a given probe index.
 */
package com.calmetia.bleapp.bekooc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.listener.OnColorSelectListener;
import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.bleapp.bekooc.adapter.ProbeListAdapter;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

public class MainActivity extends MyBaseActivity implements View.OnClickListener {

    private static final String TAG = MainActivity.class.getName();
    private static final boolean D = true;
    public static final int REQUEST_ENABLE_BT = 1;
    private static final int TIMER_FIRE = 2;
    /**
     * Multiplied by 1000 in onBackPressed, giving a 3000 ms window for the second back press.
     */
    private static final int LIMIT_SECOND = 3;

    /**
     * Stays 0 until the first back press, so that first press always falls outside the window and
     * shows the exit toast.
     */
    private long mLastClickTime;

    private LinearLayout mllBleOpenHint;
    private ImageView mivTopAlarm;
    private ImageView mivTopSet;
    private ListView mlvList;
    private RelativeLayout mrlBatteryInfo;
    private ImageView mivBattery;
    private TextView mtvBatteryValue;
    private ImageView mivBtState;

    MyBroadcastReceiver mMyBroadcastReceiver;
    private ProbeListAdapter mProbeListAdapter;

    /**
     * Only logs incoming messages; no case, TIMER_FIRE included, does any work.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (D) Log.i(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {
                case TIMER_FIRE:
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Passing -1 for arg1 or arg2, or null for messageObj, leaves that Message field at its
     * default instead of setting it.
     */
    private void SendMessage(int what, Object messageObj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1)
                msg.arg1 = arg1;
            if (arg2 != -1)
                msg.arg2 = arg2;
            if (messageObj != null)
                msg.obj = messageObj;

            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }


    @Override
    protected void initView() {
        View activityMainView = View.inflate(context, R.layout.activity_main, null);
        addViewToContainer(activityMainView);

        mllBleOpenHint = (LinearLayout) getView(R.id.llBleOpenHint);
        mivTopAlarm = (ImageView) getView(R.id.ivTopAlarm);
        mivTopSet = (ImageView) getView(R.id.ivTopSet);
        mlvList = (ListView) getView(R.id.lvList);

        mrlBatteryInfo = (RelativeLayout) getView(R.id.rlBatteryInfo);
        mivBattery = (ImageView) getView(R.id.ivBattery);
        mtvBatteryValue = (TextView) getView(R.id.tvBatteryValue);

        mivBtState = (ImageView) getView(R.id.ivBtState);
    }

    @Override
    protected void initValues() {
        Logger.info(TAG, "initValues");

        TempManager tempManager = TempMonitorManager.getInstance().getTempManager();
        mProbeListAdapter = new ProbeListAdapter(context, tempManager.getChannels());
        mlvList.setAdapter(mProbeListAdapter);

        if (!isBLEEnabled()) {
            mllBleOpenHint.setVisibility(View.VISIBLE);
        } else {
            mllBleOpenHint.setVisibility(View.GONE);
        }

        AppSettings.getAlarmSettings(context);

        // While connected, the full-battery image and an empty label are shown until
        // onBatteryChanged supplies a real level.
        if (TempMonitorManager.getInstance().isConnected()) {
            mrlBatteryInfo.setVisibility(View.VISIBLE);
            mivBattery.setImageResource(R.mipmap.main_bartery100);
            mtvBatteryValue.setText("");

            mivBtState.setImageResource(R.mipmap.bt_state_connected);
        } else {
            mrlBatteryInfo.setVisibility(View.GONE);
            mivBattery.setImageResource(R.mipmap.baterry_unconnect);
            mtvBatteryValue.setText(R.string.no_connection);

            mivBtState.setImageResource(R.mipmap.bt_state_disconnect);
        }

    }

    @Override
    protected void initListeners() {
        mllBleOpenHint.setOnClickListener(this);
        mivTopAlarm.setOnClickListener(this);
        mivTopSet.setOnClickListener(this);
        mivBtState.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");

        // Global setup runs before the receiver and listeners are registered, and those come
        // before startAutoConnect2, so the first scan or connection events already reach this
        // activity.
        GlobalGatt.getInstance().init();

        registerBroadcast();

        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);

        BackgroundScanAutoConnected.getInstance().addListener(mBackgroundScanCallback);
        //开启蓝牙连接服务
        BackgroundScanAutoConnected.getInstance().startAutoConnect2();

        // Only asks the user to enable Bluetooth when the adapter is off; otherwise it does
        // nothing.
        startBluetooth();
    }

    private BackgroundScanAutoConnected.ScanListener mBackgroundScanCallback = new BackgroundScanAutoConnected.ScanListener() {
        @Override
        public void onError(int errorCode) {
            if (D) Log.i(TAG, "onError: errorCode: " + errorCode);
            // Every reported error restarts automatic connection, so scanning keeps retrying for
            // as long as this listener is registered.
            BackgroundScanAutoConnected.getInstance().startAutoConnect2();
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            if (D) Log.i(TAG, "onLoginStateChange: status: " + isConnected);
        }
    };


    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback() {
        @Override
        public void onConnectionStateChange(boolean isAutoReconnect) {
            if (D) Logger.debug(TAG, "onConnectionStateChange, status: " + isAutoReconnect);

            // A connection change swaps the battery, status icon and list state between the
            // connected and disconnected layouts.
            initValues();
        }

        @Override
        public void onDataChanged() {
            if (D) Logger.debug(TAG, "onDataChanged");
            onDataChangedView();
        }

        @Override
        public void onReadyIndication() {
            if (D) Logger.debug(TAG, "onReadyIndication");
        }

        @Override
        public void onBatteryChanged(int battery) {
            if (D) Logger.debug(TAG, "onBatteryChanged, battery: " + battery);

            updateBattryView(battery);
        }

        @Override
        public void onRssiRead(int rssi) {
            if (D) Logger.debug(TAG, "onRssiRead, rssi: " + rssi);

            updateRssiView(rssi);
        }

        @Override
        public void onProbeListChangedByDevice() {
            if (D) Logger.debug(TAG, "onProbeListChangedByDevice");
            initValues();
        }

        @Override
        public void onTimeTicker() {
            // The full redraw on each tick is skipped unless some row shows time information.
            if (mProbeListAdapter != null && mProbeListAdapter.isIncludeTimeInfo()) {
                if (D) Logger.debug(TAG, "onTimeTicker refresh");
                mProbeListAdapter.notifyDataSetChanged();
            }
        }
    };

    private void onDataChangedView() {
        TempManager tempManager = TempMonitorManager.getInstance().getTempManager();

        // Updates the existing adapter in place; it needs initValues to have created
        // mProbeListAdapter first.
        mProbeListAdapter.updateList(tempManager.getChannels());
    }

    private void updateBattryView(int battery) {
        // Picks an icon by 20-point bands: 45 falls in [40, 60) and shows main_batery60, and
        // anything at 80 or above, or outside every lower band, shows main_bartery100.
        if (battery < 5) {
            mivBattery.setImageResource(R.mipmap.main_bartery0);
        } else if (battery < 20 && battery >= 5) {
            mivBattery.setImageResource(R.mipmap.main_batery20);
        } else if (battery < 40 && battery >= 20) {
            mivBattery.setImageResource(R.mipmap.main_batery40);
        } else if (battery < 60 && battery >= 40) {
            mivBattery.setImageResource(R.mipmap.main_batery60);
        } else if (battery < 80 && battery >= 60) {
            mivBattery.setImageResource(R.mipmap.main_batery80);
        } else {
            mivBattery.setImageResource(R.mipmap.main_bartery100);
        }

        // Negative levels are shown as text "0%" (the icon was already chosen from the raw value);
        // other values are printed unchanged.
        if(battery <= 0){
            battery = 0;
        }

        mtvBatteryValue.setText(battery + "%");
    }

    private void updateRssiView(int rssi) {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Logger.info(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        if (v == mllBleOpenHint) {
            startBluetooth();
        } else if (v == mivTopAlarm) {
            startActivity(new Intent(context, AlarmListActivity.class));
        } else if (v == mivTopSet) {
            startActivity(new Intent(context, SettingActivity.class));
        } else if (v == mivBtState) {
            // While connected, the icon stops automatic connection and redraws; while
            // disconnected, it shows a hint and starts automatic connection.
            if (TempMonitorManager.getInstance().isConnected()) {
                BackgroundScanAutoConnected.getInstance().stopAutoConnect2();
                initValues();
            } else {
                ToastUtils.getInstance().show(context, R.string.turn_on_your_bluetooth_and_npower_on_your_device);
                BackgroundScanAutoConnected.getInstance().startAutoConnect2();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Double-back-to-exit: a press 3000 ms or more after the last stamped one only toasts and
        // restamps, while a press inside the window stops auto-connect and leaves.
        if (System.currentTimeMillis() - mLastClickTime > LIMIT_SECOND * 1000) {
            ToastUtils.getInstance().show(MainActivity.this, R.string.main_exit);
            mLastClickTime = System.currentTimeMillis();
        } else {
            BackgroundScanAutoConnected.getInstance().stopAutoConnect2();
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        if (D) Logger.info(TAG, "onResume");
        super.onResume();

        // Re-reads the channels on each return to the screen, because other activities can change
        // probe data while this one is paused.
        onDataChangedView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) Logger.info(TAG, "onDestroy()");

        // Releases what onCreate set up: the receiver, the monitor callback, the scan listener,
        // and automatic connection itself.
        unRegisterBroadcast();

        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
        BackgroundScanAutoConnected.getInstance().removeListener(mBackgroundScanCallback);
        BackgroundScanAutoConnected.getInstance().stopAutoConnect2();
    }

    private boolean isBLEEnabled() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Devices without a Bluetooth adapter return null here and are treated as disabled.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    // 提示用户开启蓝牙
    private void showBLEDialog() {
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system enable dialog is started for a result, but onActivityResult only logs it; the
        // visible state follows from the ACTION_STATE_CHANGED broadcast instead.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }


    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with no action are ignored before any comparison.
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields -1, which matches no case; the intermediate turning-on
                // and turning-off states are ignored as well.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        mllBleOpenHint.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        mllBleOpenHint.setVisibility(View.GONE);

                        // Turning the adapter on also restarts automatic connection, so a device
                        // can reconnect without any user action.
                        BackgroundScanAutoConnected.getInstance().startAutoConnect2();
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

    private void registerBroadcast() {
        mMyBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mMyBroadcastReceiver, intentFilter);
    }

    private void unRegisterBroadcast() {
        // The null check covers the case where registerBroadcast never ran; the field is not
        // cleared afterwards.
        if (mMyBroadcastReceiver != null) {
            unregisterReceiver(mMyBroadcastReceiver);
        }
    }


    public void showProbeActivity(final int probeIndex) {
        TempManager tempManager = TempMonitorManager.getInstance().getTempManager();
        // The probe's current colour index is read first so the dialog opens with it preselected.
        int colorIndex = tempManager.findChannel(probeIndex).getCooking().getColorIndex();

        DialogUtils.showColorDialog(context, colorIndex, new OnColorSelectListener() {
            @Override
            public void onClick(int position, String content) {
                // The selected dialog entry is stored as the probe's colour index, then the list is
                // rebuilt to show it.
                TempMonitorManager.getInstance().getTempManager().setColorIndex(probeIndex, position);
                initValues();
            }
        }, true);
    }

    public void showDesiredTempActivity(int probeIndex, MeatModel selectedMeatModel) {
        Intent intent = new Intent(context, DesiredTempManagerActivity.class);
        Bundle args = new Bundle();
        args.putInt(DesiredTempManagerActivity.EXTRA_SELECT_PROBE, probeIndex);
        // The meat model travels as a JSON string, since the Bundle carries it through putString.
        args.putString(DesiredTempManagerActivity.EXTRA_SELECT_MODEL, JsonUtils.toJson(selectedMeatModel));
        intent.putExtras(args);
        startActivity(intent);
    }

    public void showGraphSingleActivity(int probeIndex) {
        Intent intent = new Intent(context, GraphSingleActivity.class);
        intent.putExtra(GraphSingleActivity.EXTRA_ID, probeIndex);
        startActivity(intent);
    }

    public void showEditTimeActivity(int probeIndex) {
        Intent intent = new Intent(context, EditTimeActivity.class);
        Bundle args = new Bundle();
        args.putInt(EditTimeActivity.EXTRA_SELECT_PROBE, probeIndex);
        intent.putExtras(args);
        startActivity(intent);
    }

    private void changeFragment(int position) {
    }
}
