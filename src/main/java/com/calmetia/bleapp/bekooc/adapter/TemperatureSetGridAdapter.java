/*
 * Drives a grid of meat presets for choosing a desired temperature, plus one extra trailing cell
 * that shows a "more" layout. The adapter keeps the caller's list by reference, so addToList and
 * removeFromList change it in place. A single selected position, mSelectItem, is highlighted in
 * getView and read by getSelectItem; setSelectItem and removeFromList pass it through
 * adjustSelectItem. Edits arrive as MeatModel objects matched by id, and their values are copied
 * into the stored models rather than replacing them. Taps on a cell's temperature open an editor
 * in DesiredTempManagerActivity, chosen by how many temperature values the meat has.
 */
package com.calmetia.bleapp.bekooc.adapter;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.DesiredTempManagerActivity;
import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.util.ArrayList;

public class TemperatureSetGridAdapter extends BaseAdapter {

    private final Activity mContext;
    private ArrayList<MeatModel> mListValues = new ArrayList<>();
    /**
     * Index of the highlighted preset; starts at 0 even for an empty list.
     */
    private int mSelectItem;

    public TemperatureSetGridAdapter(Activity context, ArrayList<MeatModel> list) {
        mContext = context;
        mListValues = list;
        mSelectItem = 0;

    }

    /**
     * Clamps the selection to the last index, but only from above. An empty list sets it to 0, so
     * getSelectItem returns null.
     */
    private void adjustSelectItem() {
        if (mSelectItem >= mListValues.size()) {
            mSelectItem = Math.max(mListValues.size() - 1, 0);
        }
    }

    public void addToList(MeatModel tempModel) {
        mListValues.add(tempModel);
        this.notifyDataSetChanged();
    }

    /**
     * Copies the edited selected index and each temp value's value, high and low into every stored
     * model with the same id. The inner loop runs over the edited model's values, so the stored
     * model needs at least as many.
     */
    public void editItemFromList(MeatModel tempModel) {
        ArrayList<MeatModel> tempList = new ArrayList<MeatModel>();
        tempList.addAll(mListValues);
        for (MeatModel model : tempList) {

            if (model.getId() == tempModel.getId()) {
                model.setSelectedIndex(tempModel.getSelectedIndex());
                for (int j = 0; j < tempModel.getTempValues().size(); j++) {
                    TempValue subValue = model.getTempValues().get(j);
                    TempValue subEditValue = tempModel.getTempValues().get(j);
                    subValue.setValue(subEditValue.getValue());
                    subValue.setHighTemp(subEditValue.getHighTemp());
                    subValue.setLowTemp(subEditValue.getLowTemp());
                }
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * One more than the number of presets, for the trailing "more" cell; e.g. 3 presets give 4
     * cells.
     */
    @Override
    public int getCount() {
        int count = getSize();
        count++;
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the list size, namely the extra cell, return null, which getView
        // uses to draw that cell.
        if (position < getSize()) {
            return mListValues.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public MeatModel getSelectItem() {
        return (MeatModel) getItem(mSelectItem);
    }

    public int getSize() {
        return mListValues != null ? mListValues.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_desir_grid, parent, false);
            TemperatureSetViewHolder holder = new TemperatureSetViewHolder();
            holder.backLayout = (LinearLayout) convertView.findViewById(R.id.llBack);
            holder.flagIcon = (ImageView) convertView.findViewById(R.id.ivFlag);
            holder.moreIcon = (ImageView) convertView.findViewById(R.id.ivMore);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.tempText = (TextView) convertView.findViewById(R.id.tvTemp);
            holder.normalLayout = (LinearLayout) convertView.findViewById(R.id.llNormal);
            holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.llMore);
            convertView.setTag(holder);
        }

        final MeatModel keyModel = (MeatModel) getItem(position);
        TemperatureSetViewHolder tag = (TemperatureSetViewHolder) convertView.getTag();
        // A real preset cell: the more layout is hidden and the normal layout shown, since a
        // recycled view may last have been the extra cell.
        if (keyModel != null) {
            tag.moreLayout.setVisibility(View.GONE);
            tag.moreIcon.setVisibility(View.VISIBLE);
            tag.normalLayout.setVisibility(View.VISIBLE);
            boolean isSelect = (position == mSelectItem);
            if (isSelect) {
                tag.backLayout.setBackgroundResource(R.drawable.background_desir_gird_select);
            } else {
                tag.backLayout.setBackgroundResource(R.drawable.background_desir_gird_normal);
            }

            tag.flagIcon.setImageResource(AppSettings.getMeatIcon(keyModel));
            tag.nameText.setText(AppSettings.getMeatName(mContext, keyModel));
            final ArrayList<TempValue> subValueModels = keyModel.getTempValues();
            TempValue valueModel = subValueModels.get(keyModel.getSelectedIndex());
            tag.tempText.setText(TemperatureUtils.formatReading(mContext, valueModel));
            // The more icon shows only when the meat has several temperature choices.
            tag.moreIcon.setVisibility(subValueModels.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            tag.tempText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One value or none opens the simple editor and several open the special one;
                    // the context must be a DesiredTempManagerActivity.
                    if (subValueModels.size() <= 1) {
                        ((DesiredTempManagerActivity) mContext).showEditMeatNormalActivity(keyModel);
                    } else {
                        ((DesiredTempManagerActivity) mContext).showEditMeatSpecialActivity(keyModel);
                    }
                }
            });
        } else {
            tag.moreLayout.setVisibility(View.VISIBLE);
            tag.normalLayout.setVisibility(View.GONE);
            tag.backLayout.setBackgroundResource(R.drawable.background_desir_gird_normal);
        }


        // The more icon's background must be an AnimationDrawable; it is set to loop and started
        // on each bind.
        AnimationDrawable animationDrawable = (AnimationDrawable) tag.moreIcon.getBackground();
        animationDrawable.setOneShot(false);
        animationDrawable.start();
        return convertView;
    }

