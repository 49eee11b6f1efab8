/*
 * Lists UrlItem entries as two kinds of row. An item with an empty url becomes a contact row with
 * name and icon, plus, in mode 0, a checkbox showing its visible flag. An item with a url becomes
 * a header row showing that url text. setAllChecked sets visible on every item and redraws, and
 * setMode switches checkbox display.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.UrlItem;
import common.util.CommonUtils;

import java.util.ArrayList;

public class ContactBackupMenuAdapter extends BaseAdapter
{

	/**
	 * 0 shows the checkbox with the stored state; any other value removes it with GONE.
	 */
	int mode;
	public ArrayList<UrlItem> items;
	private Activity activity;

	public ContactBackupMenuAdapter(int mode, Activity activity,
			ArrayList<UrlItem> items)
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

	public UrlItem getItemAt(int position)
	{
		return items.get(position);
	}

	class ViewHolder
	{
		TextView nameView;
		TextView codeView;
		ImageView iconView;
		CheckBox checkBox;
		TextView dateView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2)
	{
		ViewHolder viewHolder = null;

		final UrlItem item = getItemAt(position);

		try
		{

			// convertView is replaced on every call by a freshly inflated layout chosen by whether
			// url is empty, so a recycled view of the other row kind is never rebound.
			if (CommonUtils.isNullOrEmpty(item.url))
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.item_contact, null);
			else
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.item_vault_log_title, null);

			if (CommonUtils.isNullOrEmpty(item.url))
			{

				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.text_name);
				viewHolder.codeView = (TextView) convertView
						.findViewById(R.id.text_code);
				viewHolder.checkBox = (CheckBox) convertView
						.findViewById(R.id.check_select);
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.icon_menu);
				convertView.setTag(viewHolder);

				viewHolder.nameView.setText(item.name);
				viewHolder.iconView.setImageResource(item.iconRes);
				if (mode == 0)
				{
					// The checkbox has no listener here, so it only displays item.visible. In this
					// adapter the flag changes only through setAllChecked.
					viewHolder.checkBox.setChecked(item.visible);
				} else
				{
					viewHolder.checkBox.setVisibility(View.GONE);
				}

			} else
			{
				// entries carrying a url are shown as date headers
				viewHolder = new ViewHolder();
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.text_date);
				viewHolder.dateView.setText((item.url));
				convertView.setTag(viewHolder);
			}
		} catch (Exception e)
		{
			// Any failure while inflating or binding is logged, and the row returned is whatever
			// convertView holds at that point.
			CommonUtils.logDebug("AdapterMenuBackupContact Exception = " + e.toString());
		}
		return convertView;
	}
}
