/*
 * Lets the user edit one of five temperature entries of a meat model, then returns the changed
 * model as JSON. initView reads the model from the launching intent and binds the views, and
 * initValues depends on both. Each tap on a type row, on plus or minus, or on reset passes through
 * selectType, setValueBySubItem, saveValue and refreshValue, so the edit field, the model and the
 * five value labels stay in step. Values are stored in Celsius and shown in the unit chosen in the
 * alarm settings. Save puts the model and ACTION_SAVE into the result, and cancel closes the
 * screen without setting one.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.Logger;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.util.ArrayList;

public class EditMeatSpecialActivity extends MyBaseActivity implements View.OnClickListener {
	private static final String TAG = EditMeatSpecialActivity.class.getName();
	private static final boolean D = true;
	
	/**
	 * Intent extra key for the model to edit, as JSON; initView parses it with JsonUtils.fromJson.
	 */
	public static final String EXTRA_SELECT_MODEL = "EXTRA_SELECT_MODEL";
	/**
	 * Result extra keys for the edited model as JSON and the action code; this activity only ever
	 * puts ACTION_SAVE under the action key.
	 */
	public static final String RETURN_DATA_MODEL = "RETURN_DATA_MODEL";
	public static final String RETURN_DATA_ACTION = "RETURN_DATA_ACTION";
	
	public static final int REQUEST_ENABLE_BT = 1;
	
	public static final int ACTION_SAVE = 0;
	public static final int ACTION_DELETE = 1;
		
	private ImageView 	mivCancel,		
						mivHighestDecrease, mivHighestIncrease;
	
	private TextView 	mtvTitle, 		
						mtvReset,
						mtvSave,
						tvValue0, tvValue1, tvValue2, tvValue3, tvValue4;
			
	private EditText 	medtHighestTemp;
	
	private LinearLayout	llType0, llType1, llType2, llType3, llType4;
	
	/**
	 * Holds the model parsed from the intent; every edit changes it in place, and saveValue
	 * returns this same object. It stays null when the intent has no extras.
	 */
	private MeatModel mSelectModel;	
		
	/**
	 * The switch has no cases, so a message sent here is only logged.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (D) Log.i(TAG, "handleMessage, msg.what: " + msg.what);

            switch (msg.what) {
            }
        }
    };
    
    /**
     * Passing -1 for arg1 or arg2, or null for obj, leaves that field unset, so it keeps the 0 or
     * null that Message.obtain gives.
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

  
    /**
     * The text must be an integer once every "°" is removed, so "72°" gives 72. Empty or decimal
     * text makes Integer.parseInt throw NumberFormatException, which the callers catch.
     */
    private int getTextRealValue(TextView textView) {
    	return Integer.parseInt(textView.getText().toString().replace("°", ""));
    }
    
    /**
     * Steps the edit field by one in the display unit, so 72 becomes 73. It then writes the value
     * into the model and redraws the labels. Text that isn't a whole number stops it with nothing
     * changed.
     */
    private void modifyValue(EditText editText, boolean isIncrease) {
    	AppSettings.getAlarmSettings(context);
    	int realValue;
    	try {
    		realValue = getTextRealValue(editText);
    	} catch (NumberFormatException e) {
    		return;
    	}
    	if (isIncrease) {
    		realValue++;    		
    	} else {
    		realValue--;
    	}
    	
    	// The field must be updated before saveValue, because saveValue reads the value back from
    	// this text.
    	editText.setText("" + realValue);
    	saveValue();
    	refreshValue();
    }
    
    /**
     * Needs at least five entries in the model. Entry i goes to label tvValue i, converted from
     * the stored Celsius into the display unit.
     */
    private void refreshValue() {
    	ArrayList<TempValue> items = mSelectModel.getTempValues();
    	final AlarmSettings settings = AppSettings.getAlarmSettings(context);
    	
    	tvValue0.setText("" + TemperatureUtils.toDisplayTemp(
				settings.isCelsius(), items.get(0).getValue()));
    	tvValue1.setText("" + TemperatureUtils.toDisplayTemp(
				settings.isCelsius(), items.get(1).getValue()));
    	tvValue2.setText("" + TemperatureUtils.toDisplayTemp(
				settings.isCelsius(), items.get(2).getValue()));
    	tvValue3.setText("" + TemperatureUtils.toDisplayTemp(
				settings.isCelsius(), items.get(3).getValue()));
    	tvValue4.setText("" + TemperatureUtils.toDisplayTemp(
				settings.isCelsius(), items.get(4).getValue()));
    	
    	
    }
    
    /**
     * Writes the edit field into the selected item, converted from the display unit to Celsius.
     * Only items of type 1 take the value; other types are left as they are. The model is changed
     * in place and returned, or null when the field holds no whole number.
     */
    private MeatModel saveValue() {
    	final AlarmSettings settings = AppSettings.getAlarmSettings(context);
		MeatModel newMeat = mSelectModel;
		//save
		int selectedIndex = newMeat.getSelectedIndex();
		TempValue oTemp = newMeat.getTempValues().get(selectedIndex);
		if (oTemp.getType() == 1) {
			int desired;
			try {
				desired = getTextRealValue(medtHighestTemp);
			} catch (NumberFormatException e) {
				return null;
			}
			oTemp.setValue(						
					TemperatureUtils.toCelsius(settings.isCelsius(), 
							desired));
		}
		
		return newMeat;
		
    }
    
    /**
     * Resets every row to the plain background and then highlights the row at index type. type
     * must be 0 to 4, because it indexes both the rows and the model's entries.
     */
    private void selectType(int type) {
    	llType0.setBackgroundResource(R.drawable.background_back_meat_type);
    	llType1.setBackgroundResource(R.drawable.background_back_meat_type);
    	llType2.setBackgroundResource(R.drawable.background_back_meat_type);
    	llType3.setBackgroundResource(R.drawable.background_back_meat_type);
    	llType4.setBackgroundResource(R.drawable.background_back_meat_type);
    	
    	TempValue subModel = mSelectModel.getTempValues().get(type);
    	
    	if (type == 0) {
    		llType0.setBackgroundResource(R.drawable.background_back_meat_type_select);
    	} else if (type == 1) {
    		llType1.setBackgroundResource(R.drawable.background_back_meat_type_select);
    	} else if (type == 2) {
    		llType2.setBackgroundResource(R.drawable.background_back_meat_type_select);
    	} else if (type == 3) {
    		llType3.setBackgroundResource(R.drawable.background_back_meat_type_select);
    	} else if (type == 4) {
    		llType4.setBackgroundResource(R.drawable.background_back_meat_type_select);
    	}
    	
    	// The index is stored before the field is filled, so a later saveValue writes into this
    	// entry.
    	mSelectModel.setSelectedIndex(type);
    	setValueBySubItem(subModel);
    	
    	refreshValue();
    	
    }
    
    /**
     * Only type 1 entries fill the edit field. For other types the field keeps its previous text,
     * and saveValue skips those types as well.
     */
    private void setValueBySubItem(TempValue value) {
    	final AlarmSettings settings = AppSettings.getAlarmSettings(context);
    	if (value.getType() == 1) {
    		medtHighestTemp.setText("" + TemperatureUtils.toDisplayTemp(
    				settings.isCelsius(), value.getValue()));
    		
    	}
    }
    
	@Override
	protected void initListeners() {
		mivCancel.setOnClickListener(this);
		
		mivHighestDecrease.setOnClickListener(this);
		mivHighestIncrease.setOnClickListener(this);
		
		mtvReset.setOnClickListener(this);
		mtvSave.setOnClickListener(this);
		
		
		llType0.setOnClickListener(this);
		llType1.setOnClickListener(this);
		llType2.setOnClickListener(this);
		llType3.setOnClickListener(this);
		llType4.setOnClickListener(this);
		
		
		
	}

	@Override
	protected void initValues() {
		if (D) Logger.debug(TAG, "initValues");
		final AlarmSettings settings = AppSettings.getAlarmSettings(context);
		final String unitSymbol = TemperatureUtils.getUnitSymbol(context, settings.isCelsius());
		
		String title = AppSettings.getMeatName(context, mSelectModel);
		TempValue oTemp = mSelectModel.getTempValues().get(mSelectModel.getSelectedIndex());
		
		mtvTitle.setText(title);
		
		// selectType fills the field and the labels, so it needs the views that initView has
		// bound.
		selectType(mSelectModel.getSelectedIndex());
		
		// The reset button is shown only when the model reports that it can be reset.
		if (mSelectModel.canReset()) {
			mtvReset.setVisibility(View.VISIBLE);
		} else {
			mtvReset.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void initView() {
		View v = View.inflate(context, R.layout.activity_meat_edit_special, null);
		
		this.addViewToContainer(v);
		
		// Without extras, mSelectModel stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String json = bundle.getString(EXTRA_SELECT_MODEL);
			this.mSelectModel = JsonUtils.fromJson(json, MeatModel.class);
		}
		
		mivCancel = (ImageView) getView(R.id.ivCancel);
		
		mtvTitle = (TextView) getView(R.id.tvTitle);
		
		medtHighestTemp = (EditText) getView(R.id.edtHighestTemp);
		
		mivHighestDecrease = (ImageView) getView(R.id.ivHighestDecrease);
		mivHighestIncrease = (ImageView) getView(R.id.ivHighestIncrease);
		
		mtvReset = (TextView) getView(R.id.tvReset);
		mtvSave = (TextView) getView(R.id.tvSave);
		
		tvValue0 = (TextView) getView(R.id.tvValue0);
		tvValue1 = (TextView) getView(R.id.tvValue1);
		tvValue2 = (TextView) getView(R.id.tvValue2);
		tvValue3 = (TextView) getView(R.id.tvValue3);
		tvValue4 = (TextView) getView(R.id.tvValue4);
		
		llType0 = (LinearLayout) getView(R.id.llType0);
		llType1 = (LinearLayout) getView(R.id.llType1);
		llType2 = (LinearLayout) getView(R.id.llType2);
		llType3 = (LinearLayout) getView(R.id.llType3);
		llType4 = (LinearLayout) getView(R.id.llType4);
	
	}

	
	@Override
	public void onClick(View v) {
		// Cancel finishes without calling setResult, so the caller gets RESULT_CANCELED and no
		// data.
		if (v == mivCancel) {
			finish();			
		} else if (v == mtvSave) {
			MeatModel newMeat = saveValue();
			// A field that isn't a whole number cancels the save, and the screen stays open.
			if (newMeat == null) {
				return;
			}
			
			Intent intent = new Intent();
	        Bundle bundle = new Bundle();
	        bundle.putString(RETURN_DATA_MODEL, JsonUtils.toJson(newMeat));
	        bundle.putInt(RETURN_DATA_ACTION, ACTION_SAVE);
	        intent.putExtras(bundle);	        
	        setResult(RESULT_OK, intent);	        
			
			finish();			
		} else if (v == mivHighestDecrease) {
			modifyValue(medtHighestTemp, false);
		} else if (v == mivHighestIncrease) {
			modifyValue(medtHighestTemp, true);
		} else if (v == mtvReset) {
			// Puts the default entry for the selected index into the field, and saveValue then
			// copies it into the model. This order matters because saveValue reads the field text.
			setValueBySubItem(
				AppSettings.getDefaultValue(mSelectModel.getDefaults(), 
				mSelectModel.getSelectedIndex()));
			
			saveValue();
	    	refreshValue();
		} else if (v == llType0) {
			selectType(0);
		} else if (v == llType1) {
			selectType(1);
		} else if (v == llType2) {
			selectType(2);
		} else if (v == llType3) {
			selectType(3);
		} else if (v == llType4) {
			selectType(4);
		}
		
	}
	
	@Override
	public void onResume() {
		if (D) Logger.debug(TAG, "onResume");
		super.onResume();	
		
	}
	
}
