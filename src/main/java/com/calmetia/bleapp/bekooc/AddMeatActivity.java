/*
 * Collects a name plus either one target temperature or a high/low pair, validates them, stores
 * the result as a custom meat entry and hands it back to the caller. The caller's EXTRA_SELECT_KEY
 * extra picks the mode: initView reads it along with the views, and initValues shows the matching
 * input block and unit labels. The save click runs saveValue, which either marks the bad fields
 * and returns null or saves the model and returns it. onClick then sends the model as JSON under
 * RETURN_DATA_ADD_MODEL with RESULT_OK and closes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class AddMeatActivity extends MyBaseActivity implements OnClickListener {
	private static final String TAG = AddMeatActivity.class.getName();
	private static final boolean D = true;
	/**
	 * Key of the int extra that selects SELECT_KEY_TEMP or SELECT_KEY_RANGE; any other value falls
	 * to the range branch in both initValues and saveValue.
	 */
	public static final String EXTRA_SELECT_KEY = "INTENT_DATA_KEY";
	public static final String RETURN_DATA_ADD_MODEL = "RETURN_DATA_ADD_MODEL";
	public static final int SELECT_KEY_TEMP = 0, SELECT_KEY_RANGE = 1;
	// Intent request codes
	public static final int REQUEST_ENABLE_BT = 1;

	// Message Identifier
	private static final int TIMER_FIRE = 2;
	private static final int LIMIT_SECOND = 3;

	private ImageView mivCancel, mivSave;
	private EditText medtName;
	private ImageView mivNameWrong;
	private RelativeLayout mrlSub0;
	private TextView mtvTempUnit;
	private EditText medtTemp;
	private ImageView mivTempWrong;
	private LinearLayout mllSub1;
	private TextView mtvHighestUnit;
	private EditText medtHighest;
	private ImageView mivHighestWrong;
	private TextView mtvLowUnit;
	private EditText medtLow;
	private ImageView mivLowWrong;
	private TextView mtvWrong1, mtvWrong2;

	/**
	 * Stays 0, which is SELECT_KEY_TEMP, when the launching intent carries no extras.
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
		// One unit symbol, taken from the stored alarm settings, labels all three temperature
		// fields.
		String unit = TemperatureUtils.getUnitSymbol(context,
				alarmSettings.isCelsius());

		mtvTempUnit.setText(unit);
		mtvHighestUnit.setText(unit);
		mtvLowUnit.setText(unit);

		if (SELECT_KEY_TEMP == mSelectKey) {
			mrlSub0.setVisibility(View.VISIBLE);
			mllSub1.setVisibility(View.GONE);
		} else {
			mrlSub0.setVisibility(View.GONE);
			mllSub1.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initView() {
		View v = View.inflate(context, R.layout.activity_add_meat, null);
		addViewToContainer(v);

		Bundle bun = this.getIntent().getExtras();
		if (bun != null) {
			// Bundle.getInt returns 0 when the key is absent, so a missing key also means
			// single-temperature mode.
			mSelectKey = bun.getInt(EXTRA_SELECT_KEY);
		}

		mivCancel = (ImageView) getView(R.id.ivCancel);
		mivSave = (ImageView) getView(R.id.ivSave);

		medtName = (EditText) getView(R.id.edtName);
		mivNameWrong = (ImageView) getView(R.id.ivNameWrong);

		mrlSub0 = (RelativeLayout) getView(R.id.rlSub0);
		mtvTempUnit = (TextView) getView(R.id.tvTempUnit);
		medtTemp = (EditText) getView(R.id.edtTemp);
		mivTempWrong = (ImageView) getView(R.id.ivTempWrong);

		mllSub1 = (LinearLayout) getView(R.id.llSub1);

		mtvHighestUnit = (TextView) getView(R.id.tvHighestUnit);
		medtHighest = (EditText) getView(R.id.edtHighest);
		mivHighestWrong = (ImageView) getView(R.id.ivHighestWrong);

		mtvLowUnit = (TextView) getView(R.id.tvLowUnit);
		medtLow = (EditText) getView(R.id.edtLow);
		mivLowWrong = (ImageView) getView(R.id.ivLowWrong);

		mtvWrong1 = (TextView) getView(R.id.tvWrong1);
		mtvWrong2 = (TextView) getView(R.id.tvWrong2);

	}

	@Override
	public void onResume() {
		if (D)
			Logger.debug(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mivCancel)
			this.finish();
		else if (v == mivSave) {
			MeatModel model = saveValue();
			if (model == null) {
				return;
			}
			Intent returnIntent = new Intent();
			Bundle bun = new Bundle();
			// The model travels to the caller as a JSON string, so the receiver must parse it back
			// into a MeatModel.
			bun.putString(RETURN_DATA_ADD_MODEL, JsonUtils.toJson(model));
			returnIntent.putExtras(bun);
			setResult(RESULT_OK, returnIntent);
			this.finish();
		}
	}

	/**
	 * 保存数值
	 * 
	 * @return the saved model, or null if the input is invalid
	 */

	private MeatModel saveValue() {
		AlarmSettings alarmSettings = AppSettings.getAlarmSettings(context);
		MeatModel model = new MeatModel();

		// Inputs are trimmed, so a field holding only spaces counts as empty.
		String name = medtName.getText().toString().trim();
		String temp = medtTemp.getText().toString().trim();
		String high = medtHighest.getText().toString().trim();
		String low = medtLow.getText().toString().trim();

		// All error marks are reset first, so only the failures of this attempt stay visible; the
		// icons use INVISIBLE so the layout keeps their space.
		mtvWrong1.setVisibility(View.GONE);
		mtvWrong2.setVisibility(View.GONE);

		mivHighestWrong.setVisibility(View.INVISIBLE);
		mivLowWrong.setVisibility(View.INVISIBLE);
		mivNameWrong.setVisibility(View.INVISIBLE);
		mivTempWrong.setVisibility(View.INVISIBLE);

		// The name is checked first; with an empty name nothing else is examined and only the name
		// error is shown.
		if (!TextUtils.isEmpty(name)) {

			model.setPreset(false);
			model.setName(name);

			ArrayList<TempValue> values = new ArrayList<TempValue>();
			TempValue value = new TempValue();

			if (SELECT_KEY_TEMP == mSelectKey) {
				if (TextUtils.isEmpty(temp)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivTempWrong.setVisibility(View.VISIBLE);
					return null;
				} else {
					int tempValue = Integer.parseInt(temp);
					// single temperature
					value.setType(1);
					// The typed value is in the display unit. The unit setting is passed in
					// so the stored value is Celsius.
					value.setValue(TemperatureUtils.toCelsius(alarmSettings.isCelsius(), tempValue));
				}

			} else {
				// Each missing bound is flagged on its own: if both are empty both icons show, and
				// if one is empty only that icon shows, each time with the generic tvWrong1
				// message.
				if (TextUtils.isEmpty(high) && TextUtils.isEmpty(low)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivHighestWrong.setVisibility(View.VISIBLE);
					mivLowWrong.setVisibility(View.VISIBLE);
					return null;
				} else if (TextUtils.isEmpty(high)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivHighestWrong.setVisibility(View.VISIBLE);
					return null;
				} else if (TextUtils.isEmpty(low)) {
					mtvWrong1.setVisibility(View.VISIBLE);
					mivLowWrong.setVisibility(View.VISIBLE);
					return null;
				}

				int highValue = Integer.parseInt(high);
				int lowValue = Integer.parseInt(low);
				// A range needs high strictly above low, compared in the display unit before
				// conversion; for example, high 80 and low 60 passes, while 60 and 60 shows
				// tvWrong2 and flags both fields.
				if(highValue<=lowValue){
					mtvWrong2.setVisibility(View.VISIBLE);
					mivHighestWrong.setVisibility(View.VISIBLE);
					mivLowWrong.setVisibility(View.VISIBLE);
					return null;
				}
				
				// temperature range
				value.setType(2);
				value.setHighTemp(TemperatureUtils.toCelsius(alarmSettings.isCelsius(), highValue));
				value.setLowTemp(TemperatureUtils.toCelsius(alarmSettings.isCelsius(), lowValue));
			}
			
			value.setFlags(6);

			values.add(value);
			model.setTempValues(values);
			// The model is persisted here, before onClick returns it, so the entry is saved even
			// if the caller ignores the result.
			model.setOwnerId(AppSettings.getUserId(context));
			AppSettings.saveMeat(context, model);
			return model;
		} else {
			mtvWrong1.setVisibility(View.VISIBLE);
			mivNameWrong.setVisibility(View.VISIBLE);
			return null;
		}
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
		mivSave.setOnClickListener(this);
	}

	@SuppressWarnings("unused")
	private void changeFragment(int iFragID) {
		
	}

	/**
	 * Logs each message's what code; the TIMER_FIRE case and the default both just break.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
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
	 * Builds a pooled Message and posts it to mHandler; -1 for arg1 or arg2 and null for obj leave
	 * that field as Message.obtain supplied it.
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
