/*
 * Shows NamedItem entries as grid cells with a name and an icon resource, one cell per list
 * element.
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

public class RestoreGridAdapter extends BaseAdapter {
	/**
	 * Held by reference, so edits the caller makes to this list appear after a data-set change
	 * notification.
	 */
	public ArrayList<NamedItem> items;
	private Activity activity;

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	public RestoreGridAdapter(Activity activity, ArrayList<NamedItem> baseModels) {
		this.items = baseModels;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public NamedItem getEntry(int index) {
		return items.get(index);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused, but both child views are looked up again on every call
		// and a new holder is stored in the tag. The tag is never read back here.
		final NamedItem model = getEntry(position);
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_reset_warning_grid, null);
		}
		holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
		holder.iconView = (ImageView) convertView.findViewById(R.id.image_icon);
		convertView.setTag(holder);

		holder.nameView.setText(model.name);
		holder.iconView.setImageResource(model.iconRes);
		return convertView;
	}

	class ViewHolder {

		TextView nameView;
		ImageView iconView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
