/*
 * Shows BaseItem entries as rows with a name, a primary text and an icon. In mode 0 each row also
 * gets a checkbox bound to the item's visible flag, and every toggle updates the item and is
 * reported to the ActivitySmsRestore host. setAllChecked sets that flag on every item at once and
 * redraws, so the checkboxes follow it.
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
import com.dorvino.neptu.ui.vault.ActivitySmsRestore;

import java.util.ArrayList;

public class SmsRestoreAdapter extends BaseAdapter {

	/**
	 * Only 0 shows checkboxes; any other value hides them.
	 */
	int mode;// 0：可选  1：不可选
	public ArrayList<BaseItem> items;
	private Activity activity;

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public SmsRestoreAdapter(int mode, Activity activity, ArrayList<BaseItem> baseModels) {
		this.mode = mode;
		this.items = baseModels;
		this.activity = activity;
	}

	/**
	 * A null or empty list skips the loop, but a redraw is still requested.
	 */
	public final void setAllChecked(boolean checked) {
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).visible = checked;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public BaseItem getEntry(int index) {
		return items.get(index);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu_backup, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
			holder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
			holder.infoView = (TextView) convertView.findViewById(R.id.text_content);
			convertView.setTag(holder);
		}
		BaseItem item = getEntry(position);
		holder.nameView.setText(item.name);
		holder.infoView.setText(item.primaryText);
		holder.iconView.setImageResource(item.iconRes);
		if (mode == 0) {
			holder.checkBox.setVisibility(View.VISIBLE);
			// The listener is cleared first, so setChecked on a recycled row does not write into
			// the item it showed before.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(item.visible);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compund, boolean isChecked) {
					// The flag is stored on the item first, so a later render of this row shows
					// the same state. The host activity is then told about the change.
					items.get(position).visible = isChecked;
					((ActivitySmsRestore) activity).update_checked_item(position, isChecked);
				}
			});
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {

		TextView nameView;
		TextView infoView;
		ImageView iconView;
		CheckBox checkBox;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
