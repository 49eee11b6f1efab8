/*
 * Keeps an in-memory index of the file entries the charger reports. Entries are sorted into sync
 * categories by their tag, next to digest caches used to tell whether a charger file already
 * exists locally. loadMeta must run before loadEntries. loadEntries resets the categories, routes
 * each valid entry through addEntry, records the newest modification time per category in the
 * meta, seeds the counter that nextId draws from, and notifies listeners. addEntry, removeEntry
 * and replaceEntry keep the categories, the shared cloud category and the charger digest index in
 * step. resolveDuplicate matches a charger entry to a local file by name and size, then by MD5.
 */
package com.dorvino.neptu.backup;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.STEMedu.category.StemEduCategory;
import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ChargerFileEntryInfo;
import com.dorvino.neptu.model.CloudCategory;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.ContentModel;
import com.dorvino.neptu.model.FileDigestInfoList;
import com.dorvino.neptu.model.MetaModel;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.NoteCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.WpsDocCategory;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SyncHandler extends BaseCloudHandler {
    /**
     * Only these eight categories are put in categoryMap, get cache directories from the static
     * block and can be returned by getCheckedCategories; stemEduCategory and noteCategory are
     * handled by explicit branches instead.
     */
    public static final List<SyncCategory> categories = Collections.unmodifiableList(Arrays.asList(new SyncCategory[]{
            new ContactCategory(), new SmsCategory(), new CallLogCategory(),
            new PhotoCategory(), new MusicCategory(), new VideoCategory(),
            new WpsDocCategory(), new ShareFileCategory()}));
    public static final SyncCategory stemEduCategory = new StemEduCategory();

    public static final SyncCategory noteCategory = new NoteCategory();

    /**
     * Shared category that every non-PIM entry is added to in addition to its own category;
     * getCategory returns it for the FOLDER and FILE codes.
     */
    private static final CloudCategory cloudCategory = new CloudCategory();
    private static SyncHandler instance = new SyncHandler(); ;

    /**
     * Filled in the static block from the category list; a code with no list member maps to null,
     * which addEntry, removeEntry and replaceEntry silently skip.
     */
    private final static Map<CategoryCode, SyncCategory> categoryMap = new EnumMap<>(CategoryCode.class);

    static {
        for (SyncCategory syncCategory : categories) {
            categoryMap.put(syncCategory.getCategory(), syncCategory);
        }
        // Creating the directories at class load means each listed category's cache directory
        // exists before any entry is loaded.
        createCategoryDirs(categories);
    }

    public interface ChangeListener {
        public void onChanged();
    }

    /**
     * Set only by loadMeta; loadEntries and getMeta dereference it, so loadMeta has to be called
     * first.
     */
    private MetaModel meta;
    private FileDigestInfoList digestInfoList = new FileDigestInfoList();
    /**
     * Local path whose cached digest was missing the last time resolveDuplicate returned 1; calls
     * that return another result leave it unchanged.
     */
    private String pendingPath = null;

    /**
     * Created by loadEntries, so nextId can only be used after a load.
     */
    private AtomicLong idCounter = null;
    /**
     * Largest entry id seen by the last loadEntries, never below 1000.
     */
    private long maxEntryId = 0;
    /**
     * Every id passed to isValidEntry is recorded here, whether or not the entry turns out valid.
     */
    private HashSet<Long> entryIds = new HashSet<>();
    /**
     * Path of the most recent duplicate; only a result of 2 from resolveDuplicate updates it.
     */
    private String dupPath = null;

    private SyncHandler() {
    }

    public void clearDigestCache() {
        chargerDigest.clearMD5Cache();
    }

    public int matchChargerDigest(Charger.FileEntry entry) {
        return chargerDigest.getChargerDigestMatchResult(entry);
    }

    public void loadDigestCache() {
        digestInfoList.loadFromCacheFile();
    }

    public void saveDigestCache() {
        AppLogger.info("SyncHandler", "save md5 cache");
        digestInfoList.saveToCacheFile();
    }

    public void addFileDigest(String path, ByteBuffer digest) {
        digestInfoList.addFileInfo(path, digest);
    }

    public ByteBuffer getLocalFileDigest(String path) {
        return digestInfoList.getDigestForLocalFile(path);
    }

    public void populateSignaturePaths(ContentModel contentModel) {
        digestInfoList.populateSignature2PathMap(contentModel);
    }

    public boolean isSameFileInCharger(String path, ByteBuffer md5) {
        return chargerDigest.isSameFileInCharger(path, md5);
    }

    /**
     * Digest index of charger-side entries, kept up to date for non-PIM entries by addEntry,
     * removeEntry and replaceEntry.
     */
    private ChargerFileEntryInfo chargerDigest = new ChargerFileEntryInfo();

    // Result: 3 = not a duplicate, 2 = duplicate of a local file, 1 = local file digest not cached yet
    public int resolveDuplicate(Charger.FileEntry fileEntry, boolean needCheckDup) {
        // Stays 3 when checking is off, the tag is PIM, no local path matches the signature, the
        // matched file is gone, or the two MD5s differ.
        int result = 3;

        if (needCheckDup) {
            String dupPath = null;
            if (!CategoryCode.isPim(fileEntry.getTag())) {
                // The lookup key is name and size joined by "+"; for example, "a.jpg" of 2048
                // bytes gives "a.jpg+2048".
                String fileSignature = fileEntry.getName() + "+" + String.valueOf(fileEntry.getSize());
                dupPath = digestInfoList.getPathForChargerFileSignature(fileSignature);
                AppLogger.debug("SyncHandler", "get local path for charger entry:" + dupPath);

                if (dupPath != null) {
                    // The mapped local file was deleted, so the stale mapping is dropped and the
                    // result stays 3.
                    if (!new File(dupPath).exists()) {
                        digestInfoList.removePathForChargerFileSignature(fileSignature);
                    } else {
                        ByteBuffer md5 = getLocalFileDigest(dupPath);

                        if (md5 == null) {
                            // No local digest is cached yet, so the path is kept for callers to
                            // read through getPendingPath.
                            pendingPath = dupPath;
                            result = 1;
                        } else {
                            // Wrapping the charger MD5 bytes lets ByteBuffer.equals compare the
                            // remaining content with the cached local digest.
                            ByteBuffer chargerMD5 = ByteBuffer.wrap(fileEntry.getDataMD5());

                            if (chargerMD5.equals(md5)) {
                                result = 2;
                            }
                        }
                    }
                }
            }

            if (result == 2) {
                AppLogger.debug("SyncHandler", "dup file path:" + dupPath);
                // The local dupPath shadows the field, so only a confirmed duplicate reaches
                // getDupPath.
                this.dupPath = dupPath;
            }
        }

        return result;
    }

    public String getDupPath() {
        return dupPath;
    }

    public String getPendingPath() {
        return pendingPath;
    }

    public static SyncHandler getInstance() {
        return instance;
    }

    public static void createCategoryDirs(List<SyncCategory> categories) {
        for (SyncCategory category : categories) {
            File dir = new File(CacheConfig.CacheDirs.getCacheDir(), category.getCategory().toString());
            dir.mkdirs();
        }
    }

    /**
     * Searches the listed categories first, then maps FOLDER and FILE to the cloud category and
     * STEMEDU and NOTE to their own instances; any other code gives null.
     */
    public SyncCategory getCategory(CategoryCode code) {
        for (SyncCategory c : categories) {
            if (c.getCategory() == code) {
                return c;
            }
        }
        if(code==CategoryCode.FOLDER || code==CategoryCode.FILE){
            return cloudCategory;
        }else if(code==CategoryCode.STEMEDU){
            return stemEduCategory;
        }else if(code==CategoryCode.NOTE){
            return noteCategory;
        }
        return null;
    }

    public void loadMeta(Charger.MetaEntry[] metaEntries) {
        AppLogger.info("SyncHandler", "meta count: " + metaEntries.length);
        // Only the first meta entry is used; an empty array throws ArrayIndexOutOfBoundsException.
        meta = new MetaModel(metaEntries[0]);
        AppLogger.debug("SyncHandler", "meta id:" + meta.getId());
    }

    public MetaModel getMeta() {
        // Overwrites the id with 1 on each call, so callers see id 1 whatever loadMeta read.
        meta.setId(1);
        return meta;
    }

    public synchronized List<SyncCategory> getCheckedCategories() {
        List<SyncCategory> checkedCategories = new ArrayList<>();

        for (SyncCategory category : categories) {
            AppLogger.debug("SyncHandler", "checked cate:" + category.getCategory());
            // A category is reported only if it is flagged checked and has at least one checked
            // item.
            if (category.isChecked() && category.getCheckedCount() > 0) {
                checkedCategories.add(category);
            }
        }

        return checkedCategories;
    }

    public synchronized void resetCategories() {
        for (SyncCategory category : categories) {
            category.reset();
        }

        // The cloud category is not reset here; loadEntries resets it separately.
        noteCategory.reset();
        stemEduCategory.reset();
    }

    public synchronized void loadEntries(List<Charger.FileEntry> entries) {
        AppLogger.info("SyncHandler", "mSensitive: " + meta.getSensitive() + " | " + Integer.toBinaryString(meta.getSensitive()));
        resetCategories();
        cloudCategory.reset();

        AppLogger.info("SyncHandler", "total file count: " + entries.size());

        // The floor keeps new ids above 1000; with entry ids 5 and 2000, the counter starts at
        // 2001, and with only small ids it starts at 1001.
        maxEntryId = 1000;

        for (Charger.FileEntry entry : entries) {
            // Each entry gets the meta id, including entries later rejected as invalid.
            entry.setMetaId(meta.getId());
            if (entry.getId() == 0) {
                AppLogger.error("SyncHandler", "entry id is 0: " + entry.toString());
            }
            // The maximum is taken before validation, so a rejected entry's id still raises the
            // base for new ids.
            maxEntryId = Math.max(maxEntryId, entry.getId());

            if (!isValidEntry(entry)) {
                continue;
            }

            addEntry(entry);

            // STEMEDU entries never move the timestamp; for other tags, only a strictly newer
            // modification time replaces the stored one.
            if (entry.getTag() != CategoryCode.STEMEDU.getCode() && entry.getModifiedTime() > meta.getCurrentCategoryModifyTime(entry.getTag())) {
                meta.setCurrentCategoryModifyTime(entry.getTag(), entry.getModifiedTime());
            }
        }

        idCounter = new AtomicLong(maxEntryId + 1);

        AppLogger.info("SyncHandler", "finish marshal, base id:" + maxEntryId);
        notifyListeners();
    }

    public long nextId() {
        // getAndIncrement hands out distinct, increasing ids even when called from several
        // threads.
        long id = idCounter.getAndIncrement();
        AppLogger.debug("SyncHandler", "next id:" + id);

        return id;
    }

    public void addEntry(Charger.FileEntry entry) {
        // Non-PIM entries always go to the digest index and the cloud category; FOLDER entries
        // stop there, and other codes also go to their own category if one exists.
        CategoryCode category = CategoryCode.valueOf(entry.getTag());

        if (!CategoryCode.isPim(category)) {
            chargerDigest.addChargerDigestItem(entry);
            cloudCategory.addFileEntry(entry);
        }

        if (category == CategoryCode.FOLDER) {
        }else if(category==CategoryCode.STEMEDU){
            stemEduCategory.addFileEntry(entry);
        }else if(category==CategoryCode.NOTE) {
            noteCategory.addFileEntry(entry);
        }else{
                SyncCategory syncCategory = categoryMap.get(category);

                if (syncCategory != null) {
                    syncCategory.addFileEntry(entry);
                }
        }
    }

    /**
     * Mirrors addEntry step for step; a null entry is ignored.
     */
    public void removeEntry(Charger.FileEntry entry) {
        if (entry != null) {
            CategoryCode category = CategoryCode.valueOf(entry.getTag());

            if (!CategoryCode.isPim(category)) {
                chargerDigest.removeChargerDigestItem(entry);
                cloudCategory.removeFileEntry(entry);
            }

            if (category == CategoryCode.FOLDER) {

            }else if(category==CategoryCode.STEMEDU){
                stemEduCategory.removeFileEntry(entry);
            }else if(category==CategoryCode.NOTE) {
                noteCategory.removeFileEntry(entry);
            }else{
                SyncCategory syncCategory = categoryMap.get(category);

                if (syncCategory != null) {
                    syncCategory.removeFileEntry(entry);
                }
            }
        }
    }

    public void replaceEntry(Charger.FileEntry entry) {
        CategoryCode category = CategoryCode.valueOf(entry.getTag());
        AppLogger.debug("SyncHandler", "tag:" + entry.getTag());

        // Unlike addEntry, replacement validates first, so an invalid entry leaves every index
        // untouched.
        if (!isValidEntry(entry)){
            return;
        }

        if (category != CategoryCode.FOLDER) {
            if(category==CategoryCode.STEMEDU){
                stemEduCategory.replaceFileEntry(entry);
            }else if(category==CategoryCode.NOTE) {
                noteCategory.replaceFileEntry(entry);
            }else{
                SyncCategory syncCategory = categoryMap.get(category);
                if (syncCategory != null) {
                    syncCategory.replaceFileEntry(entry);
                }
            }
        }

        if(!CategoryCode.isPim(category)){
            // The old digest item is removed before the new one is added, so the index holds the
            // entry's current data rather than two items.
            chargerDigest.removeChargerDigestItem(entry);
            chargerDigest.addChargerDigestItem(entry);
            cloudCategory.replaceFileEntry(entry);
        }
    }

    /**
     * Weak references keep listeners from being held alive by this singleton; notifyListeners
     * skips listeners that have been cleared.
     */
    private final List<WeakReference<ChangeListener>> listeners = new ArrayList<>();

    public void notifyListeners() {
        for (WeakReference<ChangeListener> listener : listeners) {
            ChangeListener cb = listener.get();

            if (cb != null) {
                cb.onChanged();
            }
        }
    }

    /**
     * Runs every check, and any failed check makes the entry invalid: size from 0 to 100 GiB
     * (107374182400 bytes), id and parent from 0 to 100000000, a known tag, and a type code no
     * higher than FileCodeNote's.
     */
    public boolean isValidEntry(Charger.FileEntry entry) {
        if (!entryIds.contains(entry.getId())) {
            entryIds.add(entry.getId());
        }

        boolean valid = true;

        if (entry.getSize() < 0 || entry.getSize() > 100L * 1024 * 1024 * 1024) {
            valid = false;
        }

        if (entry.getThumbSize() < 0 || entry.getThumbSize() > Integer.MAX_VALUE) {
            valid = false;
        }

        if (entry.getId() < 0 || entry.getId() > 100000000) {
            valid = false;
        }

        if (entry.getParent() < 0 || entry.getParent() > 100000000) {
            valid = false;
        }

        if (!CategoryCode.isCategoryValid(entry.getTag())) {
            valid = false;
        }

        if (entry.getTypeCode() > ShareFileCode.FileCodeNote.getCode()) {
            valid = false;
        }

        AppLogger.debug("SyncHandler", "check valid entry,name:"+entry.getName()+",size:"+entry.getSize()+",is valid:"+valid);
        return valid;
    }
}
