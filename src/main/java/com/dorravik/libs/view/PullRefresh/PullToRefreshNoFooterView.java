/*
 * Wraps a vertical layout around a pull-down header and a ListView or ScrollView content child.
 * Vertical drags at the top of the content become a header refresh, and reaching the bottom of the
 * content fires a footer refresh callback. Construction inflates the header with a negative top
 * margin equal to its measured height, so it starts hidden; onFinishInflate then finds the content
 * child and hooks a scroll or touch listener onto it. onInterceptTouchEvent claims a downward move
 * when the content is at its top, after which onTouchEvent shifts the header margin with
 * resistance and, on release, either starts refreshing or hides the header again. Callers must
 * call onHeaderRefreshComplete or onFooterRefreshComplete to leave the REFRESHING state.
 */
package com.dorravik.libs.view.PullRefresh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.R;

/*
 * 本控件的内容视图可以是ListView这类列表组件, 也可以是普通的滚动组件ScrollView,
 * 两者都没有时抛出异常. ScrollView在Y轴滑动超过10个像素后才检查是否已滚动到底部
 */
public class PullToRefreshNoFooterView extends LinearLayout {
	/**
	 * Millisecond spans for the "updated ago" label. A month is 30 days and a year is 12 of those,
	 * 360 days, so 400 days shows as 1 year.
	 */
	public static final long ONE_MINUTE = 60 * 1000L;
	public static final long ONE_HOUR = 60 * ONE_MINUTE;
	public static final long ONE_DAY = 24 * ONE_HOUR;
	public static final long ONE_MONTH = 30 * ONE_DAY;
	public static final long ONE_YEAR = 12 * ONE_MONTH;
	private static final String UPDATED_AT = "updated_at";
	/**
	 * The first two codes are used by mPullState; the last three are used by mHeaderState and
	 * mFooterState.
	 */
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	/**
	 * Suffix of the preference key. With the default -1 the key is "updated_at-1", so every view
	 * without an id shares one stored time.
	 */
	private int mId = -1;
	private SharedPreferences mPreferences;
	private Long mLastUpdateTime;
	private Context mContext;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;// 头部下拉刷新的监听器
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	private Animation mLoadingAnimation;
	private LayoutInflater mInflater;
	/**
	 * First visible position plus visible count, written by onScroll. It equals the adapter count
	 * once the last row is on screen.
	 */
	private int mCurrentListViewVisibleCount;
	private int mHeaderState;
	private int mFooterState;
	/**
	 * Direction of the current gesture, set by isRefreshViewScroll or by bottom detection.
	 * onTouchEvent only moves the header while it is PULL_DOWN_STATE.
	 */
	private int mPullState;
	private ImageView mHeaderImageView;
	private ImageView mHeaderLoaddingBar;
	private TextView mHeaderTextView;
	private TextView mHeaderUpdateTextView;
	private View mHeaderView;
	private ListView mListView;
	private ScrollView mScrollView;
	/**
	 * Measured header height, used both as the hidden margin and as the pull distance needed to
	 * refresh.
	 */
	private int mHeaderViewHeight;
	/**
	 * Raw screen Y of the last event. onInterceptTouchEvent sets it on down, and onTouchEvent
	 * updates it on each move so every delta is per event.
	 */
	private int mLastMotionY;
	private int mLastMotionX;
	private int LIMIT_SCROLL_SENSIBILITY = 10;// Y轴最小滑动距离(像素)

	/**
	 * The id is only read at the next label refresh; the label built during construction used id
	 * -1.
	 */
	public void setOnHeaderRefreshListener(OnHeaderRefreshListener onHeaderRefreshListener, int id) {
		this.mOnHeaderRefreshListener = onHeaderRefreshListener;
		mId = id;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener onFooterRefreshListener) {
		this.mOnFooterRefreshListener = onFooterRefreshListener;
	}

