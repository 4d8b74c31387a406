/*
 * Shows a six-page ViewPager of graph fragments, one per probe channel index 0 to 5, with a header
 * above it that describes the channel on the current page. initView binds the views and builds the
 * pager. initValues reads the current page index, looks that channel up through
 * TempMonitorManager, and fills the tab icons, temperature, alarm colour and meat preset target.
 * Swiping or tapping a tab changes the page, and the page listener reruns initValues so the header
 * follows. Between onCreate and onDestroy the activity is registered with TempMonitorManager,
 * whose data callback refreshes the header temperature and tells each fragment that data changed.
 */
package com.calmetia.bleapp.bekooc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.MyFragmentPagerAdapter;
import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.fragment.BasicControlFragment;
import com.calmetia.bleapp.bekooc.fragment.GraphFragment;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.ProbeStore;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.util.ArrayList;

public class GraphActivity extends MyBaseActivity implements View.OnClickListener{
	private static final String TAG = GraphActivity.class.getName();
	private static final boolean D = true;
	
	/**
	 * Handled by mHandler along with codes 0 and 1, but all three cases only break, so these
	 * messages change nothing.
	 */
	private static final int TIMER_FIRE = 2;
    /**
     * Passed to setOffscreenPageLimit, so the pager keeps up to three pages on each side of the
     * current one built; from page 2 that covers pages 0 to 5 (2-3 clamped to 0, 2+3=5).
     */
    private static final int LIMIT_SECOND = 3;
    // Intent request codes
    public static final int REQUEST_ENABLE_BT = 1;

    private ImageView mivBack;
    private ViewPager mvpGraph;
    
    private RelativeLayout mrlTempCh;
    private ImageView mivMeat;
    private ImageView mivTempNa;
    private TextView mtvTemp;
    private TextView mtvMeatState0;
    private TextView mtvMeatState1;
    private ImageView mivChFlagHigh;
    private TextView mtvChFlagHigh;
    private ImageView mivChFlagLow;
    private TextView mtvChFlagLow;
    private TextView mtvSelect0;
    private TextView mtvSelect1;
    private TextView mtvSelect2;
    private TextView mtvSelect3;
    private TextView mtvSelect4;
    private TextView mtvSelect5;
    
    /**
     * Built once in initViewPager and reused if it runs again; position i holds the fragment
     * created with EXTRA_ID i, so pager position and channel index are the same number.
     */
    ArrayList<Fragment> mFragmentList;
    
    /**
     * Posts a message to mHandler, where -1 for arg1 or arg2 and null for obj mean leave that
     * field at its default; SendMessage(2, null, -1, 5) sends what=2, arg1=0, arg2=5, obj=null.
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
    
    /**
     * Runs on the thread that created the activity; it logs every message, and each listed code
     * falls through to nothing.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    	  	Log.i(TAG, "handleMessage, msg.what: "
    			+ msg.what);
    	  	
    	  	switch (msg.what) {
    	  		case 0:
    	  			break;
    	  		case 1:
    	  			break;
    		    case TIMER_FIRE:
    				break;
    	  	}
    	}
    };
    
    /**
     * Only moves the pager; the header refresh comes from GraphPageChangeListener.onPageSelected
     * when the page actually changes.
     */
    private void changeFragment(int index){
    	mvpGraph.setCurrentItem(index);
    }
    
