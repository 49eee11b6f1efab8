/*
 * Singleton that groups the PHOTO category's file entries by creation day and turns them into
 * date-descending rows for a timeline list: one header row per day, followed by grid rows of at
 * most nine items. It listens to the category's add, remove and clear events, keeps a
 * day-to-entries map up to date and marks the rows dirty. sortDateList rebuilds the rows. Callers
 * then read rows by position, can flatten all items with generatePhotoBrowserList, and can map a
 * row and offset into that flat list with getPositionInTotalGroup. A row key's form encodes its
 * type: "day-" for a header, "day+0" for a lone grid row, "day+N" for one of several.
 */
package com.dorvino.neptu.service;

import com.dorvino.charger.Charger;
import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.util.NotifyingList;

import common.util.sortlist.AppLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TimeLinePhotoService  implements NotifyingList.ChangeListener<Charger.FileEntry>{
    private static final String TAG = "TimeLinePhotoService";

    public static final int TYPE_GRID_VIEW_SINGLE = 0;

    //文字Item
    public static final int TYPE_TEXT_VIEW        = 1;

    //图片类型
    public static final int TYPE_GRID_VIEW_MULTIPLE = 2;

    private static final String DATE_FORMAT = "yyyy.MM.dd";

    private static TimeLinePhotoService timeLinePhotoService;

    /**
     * Starts true so the first sortDateList builds the rows; every list change sets it again.
     */
    private boolean entryListDirty = true;
    //用于生成照片浏览器列表用的成员变量
    private boolean needRegenerateTotalList = true;
    private int mFirstVisibleGroupIndex = 0;
    /**
     * Only stored and returned for callers; nothing here reads these indexes.
     */
    private int mLastVisibleGroupIndex = Integer.MAX_VALUE;

    /**
     * Cached flat item list, rebuilt by generatePhotoBrowserList only after the rows change.
     */
    private List<CloudItem> totalCloudList;

    // 将照片按时间分组，key为年月日，如"2015.10.10";
    // value为照片实体对象组成的列表
    private HashMap<String, ArrayList<FileEntry>> timeLine2EntryMap = new HashMap<>();

    private LinkedList<String> timeLineDates = new LinkedList<>();

    //以年月日为key的二次分组
    private HashMap<String, List<CloudItem>> timeLineMiniGroupPatternMaps = new HashMap<>();

    //timeLineDatesWithMiniGroup和timeLineMiniGroupPatternMaps的key是一一对应的
    //之所以多一个list,是因为方便取position的item,
    private List<String> timeLineDatesWithMiniGroup;


    /**
     * Creating the instance registers it as the PHOTO category's change listener, so SyncHandler
     * must already return a PhotoCategory for CategoryCode.PHOTO. The entries already in the
     * category's current list are taken in at once.
     */
    private TimeLinePhotoService() {
        PhotoCategory category= (PhotoCategory)SyncHandler.getInstance()
                .getCategory(CategoryCode.PHOTO);

        category.setEntryListChangedListener(this);
        for (FileEntry entry : category.getCurrentFileEntries()) {
            addItemToList(entry);
        }
    }
    @Override
    public void onListChanged(Charger.FileEntry entry, int type) {
        entryListDirty = true;
        // Type 0 adds, 1 removes and 3 clears; any other type only marks the rows dirty.
        if(type ==  0) {
            addItemToList(entry);
        }else if(type == 3) {
            clearList();
        }else if(type == 1){
            removeItemFromList(entry);
        }
    }
    public static TimeLinePhotoService getTimeLinePhotoServiceInstance() {
        if(timeLinePhotoService == null) {
            timeLinePhotoService = new TimeLinePhotoService();
        }
        return timeLinePhotoService;
    }

    private void addItemToList(FileEntry item) {
        // Creation time is in seconds; the long multiplier keeps the millisecond value from
        // overflowing int, and the day string follows the default time zone.
        Date itemDate = new Date(item.getCreateTime()*1000L);
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        String timeStr = format.format(itemDate);


            timeLineDates.add(timeStr);

        if(timeLine2EntryMap.get(timeStr) == null) {
            ArrayList<FileEntry> entryList = new ArrayList<FileEntry>();
            timeLine2EntryMap.put(timeStr, entryList);
        }

        timeLine2EntryMap.get(timeStr).add(item);
    }

    private void removeItemFromList(FileEntry item) {
        String timeStr = timeToDate(item.getCreateTime()*1000L);
        ArrayList<FileEntry> entryList = timeLine2EntryMap.get(timeStr);
        AppLogger.debug(TAG, "remove item, create time str:" + timeStr);
        AppLogger.debug(TAG, "entry list size before remove:" + entryList.size());
        // Removal uses FileEntry.equals; once a day has no entries its key is dropped, so that day
        // yields no header or rows.
        entryList.remove(item);
        AppLogger.debug(TAG, "after remove:" + entryList.size());
        if(entryList.isEmpty()) {
            timeLine2EntryMap.remove(timeStr);
            timeLineDates.remove(timeStr);
        }
    }

    private void clearList() {
        AppLogger.debug(TAG, "clear time line list");
        timeLine2EntryMap.clear();
        timeLineDates.clear();
        entryListDirty = true;
    }

    /**
     * 对时间列表进行排序
     * 刷新排序后的列表
     */
    public boolean sortDateList(String id) {
        // Returns whether the rows were dirty before the call. A non-null id forces a rebuild but
        // leaves the flag alone, so the next null-id call rebuilds again: from a clean state, id
        // "x" rebuilds and returns false.
        boolean originDirty = entryListDirty;
        if(entryListDirty || (id != null)) {
            CalculateSubGroupCnts(id);
            if (id == null) {
                entryListDirty = false;
            }
        }

        return originDirty;
    }

    /**
     *将long型毫秒时间转换成String
     */
    private String timeToDate(long time) {
        Date date = new Date(time);
        SimpleDateFormat simpleFormat = new SimpleDateFormat(DATE_FORMAT);
        return simpleFormat.format(date);
    }


    /**
     * Each day gets a header key "day-" mapped to its whole item list, plus grid rows of up to
     * nine items. Example: 20 items give three rows, [0,9) as "+3", [9,18) as "+2" and [18,20) as
     * "+1"; nine or fewer give one "+0" row.
     */
    private void CalculateSubGroupCnts(String id) {
        timeLineMiniGroupPatternMaps.clear();

        Iterator itr = timeLine2EntryMap.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, ArrayList<FileEntry>> entry = (Map.Entry<String, ArrayList<FileEntry>>)itr.next();
            String timeStr = (String)entry.getKey();
            ArrayList<Charger.FileEntry> entryList = entry.getValue();

            // The category builds each day's items, receiving the id; the rows are subList views
            // of this list, so all rows of a day share its items.
            List<CloudItem> tempList = ((PhotoCategory)SyncHandler.getInstance()
                    .getCategory(CategoryCode.PHOTO))
                    .createCloudItemList(entryList, id);
            timeLineMiniGroupPatternMaps.put(timeStr + "-", tempList);

            int totalItems = tempList.size();
            if(totalItems <= 9) {
                timeLineMiniGroupPatternMaps.put(timeStr + "+" + 0, tempList);
            } else {
                int totalMiniGroupNum;
                if(totalItems % 9 == 0) {
                    totalMiniGroupNum = totalItems / 9;
                } else {
                    totalMiniGroupNum = (totalItems / 9) + 1;
                }

                for(int index = 0; index < totalMiniGroupNum; index++) {
                    int groupBegin = index * 9;
                    int groupEnd   = groupBegin + 9;

                    if(groupEnd >= totalItems) {
                        groupEnd = totalItems;
                    }

                    List<CloudItem> subGroup = tempList.subList(groupBegin, groupEnd);
                    String suffix = String.valueOf(totalMiniGroupNum - index);
                    // Space padding keeps every suffix of one day the same width, so string order
                    // matches numeric order and "+0" never appears inside a multi-digit suffix.
                    while (suffix.length() < String.valueOf(totalMiniGroupNum).length()) {
                        suffix = " " + suffix;
                    }
                    timeLineMiniGroupPatternMaps.put(timeStr + "+" + suffix, subGroup);
                }
            }
        }

        // HashMap order is arbitrary, so the keys are sorted in reverse: newest day first, then
        // within a day the header ('-' sorts above '+'), then rows from the highest suffix down,
        // which is the order the chunks were cut.
        String[] timeStrArr = new String[timeLineMiniGroupPatternMaps.size()];
        timeLineMiniGroupPatternMaps.keySet().toArray(timeStrArr);

        timeLineDatesWithMiniGroup = Arrays.asList(timeStrArr);
        Collections.sort(timeLineDatesWithMiniGroup, Collections.reverseOrder());
        // Makes the next generatePhotoBrowserList rebuild its cached list.
        needRegenerateTotalList = true;
    }

    public int getTimeLineMiniGroupCnt() {
        // Counts header keys as well as grid rows.
        return timeLineMiniGroupPatternMaps.size();
    }

    /**
     * Needs a prior sortDateList and a position below getTimeLineMiniGroupCnt; a header key yields
     * its day string without the trailing '-', a row key yields its item list.
     */
    public Object getTimeLineMiniGroupItem(int pos) {
        String key = timeLineDatesWithMiniGroup.get(pos);

        if(key.contains("-")) {
            return key.substring(0, key.indexOf("-"));
        } else {
            return (Object)timeLineMiniGroupPatternMaps.get(key);
        }
    }

    public int getTimeLineMiniGroupItemType(int position) {
        int result;

        String key = timeLineDatesWithMiniGroup.get(position);

        if(key.contains("+")) {
            // A lone row of up to nine items is single, a split row is multiple, and a key without
            // '+' is a header.
            if(key.contains("+0")) {
                result = TYPE_GRID_VIEW_SINGLE;
            } else {
                result = TYPE_GRID_VIEW_MULTIPLE;
            }
        } else {
            result = TYPE_TEXT_VIEW;
        }

        return result;
    }

    public void selectAll(boolean selectAll) {
        Iterator itr = timeLineMiniGroupPatternMaps.entrySet().iterator();
        while(itr.hasNext()) {
            Map.Entry<String, List<CloudItem>> entry = (Map.Entry<String, List<CloudItem>>)itr.next();
            // Header keys map to the same items as the rows, so skipping them still reaches every
            // item exactly once.
            if(entry.getKey().contains("+")) {
                List<CloudItem> groupList = (List<CloudItem>) entry.getValue();
                for (int index = 0; index < groupList.size(); index++) {
                    CloudItem item = groupList.get(index);
                    item.setSelected(selectAll);
                }
            }
        }
    }

    /**
     * Adds the sizes of the earlier grid rows, with headers counting zero, and then the offset.
     * Example: rows [header, 9 items, 3 items, header, 4 items] with groupPosition 4 and
     * posInGroup 1 give 9 + 3 + 1 = 13.
     */
    public int getPositionInTotalGroup(int groupPosition, int posInGroup) {
        AppLogger.debug(TAG, "getPositionInTotalGroup, group position:" + groupPosition +
                            ", ps in group:" + posInGroup);
        int totalPosition = 0;

        for(int index = 0; index < groupPosition; index++) {
            String key = timeLineDatesWithMiniGroup.get(index);
            //key中含+的是日期组下的子组，超过9张时按9张一组分成多条记录
            if(key.contains("+")) {
                    totalPosition += timeLineMiniGroupPatternMaps.get(key).size();
            }
        }

        totalPosition += posInGroup;

        AppLogger.debug(TAG, "total position:" + totalPosition);

        return totalPosition;
    }


    /**
     * 根据排序后的timeLineDatesWithMiniGroup，生成照片浏览器列表
     */
    public List<CloudItem> generatePhotoBrowserList() {
        // Returns the same list object until the rows are rebuilt; before any sortDateList it
        // returns an empty list and stays ready to rebuild.
        if(needRegenerateTotalList) {
            totalCloudList = new ArrayList<CloudItem>();

            if(null == timeLineDatesWithMiniGroup) {
                return totalCloudList;
            }
            // Row lists are joined in row order, so item indexes agree with
            // getPositionInTotalGroup.
            for(String key : timeLineDatesWithMiniGroup) {
                //timeLineDatesWithMiniGroup中，只有包含+时为子Item
                if(key.contains("+")) {
                    List<CloudItem> tempList = timeLineMiniGroupPatternMaps.get(key);

                    totalCloudList.addAll(tempList);
                }
            }
            needRegenerateTotalList = false;
        }

        return totalCloudList;
    }

    public void setFirstVisibleGroup(int visibleGroup) {
        mFirstVisibleGroupIndex = visibleGroup;
    }

    public void setLastVisibleGroup(int visibleGroup) {
        mLastVisibleGroupIndex = visibleGroup;
    }

    public int getFirstVisibleGroup() {
        return mFirstVisibleGroupIndex;
    }

    public int getLastVisibleGroup() {
        return mLastVisibleGroupIndex;
    }
}