	public PullToRefreshNoFooterView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public PullToRefreshNoFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void addHeaderView() {
		// This view is passed as parent only so layout params can be resolved; the header is
		// attached afterwards with explicit params.
		mHeaderView = mInflater.inflate(R.layout.include_pull_to_refreshing_header_new, PullToRefreshNoFooterView.this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.arrow);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.description);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.updated_at);
		mHeaderLoaddingBar = (ImageView) mHeaderView.findViewById(R.id.loadding);

		// The header is measured by hand because no layout pass has run yet, and its height is
		// needed to hide it.
		measureView(mHeaderView);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, mHeaderViewHeight);

		refreshUpdatedAtValue();
		// A negative margin equal to the height pushes the header fully above the top edge until
		// it is dragged down.
		params.topMargin = -(mHeaderViewHeight);
		addView(mHeaderView, params);
	}

	/**
	 * Adds 30% of the finger move to the current margin, so a 100 px drag shifts the header 30 px
	 * and a header 120 px tall needs about 400 px of drag to reach 0. Returns the resulting
	 * margin, or the unchanged one when a guard applies.
	 */
	private int changingHeaderViewTopMargin(int sacleHeight) {
		float topMargin = 0.0f;
		final float factor = 0.3f;// 阻力比例
		android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		topMargin = params.topMargin + sacleHeight * factor;

		if (sacleHeight > 0 && mPullState == PULL_UP_STATE && Math.abs(params.topMargin) <= mHeaderViewHeight) {
			return params.topMargin;
		}
		// Once the margin is already at or beyond the hidden position, further upward moves leave
		// it unchanged.
		if (sacleHeight < 0 && mPullState == PULL_DOWN_STATE && Math.abs(params.topMargin) >= mHeaderViewHeight) {
			return params.topMargin;
		}
		// 更新头部布局的上边界
		params.topMargin = (int) topMargin;
		mHeaderView.setLayoutParams(params);
		return params.topMargin;
	}

	/**
	 * No footer view exists; this sets REFRESHING, which blocks repeat triggers until
	 * onFooterRefreshComplete, and notifies the listener.
	 */
	private void footerRefreshing() {
		mFooterState = REFRESHING;
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh();
		}
	}

	private int getHeaderTopMargin() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		return params.topMargin;
	}

	/**
	 * A margin of 0 or more means the header is fully shown, and the arrow flips only on entering
	 * RELEASE_TO_REFRESH. A margin between -height and 0 shows the pull text. At or below -height
	 * the state is left as it was.
	 */
	private void headerPrepareToRefresh(int moveOnY) {
		int newTopMargin = changingHeaderViewTopMargin(moveOnY);
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText(R.string.release_to_refresh);
			mHeaderUpdateTextView.setVisibility(View.VISIBLE);
			mHeaderImageView.clearAnimation();
			mHeaderImageView.startAnimation(mFlipAnimation);
			showLoaddingBar(false);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && newTopMargin > -mHeaderViewHeight) {
			// the arrow turns back only when leaving RELEASE_TO_REFRESH, not on every move
			if (mHeaderState == RELEASE_TO_REFRESH) {
				mHeaderImageView.clearAnimation();
				mHeaderImageView.startAnimation(mReverseFlipAnimation);
			}
			showLoaddingBar(false);
			mHeaderTextView.setText(R.string.pull_to_refresh);
			mHeaderState = PULL_TO_REFRESH;
		}
		refreshUpdatedAtValue();
	}

	/**
	 * Pins the header fully visible and swaps the arrow for the spinning loading image. While
	 * REFRESHING, isRefreshViewScroll refuses every pull until onHeaderRefreshComplete.
	 */
	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderImageView.clearAnimation();
		showLoaddingBar(true);
		mHeaderTextView.setText(R.string.refreshing);
		refreshUpdatedAtValue();

		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh();
		}
	}

	private void init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		setOrientation(LinearLayout.VERTICAL);
		// setFillAfter keeps the arrow at -180 degrees after the flip, and the reverse animation
		// rotates it back to 0; both pivot on the arrow's centre.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);
		mLoadingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loadding);
		mInflater = LayoutInflater.from(getContext());

		// This must run last, because it uses mInflater and refreshUpdatedAtValue reads
		// mPreferences.
		addHeaderView();
	}

	/**
	 * Runs after XML inflation, so the declared children exist. The header is child 0, so at least
	 * one more child is required. Every child is checked, and a later list or scroll view replaces
	 * an earlier one.
	 */
	private void initContentAdapterView() {
		int count = getChildCount();
		if (count < 2) {
			throw new IllegalArgumentException("This layout must contain 2 child views,and ListView or ScrollView must in the end position!");
		}
		View view;
		for (int i = 0; i <= count - 1; ++i) {
			view = getChildAt(i);
			if (view instanceof ListView) {
				mListView = ((ListView) view);
				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// For example, first item 10 with 8 visible gives 18, matching a count of
						// 18 when the last row shows.
						mCurrentListViewVisibleCount = firstVisibleItem + visibleItemCount;
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

						// Fires the footer once scrolling settles to idle with the last row
						// visible, unless a footer refresh is already running.
						if (mCurrentListViewVisibleCount == mListView.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							if (mFooterState != REFRESHING) {
								mPullState = PULL_UP_STATE;
								mFooterState = RELEASE_TO_REFRESH;
								footerRefreshing();
							}
						}
					}
				});
			}
			if (view instanceof ScrollView) {
				mScrollView = ((ScrollView) view);
				mScrollView.setOnTouchListener(new OnTouchListener() {
					// Scroll offset seen at the previous check; the handler keeps polling until
					// two checks agree.
					private int lastY = 0;
					private int lastSensbilityX = 0;
					private int lastSensbilityY = 0;

					// 滚动停止后检查ScrollView是否已到达底部
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							View v = (View) msg.obj;
							if (msg.what == 1) {
								// An unchanged offset means the fling has ended. The bottom is
								// reached when the content height is at most this layout's height
								// plus scrollY, for example 2000 <= 800 + 1200. Otherwise the
								// check is rescheduled 1 ms later with the new offset.
								if (lastY == v.getScrollY()) {
									if (mScrollView.getChildAt(0).getMeasuredHeight() <= getHeight() + mScrollView.getScrollY() && mFooterState != REFRESHING) {
										mPullState = PULL_UP_STATE;
										mFooterState = RELEASE_TO_REFRESH;
										footerRefreshing();
									}
								} else {
									handler.sendMessageDelayed(handler.obtainMessage(1, v), 1);
									lastY = v.getScrollY();
								}
							}
						}
					};

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						// Records the gesture start in raw screen coordinates. On move, the start
						// is seeded only if no down was seen, that is while both values are still
						// 0.
						case MotionEvent.ACTION_DOWN:
							lastSensbilityX = (int) event.getRawX();
							lastSensbilityY = (int) event.getRawY();
							break;
						case MotionEvent.ACTION_MOVE:
							if ((lastSensbilityX == 0) && (lastSensbilityY == 0)) {
								lastSensbilityX = (int) event.getRawX();
								lastSensbilityY = (int) event.getRawY();
							} else {
								return false;
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							// Only a mostly vertical swipe longer than LIMIT_SCROLL_SENSIBILITY
							// starts the bottom polling. For example, down at (100,500) and up at
							// (130,380) gives 30 and 120, so polling starts after 5 ms. Resetting
							// to 0 marks the next gesture as unstarted.
							int valueX = Math.abs(lastSensbilityX - (int) event.getRawX());
							int valueY = Math.abs(lastSensbilityY - (int) event.getRawY());
							lastSensbilityX = 0;
							lastSensbilityY = 0;
							if (valueY > valueX && valueY > LIMIT_SCROLL_SENSIBILITY) {
								handler.sendMessageDelayed(handler.obtainMessage(1, v), 5);
							}
							break;
						default:
							break;
						}
						// Returning false leaves the ScrollView's own scrolling intact.
						return false;
					}
				});
			}
		}
		if (mListView == null && mScrollView == null) {
			throw new IllegalArgumentException("must contain a ListView or ScrollView in this layout!");
		}
	}

	/**
	 * Only downward moves can be claimed. A ListView needs its first item at position 0 with its
	 * top at 0 or near its top padding, and an empty list never intercepts. A ScrollView needs
	 * scrollY 0. A claim also sets mPullState to PULL_DOWN_STATE.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		if (mHeaderState == REFRESHING) {
			return false;
		}
		if (mListView != null) {
			if (deltaY > 0) {// 对ListView的滑动区域处理
				/**
				 * 如果是列表向下滚动且当前视图为列表视图的第一项,
				 * 让父控件的事件分发函数截获点击事件,否则display事件自己处理
				 */
				View child = mListView.getChildAt(0);
				if (child == null) {
					// 如果mListView中没有数据,不拦截
					return false;
				}
				if (mListView.getFirstVisiblePosition() == 0 && child.getTop() == 0) {
					mPullState = PULL_DOWN_STATE;
					return true;
				}
				int top = child.getTop();
				int padding = mListView.getPaddingTop();
				// For example, paddingTop 10 and child top 4 differ by 6, which is within 8, so
				// the move is intercepted.
				if ((mListView.getFirstVisiblePosition() == 0 && Math.abs(top - padding) <= 8)) {//如果头部的y坐标差距不超过8,也拦截
					mPullState = PULL_DOWN_STATE;
					return true;
				}
			} 
		}
		if (mScrollView != null) {
			View child = mScrollView.getChildAt(0);
			if (deltaY > 0 && mScrollView.getScrollY() == 0) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		}
		return false;
	}

	/**
	 * The width spec comes from the params with no parent size or padding. The height is EXACTLY
	 * when the params give a positive size, otherwise UNSPECIFIED, so the view reports its natural
	 * height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
		int lpHeight = params.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Reads the stored time on every call, where -1 means nothing has been stored. A negative gap,
	 * when the clock is behind the stored time, shows time_error. Otherwise the largest fitting
	 * unit is used with integer division: 90 minutes is 5,400,000 ms, which is at least ONE_HOUR,
	 * and gives 1 hour.
	 */
	private void refreshUpdatedAtValue() {
		mLastUpdateTime = mPreferences.getLong(UPDATED_AT + mId, -1);
		long currentTime = System.currentTimeMillis();
		long betweenTime = currentTime - mLastUpdateTime;
		String formatString = null;
		if (mLastUpdateTime == -1) {
			formatString = getResources().getString(R.string.not_updated_yet);
		}else if(betweenTime < 0){
			formatString = getResources().getString(R.string.time_error);
		}else if (betweenTime < ONE_MINUTE) {
			formatString = getResources().getString(R.string.updated_just_now);
		} else if (betweenTime < ONE_HOUR) {
			// The count is joined with the unit string and then placed into the updated_at format
			// string.
			String value = (betweenTime / ONE_MINUTE) + getResources().getString(R.string.pull_minutes);
			formatString = String.format(getResources().getString(R.string.updated_at), value);
		} else if (betweenTime < ONE_DAY) {
			String value = (betweenTime / ONE_HOUR) + getResources().getString(R.string.pull_hour);
			formatString = String.format(getResources().getString(R.string.updated_at), value);
		} else if (betweenTime < ONE_MONTH) {
			String value = (betweenTime / ONE_DAY) + getResources().getString(R.string.pull_day);
			formatString = String.format(getResources().getString(R.string.updated_at), value);
		} else if (betweenTime < ONE_YEAR) {
			String value = (betweenTime / ONE_MONTH) + getResources().getString(R.string.pull_month);
			formatString = String.format(getResources().getString(R.string.updated_at), value);
		} else {
			String value = (betweenTime / ONE_YEAR) + getResources().getString(R.string.pull_year);
			formatString = String.format(getResources().getString(R.string.updated_at), value);
		}

		mHeaderUpdateTextView.setText(formatString);
	}

	private void setHeaderTopMargin(int topMargin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private void showLoaddingBar(boolean loadding) {
		if (loadding) {
			mHeaderLoaddingBar.setVisibility(View.VISIBLE);
			mHeaderLoaddingBar.clearAnimation();
			mHeaderLoaddingBar.startAnimation(mLoadingAnimation);
		} else {
			mHeaderLoaddingBar.setVisibility(View.GONE);
			mHeaderLoaddingBar.clearAnimation();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initContentAdapterView();
	}

	/**
	 * Returning to PULL_TO_REFRESH lets bottom detection fire the footer again.
	 */
	public void onFooterRefreshComplete() {
		mFooterState = PULL_TO_REFRESH;
	}

	public void onHeaderRefreshComplete() {
		// commit writes the current time synchronously under this view's id key; the header label
		// shows it on the next pull.
		mPreferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.pull_to_refresh);
		showLoaddingBar(false);
		mHeaderState = PULL_TO_REFRESH;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Raw screen coordinates do not shift when the header margin moves the content.
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Measured from the down point; a positive value means the finger moved down. Once
			// this returns true, later events of the gesture go to onTouchEvent.
			int deltaY = y - mLastMotionY;
			if (isRefreshViewScroll(deltaY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();//获取头部的y坐标值
			// Only a gesture claimed as a pull-down is resolved: a fully shown header starts the
			// refresh, and anything less snaps it back to hidden.
			if (mPullState == PULL_DOWN_STATE) {//保证按下和释放都是处于"下拉刷新"往下部分
				if (topMargin >= 0) {//如果y坐标大于等于0, 头部区域完全显示
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// mLastMotionY is updated after each move, so the header follows only the increment
			// since the previous event.
			int deltaY = y - mLastMotionY;
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);//下拉, 正常效果显示
			}
			mLastMotionY = y;
			break;
		}
		return super.onTouchEvent(event);
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh();
	}

	public interface OnFooterRefreshListener {
		public void onFooterRefresh();
	}

}
