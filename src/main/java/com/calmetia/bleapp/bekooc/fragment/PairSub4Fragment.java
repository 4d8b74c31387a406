/*
 * Displays one fixed layout and ignores every event. Each callback either does nothing or returns
 * a constant: true for touches and keys, and false for connection changes.
 */
package com.calmetia.bleapp.bekooc.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.R;

public class PairSub4Fragment extends BasicControlFragment implements View.OnClickListener {
	private static final String TAG = PairSub4Fragment.class.getSimpleName();

	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Inflates the fourth pairing layout with no parent. No child view is looked up, so
		// nothing on it changes after display.
		addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_4, null));
	}
	
	@Override
	protected void initValues() {
		//do nothing
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is checked, and it reaches an empty showControlPanel. The method
		// returns true for any action, so every touch counts as consumed.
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
		// Returns true whatever the key code.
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
	
	/**
	 * Returns false on each call without reading any connection state.
	 */
	@Override
	public boolean onConnectionStateChange() {
		//do nothing
		return false;
	}
	
	@Override
	public void onFragmentSelected(boolean isSelected) {
		//do nothing
	}
}
