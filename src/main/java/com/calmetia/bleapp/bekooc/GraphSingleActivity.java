/*
 * Shows one probe channel full screen: a header with its temperature, alarm colour and meat preset
 * target, and a temperature history graph that GraphViewNew draws into a bitmap on an ImageView.
 * The channel index comes from the EXTRA_ID intent extra read in initView, which also binds the
 * views and sizes the graph to the screen width and two thirds of its height. initValues works out
 * the graph's limit lines from the preset and renders the channel's TempRecords, and the
 * TempMonitorManager callback reruns it whenever data changes. A separate timer path in mHandler
 * draws random test samples instead of real records.
 */
package com.calmetia.bleapp.bekooc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempRecord;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;
import com.calmetia.bleapp.bekooc.view.GraphViewNew;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class GraphSingleActivity extends MyBaseActivity implements View.OnClickListener{
	private static final String TAG = GraphSingleActivity.class.getSimpleName();
	/**
	 * Self-rescheduling 500 ms tick that test() starts and mHandler repeats, feeding random
	 * samples into the graph.
	 */
	private static final int TIMER_TEST = 2;
    public static final String EXTRA_ID = "EXTRA_ID";

    private ImageView mivBack;
    
    private ImageView mivMeat;
    private ImageView mivTempNa;
    private TextView mtvTemp;
    private TextView mtvMeatState0;
    private TextView mtvMeatState1;
    private LinearLayout mllTempCh;
    private ImageView mivChFlagHigh;
    private TextView mtvChFlagHigh;
    private ImageView mivChFlagLow;
    private TextView mtvChFlagLow;
    
    private ImageView mivGraph;
    
    /**
     * Channel index from EXTRA_ID; it stays 0 if the intent has no extras or no such key.
     */
    private int mSelectId;
    /**
     * Graph bitmap size in pixels, set once in initView from the display metrics.
     */
    private int mWindowWidth;
    private int mWindowHeight;
    private GraphViewNew mGraphView;
    
    /**
     * Samples appended on each TIMER_TEST tick; test() creates the list and must run before the
     * first tick.
     */
    private ArrayList<TempRecord> mTestList;
    
    /**
     * Posts a message to mHandler, where -1 and null mean leave arg1, arg2 or obj at their
     * defaults; SendMessage(2, null, 7, -1) gives arg1=7, arg2=0.
     */
    private void SendMessage(int what, Object obj, int arg1,
	    int arg2) {
		if (mHandler != null) {
		    Message msg = Message.obtain();
			  msg.what = what;
			  if(arg1 != -1){
			      msg.arg1 = arg1;
			  }
			  if(arg2 != -1){
			      msg.arg2 = arg2;
			  }
			  if (obj != null) {
			      msg.obj = obj;
			  }
			  mHandler.sendMessage(msg);
		} else {
		    Log.e(TAG, "handler is null, can't send message");
		}
    }
	
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, msg.what: "
                    + msg.what);
            
            switch(msg.what){
                // removeMessages first so that only one TIMER_TEST is ever pending; each tick then
                // queues exactly one successor, and repeated ticks never multiply.
                case TIMER_TEST:
                	mHandler.removeMessages(TIMER_TEST);
                	mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
                	TempRecord temp = new TempRecord();
            		temp.setDate(new Date());
            		// A random sample from 0 to 99, stamped with the current time.
            		temp.setTemperature(new Random().nextInt(100));
            		mTestList.add(temp);
            		// Redraws the whole growing list on every tick with fixed arguments: isCelsius
            		// false, low 60, high 200, a 1000 by 1000 bitmap, limit type 2 and limits on.
            		mivGraph.setImageBitmap(mGraphView.renderGraph(false, mTestList, 60, 200, 1000, 1000, 2, true));
                    break;
            }
        }
    };
    
    private void showControlPanel() {

	}
    
    /**
     * Seeds mTestList with one random sample and starts the TIMER_TEST loop half a second later.
     */
    private void test() {
        mTestList = new ArrayList<TempRecord>();
    	TempRecord temp = new TempRecord();
		temp.setDate(new Date());
		temp.setTemperature(new Random().nextInt(100));
		mTestList.add(temp);
		
        mHandler.sendEmptyMessageDelayed(TIMER_TEST, 500);
    }
    
    /**
     * Every data change redraws the full header and graph for mSelectId.
     */
    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback(){

		@Override
		public void onDataChanged() {
			Logger.debug(TAG, "onDataChanged");
				
			initValues();
		}	
	};
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG, "onCreate");

		// Paired with unregisterCallback in onDestroy, so the manager stops calling into this
		// activity once it is destroyed.
		TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
	}

    @Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy()");
		super.onDestroy();

		TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
	}
    
    @Override
    public void onStop() {
	super.onStop();
    }
    
    /**
     * Consumes every touch event by returning true; only ACTION_DOWN also calls showControlPanel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	int eventaction = event.getAction();
	switch (eventaction) {
	case MotionEvent.ACTION_DOWN:
	    showControlPanel();
	    return true;	  
	}
	return true;
    }

	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
	}

	/**
	 * Rebuilds header and graph for channel mSelectId. It needs initView to have bound the views
	 * and set mGraphView and the window size first, and it dereferences the channel's ProbeInfo
	 * and CookingModel with no null check.
	 */
	@Override
	protected void initValues() {
		int currentItem = this.mSelectId;
		
		ProbeInfo probeInfo = TempMonitorManager.getInstance().getTempManager().findChannel(currentItem);
		CookingModel cookingModel = probeInfo.getCooking();
		MeatModel meatModel = cookingModel.getMeatModel();
		AlarmSettings alarm = AppSettings.getAlarmSettings(context);

		// Defaults for the case with no preset: both temperatures 0, limitType 0 and isSetLimit
		// false, so renderGraph gets no limits.
		int temp_high = 0;
		int temp_low = 0;
		int limitType = 0;
		boolean isSetLimit = false;
		if(meatModel != null){
			TempValue tempValue = meatModel.getTempValues().get(meatModel.getSelectedIndex());
			// Type 1 is a single target, so only temp_high is set and limitType stays 0; other
			// types give a range with limitType 2. The (int) casts truncate toward zero, so a
			// target of 63.7 would be drawn at 63.
			if(tempValue.getType() == 1){
				temp_high = (int)tempValue.getValue();
			}else{
				temp_high = (int)tempValue.getHighTemp();
				temp_low = (int)tempValue.getLowTemp();
				limitType = 2;
			}
			isSetLimit = true;
		}
		
		// Temperatures here carry the unit symbol from TemperatureUtils.getUnitSymbol for the
		// current Celsius setting, not a bare degree sign.
		if(probeInfo.isSelected()){
			mivTempNa.setVisibility(View.INVISIBLE);
			mtvTemp.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), probeInfo.getTemp())+TemperatureUtils.getUnitSymbol(context, alarm.isCelsius()));// temperature
		}else{
			mivTempNa.setVisibility(View.VISIBLE);
			mtvTemp.setText("");// temperature
		}
		// Alarm state 0 gives the normal colour; any non-zero state gives the alarm colour.
		if(probeInfo.getAlarmState() == 0){
			mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_normal));
		}else{
			mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_alarm));
		}
		
		if(meatModel != null){
			mivMeat.setImageResource(AppSettings.getMeatIcon(meatModel));
			mtvMeatState0.setVisibility(View.VISIBLE);
			// With a preset only the meat name line is visible: mtvMeatState1 still gets its label
			// text but stays hidden. Without a preset the visibility flips so that the no-preset
			// text shows.
			mtvMeatState1.setVisibility(View.GONE);
			mtvMeatState0.setText(AppSettings.getMeatName(context, meatModel));
			TempValue tempValue = meatModel.getTempValues().get(meatModel.getSelectedIndex());
			mtvMeatState1.setText(TemperatureUtils.getLabel(context, tempValue));
			mllTempCh.setVisibility(View.VISIBLE);
			// Type 1 shows only the high flag with the single target; other types show both the
			// high and the low flag.
			if(tempValue.getType() == 1){
				mivChFlagHigh.setVisibility(View.VISIBLE);
				mtvChFlagHigh.setVisibility(View.VISIBLE);
				mivChFlagLow.setVisibility(View.GONE);
				mtvChFlagLow.setVisibility(View.GONE);
				mtvChFlagHigh.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), tempValue.getValue()) + TemperatureUtils.getUnitSymbol(context, alarm.isCelsius()));
			}else{
				mivChFlagHigh.setVisibility(View.VISIBLE);
				mtvChFlagHigh.setVisibility(View.VISIBLE);
				mivChFlagLow.setVisibility(View.VISIBLE);
				mtvChFlagLow.setVisibility(View.VISIBLE);
				mtvChFlagHigh.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), tempValue.getHighTemp()) + TemperatureUtils.getUnitSymbol(context, alarm.isCelsius()));
				mtvChFlagLow.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), tempValue.getLowTemp()) + TemperatureUtils.getUnitSymbol(context, alarm.isCelsius()));
			}
		}else{
			mivMeat.setImageResource(R.mipmap.graph_meat_nodata);
			mtvMeatState0.setVisibility(View.GONE);
			mtvMeatState1.setVisibility(View.VISIBLE);
			mtvMeatState1.setText(R.string.main_no_preset);
			mllTempCh.setVisibility(View.INVISIBLE);
		}
		
		// Draws the channel's own records with the limits worked out above, at full screen width
		// and two-thirds height.
		mivGraph.setImageBitmap(
				mGraphView.renderGraph(
						alarm.isCelsius(), 
						probeInfo.getTempRecords(), 
						temp_low, 
						temp_high, 
						mWindowWidth, 
						mWindowHeight, 
						limitType, 
						isSetLimit));
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		addViewToContainer(View.inflate(context, R.layout.activity_graph_single, null));
		
		// Read before any refresh so that mSelectId is already set when initValues looks up the
		// channel.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.mSelectId = extras.getInt(EXTRA_ID);
		}
		
		mivBack = (ImageView)getView(R.id.ivBack);
		mivMeat = (ImageView)getView(R.id.ivMeat);
		mivTempNa = (ImageView)getView(R.id.ivTempNa);
		mtvTemp = (TextView)getView(R.id.tvTemp);
		mtvMeatState0 = (TextView)getView(R.id.tvMeatState0);
		mtvMeatState1 = (TextView)getView(R.id.tvMeatState1);
		
		mllTempCh = (LinearLayout)getView(R.id.llTempCh);
		mivChFlagHigh = (ImageView)getView(R.id.ivChFlagHigh);
		mtvChFlagHigh = (TextView)getView(R.id.tvChFlagHigh);
		mivChFlagLow = (ImageView)getView(R.id.ivChFlagLow);
		mtvChFlagLow = (TextView)getView(R.id.tvChFlagLow);
		
		mivGraph = (ImageView)getView(R.id.ivGraph);
		// One renderer reused for every redraw; it returns a bitmap that is set on mivGraph.
		mGraphView = new GraphViewNew(this.context);
		// 像素
		DisplayMetrics dm = new DisplayMetrics();
		// 将当前窗口的一些信息放在DisplayMetrics类中
		((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		mWindowWidth = dm.widthPixels;
		// Integer maths multiplies before dividing, so a height of 1920 gives 1280 and 1000 gives
		// 666.
		mWindowHeight = dm.heightPixels*2/3;// *2/3
		
		TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
	}

	/**
	 * Only the back button is wired in initListeners, so a click here closes the activity.
	 */
	@Override
	public void onClick(View v) {
		if(v == mivBack){
			finish();
		}
	}
	
}
