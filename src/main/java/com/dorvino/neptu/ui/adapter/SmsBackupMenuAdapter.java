/*
 * Shows SMS entries as rows with a name, preview text and icon. In mode 0 each row also has a
 * checkbox bound to the item's visible flag. Ticking a box writes the flag back and reports the
 * position and new state to the hosting activity. setAllChecked changes every flag at once and
 * redraws, without reporting to the activity. Row views are reused through a ViewHolder kept in
 * the view tag.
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
import com.dorvino.neptu.ui.backup.ActivityBackupSMS;
import com.dorvino.neptu.ui.backup.ActivityBackupSMSAdd;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;

public class SmsBackupMenuAdapter extends BaseAdapter
{

	/**
	 * 0 shows checkboxes; any other value hides them with INVISIBLE, so the row keeps their space.
	 */
	int mode;
	public ArrayList<BaseItem> items;
	private Activity activity;

	public SmsBackupMenuAdapter(int mode, Activity activity,
			ArrayList<BaseItem> items)
	{
		this.mode = mode;
		this.items = items;
		this.activity = activity;
	}

	public final void setMode(int mode)
	{
		this.mode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Sets visible on every item; with a null or empty list only the redraw happens.
	 */
	public final void setAllChecked(boolean check)
	{
		if (check)
			AppLogger.info("AdapterMenuBackup", "set check: true");
		else
			AppLogger.info("AdapterMenuBackup", "set check: false");

		if (items != null && items.size() > 0)
		{
			for (int i = 0; i < items.size(); i++)
				items.get(i).visible = check;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int arg0)
	{
		return getItemAt(arg0);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	public BaseItem getItemAt(int position)
	{
		return items.get(position);
	}

	class ViewHolder
	{
		TextView nameView;
		TextView contentView;
		ImageView iconView;
		CheckBox checkBox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2)
	{
		ViewHolder viewHolder;
		if (convertView != null)
		{
			viewHolder = (ViewHolder) convertView.getTag();
		} else
		{
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_menu_backup, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.contentView = (TextView) convertView
					.findViewById(R.id.text_content);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.check_select);
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.icon_menu);
			convertView.setTag(viewHolder);
		}

		BaseItem item = getItemAt(position);
		viewHolder.nameView.setText(item.name);
		viewHolder.contentView.setText(item.primaryText);
		viewHolder.iconView.setImageResource(item.iconRes);
		if (mode == 0)
		{
			viewHolder.checkBox.setVisibility(View.VISIBLE);

			if (item.visible)
				AppLogger.info("AdapterMenuBackup", "item isChecked: true");
			else
				AppLogger.info("AdapterMenuBackup", "item isChecked: false");

			// Detach, set, reattach, so binding a recycled view neither fires an old listener nor
			// reports a change the user never made.
			viewHolder.checkBox.setOnCheckedChangeListener(null);
			viewHolder.checkBox.setChecked(item.visible);
			viewHolder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked)
						{
							// The item's flag is updated first, then the activity is told the
							// position and new state.
							items.get(position).visible = isChecked;
							// Any activity other than ActivityBackupSMS is cast to
							// ActivityBackupSMSAdd.
							if (activity instanceof ActivityBackupSMS)
								((ActivityBackupSMS) activity)
										.update_checked_item(position,
												isChecked);
							else
								((ActivityBackupSMSAdd) activity)
										.update_checked_item(position,
												isChecked);
						}
					});
		} else
		{
			viewHolder.checkBox.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
