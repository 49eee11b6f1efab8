/*
 * Builds a date-sectioned log list whose date title rows stay pinned while scrolling. addGroups
 * files incoming nodes under one holder node per date, keeping dates in first-seen order.
 * rebuildItems flattens those groups into NodeHolder rows and fills the section table. The
 * SectionIndexer methods answer from each row's start and end values. addItems performs all three
 * steps, whereas calling addGroups alone leaves the rows stale until rebuildItems runs. getView
 * inflates a fresh view for every call.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.filemodel.NodeHolder;
import com.dorvino.neptu.filemodel.TreeNode;
import common.util.CommonUtils;
import common.util.PinnedSectionListView;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;

public class VaultLogAdapter extends BaseAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter {


    private ArrayList<TreeNode> groups;
    private ArrayList<NodeHolder> items;
    private Activity activity;
    private NodeHolder[] sections;

    public VaultLogAdapter(Activity activity, ArrayList<TreeNode> groups) {

        // The adapter keeps its own group list; incoming nodes become children of per-date holder
        // nodes rather than groups themselves.
        this.groups = new ArrayList<TreeNode>();
        addGroups(groups);
        this.activity = activity;
        rebuildItems();
    }

    // Groups the given nodes by their date
    public final void addGroups(ArrayList<TreeNode> groupsIn) {

        // A null input is ignored, leaving existing groups untouched.
        if (groupsIn == null)
            return;

        int num = groupsIn.size();
        for (int i = 0; i < num; ++i) {
            TreeNode group = groupsIn.get(i);
            String date = group.date;
            // Dates are matched across calls too, so a later addItems can grow an earlier section
            // instead of adding a new one. Example: inputs dated A, B, A give groups [A:{n1,n3},
            // B:{n2}].
            TreeNode existingGroup = findGroup(groups, date);
            if (existingGroup != null) {
                existingGroup.children.add(group);
            } else {
                TreeNode t = new TreeNode();
                t.date = date;
                t.children = new ArrayList<TreeNode>();
                t.children.add(group);
                groups.add(t);
            }
        }
    }

    /**
     * Linear scan that returns the first node with an equal date, or null when none matches.
     */
    public final TreeNode findGroup(ArrayList<TreeNode> root, String date) {
        int length = root.size();

        for (int i = 0; i < length; ++i) {
            TreeNode n = root.get(i);
            if (date.equals(n.date))
                return n;
        }

        return null;
    }

    // Flattens the groups into title rows (type 1) followed by their content rows (type 0)
    private void rebuildItems() {

        items = new ArrayList<NodeHolder>();
        // k counts groups only and is advanced by the outer loop. A title's start is therefore its
        // section index, and its end is its flat row position. A content row stores its group's
        // section index in start and its index within the group in end.
        int k = 0;
        AppLogger.info("ContentValues", "items size = " + items.size() + "data size = " + groups.size());
        // Sized to the group count before the loop, so every section index k set below is in
        // range.
        allocateSections(groups.size());
        for (int i = 0; i < groups.size(); i++, k++) {
            NodeHolder titleItem = new NodeHolder(1, groups.get(i));
            titleItem.start = k;
            // Example: group A with two children and B with one give title A (0,0), content (0,0)
            // and (0,1), then title B (1,3) and content (1,0).
            titleItem.end = items.size();
            this.setSection(titleItem, titleItem.start);
            items.add(titleItem);
            if (groups.get(i).children != null && groups.get(i).children.size() > 0) {
                for (int j = 0; j < groups.get(i).children.size(); j++) {
                    NodeHolder contentItem = new NodeHolder(0, groups.get(i).children.get(j));
                    contentItem.start = k;
                    contentItem.end = j;
                    items.add(contentItem);
                }
            }
        }
    }

    public final void addItems(ArrayList<TreeNode> groups) {
        addGroups(groups);
        // The rows must be rebuilt after grouping and before notifying, or the list would draw the
        // old rows.
        rebuildItems();
        notifyDataSetChanged();
    }

    public int getItemViewType(int position) {
        // The level (1 for a title row, 0 for a content row) is the view type, so it must stay
        // within the two types reported by getViewTypeCount.
        return getHolder(position).level;
    }

    public Object getItem(int position) {
        return getHolder(position);
    }

    //implement interface
    public Object[] getSections() {
        return getNodeSections();
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public NodeHolder getHolder(int index) {
        return items.get(index);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        AppLogger.info("position", String.valueOf(position));
        // convertView is never reused; each row is inflated fresh, so views hidden for one item
        // cannot carry over to another.
        View childView = null;
        NodeHolder holder = getHolder(position);
        switch (holder.level) {
            case 1:
                childView = LayoutInflater.from(activity).inflate(R.layout.item_vault_log_title, null);
                ViewHolder titleHolder = new ViewHolder();
                titleHolder.dateText = (TextView) childView.findViewById(R.id.text_date);

                titleHolder.dateText.setText(holder.node.date);
                childView.setTag(titleHolder);
                break;
            case 0:
                childView = LayoutInflater.from(activity).inflate(R.layout.item_vault_log_content, null);
                ViewHolder contentHolder = new ViewHolder();
                contentHolder.nameText = (TextView) childView.findViewById(R.id.text_name);
                contentHolder.infoText = (TextView) childView.findViewById(R.id.text_info);
                contentHolder.timeText = (TextView) childView.findViewById(R.id.text_time);
                // Empty text fields are hidden rather than shown blank.
                if (CommonUtils.isNullOrEmpty(holder.node.name))
                    contentHolder.nameText.setVisibility(View.GONE);
                else
                    contentHolder.nameText.setText(holder.node.name);

                if (CommonUtils.isNullOrEmpty(holder.node.primaryText))
                    contentHolder.infoText.setVisibility(View.GONE);
                else
                    contentHolder.infoText.setText(holder.node.primaryText);

                if (CommonUtils.isNullOrEmpty(holder.node.label))
                    contentHolder.timeText.setVisibility(View.GONE);
                else
                    contentHolder.timeText.setText(holder.node.label);

                childView.setTag(contentHolder);
                break;
        }
        return childView;
    }


    protected void allocateSections(int numSections) {

        sections = new NodeHolder[numSections];
    }

    protected void setSection(NodeHolder holder, int sectionNumber) {

        sections[sectionNumber] = holder;
    }

    public NodeHolder[] getNodeSections() {
        return sections;
    }

    public int getPositionForSection(int sectionIndex) {

        // An index past the end is clamped to the last section. The result is the title's flat row
        // position, e.g. section 1 in the example above maps to row 3.
        if (sectionIndex >= sections.length) {
            sectionIndex = sections.length - 1;
        }
        return sections[sectionIndex].end;
    }

    public int getSectionForPosition(int viewPosition) {
        // A position past the end is clamped to the last row. Title and content rows alike return
        // their group index in start, e.g. row 4 above maps to section 1.
        if (viewPosition >= getCount()) {
            viewPosition = getCount() - 1;
        }
        NodeHolder nodeHolder = getHolder(viewPosition);
        return nodeHolder.start;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only date title rows (level 1) are pinned.
        return viewType == 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    class ViewHolder {

        TextView nameText;
        TextView infoText;
        TextView dateText;
        TextView timeText;

    }

}
