/*
 * Builds category summary rows showing name, item count with a unit, an optional date and an icon.
 * setCounts must supply a count per category, indexed like the categories list, before the list
 * first asks for getCount. Each getCount call rebuilds positionMap so that categories with a
 * positive count come first and zero-count ones follow, each group in original order. getView then
 * turns a row position into a category index through that map and uses the index for the category,
 * count, unit string and icon alike.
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
import common.util.CommonUtils;

import java.util.HashMap;
import java.util.List;

public class CategoryListAdapter extends BaseAdapter {

    protected final List<SyncCategory> categories;

    private Activity activity;

    /**
     * Maps row position to index in categories and counts. It is rewritten on every getCount call,
     * and entries from a longer earlier list are left in place but never reached.
     */
    private HashMap<Integer, Integer> positionMap = new HashMap<Integer, Integer>();

    private List<Integer> counts;

    public CategoryListAdapter(Activity context, List<SyncCategory> newCategories) {

        categories = newCategories;
        this.activity = context;
    }

    /**
     * Must be called before getCount or updateCount, since both read counts and it is null until
     * set.
     */
    public void setCounts(List<Integer> counts) {

        this.counts = counts;
    }

    /**
     * Only the stored value changes; the row order reflects it the next time getCount runs.
     */
    public void updateCount(int index, int count) {

        counts.set(index, count);
    }

    // Lists categories with a positive count first, then the empty ones
    @Override
    public int getCount() {

        int num = 0;
        // Example: counts [0,5,0,2] maps rows 0→1 and 1→3 in this pass, then rows 2→0 and 3→2 in
        // the next pass, and getCount returns 4. A negative count passes neither test and gets no
        // row.
        for (int i = 0; i < counts.size(); i++) {
            if (counts.get(i) > 0) {
                num++;
                positionMap.put((num - 1), i);
            }
        }
        for (int i = 0; i < counts.size(); i++) {
            if (counts.get(i) == 0) {
                num++;
                positionMap.put(num - 1, i);
            }
        }
        return num;
    }

    @Override
    public Object getItem(int position) {
        // Indexes categories by the raw position. The category actually drawn at a row is
        // categories.get(getPositionMap().get(position)).
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public HashMap<Integer, Integer> getPositionMap() {
        return positionMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_menu, null);
            holder = new ViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.infoText = (TextView) convertView.findViewById(R.id.text_info);
            holder.dateText = (TextView) convertView.findViewById(R.id.text_date);
            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_menu);
            convertView.setTag(holder);
        }

        // Requires getCount to have run for the current counts; otherwise the map may lack this
        // position.
        SyncCategory category = categories.get(positionMap.get(position));

        if (category.getCategory() != CategoryCode.FILE)
            holder.nameText.setText(category.getName());
        else holder.nameText.setText(R.string.others);

        // Count and unit share the mapped index, e.g. 12 followed by the unit string for that
        // category, so ResourceIds.categoryUnits must be ordered like categories.
        String info = String.valueOf(counts.get(positionMap.get(position)))
                + activity.getString(ResourceIds.categoryUnits[positionMap.get(position)]);
        holder.infoText.setText(info);
        // The date view is hidden for a null or empty date and shown again otherwise, which resets
        // recycled rows either way.
        if (CommonUtils.isNullOrEmpty(category.date))
            holder.dateText.setVisibility(View.GONE);
        else {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(category.date);
        }
        // The icon also comes from the mapped index, so ResourceIds.categoryIcons must follow the
        // categories order.
        holder.iconView.setImageResource(ResourceIds.categoryIcons[positionMap.get(position)]);

        return convertView;
    }

    class ViewHolder {

        TextView nameText;
        TextView infoText;
        TextView dateText;
        ImageView iconView;

    }


}
