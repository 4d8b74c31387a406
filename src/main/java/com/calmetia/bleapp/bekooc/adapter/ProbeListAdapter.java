/*
 * Backs the main probe list: each row shows one probe's temperature, its meat preset and target,
 * whether trend data exists, and its countdown timer. updateList copies the given probes into the
 * adapter's own list, selected probes first and then unselected, keeping each group's order, and
 * the constructor goes through the same path. getView rebinds every part of a recycled row,
 * including click listeners that pass the probe's channel to MainActivity. The two static helpers
 * turn second counts into display strings, and getWorkTime formats the countdown shown in each
 * row.
 */
package com.calmetia.bleapp.bekooc.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.MainActivity;
import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.model.CookingModel;
import com.calmetia.bleapp.bekooc.model.MeatModel;
import com.calmetia.bleapp.bekooc.model.ProbeInfo;
import com.calmetia.bleapp.bekooc.model.TempValue;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.DegreeFormatter;
import com.calmetia.bleapp.bekooc.utils.ProbeStore;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.util.ArrayList;

public class ProbeListAdapter extends BaseAdapter {
	private static final String TAG = ProbeListAdapter.class.getName();

	private final Context mContext;
	/**
	 * The adapter's own list, refilled by updateList; it holds the same ProbeInfo objects but not
	 * the caller's list, so adding or removing probes needs another updateList call.
	 */
	private ArrayList<ProbeInfo> mListValues = new ArrayList<>();
	/**
	 * One formatter is shared by all rows and applied to each temperature text after it is set.
	 */
	DegreeFormatter formatter = new DegreeFormatter(new SpannableStringBuilder());

	public ProbeListAdapter(Context context, ArrayList<ProbeInfo> list) {
		mContext = context;
		updateList(list);
	}

	/**
	 * Formats seconds as minutes and seconds with prime marks, and the modulo drops hours. E.g.
	 * 125 gives "2′5″", 45 gives "45″" with no minute part, and 3725 also gives "2′5″".
	 */
	public static String getTimeSetShowString(int timeSecond) {
		int second = timeSecond % 60;
		int minute = (timeSecond / 60) % 60;
		StringBuilder builder = new StringBuilder();
		if (minute > 0) {
			builder.append(minute + "′");
		}

		builder.append(second + "″");
		return builder.toString();
	}

	/**
	 * Formats seconds as zero-padded hours, minutes and seconds with no cap on hours. E.g. 3725:
	 * hour 1, remainder 125, minute 2, second 5, giving "01:02:05"; 36000 gives "10:00:00".
	 */
	public static String getWorkTime(int workTime) {
		int hour = workTime / 3600;
		int mms = workTime % 3600;
		int minute = mms / 60;
		int seconds = mms % 60;

		return (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (seconds < 10 ? "0" + seconds : seconds);
	}

	@Override
	public int getCount() {
		return mListValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mListValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_main_probe, parent, false);
			ProbeViewHolder holder = new ProbeViewHolder();
			holder.setLabel = (TextView) convertView.findViewById(R.id.ch1_set);
			holder.tempText = (TextView) convertView.findViewById(R.id.ch1_tv_temp);
			holder.coverIcon = (ImageView) convertView.findViewById(R.id.ch1_fugai);

			holder.flagIcon = (ImageView) convertView.findViewById(R.id.ch1_flag);
			holder.meatTypeText = (TextView) convertView.findViewById(R.id.ch1_tv_meat_type);
			holder.cookTypeText = (TextView) convertView.findViewById(R.id.ch1_tv_cook_type);
			holder.tempLayout = (LinearLayout) convertView.findViewById(R.id.ch1_rl_temp);

			holder.desTempFlagIcon = (ImageView) convertView.findViewById(R.id.ch1_des_tem_flag);
			holder.desiredTempText = (TextView) convertView.findViewById(R.id.ch1_desired_temp);
			holder.desLowFlagIcon = (ImageView) convertView.findViewById(R.id.ch1_des_low_flag);
			holder.desiredLowText = (TextView) convertView.findViewById(R.id.ch1_desired_low);

			holder.clockIcon = (ImageView) convertView.findViewById(R.id.ch1_iv_clock);
			holder.tempIcon = (ImageView) convertView.findViewById(R.id.ch1_iv_temp);
			holder.trendIcon = (ImageView) convertView.findViewById(R.id.ch1_iv_trend);
			holder.clockText = (TextView) convertView.findViewById(R.id.ch1_tv_clock);


			convertView.setTag(holder);
		}

