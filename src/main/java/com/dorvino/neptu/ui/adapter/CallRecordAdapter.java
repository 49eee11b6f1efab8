/*
 * Binds a list of BaseItem call records to rows of the item_call_record layout, reusing each
 * inflated row through a view holder stored as the row's tag. The int mode decides whether rows
 * show a selection checkbox: mode 0 shows it and any other value hides it. A record's visible flag
 * serves as its checked state. setMode and setAllChecked change that state and then call
 * notifyDataSetChanged so visible rows are redrawn. Each checkbox change is written back to the
 * list and passed to the hosting activity's update_checked_item.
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
import com.dorvino.neptu.ui.vault.ActivityVaultCallRecord;
import com.dorvino.neptu.ui.vault.ActivityVaultCallRecordAdd;

import java.util.ArrayList;

public class CallRecordAdapter extends BaseAdapter {

	private Activity activity;
	public ArrayList<BaseItem> items;
	int mode;

	public CallRecordAdapter(int mode, Activity activity, ArrayList<BaseItem> items) {
		this.mode = mode;
		this.items = items;
		this.activity = activity;
	}
	
	/**
	 * Sets every record's visible flag, which is its checked state. A null or empty list is
	 * skipped, but the redraw still runs.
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
	
public final void setMode(int mode) {
	this.mode = mode;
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

	class CallRecordViewHolder {
		TextView textName;
		TextView textInfo;
		TextView textDate;
		ImageView iconMenu;
		CheckBox checkSelect;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CallRecordViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (CallRecordViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_call_record, null);
			viewHolder = new CallRecordViewHolder();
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
		// GONE, not INVISIBLE, is used when hiding, so the row keeps no space for the checkbox in
		// modes other than 0.
		if (mode == 0) {
			viewHolder.checkSelect.setVisibility(View.VISIBLE);		
			// A recycled row still holds the listener bound to its earlier position. Clearing it
			// before setChecked stops the restored state from being written into that other record
			// and reported to the activity.
			viewHolder.checkSelect.setOnCheckedChangeListener(null);
			viewHolder.checkSelect.setChecked(record.visible);
			viewHolder.checkSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The record is updated first, so the activity's callback sees the new
							// state in the list.
							items.get(position).visible = isChecked;
							// The host must be ActivityVaultCallRecord or
							// ActivityVaultCallRecordAdd. Any other activity falls into the else
							// branch, whose cast throws ClassCastException.
							if(activity instanceof ActivityVaultCallRecord) {
								((ActivityVaultCallRecord) activity).update_checked_item(position, isChecked);
									} else {
										((ActivityVaultCallRecordAdd) activity).update_checked_item(position, isChecked);
									}

						}
					});
		} else {
			viewHolder.checkSelect.setVisibility(View.GONE);
		}

		return convertView;
	}

}
