/*
 * Shows a two-column list built from the parallel string lists tags and values, one row per
 * position, and can size a ListView to match its rows. getView reuses rows through a holder stored
 * in each view's tag. fitListHeight measures rows produced by this same getView and writes the
 * resulting height into the ListView's layout params.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import common.util.sortlist.AppLogger;

import java.util.List;

public class FileDetailAdapter extends BaseAdapter {

    /**
     * Parallel lists: getCount follows tags, so values must hold at least as many entries.
     */
    protected final List<String> tags;
    protected final List<String> values;
    private Activity activity;
    private Charger.FileEntry fileEntry;

    public FileDetailAdapter(Charger.FileEntry fileEntry, Activity activity, List<String> tags, List<String> values) {
        this.tags = tags;
        this.values = values;
        this.activity = activity;
        this.fileEntry = fileEntry;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    public String getTagAt(int position) {
        return tags.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getTagAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileDetailViewHolder viewHolder = null;
        if (convertView != null) {
            // A recycled row already carries a FileDetailViewHolder with both text views found.
            viewHolder = (FileDetailViewHolder) convertView.getTag();
        } else {
            viewHolder = new FileDetailViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_detail, null);

            viewHolder.tagText = (TextView) convertView.findViewById(R.id.item_tag);
            viewHolder.valueText = (TextView) convertView.findViewById(R.id.item_value);

            convertView.setTag(viewHolder);
        }

        viewHolder.tagText.setText(values.get(position));
        viewHolder.valueText.setText(tags.get(position));
        return convertView;
    }

    /**
     * Sums the heights of at most the first ten rows and adds a 10 dp gap between each counted
     * pair, so a longer list is capped at ten rows' height. With density 2 the gap is 20.5 px, and
     * three rows of 40 px give 120 + 20.5 * 2 = 161 px.
     */
    public void fitListHeight(ListView listView) {
        FileDetailAdapter adapter = this;
        int totalHeight = 0; // 前10项的总高度
        int size = adapter.getCount();
        int showHeightCount = 0; // 计入高度的条数
        for (int i = 0; i < size; i++) {
            // 计算每一个item的高度的，所以必须加measure
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
            // whatever the list width.
            listItem.measure(0, 0);
            // Rows past the tenth are still inflated and measured but not counted.
            if (i < 10) {
                totalHeight += listItem.getMeasuredHeight();
                showHeightCount++;
            }

            AppLogger.info("AdapterDetailInfo", "list item height = " + totalHeight);
        }

        // 10 dp converted to pixels, with 0.5 added before the later truncation to int.
        float divideHeight = activity.getResources().getDisplayMetrics().density * 10 + 0.5f;

        int height = (int) (totalHeight + (divideHeight * (showHeightCount - 1)));
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        AppLogger.info("AdapterDetailInfo", "list width = " + params.width);
        AppLogger.info("AdapterDetailInfo", "list height = " + height);
        params.height = height;
        listView.setLayoutParams(params);
    }

    class FileDetailViewHolder {
        TextView tagText;
        TextView valueText;
    }

}
