/*
 * Shows and edits one probe's settings. The zero-based probe index arrives as the SELECT_PROBE
 * extra, and each lookup fetches that probe's ProbeInfo by index through TempMonitorManager's temp
 * manager. initValues fills the title, colour icon, timer total and target temperature, and
 * updateTime shows the elapsed time; the monitor's time tick refreshes that time, while resuming
 * the activity and connection changes rerun initValues. Clicks open a reset confirmation or a
 * colour picker, or start EditTimeActivity or DesiredTempManagerActivity with the probe index. The
 * monitor callback is registered in onCreate and removed in onDestroy.
 */
package com.calmetia.bleapp.bekooc;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.listener.DialogClickListener;
import com.dorravik.libs.listener.OnColorSelectListener;
import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.adapter.ProbeListAdapter;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.ProbeStore;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

public class ProbeActivity extends MyBaseActivity implements View.OnClickListener
{
	private static final String TAG = ProbeActivity.class.getName();
	public static final int REQUEST_ENABLE_BT = 1;
	private static final boolean D = true;

	/**
	 * Key for the zero-based probe index, read here and put into the intents for EditTimeActivity
	 * and DesiredTempManagerActivity.
	 */
	public static final String EXTRA_SELECT_PROBE = "SELECT_PROBE";

	/**
	 * Zero-based probe index; it stays 0 when the intent has no extras.
	 */
	private int mSelectProbe;

	private ImageView mivBack;
	private TextView mtvTitle;
	private TextView mtvStartTime;
	private ImageView mivReset;
	private RelativeLayout mrlProbeColor;
	private ImageView mivProbeColor;
	private RelativeLayout mrlTimeSet;
	private TextView mtvTimeSet;
	private RelativeLayout mrlTemp;
	private TextView mtvTemp;

	private static final int LIMIT_SECOND = 3;
	private static final int TIMER_FIRE = 2;

	/**
	 * arg1, arg2 and obj are set only when they differ from the sentinels -1 and null.
	 * Message.obtain returns a cleared message, so skipped args stay 0, and -1 can never be sent
	 * as an arg value.
	 */
	private void SendMessage(int what, Object obj, int arg1, int arg2)
	{
		if (mHandler != null)
		{
			Message m = Message.obtain();
			m.what = what;
			if (arg1 != -1)
			{
				m.arg1 = arg1;
			}
			if (arg2 != -1)
			{
				m.arg2 = arg2;
			}

			if (obj != null)
			{
				m.obj = obj;
			}
			mHandler.sendMessage(m);
		}
		else
		{
			Log.e(TAG, "handler is null, can't send message");
		}
	}

	/**
	 * Only logs the message code; no message triggers any action.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (D)
			{
				Log.i(TAG, "handleMessage, msg.what: " + msg.what);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (D)
		{
			Logger.v(TAG, "onCreate");
		}

		// Registered here and removed in onDestroy, so ticks and connection changes arrive only
		// while this activity exists.
		TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
	}

	private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback()
	{
		@Override
		public void onTimeTicker()
		{
			// Each tick redraws only the elapsed-time label, not the whole screen.
			updateTime();
		}

		@Override
		public void onConnectionStateChange(boolean connect)
		{
			Logger.debug(TAG, "onConnectionStateChange, status: " + connect);
			// After any connection change the whole screen is rebuilt from the monitor's current
			// data.
			initValues();
		}
	};

	private void changeFragment(int index)
	{
	}

	@Override
	protected void initView()
	{
		View mainView = View.inflate(context, R.layout.activity_probe, null);
		addViewToContainer(mainView);

		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			// getInt returns 0 when the key is absent.
			mSelectProbe = b.getInt(EXTRA_SELECT_PROBE);
		}

		mivBack = (ImageView) getView(R.id.ivBack);
		mtvTitle = (TextView) getView(R.id.tvTitle);
		mtvStartTime = (TextView) getView(R.id.tvStartTime);
		mivReset = (ImageView) getView(R.id.ivReset);
		mrlProbeColor = (RelativeLayout) getView(R.id.rlProbeColor);
		mivProbeColor = (ImageView) getView(R.id.ivProbeColor);
		mrlTimeSet = (RelativeLayout) getView(R.id.rlTimeSet);
		mtvTimeSet = (TextView) getView(R.id.tvTimeSet);
		mrlTemp = (RelativeLayout) getView(R.id.rlTemp);
		mtvTemp = (TextView) getView(R.id.tvTemp);
	}

	@Override
	protected void initValues()
	{
		if (D)
		{
			Logger.v(TAG, "initValues");
		}

		// Precondition: findChannel must return a probe whose cooking model is non-null, since
		// both are dereferenced without checks; a null meat model is handled below. This also
		// needs the views set up in initView.
		ProbeInfo probeInfo = TempMonitorManager.getInstance().getTempManager().findChannel(mSelectProbe);
		CookingModel cookingModel = probeInfo.getCooking();
		MeatModel meatModel = cookingModel.getMeatModel();

		// The title adds 1 to the index, so index 2 shows the probe string followed by 3.
		mtvTitle.setText(getString(R.string.probe) + " " + (mSelectProbe + 1));
		mivProbeColor.setImageResource(ProbeStore.getProIcon(cookingModel));
		{
			int timeSet = probeInfo.getTimerTotal();
			// A timer total of 0 means no timer. INVISIBLE hides the label but keeps its layout
			// space.
			if (timeSet != 0)
			{
				mtvTimeSet.setVisibility(View.VISIBLE);
				mtvTimeSet.setText(ProbeListAdapter.getWorkTime(timeSet));
			}
			else
			{
				mtvTimeSet.setVisibility(View.INVISIBLE);
			}
		}

		if (meatModel != null)
		{
			mtvTemp.setVisibility(View.VISIBLE);
			// getSelectedIndex() must be a valid index into getTempValues().
			TempValue tempValue = meatModel.getTempValues().get(meatModel.getSelectedIndex());
			mtvTemp.setText(TemperatureUtils.formatValues(context, tempValue));
		}
		else
		{
			mtvTemp.setVisibility(View.INVISIBLE);
		}
		updateTime();
	}

	/**
	 * Example: 3725 s gives h = 1, m = 125 / 60 = 2 and s = 125 % 60 = 5, so the result is
	 * "01:02:05". Hours are not capped, so 360000 s gives "100:00:00".
	 */
	private String getWorkTime(int timeSeconds)
	{
		int h = timeSeconds / 3600;
		int m = (timeSeconds % 3600) / 60;
		int s = (timeSeconds % 3600) % 60;
		return (h < 10 ? "0" + h : h) + ":" + (m < 10 ? "0" + m : m) + ":" + (s < 10 ? "0" + s : s);
	}

