/*
 * Shows a list of DetailItem rows, each with a name, an icon resource and up to two optional text
 * lines, and reuses recycled rows through a holder stored in the view tag.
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
import common.util.CommonUtils;
import com.dorvino.neptu.filemodel.DetailItem;

import java.util.ArrayList;

/**
 * The Class MenuItemAdapter.
 */
public  class MenuItemAdapter extends BaseAdapter {

    /** The items. */
    private ArrayList<DetailItem> items;

    /** The activity. */
    private Activity activity;

    public MenuItemAdapter(Activity activity, ArrayList<DetailItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    public DetailItem getMenuItem(int position) {
        return items.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        View view = null;
        MenuViewHolder viewHolder;
        // A recycled row carries its MenuViewHolder as tag, so the four view lookups happen only
        // when a row is first inflated.
        if (arg1 != null) {
            view = arg1;
            viewHolder = (MenuViewHolder) view.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.item_menu, null);
            viewHolder = new MenuViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.text_name);
            viewHolder.infoView = (TextView) view.findViewById(R.id.text_info);
            viewHolder.dateView = (TextView) view.findViewById(R.id.text_date);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.icon_menu);
            view.setTag(viewHolder);
        }

        DetailItem item = getMenuItem(arg0);

        viewHolder.titleView.setText(item.name);

        // Null or empty primary text hides the info line with GONE so it takes no space; otherwise
        // it is filled and made visible again, since a recycled row may have hidden it.
        if (CommonUtils.isNullOrEmpty(item.primaryText)) {
            viewHolder.infoView.setVisibility(View.GONE);
        } else {
            viewHolder.infoView.setText(item.primaryText);
            viewHolder.infoView.setVisibility(View.VISIBLE);
        }

        // The same rule applies to the secondary text on the date line.
        if (CommonUtils.isNullOrEmpty(item.secondaryText)) {
            viewHolder.dateView.setVisibility(View.GONE);
        } else {
            viewHolder.dateView.setText(item.secondaryText);
            viewHolder.dateView.setVisibility(View.VISIBLE);
        }

        // iconRes must be a valid drawable resource id; every row sets it, so no icon carries over
        // from a recycled row.
        viewHolder.iconView.setImageResource(item.iconRes);

        return view;
    }


    class MenuViewHolder {
        TextView titleView;
        TextView infoView;
        TextView dateView;
        ImageView iconView;

    }

}
