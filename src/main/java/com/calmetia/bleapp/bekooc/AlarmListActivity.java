/*
 * Lists stored alarm records newest first, or shows a no-alarms panel when there are none, and
 * lets the user discard them. initValues reads the records from WarningStore, sorts them and binds
 * them to the list adapter. It then chooses whether the list or the empty panel is visible and
 * marks all warnings acknowledged. The delete image writes an empty string to the store and reruns
 * initValues to redraw.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.adapter.AlarmInfoListAdapter;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.utils.WarningStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlarmListActivity extends MyBaseActivity implements
		OnClickListener {
	private static final String TAG = AlarmListActivity.class.getName();
	private static final boolean D = true;
	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 1;

	// Message Identifier
	private static final int TIMER_FIRE = 2;
	private static final int LIMIT_SECOND = 3;

	private ImageView mivBack, mivDelete;
	private AlarmInfoListAdapter mAlarmInfoListAdapter;
	private ListView mlvList;
	private RelativeLayout mrlNoAlarms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D)
			Logger.debug(TAG, "onCreate");
	}

	@Override
	protected void initValues() {
		if (D)
			Logger.debug(TAG, "initValues");

		// Runs on every call, including the one after a delete, so the screen reflects what
		// WarningStore returns at that moment.
		ArrayList<AlarmInfo> alarms = WarningStore.getWarnings(context);
		sortNewestFirst(alarms);

		mAlarmInfoListAdapter = new AlarmInfoListAdapter(context,
				alarms);
		mlvList.setAdapter(mAlarmInfoListAdapter);
		// Visibility is set both ways, so a repeat call after a delete can switch from the list to
		// the empty panel.
		if(mAlarmInfoListAdapter.getCount() > 0){
			mlvList.setVisibility(View.VISIBLE);
			mrlNoAlarms.setVisibility(View.GONE);
		}else{
			mlvList.setVisibility(View.GONE);
			mrlNoAlarms.setVisibility(View.VISIBLE);
		}
		// Comes after the adapter is built and runs each time initValues runs, so every load of
		// this screen marks all stored warnings acknowledged.
		WarningStore.acknowledgeAll(context);
	}

	// newest first
	private void sortNewestFirst(List<AlarmInfo> lst) {
		// The comparator is typed on Object and casts in compare, so every element must be an
		// AlarmInfo with a non-null time; for example, entries at 09:00 and 11:00 come out as
		// 11:00 then 09:00.
		Collections.sort(lst, new Comparator<Object>() {
			public int compareByTime(AlarmInfo arg0, AlarmInfo arg1) {
				// Returns 1 when arg0 is older, so later times sort ahead of earlier ones; equal
				// times compare as equal.
				if (arg0.getTime().before(arg1.getTime())) {
					return 1;
				}
				return arg0.getTime().after(arg1.getTime()) ? -1 : 0;
			}

			public int compare(Object lhs, Object rhs) {
				return compareByTime((AlarmInfo) lhs, (AlarmInfo) rhs);
			}
		});
	}

	@Override
	protected void initView() {
		View v = View.inflate(context, R.layout.activity_alarm, null);
		addViewToContainer(v);

		mivBack = (ImageView) getView(R.id.ivBack);
		mivDelete = (ImageView) getView(R.id.ivDelete);

		mlvList = (ListView) getView(R.id.lvList);
		mrlNoAlarms = (RelativeLayout) getView(R.id.rlNoAlarms);

	}

	@Override
	public void onResume() {
		if (D)
			Logger.debug(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mivBack) {
			this.finish();
		} else if (v == mivDelete) {
			// An empty string replaces the stored JSON, then the list and panels are rebuilt from
			// the store.
			WarningStore.saveJson(context, "");
			initValues();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D)
			Logger.debug(TAG, "onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
		mivDelete.setOnClickListener(this);
	}

	private void changeFragment(int iFragID) {
		
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only logs msg.what; TIMER_FIRE and all other codes fall through without further
			// action.
			Log.i(TAG, "handleMessage, msg.what: " + msg.what);
			switch (msg.what) {
			case TIMER_FIRE:

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Fills a pooled Message, skipping arg1 or arg2 when either is -1 and obj when it is null, and
	 * queues the message on mHandler.
	 */
	private void SendMessage(int what, Object obj, int arg1, int arg2) {
		if (mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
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
}
