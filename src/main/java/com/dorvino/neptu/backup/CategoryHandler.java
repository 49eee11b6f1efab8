/*
 * Provides static helpers that set, clear and copy the selection state of sync categories. Each
 * helper branches on the kind of category: media, PIM, document, or otherwise a share-file
 * category, which the code casts to ShareFileCategory. Selection is kept both as per-item byte
 * flags (mediaSelectedInfo, pimSelectedInfo) and as category-level flags, counts and sizes, and
 * the helpers keep the two in step. Before a backup, the selected state is copied to the checked
 * state, the categories are copied and shrunk, the copies become CategoryManager's checked list,
 * and the first of them is marked as Running.
 */
package com.dorvino.neptu.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.model.AudioModel;
import com.dorvino.neptu.model.BucketModel;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.PhotoModel;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.VideoModel;
import com.dorvino.neptu.model.WpsDocCategory;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CategoryHandler {

    /**
     * 重置选择信息
     */
    public static void resetSelection() {
        // Media categories are cleared fully, PIM items are flagged 1 up to their pre-merge count,
        // document files are deselected and share files are selected.
        List<SyncCategory> allCategories = CategoryManager.getInstance().getCategories();
        for (SyncCategory category : allCategories) {
            if (category.isMediaCategory()) {
                // An empty media category is skipped, so its counters are left as they are, but
                // the bucket reset below still runs for photos.
                if (category.getCount() != 0) {
                    Arrays.fill(((MediaCategory) category).mediaSelectedInfo, 0,
                            category.getCount(), (byte) 0);
                    category.setSelectedCount(0);
                    category.setSelected(false);
                    category.setSelectedSize(0);
                    category.setCheckedSize(0);
                }

                if (category.getCategory() == CategoryCode.PHOTO) {
                    List<BucketModel> buckets = ((PhotoCategory) category)
                            .getBuckets();
                    for (BucketModel bucket : buckets) {
                        bucket.setSelected(false);
                        bucket.setSelectedSize(0);
                        bucket.setSelectedCount(0);
                        bucket.setChecked(false);
                        bucket.setCheckedSize(0);
                        bucket.setCheckedCount(0);
                    }
                }

            } else if (category.isPimCategory()) {
                PimCategory c = (PimCategory) category;
                if (c.getBeforMergeCount() != 0) {
                    // The fill length is getBeforMergeCount, not getCount, so flags for every
                    // record held before merging are set.
                    Arrays.fill(c.pimSelectedInfo, 0, c.getBeforMergeCount(), (byte) 1);
                }
            } else if (category.isDocCategory()) {
                ((WpsDocCategory) category).setAllFilesSelected(false);
            } else {
                ((ShareFileCategory) category).setAllFilesSelected(true);
            }
        }

        // Restarts the id counters of every model class, so ids handed out after a reset begin
        // again from zero.
        CallLogModel.nextId = 0;
        ContactModel.nextId = 0;
        SmsModel.nextId = 0;
        PhotoModel.nextId = 0;
        AudioModel.nextId = 0;
        VideoModel.nextId = 0;
    }

    /**
     * Applies the same four-way branch as setCategoriesSelected, for a single category.
     */
    public static void setCategorySelected(SyncCategory category, boolean selected) {
        AppLogger.info("CategoryHandler", "setSelectedForCategory");
        if (category.isMediaCategory()) {
            setMediaSelected((MediaCategory) category, selected);
        } else if (category.isPimCategory()) {
            setPimSelected((PimCategory) category, selected);
        } else if (category.isDocCategory()) {
            setDocSelected((WpsDocCategory) category, selected);
        } else {
            setShareFileSelected((ShareFileCategory) category, selected);
        }
    }

    private static void setPimSelected(PimCategory category, boolean selected) {
        AppLogger.debug("CategoryHandler", "setSelected for Category" + category.getCategory());
        // The flag array must be at least getCount long, or Arrays.fill throws; the count and size
        // then become either all or zero.
        Arrays.fill(category.pimSelectedInfo, 0, category.getCount(), (byte) (selected ? 1 : 0));
        category.setSelectedSize(selected ? category.getSize() : 0);
        category.setSelectedCount(selected ? category.getCount() : 0);
        category.setSelected(selected);
    }

    private static void setMediaSelected(MediaCategory category, boolean selected) {
        AppLogger.debug("CategoryHandler", "select all for category:" + category.getCategory() + ",count:" + category.getCount());
        Arrays.fill(category.mediaSelectedInfo, 0, category.getCount(), (byte)
                (selected ? 1 : 0));
        // For photos the totals are rebuilt from the buckets. Worked example: buckets of 3 items /
        // 10 bytes and 2 items / 5 bytes, all selected, give a category count of 5 and a size of
        // 15.
        if (category.getCategory() == CategoryCode.PHOTO) {
            category.setSelectedSize(0);
            category.setSelectedCount(0);
            for (BucketModel bucket : ((PhotoCategory) category)
                    .getBuckets()) {
                bucket.setSelectedCount(selected ? bucket.getCount() : 0);
                bucket.setSelectedSize(selected ? bucket.getSize() : 0);
                bucket.setSelected(selected);

                category.setSelectedSize(category.getSelectedSize() + bucket.getSelectedSize());
                category.setSelectedCount(category.getSelectedCount() + bucket.getSelectedCount());
                // The category flag is set only inside the loop, so a photo category with no
                // buckets keeps its earlier selected flag.
                category.setSelected(selected);
            }
        } else if (category.getCategory() == CategoryCode.VIDEO) {
            // Video keeps a single bucket, which takes the category's own totals.
            BucketModel bucket = ((VideoCategory) category).getBucket();
            bucket.setSelectedSize(selected ? category.getSize() : 0);
            bucket.setSelectedCount(selected ? category.getCount() : 0);
            bucket.setSelected(selected);

            category.setSelectedSize(selected ? category.getSize() : 0);
            category.setSelectedCount(selected ? category.getCount() : 0);
            category.setSelected(selected);
        } else {
            category.setSelectedSize(selected ? category.getSize() : 0);
            category.setSelectedCount(selected ? category.getCount() : 0);
            category.setSelected(selected);
        }
    }

    private static void setShareFileSelected(ShareFileCategory category, boolean selected) {
        category.setAllFilesSelected(selected);
        category.setSelectedSize(selected ? category.getSize() : 0);
        category.setSelectedCount(selected ? category.getCount() : 0);
        category.setSelected(selected);
    }

    private static void setDocSelected(WpsDocCategory category, boolean selected) {
        category.setAllFilesSelected(selected);
        category.setSelectedSize(selected ? category.getSize() : 0);
        category.setSelectedCount(selected ? category.getCount() : 0);
        category.setSelected(selected);
    }

    public static void setCategoriesSelected(List<SyncCategory> categories, boolean selected) {
        AppLogger.debug("CategoryHandler", "select category size:" + categories.size());
        // Each category goes through the same branch as setCategorySelected.
        for (SyncCategory category : categories) {
            if (category.isMediaCategory()) {
                setMediaSelected((MediaCategory) category, selected);
            } else if (category.isPimCategory()) {
                setPimSelected((PimCategory) category, selected);
            } else if (category.isDocCategory()) {
                setDocSelected((WpsDocCategory) category, selected);
            } else {
                setShareFileSelected((ShareFileCategory) category, selected);
            }
        }
    }

    public static void shrinkCategories(List<SyncCategory> categories) {
        for (SyncCategory category : categories) {
            // The log before shrinking shows getCount, and the log after shows getBackupCount, so
            // the change made by shrink can be compared.
            AppLogger.info("CategoryHandler", "before shrink: " + category.getCategory()
                    + " " + category.isChecked() + " " + category.getCount());
            category.shrink();
            AppLogger.info("CategoryHandler", "after shrink: " + category.getCategory()
                    + " " + category.isChecked() + " " + category.getBackupCount());
        }
    }

    public static void copySelectionToChecked(List<SyncCategory> categories) {
        for (SyncCategory category : categories) {
            // The category-level checked flag, count and size are copied on the list that was
            // passed in.
            category.setChecked(category.isSelected());
            category.setCheckedCount(category.getSelectedCount());
            category.setCheckedSize(category.getSelectedSize());
        }

        // The per-item flags are copied on the list that copyCategories returns. The PIM copy uses
        // the pre-merge count, while the media copy uses the current count.
        List<SyncCategory> copy = CategoryManager.copyCategories(categories);

        for (SyncCategory category : copy) {
            if (category.isPimCategory()) {
                PimCategory c = (PimCategory) category;
                System.arraycopy(c.pimSelectedInfo, 0, c.pimCheckedInfo, 0, c.getBeforMergeCount());
            } else if (category.isMediaCategory()) {
                AppLogger.debug("CategoryHandler", "checked category:" + category.getBackupCount()
                        + ",count:" + category.getCount());
                MediaCategory c = (MediaCategory) category;
                System.arraycopy(c.mediaSelectedInfo, 0, c.mediaCheckedInfo, 0, category.getCount());
            } else if (category.isDocCategory()) {
                ((WpsDocCategory) category).copySelectedToChecked();
            } else {
                ((ShareFileCategory) category).copySelectedToChecked();
            }
        }
    }

    public static void applyAutoBackup(Context context) {
        // Filtering also sets each chosen category's selected flag to true.
        List<SyncCategory> selectedCategory = filterAutoBackupCategories(CategoryManager.getInstance().getCategories(), context);

        // update CategoryManager
        CategoryManager.getInstance().setCheckedCategories(selectedCategory);

        // update selection
        CategoryHandler.setCategoriesSelected(selectedCategory, true);
        // These run on the same objects that were stored as the checked list, so shrinking here
        // changes them in place, unlike prepareForBackup, which shrinks copies.
        CategoryHandler.copySelectionToChecked(selectedCategory);
        CategoryHandler.shrinkCategories(selectedCategory);
    }

    public static List<SyncCategory> filterAutoBackupCategories(List<SyncCategory> selectedCategory, Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "autobackup_setting", Context.MODE_PRIVATE);
        // Bit n of the stored int stands for the category whose code is n; the default of 0
        // selects nothing.
        int categoriesFlag = sp.getInt("autobackup_categories", 0);

        List<SyncCategory> result = new ArrayList<>();
        for (int i = 0; i < selectedCategory.size(); i++) {
            SyncCategory category = selectedCategory.get(i);
            // Worked example: for code 3 and flag 0b1010, (8 & 10) >> 3 = 1, so the category is
            // included; for code 2, (4 & 10) >> 2 = 0, so it is not.
            int value = ((1 << category.getCategory().getCode()) & categoriesFlag) >> category.getCategory().getCode();
            boolean ischecked = (value == 1);
            AppLogger.info("CategoryHandler", "shrinkCategory " + category.getName() + " ischecked:" + ischecked);
            if (ischecked) {
                category.setSelected(true);
                result.add(category);
            }
        }
        return result;
    }

    /**
     * 默认选中PIM所有数据
     */
    public static void selectDefaultCategories() {
        // PIM and share-file categories are fully selected, while media and document categories
        // are cleared; each category's sync count is reset to 0.
        List<SyncCategory> allCategories = CategoryManager.getInstance().getCategories();
        for (SyncCategory category : allCategories) {
            if (category.isMediaCategory()) {
                ((MediaCategory) category).setSelectAllMediaItems(false);
                category.setSelectedCount(0);
                category.setSelected(false);
                category.setSelectedSize(0);
            } else if (category.isPimCategory()) {
                ((PimCategory) category).setSelectAllPimItems(true);
                category.setSelectedCount(category.getCount());
                category.setSelected(true);
                category.setSelectedSize(category.getSize());
            } else if (category.isDocCategory()) {
                ((WpsDocCategory) category).setAllFilesSelected(false);
                category.setSelectedCount(0);
                category.setSelected(false);
                category.setSelectedSize(0);
            } else {
                ((ShareFileCategory) category).setAllFilesSelected(true);
                category.setSelectedCount(category.getCount());
                category.setSelected(true);
                category.setSelectedSize(category.getSize());
            }
            category.setSyncCount(0);
        }
    }

    /**
     * 开启备份前复制选择状态、收缩所选categories，并将第一个category标记为运行中
     */
    public static void prepareBackup(SyncCategory category) {
        List<SyncCategory> backupList;

        // A null category means that every category is prepared.
        if (category != null) {
            backupList = new ArrayList<>();
            backupList.add(category);
        } else {
            backupList = CategoryManager.getInstance().getCategories();
        }
        prepareForBackup(backupList);
    }

    public static void prepareForBackup(List<SyncCategory> backupList) {
        CategoryHandler.copySelectionToChecked(backupList);
        // Shrinking and storing are done on copies, so the categories passed in keep their full
        // item lists.
        List<SyncCategory> copy = CategoryManager.copyCategories(backupList);

        CategoryHandler.shrinkCategories(copy);
        CategoryManager.getInstance().setCheckedCategories(copy);

        // Requires a non-empty list, since the first checked category is marked as Running.
        SyncCategory firstCategory = CategoryManager.getInstance().getCheckedCategories().get(0);
        firstCategory.setBackupStatus(RunStatus.Running);
    }


    /**
     * Category-level checked and selected state is set here, and the per-item selection of
     * contacts, SMS and call logs is passed on to their own managers.
     */
    public static void setCategoryChecked(SyncCategory category, boolean ischecked) {
        category.setChecked(ischecked);
        // pim category selected, need set selected count and selected size.
        category.setCheckedCount(ischecked ? category.getCount() : 0);
        category.setSelected(ischecked);
        category.setSelectedCount(ischecked ? category.getCount() : 0);

        if (category.getCategory().equals(CategoryCode.CONTACTS)) {
            AppLogger.info("CategoryHandler", "set contacts state");
            ContactManager.getInstance().selectAll(ischecked);
        } else if (category.getCategory().equals(CategoryCode.SMS)) {
            AppLogger.info("CategoryHandler", "set sms state");
            SmsSyncManager.getInstance().setAllSelected(ischecked);
        } else if (category.getCategory().equals(CategoryCode.CALL_LOG)) {
            AppLogger.info("CategoryHandler", "set call logs state");
            CallLogHandler.getInstance().setAllSelected(ischecked);
        }

        //pim 类别手动全选的选中大小应该直接从history文件中获取
        if (ischecked) {
            if (category.isPimCategory()) {
                // For PIM categories, the size is taken from the first file entry, so at least one
                // entry must exist.
                category.setSelectedSize(category.getFileEntries().get(0).getSize());
                category.setCheckedSize(category.getSelectedSize());
            } else {
                // For other categories, the size is the sum of the current file entries, and every
                // cloud item is flagged; for the FILE category, each item is also added to the
                // restore list.
                long selectSize = 0;
                List<Charger.FileEntry> entries = category.getCurrentFileEntries();
                for (Charger.FileEntry e : entries) {
                    selectSize += e.getSize();
                }
                category.setSelectedSize(selectSize);
                category.setCheckedSize(selectSize);
                AppLogger.debug("CategoryHandler", "category:"+category+",selected size:"+category.getSelectedSize());
                if (!category.isPimCategory()) {
                    LinkedList<CloudItem> list = category.isMediaCategory()
                            ? ((MediaCategory) category).getCloudItems()
                            : category.getCloudItems();
                    AppLogger.debug("CategoryHandler", "items count = " + list.size());
                    for (CloudItem item : list) {
                        item.setSelected(ischecked);
                        if (category.getCategory().getCode() == CategoryCode.FILE.getCode()) {
                            ShareFileCategory file = (ShareFileCategory) SyncHandler.getInstance().getCategory(CategoryCode.FILE);
                            file.addToRestoreList(item);
                        }
                    }
                }
            }
        } else {
            // Unchecking sets both sizes to zero, and for the FILE category it empties the restore
            // list.
            category.setSelectedSize(0);
            category.setCheckedSize(0);
            if (category.getCategory().getCode() == CategoryCode.FILE.getCode()) {
                ShareFileCategory file = (ShareFileCategory) SyncHandler.getInstance().getCategory(CategoryCode.FILE);
                file.clearRestoreList();
            }
        }
    }
}
