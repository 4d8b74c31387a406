/*
 * Inflates the desired-temperature layout and binds a back button and an edit button to this
 * activity's onClick, whose branches take no action, so taps change nothing. The lifecycle
 * overrides only log and call the base class. The handler and the message helper log what they
 * receive without acting on it.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.Logger;

public class EmptyActivity extends MyBaseActivity implements View.OnClickListener {
	private static final String TAG = EmptyActivity.class.getName();
	private static final boolean D = true;	
	
	public static final int REQUEST_ENABLE_BT = 1;
	
	private long 	mLastClickTime;

	private static final int LIMIT_SECOND = 3;
	private static final int TIMER_FIRE = 2;	
	
	private ImageView 	mivBack,
						mivEdit;
	
	private TextView 	mtvDesiredTitle;
			
	private LinearLayout 	mllBleOpenHint;
	
	/**
	 * TIMER_FIRE is the only case and does nothing, so every message is only logged.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (D) Log.i(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {                                
            case TIMER_FIRE: {
                break;
            }
            }
        }
    };
    
    private void changeFragment(int fragmentIndex) {
    	
    }
    
    /**
     * Passing -1 for arg1 or arg2, or null for obj, leaves that field at the default from
     * Message.obtain.
     */
    private void SendMessage(
    		int message,  Object obj, 
    		int arg1, int arg2 ) {
    	
    	if (mHandler != null) {
    		Message msg = Message.obtain();
	    	msg.what = message;
	    	
	    	if (arg1 != -1) {
	    		msg.arg1 = arg1;
	    	}
	    	
	    	if (arg2 != -1) {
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
    
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        if (D) Logger.debug(TAG, "onCreate");
	       
    } // End of onCreate()
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (D) Logger.debug(TAG, "onDestroy()");
                
        
    } // onDestroy()
      
      
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

   
   
	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
		mivEdit.setOnClickListener(this);
		
	}

	@Override
	protected void initValues() {
		if (D) Logger.debug(TAG, "initValues");		
		
	}

	@Override
	protected void initView() {
		// The layout must hold ivBack and ivEdit, because initListeners sets click listeners on
		// both.
		View v = View.inflate(context, R.layout.activity_desired_temp, null);
		
		this.addViewToContainer(v);
				
		mivBack = (ImageView) getView(R.id.ivBack);
		mivEdit = (ImageView) getView(R.id.ivEdit);
				
	}

	
	/**
	 * Both branches are empty, so a tap on back or edit neither finishes nor changes the screen.
	 */
	@Override
	public void onClick(View v) {
		if (v == mivBack) {
			
		} else if (v == mivEdit) {
			
		}
		
	}
	
	@Override
	public void onResume() {
		if (D) Logger.debug(TAG, "onResume");
		super.onResume();	
		
	}
	
}
