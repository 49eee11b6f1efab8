/*
 * Turns a list of ItemState entries into chat rows. Entries with expanded false become time
 * labels; entries with expanded true become message bubbles, on the left layout when enabled is
 * true and the right one otherwise. getView inflates a fresh row on every call and never reads
 * convertView, since the three layouts differ. mode sets the text colour and whether a selection
 * checkbox appears, and visible holds each message's checked state. replaceItems, setMode and
 * setAllChecked each change state and then call notifyDataSetChanged.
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
import com.dorvino.neptu.filemodel.ItemState;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter {

    private Activity activity;
    public ArrayList<ItemState> items;
    public int mode;


    public ChatMessageAdapter(int mode, Activity activity, ArrayList<ItemState> items) {
        this.mode = mode;
        this.items = items;
        this.activity = activity;
    }
    
    /**
     * Copies into the existing list instead of swapping the reference, so the list returned by
     * getItems sees the new contents. Passing the adapter's own list as newItems clears it first,
     * leaving it empty.
     */
    public final void replaceItems(ArrayList<ItemState> newItems) {
    	items.clear();
    	for (int i = 0; i < newItems.size(); i++) {
    		items.add(newItems.get(i));
    	}
    	notifyDataSetChanged();
    }

    public final ArrayList<ItemState> getItems() {
        return this.items;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }
    
    /**
     * Sets the checked flag on every entry, time labels included. A null or empty list skips the
     * loop but still redraws.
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

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    public ItemState getMessage(int position) {
        return items.get(position);
    }

    /** A time label takes no tap: only message rows stand for a message. */
    @Override
    public boolean isEnabled(int position) {
        return getMessage(position).expanded;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ChatMessageViewHolder {
        TextView textContent;
        TextView textDate;
        CheckBox checkSelect;
        ImageView iconMenu;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ItemState itemState = getMessage(position);
        // A time label gets only its date text; it never has a checkbox or menu icon.
        if (!itemState.expanded) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_time, null);
            ChatMessageViewHolder viewHolder = new ChatMessageViewHolder();
            viewHolder.textDate = (TextView) convertView.findViewById(R.id.text_date);
            convertView.setTag(viewHolder);
            viewHolder.textDate.setText(itemState.label);
        } else {
            if (itemState.enabled) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_left, null);
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_right, null);
            }
            ChatMessageViewHolder viewHolder = new ChatMessageViewHolder();
            viewHolder.textContent = (TextView) convertView.findViewById(R.id.text_content);
            viewHolder.checkSelect = (CheckBox) convertView.findViewById(R.id.check_select);
            viewHolder.iconMenu = (ImageView) convertView.findViewById(R.id.icon_menu);

            convertView.setTag(viewHolder);
            viewHolder.textContent.setText(itemState.label);
            // Modes 0 and 2 show the checkbox; mode 0 uses the backup text colour and mode 2 the
            // vault colour. Any other mode uses the vault colour and hides the checkbox with
            // INVISIBLE, so the bubble keeps its layout space.
            if ((mode == 0 || mode == 2)) {
            	if (mode == 0) {
            		viewHolder.textContent.setTextColor(activity.getResources().getColor(R.color.backup_home_text_color));
            	} else {
            		viewHolder.textContent.setTextColor(activity.getResources().getColor(R.color.vault_home_text_color));
            	}
                
                // The row is newly inflated, so only a true state needs applying. setChecked runs
                // before the listener is attached, so it does not write back.
                if (itemState.visible) {
                    viewHolder.checkSelect.setChecked(true);
                }
                viewHolder.checkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Toggling only updates the entry's visible flag; no activity is notified,
                        // and the list is not redrawn.
                        items.get(position).visible = isChecked;
                    }
                });
            } else {
            	viewHolder.textContent.setTextColor(activity.getResources().getColor(R.color.vault_home_text_color));
                viewHolder.checkSelect.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

}
