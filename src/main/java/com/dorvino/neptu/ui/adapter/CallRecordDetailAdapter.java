/*
 * Displays call-record rows held as FileMeta objects. Several of its string fields map onto the
 * date, time, type, duration and number labels, and its count field supplies the icon resource. In
 * mode 1 the checkbox is hidden. In other modes it shows each record's hidden flag and reports
 * toggles to the hosting activity through setSelectItem. The activity must therefore be an
 * ActivityCallRecordDetail.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.FileMeta;
import com.dorvino.neptu.ui.vault.ActivityCallRecordDetail;

import java.util.ArrayList;

public class CallRecordDetailAdapter extends BaseAdapter {

    class CallRecordViewHolder {
        ImageView iconView;
        TextView dateView;
        TextView timeView;
        TextView durationView;
        TextView numberView;
        TextView typeView;
        CheckBox checkBox;
    }

    public ArrayList<FileMeta> records;
    private Activity activity;

    /**
     * Display mode: 1 hides the checkboxes and any other value shows them.
     */
    private int mode;

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }


    public CallRecordDetailAdapter(Activity activity, ArrayList<FileMeta> records, int mode) {
        this.records = records;
        this.activity = activity;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Redraws only when the mode actually changes, so repeated calls with the same value trigger
     * no rebind.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public FileMeta getRecord(int position) {
        return records.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CallRecordViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (CallRecordViewHolder) convertView.getTag();
        } else {
            // Inflation uses the activity passed to the constructor, so it must be non-null.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_record_detail, null);
            viewHolder = new CallRecordViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.text_date);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.text_time);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.text_call_type);
            viewHolder.durationView = (TextView) convertView.findViewById(R.id.text_duration);
            viewHolder.numberView = (TextView) convertView.findViewById(R.id.text_call_number);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
            convertView.setTag(viewHolder);
        }

        FileMeta record = getRecord(position);
        // In mode 1, any record whose hidden flag is set is reported to the activity as deselected
        // each time its row is drawn. This happens only for rows that come into view.
        if (mode == 1) {
            if (record.hidden == true) {
                ((ActivityCallRecordDetail) activity).setSelectItem(position, false);
            }
            viewHolder.checkBox.setVisibility(View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // Removing the old listener first stops setChecked from firing a recycled row's
            // listener, which would report a change for another position.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(record.hidden);
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ((ActivityCallRecordDetail) activity).setSelectItem(position, isChecked);
                }
            });
        }
        viewHolder.dateView.setText(record.name);
        viewHolder.timeView.setText(record.path);
        viewHolder.typeView.setText(record.mimeType);
        viewHolder.durationView.setText(record.md5);
        viewHolder.numberView.setText(record.thumbnailPath);
        // count is passed as a drawable resource id, so it must hold a valid resource.
        viewHolder.iconView.setImageResource(record.count);

        return convertView;
    }
}
