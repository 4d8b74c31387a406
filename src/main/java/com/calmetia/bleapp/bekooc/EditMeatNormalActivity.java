/*
 * Shows one target of a meat preset for editing and hands the edited preset back to the caller as
 * an activity result. initView parses the preset from the launching intent and binds the views of
 * the shared layout, initValues fills them from the target picked by selectedIndex, and onClick
 * dispatches every button. Only the temperatures can change, because the name and both type boxes
 * are disabled. Temperatures are shown in the unit of the stored alarm settings and converted back
 * to °C on save. They are written into the same TempValue object inside mSelectModel, which is
 * then serialised whole into the result.
 */
package com.calmetia.bleapp.bekooc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.JsonUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

/**
 * Edits a preset with one target or one high/low range, received as JSON in EXTRA_SELECT_MODEL.
 * Save returns it in RETURN_DATA_MODEL with RETURN_DATA_ACTION ACTION_SAVE, delete returns it with
 * ACTION_DELETE, and cancel returns nothing. It reuses the create-meat layout.
 */
public class EditMeatNormalActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView mivCancel, mivHighestDecrease, mivHighestIncrease, mivLowestDecrease, mivLowestIncrease;
    private EditText medtName, medtHighestTemp, medtLowestTemp;
    private LinearLayout mllLowest;
    private CheckBox mcbMax, mcbRange;
    private TextView mtvDelete, mtvSave;

    /**
     * Parsed once in initView; save edits its selected TempValue in place, so finishWith sends the
     * changes.
     */
    private MeatModel mSelectModel;

    /**
     * Assumes selectedIndex lies inside tempValues; it returns the list element itself, so setters
     * on it change mSelectModel.
     */
    private TempValue selectedValue() {
        return mSelectModel.getTempValues().get(mSelectModel.getSelectedIndex());
    }

    /**
     * Steps the field by one display unit; the text is an integer once "°" is removed. An emptied
     * field is left as it is.
     */
    private void modifyValue(EditText editText, boolean isIncrease) {
        int value;
        try {
            value = Integer.parseInt(editText.getText().toString().replace("°", ""));
        } catch (NumberFormatException e) {
            return;
        }
        // Text such as 63° or 63 becomes 64 on an increase; no upper or lower limit is applied
        // here.
        editText.setText("" + (isIncrease ? value + 1 : value - 1));
    }

    /**
     * Reads an integer in the display unit and converts it to °C. An empty or non-integer field
     * throws NumberFormatException, which onClick catches to keep the screen open.
     */
    private float fieldCelsius(AlarmSettings settings, EditText editText) {
        return TemperatureUtils.toCelsius(settings.isCelsius(),
                Integer.parseInt(editText.getText().toString().replace("°", "")));
    }

    /**
     * The whole model goes back: unedited for delete, and edited by onClick for save. RESULT_OK is
     * used for both, and the action extra tells them apart.
     */
    private void finishWith(int action) {
        Intent intent = new Intent();
        intent.putExtra(EditMeatSpecialActivity.RETURN_DATA_MODEL, JsonUtils.toJson(mSelectModel));
        intent.putExtra(EditMeatSpecialActivity.RETURN_DATA_ACTION, action);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void initView() {
        View v = View.inflate(context, R.layout.activity_meat_create, null);
        this.addViewToContainer(v);

        // initValues and onClick both dereference this model, so they rely on this step having run
        // first.
        mSelectModel = JsonUtils.fromJson(getIntent().getStringExtra(EditMeatSpecialActivity.EXTRA_SELECT_MODEL),
                MeatModel.class);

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
        mcbMax = (CheckBox) getView(R.id.cbMax);
        mcbRange = (CheckBox) getView(R.id.cbRange);
    }

    @Override
    protected void initValues() {
        AlarmSettings settings = AppSettings.getAlarmSettings(context);
        TempValue value = selectedValue();
        // Type 2 is a range; any other type is handled as a single target.
        boolean range = value.getType() == 2;

        medtName.setText(AppSettings.getMeatName(context, mSelectModel));
        medtName.setEnabled(false);
        mcbMax.setChecked(!range);
        mcbRange.setChecked(range);
        mcbMax.setEnabled(false);
        mcbRange.setEnabled(false);
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift between
        // the two kinds.
        mllLowest.setVisibility(range ? View.VISIBLE : View.INVISIBLE);
        // The upper field doubles as the single target. The lower field is filled from lowTemp
        // even when it is hidden.
        medtHighestTemp.setText("" + TemperatureUtils.toDisplayTemp(settings.isCelsius(),
                range ? value.getHighTemp() : value.getValue()));
        medtLowestTemp.setText("" + TemperatureUtils.toDisplayTemp(settings.isCelsius(), value.getLowTemp()));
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
    }

    @Override
    public void onClick(View v) {
        // Cancel finishes without setResult, so the caller gets RESULT_CANCELED and no data.
        if (v == mivCancel) {
            finish();
        } else if (v == mivHighestDecrease || v == mivHighestIncrease) {
            modifyValue(medtHighestTemp, v == mivHighestIncrease);
        } else if (v == mivLowestDecrease || v == mivLowestIncrease) {
            modifyValue(medtLowestTemp, v == mivLowestIncrease);
        } else if (v == mtvDelete) {
            finishWith(EditMeatSpecialActivity.ACTION_DELETE);
        } else if (v == mtvSave) {
            AlarmSettings settings = AppSettings.getAlarmSettings(context);
            TempValue value = selectedValue();
            try {
                // Save reads the fields the same way initValues filled them: both fields for a
                // range, and the upper one alone for a single target.
                if (value.getType() == 2) {
                    value.setHighTemp(fieldCelsius(settings, medtHighestTemp));
                    value.setLowTemp(fieldCelsius(settings, medtLowestTemp));
                } else {
                    value.setValue(fieldCelsius(settings, medtHighestTemp));
                }
            } catch (NumberFormatException e) {
                return; // an emptied field: the screen stays open
            }
            finishWith(EditMeatSpecialActivity.ACTION_SAVE);
        }
    }
}