		final ProbeInfo probeValue = (ProbeInfo) getItem(index);
		ProbeViewHolder tag = (ProbeViewHolder) convertView.getTag();

		final CookingModel cookingModel = probeValue.getCooking();
		final MeatModel meatModel = cookingModel.getMeatModel();
		AlarmSettings settings = AppSettings.getAlarmSettings(mContext);

		// The label shows the channel 1-based, so channel 0 reads "1", over an image chosen from
		// the cooking model.
		tag.setLabel.setBackground(mContext.getResources().getDrawable(ProbeStore.getMainImage(cookingModel)));
		tag.setLabel.setText("" + (cookingModel.getChannel() + 1));

		// Only a selected probe shows its live reading; an unselected one shows the cover icon,
		// and its hidden temperature view keeps a fixed text.
		if (probeValue.isSelected()) {
			tag.coverIcon.setVisibility(View.INVISIBLE);
			tag.tempText.setVisibility(View.VISIBLE);
			tag.tempText.setText(TemperatureUtils.toDisplayTemp(settings.isCelsius(), probeValue.getTemp()) + TemperatureUtils.getUnitSymbol(mContext, settings.isCelsius()));

		} else {
			tag.coverIcon.setVisibility(View.VISIBLE);
			tag.tempText.setVisibility(View.INVISIBLE);

			tag.tempText.setText("128" + TemperatureUtils.getUnitSymbol(mContext, settings.isCelsius()));
		}
		// Runs after both branches so it acts on whichever text was just set.
		formatter.formatDegrees(tag.tempText);

		// Any alarm state other than 0 colors the reading as an alarm.
		if(probeValue.getAlarmState() == 0){
			tag.tempText.setTextColor(mContext.getResources().getColor(R.color.temp_color_normal));
		}else{
			tag.tempText.setTextColor(mContext.getResources().getColor(R.color.temp_color_alarm));
		}
		// With a meat preset the row shows the meat and its target; without one, the no-preset
		// icon and text appear and the target area is hidden but keeps its space.
		if (meatModel != null) {
			if (probeValue.isSelected()) {
				tag.tempIcon.setImageResource(R.mipmap.main_temp_select);
			} else {
				tag.tempIcon.setImageResource(R.mipmap.main_temp_not_select);
			}

			tag.flagIcon.setImageResource(AppSettings.getMainMeatIcon(meatModel));
			tag.cookTypeText.setVisibility(View.GONE);
			tag.meatTypeText.setVisibility(View.VISIBLE);
			tag.meatTypeText.setText(AppSettings.getMeatName(mContext, meatModel));

			// The meat's selected index must be a valid position in its temp value list, or this
			// get throws.
			TempValue tempValue = meatModel.getTempValues().get(meatModel.getSelectedIndex());
			tag.cookTypeText.setText(TemperatureUtils.getLabel(mContext, tempValue));

			tag.tempLayout.setVisibility(View.VISIBLE);
			// Type 1 is a single target shown alone; any other type is a range shown as high and
			// low, both converted to the current unit.
			if (tempValue.getType() == 1) {
				tag.desTempFlagIcon.setVisibility(View.VISIBLE);
				tag.desiredTempText.setVisibility(View.VISIBLE);
				tag.desLowFlagIcon.setVisibility(View.GONE);
				tag.desiredLowText.setVisibility(View.GONE);
				tag.desiredTempText.setText(TemperatureUtils.toDisplayTemp(settings.isCelsius(), tempValue.getValue()) + TemperatureUtils.getUnitSymbol(mContext, settings.isCelsius()));
			} else {
				tag.desTempFlagIcon.setVisibility(View.VISIBLE);
				tag.desiredTempText.setVisibility(View.VISIBLE);
				tag.desLowFlagIcon.setVisibility(View.VISIBLE);
				tag.desiredLowText.setVisibility(View.VISIBLE);
				tag.desiredTempText.setText(TemperatureUtils.toDisplayTemp(settings.isCelsius(), tempValue.getHighTemp()) + TemperatureUtils.getUnitSymbol(mContext, settings.isCelsius()));
				tag.desiredLowText.setText(TemperatureUtils.toDisplayTemp(settings.isCelsius(), tempValue.getLowTemp()) + TemperatureUtils.getUnitSymbol(mContext, settings.isCelsius()));
			}
		} else {
			tag.tempIcon.setImageResource(R.mipmap.main_temp_not_select);

			tag.flagIcon.setImageResource(R.mipmap.no_preset_icon);
			tag.meatTypeText.setVisibility(View.GONE);
			tag.cookTypeText.setVisibility(View.VISIBLE);
			tag.cookTypeText.setText(R.string.main_no_preset);
			tag.tempLayout.setVisibility(View.INVISIBLE);
		}


