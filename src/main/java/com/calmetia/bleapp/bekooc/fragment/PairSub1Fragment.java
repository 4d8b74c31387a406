/*
 * Shows a device image that alternates between two drawable levels. MyAnimatorListener steps
 * mCurrentPage each time an animation ends. It then sets the matching image level on mivDevice and
 * restarts mAnimatorSet, so the animation keeps looping. Its other animation callbacks do nothing,
 * and the remaining fragment callbacks are stubs that report input as handled.
 */
package com.calmetia.bleapp.bekooc.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.R;

public class PairSub1Fragment extends BasicControlFragment implements View.OnClickListener {
	private static final String TAG = PairSub1Fragment.class.getSimpleName();
	private ImageView mivDevice;
	private AnimatorSet mAnimatorSet;
	private int mCurrentPage = 0;
	/**
	 * Number of image levels cycled, so mCurrentPage runs 0, 1, 0, 1 and so on.
	 */
	private final int MAX_ALLOW_SIZE = 2;
	
	@Override
	protected void initView(LayoutInflater inflater, Bundle savedInstanceState) {
		addViewToContainer(View.inflate(context, R.layout.fragment_pair_sub_1, null));
		// Kept so the listener can change its image level.
		mivDevice = (ImageView) getView(R.id.ivDevice);
	}
	
	class MyAnimatorListener implements Animator.AnimatorListener {
		@Override
		public void onAnimationEnd(Animator animator) {
			// Wraps back to 0 when the count reaches MAX_ALLOW_SIZE; for example, 1 increments to
			// 2, which resets to 0.
			mCurrentPage++;
			if (mCurrentPage >= MAX_ALLOW_SIZE)
				mCurrentPage = 0;
			mivDevice.setImageLevel(mCurrentPage);
			
			// Restarting from inside onAnimationEnd makes the loop continuous. mAnimatorSet must
			// be non-null by the time an animation ends.
			mAnimatorSet.start();
		} 
		@Override public void onAnimationCancel(Animator animation) {}
		@Override public void onAnimationRepeat(Animator animation) {}
		@Override public void onAnimationStart(Animator animation) {}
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
}
