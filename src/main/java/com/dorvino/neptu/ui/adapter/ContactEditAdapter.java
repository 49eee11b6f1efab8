/*
 * Shows a list of Setting entries for editing. Each row shows the key as a label, the value in an
 * EditText whose edits are written straight into that Setting, and a delete button that removes
 * the entry. Rows are reused through a view holder in the row's tag. The delete button's tag and
 * the text watcher are rebound on every getView, so a reused row always acts on the position it
 * currently shows.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.Setting;

import java.util.ArrayList;

public class ContactEditAdapter extends BaseAdapter {
	private Activity activity;
	public ArrayList<Setting> items;

	public ContactEditAdapter(Activity activity, ArrayList<Setting> items) {
		this.items = items;
		this.activity = activity;
	}

	/**
	 * Appends the entry and redraws, so the new row appears at the end.
	 */
	public final void addItem(Setting newItem) {
		items.add(newItem);
		notifyDataSetChanged();
	}

	/**
	 * Removing shifts every later entry down one index. The redraw rebinds the delete tags to
	 * match.
	 */
	public final void removeItem(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	public Setting getContact(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ContactEditViewHolder {
		TextView textName;
		EditText editValue;
		ImageButton buttonDelete;
		TextWatcher textWatcher;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContactEditViewHolder viewHolder;
		if (convertView != null) {
			viewHolder = (ContactEditViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_contact_edit, null);
			viewHolder = new ContactEditViewHolder();
			viewHolder.textName = (TextView) convertView
					.findViewById(R.id.text_name);
			viewHolder.editValue = (EditText) convertView
					.findViewById(R.id.text_value);
			viewHolder.buttonDelete = (ImageButton) convertView
					.findViewById(R.id.button_delete);
			// The click listener is attached once per inflated row. It reads the position from the
			// button's tag at click time, so it follows whatever position the row was last bound
			// to.
			viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeItem((Integer) v.getTag());
				}
			});

			convertView.setTag(viewHolder);
		}
		final Setting contactItem = getContact(position);
		viewHolder.textName.setText(contactItem.key);
		// Refreshed on each bind, so a recycled row's delete button removes its current entry.
		viewHolder.buttonDelete.setTag(position);
		// Strips every hyphen from the stored value itself, not only from the shown text. For
		// example, "555-123-4567" becomes "5551234567". The value must not be null.
		contactItem.value = contactItem.value.replace("-", "");
		// The previous watcher is removed before setText. Otherwise setText would fire it and
		// overwrite the prior position's Setting with this row's text, and watchers would pile up
		// on the EditText.
		if (viewHolder.textWatcher != null) {
			viewHolder.editValue.removeTextChangedListener(viewHolder.textWatcher);
		}
		viewHolder.editValue.setText(contactItem.value);
		// A new watcher per bind captures this contactItem, so typing updates only the entry the
		// row currently shows.
		viewHolder.textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				contactItem.value = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {		
			}
		};
		viewHolder.editValue.addTextChangedListener(viewHolder.textWatcher);

		return convertView;
	}

}