		// The trend icon shows as active only when the probe has at least one recorded reading.
		if (probeValue.getTempRecords() != null && probeValue.getTempRecords().size() > 0) {
			tag.trendIcon.setImageResource(R.mipmap.main_trend_select);
		} else {
			tag.trendIcon.setImageResource(R.mipmap.main_trend_not_select);
		}


		// Listeners are set again on every bind, so a recycled row acts on its current probe. The
		// context must be a MainActivity, and meatModel may be null here.
		tag.tempIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) mContext).showDesiredTempActivity(cookingModel.getChannel(), meatModel);
			}
		});

		tag.clockIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) mContext).showEditTimeActivity(cookingModel.getChannel());
			}
		});

		tag.setLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) mContext).showProbeActivity(cookingModel.getChannel());
			}
		});

		tag.trendIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) mContext).showGraphSingleActivity(cookingModel.getChannel());
			}
		});

		int elapsedTime = probeValue.getElapsedTime();
		int totalTime = probeValue.getTimerTotal();
		boolean timerFired = probeValue.isTimerFired();

		// A total of 0 means no timer; the countdown is total minus elapsed. E.g. total 600 and
		// elapsed 150 show "00:07:30".
		if(totalTime != 0){
			tag.clockText.setVisibility(View.VISIBLE);
			tag.clockText.setBackgroundResource(R.drawable.background_clock_time);
			tag.clockText.setTextColor(mContext.getResources().getColor(R.color.text));
			tag.clockIcon.setImageResource(R.mipmap.main_time_select);
			if (elapsedTime < totalTime) {
				tag.clockText.setText(getWorkTime((totalTime - elapsedTime)));
				int progress = elapsedTime * 100 / totalTime;
				// Returns early so the code below does not hide the running countdown.
				return convertView;
			}
			// Time is up: the text reads 00:00:00, and until the timer has fired it gets the fired
			// background with white text.
			tag.clockText.setText(getWorkTime(0));
			if (!timerFired) {
				tag.clockText.setBackgroundResource(R.drawable.background_clock_time_time_fired);
				tag.clockText.setTextColor(mContext.getResources().getColor(R.color.white));
				return convertView;
			}
		}
		// No timer set, or the finished timer has already fired
		tag.clockText.setVisibility(View.INVISIBLE);
		tag.clockIcon.setImageResource(R.mipmap.main_time_not_select);
		return convertView;
	}

	/**
	 * Returns true if any probe in the adapter's list has a timer total above 0, stopping at the
	 * first match; an empty list gives false.
	 */
	public boolean isIncludeTimeInfo() {
		boolean isInclude = false;
		if (mListValues != null) {
			for (int i = 0; i < mListValues.size(); i++) {
				if (mListValues.get(i).getTimerTotal() > 0) {
					isInclude = true;
					break;
				}
			}
		}

		return isInclude;
	}

	/**
	 * Clears and refills in two passes so selected probes come first, each group in its input
	 * order. E.g. [A unselected, B selected, C unselected] becomes [B, A, C]. The given list must
	 * not be null.
	 */
	public void updateList(ArrayList<ProbeInfo> list) {
		mListValues.clear();
		for (int i = 0; i < list.size(); i++) {
			final ProbeInfo probeValue = list.get(i);
			if(probeValue.isSelected()){
				mListValues.add(probeValue);
			}
		}

		for (int i = 0; i < list.size(); i++) {
			final ProbeInfo probeValue = list.get(i);
			if(!probeValue.isSelected()){
				mListValues.add(probeValue);
			}
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Caches a row's views so getView skips findViewById on recycled rows.
	 */
	private class ProbeViewHolder {
		private TextView setLabel;
		private TextView tempText;
		private ImageView coverIcon;

		private ImageView flagIcon;
		private TextView meatTypeText;
		private TextView cookTypeText;
		private LinearLayout tempLayout;

		private ImageView desTempFlagIcon;
		private TextView desiredTempText;
		private ImageView desLowFlagIcon;
		private TextView desiredLowText;

		private ImageView clockIcon;
		private ImageView tempIcon;
		private ImageView trendIcon;
		private TextView clockText;

	}

}
