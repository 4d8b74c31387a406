/*
 * Manages one probe's timer. It shows the probe's elapsed time and lets the user pick hours,
 * minutes and seconds plus a note of up to 160 characters. It then sets or clears the timer on the
 * shared temperature manager. The probe index comes from the intent, and each read of probe state
 * goes through the TempMonitorManager singleton and findChannel. A callback registered in onCreate
 * and removed in onDestroy redraws the time on every tick and rebuilds the screen when the
 * connection changes. Set and remove close the screen, while reset first asks for confirmation.
 */
package com.calmetia.bleapp.bekooc;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorravik.libs.listener.DialogClickListener;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TempMonitorManager;
import com.calmetia.bleapp.bekooc.utils.TempMonitorCallback;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

public class EditTimeActivity extends MyBaseActivity implements View.OnClickListener {
	private static final String TAG = EditTimeActivity.class.getName();
	private static final boolean D = true;	
	
	public static final String EXTRA_SELECT_PROBE = "SELECT_PROBE";
	
	private TextView 	mtvRemove,		
						mtvSet,
						mtvStartTime,
						mtvCounts,
						mtvTitle;
			
	private EditText 	medtTime;
	
	private NumberPicker 	mnpHour,
							mnpMinute,
							mnpSecond;
	
	private ImageView 		mivBack,
							mivReset;
	
	CharSequence mCurrentString;
	
	/**
	 * Zero-based probe index from the intent, shown as index plus one in the title. It stays 0
	 * when the key or the extras are absent.
	 */
	private int mSelectProbe;
	
	
	@Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        if (D) Logger.debug(TAG, "onCreate");
        
