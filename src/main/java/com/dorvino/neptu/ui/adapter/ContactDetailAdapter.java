/*
 * Lists a contact's Setting entries as key/value rows in item_contact_detail, reusing rows through
 * a view holder kept in the row's tag. Mode 1 hides the selection checkbox; any other mode shows
 * it, checked from the entry's visible flag. Selection changes are never written here. They go
 * through setSelectItem on the host, so the activity must be ActivityContactDetail.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.Setting;
import com.dorvino.neptu.ui.backup.ActivityContactDetail;

import java.util.ArrayList;

public class ContactDetailAdapter extends BaseAdapter {
	private Activity activity;
	public ArrayList<Setting> items;

	private int mode;

	public ContactDetailAdapter(Activity activity, ArrayList<Setting> items,
			int mode) {
		this.items = items;
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	/**
	 * Redraws only when the mode actually changes, so setting the current mode again does nothing.
	 */
	public void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
			notifyDataSetChanged();
		}
	}

	public int getMode() {
		return mode;
	}

	public Setting getContact(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ContactDetailViewHolder {
		TextView textName;
		TextView textValue;
		CheckBox checkSelect;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactDetailViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ContactDetailViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_contact_detail, null);
			viewHolder = new ContactDetailViewHolder();
			viewHolder.textName = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.textValue = (TextView) convertView
					.findViewById(R.id.text_value);
			viewHolder.checkSelect = (CheckBox) convertView
					.findViewById(R.id.check_select);

			convertView.setTag(viewHolder);
		}
		final Setting record = getContact(position);
		if (mode == 1) {
			// without the checkbox, selected items are deselected
			if (record.visible) {
				((ActivityContactDetail) activity).setSelectItem(position,
						false);
			}
			// The deselection runs while a row is drawn, so in mode 1 only entries whose rows are
			// drawn are cleared.
			viewHolder.checkSelect.setVisibility(View.GONE);
		} else {
			viewHolder.checkSelect.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked, since a recycled row's listener still
			// refers to its previous position. Otherwise restoring the state would call
			// setSelectItem for that position.
			viewHolder.checkSelect.setOnCheckedChangeListener(null);
			viewHolder.checkSelect.setChecked(record.visible);
			viewHolder.checkSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							((ActivityContactDetail) activity).setSelectItem(
									position, isChecked);
						}
					});
		}
		// Text is bound in both modes after the checkbox handling, so recycled rows always show
		// the current entry.
		viewHolder.textName.setText(record.key);
		viewHolder.textValue.setText(record.value);

		return convertView;
	}

}
