/*
 * Shows a list of NamedItem rows, each with its name and icon resource, reusing inflated row views
 * through a ViewHolder stored as the view tag.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.NamedItem;

import java.util.ArrayList;

public class CommonMenuAdapter extends BaseAdapter
{

	private ArrayList<NamedItem> items;
	private Activity activity;

	/**
	 * Keeps a reference to the caller's list, so changes made to it appear after
	 * notifyDataSetChanged.
	 */
	public CommonMenuAdapter(Activity activity, ArrayList<NamedItem> items)
	{
		this.items = items;
		this.activity = activity;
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

	/**
	 * Typed access used by getView; a position outside the list throws from ArrayList.get.
	 */
	public NamedItem getItemAt(int position)
	{
		return items.get(position);
	}

	class ViewHolder
	{
		TextView nameView;
		ImageView iconView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2)
	{
		ViewHolder viewHolder;
		// A recycled view already carries its ViewHolder tag, so findViewById runs only when a row
		// is first inflated.
		if (convertView != null)
		{
			viewHolder = (ViewHolder) convertView.getTag();
		} else
		{
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu_common, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.icon_menu);
			convertView.setTag(viewHolder);
		}

		NamedItem item = getItemAt(position);
		viewHolder.nameView.setText(item.name);
		viewHolder.iconView.setImageResource(item.iconRes);
		return convertView;
	}
}
