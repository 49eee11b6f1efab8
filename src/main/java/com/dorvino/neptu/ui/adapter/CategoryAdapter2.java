/*
 * Lists the sync categories that have anything to show, one row each with a name, a count, a check
 * box and an icon. getCount rebuilds the map from row position to index in categories, and
 * getItem, getView and setItemChecked read that map, so getCount must run first, as a ListView
 * does after each data change. Ticking a row selects the category, passes it to CategoryHandler
 * and asks the host to update its totals, so the activity passed in must be an
 * ActivityVaultRestore.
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
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.vault.ActivityVaultRestore;
import common.util.sortlist.AppLogger;

import java.util.HashMap;
import java.util.List;

public class CategoryAdapter2 extends BaseAdapter {


    protected final List<SyncCategory> categories;
    private Activity activity;
    /**
     * Row position to index in categories; getCount only adds or overwrites keys here, it never
     * removes them.
     */
    private HashMap<Integer, Integer> categoryIndexes = new HashMap<Integer, Integer>();
    public CategoryAdapter2(Activity activity, List<SyncCategory> categories) {

        this.categories = categories;
        this.activity = activity;
    }

    public final void setAllChecked(boolean select) {

        // The selection decides which count getCount tests, so the set of visible rows can change
        // and the notify rebuilds it.
        if (categories != null && categories.size() > 0) {
            for (int i = 0; i < categories.size(); i++) {
                categories.get(i).setSelected(select);
            }
        }
        notifyDataSetChanged();

    }

    public void setItemChecked(int position, boolean selected){

        // position is a row, turned into a category index through the map from the last getCount.
        if (position < categoryIndexes.size()) {
            SyncCategory category = categories.get(categoryIndexes.get(position));

            // This changes only the category; the row shows it when the list next redraws.
            category.setSelected(selected);
        }
    }

    // Counts only categories that have items, mapping list positions to category indexes
    @Override
    public int getCount() {

        int num = 0;
        for (int i = 0; i < categories.size(); i++)
        {
            SyncCategory category = categories.get(i);
            // A selected category is shown by its selected count, any other by its full count.
            // With counts 3, 0, 7 and none selected, two rows appear and the map is {0→0, 1→2}.
            if ((category.isSelected() ? category.getSelectedCount() : category.getCount()) > 0)
            {
                num++;
                categoryIndexes.put(num - 1, i);
            }
        }
        AppLogger.debug("AdapterVaultRestore", "count:" + num);
        return num;
    }

    public HashMap<Integer, Integer> getPositionMap(){

        return categoryIndexes;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(categoryIndexes.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_vault_restore, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.infoText = (TextView) convertView.findViewById(R.id.text_info);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            convertView.setTag(holder);
        }
        final SyncCategory category = categories.get(categoryIndexes.get(position));
        AppLogger.debug("AdapterVaultRestore", "category:" + category + "actual position:" + position + "position in list:" + String.valueOf(categoryIndexes.get(position)));

        // The FILE category is always labelled with the "others" string instead of its own name.
        if (category.getCategory() == CategoryCode.FILE)
            holder.nameText.setText(R.string.others);
        else
            holder.nameText.setText(category.getName());

        holder.infoText.setText(String.valueOf(category.isSelected() ? category.getSelectedCount() : category.getCount()));

        holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_select);
        // The listener is cleared first, so setChecked on a recycled view does not fire the
        // previous row's listener against another category.
        holder.checkBox.setOnCheckedChangeListener(null);
        AppLogger.debug("AdapterVaultRestore", "check box:" + category.isSelected() + "category code:" + category.getCategory());
        holder.checkBox.setChecked(category.isSelected());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                category.setSelected(isChecked);
                AppLogger.debug("AdapterVaultRestore", "check box clicked");
                CategoryHandler.setCategoryChecked(category,isChecked);
                ((ActivityVaultRestore) activity).updateSelectedCategoryCountAndSize();
            }
        });

        // The icon table is indexed by the category's place in the full list, not by its row.
        holder.iconView.setImageResource(ResourceIds.categoryIcons[categoryIndexes.get(position)]);

        return convertView;
    }

    class ViewHolder {

        TextView nameText;
        TextView infoText;
        CheckBox checkBox;
        ImageView iconView;

    }
}
