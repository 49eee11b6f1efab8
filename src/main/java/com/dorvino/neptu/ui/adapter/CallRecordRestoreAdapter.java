/*
 * Binds BaseItem call records to item_call_record rows on a restore screen, reusing rows through a
 * view holder kept in the row's tag. It has no setMode, so the mode passed to the constructor
 * stays fixed. Mode 0 shows a checkbox per row, backed by the record's visible flag, and any other
 * value hides it. Each toggle updates the record and calls update_checked_item on the host, which
 * must be ActivityCallRecordRestore. setAllChecked sets every flag at once and triggers a redraw.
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
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.ui.vault.ActivityCallRecordRestore;

import java.util.ArrayList;

public class CallRecordRestoreAdapter extends BaseAdapter {

	private Activity activity;
	public ArrayList<BaseItem> items;
	int mode;

	public CallRecordRestoreAdapter(int mode, Activity activity, ArrayList<BaseItem> items) {
		this.mode = mode;
		this.items = items;
		this.activity = activity;
	}
	
	/**
	 * Marks every record checked or unchecked. A null or empty list is left alone, but
	 * notifyDataSetChanged is still called.
	 */
	public final void setAllChecked(boolean select) {
    	if(items == null || items.size() <= 0) {
    		
    	} else {
    		for(int i = 0; i < items.size(); i++) {
    			items.get(i).visible = select;
    		}
    	}
    	notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}
	
	public BaseItem getRecord(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class CallRecordRestoreViewHolder {
		TextView textName;
		TextView textInfo;
		TextView textDate;
		ImageView iconMenu;
		CheckBox checkSelect;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CallRecordRestoreViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (CallRecordRestoreViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_call_record, null);
			viewHolder = new CallRecordRestoreViewHolder();
			viewHolder.textName = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.textInfo = (TextView) convertView
					.findViewById(R.id.text_info);
			viewHolder.iconMenu = (ImageView) convertView
					.findViewById(R.id.icon_menu);
			viewHolder.checkSelect = (CheckBox) convertView
					.findViewById(R.id.check_select);
			viewHolder.textDate = (TextView) convertView
					.findViewById(R.id.text_date);

			convertView.setTag(viewHolder);
		}
		final BaseItem record = getRecord(position);
		viewHolder.textName.setText(record.name);
		viewHolder.textInfo.setText(record.primaryText);
		viewHolder.textDate.setText(record.secondaryText);
		
		viewHolder.iconMenu.setImageResource(record.iconRes);
		// Only mode 0 shows the checkbox. Other modes hide it with GONE, so no layout space is
		// kept for it.
		if (mode == 0) {
			viewHolder.checkSelect.setVisibility(View.VISIBLE);						
			// The listener is detached before setChecked because a recycled row's old listener is
			// tied to its previous position. Otherwise restoring state would write into that
			// record.
			viewHolder.checkSelect.setOnCheckedChangeListener(null);
			viewHolder.checkSelect.setChecked(record.visible);
			viewHolder.checkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The record is written before the activity is told, so the host reads the
					// updated flag. The cast fails for any host other than
					// ActivityCallRecordRestore.
					items.get(position).visible = isChecked;
					((ActivityCallRecordRestore) activity).update_checked_item(position, isChecked);
				}
			});
		} else {
			viewHolder.checkSelect.setVisibility(View.GONE);
		}

		return convertView;
	}

}