        // Registered here and removed in onDestroy, so ticks and connection changes reach this
        // screen only while it exists.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
        
    }
	
	/**
	 * A time tick redraws only the elapsed time. A connection change runs initValues again,
	 * which resets the pickers and the note text.
	 */
	private TempMonitorCallback mTempMonitorManagerCallback = new TempMonitorCallback() {

		@Override
		public void onTimeTicker() {
			updateTime();
		}

		@Override
		public void onConnectionStateChange(
				boolean connected) {
			Logger.info(TAG, "onConnectionStateChange, status: " + connected);
			initValues();
		}
		
	};
    
    /**
     * @param tick 秒数
     * @return 返回时钟数，格式为：00：00：00
     */
    private String getWorkTime(int tick) { 
       
        String workTime = ""; 
        
        int hh = 0, mm = 0, ss = 0; 
        // For example, 3725 seconds gives hh 1, mm 2 and ss 5, formatted as 01:02:05. Hours don't
        // wrap at 24, and 100 or more print with three digits.
        hh = tick / 3600; 
        mm = (tick % 3600) / 60; 
        ss = (tick % 3600) % 60; 
        
        workTime += (hh < 10) ? ("0" + hh) : hh; 
        workTime += ":"; 
        workTime += (mm < 10) ? ("0" + mm) : mm;
        workTime += ":"; 
        workTime += (ss < 10) ? ("0" + ss) : ss;
        
        return workTime; 
        
    }
    
    /**
     * Looks the probe up again on every call, so it shows the manager's current elapsed seconds.
     */
    private void updateTime() {
    	final ProbeInfo probe = TempMonitorManager.getInstance().getTempManager().findChannel(mSelectProbe);
    	mtvStartTime.setText(getWorkTime(probe.getElapsedTime()));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (D) Logger.debug(TAG, "onDestroy()");
        
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
        
    } // onDestroy()
    
  
    
	@Override
	protected void initListeners() {
		mtvRemove.setOnClickListener(this);
		mtvSet.setOnClickListener(this);
		mivBack.setOnClickListener(this);
		mivReset.setOnClickListener(this);
		medtTime.addTextChangedListener(new TextWatcher() {           
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                
	            }
	             
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                // Keeps the text as it was before the edit. afterTextChanged uses it for the
	                // limit check.
	                mCurrentString = s;
	                
	            }
	 
	            @Override
	            public void afterTextChanged(Editable s) {
	                // If the text before this edit was longer than 160 characters, this removes
	                // from one place before the cursor up to the selection end. It then writes the
	                // text back and puts the cursor at its old start, capped at 160.
	                int selectionStart = medtTime.getSelectionStart();
	                int selectionEnd = medtTime.getSelectionEnd();
	 
	                if (mCurrentString.length() > 160) {
	                    s.delete(selectionStart - 1, selectionEnd);
	                    medtTime.setText(s);
	                    
	                    int selIndex = selectionStart > 160 ? 160 : selectionStart;
	                    
	                    medtTime.setSelection(selIndex);
	                }
	                
	                // The counter shows the current length out of 160, for example 12/160.
	                int counts = s.length();
	                mtvCounts.setText(counts + "/160");
	                
	            }
	        });
		
	}

	@Override
	protected void initValues() {
		if (D) Logger.debug(TAG, "initValues");
		
		final AlarmSettings settings = AppSettings.getAlarmSettings(context);
		final String unitSymbol = TemperatureUtils.getUnitSymbol(context, settings.isCelsius());
		final ProbeInfo probe = TempMonitorManager.getInstance().getTempManager().findChannel(mSelectProbe);
				
		mtvTitle.setText("(" + getString(R.string.probe) + " " + (mSelectProbe + 1) + ")");
		  
		// Builds zero-padded labels, 00 to 23 and 00 to 59, so the pickers show 05 rather than 5.
		String hourArray[] = new String[24];
		for (int i = 0; i < hourArray.length; i++) {
			hourArray[i] = ((i < 10) ? "0" : "") + i;
		}
		
		String minArray[] = new String[60];
		for (int i = 0; i < minArray.length; i++) {
			minArray[i] = ((i < 10) ? "0" : "") + i;
		}
		
		String secArray[] = new String[60];
		for (int i = 0; i < secArray.length; i++) {
			secArray[i] = ((i < 10) ? "0" : "") + i;
		}
		
		// Each picker runs from 0 to its array length minus one, so getValue returns the plain
		// number behind the label.
		mnpHour.setMaxValue(hourArray.length-1);
		mnpHour.setMinValue(0);
		mnpHour.setDisplayedValues(minArray);
		
		mnpMinute.setMaxValue(minArray.length-1);
		mnpMinute.setMinValue(0);
		mnpMinute.setDisplayedValues(minArray);		
		
		mnpSecond.setMaxValue(secArray.length-1);
		mnpSecond.setMinValue(0);
		mnpSecond.setDisplayedValues(secArray);
		
		// The note field starts with the probe's current timer name, and the counter is set to
		// match its length.
		medtTime.setText(probe.getTimerName());
		mtvCounts.setText(medtTime.length() + "/160");
		
		updateTime();
	}

	@Override
	protected void initView() {
		View v = View.inflate(context, R.layout.activity_time_count, null);
		
		this.addViewToContainer(v);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mSelectProbe = bundle.getInt(EXTRA_SELECT_PROBE);
		}
		
		mtvRemove = (TextView) getView(R.id.tvRemove);		
		mtvSet = (TextView) getView(R.id.tvSet);
		mtvStartTime = (TextView) getView(R.id.tvStartTime);
		
		mivReset = (ImageView) getView(R.id.ivReset); 
		mnpHour = (NumberPicker) getView(R.id.npHour);
		mnpMinute = (NumberPicker) getView(R.id.npMinute);
		mnpSecond = (NumberPicker) getView(R.id.npSecond);
		
		medtTime = (EditText) getView(R.id.edtTime);
		mtvCounts = (TextView) getView(R.id.tvCounts);
		
		mtvTitle = (TextView) getView(R.id.tvTitle);
		
		mivBack = (ImageView) getView(R.id.ivBack);
	}

	
	@Override
	public void onClick(View v) {
		// The probe is looked up before the branches so that the reset dialog's listener can
		// capture it.
		final ProbeInfo probe = TempMonitorManager.getInstance().getTempManager().findChannel(mSelectProbe);
		
		// Back, remove and set all go on to finish(), and back does nothing else.
		if (v == mivBack) {
			
		} else if (v == mtvRemove) {
			TempMonitorManager.getInstance().getTempManager().clearTimer(mSelectProbe);
			
		} else if (v == mtvSet) {			
			// For example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725 seconds, which is passed to
			// setTimer with the note text.
			int second = mnpHour.getValue() * 60 * 60 + mnpMinute.getValue() * 60 + mnpSecond.getValue();
			TempMonitorManager.getInstance().getTempManager().setTimer(mSelectProbe, second, medtTime.getText().toString());			
						
		} else if (v == mivReset) {
			// The elapsed time and the probe's recorded data are cleared only when the dialog is
			// confirmed. The return keeps this activity open.
			DialogUtils.showDialog(context, new DialogClickListener() {
				
				@Override
				public void onClick(Dialog dialog, View view) {
					probe.getTempRecords().clear();
					probe.setElapsedTime(0);
					updateTime();					
				}
			}, null, true);			
			
			return;
		} else {
			return;
		}
		
		finish();
		
	}
	
	@Override
	public void onResume() {
		if (D) Logger.debug(TAG, "onResume");
		super.onResume();
	}
	
}
