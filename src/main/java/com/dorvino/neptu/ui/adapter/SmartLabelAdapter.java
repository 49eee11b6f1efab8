/*
 * Lists SortableEntry labels with their name and their type number, in one of two modes. In mode 1
 * the checkbox is hidden, and each hidden-flagged entry is reported to the host as not selected.
 * In any other mode each row shows a checkbox bound to the entry's hidden flag, and every toggle
 * is reported to the host. The host Activity is cast to ActivityVaultSmartLabel in both modes, so
 * the adapter can only be used there. setMode and setLabels change what getView renders and
 * trigger a redraw.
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
import com.dorvino.neptu.filemodel.SortableEntry;
import com.dorvino.neptu.ui.vault.ActivityVaultSmartLabel;

import common.util.sortlist.AppLogger;

import java.util.List;

public class SmartLabelAdapter extends BaseAdapter {
	private List<SortableEntry> labels;
	private Activity activity;
	/**
	 * Only 1 is treated as display mode; 0 and any other value show the checkbox.
	 */
	private int mode;// 0：选择     1：展示

	@Override
	public Object getItem(int position) {
		return getLabel(position);
	}

	public SmartLabelAdapter(Activity activity, List<SortableEntry> list,
	        int mode) {
		this.activity = activity;
		this.labels = list;
		this.mode = mode;
		AppLogger.info("AdapterSmartLabel", "list size = " + list);
	}

	public void setMode(int mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	/**
	 * Clears and refills the list given to the constructor, so a caller holding that list sees the
	 * change. If listLabels is that same list, clear empties it first and the adapter ends up
	 * empty.
	 */
	public void setLabels(List<SortableEntry> listLabels) {
		labels.clear();
		labels.addAll(listLabels);
		AppLogger.info("AdapterSmartLabel", "new list size = "
		        + listLabels.size() + ",list size = " + labels.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	public SortableEntry getLabel(int index) {
		return labels.get(index);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(
			        R.layout.item_smart_label, null);
			holder = new ViewHolder();
			holder.labelName = (TextView) convertView
			        .findViewById(R.id.label_name);
			holder.labelCount = (TextView) convertView
			        .findViewById(R.id.label_count);
			holder.checkBox = (CheckBox) convertView
			        .findViewById(R.id.check_select);
			convertView.setTag(holder);
		}

		if (mode == 1) {
			// This runs on every render of a hidden entry, so setSelectedItem(position, false) can
			// be called many times as rows scroll back into view.
			if (labels.get(position).hidden) {
				((ActivityVaultSmartLabel) activity).setSelectedItem(position,
				        false);
			}
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked, so binding a recycled row does not
			// report a change for the position it showed before.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(labels.get(position).hidden);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					((ActivityVaultSmartLabel) activity).setSelectedItem(
					        position, isChecked);
				}
			});
		}
		holder.labelName.setText(labels.get(position).name);
		// The count column shows the entry's type field as text.
		holder.labelCount.setText(String.valueOf(labels.get(position).type));

		return convertView;
	}

	class ViewHolder {
		TextView labelName;
		TextView labelCount;
		CheckBox checkBox;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
