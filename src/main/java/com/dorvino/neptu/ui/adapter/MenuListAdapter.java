/*
 * Shows DetailItem entries as menu rows, each with a name, an icon and optional info and date
 * lines. getView recycles rows through a MenuViewHolder kept in each view's tag and binds the item
 * at the given position on every call.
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
import com.dorvino.neptu.filemodel.DetailItem;

import common.util.CommonUtils;

import java.util.ArrayList;

public class MenuListAdapter extends BaseAdapter{

    private ArrayList<DetailItem> items;
    private Activity activity;

    public MenuListAdapter(Activity activity, ArrayList<DetailItem> items) {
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
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MenuViewHolder viewHolder = null;

        // A non-null convertView comes from this adapter's own inflation, so its tag holds a
        // MenuViewHolder with the child views already found.
        if (convertView != null) {
            viewHolder = (MenuViewHolder)convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu,null);
            viewHolder = new MenuViewHolder();

            viewHolder.nameText = (TextView)convertView.findViewById(R.id.text_name);
            viewHolder.infoText = (TextView)convertView.findViewById(R.id.text_info);
            viewHolder.dateText = (TextView)convertView.findViewById(R.id.text_date);

            viewHolder.iconImage = (ImageView)convertView.findViewById(R.id.icon_menu);

            convertView.setTag(viewHolder);
        }

        DetailItem item = getMenuItem(position);
        viewHolder.nameText.setText(item.name);
        // Visibility is set in both branches because a recycled row may still have the line hidden
        // from an earlier item. Null or empty text hides the line instead of leaving a blank gap.
        if(CommonUtils.isNullOrEmpty(item.primaryText)) {
            viewHolder.infoText.setVisibility(View.GONE);
        } else {
            viewHolder.infoText.setText(item.primaryText);
            viewHolder.infoText.setVisibility(View.VISIBLE);
        }

        // Same rule for secondaryText, which is shown in the date view.
        if(CommonUtils.isNullOrEmpty(item.secondaryText)) {
            viewHolder.dateText.setVisibility(View.GONE);
        } else {
            viewHolder.dateText.setText(item.secondaryText);
            viewHolder.dateText.setVisibility(View.VISIBLE);
        }

        viewHolder.iconImage.setImageResource(item.iconRes);

        return convertView;
    }

    /**
     * Child view references looked up once per inflated row.
     */
    class MenuViewHolder{
        TextView nameText;
        TextView infoText;
        TextView dateText;
        ImageView iconImage;
    }

}
