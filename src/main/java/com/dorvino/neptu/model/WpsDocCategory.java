/*
 * Finds office and PDF documents on the device through MediaStore, lets the user pick some of
 * them, and turns the picked ones into Charger.FileEntry records for backup; it also shows
 * backed-up entries as CloudItem lists for browsing. scan fills mList, copySelectedToChecked turns
 * selection into checked flags, and shrink gathers the checked models into mShrinkList, whose
 * positions backupToFileEntry(int, ...) indexes; getUploadFiles instead builds entries straight
 * from the checked models in mList. Backed-up entries live in the inherited backupEntries and
 * currentEntries; readFileEntriesToCurrentList filters them by phone tag, and getCloudItems caches
 * CloudItems until entryListChanged marks the cache stale.
 */
package com.dorvino.neptu.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.NotifyingList;

import common.util.sortlist.AppLogger;
import common.util.sortlist.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class WpsDocCategory extends SyncCategory{
    private static final String TAG = "WpsDocCategory";

    /**
     * Static, so it is shared by every instance; reset puts it back to 100.
     */
    private static long maxId = 100;

    /**
     * Dirty flag for the mCloudItems cache; it starts true so the first getCloudItems call builds
     * the list, and any entry change or filter change sets it again.
     */
    private boolean entryListChanged = true;

    private static final String HOST_PREFIX = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    private static final String SDCARD_PREFIX;

    /**
     * Cached CloudItems built by getCloudItems; null until that method first runs.
     */
    private LinkedList<CloudItem> mCloudItems;

    /**
     * Every document found by the last scan; selection and checked flags live on the models
     * themselves.
     */
    private NotifyingList<FileModel> mList = new NotifyingList<FileModel>();

    /**
     * Checked subset of mList made by shrink; its order defines the keys used by
     * backupToFileEntry(int, ...).
     */
    private NotifyingList<FileModel> mShrinkList = new NotifyingList<FileModel>();

    public NotifyingList<FileModel> getDocList() {
        return mList;
    }

    static {
        // With more than one storage root, the second is taken as the SD card; otherwise
        // SDCARD_PREFIX equals HOST_PREFIX, and getPath's first branch then always wins, so no ":"
        // path is produced.
        List<String> paths = FileUtils.getStoragePaths();
        SDCARD_PREFIX = paths.size() > 1 ? paths.get(1) : HOST_PREFIX;
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.DOCUMENT;
    }

    @Override
    public int getName() {
        return R.string.document;
    }

    @Override
    public int getIcon() {
        return R.mipmap.doc;
    }

    /**
     * Case-insensitive lookup by extension without the dot, e.g. "DOCX" gives "application/msword"
     * and "txt" gives "unknown"; a null argument throws at the first equalsIgnoreCase call.
     */
    public static String getMIMEType(String fileEnds) {
        AppLogger.info(TAG, "get MINE type input " + fileEnds);
        String result = "unknown";
        if (fileEnds.equalsIgnoreCase("doc") || fileEnds.equalsIgnoreCase("dot")
                || fileEnds.equalsIgnoreCase("docx")) {
            result = "application/msword";
        } else if (fileEnds.equalsIgnoreCase("wps") || fileEnds.equalsIgnoreCase("wpt")
                || fileEnds.equalsIgnoreCase("dps") || fileEnds.equalsIgnoreCase("dpt")) {
            result = "application/vnd.ms-works";
        } else if (fileEnds.equalsIgnoreCase("rtf")) {
            result = "application/rtf";
        } else if (fileEnds.equalsIgnoreCase("ppt") || fileEnds.equalsIgnoreCase("pot")
                || fileEnds.equalsIgnoreCase("pps") || fileEnds.equalsIgnoreCase("pptx")) {
            result = "application/vnd.ms-powerpoint";
        } else if (fileEnds.equalsIgnoreCase("xls") || fileEnds.equalsIgnoreCase("et")
                || fileEnds.equalsIgnoreCase("ett") || fileEnds.equalsIgnoreCase("xlt")
                || fileEnds.equalsIgnoreCase("xlsx")) {
            result = "application/vnd.ms-excel";
        } else if (fileEnds.equalsIgnoreCase("pdf")) {
            result = "application/pdf";
        } else {
            result = "unknown";
        }
        return result;
    }

    /**
     * Only touches the selection flag; shrink and getUploadFiles read the checked flag, so
     * copySelectedToChecked must follow for the change to count.
     */
    public void setAllFilesSelected(boolean val) {
        AppLogger.info(TAG, "setAllFilesSelected val:" + val);
        for (FileModel model : mList) {
            model.setSelected(val);
        }
    }

    public NotifyingList<FileModel> getShrinkList() {
        return mShrinkList;
    }

    public void copySelectedToChecked() {
        for (FileModel model : mList) {
            model.setFileChecked(model.isSelected());
        }
    }

    @Override
    public void reset() {
        // Restores the shared id counter, empties the cached cloud items and marks the cache stale
        // before the superclass clears its own state.
        maxId = 100;

        AppLogger.info(TAG, "ShareFileCategory reset: maxId = " + maxId);
        if (mCloudItems != null) {
            mCloudItems.clear();
        }
        entryListChanged = true;
        super.reset();
    }

    /**
     * Forces the next getCloudItems call to rebuild from the current entries.
     */
    public void resetListChangedStatus() {
        entryListChanged = true;
    }

    /**
     * Tag id -1 keeps every backup entry, 0 keeps entries whose phone tag id is not among the
     * known ones from FileLabelHandler, and any other id keeps only exact matches.
     */
    @Override
    public void readFileEntriesToCurrentList(int currentTagId) {
        AppLogger.debug(TAG, "readFileEntriesToCurrentList:tagId = " + currentTagId);
        currentEntries.clear();

        if(currentTagId == -1) {
            currentEntries.addAll(backupEntries);
        } else {
            List<Long> idList = FileLabelHandler.getInstance().getPhoneTagIds();
            for (Charger.FileEntry entry: backupEntries) {
                AppLogger.debug(TAG,"entry tagid = " + entry.getPhoneTagId());
                if (currentTagId == 0) {
                    // The cast boxes the id as a Long so that contains compares it with the Long
                    // values in idList; an int would box to Integer and match nothing.
                    if (!idList.contains((long) entry.getPhoneTagId())) {
                        currentEntries.add(entry);
                    }
                } else {
                    if (entry.getPhoneTagId() == currentTagId) {
                        currentEntries.add(entry);
                    }
                }
            }
        }

        // The count reflects the filtered list, and the cache is invalidated so CloudItems follow
        // the new filter.
        setCount(currentEntries.size());
        resetListChangedStatus();
    }

    @Override
    public void shrink() {
        mShrinkList.clear();
        for (FileModel model : mList) {
            if (model.getFileChecked()) {
                mShrinkList.add(model);
            }
        }
        AppLogger.info(TAG, "doc backup count = " + mShrinkList.size());
        setCheckedCount(mShrinkList.size());
        setBackupCount(mShrinkList.size());
    }

    /**
     * The type names a MediaStore volume, such as "external" or "internal"; only rows whose DATA
     * path ends in one of the seven listed extensions are returned.
     */
    public void getDocumentListData(Context ph, String type) {
        String selection = "(" + MediaStore.Files.FileColumns.DATA + " LIKE '%.doc'" +
                " or " + MediaStore.Files.FileColumns.DATA + " LIKE '%.docx'" +
                " or " + MediaStore.Files.FileColumns.DATA + " LIKE '%.xls'" +
                " or " + MediaStore.Files.FileColumns.DATA + " LIKE '%.xlsx'" +
                " or " + MediaStore.Files.FileColumns.DATA + " LIKE '%.ppt'" +
                " or " + MediaStore.Files.FileColumns.DATA + " LIKE '%.pptx'" +
                " or " + MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf')";
        // No sort order is given, so rows arrive in whatever order the provider returns them; a
        // null cursor adds nothing.
        Cursor cursor = ph.getContentResolver().query(
                MediaStore.Files.getContentUri(type),
                new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.DATA},
                selection, null, null);
        if (cursor != null) {
            int columnId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndex); // 获取路径
                File file = new File(path);
                // Rows whose file is gone or is not a regular file, or whose path lacks a dot or a
                // separator, are skipped.
                if (file.isFile()){
                    if (path.lastIndexOf(".") != -1 && path.lastIndexOf(File.separator) != -1) {
                        int id = cursor.getInt(columnId);
                        try {
                            // An IOException on one file is printed and the loop goes on with the
                            // next row.
                            addToFileList(new File(path), id);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
    }

    @Override
    public int scan(Context ph) {
        // Counters and the list are cleared first, so results from an earlier scan are not mixed
        // in.
        mList.clear();
        countScanning = 0;
        size = 0;
        // Both volumes are queried one after the other and both append to mList.
        getDocumentListData(ph, "external");
        getDocumentListData(ph, "internal");

        AppLogger.info(TAG, "doc scan complete total:" + mList.size());
        return mList.size();
    }

    /**
     * The model's size is taken from available() on a freshly opened stream, and the same value is
     * added to the running size total; the stream is closed only after both reads.
     */
    private void addToFileList(File file, int id) throws IOException {
        if (!file.exists()) {
            return;
        }

        FileModel fm = new FileModel();
        fm.setData(file.getAbsolutePath());
        fm.setName(file.getName());

        FileInputStream fis = new FileInputStream(file);

        fm.setFileSize(fis.available());

        fm.setPath(file.getPath());

        fm.setDate(new Date(file.lastModified()).getTime());
        fm.setShareDate(System.currentTimeMillis());
        fm.setId(id);

        // Parent 0 is stored on every scanned document, and backupToFileEntry and createFileEntry
        // copy it into the entry.
        fm.setParent(0);

        mList.add(fm);

        countScanning++;
        size += fis.available();
        fis.close();
    }

    @Override
    public void addFileEntry(Charger.FileEntry entry) {
        // Only entries in the BACKUP group are stored, yet the cache is marked stale for any
        // entry.
        if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
            super.addFileEntry(entry);
        }
        entryListChanged = true;
    }

    @Override
    public void removeFileEntry(Charger.FileEntry entry) {
        // Removed from both the filtered and the full list so they stay consistent without
        // re-filtering.
        if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
            currentEntries.remove(entry);
            backupEntries.remove(entry);
        }
        entryListChanged = true;
    }

    @Override
    public LinkedList<Charger.FileEntry> getFileEntries() {
        return backupEntries;
    }

    @Override
    public LinkedList<CloudItem> getCloudItems() {
        // Entries are appended in current-list order and then reversed, so the last current entry
        // comes first.
        if (entryListChanged) {
            mCloudItems = new LinkedList<CloudItem>();
            for (Charger.FileEntry entry : getCurrentFileEntries()) {
                mCloudItems.addLast(createCloudItem(entry));
            }
            Collections.reverse(mCloudItems);
            entryListChanged = false;
        }
        return mCloudItems;
    }

    /**
     * Returns the cache as is, without rebuilding; it is null if getCloudItems has not run yet.
     */
    public LinkedList<CloudItem> getChildItems() {
        return mCloudItems;
    }

    public LinkedList<CloudItem> getKeywordChildItems(String keyword) {
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        // Case-insensitive substring match over the filtered current entries only.
        for (Charger.FileEntry entry : getCurrentFileEntries()) {
            if (entry.getName().toLowerCase()
                    .contains(keyword.toLowerCase())) {
                items.addLast(createCloudItem(entry));
            }
        }
        return items;
    }

    public LinkedList<CloudItem> getPhoneTagIdChildItems(int phoneTagId) {
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        // Searches all backup entries, ignoring the current tag filter.
        for (Charger.FileEntry entry : getFileEntries()) {
            if (entry.getPhoneTagId() == phoneTagId) {
                items.addLast(createCloudItem(entry));
            }
        }
        return items;
    }

    public LinkedList<CloudItem> getSmartLabelChildItems(long labelId) {
        AppLogger.info(TAG,"category:" + getCategory() + "search tag id");
        LinkedList<CloudItem> child = new LinkedList<CloudItem>();
        for (Charger.FileEntry entry : getBackupFileEntries()) {
            List<Long> list = entry.getUserTags();
            for (Long id : list) {
                int labelType = FileLabelHandler.getInstance().getLabelTypeById(id);
                // The Long id is unboxed for the comparison; each matching user-type tag in an
                // entry's list adds one item.
                if (labelType == FileLabelHandler.userType && id == labelId) {
                    child.addLast(createCloudItem(entry));
                }
            }
        }
        AppLogger.info(TAG,"getSmartLabelChildItems:size = " + child.size());
        return child;
    }

    public LinkedList<CloudItem> getKeywordChildItemsFromOnePhone(String keyword, int phoneId) {
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        for (Charger.FileEntry entry : getFileEntries()) {
            if (entry.getPhoneTagId() == phoneId) {
                // A null keyword matches every entry from that phone.
                if (keyword == null) {
                    items.addLast(createCloudItem(entry));
                } else if (entry.getName().toLowerCase()
                        .contains(keyword.toLowerCase())) {
                    items.addLast(createCloudItem(entry));
                }
            }
        }
        return items;
    }

    @Override
    public CloudItem createCloudItem(Charger.FileEntry entry) {
        // The file type is guessed from the entry name, with UNKNOWN as the fallback.
        FileType fileType = FileType.parseFileName(entry.getName(), FileType.UNKNOWN);
        CloudItem ci = new CloudItem(entry, fileType);
        return ci;
    }
    /**
     * The key is a position in mShrinkList, so shrink must run first; the create time is the
     * file's last-modified time in seconds, read from disk now rather than from the model.
     */
    @Override
    public int backupToFileEntry(int key, Charger.FileEntry e) {
        FileModel model = mShrinkList.get(key);
        e.setData(model.getPath());
        e.setName(model.getName());
        e.setTypeCode(ShareFileCategory.getFileTypeByName(model.getName()).getCode());
        AppLogger.info(TAG, "create time is " + model.getDate() + " time is " + (model.getDate() / 1000));
        e.setCreateTime(new File(model.getPath()).lastModified() / 1000);
        AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(e.getCreateTime() * 1000L)));
        e.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        e.setModifiedTime(System.currentTimeMillis() / 1000);
        AppLogger.info(TAG,"entry name is " + e.getName() + " model name is " + model.getName());
        e.setSize(model.getSize());
        e.setTag(this.getCategory().getCode());
        e.setDataMD5(model.getMD5());
        e.setParent(model.getParent());
        // The returned code comes from matching the filled entry's digest in SyncHandler.
        return SyncHandler.getInstance().matchChargerDigest(e);
    }

    /**
     * Same filling as the keyed overload, but from a model passed in directly.
     */
    @Override
    public int backupToFileEntry(FileModel model, Charger.FileEntry e) {
        e.setData(model.getPath());
        e.setName(model.getName());
        e.setTypeCode(ShareFileCategory.getFileTypeByName(model.getName()).getCode());
        AppLogger.info(TAG, "create time is " + model.getDate() + " time is " + (model.getDate() / 1000));
        e.setCreateTime(new File(model.getPath()).lastModified() / 1000);
        AppLogger.info(TAG, new SimpleDateFormat("yyyy/MM/dd").format(new Date(e.getCreateTime() * 1000L)));
        e.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
        e.setModifiedTime(System.currentTimeMillis() / 1000);
        AppLogger.info(TAG,"entry name is " + e.getName() + " model name is " + model.getName());
        e.setSize(model.getSize());
        e.setTag(this.getCategory().getCode());
        e.setDataMD5(model.getMD5());
        e.setParent(model.getParent());
        return SyncHandler.getInstance().matchChargerDigest(e);
    }

    /**
     * Unlike the backupToFileEntry methods, this uses the scanned date and share date, hashes the
     * file on disk for MD5, and stores the folder in the label.
     */
    private Charger.FileEntry createFileEntry(FileModel model) {
        Charger.FileEntry e = new Charger.FileEntry();

        e.setData(model.getPath());
        e.setName(model.getName());
        e.setCreateTime(model.getDate() / 1000);
        e.setTimeIntervalSince1970(model.getShareDate() / 1000);
        e.setModifiedTime(System.currentTimeMillis() / 1000);
        e.setSize(model.getSize());
        e.setTag(this.getCategory().getCode());

        e.setDataMD5(Md5Util.md5Digest(new File(model.getPath())));
        e.setParent(model.getParent());

        // hack folder path

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {

            // A leading ":" means the folder is relative to the SD card, and that fact is recorded
            // in the header flag.
            String path = getPath(model.getPath(), model.getName());
            e.setHeader(SyncCategory.encodeSDCard(e.getHeader(),
                    path.startsWith(":")));
            // writeUTF prefixes a two-byte length, so the 97-byte cap leaves 95 bytes for the
            // encoded path.
            dos.writeUTF(path);
            byte[] rawData = bos.toByteArray();
            bos.close();
            dos.close();
            if (rawData.length <= 97) {
                e.setLabel(rawData);
            } else {
                //路径超长，按更短的长度限制重新计算
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);

                e.setName(model.getName());

                // Retried with a 120-character limit; getPath turns a longer path into "Other".
                path = getPath(model.getPath(), model.getName(), 120);
                e.setHeader(SyncCategory.encodeSDCard(e.getHeader(),
                        path.startsWith(":")));
                dos.writeUTF(path);
                rawData = bos.toByteArray();
                // If the encoded folder still exceeds 97 bytes, the buffer is emptied and "Other"
                // is written instead; dos writes into bos, so the reset clears what it wrote.
                if (rawData.length > 97) {
                    bos.reset();
                    dos.writeUTF("Other");
                    rawData = bos.toByteArray();
                }
                e.setLabel(rawData);

                bos.close();
                dos.close();
            }
        } catch (IOException e1) {
            AppLogger.errorWithCause(TAG, "backupToFileEntry io error: "
                    + e1.getMessage() + "|" + e1.toString(), e1);
        } catch (Exception e1) {
            AppLogger.errorWithCause(TAG, "backupToFileEntry error: "
                    + e1.getMessage() + "|" + e1.toString(), e1);
        }

        return e;
    }

    @Override
    public List<Charger.FileEntry> getUploadFiles() {
        // Each checked model in mList yields one new entry; shrink is not needed for this path.
        List<Charger.FileEntry> result = new NotifyingList<Charger.FileEntry>();
        for (FileModel model : mList) {
            if (model.getFileChecked()) {
                result.add(createFileEntry(model));
            }
        }
        AppLogger.info(TAG, "getUploadFiles count " + result.size());
        return result;
    }

    protected String getPath(String path, String name) {
        // The default limit is 128 characters of the full path.
        return getPath(path, name, 128);
    }

    protected String getPath(String path, String name, int limit) {

        String result;
        // For a path HOST_PREFIX + "/Docs/a.doc" and name "a.doc", the prefix and "/a.doc" are
        // cut, leaving "/Docs".
        if (path.startsWith(HOST_PREFIX) && path.endsWith(name) && path.length() <= limit) {
            result = path.substring(HOST_PREFIX.length(), path.length() - name.length() - 1);
        } else if (path.startsWith(SDCARD_PREFIX) && path.endsWith(name) && path.length() <= limit) {
            // A file on the SD card gets ":" in place of SDCARD_PREFIX. For example, SDCARD_PREFIX
            // + "/Docs/a.doc" yields ":/Docs".
            result = ":"
                    + path.substring(SDCARD_PREFIX.length(), path.length()
                    - name.length() - 1);
        } else {
            // Paths outside both roots, not ending in the name, or over the limit all map to
            // "Other"; only the length case is logged.
            if (path.length() > limit) {
                AppLogger.error("MediaCategory","path is too long: " + path);
            }
            result = "Other";
        }
        return result;
    }

    /**
     * Exact, case-sensitive name match over getCloudItems, which may rebuild the cache first.
     */
    public boolean checkDosIsExists(String dosName) {
        List<CloudItem> list = getCloudItems();
        boolean resule = false;
        for (CloudItem item : list) {
            if (item.getEntry().getName().equals(dosName)) {
                resule = true;
                break;
            }
        }
        return resule;
    }
}
