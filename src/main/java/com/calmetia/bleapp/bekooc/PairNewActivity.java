/*
 * Runs the pairing screen. On creation it calls closeAll on the shared GlobalGatt, listens for
 * Bluetooth adapter on/off broadcasts, registers callbacks with the temperature monitor and the
 * background auto-connect scanner, starts auto-connect and shows a pairing fragment. When the
 * scanner reports a connection, progressStep3 saves the connected device's address and name, asks
 * the monitor to sync and moves on to MainActivity; scan errors and disconnects restart
 * auto-connect instead. While the adapter is off, a prompt view is shown that asks the system to
 * enable Bluetooth when tapped. onDestroy undoes the receiver, scanner and callback registrations.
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
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.GlobalGatt;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.bleapp.bekooc.model.DeviceInfo;
import com.calmetia.bleapp.bekooc.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.bleapp.bekooc.fragment.PairSub2Fragment;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;

public class PairNewActivity extends MyBaseActivity implements View.OnClickListener
{
	private static final String TAG = PairNewActivity.class.getName();
	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Debug switch for the verbose Logger calls; as a constant true, those logs always run.
	 */
	private static final boolean D = true;

	private RelativeLayout mrlPairBottom;// 显示配置中的View
	private TextView mtvBottomCancel;// 取消配置按钮
	private TextView mtvPairCount;

	private static final int MAX_STEP = 3;
	private static final int STEP_0 = 0;
	private static final int STEP_1 = 1;
	private static final int STEP_2 = 2;
	private static final int STEP_3 = 3;

	private FragmentManager mFragmentManager;

	/**
	 * Time in ms of the last back press that showed the exit toast; it starts at 0, so the first
	 * press always shows the toast.
	 */
	private long mLastClickTime;
	/**
	 * Exit window in seconds, turned into ms in onBackPressed.
	 */
	private static final int LIMIT_SECOND = 3;
	private static final int TIMER_FIRE = 2;
	public static final int MSG_START_LIMIT = 1;

	private LinearLayout mllBleOpenPair;// 打开蓝牙的View
	MyBroadcastReceiver mMyBroadcastReceiver;// 接收系统广播
	private int mCurrentStep = STEP_0;

	/**
	 * Reacts only to adapter state changes: it shows the enable-Bluetooth prompt when the adapter
	 * is off and hides it and restarts auto-connect once the adapter is on.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts without an action are dropped here, so the equals call below never runs
			// on null.
			if (TextUtils.isEmpty(action))
			{
				return;
			}

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				// A missing extra yields -1, which falls to the default branch. Transitional
				// states such as turning on or off also land there and leave the prompt as it is.
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				switch (blueState)
				{
				case BluetoothAdapter.STATE_ON:
					mllBleOpenPair.setVisibility(View.GONE);
					BackgroundScanAutoConnected.getInstance().startAutoConnect2();
					break;
				case BluetoothAdapter.STATE_OFF:
					mllBleOpenPair.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	}

	/** 是否打开蓝牙 */
	private boolean isBLEEnabled()
	{
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();
		// False both when the device has no adapter and when the adapter is off.
		return adapter != null && adapter.isEnabled();
	}

	private void showBLEDialog()
	{
		// The system enable dialog reports back to onActivityResult with REQUEST_ENABLE_BT, which
		// only logs it; the prompt view is updated by the broadcast receiver instead.
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, REQUEST_ENABLE_BT);
	}

	private void startBluetooth()
	{
		// Only prompts while the adapter is off, so taps while Bluetooth is on do nothing.
		if (!isBLEEnabled())
		{
			showBLEDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (D)
		{
			Logger.v(TAG, "onCreate");
		}		

		GlobalGatt.getInstance().closeAll();
		mFragmentManager = getSupportFragmentManager();

		// Receiver, monitor callback and scan listener are all registered before
		// startAutoConnect2, so the scanner's first connect or error already reaches this
		// activity.
		registerBroadcast();

		TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
		BackgroundScanAutoConnected.getInstance().addListener(mBackgroundScanCallback);
		BackgroundScanAutoConnected.getInstance().startAutoConnect2();

		PairSub2Fragment pairSub2Fragment = new PairSub2Fragment();
		// commitAllowingStateLoss does not throw if the state was already saved, at the cost of
		// the transaction possibly being lost on restore.
		mFragmentManager.beginTransaction().replace(R.id.container, pairSub2Fragment).commitAllowingStateLoss();
	}

	/**
	 * An error or a disconnect immediately restarts auto-connect, so the scan keeps retrying until
	 * a connection arrives or onDestroy stops it.
	 */
	private BackgroundScanAutoConnected.ScanListener mBackgroundScanCallback = new BackgroundScanAutoConnected.ScanListener()
	{
		@Override
		public void onError(int errCode)
		{
			Log.i(TAG, "onError: errorCode: " + errCode);
			// 失败后重连
			BackgroundScanAutoConnected.getInstance().startAutoConnect2();
		}

		@Override
		public void onConnectionChanged(boolean connect)
		{
			Log.i(TAG, "onLoginStateChange: status: " + connect);
			if (connect)
			{
				progressStep3();
			}
			else
			{
				// 失败后重连
				BackgroundScanAutoConnected.getInstance().startAutoConnect2();
			}
		}
	};

	/**
	 * Registered only to receive monitor events; both handlers just log.
	 */
	private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback()
	{
		@Override
		public void onDataChanged()
		{
			Log.i(TAG, "onDataChanged");
		}
		@Override
		public void onReadyIndication()
		{
			Log.i(TAG, "onReadyIndication");
		}
	};

	private void changeFragment(int index)
	{
	}

	/** 注册监听系统广播 */
	private void registerBroadcast()
	{
		// The instance is kept in the field so unRegisterBroadcast can pass the same object back
		// to the system.
		mMyBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mMyBroadcastReceiver, intentFilter);
	}

	private void unRegisterBroadcast()
	{
		// The null check prevents unregistering a receiver that registerBroadcast never created.
		if (mMyBroadcastReceiver != null)
		{
			unregisterReceiver(mMyBroadcastReceiver);
		}
	}

	/**
	 * 配置成功后，保存设备信息，再跳转到MainActivity
	 */
	private void progressStep3()
	{
		DeviceInfo deviceInfo = new DeviceInfo();
		// Precondition: the monitor must already hold the connected device, because getAddress is
		// called on it directly. getName may return null, and that value is then saved as it is.
		BluetoothDevice bluetoothDevice = TempMonitorManager.getInstance().getBluetoothDevice();
		deviceInfo.setAddress(bluetoothDevice.getAddress());
		String deviceName = bluetoothDevice.getName();
		deviceInfo.setName(deviceName);
		AppSettings.saveDeviceInfo(context, deviceInfo);// 保存当前连接成功的设备地址
		// Sync is requested before leaving; finish removes this screen, so going back from
		// MainActivity does not return to pairing.
		TempMonitorManager.getInstance().requestSync();
		startActivity(new Intent(context, MainActivity.class));
		finish();
	}

	@Override
	protected void initView()
	{
		// The layout goes into the base activity's container; the getView lookups below depend on
		// it.
		View mainView = View.inflate(context, R.layout.activity_pair_new, null);
		addViewToContainer(mainView);

		mllBleOpenPair = (LinearLayout) getView(R.id.llBleOpenPair);
		mrlPairBottom = (RelativeLayout) getView(R.id.rlPairBottom);
		mtvBottomCancel = (TextView) getView(R.id.tvBottomCancel);
		mtvPairCount = (TextView) getView(R.id.tvPairCount);

		// On open, an off adapter gets both a toast and the system enable dialog.
		if (!isBLEEnabled())
		{
			ToastUtils.getInstance().show(context, R.string.please_turn_on_bluetooth);
			startBluetooth();
		}
	}

	@Override
	protected void initValues()
	{
		if (D)
		{
			Logger.v(TAG, "initValues");
		}	
	}

	@Override
	protected void initListeners()
	{
		mllBleOpenPair.setOnClickListener(this);
		// Taps on rlPairBottom reach onClick but match no branch there.
		mrlPairBottom.setOnClickListener(this);		
	}

	@Override
	public void onClick(View v)
	{
		if (v == mllBleOpenPair)
		{
			startBluetooth();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (D)
		{
			Logger.v(TAG, "onActivityResult, requestCode: " + requestCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Example: a press at 10000 ms with mLastClickTime 0 gives 10000 > 3000, so the toast
		// shows and 10000 is stored; a second press at 11500 gives 1500 ≤ 3000, so the scanner is
		// reset and the activity exits.
		if (System.currentTimeMillis() - mLastClickTime > (1000 * LIMIT_SECOND))
		{
			ToastUtils.getInstance().show(this, R.string.main_exit);
			mLastClickTime = System.currentTimeMillis();
		}
		else
		{
			BackgroundScanAutoConnected.getInstance().reset();
			super.onBackPressed();
		}
	}

	@Override
	public void onResume()
	{
		if (D)
		{
			Logger.v(TAG, "onResume");
		}
		
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (D)
		{
			Logger.v(TAG, "onDestroy()");
		}
		
		// Teardown runs in this order: the receiver goes first, auto-connect is stopped, then the
		// monitor callback and scan listener are removed.
		unRegisterBroadcast();

		BackgroundScanAutoConnected.getInstance().stopAutoConnect2();

		// 取消监听
		TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
		BackgroundScanAutoConnected.getInstance().removeListener(mBackgroundScanCallback);
	}

}
