/*
 * Keeps one process-wide set of backup categories and offers static helpers that read selections
 * across category lists. initCategories builds the eight-category list lazily and only once, makes
 * a separate note category, and has SyncHandler create the categories' directories. getCategories
 * returns that list unless setCategories has supplied another. The static helpers count only
 * categories that are checked and have at least one checked item, and they treat PIM categories
 * specially.
 */
package com.dorvino.neptu.backup;

import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.NoteCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.WpsDocCategory;

import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the sync categories and helpers over category lists.
 */
public class CategoryManager extends BaseCloudHandler {

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way in.
     */
    private static final CategoryManager instance = new CategoryManager();
    private SyncCategory noteCategory;
    /**
     * Null until setCategories or the first getCategories call, which falls back to the built
     * list.
     */
    private List<SyncCategory> categories;
    /**
     * Null until initCategories first runs, so getSyncCategories can return null before then.
     */
    private List<SyncCategory> syncCategories = null;
    /**
     * Null until set, and null again after clearCheckedCategories.
     */
    private List<SyncCategory> checkedCategories;

    private CategoryManager() {
    }

    public static CategoryManager getInstance() {
        return instance;
    }

    /**
     * Searches the list given to setCategories (initCategories' until then). Returns null when no
     * category has the code.
     */
    public SyncCategory getCategory(CategoryCode categoryCode) {
        for (SyncCategory c : getCategories()) {
            if (c.getCategory() == categoryCode)
                return c;
        }
        return null;
    }

    public List<SyncCategory> initCategories() {
        // The list is built once; later calls return the same unmodifiable list, and adding to or
        // removing from it throws UnsupportedOperationException.
        if (syncCategories == null) {
            final List<SyncCategory> _categories = Collections
                    .unmodifiableList(Arrays.asList(new SyncCategory[]{
                            new ContactCategory(),
                            new SmsCategory(),
                            new CallLogCategory(),
                            new PhotoCategory(),
                            new MusicCategory(),
                            new VideoCategory(),
                            new WpsDocCategory(),
                            new ShareFileCategory(),
                    }));
            // The note category is kept outside the built list, so lookups over that list do not
            // find it; getCategoryByCode(NOTE) returns it.
            noteCategory = new NoteCategory();
            // Directories are created before the list is stored, so if this throws, syncCategories
            // stays null and a later call tries again.
            SyncHandler.createCategoryDirs(_categories);
            syncCategories = _categories;
        }

        return syncCategories;
    }

    public List<SyncCategory> getSyncCategories() {
        return syncCategories;
    }


    /**
     * The phone's categories, which scans fill: initCategories' list until setCategories gives
     * another. SyncHandler's categories hold what the device has.
     */
    public List<SyncCategory> getCategories() {
        // Caches the built list on first use; if setCategories(null) is called later, the next
        // call falls back to it again.
        return categories != null ? categories : (categories = initCategories());
    }

    public SyncCategory getCategoryByCode(CategoryCode code) {
        if (code == CategoryCode.NOTE) {
            initCategories();
            return noteCategory;
        }

        // Looks up by position, unlike getCategory, so each category's place in the list must
        // equal its code's getCode value; an index past the end throws IndexOutOfBoundsException.
        return getCategories().get(code.getCode());
    }

    public void setCategories(List<SyncCategory> categories) {
        this.categories = categories;
    }

    public List<SyncCategory> getCheckedCategories() {
        return checkedCategories;
    }

    public void setCheckedCategories(List<SyncCategory> checkedCategories) {
        this.checkedCategories = checkedCategories;
    }

    public void clearCheckedCategories() {
        this.checkedCategories = null;
    }

    /**
     * A new list holding the same category objects, so what is done on it is done on the
     * categories.
     */
    public static List<SyncCategory> copyCategories(List<SyncCategory> categoryList) {
        return new ArrayList<>(categoryList);
    }

    /**
     * Returns true at the first checked category with a positive checked count; an empty list
     * gives false.
     */
    public static boolean hasCheckedItems(List<SyncCategory> categoryList) {
        for (SyncCategory category : categoryList) {
            if (!category.isChecked()) continue;
            if (category.getCheckedCount() > 0)
                return true;
        }
        return false;
    }

    /**
     * Keeps the input order; the result is a new list and may be empty.
     */
    public static List<SyncCategory> filterChecked(List<SyncCategory> categoryList) {
        List<SyncCategory> ret = new ArrayList<>();
        for (SyncCategory category : categoryList) {
            if (!category.isChecked()) continue;
            if (category.getCheckedCount() > 0)
                ret.add(category);
        }
        return ret;
    }

    public static int countCheckedItems(List<SyncCategory> categoryList) {
        int ret = 0;
        for (SyncCategory category : categoryList) {
            if (!category.isChecked()) continue;
            if (category.getCheckedCount() > 0) {
                // A PIM category counts as one item however many entries are checked: a PIM
                // category with 40 checked plus a photo category with 3 gives 4.
                if (category.isPimCategory()) {
                    ret++;
                } else {
                    ret += category.getCheckedCount();
                }
            }
        }
        return ret;
    }

    public static SyncCategory findCategory(List<SyncCategory> categories, CategoryCode code) {
        for (SyncCategory category : categories) {
            if (category.getCategory() == code) {
                return category;
            }
        }
        return null;
    }

    public static long totalCheckedSize(List<SyncCategory> categoryList) {
        long ret = 0;
        for (SyncCategory category : categoryList) {
            if (!category.isChecked()) continue;
            if (category.getCheckedCount() > 0) {
                long size;
                if (category.isPimCategory()) {
                    PimCategory pimC = (PimCategory) category;
                    // A PIM category is sized at a fixed 2 MiB, which is 2097152 bytes, whatever
                    // is checked; with a photo category of 1000 checked bytes the total is
                    // 2098152.
                    size = 2 * 1024 * 1024;
                } else {
                    size = category.getCheckedSize();
                }
                ret+=size;
                // Logs each counted category's checked size, PIM ones included, next to the
                // running total.
                AppLogger.info("BackupHandler", "category size = " + category.getCheckedSize() + ",size = " + ret);
            }
        }
        return ret;
    }

}
