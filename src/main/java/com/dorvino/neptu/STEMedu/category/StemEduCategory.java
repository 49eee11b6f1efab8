/*
 * Keeps the STEM education category's file entries, taking in only those from the BACKUP group,
 * and turns them into CloudItem lists for the UI. getCloudItems memoises its list in cachedItems
 * behind a stale flag that every add, remove and reset sets. getChildItems filters by parent id
 * and reuses the same cache field, marking it stale afterwards so the next getCloudItems rebuilds
 * the full list. Photo items come back grouped and sorted by CloudItem key, while findById builds
 * a single item on demand.
 */
package com.dorvino.neptu.STEMedu.category;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.FileType;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.SyncCategory;

import common.util.sortlist.AppLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class StemEduCategory extends SyncCategory {
    /**
     * Last list built by getCloudItems or getChildItems; callers receive this same instance.
     */
    private LinkedList<CloudItem> cachedItems;
    /**
     * True whenever cachedItems may not match the entries; starts true so the first getCloudItems
     * builds the list.
     */
    private boolean stale = true;

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.STEMEDU;
    }

    @Override
    public void reset() {
        // Clearing in place also empties any list a caller got earlier from getCloudItems or
        // getChildItems.
        if (cachedItems != null) {
            cachedItems.clear();
        }
        stale = true;
        super.reset();
    }

    @Override
    public void addFileEntry(Charger.FileEntry entry) {
        AppLogger.debug("STEMeduCategory", "name is " + entry.getName() + ",parentid = " + entry.getParent() + ",id = " + entry.getId());
        // Entries of any other group are dropped, yet the cache is still marked stale.
        if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
            super.addFileEntry(entry);
        }
        stale = true;
    }

    @Override
    public void removeFileEntry(Charger.FileEntry entry) {
        if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
            // Removal relies on FileEntry equality and drops only the first match.
            backupEntries.remove(entry);
        }
        stale = true;
    }

    @Override
    public LinkedList<Charger.FileEntry> getFileEntries() {
        return backupEntries;
    }

    @Override
    public LinkedList<CloudItem> getCloudItems() {
        // Rebuilds into a new list rather than clearing the old one, so a list returned earlier by
        // getChildItems is left untouched.
        if (stale) {
            cachedItems = new LinkedList<>();
            for (Charger.FileEntry entry : getFileEntries()) {
                cachedItems.addLast(createCloudItem(entry));
            }
            // Reversal puts the most recently added entry first: entries A, B, C come out as C, B,
            // A.
            Collections.reverse(cachedItems);
            stale = false;
        }
        return cachedItems;
    }

    /**
     * Built fresh on each call, bypassing the cache; only photo type codes are kept.
     */
    public LinkedList<CloudItem> getPhotoItems() {
        LinkedList<CloudItem> items = new LinkedList<>();
        for (Charger.FileEntry entry : getFileEntries()) {
            if (entry.getTypeCode() == ShareFileCode.FileCodePhoto.getCode()) {
                items.add(createCloudItem(entry));
            }
        }
        return sortByName(items);
    }

    // Groups the items by their key, sorts each group and joins the groups in the order of CloudItem.KEYS
    private LinkedList<CloudItem> sortByName(LinkedList<CloudItem> items) {
        AppLogger.info("STEMeduCategory", "sortByName");
        // One bucket per key is created up front, so every item's getKey must be one of
        // CloudItem.KEYS or map.get below returns null.
        Map<String, LinkedList<CloudItem>> map = new HashMap<>(CloudItem.KEYS.length);
        for (String key : CloudItem.KEYS) {
            map.put(key, new LinkedList<CloudItem>());
        }
        AppLogger.info("STEMeduCategory", "build pinyin");
        for (CloudItem item : items) {
            map.get(item.getKey()).add(item);
        }

        AppLogger.info("STEMeduCategory", "sort list");
        // Buckets are sorted with CloudItem's natural order; the HashMap iteration order here does
        // not matter because the join below follows KEYS.
        for (LinkedList<CloudItem> list : map.values()) {
            if (list.size() > 0) {
                Collections.sort(list);
            }
        }
        AppLogger.info("STEMeduCategory", "marshal result");
        LinkedList<CloudItem> retList = new LinkedList<>();
        // Joining in KEYS order fixes the group order: with KEYS A, B, items keyed B then A come
        // out A-group first.
        for (String key : CloudItem.KEYS) {
            LinkedList<CloudItem> list = map.get(key);
            if (list.size() > 0) {
                retList.addAll(list);
            }
        }
        return retList;
    }


    @Override
    public int getIcon() {
        return R.mipmap.video;
    }

    @Override
    public int getName() {
        return R.string.yulewan;
    }

    /**
     * Linear scan returning a new CloudItem for the first entry with this id, or null when none
     * matches.
     */
    public CloudItem findById(long id) {
        LinkedList<Charger.FileEntry> entries = getFileEntries();
        for (Charger.FileEntry entry : entries
        ) {
            if (entry.getId() == id) {
                return createCloudItem(entry);
            }
        }
        return null;
    }

    @Override
    public CloudItem createCloudItem(Charger.FileEntry entry) {
        // FileType.VIDEO_UNKNOWN is passed as the fallback argument to the name-based type parse.
        FileType fileType = FileType.parseFileName(entry.getName(), FileType.VIDEO_UNKNOWN);
        AppLogger.debug("STEMeduCategory", "file type is " + fileType);
        return new CloudItem(entry, fileType);
    }


    public LinkedList<CloudItem> getChildItems(long parentId) {
        AppLogger.debug("STEMeduCategory", "getCloudItemsByParentId:parent id = " + parentId);
        // Overwrites the cache field with the child list, so the full list from getCloudItems is
        // lost until rebuilt.
        cachedItems = new LinkedList<>();

        for (Charger.FileEntry entry : getFileEntries()) {
            AppLogger.debug("STEMeduCategory", "parent id = " + entry.getParent() + ",name is " + entry.getName());
            // Only direct children match; deeper descendants are not included, and the result is
            // reversed like getCloudItems.
            if (entry.getParent() == parentId) {
                cachedItems.addLast(createCloudItem(entry));
            }
        }
        Collections.reverse(cachedItems);
        // The cache now holds only the children, so getCloudItems has to rebuild it
        stale = true;
        return cachedItems;
    }


}
