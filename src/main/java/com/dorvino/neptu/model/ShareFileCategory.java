/*
 * Keeps a list of shared-file records (FileModel) and turns them into FileEntry records for
 * backup, while also browsing and sorting the cloud-side entries of the same category. Records
 * come either from a JSON list in the share box cache dir (scan) or from file paths handed over by
 * the phone (addFromPhone). shrink copies the checked records into mShrinkList, and
 * backupToFileEntry reads that list by index, so shrink has to run first; photos, audio, video and
 * office-type documents are passed to their own categories through CategoryManager. Cloud entries
 * inherited from SyncCategory form a tree by parent id and are queried by parent, type, keyword or
 * phone tag, then wrapped as CloudItem objects.
 */
package com.dorvino.neptu.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import com.dorvino.charger.Charger;
import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.CacheConfig.CacheDirs;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.NotifyingList;
import com.dorvino.neptu.util.StringComparator;
import com.dorvino.neptu.util.ThumbnailHelper;

import common.util.sortlist.AppLogger;
import common.util.sortlist.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareFileCategory extends SyncCategory {

	private static final String TAG = "ShareFileCategory";
	/**
	 * Receives the records that were in mList when addFromPhone starts, so the new batch of paths
	 * begins in an empty mList.
	 */
	private ArrayList<FileModel> storeList = new ArrayList<FileModel>();
	/**
	 * Static, so one value is shared by every instance; reset puts it back to 100.
	 */
	private static long maxId = 100;

	/**
	 * Set by addFromPhone to the category size from before the new batch, since the size is reset
	 * to 0 right after.
	 */
	private long storeSize = 0;


	/**
	 * Root of the primary external storage; getPath strips it from a backed-up file's path.
	 */
	private static final String HOST_PREFIX = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static final String SDCARD_PREFIX;

	static {
		// With more than one storage path, the second is taken as the card root. With only one,
		// both prefixes are equal, so getPath's first branch always matches first and a ":" prefix
		// never appears.
		List<String> paths = FileUtils.getStoragePaths();
		if (paths.size() > 1) {
			SDCARD_PREFIX = paths.get(1);
		} else {
			SDCARD_PREFIX = HOST_PREFIX;
		}
	}
	/**
	 * Each record has two flags: selected follows the page tick, and checked decides whether
	 * shrink picks it for backup.
	 */
	private NotifyingList<FileModel> mList = new NotifyingList<FileModel>(); // 存放传送记录
	// mShrinkList代表满足备份条件的传送记录->mFileChecked为true的记录
	private NotifyingList<FileModel> mShrinkList = new NotifyingList<FileModel>();

	/**
	 * Holds cloud items ticked or unticked for restore, at most one per id, kept that way by
	 * addToRestoreList.
	 */
	private LinkedList<CloudItem> restoreList = new LinkedList<CloudItem>();

	/**
	 * Returns the field itself, so whatever the caller adds or removes is what shrink,
	 * getUploadFiles and the sort helpers see.
	 */
	public NotifyingList<FileModel> getShareList() {
		return mList;
	}

	public NotifyingList<FileModel> getShrinkList() {
		return mShrinkList;
	}

	@Override
	public CategoryCode getCategory() {
		return CategoryCode.FILE;
	}

	// 将传送记录的选中状态选为参数对应的值
	public void setAllFilesSelected(boolean selected) {
		for (FileModel fm : mList) {
			fm.setFileSelected(selected);
		}
	}

	// 通过文件id设置mList中的相应的fileSelected状态
	public void setSingleFileSelectedById(long fileId, boolean selected) {
		for (FileModel fm : mList) {
			if (fm.getId() == fileId) {
				fm.setFileSelected(selected);
			}
		}
	}

	// 将mList中的fileChecked状态设置为与fileSelected状态一致
	public void copySelectedToChecked() {
		for (FileModel fm : mList) {
			fm.setFileChecked(fm.getFileSelected());
		}
	}

	@Override
	public void reset() {
		// The static counter is restored before the superclass resets its own state.
		maxId = 100;
		AppLogger.info(TAG, "ShareFileCategory reset: maxId = " + maxId);
		super.reset();
	}

	// mList中有一些传送记录，这些记录对应一些实际文件，
	// 将实际要备份到服务器上的文件(mList中mFileChecked为true)记录添加到mShrinkList中
	@Override
	public void shrink() {
		// Cleared first so a repeat call does not add records twice. Example: three records, two
		// of them checked with 10 and 20 bytes, give a list of 2, a selected size of 30, and
		// checked and backup counts of 2.
		mShrinkList.clear();
		long totalSize = 0;
		// 传送记录FileModel中有两个变量mFileSelected（决定页面是否选中）与mFileChecked(决定是否参与备份)
		// 满足条件(mFileChecked为true)的传送记录将被备份到服务器
		for (FileModel fm : mList) {
			if (fm.getFileChecked()) {
				mShrinkList.add(fm);
				totalSize += fm.getSize();
			}
		}
		setSelectedSize(totalSize);
		AppLogger.info(TAG, "share file backup count = " + mShrinkList.size());
		setCheckedCount(mShrinkList.size());
		setBackupCount(mShrinkList.size());
	}

	// 参数为手机传送的文件路径，这里将其加入到本地备份项中
	public Boolean addFromPhone(List<String> pathList) {
		// Earlier records and their total size are set aside before the size is zeroed, so the
		// counts set below cover only this batch.
		if (mList.size() > 0) {
			storeList.addAll(mList);
			mList.clear();
			storeSize = getSize();
		}
		setSize(0);
		MyApplication app = (MyApplication) MyApplication.getMyContext();
		// The MIME table is parsed the first time it is needed, because getMimeTypeForFile below
		// reads it.
		if (app.MIME_TYPES.size() == 0) {
			app.parseMimeType();
		}
		long total = 0;
		for (int i = 0; i < pathList.size(); i++) {
			AppLogger.debug(TAG, "path is " + pathList.get(i) + ",file exists:" + new File(pathList.get(i)).exists());
			// Paths that do not exist are skipped without notice. Because the id is the path
			// index, paths 0 and 2 existing and path 1 missing give ids 0 and 2.
			if (new File(pathList.get(i)).exists()) {
				FileModel item = new FileModel();
				item.setName(new File(pathList.get(i)).getName());
				item.setPath(pathList.get(i));
				// If the size cannot be read, the record is still added, keeping whatever size
				// FileModel held before.
				try {
					item.setFileSize(FileUtils.getFileSize(new File(pathList.get(i))));
				} catch (Exception e) {
					AppLogger.debug(TAG, "exception cause" + ":" + e.getMessage());
				}
				total += item.getSize();
				AppLogger.debug(TAG, "total size = " + total);
				// The record date is the file's last-modified time in milliseconds; the share date
				// is the moment of this call.
				item.setDate(new Date(new File(pathList.get(i)).lastModified()).getTime());
				item.setShareDate(System.currentTimeMillis());
				item.setFileCode(getFileTypeByName(item.getName()));
				item.setFileMimeType(app.getMimeTypeForFile(pathList.get(i)));
				item.setData(new File(pathList.get(i)).getAbsolutePath());
				// Every record from this method gets the same fixed parent id, 12, as scan also
				// uses.
				item.setParent(12L);
				item.setId(i);// 初始化Id赋值为以0开始的索引值
				item.setFileSelected(true);
				mList.add(item);
				setSize(getSize() + item.getSize());
			}
		}
		// When any file was added, every new record is marked selected and checked, and the
		// category counts and sizes are set to the batch totals. Example: two files of 5 and 7
		// bytes give count 2 and size 12.
		if (mList.size() > 0) {
			setSelected(true);
			setSelectedCount(mList.size());
			setSelectedSize(getSize());
			copySelectedToChecked();
			setChecked(true);
			setCheckedSize(getSize());
			setCheckedCount(mList.size());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int scan(Context context) {
		// Rebuilds the record list from scratch and returns how many records were loaded.
		mList.clear();
		File file = new File(CacheDirs.getShareBoxDir(context), "neptu_share_list.txt");
		long total = 0;
		// If the list file is missing, the list stays empty and the size ends up as 0.
		if (file.exists()) {
			try {
				JSONArray jsonArray = null;
				jsonArray = new JSONArray(FileUtils.readFile(file));
				AppLogger.info(TAG, "jsonArray is " + jsonArray.toString());
				for (int i = 0; i < jsonArray.length(); i++) {
					AppLogger.info(TAG, "jsonArray length is " + jsonArray.length());
					JSONObject json = jsonArray.getJSONObject(i);
					AppLogger.info(TAG, "jsonObject is " + json.toString());
					File mFile = new File(json.getString("filePath"));
					// Entries whose file no longer exists are dropped. The size is read again from
					// disk, while the dates and MIME type come from the JSON.
					if (mFile.exists()) {
						FileModel item = new FileModel();
						item.setName(json.getString("fileName"));
						item.setPath(json.getString("filePath"));
						item.setFileSize(FileUtils.getFileSize(new File(json.getString("filePath"))));
						total += item.getSize();
						item.setDate(json.getLong("fileDate"));
						item.setShareDate(json.getLong("fileShareDate"));
						item.setFileCode(getFileTypeByName(item.getName()));
						item.setFileMimeType(json.getString("fileType"));
						item.setData(mFile.getAbsolutePath());
						item.setParent(12L);
						item.setId(i);// 初始化Id赋值为以0开始的索引值
						item.setFileSelected(true);
						mList.add(item);
						setSize(getSize() + item.getSize());
					}
				}
				
			} catch (Exception e) {
				AppLogger.debug(TAG, "exception cause" + ":" + e.getMessage());
			}
		}
		// Unlike addFromPhone, this does not copy selected to checked, so shrink picks only
		// records whose checked flag other calls have set.
		setSelected(true);
		setSelectedCount(mList.size());
		// Overwrites the running size built up at each record with total, which counts only the
		// records loaded in this call.
		setSize(total);
		return mList.size();
	}

	/**
	 * Maps a file extension to a share type without regard to case, and the first branch that
	 * matches wins. Example: "Report.DOCX" gives FileCodeWord, while an extension in no list gives
	 * FileCodeOther. It never returns FileCodeFolder, so every result is one of the codes the type
	 * sorts expect.
	 */
	public static ShareFileCode getFileTypeByName(String name) {
		String ext = common.util.FileUtils.getExtension(name);
		ShareFileCode type = ShareFileCode.FileCodeOther;
		if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx")) {
			type = ShareFileCode.FileCodeXLS;
		} else if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx")) {
			type = ShareFileCode.FileCodeWord;
		} else if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx")) {
			type = ShareFileCode.FileCodePPT;
		} else if (ext.equalsIgnoreCase("pdf") || ext.equalsIgnoreCase("pdf")) {
			type = ShareFileCode.FileCodePDF;
		} else if (ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("jpg")
				|| ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("tiff")
				|| ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("icon")) {
			type = ShareFileCode.FileCodePhoto;
		} else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("mp2") || ext.equalsIgnoreCase("mpga")
				|| ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("m4p") || ext.equalsIgnoreCase("wav")
				|| ext.equalsIgnoreCase("ogg") || ext.equalsIgnoreCase("mid") || ext.equalsIgnoreCase("midi")
				|| ext.equalsIgnoreCase("amr") || ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("m3u")
				|| ext.equalsIgnoreCase("ram") || ext.equalsIgnoreCase("ra") || ext.equalsIgnoreCase("aif")
				|| ext.equalsIgnoreCase("aiff") || ext.equalsIgnoreCase("aifc") || ext.equalsIgnoreCase("flac")
				|| ext.equalsIgnoreCase("ape")) {
			type = ShareFileCode.FileCodeAudio;
		} else if (ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("mpg") || ext.equalsIgnoreCase("mpe")
				|| ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("qt") || ext.equalsIgnoreCase("mp4")
				|| ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mxu") || ext.equalsIgnoreCase("flv")
				|| ext.equalsIgnoreCase("wmx") || ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mkv")) {
			type = ShareFileCode.FileCodeVideo;
		} else if (ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("rtf") || ext.equalsIgnoreCase("cvs")
				|| ext.equalsIgnoreCase("xml") || ext.equalsIgnoreCase("css")) {
			type = ShareFileCode.FileCodeText;
		} else if (ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("zip")) {
			type = ShareFileCode.FileCodeZip;
		}
		return type;
	}

	@Override
	public void addFileEntry(FileEntry entry) {
		// Only entries of the backup group are kept; entries of any other group are dropped here.
		if(entry.getGroup() == EntryGroup.BACKUP.getCode()){
			super.addFileEntry(entry);
		}
	}
	
	@Override
	public void removeFileEntry(FileEntry entry){
		// Removes the entry from both the current and the backup lists, and only when it belongs
		// to the backup group.
		if(entry.getGroup() == EntryGroup.BACKUP.getCode()){
			currentEntries.remove(entry);
			backupEntries.remove(entry);
		}
	}
	
	@Override
	public LinkedList<FileEntry> getFileEntries(){
		// Each call drops zero-size entries from the backup list in place and returns the list
		// field itself. Folders are created with size 0, so the type test keeps them.
		LinkedList<FileEntry> temp = new LinkedList<FileEntry>();
		for(FileEntry entry : backupEntries){
			if(entry.getSize() == 0 && entry.getTypeCode()!=ShareFileCode.FileCodeFolder.getCode()){
				continue;
			}
			temp.add(entry);
		}
		backupEntries.clear();
		backupEntries.addAll(temp);
		return backupEntries;
	}

	@Override
	public LinkedList<CloudItem> getCloudItems() {
		// Wraps every current entry in a new CloudItem on each call, so ticks set on earlier items
		// are not carried over.
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (FileEntry entry : getCurrentFileEntries()) {
			list.addLast(createCloudItem(entry));
		}
		return list;
	}
	
	
	/**
	 * An item ticked or unticked again replaces its earlier entry, so each item is listed once,
	 * with its last tick.
	 */
	public void addToRestoreList(CloudItem item){
		// The break is needed because removing an element and then continuing a for-each over the
		// same LinkedList would throw ConcurrentModificationException. The item is added again at
		// the end, so the list runs in the order items were last touched.
		for (CloudItem listed : restoreList) {
			if (listed.getId() == item.getId()) {
				restoreList.remove(listed);
				break;
			}
		}
		this.restoreList.add(item);
	}
	
	/**
	 * Whether the item of the given id is listed with a tick. The items made by getChildItemById
	 * are new each time and carry none.
	 */
	public boolean isTickedForRestore(long id){
		for (CloudItem listed : restoreList) {
			if (listed.getId() == id) {
				return listed.isSelected();
			}
		}
		return false;
	}
	
	public LinkedList<CloudItem> getRestoreList(){
		return this.restoreList;
	}
	
	public void clearRestoreList(){
		this.restoreList.clear();
	}
	
	/**
	 * Case-insensitive substring match among the direct children of parentId; keyword must not be
	 * null here, unlike the per-phone variant.
	 */
	public LinkedList<CloudItem> getKeywordChildItems(String keyword,long parentId){
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (CloudItem item : getChildItemsByParentId(parentId)) {
			if(item.getEntry().getName().toLowerCase().contains(keyword.toLowerCase())){
				list.addLast(item);
			}
		}
		return list;
	}
	
	/**
	 * A null keyword means no name filter: every child with the given phone tag is returned.
	 */
	public LinkedList<CloudItem> getKeywordChildItemsFromOnePhone(String keyword,long parentId, int phoneTagId){
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (CloudItem item : getChildItemsByParentId(parentId)) {
			if(item.getEntry().getPhoneTagId()==phoneTagId){
				if(keyword!=null){
					if(item.getEntry().getName().toLowerCase().contains(keyword.toLowerCase())){
						list.addLast(item);
					}
				}else{
					list.addLast(item);
				}
			}
		}
		return list;
	}
	
	/**
	 * Searches every current entry whatever its parent, so matches can come from any folder.
	 */
	public LinkedList<CloudItem> getKeywordChildAllItems(String keyword){
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (FileEntry entry : getCurrentFileEntries()) {
			if(entry.getName().toLowerCase().contains(keyword.toLowerCase()))
			list.addLast(createCloudItem(entry));
		}
		return list;
	}
	
	/**
	 * Filters a list the caller already has, keeping its order.
	 */
	public LinkedList<CloudItem> getKeywordChildAllItems(List<CloudItem> filerList,String keyword){
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (CloudItem entry : filerList) {
			if(entry.getEntry().getName().toLowerCase().contains(keyword.toLowerCase()))
			list.addLast(entry);
		}
		return list;
	}
	
	/**
	 * Reads the pruned backup list from getFileEntries, not the current list the other queries
	 * use.
	 */
	public LinkedList<CloudItem> getPhoneTagIdChildAllItems(int phoneTagId){
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (FileEntry entry : getFileEntries()) {
			if(entry.getPhoneTagId()==phoneTagId){
				list.addLast(createCloudItem(entry));
			}
		}
		return list;
	}
	
	/**
	 * Matches the exact type code, so asking for the folder code returns folders only.
	 */
	public LinkedList<CloudItem> getChildItemsByType(int fileType) {
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (FileEntry entry : getCurrentFileEntries()) {
			if (entry.getTypeCode() == fileType) {
				list.addLast(createCloudItem(entry));
			}
		}
		return list;
	}

	/**
	 * Returns only direct children; deeper levels need getDescendants.
	 */
	public LinkedList<CloudItem> getChildItemsByParentId(long parentId) {
		LinkedList<CloudItem> list = new LinkedList<CloudItem>();
		for (FileEntry entry : getCurrentFileEntries()) {
			AppLogger.info(TAG, "getChildItemsByParentId:id = " + parentId + "parent = " + entry.getParent() + " id = " + entry.getId());
			if (entry.getParent() == parentId) {
				list.addLast(createCloudItem(entry));
			}
		}
		return list;
	}

	/**
	 * Matches folder-type entries only, and the name must match exactly, case included.
	 */
	public Boolean checkFolderIsExists(long parentId, String folderName) {
		for (FileEntry entry : getCurrentFileEntries()) {
			AppLogger.info(TAG, "getChildItemsByParentId:id = " + parentId + "parent = " + entry.getParent() + " id = "+ entry.getId());
			if (entry.getParent() == parentId && entry.getTypeCode()==ShareFileCode.FileCodeFolder.getCode()) {
				if(entry.getName().equals(folderName)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches a direct child of any type by exact, case-sensitive name.
	 */
	public Boolean checkFileIsExists(long parentId, String fileName) {
		for (CloudItem item : getChildItemsByParentId(parentId)) {
			AppLogger.info(TAG, "getChildItemsByParentId:id = " + parentId + "parent = " + item.getEntry().getParent() + " id = "+ item.getEntry().getId());
				if(item.getEntry().getName().equals(fileName)){
					return true;
				}
		}
		return false;
	}

	/**
	 * Returns a new CloudItem for the first entry with that id, or null when no current entry has
	 * it.
	 */
	public CloudItem getChildItemById(long id) {
		for (FileEntry entry : getCurrentFileEntries()) {
			AppLogger.info(TAG, "getChildItemById:id = " + id + "parent = " + entry.getParent() + " id = "+ entry.getId());
			if (entry.getId() == id) {
				return createCloudItem(entry);
			}
		}
		return null;
	}
	
	/**
	 * Finds the start entry in the backup list, then walks its children in the current list. An id
	 * not found gives an empty list, and a non-folder gives just itself. Example: folder 5 holding
	 * file 6 and folder 7, which holds file 8, gives [5,6,7,8] with folders included and [6,8]
	 * without.
	 */
	public LinkedList<FileEntry> getDescendants(long id,boolean isContainsFolder) {
		LinkedList<FileEntry> entries = new LinkedList<FileEntry>();
		FileEntry fileEntry = null;
		for (FileEntry entry : getFileEntries()) {
			if(entry.getId()==id){
				fileEntry = entry;
				break;
			}
		}
		if(fileEntry!=null){
			if(fileEntry.getTypeCode()==ShareFileCode.FileCodeFolder.getCode()){
				if(isContainsFolder){
					entries.add(fileEntry);
				}
				getDescendants(fileEntry.getId(),entries,isContainsFolder);
			}else{
				entries.add(fileEntry);
			}
		}
		return entries;
	}
	
	/**
	 * Parent links must form a tree: each call recurses into every child folder, so the depth
	 * follows the folder nesting. The entries are copied to a temporary list before iterating.
	 */
	private void getDescendants(long parentId,LinkedList<FileEntry> entries,boolean isContainsFolder) {
		LinkedList<FileEntry> tempEntries = new LinkedList<FileEntry>();
		tempEntries.addAll(getCurrentFileEntries());
		for(FileEntry fe : tempEntries){
			if(fe.getParent()==parentId){
				entries.add(fe);
				if(fe.getTypeCode()==ShareFileCode.FileCodeFolder.getCode()){
					if(!isContainsFolder){
						// The folder is added and then taken out again when folders are excluded;
						// remove drops its first equal occurrence.
						entries.remove(fe);
					}
					getDescendants(fe.getId(),entries,isContainsFolder);
				}
			}
		}
	}

	@Override
	public CloudItem createCloudItem(FileEntry entry) {
		// The file type comes from the name, with UNKNOWN when the name gives none.
		FileType fileType = FileType.parseFileName(entry.getName(), FileType.UNKNOWN);
		return new CloudItem(entry,fileType);
	}
	
	/**
	 * Integer division rounds down. Example: 3,500,000 gives "3M", 2048 gives "2K", and exactly
	 * 1048576 gives "1024K", since the tests are strictly greater than. Anything up to 1024 gives
	 * "1K".
	 */
	private String getFileSizeString(long fileSize){
		if(fileSize>1024*1024){
			return String.valueOf(fileSize/(1024*1024))+"M";
		}else if(fileSize>1024){
			return String.valueOf(fileSize/1024)+"K";
		}else{
			return "1K";
		}
	}

	private void setThumbPathForVideoPhotoFileEntry(FileModel fileModel, FileEntry entry) {
		boolean isPhoto = entry.getTypeCode() == ShareFileCode.FileCodePhoto.getCode();
		boolean isVideo = entry.getTypeCode() == ShareFileCode.FileCodeVideo.getCode();
		
		if (isPhoto || isVideo) {
			// The cache name is the rounded size plus the file name, so two files with the same
			// name and the same rounded size share one thumbnail.
			File file = new File(CacheDirs.getCacheDir(), "/"+getFileSizeString(fileModel.getSize())+"_"+fileModel.getName());
			String thumbnail = file.getAbsolutePath();
			// An existing thumbnail is reused without being made again; if making a new one fails,
			// the entry gets no thumbnail.
			if (!file.exists()) {
				boolean success = isVideo?
							ThumbnailHelper.saveVideoThumbnail(fileModel.getPath(), thumbnail):
							ThumbnailHelper.savePhotoThumbnail(fileModel.getPath(), thumbnail);
				if (!success) {
					thumbnail = null;
				}
			}
			
			entry.setThumbData(thumbnail);
			
			try {
				// The size is read only when a thumbnail path is set; otherwise it is 0.
				entry.setThumbSize(thumbnail != null ? (int) FileUtils.getFileSize(file) : 0);
			} catch (Exception e) {
				AppLogger.error(TAG, "get file size error");
			}
		}
	}
	
	@Override
	public int backupToFileEntry(int index,FileEntry entry) {
		int isSuccess = 0;
		FileModel fileModel = mShrinkList.get(index);
		CategoryCode code = getFileCategoryCode(fileModel);
		if (code == CategoryCode.FILE) {
			entry.setData(fileModel.getPath());
			entry.setName(fileModel.getName());
			entry.setTypeCode(fileModel.getFileCode().getCode());
			AppLogger.info(TAG, "create time is " + fileModel.getDate() + " time is " + fileModel.getDate() / 1000);
			// The record date is in milliseconds; the entry's times are stored in seconds.
			entry.setCreateTime(fileModel.getDate() / 1000);
			entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
			entry.setModifiedTime(System.currentTimeMillis() / 1000);
			entry.setSize(fileModel.getSize());
			entry.setTag(getCategory().getCode());
			entry.setParent(fileModel.getParent());
			AppLogger.info(TAG, "entry name is " + entry.getName() + " model name is " + fileModel.getName());
			isSuccess = SyncHandler.getInstance().matchChargerDigest(entry);
			if(isSuccess!=2){
				setThumbPathForVideoPhotoFileEntry(fileModel,entry);
				if (fileModel.getFileCode() == ShareFileCode.FileCodePhoto) {
					setFileEntryLabel(fileModel, entry);
				}
			}
		} else {
			isSuccess = CategoryManager.getInstance().getCategory(code).backupToFileEntry(fileModel, entry);
		}
		return isSuccess;

	}

	/**
	 * Photo, audio and video follow the file code; other records fall to DOCUMENT by extension,
	 * else FILE. Example: "deck.pps" has code Other but still becomes DOCUMENT, while "notes.txt"
	 * stays FILE.
	 */
	private CategoryCode getFileCategoryCode(FileModel fileModel) {
		CategoryCode code = CategoryCode.FILE;
		ShareFileCode codeType = fileModel.getFileCode();
		if (codeType == ShareFileCode.FileCodePhoto) {
			code = CategoryCode.PHOTO;
		} else if (codeType == ShareFileCode.FileCodeAudio) {
			code = CategoryCode.AUDIO;
		} else if (codeType == ShareFileCode.FileCodeVideo) {
			code = CategoryCode.VIDEO;
		} else if (isWpsCategory(fileModel.getName())) {
			code = CategoryCode.DOCUMENT;
		}
		return code;
	}

	private boolean isWpsCategory(String name) {
		String ext = common.util.FileUtils.getExtension(name);
		return ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("dot") || ext.equalsIgnoreCase("docx")
				|| ext.equalsIgnoreCase("wps") || ext.equalsIgnoreCase("wpt") || ext.equalsIgnoreCase("dps")
				|| ext.equalsIgnoreCase("dpt") || ext.equalsIgnoreCase("rtf") || ext.equalsIgnoreCase("ppt")
				|| ext.equalsIgnoreCase("pot") || ext.equalsIgnoreCase("pps") || ext.equalsIgnoreCase("pptx")
				|| ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("et") || ext.equalsIgnoreCase("ett")
				|| ext.equalsIgnoreCase("xlt") || ext.equalsIgnoreCase("xlsx") || ext.equalsIgnoreCase("pdf");
	}

	/**
	 * Builds a 63-byte label. Width is written at offset 0, height at 2, a zero byte at 4, and
	 * latitude and longitude scaled by 10,000,000 at offsets 5 and 9. Example: latitude 31.21 is
	 * written as 312100000. A photo with no GPS tags gets 0 in both.
	 */
	private void setFileEntryLabel(FileModel fileModel, FileEntry entry) {
		// label
		byte[] label = new byte[63];
		int[] photoWidthHeight = ShareFileCategory.getImageWidthHeight(fileModel.getPath());
		labelWriteShortInt(photoWidthHeight[0], label, 0); // width
		labelWriteShortInt(photoWidthHeight[1], label, 2); // height
		label[4] = 0; // filter
		float lat = getPhotoLocationLat(fileModel.getPath());
		labelWriteInt((int) (lat * 10000000), label, 5);
		float lng = getPhotoLocationLng(fileModel.getPath());
		labelWriteInt((int) (lng * 10000000), label, 9);
		entry.setLabel(label);
	}

	/**
	 * 获取图片的宽和高，不将图片完全加载到内存
	 * 
	 * @param filePath
	 * @return int[width, height]
	 */
	public static int[] getImageWidthHeight(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag set, decodeFile returns no bitmap and only fills outWidth and outHeight,
		// so the image is never loaded into memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	private float getPhotoLocationLat(String photoPath) {
		AppLogger.info(TAG, "getPhotoLocationLat:path is " + photoPath);
		// Stays 0 when the tags are missing or reading them fails.
		float lat = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(photoPath);
			String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			if (latitude != null && latitudeRef != null) {
				lat = convertRationalLatLonToFloat(latitude, latitudeRef);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lat;
	}

	private float getPhotoLocationLng(String photoPath) {
		AppLogger.info(TAG, "getPhotoLocationLng:path is " + photoPath);
		// Stays 0 when the tags are missing or reading them fails.
		float lng = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(photoPath);
			String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			if (longitude != null && longitudeRef != null) {
				lng = convertRationalLatLonToFloat(longitude, longitudeRef);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lng;
	}

	/**
	 * Expects three "num/den" parts separated by commas: degrees, minutes and seconds. Example:
	 * "31/1,12/1,3600/100" gives 31 + 12/60 + 36/3600 = 31.21, and a ref of "S" or "W" makes it
	 * negative.
	 */
	private static float convertRationalLatLonToFloat(String rationalString, String ref) {
		String[] parts = rationalString.split(",");
		String[] pair = parts[0].split("/");
		double degrees = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
		pair = parts[1].split("/");
		double minutes = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());
		pair = parts[2].split("/");
		double seconds = Double.parseDouble(pair[0].trim()) / Double.parseDouble(pair[1].trim());

		double result = degrees + (minutes / 60) + (seconds / 3600);
		if ((ref.equals("S")) || (ref.equals("W"))) {
			return (float) -result;
		} else {
			return (float) result;
		}
	}

	/**
	 * Unlike backupToFileEntry, this also computes the MD5 of the whole file and stores the folder
	 * path in the label, written with writeUTF, which puts a two-byte length before modified
	 * UTF-8.
	 */
	private FileEntry createFileEntry(FileModel fileModel) {
		FileEntry entry = new FileEntry();

		entry.setData(fileModel.getPath());
		entry.setName(fileModel.getName());
		entry.setTypeCode(fileModel.getFileCode().getCode());
		AppLogger.info(TAG, "create time is " + fileModel.getDate() + " time is " + fileModel.getDate() / 1000);
		entry.setCreateTime(fileModel.getDate() / 1000);
		entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
		entry.setModifiedTime(System.currentTimeMillis() / 1000);
		AppLogger.info(TAG, "entry name is " + entry.getName() + " model name is " + fileModel.getName());
		setThumbPathForVideoPhotoFileEntry(fileModel,entry);
		entry.setSize(fileModel.getSize());
		entry.setTag(getCategory().getCode());
		entry.setDataMD5(Md5Util.md5Digest(new File(fileModel.getPath())));
		entry.setParent(fileModel.getParent());

		// backup path
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// header
			String path = getPath(fileModel.getPath(), fileModel.getName());
			// The header is told whether the path is on the card, which getPath marks with a
			// leading ":".
			entry.setHeader(encodeSDCard(entry.getHeader(), path.startsWith(":")));
			dos.writeUTF(path);

			byte[] data = baos.toByteArray();
			baos.close();
			dos.close();

			// If the encoded path is longer than 97 bytes, the path is worked out again with a
			// limit of 97. A full path longer than 97 characters then falls back to "Other".
			if (data.length <= 97) {
				entry.setLabel(data);

			} else {
				ByteArrayOutputStream lbaos = new ByteArrayOutputStream();
				DataOutputStream ldos = new DataOutputStream(lbaos);

				entry.setName(fileModel.getName());

				// header
				path = getPath(fileModel.getPath(), fileModel.getName(), 97);
				entry.setHeader(encodeSDCard(entry.getHeader(), path.startsWith(":")));
				ldos.writeUTF(path);

				entry.setLabel(lbaos.toByteArray());
				lbaos.close();
				ldos.close();
			}

		} catch (IOException e) {
			AppLogger.errorWithCause(TAG, "backupToFileEntry io error: " + e.getMessage() + "|" + e.toString(), e);
		} catch (Exception e) {
			AppLogger.errorWithCause(TAG, "backupToFileEntry error: " + e.getMessage() + "|" + e.toString(), e);
		}
		return entry;
	}

	/**
	 * Fills in the metadata of entries that already carry a file path in their data field.
	 * createTime gets the file's last-modified value in milliseconds, while the other times are in
	 * seconds.
	 */
	public void convertToFileModeEntries(List<FileEntry> entries) {
		for (FileEntry entry : entries) {
			AppLogger.info(TAG, "file path is " +entry.getData());
			entry.setCreateTime(new Date(new File(entry.getData()).lastModified()).getTime());
			entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
			entry.setModifiedTime((int) (System.currentTimeMillis() / 1000));
			entry.setTag(CategoryCode.FILE.getCode());
			// Parent and tag are both set to the FILE category code.
			entry.setParent(CategoryCode.FILE.getCode());
			entry.setTypeCode(getFileTypeByName(entry.getName()).getCode());
		}
	}

	/**
	 * 创建文件夹
	 * @param dirName 文件夹名
	 * @param parentId 父文件夹Id
	 * @return 根据参数创建的文件夹Charger.FileEntry
	 */
	public FileEntry createFolder(String dirName,long parentId){
		Charger.FileEntry entry = new Charger.FileEntry();
		entry.setName(dirName);
		entry.setTag(getCategory().getCode());
		entry.setTypeCode(ShareFileCode.FileCodeFolder.getCode());
		entry.setThumbSize(0);
		entry.setThumbData(null);
		entry.setThumbRawData(null);
		entry.setRawData(null);
		entry.setData(null);
		entry.setSize(0L);
		entry.setGroup(getGroup().getCode());
		entry.setParent(parentId);
		entry.setDataMD5(Md5Util.md5Of(String.valueOf(parentId)+dirName));
		entry.setCreateTime(System.currentTimeMillis() / 1000);
		entry.setTimeIntervalSince1970(System.currentTimeMillis() / 1000);
		entry.setModifiedTime((int) (System.currentTimeMillis() / 1000));
		AppLogger.info(TAG, "createFolder:parentId = " + entry.getParent() + " id = "+ entry.getId());
		return entry;
	}
	
	@Override
	public List<FileEntry> getUploadFiles() {
		// Picks records by the selected flag from mList, not by the checked flag, and builds each
		// entry anew, hashing the whole file every call.
		List<FileEntry> list = new NotifyingList<FileEntry>();
		for (FileModel model : mList) {
			if (model.getFileSelected()) {
				FileEntry entry = createFileEntry(model);
				list.add(entry);
			}
		}
		return list;
	}

	protected String getPath(String path, String name) {
		// The default limit on the full path length is 128 characters.
		return getPath(path,name,128);
	}

	/**
	 * Returns the folder part of the path relative to its storage root. Example: with a root of
	 * "/storage/emulated/0", "/storage/emulated/0/Download/a.pdf" named "a.pdf" gives "/Download",
	 * and a file right in the root gives "". On the card the result starts with ":". A path too
	 * long, outside both roots, or not ending in the name gives "Other".
	 */
	protected String getPath(String path, String name, int maxPathLength) {
		String prefix = "Other";
		if (path.startsWith(HOST_PREFIX) && path.endsWith(name) && path.length() <= maxPathLength) {
			prefix = path.substring(HOST_PREFIX.length(), path.length() - name.length() - 1);
		} else if (path.startsWith(SDCARD_PREFIX) && path.endsWith(name) && path.length() <= maxPathLength) {
			prefix = ":"
					+ path.substring(SDCARD_PREFIX.length(), path.length() - name.length() - 1);
		} else {
			prefix = "Other";
			if (path.length() > maxPathLength) {
				AppLogger.error("MediaCategory", "path is too long: " + path);
			}
		}
		return prefix;
	}

	/**
	 * Folders always come first, then files, each group sorted on its own: 1 by time, 2 by name, 3
	 * by name for folders and by type for files. Any other value keeps the original order. The
	 * given list is cleared, refilled and returned.
	 */
	public LinkedList<CloudItem> sortShareFileList(LinkedList<CloudItem> fileList, int sortType) {
		LinkedList<CloudItem> folderList = new LinkedList<CloudItem>();
		LinkedList<CloudItem> returnList = new LinkedList<CloudItem>();
		for(CloudItem item : fileList){
			if(item.getTypeCode()==ShareFileCode.FileCodeFolder.getCode()){
				folderList.add(item);
			}else{
				returnList.add(item);
			}
		}
		fileList.clear();
		if (sortType == 1) {
			folderList = sortByTime(folderList);
			returnList = sortByTime(returnList);
		} else if (sortType == 2) {
			folderList = sortByName(folderList);
			returnList = sortByName(returnList);
		} else if (sortType == 3) {
			folderList = sortByName(folderList);
			returnList = sortByType(returnList);
		}
		fileList.addAll(folderList);
		fileList.addAll(returnList);
		return fileList;
	}

	private LinkedList<CloudItem> sortByTime(LinkedList<CloudItem> fileList) {
		// 低效排序
		for (int i = 0; i < fileList.size() - 1; i++) {
			for (int j = i + 1; j < fileList.size(); j++) {
				if (new Date(fileList.get(i).getModifiedTime()).before(new Date(fileList.get(j).getModifiedTime()))) {
					// 交换
					CloudItem temp = fileList.get(i);
					fileList.set(i, fileList.get(j));
					fileList.set(j, temp);
				}
			}
		}
		return fileList;
	}

	private LinkedList<CloudItem> sortByName(LinkedList<CloudItem> fileList) {
		AppLogger.info(TAG, "sortByName");
		// Items are grouped by their key, the groups are sorted by CloudItem's natural order, then
		// joined in KEYS order. Every item's key has to be one of KEYS, or map.get returns null.
		Map<String, LinkedList<CloudItem>> map = new HashMap<String, LinkedList<CloudItem>>(CloudItem.KEYS.length);
		for (String key : CloudItem.KEYS) {
			map.put(key, new LinkedList<CloudItem>());
		}
		AppLogger.info(TAG, "build pinyin");
		for (CloudItem item : fileList) {
			map.get(item.getKey()).add(item);
		}
		AppLogger.info(TAG, "sort list");
		for (LinkedList<CloudItem> value : map.values()) {
			if (value.size() > 0) {
				Collections.sort(value);
			}
		}
		AppLogger.info(TAG, "marshal result");
		LinkedList<CloudItem> result = new LinkedList<CloudItem>();
		for (String key : CloudItem.KEYS) {
			LinkedList<CloudItem> list = map.get(key);
			if (list.size() > 0) {
				result.addAll(list);
			}
		}
		return result;
	}

	private LinkedList<CloudItem> sortByType(LinkedList<CloudItem> fileList) {
		// Files are grouped in this fixed type order, each group by extension and then name. A
		// type code not in the list, such as a folder, would find no group, which is why
		// sortShareFileList takes folders out first.
		Integer[] shareFileTypes = new Integer[] { ShareFileCode.FileCodePhoto.getCode(),
				ShareFileCode.FileCodeVideo.getCode(), ShareFileCode.FileCodeAudio.getCode(),
				ShareFileCode.FileCodeWord.getCode(), ShareFileCode.FileCodeXLS.getCode(),
				ShareFileCode.FileCodePPT.getCode(), ShareFileCode.FileCodePDF.getCode(),
				ShareFileCode.FileCodeZip.getCode(), ShareFileCode.FileCodeText.getCode(),
				ShareFileCode.FileCodeOther.getCode() };
		Map<Integer, LinkedList<CloudItem>> map = new HashMap<Integer, LinkedList<CloudItem>>(shareFileTypes.length);
		LinkedList<CloudItem> result = new LinkedList<CloudItem>();
		for (Integer fileType : shareFileTypes) {
			map.put(fileType, new LinkedList<CloudItem>());
		}
		for (CloudItem item : fileList) {
			map.get(item.getTypeCode()).add(item);
		}
		for (Integer fileType : shareFileTypes) {
			if (map.get(fileType) != null) {
				result.addAll(sortByExtName(map.get(fileType)));
			}
		}
		return result;
	}

	private LinkedList<CloudItem> sortByExtName(LinkedList<CloudItem> fileList) {
		LinkedList<CloudItem> tempList = new LinkedList<CloudItem>();
		// Items are grouped by extension, the groups are ordered by StringComparator through a
		// TreeMap, and each group is then sorted by name.
		Map<String, LinkedList<CloudItem>> extMap = new HashMap<String, LinkedList<CloudItem>>();
		for (CloudItem shareFileItem : fileList) {
			String extName = common.util.FileUtils.getExtension(shareFileItem.getName());
			if (!extMap.containsKey(extName)) {
				extMap.put(extName, new LinkedList<CloudItem>());
			}
		}
		for (CloudItem shareFileItem : fileList) {
			String extName = common.util.FileUtils.getExtension(shareFileItem.getName());
			extMap.get(extName).add(shareFileItem);
		}
		for (LinkedList<CloudItem> value : sortMapByKey(extMap).values()) {
			tempList.addAll(sortByName(value));
		}
		return tempList;
	}

	private Map<String, LinkedList<CloudItem>> sortMapByKey(Map<String, LinkedList<CloudItem>> oriMap) {
		// Returns a TreeMap copy of the map; a null map gives null.
		if (oriMap == null) {
			AppLogger.info(TAG, "map is null or enpty");
			return null;
		}
		Map<String, LinkedList<CloudItem>> sortedMap = new TreeMap<String, LinkedList<CloudItem>>(new StringComparator());
		sortedMap.putAll(oriMap);
		return sortedMap;
	}

	// 传送编辑模式中的三种排序逻辑(Time Name Type)
	public List<FileModel> sortBackupShareFileList(List<FileModel> fileList, int sortType) {
		// 1 sorts by date, 2 by name key, 3 by type. Any other value returns the given list
		// itself, and a date sort also reorders the given list in place.
		List<FileModel> returnList = new ArrayList<FileModel>();
		if (sortType == 1) {
			returnList = backupSortByTime(fileList);
		} else if (sortType == 2) {
			returnList = backupSortByName(fileList);
		} else if (sortType == 3) {
			returnList = backupSortByType(fileList);
		} else {
			returnList = fileList;
		}
		return returnList;
	}

	private List<FileModel> backupSortByTime(List<FileModel> fileList) {
		// 低效排序
		for (int i = 0; i < fileList.size() - 1; i++) {
			for (int j = i + 1; j < fileList.size(); j++) {
				if (new Date(fileList.get(i).getDate()).before(new Date(fileList.get(j).getDate()))) {
					// 交换
					FileModel temp = fileList.get(i);
					fileList.set(i, fileList.get(j));
					fileList.set(j, temp);
				}
			}
		}
		return fileList;
	}

	private List<FileModel> backupSortByName(List<FileModel> List) {
		AppLogger.info(TAG, "sortByName");
		// Same bucketing as sortByName, using FileModel keys; the CloudItem key count only sizes
		// the map.
		Map<String, List<FileModel>> map = new HashMap<String, List<FileModel>>(CloudItem.KEYS.length);
		for (String key : FileModel.KEYS) {
			map.put(key, new ArrayList<FileModel>());
		}
		AppLogger.info(TAG, "build pinyin");
		for (FileModel item : List) {
			map.get(item.getKey()).add(item);
		}
		AppLogger.info(TAG, "sort list");
		for (List<FileModel> value : map.values()) {
			if (value.size() > 0) {
				Collections.sort(value);
			}
		}
		AppLogger.info(TAG, "marshal result");
		List<FileModel> result = new ArrayList<FileModel>();
		for (String key : FileModel.KEYS) {
			List<FileModel> list = map.get(key);
			if (list.size() > 0) {
				result.addAll(list);
			}
		}
		return result;
	}

	private List<FileModel> backupSortByType(List<FileModel> fileList) {
		// Within each type, records are ordered newest first rather than by name. Every code
		// getFileTypeByName can return is in this list, so records from scan and addFromPhone
		// always find a group.
		Integer[] shareFileTypes = new Integer[] { ShareFileCode.FileCodePhoto.getCode(),
				ShareFileCode.FileCodeVideo.getCode(), ShareFileCode.FileCodeAudio.getCode(),
				ShareFileCode.FileCodeWord.getCode(), ShareFileCode.FileCodeXLS.getCode(),
				ShareFileCode.FileCodePPT.getCode(), ShareFileCode.FileCodePDF.getCode(),
				ShareFileCode.FileCodeZip.getCode(), ShareFileCode.FileCodeText.getCode(),
				ShareFileCode.FileCodeOther.getCode() };
		Map<Integer, List<FileModel>> map = new HashMap<Integer, List<FileModel>>(shareFileTypes.length);
		List<FileModel> result = new ArrayList<FileModel>();
		for (Integer fileType : shareFileTypes) {
			map.put(fileType, new ArrayList<FileModel>());
		}
		for (FileModel item : fileList) {
			AppLogger.info(TAG, "item code = " + item.getFileCode().getCode());
			map.get(item.getFileCode().getCode()).add(item);
		}
		for (Integer fileType : shareFileTypes) {
			if (map.get(fileType) != null) {
				result.addAll(backupSortByTime(map.get(fileType)));
			}
		}
		return result;
	}

	@Override
	public int getName() {
		// Returns a string resource id, not text.
		return R.string.collection_box;
	}

	@Override
	public int getIcon() {
		return R.mipmap.doc;
	}
}
