/*
 * Shows a file's detail rows from two parallel lists, tags and values, read by the same position,
 * with the row count taken from values. The last row becomes an add-tag button when its tag equals
 * the add_tag string. Tapping it stores fileEntry in ActivityAddTag's static field and opens that
 * page through the host, which must be an ActivityBase. Two layouts share the list, so getView
 * checks the holder's isAddButton flag and re-inflates a recycled row of the wrong kind.
 * fitListHeight measures rows to give the ListView a fixed height.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.vault.ActivityAddTag;
import common.util.sortlist.AppLogger;

import java.util.List;

public class FileDetailAdapter2 extends BaseAdapter {
    private Activity activity;
    protected final List<String> values;
    /**
     * Must have at least as many entries as values, since getView reads tags at every position up
     * to getCount() - 1.
     */
    protected final List<String> tags;
    private Charger.FileEntry fileEntry;

    public FileDetailAdapter2(Charger.FileEntry fileEntry, Activity activity, final List<String> values, final List<String> tags) {
        this.values = values;
        this.tags = tags;
        this.activity = activity;
        this.fileEntry = fileEntry;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return getValue(position);
    }

    public String getValue(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class FileDetailViewHolder {
        TextView textTag;
        TextView textValue;
        Button addTagButton;
        boolean isAddButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileDetailViewHolder viewHolder;
        if (convertView != null) {
            viewHolder = (FileDetailViewHolder) convertView.getTag();
            // A recycled detail row at the last position becomes an add-tag button without
            // checking the tag text. The next check corrects that case.
            if (!viewHolder.isAddButton && position == getCount() - 1) {
                viewHolder = new FileDetailViewHolder();
                viewHolder.isAddButton = true;
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_detail_add_tag, null);
                viewHolder.addTagButton = (Button) convertView.findViewById(R.id.add_tag);
                viewHolder.addTagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.info("AdapterDetailInfo", "add tag button clicked");
                        // fileEntry is set before openPage, so ActivityAddTag can read it from its
                        // static field when it starts.
                        ActivityAddTag.fileEntry = fileEntry;
                        ((ActivityBase) activity).openPage(ActivityAddTag.class);
                    }
                });
                convertView.setTag(viewHolder);
            }
            // A recycled button is replaced by a detail row unless it sits at the last position
            // with the add_tag text. For example, a detail row reused at the last position with an
            // ordinary tag is turned into a button above and back into a detail row here, matching
            // what a fresh row would be.
            if (viewHolder.isAddButton && (position != getCount() - 1 || !tags.get(position).equals(activity.getString(R.string.add_tag)))) {
                viewHolder = new FileDetailViewHolder();
                viewHolder.isAddButton = false;
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_detail, null);
                viewHolder.textTag = (TextView) convertView.findViewById(R.id.item_tag);
                viewHolder.textValue = (TextView) convertView.findViewById(R.id.item_value);
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = new FileDetailViewHolder();
            // Fresh rows become a button only at the last position and only when that tag's text
            // equals the add_tag string.
            if (position == getCount() - 1 && tags.get(position).equals(activity.getString(R.string.add_tag))) {
                viewHolder.isAddButton = true;
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_detail_add_tag, null);
                viewHolder.addTagButton = (Button) convertView.findViewById(R.id.add_tag);
                viewHolder.addTagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogger.info("AdapterDetailInfo", "add tag button clicked");
                        ActivityAddTag.fileEntry = fileEntry;
                        ((ActivityBase) activity).openPage(ActivityAddTag.class);
                    }
                });
            } else {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_file_detail, null);
                viewHolder.textTag = (TextView) convertView.findViewById(R.id.item_tag);
                viewHolder.textValue = (TextView) convertView.findViewById(R.id.item_value);
                viewHolder.isAddButton = false;
            }
            convertView.setTag(viewHolder);
        }
        // Button rows have no text views, so only detail rows get tag and value text.
        if (!viewHolder.isAddButton) {
            viewHolder.textTag.setText(tags.get(position));
            viewHolder.textValue.setText(values.get(position));
        }
        return convertView;
    }
    
    // sets a fixed list height from the first ten measured items plus spacing
    public void fitListHeight(final ListView listView) {
    	int totalHeight = 0;
        final int count = getCount();
        int itemCount = 0;
        // Every row is built and measured, but only the first ten add to the height. The log line
        // reports the running total per row.
        for (int i = 0; i < count; i++) {
            final View listItem = getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs of size 0, so each row reports its natural
            // size.
            listItem.measure(0, 0);
            if (i < 10) {
            	totalHeight += listItem.getMeasuredHeight();
            	itemCount++;
            }
            AppLogger.info("AdapterDetailInfo", "list item height = " + totalHeight);
        }
        // Converts 10 dp of spacing to pixels, with 0.5 added before truncation. For example, at
        // density 2.0 the spacing is 20.5; four counted rows totalling 400 px give (int)(400 +
        // 20.5 * 3) = 461. An empty list gives itemCount - 1 = -1, so the height is negative, -20
        // at that density.
        float space = activity.getResources().getDisplayMetrics().density * 10.0f + 0.5f;
        int height = (int) (totalHeight + space * (itemCount - 1));
        final ViewGroup.LayoutParams params = listView.getLayoutParams();
        AppLogger.info("AdapterDetailInfo" , "list width = " + params.width);
        AppLogger.info("AdapterDetailInfo", "list height = " + height);
        // The params object is changed and passed back through setLayoutParams, which is what
        // makes the ListView apply the new height.
        params.height = height;
        listView.setLayoutParams(params);
    }

}
