/*
 * Animates a scanning image by stepping it through five drawable levels every 500 ms. initView
 * starts a self-rescheduling handler message. Each tick advances mCurrentPage, wrapping to 0 after
 * 4, and sets that level on mivScanning. onDestroy removes the pending message, which ends the
 * loop.
 */
package com.calmetia.bleapp.bekooc.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.R;

public class PairSub2Fragment extends BasicControlFragment implements View.OnClickListener {
	private static final String TAG = PairSub2Fragment.class.getSimpleName();
	private ImageView mivScanning;
	private int mCurrentPage = 0;
	/**
	 * Levels 0 to 4 are shown in turn.
	 */
	private final int MAX_ALLOW_SIZE = 5;
	private static final int TIMER_UPDATE_IMAGE = 2;
	
	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_2, null));
		mivScanning = (ImageView) getView(R.id.ivScanning);
		// Clearing a queued tick first stops a second call from starting a parallel loop that
		// would advance the image twice per interval.
		mHandler.removeMessages(TIMER_UPDATE_IMAGE);
		mHandler.sendEmptyMessageDelayed(TIMER_UPDATE_IMAGE, 500);
	}
	
	@Override
	protected void initValues() {
		//do nothing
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
		// Without this removal, the handler would keep posting ticks and changing mivScanning
		// after the fragment is destroyed.
		mHandler.removeMessages(TIMER_UPDATE_IMAGE);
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
		//do nothing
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
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_UPDATE_IMAGE:
				Logger.debug(TAG, "Handle TIMER_UPDATE_IMAGE message, mCurrentPage: "+mCurrentPage);
				mHandler.removeMessages(TIMER_UPDATE_IMAGE);
				// Each tick posts the next one, so a single message keeps the loop running.
				mHandler.sendEmptyMessageDelayed(TIMER_UPDATE_IMAGE, 500);
				
				mCurrentPage++;
				// For example, 4 increments to 5, which equals MAX_ALLOW_SIZE, so the level resets
				// to 0.
				if (mCurrentPage >= MAX_ALLOW_SIZE)
					mCurrentPage = 0;
				mivScanning.setImageLevel(mCurrentPage);
				break;
			}
		}
	};
	
	/**
	 * Passing -1 for arg1 or arg2, or null for obj, leaves that field at its default. With no
	 * handler, the request is only logged.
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
}
