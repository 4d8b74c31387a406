/*
 * Builds a custom meat entry from a name and either one temperature or a high/low range, then
 * saves it and returns it to the caller as JSON. Two mutually exclusive checkboxes choose the
 * mode, held in mSelectKey. Their listeners flip it and call updateShowEdit, which shows or hides
 * the lowest-temperature row, and saveValue reads it to decide which fields to parse. The plus and
 * minus images step a field by one through modifyValue, and the save text returns the model under
 * RETURN_DATA_ADD_MODEL with RESULT_OK.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.Logger;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.util.ArrayList;

public class CreateMeatActivity extends MyBaseActivity implements
		OnClickListener {
	private static final String TAG = CreateMeatActivity.class.getName();
	private static final boolean D = true;
	public static final int SELECT_KEY_TEMP = 0, SELECT_KEY_RANGE = 1;
	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 1;

	// Message Identifier
	private static final int TIMER_FIRE = 2;
	private static final int LIMIT_SECOND = 3;

	public static final String RETURN_DATA_ADD_MODEL = "RETURN_DATA_ADD_MODEL";

	private ImageView mivCancel, mivHighestDecrease, mivHighestIncrease,
			mivLowestDecrease, mivLowestIncrease;
	private EditText medtName, medtHighestTemp, medtLowestTemp;
	private CheckBox cbMax, cbRange;
	private TextView mtvDelete, mtvSave;
	private LinearLayout mllLowest;
	/**
	 * Mode flag, SELECT_KEY_TEMP or SELECT_KEY_RANGE; it starts at 0, which is SELECT_KEY_TEMP,
	 * and only the checkbox listeners change it.
	 */
	private int mSelectKey;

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

		AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);
		String unit = TemperatureUtils.getUnitSymbol(context,
				alarmSettings.isCelsius());

		// Syncs the lowest row with the starting mode, so it is hidden before the user touches a
		// checkbox; this needs mllLowest from initView.
		updateShowEdit();
	}

	@Override
	protected void initView() {
		View v = View.inflate(context, R.layout.activity_meat_create, null);
		addViewToContainer(v);

		Bundle bun = this.getIntent().getExtras();
		if (bun != null) {
			// Either way the mode starts as SELECT_KEY_TEMP, since the field's default is also 0;
			// the contents of the extras are not read.
			mSelectKey = SELECT_KEY_TEMP;
		}

		mivCancel = (ImageView) getView(R.id.ivCancel);

		medtName = (EditText) getView(R.id.edtName);

		medtHighestTemp = (EditText) getView(R.id.edtHighestTemp);
		mivHighestDecrease = (ImageView) getView(R.id.ivHighestDecrease);
		mivHighestIncrease = (ImageView) getView(R.id.ivHighestIncrease);

		mllLowest = (LinearLayout) getView(R.id.llLowest);
		medtLowestTemp = (EditText) getView(R.id.edtLowestTemp);
		mivLowestDecrease = (ImageView) getView(R.id.ivLowestDecrease);
		mivLowestIncrease = (ImageView) getView(R.id.ivLowestIncrease);

		mtvDelete = (TextView) getView(R.id.tvDelete);
		mtvSave = (TextView) getView(R.id.tvSave);

		cbMax = (CheckBox) getView(R.id.cbMax);
		cbRange = (CheckBox) getView(R.id.cbRange);

	}

	@Override
	public void onResume() {
		if (D)
			Logger.debug(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The cancel image and the delete text both close without calling setResult, so the caller
		// receives the default cancelled result.
		if (v == mivCancel || v == mtvDelete){
			this.finish();
		} else if (v == mtvSave) {
			MeatModel model = saveValue();
			if (model == null) {
				return;
			}
			Intent returnIntent = new Intent();
			Bundle bun = new Bundle();
			bun.putString(RETURN_DATA_ADD_MODEL, JsonUtils.toJson(model));
			returnIntent.putExtras(bun);
			setResult(RESULT_OK, returnIntent);
			this.finish();
		}else if(v == mivHighestDecrease){
			modifyValue(medtHighestTemp, false);
		}else if(v == mivHighestIncrease){
			modifyValue(medtHighestTemp, true);
		}else if(v == mivLowestDecrease){
			modifyValue(medtLowestTemp, false);
		}else if(v == mivLowestIncrease){
			modifyValue(medtLowestTemp, true);
		}
	}

	private void modifyValue(EditText edt,boolean increase) {
		AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);
		int num;
		try {
			// Reads the field through getTextRealValue, so a trailing degree sign is accepted; for
			// example, "75°" steps up to 76 and is written back as "76" without the sign.
			num = getTextRealValue(edt);
		} catch (NumberFormatException e) {
			// an emptied field has no value to step
			return;
		}
		if (increase) {
			num++;
		} else {
			num--;
		}
		edt.setText("" + num);
	}

	private int getTextRealValue(TextView tv) {
		// Strips every degree sign before parsing, so "180°" reads as 180; empty or non-numeric
		// text throws NumberFormatException, which both callers catch.
		return Integer.parseInt(tv.getText().toString().replace("\u00b0", ""));
	}

	/**
	 * save values
	 * 
	 * @return the saved model, or null if the input is invalid
	 */

	private MeatModel saveValue() {

		AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);
		MeatModel model = new MeatModel();

		String name = medtName.getText().toString().trim();
		// The highest field holds the single temperature in single-temperature mode; the lowest
		// field is read only for a range. An empty field returns null, so the screen stays open.
		int temp, low;
		// Both numbers are parsed before the name is checked, so an unparseable field returns null
		// even when a name is given, and neither case shows an error.
		try {
			temp = getTextRealValue(medtHighestTemp);
			// In single-temperature mode low is set to 0 and not used, so an empty lowest field
			// cannot block saving.
			low = SELECT_KEY_TEMP == mSelectKey ? 0 : getTextRealValue(medtLowestTemp);
		} catch (NumberFormatException e) {
			return null;
		}

		if (TextUtils.isEmpty(name)) {
			return null;
		}

		model.setPreset(false);
		model.setName(name);

		ArrayList<TempValue> values = new ArrayList<TempValue>();
		TempValue value = new TempValue();

		if (SELECT_KEY_TEMP == mSelectKey) {
			// single temperature
			value.setType(1);
			value.setValue(TemperatureUtils.toCelsius(alarmSettings.isCelsius(), temp));
		} else {

			// The highest value must be strictly greater than the lowest, in the display unit; for
			// example, 90 and 70 saves, while 70 and 70 returns null and keeps the screen open.
			if (temp <= low) {
				return null;
			}

			// temperature range
			value.setType(2);
			value.setHighTemp(TemperatureUtils.toCelsius(alarmSettings.isCelsius(), temp));
			value.setLowTemp(TemperatureUtils.toCelsius(alarmSettings.isCelsius(), low));
		}

		value.setFlags(6);

		values.add(value);
		model.setTempValues(values);
		model.setOwnerId(AppSettings.getUserId(context));
		// The entry is stored before it is returned, so it persists even if the caller discards
		// the result.
		AppSettings.saveMeat(context, model);
		return model;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Logger.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initListeners() {
		mivCancel.setOnClickListener(this);
		mivHighestDecrease.setOnClickListener(this);
		mivHighestIncrease.setOnClickListener(this);
		mivLowestDecrease.setOnClickListener(this);
		mivLowestIncrease.setOnClickListener(this);
		mtvDelete.setOnClickListener(this);
		mtvSave.setOnClickListener(this);

		cbMax.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// isPressed is true only for the box the user touched; the setChecked call below
				// fires the other box's listener, which returns here instead of flipping the mode
				// back.
				if (!buttonView.isPressed()) {
					return;
				}
				// Keeps the two boxes opposite; for example, ticking cbMax clears cbRange and
				// selects SELECT_KEY_TEMP, while unticking it selects SELECT_KEY_RANGE.
				cbRange.setChecked(!isChecked);
				if (isChecked) {
					mSelectKey = SELECT_KEY_TEMP;
				} else {
					mSelectKey = SELECT_KEY_RANGE;
				}

				updateShowEdit();
			}
		});

		cbRange.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!buttonView.isPressed()) {
					return;
				}
				// Mirrors the cbMax listener with the two modes swapped.
				cbMax.setChecked(!isChecked);
				if (isChecked) {
					mSelectKey = SELECT_KEY_RANGE;
				} else {
					mSelectKey = SELECT_KEY_TEMP;
				}
				updateShowEdit();
			}
		});
	}

	void updateShowEdit() {

		if (SELECT_KEY_TEMP == mSelectKey) {
			// INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
			// the mode changes.
			mllLowest.setVisibility(View.INVISIBLE);
		} else {
			mllLowest.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("unused")
	private void changeFragment(int iFragID) {
		
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Logs msg.what; no case acts on the message.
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
	 * Posts a pooled Message to mHandler, setting arg1 and arg2 only when they are not -1 and obj
	 * only when it is non-null.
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
