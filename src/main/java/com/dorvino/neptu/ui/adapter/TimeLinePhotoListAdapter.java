/*
 * Drives a pinned-section list of the photo timeline, where each row is either a date title or a
 * grid of CloudItems drawn by its own TimeLinePhotoGridAdapter. The row count, row types and row
 * contents all come from the TimeLinePhotoService singleton. getView first runs computeLayout,
 * which leaves the column count and span in fields that bindItem then reads. It rebinds a recycled
 * row only when the row's stored group position or select mode no longer fits. All grid adapters
 * share one thumbnail view map, and each takes its key range from a static running offset. Item
 * clicks either toggle selection or open the photo browser, depending on the edit mode.
 */
package com.dorvino.neptu.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.service.TimeLinePhotoService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.vault.ActivityVaultTimeLinePhoto;
import com.dorvino.neptu.ui.vault.ActivityVaultTimeLinePhotoBrowser;

import common.util.MyGridView;
import common.util.PinnedSectionListView;
import common.util.sortlist.AppLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeLinePhotoListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Static, so shared by every instance; each grid binding takes the current value as its key
     * offset and advances it by the group's size.
     */
    private static int itemOffset = 0;
    private TimeLinePhotoService timeLineService;
    private Activity activity;
    /**
     * Written by computeLayout and read by bindItem within the same getView call; 0 for title
     * rows.
     */
    private int columnCount;
    /**
     * Only copied into the holder.
     */
    private int itemSpan;
    /**
     * 1 lets a click open the browser and a long click start editing; 2 lets a click toggle
     * selection. It is also handed to each grid as its select mode, where 2 shows checkboxes.
     */
    private int editMode;
    /**
     * When false, a recycled row whose select mode matches is returned as it is, even if it last
     * showed another group.
     */
    private boolean recycleEnabled = true;
    /**
     * Shared by every grid adapter and cleared by setEditMode.
     */
    private HashMap<Integer, View> thumbViews;
    /**
     * One select mode per row, sized from the group count at construction and set to 2; getView
     * compares it with the mode stored in the row's holder.
     */
    private int[] groupSelectModes;
    private Map<Integer, TimeLinePhotoGridAdapter> groupAdapters = new HashMap<>();
    /**
     * -1 makes the browser's onePhone flag false; any other value makes it true.
     */
    private int singlePosition;

    public TimeLinePhotoListAdapter(Activity activity, int singlePosition) {
        this.activity = activity;
        this.singlePosition = singlePosition;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        timeLineService = TimeLinePhotoService.getTimeLinePhotoServiceInstance();
        thumbViews = new HashMap<>();
        groupSelectModes = new int[timeLineService.getTimeLineMiniGroupCnt()];
        for (int index = 0; index < groupSelectModes.length; index++) {
            groupSelectModes[index] = 2;
        }
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    // Title rows are view type 1, so PinnedSectionListView pins them.
    @Override
    public int getItemViewType(int position) {
        // Service types other than 1 all map to 0, so grid rows of any layout share one recycled
        // view type.
        return timeLineService.getTimeLineMiniGroupItemType(position) == 1 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return timeLineService.getTimeLineMiniGroupCnt();
    }

    @Override
    public Object getItem(int position) {
        return timeLineService.getTimeLineMiniGroupItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Set<Integer> getGroupPositions() {
        return groupAdapters.keySet();
    }

    public ImageView getGroupImageView(int positon) {
        TimeLinePhotoGridAdapter adapter = groupAdapters.get(positon);
        return adapter != null ? adapter.getLastImageView() : null;
    }

    public Bitmap getGroupBitmap(int positon) {
        TimeLinePhotoGridAdapter adapter = groupAdapters.get(positon);
        return (adapter != null && adapter.getLastImageView() != null) ? adapter.getLastBitmap() : null;
    }

    /**
     * Sets the column count and span from the group size: 1 or 2 items give 2 columns, 3 give 3, 4
     * give 2 columns with span 2, 5 or 6 give 3 columns with span 2, and 7 to 9 give 3 columns
     * with span 3. Item type 2 forces 3 columns. Other sizes match no case and keep the values
     * from the previous call.
     */
    private void computeLayout(int position) {
        int itemType = timeLineService.getTimeLineMiniGroupItemType(position);
        if (itemType == 1) {
            columnCount = 0;
        } else {
            ///compute span
            List<CloudItem> intList = (List<CloudItem>) timeLineService.getTimeLineMiniGroupItem(position);
            switch (intList.size()) {
                case 1:
                    itemSpan = 1;
                    columnCount = 2;
                    break;
                case 2:
                    itemSpan = 1;
                    columnCount = 2;
                    break;
                case 3:
                    itemSpan = 1;
                    columnCount = 3;
                    break;
                case 4:
                    itemSpan = 2;
                    columnCount = 2;
                    break;
                case 5:
                case 6:
                    itemSpan = 2;
                    columnCount = 3;
                    break;
                case 7:
                case 8:
                case 9:
                    itemSpan = 3;
                    columnCount = 3;
                    break;
            }
            if (itemType == 2) {
                columnCount = 3;
            }
        }
    }

    public void setRecycleEnabled(boolean enableb) {
        recycleEnabled = enableb;
    }

    /**
     * Title rows get the date text and its weekday. Grid rows get a new grid adapter on every
     * bind, with click listeners holding that adapter and this row's position.
     */
    private void bindItem(View convertView, int position, int itemType) {
        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        if (itemType == 1) {
            TextView timeText = (TextView) convertView.findViewById(R.id.text_time);
            TextView weekdayText = (TextView) convertView.findViewById(R.id.weekday);
            holder.timeText = timeText;
            holder.weekdayText = weekdayText;
            String time = (String) timeLineService.getTimeLineMiniGroupItem(position);
            holder.timeText.setText(time);
            holder.weekdayText.setText(getWeekday(time));

        } else {
            MyGridView girdPhoto = (MyGridView) convertView.findViewById(R.id.grid_main);
            holder.adapter = new TimeLinePhotoGridAdapter(activity, position);
            holder.grid = girdPhoto;
            AppLogger.debug("AdapterVaultTimeLinePhotoList", "set onclick listener for subgroup:" + position);
            holder.grid.setOnItemClickListener(new ItemClickListener(position, holder.adapter));
            holder.grid.setOnItemLongClickListener(new ItemLongClickListener(position, holder.adapter));
            if (columnCount == 1) {
                AppLogger.debug("AdapterVaultTimeLinePhotoList", "large position:" + position);
                groupAdapters.put(position, holder.adapter);
            }
            AppLogger.debug("AdapterVaultTimeLinePhotoList", "set column:" + columnCount);
            holder.grid.setNumColumns(columnCount);
            List<CloudItem> groupItems = (List<CloudItem>) timeLineService.getTimeLineMiniGroupItem(position);
            // The items, the key offset and the select mode are all set before setAdapter, because
            // the grid's getView reads them once it has an adapter.
            holder.adapter.updateItems(itemType, groupItems);
            holder.adapter.setViewCache(itemOffset, thumbViews);
            // Example: binding groups of 3 and then 5 items gives them offsets 0 and 3, and the
            // next group starts at 8.
            itemOffset += groupItems.size();
            holder.adapter.setSelectMode(editMode);
            holder.grid.setAdapter(holder.adapter);
        }
        // These holder values drive the early return in getView.
        holder.editMode = editMode;
        holder.columns = columnCount;
        holder.span = itemSpan;
        holder.groupPosition = position;
        holder.selectMode = groupSelectModes[position];
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = timeLineService.getTimeLineMiniGroupItemType(position);

        AppLogger.debug("AdapterVaultTimeLinePhotoList", "list view at:" + position + " list imageLayoutType:" + itemType);
        // Must run before bindItem, which reads the column count and span this call leaves in
        // fields.
        computeLayout(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_time_line_combo, null);
            GroupViewHolder holder = new GroupViewHolder();
            // -1 matches no row position, so a new row never counts as already showing its group.
            holder.groupPosition = -1;
            convertView.setTag(holder);
        }
        LinearLayout linearTitle = (LinearLayout) convertView.findViewById(R.id.time_line_title);
        MyGridView girdPhoto = (MyGridView) convertView.findViewById(R.id.grid_main);
        boolean displayTitle = itemType == 1;
        // Visibility is switched on every call, even when the row is not rebound.
        girdPhoto.setVisibility(displayTitle ? View.GONE : View.VISIBLE);
        linearTitle.setVisibility(displayTitle ? View.VISIBLE : View.GONE);

        GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
        int tagPosition = holder.groupPosition;
        int tagLayout = holder.columns;
        // Example: after selectAll sets every group to 0, a row bound while its group was 2 no
        // longer matches and is rebound.
        int selectMode = holder.selectMode;
        AppLogger.debug("AdapterVaultTimeLinePhotoList", "tag postion:" + tagPosition + ",position:" + position +
                ",tagImageLayoutType:" + tagLayout + ",imageLayoutType:" + columnCount +
                ",tagSelect:" + selectMode + ",selectMode" + groupSelectModes[position]);
        // keep the view as it is when its select mode is unchanged and it already shows this group or rebinding is off
        if (selectMode == groupSelectModes[position] && (tagPosition == position || !recycleEnabled)) {
            return convertView;
        }
        ///bind data for the combo control
        bindItem(convertView, position, itemType);
        return convertView;
    }

    /**
     * Hands the position and source to the browser activity through its static fields before
     * opening it; the activity must be an ActivityBase.
     */
    private void openBrowser(int position) {
        ActivityVaultTimeLinePhotoBrowser.gridPosition = position;
        ActivityVaultTimeLinePhotoBrowser.listType = ActivityVaultTimeLinePhotoBrowser.FROM_VAULT_PHOTO;
        ActivityVaultTimeLinePhotoBrowser.onePhone = singlePosition != -1;
        ((ActivityBase) activity).openPage(ActivityVaultTimeLinePhotoBrowser.class);
    }

    /**
     * Parses a yyyy.MM.dd string and returns the full weekday name in the default locale. Text
     * that does not parse prints the message and gives an empty string.
     */
    public String getWeekday(String data) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        try {
            Date date = format.parse(data);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
            return simpleDateformat.format(calendar.getTime());
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            return "";
        }
    }

    /**
     * Clears the shared thumbnail map so grids inflate fresh views, then asks the list to redraw.
     */
    public void setEditMode(int mode) {
        editMode = mode;
        thumbViews.clear();
        notifyDataSetChanged();
    }

    /**
     * Mode 0 tells the service to select everything, and any other value to clear it. Every group
     * then takes the new mode, so rows bound under another mode are rebound on redraw.
     */
    public void selectAll(int selectMode) {
        AppLogger.info("AdapterVaultTimeLinePhotoList", "select mode:" + selectMode);
        timeLineService.selectAll(selectMode == 0);
        for (int index = 0; index < groupSelectModes.length; index++) {
            groupSelectModes[index] = selectMode;
        }
        notifyDataSetChanged();
    }

    class GroupViewHolder {
        GridView grid;
        TextView timeText;
        TextView weekdayText;
        int columns;
        int span;
        int editMode;
        int groupPosition;
        int selectMode;
        TimeLinePhotoGridAdapter adapter;
    }

    /**
     * Acts only in edit mode 1: it switches the activity into editing, toggles the pressed item
     * and redraws its view. It returns false, so the long press is not reported as consumed. The
     * activity must be an ActivityVaultTimeLinePhoto.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        int groupPosition;
        TimeLinePhotoGridAdapter adapter;

        public ItemLongClickListener(int groupPosition, TimeLinePhotoGridAdapter adapter) {
            this.groupPosition = groupPosition;
            this.adapter = adapter;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (editMode == 1) {
                adapter.notifyDataSetChanged();
                ((ActivityVaultTimeLinePhoto) activity).switchEditMode();
                CloudItem item = adapter.getCloudItem(position);
                item.setSelected(!item.isSelected());
                ((ActivityVaultTimeLinePhoto) activity).setEditModeStatus();
                // Rebinds the pressed view so its checkbox shows the new selection.
                adapter.reloadView(position, view);
            }
            return false;
        }
    }

    /**
     * In edit mode 2 a click toggles the item and redraws the grid. In mode 1 the group and index
     * are turned into a position across all groups, and the browser opens there.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        int groupPosition;
        TimeLinePhotoGridAdapter adapter;

        public ItemClickListener(int groupPosition, TimeLinePhotoGridAdapter adapter) {
            this.groupPosition = groupPosition;
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppLogger.debug("AdapterVaultTimeLinePhotoList", "on time line adapter item click: " + position);
            if (editMode == 2) {
                CloudItem item = adapter.getCloudItem(position);
                item.setSelected(!item.isSelected());
                ((ActivityVaultTimeLinePhoto) activity).setEditModeStatus();
                adapter.notifyDataSetChanged();
            } else if (editMode == 1) {
                int gridPosition = timeLineService.getPositionInTotalGroup(groupPosition, position);
                openBrowser(gridPosition);
            }
        }
    }
}
