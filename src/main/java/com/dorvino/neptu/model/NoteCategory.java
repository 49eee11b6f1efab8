/*
 * Keeps note-category sync entries apart by group (backup, secret, trash). For backup entries it
 * also builds one group per note. Each note entry (type FileCodeNote) heads a list keyed by its
 * id, and the entries whose parent is that id follow it. A child that arrives before its note
 * waits in entryGroupTemp and is merged in when the note comes. Notes are ranked newest-first
 * through modifiedTimeList and time2IdMap, which getEntryAtIndex and getCloudNote use for
 * positional access. The class also builds FileEntry objects from files or NoteUploader, maps
 * storage paths to compact labels and back, and filters entries for searches.
 */
package com.dorvino.neptu.model;

import android.os.Environment;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.note.NoteUploader;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.ThumbnailHelper;

import common.util.sortlist.AppLogger;
import common.util.sortlist.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NoteCategory extends SyncCategory {
    public byte[] mediaSelectedInfo = new byte[MAX_MEDIA_FILE_NUM];
    private static final String TAG = "MediaCategory";
    public static final int MAX_MEDIA_FILE_NUM = 100000;
    /**
     * Marks a path that is relative to SDCARD_PREFIX. getPath writes it as the first character and
     * getData strips it off again.
     */
    protected static final String SDCARD = ":";
    /**
     * Absolute path of the primary external storage, read once at class load.
     */
    private static final String HOST_PREFIX = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String SDCARD_PREFIX;

    static {
        // the second storage path, if present, is the removable SD card
        List<String> sdcards = FileUtils.getStoragePaths();
        // With a single storage path, SDCARD_PREFIX equals HOST_PREFIX, so getPath's first branch
        // always takes such paths and no ":" label is produced.
        SDCARD_PREFIX = sdcards.size() > 1 ? sdcards.get(1) : HOST_PREFIX;
    }
    
    /**
     * Note id maps to a list whose element 0 is the note itself, followed by its children in
     * arrival order.
     */
    private HashMap<Long, List<Charger.FileEntry>> entryGroup = new HashMap<>();
    /**
     * Modified times of the grouped notes, kept in descending order, so position i is the i-th
     * newest note.
     */
    private List<Long> modifiedTimeList = new ArrayList<Long>();
    /**
     * Modified time maps to note id. Two notes with the same modified time share one key, so the
     * last one put wins, while modifiedTimeList holds that time twice and both positions resolve
     * to the same note.
     */
    private HashMap<Long, Long> time2IdMap = new HashMap<>();

    private LinkedList<Charger.FileEntry> secretEntries = new LinkedList<Charger.FileEntry>();
    private LinkedList<Charger.FileEntry> trashEntries = new LinkedList<Charger.FileEntry>();

    /**
     * Parent id maps to the children still waiting for their note entry to arrive.
     */
    private HashMap<Long, List<Charger.FileEntry>> entryGroupTemp = new HashMap<Long, List<Charger.FileEntry>>();

    @Override
    public void reset() {
        // Clears every local index together with the base state, so no waiting children or stale
        // times survive into the next load.
        super.reset();
        secretEntries.clear();
        trashEntries.clear();
        entryGroup.clear();
        entryGroupTemp.clear();
        modifiedTimeList.clear();
        time2IdMap.clear();
    }

    @Override
    public CategoryCode getCategory() {
        return CategoryCode.NOTE;
    }

    /**
     * Counts only groups that have a note at their head; children still waiting in entryGroupTemp
     * are not included.
     */
    public int getEntryGroupCnt(){
        return entryGroup.size();
    }

    public List<Charger.FileEntry> getEntryAtIndex(int pos){
        // Positions at or past the end give an empty list instead of throwing. A negative position
        // still reaches ArrayList.get and throws.
        if(pos < modifiedTimeList.size()){
            return entryGroup.get(this.time2IdMap.get(this.modifiedTimeList.get(pos)));
        }
        return new LinkedList<Charger.FileEntry>();
    }
    private void updateEntryGroups(Charger.FileEntry fileEntry){
        // A note entry takes over any children already waiting for it, and is inserted at index 0
        // so that it heads its list. A second note with the same id that finds no waiting children
        // replaces the whole group with a list holding only itself.
        if(fileEntry.getTypeCode() == ShareFileCode.FileCodeNote.getCode()){
            if(entryGroupTemp.containsKey(fileEntry.getId())){
                List<Charger.FileEntry> entries = entryGroupTemp.get(fileEntry.getId());
                entries.add(0, fileEntry);
                entryGroup.put(fileEntry.getId(), entries);
                entryGroupTemp.remove(fileEntry.getId());
            }else{
                List<Charger.FileEntry> entries = new LinkedList<Charger.FileEntry>();
                entries.add(0, fileEntry);
                entryGroup.put(fileEntry.getId(), entries);
            }

            this.modifiedTimeList.add(fileEntry.getModifiedTime());
            // The list is re-sorted after every insert to keep it newest-first. For example, times
            // 300 and 100 followed by 200 give [300, 200, 100], so index 1 resolves to the note
            // whose time is 200.
            Collections.sort(this.modifiedTimeList, Collections.reverseOrder());
            this.time2IdMap.put(fileEntry.getModifiedTime(), fileEntry.getId());
        }else{
            if(entryGroup.containsKey(fileEntry.getParent())){
                List<Charger.FileEntry> entries = entryGroup.get(fileEntry.getParent());
                // Appends to the existing list object; the put only stores the same reference
                // again.
                entries.add(fileEntry);
                entryGroup.put(fileEntry.getParent(), entries);
            }else{
                // parent note not seen yet: keep the child until the note arrives
                List<Charger.FileEntry> entries;
                if(entryGroupTemp.containsKey(fileEntry.getParent())){
                    entries = entryGroupTemp.get(fileEntry.getParent());
                }else {
                    entries = new LinkedList<Charger.FileEntry>();
                }
                entries.add(fileEntry);
                entryGroupTemp.put(fileEntry.getParent(), entries);
            }
        }
    }

    private void removeEntryGroups(Charger.FileEntry fileEntry){
        // Only note entries change the grouping, so removing a child leaves it inside its note's
        // list. Removing a note drops its whole group, children included.
        if(fileEntry.getTypeCode() == ShareFileCode.FileCodeNote.getCode()){
            List<Charger.FileEntry> entries = entryGroup.get(fileEntry.getId());
            if(entries != null){
                AppLogger.debug(TAG, "remove entry group");
                entryGroup.remove(fileEntry.getId());
            }
            // The boxed time is removed by value, so only its first occurrence is taken out of the
            // list.
            this.modifiedTimeList.remove(fileEntry.getModifiedTime());
            Collections.sort(this.modifiedTimeList, Collections.reverseOrder());
            this.time2IdMap.remove(fileEntry.getModifiedTime());
            AppLogger.debug(TAG, "entry modified time:" + fileEntry.getModifiedTime());
        }
    }
    @Override
    public void addFileEntry(Charger.FileEntry entry) {
        // Backup entries newest-first. Each one's data is pointed at a cache file named by its MD5
        // string followed by its modified time, for example MD5 "m" and time t give "m" + t under
        // the note cache directory.
        if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
            backupEntries.addFirst(entry);
            String path = new File(CacheConfig.CacheDirs.getNoteCacheDir(), entry.getDataMD5().toString() + String.valueOf(entry.getModifiedTime())).getAbsolutePath();
            AppLogger.debug(TAG, "add file entry, path:" + path);
            entry.setData(path);
            this.updateEntryGroups(entry);
            // An entry is shown in currentEntries only when it comes from the phone tag that is
            // currently selected; backupEntries keeps every backup entry whatever its tag.
            if(entry.getPhoneTagId() == FileLabelHandler.getInstance().getCurrentTagId()){
                this.currentEntries.addFirst(entry);
            }
        } else if (entry.getGroup() == EntryGroup.SECRET.getCode()) {
            secretEntries.addFirst(entry);
        } else {
            trashEntries.addFirst(entry);
        }
    }

    @Override
    public void removeFileEntry(Charger.FileEntry entry) {
        // Mirrors addFileEntry, undoing the same lists and the note grouping for the same group
        // code.
        if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
            this.currentEntries.remove(entry);
            this.backupEntries.remove(entry);
            this.removeEntryGroups(entry);
        } else if (entry.getGroup() == EntryGroup.SECRET.getCode()) {
            secretEntries.remove(entry);
        } else {
            trashEntries.remove(entry);
        }
    }

    @Override
    public LinkedList<Charger.FileEntry> getFileEntries() {
        // Which list is returned follows the category's current group, not the group of any entry.
        return getGroup() == EntryGroup.BACKUP ? backupEntries
                : (getGroup() == EntryGroup.SECRET ? secretEntries : trashEntries);
    }

    protected String getPath(String data, String fileName) {
        // Applies a default limit of 128 bytes to the full path.
        return getPath(data, fileName, 128);
    }
    
    /**
     * Turns an absolute path into its parent directory relative to a storage root, without a
     * trailing separator. For example, with a host root of "/storage/emulated/0", the data
     * "/storage/emulated/0/Notes/a.txt" and the name "a.txt", the result is substring(19, 25),
     * which is "/Notes". A file directly under the root gives "". Paths outside both roots, and
     * paths whose default-charset byte length exceeds maxLen, become "Other".
     */
    protected String getPath(String data, String fileName, int maxLen) {
        String path;
        if (data.startsWith(HOST_PREFIX) && data.endsWith(fileName) && data.getBytes().length <= maxLen) {
            // The extra "- 1" drops the separator that comes before fileName.
            path = data.substring(HOST_PREFIX.length(), data.length() - fileName.length() - 1);
        } else if (data.startsWith(SDCARD_PREFIX) && data.endsWith(fileName) && data.getBytes().length <= maxLen) {
            path = SDCARD + data.substring(SDCARD_PREFIX.length(), data.length() - fileName.length() - 1);
        } else {
            if (data.getBytes().length > maxLen) {
                AppLogger.error(TAG, "path is too long: " + data);
            }
            path = "Other";
        }
        return path;
    }

    /**
     * Reverses getPath. "Other" goes under dir, a ":" label goes under SDCARD_PREFIX with the
     * marker removed, and anything else goes under HOST_PREFIX. When memory is short, the file is
     * placed directly in the cache directory and no directories are created.
     */
    protected String getData(File dir, String path, String fileName, boolean notEnoughMemory) {
        if (notEnoughMemory) {
            return new File(CacheConfig.CacheDirs.getCacheDir(), fileName).getAbsolutePath();
        }
        File parent;
        if (path.equals("Other")) {
            parent = new File(dir, path);
        } else if (path.startsWith(SDCARD)) {
            parent = new File(SDCARD_PREFIX, path.substring(1, path.length()));
        } else
            parent = new File(HOST_PREFIX, path);
        // The result of mkdirs is not checked, so an existing directory and a failed creation both
        // fall through to the returned path.
        parent.mkdirs();
        return new File(parent, fileName).getAbsolutePath();
    }

    /**
     * Builds a backup entry for a file on disk, with a new id, its MD5, size, name and modified
     * time. The label holds the modified time as an 8-byte long followed by the getPath result in
     * DataOutputStream's length-prefixed UTF form.
     */
    public Charger.FileEntry createFileEntry(File f) {
        Charger.FileEntry fileEntry = new Charger.FileEntry();
        fileEntry.setTag(getCategory().getCode());
        fileEntry.setId(SyncHandler.getInstance().nextId());
        fileEntry.setTypeCode(ShareFileCode.FileCodePhoto.getCode());
        fileEntry.setGroup(getGroup().getCode());
        fileEntry.setThumbRawData(ThumbnailHelper.getPhotoThumbnail(f.getAbsolutePath()));
        fileEntry.setDataMD5(Md5Util.md5Digest(f));
        fileEntry.setMetaId(SyncHandler.getInstance().getMeta().getId());
        fileEntry.setData(f.getAbsolutePath());
        AppLogger.debug(TAG, "photo path:" + fileEntry.getData());
        fileEntry.setSize(f.length());
        fileEntry.setName(f.getName());
        fileEntry.setModifiedTime(f.lastModified());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);


        try {
            dos.writeLong(f.lastModified());
            String path = getPath(f.getAbsolutePath(), f.getName());
            // Records in the header whether the path was stored relative to the SD card root.
            fileEntry.setHeader(encodeSDCard(fileEntry.getHeader(), path.startsWith(SDCARD)));
            dos.writeUTF(path);
            byte[] bytes = baos.toByteArray();

            baos.close();
            dos.close();

            fileEntry.setLabel(bytes);
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "createFileEntry io error: " + e.getMessage() + "|" + e.toString(), e);
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, "createFileEntry error: " + e.getMessage() + "|" + e.toString(), e);
        }
        return fileEntry;
    }

    /**
     * Builds a note entry from uploader content. Raw data and size come from its UTF-8 bytes, so
     * the size counts bytes: "é" gives 2. The entry is tagged with the currently selected phone
     * tag.
     */
    public Charger.FileEntry createFileEntry(NoteUploader noteUploader){
        String original = noteUploader.getContent();
        Charger.FileEntry fileEntry = new Charger.FileEntry();
        fileEntry.setMetaId(SyncHandler.getInstance().getMeta().getId());
        fileEntry.setTag(getCategory().getCode());
        fileEntry.setId(SyncHandler.getInstance().nextId());
        fileEntry.setTypeCode(ShareFileCode.FileCodeNote.getCode());
        fileEntry.setGroup(getGroup().getCode());
        fileEntry.setPhoneTagId(FileLabelHandler.getInstance().getCurrentTagId());
        try {
            fileEntry.setRawData(original.getBytes("utf-8"));
            fileEntry.setSize(fileEntry.getRawData().length);
            fileEntry.setModifiedTime(noteUploader.getCreateTime());
            fileEntry.setCreateTime(noteUploader.getLastSyncTime());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    return fileEntry;
    }

	public NoteUploader getCloudNote(int index){
		NoteUploader cloudNote = new NoteUploader();
		// Reads the head of the group, which is the note entry. An index with no group yields the
		// empty list, and get(0) then throws IndexOutOfBoundsException.
		Charger.FileEntry i = getEntryAtIndex(index).get(0);
		cloudNote.setTitle(i.getName());
		AppLogger.debug("MediaCategory", "cloud title:" + cloudNote.getTitle());
		cloudNote.setLastSyncTime(i.getModifiedTime());
		cloudNote.setCreateTime(i.getModifiedTime());
		cloudNote.setSortIndex(NoteUploader.TYPE_RICH);
		cloudNote.setPosition(index);
        // The phone tag id is widened to long and stored as the parent id.
        cloudNote.setParentId((long) i.getPhoneTagId());

		return cloudNote;
	}
    public LinkedList<CloudItem> getKeywordChildItems(String keywords) {
        AppLogger.debug(TAG, "category:" + getCategory() + "search keyword:" + keywords);
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        LinkedList<Charger.FileEntry> entries = getCurrentFileEntries();
        for (Charger.FileEntry entry : entries) {
            AppLogger.debug(TAG, "entry name:" + entry.getName());
            // Case-insensitive substring match on the name over the current entries only; an empty
            // keyword string matches every entry.
            if (entry.getName().toLowerCase().contains(keywords.toLowerCase())) {
                AppLogger.debug(TAG, "keywords match");
                items.addLast(this.createCloudItem(entry));
            }
        }
        return items;
    }

    public LinkedList<CloudItem> getKeywordChildItemsFromOnePhone(String keywords, int phoneTagId) {
        AppLogger.debug(TAG, "category:" + getCategory() + "search keyword");
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        LinkedList<Charger.FileEntry> entries = getBackupFileEntries();
        for (Charger.FileEntry entry : entries) {
            AppLogger.debug(TAG, "entry name:" + entry.getName());
            if (entry.getPhoneTagId() == phoneTagId) {
                // A null keyword returns every backup entry from that phone.
                if(keywords != null){
                    if (entry.getName().toLowerCase().contains(keywords.toLowerCase())) {
                        AppLogger.debug(TAG, "keywords match");
                        items.addLast(this.createCloudItem(entry));
                    }
                }else{
                    items.addLast(this.createCloudItem(entry));
                }
            }
        }
        return items;
    }

    public LinkedList<CloudItem> getPhoneTagIdChildItems(int phoneTagId) {
        AppLogger.debug(TAG, "category:" + getCategory() + "search phone id");
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        LinkedList<Charger.FileEntry> entries = getBackupFileEntries();
        for (Charger.FileEntry entry : entries) {
            AppLogger.debug(TAG, "entry name:" + entry.getName());
            if (entry.getPhoneTagId() == phoneTagId) {
                AppLogger.debug(TAG, "phone id match");
                items.addLast(this.createCloudItem(entry));
            }
        }
        return items;
    }

    public LinkedList<CloudItem> getSmartLabelChildItems(long labelId){
        AppLogger.info(TAG, "category:" + getCategory() + "search tag id");
        LinkedList<CloudItem> items = new LinkedList<CloudItem>();
        LinkedList<Charger.FileEntry> entries = getBackupFileEntries();
        for(Charger.FileEntry entry: entries){
            List<Long> tagList = entry.getUserTags();
            // An entry is added once for each of its tags that is a user-type label equal to
            // labelId, so a repeated tag yields repeated items.
            for(Long tag: tagList){
                if(FileLabelHandler.getInstance().getLabelTypeById(tag.longValue()) == FileLabelHandler.userType && tag.longValue() == labelId){
                    items.addLast(this.createCloudItem(entry));
                }
            }
        }
        AppLogger.info(TAG, "getSmartLabelChildItems:size = " + items.size());
        return items;
    }
    protected boolean isIgnoredData(MediaModel mediaModel) {
        String[] ignoredPath = new String[]{CacheConfig.CacheDirs.getThumbnailDir().getParent(),
                CacheConfig.CacheDirs.getPhotoCacheDir().getParent()};
        String data = mediaModel.getData();
        // Null data counts as ignored.
        boolean ignored = true;
        if(data != null){
            File f = new File(data);
            for (int i = 0; i < ignoredPath.length; i++) {
                // Overwritten on each pass and the loop stops at the first match, so the result is
                // true only if the path contains the parent of the thumbnail directory or of the
                // photo cache directory.
                ignored = f.getAbsolutePath().contains(ignoredPath[i]);
                if (ignored) {
                    AppLogger.debug(TAG, "ignore data, path:" + data + " in " + ignoredPath[i]);
                    break;
                }
            }
        }else{
            AppLogger.debug(TAG, "path is null");
        }


        return ignored;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_music;
    }

    @Override
    public int getName() {
        return R.string.secure_note;
        
    }
	
}
