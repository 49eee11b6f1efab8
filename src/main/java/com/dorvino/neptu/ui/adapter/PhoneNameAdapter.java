/*
 * Lists TransferStats entries as rows with a status label and a phone icon on a rounded
 * background. The icon is chosen from fileCount and bytesTotal, and status is the only text shown.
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
import com.dorvino.neptu.filemodel.TransferStats;

import java.util.List;

public class PhoneNameAdapter extends BaseAdapter {

    /**
     * Context used to inflate rows; it must be non-null by the time getView runs.
     */
    private Activity activity;

    class PhoneViewHolder {
        ImageView iconView;
        TextView nameView;
    }

    /**
     * The constructor stores the caller's list without copying it, so changes the caller makes
     * show on the next redraw.
     */
    protected final List<TransferStats> items;


    public PhoneNameAdapter(Activity activity, List<TransferStats> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhoneViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (PhoneViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_phone_name, null);
            viewHolder = new PhoneViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            convertView.setTag(viewHolder);
        }

        // Zero files with zero bytes picks the iPhone icon, and so does fileCount 2. Every other
        // case picks the Android icon, including 1. For example, fileCount 0 with bytesTotal 500
        // fails the first check and matches neither 1 nor 2, so it gets the Android icon.
        if (items.get(position).fileCount == 0 && items.get(position).bytesTotal == 0) {
            viewHolder.iconView.setImageResource(R.mipmap.iphone_phone);
        } else {
            if (items.get(position).fileCount == 1) {  //Android
                viewHolder.iconView.setImageResource(R.mipmap.an_phone);
            } else {
                if (items.get(position).fileCount == 2) {  //iOS
                    viewHolder.iconView.setImageResource(R.mipmap.iphone_phone);
                } else {
                    viewHolder.iconView.setImageResource(R.mipmap.an_phone);
                }
            }
        }

        viewHolder.nameView.setText(items.get(position).status);
        // Set on every bind, so fresh and recycled rows both get the rounded background.
        convertView.setBackgroundResource(R.drawable.list_corner_shape);
        return convertView;
    }
}
