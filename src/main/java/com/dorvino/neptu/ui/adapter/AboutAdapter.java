/*
 * Shows AboutModel entries as rows of a name and a content text, one row per list element.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.model.AboutModel;

import java.util.ArrayList;

public class AboutAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored by reference, so getCount reflects later changes to it once
	 * notifyDataSetChanged is called.
	 */
	public ArrayList<AboutModel> models;
	private Activity activity;

	@Override
	public Object getItem(int position) {
		return getModel(position);
	}

	public AboutAdapter(Activity activity, ArrayList<AboutModel> baseModels) {
		this.models = baseModels;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return models.size();
	}

	public AboutModel getModel(int index) {
		return models.get(index);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already has a ViewHolder in its tag, so its child views are not looked up
		// again. A new row is inflated without a parent, and its holder is stored for reuse.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu_about, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.text_name);
			holder.contentView = (TextView) convertView.findViewById(R.id.text_content);
			convertView.setTag(holder);
		}
		AboutModel item = getModel(position);
		holder.nameView.setText(item.getName());
		holder.contentView.setText(item.getContent());
		return convertView;
	}

	class ViewHolder {

		TextView nameView;
		TextView contentView;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable if the list is reordered.
		return position;
	}

}
