/*
 * Declares the callbacks a host passes to each control fragment: key and touch events, data and
 * connection changes, and selection state. Every subclass supplies all bodies.
 */
package com.calmetia.bleapp.bekooc.fragment;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorravik.libs.utils.MyBaseFragment;

public abstract class BasicControlFragment extends MyBaseFragment {
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);
	public abstract boolean onTouchEvent(MotionEvent event);
	public abstract void onDataChange();
	public abstract boolean onConnectionStateChange();
	public abstract void onFragmentSelected(boolean isSelected);
}