    /**
     * The fragment learns its channel only from the EXTRA_ID argument, set before it is attached
     * so the value is kept if the fragment is re-created.
     */
    private GraphFragment generateFragment(int index){
    	GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putInt(GraphFragment.EXTRA_ID, index);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Must run after mvpGraph is bound in initView. A new adapter is made on every call, but an
     * existing fragment list is kept, so the pages keep the same fragment instances.
     */
    private void initViewPager(){
		if(mFragmentList == null){
    		mFragmentList = new ArrayList<Fragment>();
    		mFragmentList.add(generateFragment(0));
    		mFragmentList.add(generateFragment(1));
    		mFragmentList.add(generateFragment(2));
    		mFragmentList.add(generateFragment(3));
    		mFragmentList.add(generateFragment(4));
    		mFragmentList.add(generateFragment(5));
		}
		MyFragmentPagerAdapter fpadapter = new MyFragmentPagerAdapter(this.getSupportFragmentManager(), mFragmentList);  	
		mvpGraph.setAdapter(fpadapter);
		mvpGraph.setOnPageChangeListener(new GraphPageChangeListener());
		mvpGraph.setOffscreenPageLimit(LIMIT_SECOND);
		fpadapter.notifyDataSetChanged();
		
		changeFragment(0);
	}
    
    /**
     * Only onPageSelected does work: selecting any page, by swipe or through changeFragment,
     * reruns initValues so the header shows the new page's channel.
     */
    private class GraphPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
		    initValues();
		}

    }
        
    /**
     * A lighter refresh than initValues for live data: it updates only the temperature text and
     * the not-available icon for the current page's channel, leaving tabs, text colour and meat
     * preset as they were.
     */
    private void initialData(){ 
    	int currentItem = mvpGraph.getCurrentItem();
    	
		// Assumes findChannel returns a non-null ProbeInfo for every index from 0 to 5.
		ProbeInfo probeInfo = TempMonitorManager.getInstance().getTempManager().findChannel(currentItem);
		probeInfo.getCooking().getMeatModel();
    	
    	AlarmSettings alarm = AppSettings.getAlarmSettings(context);
    	// An unselected probe shows the not-available icon and an empty temperature rather than a
    	// reading.
    	if(probeInfo.isSelected()){
			mivTempNa.setVisibility(View.INVISIBLE);
			mtvTemp.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), probeInfo.getTemp())+"°");// temperature
		}else{
			mivTempNa.setVisibility(View.VISIBLE);
			mtvTemp.setText("");// temperature
		}
    }
    
    /**
     * Runs whenever TempMonitorManager reports new data: first the header, then every page
     * fragment, offscreen ones included.
     */
    private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback(){

		@Override
		public void onDataChanged() {
			Logger.debug(TAG, "onDataChanged");
				
			initialData();
			if(mFragmentList != null){
				// Each entry is cast to BasicControlFragment, so anything added to mFragmentList
				// must be of that type or this throws ClassCastException.
				for(Fragment fragment : mFragmentList){
					((BasicControlFragment)fragment).onDataChange();
				}
			}
		}	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(D) Logger.info(TAG, "onCreate");

		// Paired with unregisterCallback in onDestroy, so the manager stops calling into this
		// activity once it is destroyed.
		TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
	}

	@Override
	public void onResume() {
	    if(D) Logger.info(TAG, "onResume");

	    super.onResume();
	}

	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if(D) Logger.info(TAG, "onDestroy()");
		TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if(D) Logger.info(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
		mtvSelect0.setOnClickListener(this);
		mtvSelect1.setOnClickListener(this);
		mtvSelect2.setOnClickListener(this);
		mtvSelect3.setOnClickListener(this);
		mtvSelect4.setOnClickListener(this);
		mtvSelect5.setOnClickListener(this);
	}

	/**
	 * Full header refresh for the channel at the pager's current position. It needs mvpGraph and
	 * all header views bound by initView first, and it dereferences the channel's CookingModel
	 * with no null check.
	 */
	@Override
	protected void initValues() {
		if(D) Logger.info(TAG, "initValues");
		int currentItem = mvpGraph.getCurrentItem();
		
		ProbeInfo probeInfo = TempMonitorManager.getInstance().getTempManager().findChannel(currentItem);
		CookingModel cookingModel = probeInfo.getCooking();
		MeatModel meatModel = cookingModel.getMeatModel();
    	AlarmSettings alarm = AppSettings.getAlarmSettings(context);
		
		// All six tabs are reset to the plain background first so that only the current page's tab
		// carries the channel's graph icon; an index outside 0 to 5 leaves all six plain.
		mtvSelect0.setBackgroundResource(R.mipmap.gra_c0);
		mtvSelect1.setBackgroundResource(R.mipmap.gra_c0);
		mtvSelect2.setBackgroundResource(R.mipmap.gra_c0);
		mtvSelect3.setBackgroundResource(R.mipmap.gra_c0);
		mtvSelect4.setBackgroundResource(R.mipmap.gra_c0);
		mtvSelect5.setBackgroundResource(R.mipmap.gra_c0);
		switch(currentItem){
			case 0:
				mtvSelect0.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIcon(cookingModel)));
				break;
			case 1:
				mtvSelect1.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIcon(cookingModel)));
				break;
			case 2:
				mtvSelect2.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIcon(cookingModel)));
				break;
			case 3:
				mtvSelect3.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIcon(cookingModel)));
				break;
			case 4:
				mtvSelect4.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIcon(cookingModel)));
				break;
			case 5:
				mtvSelect5.setBackground(context.getResources().getDrawable(ProbeStore.getGraphIcon(cookingModel)));
				break;
		}

		if(probeInfo.isSelected()){
			mivTempNa.setVisibility(View.INVISIBLE);
			mtvTemp.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), probeInfo.getTemp())+"°");// temperature
		}else{
			mivTempNa.setVisibility(View.VISIBLE);
			mtvTemp.setText("");// temperature
		}
		// Alarm state 0 gives the normal colour; any other value, not just 1, gives the alarm
		// colour.
		if(probeInfo.getAlarmState() == 0){
			mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_normal));
		}else{
			mtvTemp.setTextColor(context.getResources().getColor(R.color.temp_color_alarm));
		}
		
		if(meatModel != null){
			mivMeat.setImageResource(AppSettings.getMeatIcon(meatModel));
			mtvMeatState0.setVisibility(View.VISIBLE);
			mtvMeatState0.setText(AppSettings.getMeatName(context, meatModel));
			// Reads the TempValue at the preset's selected index, so getSelectedIndex must lie
			// within getTempValues.
			TempValue tempValue = meatModel.getTempValues().get(meatModel.getSelectedIndex());
			mtvMeatState1.setText(TemperatureUtils.getLabel(context, tempValue));
			mrlTempCh.setVisibility(View.VISIBLE);
			// Type 1 is a single target, so only the high flag shows and it holds getValue; any
			// other type is a range that shows both flags, high from getHighTemp and low from
			// getLowTemp.
			if(tempValue.getType() == 1){
				mivChFlagHigh.setVisibility(View.VISIBLE);
				mtvChFlagHigh.setVisibility(View.VISIBLE);
				mivChFlagLow.setVisibility(View.GONE);
				mtvChFlagLow.setVisibility(View.GONE);
				mtvChFlagHigh.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), tempValue.getValue()) + "°");
			}else{
				mivChFlagHigh.setVisibility(View.VISIBLE);
				mtvChFlagHigh.setVisibility(View.VISIBLE);
				mivChFlagLow.setVisibility(View.VISIBLE);
				mtvChFlagLow.setVisibility(View.VISIBLE);
				mtvChFlagHigh.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), tempValue.getHighTemp()) + "°");
				mtvChFlagLow.setText(TemperatureUtils.toDisplayTemp(alarm.isCelsius(), tempValue.getLowTemp()) + "°");
			}
		}else{
			// Without a meat preset the placeholder icon and no-preset text appear, and the target
			// row is hidden with INVISIBLE, so it still takes up its space.
			mivMeat.setImageResource(R.mipmap.graph_meat_nodata);
			mtvMeatState0.setVisibility(View.GONE);
			mtvMeatState1.setText(R.string.main_no_preset);
			mrlTempCh.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Binds every view that initValues and onClick use, then builds the pager; the layout must
	 * hold all these ids with the view types they are cast to.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected void initView() {
		addViewToContainer(View.inflate(context, R.layout.activity_graph, null));
		
		mivBack = (ImageView)getView(R.id.ivBack);
		mvpGraph = (ViewPager)getView(R.id.vpGraph);
		
		mivMeat = (ImageView)getView(R.id.ivMeat);
		mivTempNa = (ImageView)getView(R.id.ivTempNa);
		mtvTemp = (TextView)getView(R.id.tvTemp);
		mtvMeatState0 = (TextView)getView(R.id.tvMeatState0);
		mtvMeatState1 = (TextView)getView(R.id.tvMeatState1);
		
		mrlTempCh = (RelativeLayout)getView(R.id.rlTempCh);
		mivChFlagHigh = (ImageView)getView(R.id.ivChFlagHigh);
		mtvChFlagHigh = (TextView)getView(R.id.tvChFlagHigh);
		mivChFlagLow = (ImageView)getView(R.id.ivChFlagLow);
		mtvChFlagLow = (TextView)getView(R.id.tvChFlagLow);
		
		mtvSelect0 = (TextView)getView(R.id.tvSelect0);
		mtvSelect1 = (TextView)getView(R.id.tvSelect1);
		mtvSelect2 = (TextView)getView(R.id.tvSelect2);
		mtvSelect3 = (TextView)getView(R.id.tvSelect3);
		mtvSelect4 = (TextView)getView(R.id.tvSelect4);
		mtvSelect5 = (TextView)getView(R.id.tvSelect5);

		initViewPager();
	}

	/**
	 * Back closes the activity; each tab jumps to the page with the same index, and the page
	 * change that follows refreshes the header.
	 */
	@Override
	public void onClick(View v) {
		if(v == mivBack){
			finish();
		}else if(v == mtvSelect0){
			changeFragment(0);
		}else if(v == mtvSelect1){
			changeFragment(1);
		}else if(v == mtvSelect2){
			changeFragment(2);
		}else if(v == mtvSelect3){
			changeFragment(3);
		}else if(v == mtvSelect4){
			changeFragment(4);
		}else if(v == mtvSelect5){
			changeFragment(5);
		}
	}

}
