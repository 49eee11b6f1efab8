/*
 * Builds one menu row per sync category, showing its name and an icon. The FILE category is shown
 * instead with the phone-storage label and a folder icon. Every other category gets the icon that
 * categoryIconIndex picks from ResourceIds.categoryIcons using its code. getCount reports one
 * fewer than the list size, so the last category in the list never gets a row. Rows are recycled
 * through a ViewHolder kept in each view's tag.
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
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.SyncCategory;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {


    List<SyncCategory> categories;
    private Activity activity;
    public CategoryAdapter(Activity activity, List<SyncCategory> categories) {

        this.categories = categories;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // One less than the list size, so positions run 0 to size-2 and the final list entry is
        // left out of the menu.
        return categories.size() - 1;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            // A recycled view already carries the holder stored at creation, so no findViewById
            // lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu_common, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            convertView.setTag(holder);
        }
        SyncCategory category = (SyncCategory) getItem(position);
        // FILE rows ignore the category's own name and icon and use fixed resources instead.
        if (category.getCategory() != CategoryCode.FILE) {

            holder.nameText.setText(category.getName());
            // The icon is found through the category code, not the row position, so it stays
            // correct even though one list entry is skipped.
            holder.iconView.setImageResource(ResourceIds.categoryIcons[categoryIconIndex(category.getCategory().getCode())]);
        }
        else {
            holder.nameText.setText(R.string.phone_storage);
            holder.iconView.setImageResource(R.mipmap.folder_add);
        }
        return convertView;
    }

    // Maps a category code to its index in the category icon table
    private int categoryIconIndex(int categoryCode) {

        // The first branch catches every code below VIDEO's code, shifting it down by one. AUDIO
        // drops by two, VIDEO keeps its own code, FILE drops by five and DOCUMENT by eight. Any
        // other code falls back to index 0. The result indexes ResourceIds.categoryIcons, so that
        // table's order must follow these offsets.
        if (categoryCode < CategoryCode.VIDEO.getCode())
            return categoryCode - 1;
        else if (categoryCode == CategoryCode.AUDIO.getCode())
            return categoryCode - 2;
        else if (categoryCode == CategoryCode.VIDEO.getCode())
            return categoryCode;
        else if (categoryCode == CategoryCode.FILE.getCode())
            return categoryCode - 5;
        else if (categoryCode == CategoryCode.DOCUMENT.getCode())
            return categoryCode - 8;
        else return 0;

    }

    /**
     * Caches the row's name and icon views so getView can rebind a recycled row without looking
     * them up again.
     */
    class ViewHolder {

        TextView nameText;
        ImageView iconView;

    }
}