	private void updateTime()
	{
		ProbeInfo probeInfo = TempMonitorManager.getInstance().getTempManager().findChannel(mSelectProbe);
		// The elapsed time is treated as seconds by getWorkTime.
		mtvStartTime.setText(getWorkTime(probeInfo.getElapsedTime()));
	}

	@Override
	protected void initListeners()
	{
		mivBack.setOnClickListener(this);
		mivReset.setOnClickListener(this);
		mrlProbeColor.setOnClickListener(this);
		mrlTimeSet.setOnClickListener(this);
		mrlTemp.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// The probe is looked up before dispatching, so the dialog listeners below can capture
		// probeInfo. The lookup runs on every click, the back button included.
		ProbeInfo probeInfo = TempMonitorManager.getInstance().getTempManager().findChannel(mSelectProbe);
		CookingModel cookingModel = probeInfo.getCooking();
		MeatModel meatModel = cookingModel.getMeatModel();

		if (v == mivBack)
		{
			finish();
		}
		else if (v == mivReset)
		{
			DialogUtils.showConfirmDialog(context, new DialogClickListener()
			{
				@Override
				public void onClick(Dialog dialog, View view)
				{
					// Confirming zeroes the elapsed time; the label shows it when updateTime next
					// runs.
					probeInfo.setElapsedTime(0);
				}
			}, null, true);
		}
		else if (v == mrlProbeColor)
		{
			int colorIndex = cookingModel.getColorIndex();
			DialogUtils.showColorDialog(context, colorIndex, new OnColorSelectListener()
			{
				@Override
				public void onClick(int position, String colorText)
				{
					// The chosen position becomes the probe's colour index, and initValues then
					// redraws the icon.
					TempMonitorManager.getInstance().getTempManager().setColorIndex(mSelectProbe, position);
					initValues();
				}
			}, true);
		}
		else if (v == mrlTimeSet)
		{
			showEditTimeActivity(mSelectProbe);
		}
		else if (v == mrlTemp)
		{
			showDesiredTempActivity(mSelectProbe);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (D)
		{
			Logger.v(TAG, "onActivityResult, requestCode: " + requestCode);
		}

		// Results are only logged; screens started from here are reflected through the refresh in
		// onResume instead.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume()
	{
		if (D)
		{
			Logger.v(TAG, "onResume");
		}

		super.onResume();
		// Refreshing after super.onResume shows any changes made in EditTimeActivity or
		// DesiredTempManagerActivity once the user returns.
		initValues();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (D)
		{
			Logger.v(TAG, "onDestroy()");
		}

		TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
	}

	public void showDesiredTempActivity(int probeIndex)
	{
		Intent intent = new Intent(context, DesiredTempManagerActivity.class);
		CookingModel cookingModel = TempMonitorManager.getInstance().getTempManager().findChannel(probeIndex).getCooking();
		MeatModel meatModel = cookingModel.getMeatModel();
		Bundle b = new Bundle();
		b.putInt(EXTRA_SELECT_PROBE, probeIndex);
		// The meat model travels as JSON under DesiredTempManagerActivity's key, next to the probe
		// index.
		b.putString(DesiredTempManagerActivity.EXTRA_SELECT_MODEL, JsonUtils.toJson(meatModel));
		intent.putExtras(b);
		startActivity(intent);
	}

	public void showEditTimeActivity(int probeIndex)
	{
		// Only the probe index is passed; EditTimeActivity gets the timer data itself.
		Intent intent = new Intent(context, EditTimeActivity.class);
		Bundle b = new Bundle();
		b.putInt(EXTRA_SELECT_PROBE, probeIndex);
		intent.putExtras(b);
		startActivity(intent);
	}
}
