/*
 * Draws a temperature chart for one probe channel into an ImageView. initView reads the channel id
 * from the arguments, builds a ChartRenderer and sizes the chart to the full screen width and half
 * the screen height. initValues then looks the channel up and renders its stored readings against
 * the selected meat setting, and onDataChange repeats that render. A separate handler loop started
 * by test() appends a random reading every 500 ms and redraws from that list.
 */
package com.calmetia.bleapp.bekooc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempRecord;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.view.ChartRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class GraphFragment extends BasicControlFragment implements View.OnClickListener {
	private static final String TAG = GraphFragment.class.getSimpleName();
	private static final int TIMER_TEST = 2;
	public static final String EXTRA_ID = "EXTRA_ID";
	private int mSelectId;
	private ImageView mivGraph;
	private int mWindowWidth;
	private int mWindowHeight;
	private ChartRenderer mChartRenderer;
	
	/**
	 * Created by test() and grown by the handler. The handler assumes the list exists, so test()
	 * must run before the first TIMER_TEST arrives.
	 */
	private ArrayList<TempRecord> mTestList;
	private void test() {
		mTestList = new ArrayList<TempRecord>();
		TempRecord tr = new TempRecord();
		tr.setDate(new Date());
		Random rd = new Random();
		tr.setTemperature(rd.nextInt(100));
		mTestList.add(tr);
		mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
	}
	
	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		addViewToContainer(View.inflate(context, R.layout.fragment_graph, null));
		// The fragment must be created with an arguments bundle. A missing EXTRA_ID key reads as
		// channel 0.
		mSelectId = getArguments().getInt(EXTRA_ID);
		mivGraph = (ImageView) getView(R.id.ivGraph);
		
		mChartRenderer = new ChartRenderer();
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		mWindowWidth = dm.widthPixels;
		// The chart uses half the screen height; for example, a 1920 px tall screen gives a 960 px
		// tall chart.
		mWindowHeight = dm.heightPixels/2;
	}
	
	@Override
	protected void initValues() {
		int id = mSelectId;
		ProbeInfo pi = TempMonitorManager.getInstance().getTempManager().findChannel(id);
		MeatModel mm = pi.getCooking().getMeatModel();
		AlarmSettings as = AppSettings.getAlarmSettings(context);
		int maxTemp = 0, minTemp = 0;
		// chart type: 0 for a single target value, 2 for a min/max range
		int type = 0;
		// Stays false when the cooking session has no meat model, and then both limits go to the
		// renderer as 0.
		boolean hasVal = false;
		if (mm != null) {
			// Reads the entry at the model's selected index. Type 1 means one target value, used
			// as the upper limit with minTemp left at 0. Any other type supplies a low and high
			// pair; for example, 57.8 and 74.9 become 57 and 74 after the int casts truncate.
			TempValue tv = mm.getTempValues().get(mm.getSelectedIndex());
			if (tv.getType() == 1) {
				maxTemp = (int) tv.getValue();
				type = 0;
			} else {
				maxTemp = (int) tv.getHighTemp();
				minTemp = (int) tv.getLowTemp();
				type = 2;
			}
			hasVal = true;
		}
		// Relies on mivGraph, mChartRenderer and the window sizes set in initView, so initView
		// must run first.
		mivGraph.setImageBitmap(mChartRenderer.renderChart(as.isCelsius(), pi.getTempRecords(), minTemp, maxTemp, mWindowWidth, mWindowHeight, type, hasVal));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				showControlPanel();
				break;
		}
        return true;
	}
	
	private void showControlPanel() {
		//do nothing
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
	}

	@Override
	protected void initListeners() {
		//do nothing
	}
	
	@Override
	public void onDataChange() {
		// Skips the redraw while context is null, because initValues reads settings through it.
		if (context != null)
			initValues();
	}
	
	@Override
	public boolean onConnectionStateChange() {
		//do nothing
		return false;
	}
	
	@Override
	public void onFragmentSelected(boolean isSelected) {
		//do nothing
	}
	
	// =========== handler =================
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage, msg.what: "+msg.what);
			
			switch (msg.what) {
			case TIMER_TEST:
				// Dropping any queued copy before posting the next one keeps a single pending
				// tick. The loop then repeats every 500 ms until its messages are removed.
				mHandler.removeMessages(TIMER_TEST);
				mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
				TempRecord tr = new TempRecord();
				tr.setDate(new Date());
				Random rd = new Random();
				tr.setTemperature(rd.nextInt(100));
				mTestList.add(tr);
				// Uses fixed arguments instead of the channel's: the Celsius flag false, a range
				// of 60 to 200, a 1000 by 1000 px size and range type 2.
				mivGraph.setImageBitmap(mChartRenderer.renderChart(false, mTestList, 60, 200, 1000, 1000, 2, true));
				break;
			}
		}
	};
	
	/**
	 * Passing -1 for arg1 or arg2, or null for obj, leaves that field at the obtained message's
	 * default. With no handler, the request is only logged.
	 */
	private void SendMessage(int what, Object obj, int arg1, int arg2) {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			if (arg1 != -1)
				msg.arg1 = arg1;
			if (arg2 != -1)
				msg.arg2 = arg2;
			if (obj != null)
				msg.obj = obj;
			mHandler.sendMessage(msg);
		}
		else {
			Log.e(TAG, "handler is null, can't send message");
		}
	}
	// =========== handler =================
}