    /**
     * Finds the first preset with the same id, copies its selected index and selects that
     * position; a null argument returns without a redraw, while no match still redraws.
     */
    public void initialItemSelect(MeatModel selectModel) {
        if (selectModel == null) {
            return;
        }
        for (int i = 0; i < mListValues.size(); i++) {
            MeatModel tempModel = mListValues.get(i);
            if (tempModel.getId() == selectModel.getId()) {
                tempModel.setSelectedIndex(selectModel.getSelectedIndex());
                this.setSelectItem(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public void removeFromList(MeatModel tempModel) {
        // Iterates a copy so removing from mListValues inside the loop does not throw
        // ConcurrentModificationException; every preset with that id is removed before the
        // selection is clamped.
        ArrayList<MeatModel> tempList = new ArrayList<MeatModel>();
        tempList.addAll(mListValues);
        for (MeatModel deleteModel : tempList) {
            if (deleteModel.getId() == tempModel.getId()) {
                mListValues.remove(deleteModel);
            }
        }
        adjustSelectItem();
        this.notifyDataSetChanged();
    }

    /**
     * Neither redraws nor clamps the selection; callers must do both if needed.
     */
    public void setList(ArrayList<MeatModel> list) {
        mListValues = list;
    }

    /**
     * Does not redraw; the caller must call notifyDataSetChanged to move the highlight.
     */
    public void setSelectItem(int position) {
        mSelectItem = position;
        adjustSelectItem();
    }

    /**
     * Sets the chosen temperature index on every preset with that id; getView later uses it to
     * pick the shown value, so it must lie within that preset's list.
     */
    public void setSelectSubItem(MeatModel selectTempModel, int index) {
        for (MeatModel model : mListValues) {
            if (model.getId() == selectTempModel.getId()) {
                model.setSelectedIndex(index);
            }
        }
        this.notifyDataSetChanged();
    }

    private class TemperatureSetViewHolder {
        private LinearLayout backLayout;
        private ImageView flagIcon;
        private ImageView moreIcon;
        private TextView nameText;
        private TextView tempText;

        private LinearLayout normalLayout;
        private LinearLayout moreLayout;
    }

}
