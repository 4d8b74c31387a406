/*
 * Supplies the rows of an alarm history list, one per AlarmInfo, through the BaseAdapter contract.
 * getView fills a recycled row from the alarm's type, channel, reading and time, and marks the
 * alarm acknowledged as it is shown, so binding a row is also what records it as seen. The list is
 * shared with the caller: the constructor and setList keep the given reference, and addToList
 * appends to that same list and refreshes the view.
 */
package com.calmetia.bleapp.bekooc.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetia.bleapp.bekooc.R;
import com.calmetia.bleapp.bekooc.model.AlarmInfo;
import com.calmetia.bleapp.bekooc.model.AlarmSettings;
import com.calmetia.bleapp.bekooc.utils.AppSettings;
import com.calmetia.bleapp.bekooc.utils.TemperatureUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlarmInfoListAdapter extends BaseAdapter {

    private final Activity mContext;
    /**
     * The initial empty list is replaced by the constructor's argument, so this field holds the
     * caller's own list object.
     */
    private ArrayList<AlarmInfo> mListValues = new ArrayList<AlarmInfo>();

    public AlarmInfoListAdapter(Activity context, ArrayList<AlarmInfo> list) {
        mContext = context;
        mListValues = list;
    }

    /**
     * Appends to the shared list, so the caller's list grows too, then asks the list view to
     * redraw.
     */
    public void addToList(AlarmInfo alarmInfo) {
        mListValues.add(alarmInfo);
        this.notifyDataSetChanged();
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
        // Positions double as ids, so an id does not follow an alarm when items are inserted
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Views are looked up once per inflated row and cached in the holder tag; recycled rows
        // reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_alarm, parent, false);
            AlarmInfoViewHolder holder = new AlarmInfoViewHolder();
            holder.newIcon = (ImageView) convertView.findViewById(R.id.ivNew);
            holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.contentText = (TextView) convertView.findViewById(R.id.tvContent);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);

            convertView.setTag(holder);
        }

        AlarmInfo value = (AlarmInfo) getItem(position);
        AlarmInfoViewHolder tag = (AlarmInfoViewHolder) convertView.getTag();

        // Binding has a side effect: every row the list view draws marks its alarm acknowledged,
        // including rows scrolled back into view.
        value.setAcknowledged(true);
        Date timeDate = value.getTime();
        int type = value.getType();
        int probeIndex = value.getChannel();
        int temperature = value.getTemp();
        int alarmLevel = value.getAlarmState();
        String message = value.getMessage();

        // Read on every bind, so a unit change shows the next time rows are redrawn.
        AlarmSettings alarmSettings = AppSettings.getAlarmSettings(mContext);

        // Type 0 is a timer end. The probe is shown 1-based, so channel 0 reads as probe 1, and an
        // empty or null message falls back to the timer-ended title text.
        if (type == 0) {
            tag.titleText.setText(mContext.getString(R.string.probe) + " " + (probeIndex + 1) + " - " + mContext.getString(R.string.alarm_timer_ended_title));
            // The formatter uses the default locale and time zone, and the pattern has no year.
            SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            tag.timeText.setText(displayFormat.format(timeDate));
            if (TextUtils.isEmpty(message)) {
                tag.contentText.setText(R.string.alarm_timer_ended_title);
            } else {
                tag.contentText.setText(message);
            }
        } else if (type == 1) {
            // Type 1 is a temperature alarm; the reading is formatted with the current Celsius
            // setting.
            tag.titleText.setText(mContext.getString(R.string.probe) + " " + (probeIndex + 1) + " - Temp." + TemperatureUtils.formatTemperature(mContext, alarmSettings.isCelsius(), temperature));
            SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            tag.timeText.setText(displayFormat.format(timeDate));
            // Level 3 means the target was reached and 1 means above it; every other level,
            // including 0, shows the lower-than text.
            if (alarmLevel == 3) {
                tag.contentText.setText(R.string.temp_reached);
            } else if (alarmLevel == 1) {
                tag.contentText.setText(R.string.temp_higher);
            } else {
                tag.contentText.setText(R.string.temp_lower);
            }
        } else if (type == 2) {
            // Type 2 is a connection alarm with a fixed title and no probe number.
            tag.titleText.setText("Device - Connection");
            SimpleDateFormat displayFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
            tag.timeText.setText(displayFormat.format(timeDate));
            tag.contentText.setText(R.string.phone_disconnected);
        }
        return convertView;
    }

    /**
     * Swaps in a new list without notifying; the caller must call notifyDataSetChanged.
     */
    public void setList(ArrayList<AlarmInfo> list) {
        mListValues = list;
    }

    private class AlarmInfoViewHolder {
        private ImageView newIcon;
        private TextView titleText;
        private TextView contentText;
        private TextView timeText;
    }

}
