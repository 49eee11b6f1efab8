/*
 * Keeps a media category's file entries in three groups (backup, secret and trash) and, for the
 * backup group, a current list filtered by phone tag. Adding or removing entries marks a cached
 * CloudItem list stale, and getCloudItems rebuilds it on its next call. Several searches build
 * fresh CloudItem lists from the backup entries by name, phone tag or user label. getPath and
 * getData turn a file path into a stored directory form and back, with paths on the second storage
 * root marked by SDCARD. Selection state is one byte per media, indexed by scan id.
 */
package com.dorvino.neptu.model;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dorvino.charger.Charger;
import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.util.FileUtils;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class MediaCategory extends SyncCategory {
	private static final String TAG = "MediaCategory";

	public static final int MAX_MEDIA_DURATION = 0xFFFF;
	/**
	 * Sizes the two selection arrays, so every scan id used with them must be below this, or the
	 * access throws ArrayIndexOutOfBoundsException.
	 */
	public static final int MAX_MEDIA_FILE_NUM = 100000;
	/**
	 * Marker that getPath puts in front of directories on the second storage root and that getData
	 * strips off again.
	 */
	protected static final String SDCARD = ":";

	/**
	 * Leaves an empty file where a thumbnail that could not be made belongs, as
	 * BackupTask.onThumbReady does, so the backup's write does not wait for it.
	 */
	protected void keepEmptyThumbnail(File thumbFile) {
		try {
			thumbFile.createNewFile();
		} catch (IOException e) {
			AppLogger.errorWithCause(TAG, "backupToFileEntry thumb error: " + e.getMessage(), e);
		}
	}

	/* To save mediaselected info */
	public byte[] mediaSelectedInfo = new byte[MAX_MEDIA_FILE_NUM];
	/**
	 * Only setSelectAllMediaItems writes this array in the shown code; the single-media and bucket
	 * methods touch mediaSelectedInfo alone.
	 */
	public byte[] mediaCheckedInfo = new byte[MAX_MEDIA_FILE_NUM];

	private static final String HOST_PREFIX = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * The second entry of FileUtils.getStoragePaths() when there is more than one; otherwise it
	 * equals HOST_PREFIX, so getPath's first branch always matches first and no result gets the
	 * SDCARD marker.
	 */
	private static final String SDCARD_PREFIX;
	static {
		List<String> storagePaths = FileUtils.getStoragePaths();
		if (storagePaths.size() > 1) {
			SDCARD_PREFIX = storagePaths.get(1);
		} else {
			SDCARD_PREFIX = HOST_PREFIX;
		}
	}

	/**
	 * Dirty flag for mCloudItems: every change to the entry lists sets it, and only getCloudItems
	 * clears it after a rebuild.
	 */
	private boolean entryListChanged = true;

	public MediaCategory() {
		super();
	};

	protected HashMap<String, MediaModel> mediaPath2Model = new HashMap<String, MediaModel>();

	private LinkedList<Charger.FileEntry> secretEntries = new LinkedList<Charger.FileEntry>();

	private LinkedList<Charger.FileEntry> trashEntries = new LinkedList<Charger.FileEntry>();

	/**
	 * Stays null until the first getCloudItems call, so getChildItems can return null before then.
	 */
	private LinkedList<CloudItem> mCloudItems;

	@Override
	public void reset() {
		super.reset();
		secretEntries.clear();
		trashEntries.clear();
		if (mCloudItems != null) {
			mCloudItems.clear();
		}
		entryListChanged = true;
	}

	public void removeMediaModel(MediaModel model) {

	}

	/**
	 * Sets the flag to true, which makes the next getCloudItems rebuild.
	 */
	public void resetListChangedStatus() {
		entryListChanged = true;
	}

	@Override
	public void readFileEntriesToCurrentList(int smartTagId) {
		AppLogger.debug(TAG, "readFileEntriesToCurrentList:tagId = "
				+ smartTagId);
		currentEntries.clear();
		// Tag id -1 means no filter, and both branches copy every backup entry in order.
		if (smartTagId == -1) {
			if (getCategory() == CategoryCode.PHOTO) {
				AppLogger.debug(TAG, "Photo add");
				for (FileEntry entry : backupEntries) {
					currentEntries.add(entry);
				}
			} else {
				currentEntries.addAll(backupEntries);
			}
		} else {
			List<Long> smartTagIds = FileLabelHandler.getInstance()
					.getPhoneTagIds();
			for (FileEntry entry : backupEntries) {
				AppLogger.debug(TAG, "entry tagid = " + entry.getPhoneTagId());
				// Tag id 0 selects the entries whose phone tag is not a known one
				if (smartTagId == 0) {
					// The cast is needed because the list holds Long values, and contains with an
					// int argument would box it to an Integer that never equals any of them.
					if (!smartTagIds.contains((long) entry.getPhoneTagId())) {
						currentEntries.add(entry);
					}
				} else {
					if (entry.getPhoneTagId() == smartTagId) {
						currentEntries.add(entry);
					}
				}
			}
		}
		// The count follows the filtered size, and setSelectAllMediaItems uses it as the fill
		// range.
		setCount(currentEntries.size());
		resetListChangedStatus();
	}

	protected abstract Charger.FileEntry createFileEntry(File apmRealFile);

	@Override
	public void addFileEntry(FileEntry entry) {
		// New entries go to the front of their list. A backup entry joins the current list only
		// when its phone tag equals the current tag id.
		if (entry.getGroup() == EntryGroup.BACKUP.getCode()) {
			backupEntries.addFirst(entry);
			if (entry.getPhoneTagId() == FileLabelHandler.getInstance()
					.getCurrentTagId()) {
				currentEntries.addFirst(entry);
			}
		} else if (entry.getGroup() == EntryGroup.SECRET.getCode()) {
			secretEntries.addFirst(entry);
		} else {
			trashEntries.addFirst(entry);
		}
		entryListChanged = true;
	}

	@Override
	public void removeFileEntry(Charger.FileEntry fileEntry) {
		if (fileEntry.getGroup() == EntryGroup.BACKUP.getCode()) {
			currentEntries.remove(fileEntry);
			backupEntries.remove(fileEntry);
		} else if (fileEntry.getGroup() == EntryGroup.SECRET.getCode()) {
			secretEntries.remove(fileEntry);
		} else {
			trashEntries.remove(fileEntry);
		}
		entryListChanged = true;
	}

	@Override
	public LinkedList<FileEntry> getFileEntries() {
		// Chooses the list by the category's group; anything other than BACKUP or SECRET gets the
		// trash list.
		return getGroup() == EntryGroup.BACKUP ? backupEntries
				: (getGroup() == EntryGroup.SECRET ? secretEntries
						: trashEntries);
	}

	public void addMediaFileToList(Context context, Uri uri) {

	}

	/**
	 * Get media model by file path
	 */
	public MediaModel getMediaModelForFilePath(String filePath) {
		return mediaPath2Model.get(filePath);
	}

	protected String getPath(String item, String key) {
		return getPath(item, key, 128);
	}

	/**
	 * Gives the directory part of item, with key and one separator dropped. Items under the
	 * storage root come back relative to it, and items under SDCARD_PREFIX get ':' in place of
	 * it. Anything else, or anything over maxLength bytes, gives "Other". Example: root
	 * "/storage/emulated/0", item "/storage/emulated/0/DCIM/a.jpg", key "a.jpg" gives "/DCIM".
	 */
	protected String getPath(String item, String key, int maxLength) {
		String path = "Other";
		// The limit counts bytes in the default charset, so a path with multi-byte characters
		// reaches it with fewer characters. The substring end drops the key plus the one character
		// before it, which is taken to be the separator.
		if (item.startsWith(HOST_PREFIX) && item.endsWith(key)
				&& item.getBytes().length <= maxLength) {
			String sub = item.substring(HOST_PREFIX.length(),
					item.length() - key.length() - 1);
			path = sub;
		} else if (item.startsWith(SDCARD_PREFIX) && item.endsWith(key)
				&& item.getBytes().length <= maxLength) {
			String sub = item.substring(SDCARD_PREFIX.length(),
					item.length() - key.length() - 1);
			path = SDCARD + sub;
		} else if (item.getBytes().length > maxLength) {
			AppLogger.error(TAG, "path is too long: " + item);
		}
		return path;
	}

	/**
	 * Reverses getPath. With the root from getPath's example, path "/DCIM" and key "a.jpg" give
	 * "/storage/emulated/0/DCIM/a.jpg". "Other" goes under cacheDir, and a path starting with ':'
	 * goes under SDCARD_PREFIX without the marker. Share-box files ignore path and sit directly in
	 * the cache dir.
	 */
	protected String getData(File cacheDir, String path, String key,
			boolean inShareBox) {
		if (inShareBox) {
			File shareBoxDir = CacheConfig.CacheDirs.getCacheDir();
			File sharedFile = new File(shareBoxDir, key);
			return sharedFile.getAbsolutePath();
		}
		File dir = null;
		if (path.equals("Other")) {
			dir = new File(cacheDir, path);
		} else if (path.startsWith(SDCARD)) {
			dir = new File(SDCARD_PREFIX, path.substring(1, path.length()));
		} else {
			dir = new File(HOST_PREFIX, path);
		}
		// Creates the parent directory so the returned path can be written to. The result of
		// mkdirs is not checked.
		dir.mkdirs();
		File file = new File(dir, key);
		return file.getAbsolutePath();
	}

	@Override
	public LinkedList<CloudItem> getCloudItems() {
		// Rebuilds only when marked stale; otherwise it returns the same list instance that
		// getChildItems also hands out.
		if (entryListChanged) {
			mCloudItems = new LinkedList<CloudItem>();
			for (FileEntry entry : getCurrentFileEntries()) {
				mCloudItems.addLast(createCloudItem(entry));
			}
			// Every category except VIDEO gets the items in the reverse order of the current
			// entries.
			if (getCategory().getCode() != CategoryCode.VIDEO.getCode()) {
				Collections.reverse(mCloudItems);
			}
			entryListChanged = false;
		}
		return mCloudItems;
	}

	public LinkedList<CloudItem> getChildItems() {
		return mCloudItems;
	}

	public LinkedList<CloudItem> getKeywordChildItems(String keyword) {
		AppLogger.debug(TAG, "category:" + getCategory() + "search keyword:"
				+ keyword);
		LinkedList<CloudItem> childItems = new LinkedList<CloudItem>();
		for (FileEntry entry : getCurrentFileEntries()) {
			AppLogger.debug(TAG, "entry name:" + entry.getName());
			// Case-insensitive substring match over the current entries only; keyword must be
			// non-null here.
			if (entry.getName().toLowerCase()
					.contains(keyword.toLowerCase())) {
				AppLogger.debug(TAG, "keywords match");
				childItems.addLast(createCloudItem(entry));
			}
		}
		return childItems;
	}

	public LinkedList<CloudItem> getKeywordChildItemsFromOnePhone(
			String keyword, int tagID) {
		AppLogger.debug(TAG, "category:" + getCategory() + "search keyword");
		LinkedList<CloudItem> childItems = new LinkedList<CloudItem>();
		// Searches all backup entries, whatever the current filter. A null keyword returns every
		// entry with that phone tag.
		for (FileEntry entry : getBackupFileEntries()) {
			AppLogger.debug(TAG, "entry name:" + entry.getName());
			if (entry.getPhoneTagId() == tagID) {
				if (keyword != null) {
					if (entry.getName().toLowerCase()
							.contains(keyword.toLowerCase())) {
						AppLogger.debug(TAG, "keywords match");
						childItems.addLast(createCloudItem(entry));
					}
				} else {
					childItems.addLast(createCloudItem(entry));
				}
			}

		}
		return childItems;
	}

	public LinkedList<CloudItem> getPhoneTagIdChildItems(int tagID) {
		AppLogger.debug(TAG, "category:" + getCategory() + "search phone id");
		LinkedList<CloudItem> childItems = new LinkedList<CloudItem>();
		for (FileEntry entry : getBackupFileEntries()) {
			AppLogger.debug(TAG, "entry name:" + entry.getName());
			if (entry.getPhoneTagId() == tagID) {
				AppLogger.debug(TAG, "phone id match");
				childItems.addLast(createCloudItem(entry));
			}
		}
		return childItems;
	}

	public LinkedList<CloudItem> getSmartLabelChildItems(long tagID) {
		AppLogger.info(TAG, "category:" + getCategory() + "search tag id");
		LinkedList<CloudItem> childItems = new LinkedList<CloudItem>();
		for (FileEntry entry : getBackupFileEntries()) {
			List<Long> userTags = entry.getUserTags();
			// An entry is added once for each matching tag in its list, so a tag id repeated in
			// getUserTags adds the entry more than once.
			for (long tag : userTags) {
				if (FileLabelHandler.getInstance().getLabelTypeById(tag) == FileLabelHandler.userType
						&& tag == tagID) {
					childItems.addLast(createCloudItem(entry));
				}
			}
		}
		AppLogger.info(TAG, "getSmartLabelChildItems:size = "
				+ childItems.size());
		return childItems;
	}

	protected boolean isIgnoredData(MediaModel media) {
		String[] ignored = { CacheConfig.CacheDirs.getThumbnailDir().getParent(),
				CacheConfig.CacheDirs.getPhotoCacheDir().getParent(), };
		// Starts at true, so media with no data path counts as ignored.
		boolean ret = true;
		String path = media.getData();
		if (path != null) {
			File file = new File(path);
			for (int i = 0; i < ignored.length; i++) {
				// Matches by substring, so the path counts as ignored if it contains the parent of
				// the thumbnail dir or of the photo cache dir anywhere.
				ret = file.getAbsolutePath().contains(ignored[i]);
				if (ret) {
					AppLogger.debug(TAG, "ignore data, path:" + path + " in "
							+ ignored[i]);
					break;
				}
			}
		} else {
			AppLogger.debug(TAG, "path is null");
		}
		return ret;
	}

	public void setSelectAllMediaItems(boolean selected) {
		AppLogger.debug(TAG, "setSelectAllMedia:" + selected);
		if (getCount() != 0) {
			// Fills indices 0 to getCount()-1 of both arrays; a zero count leaves them unchanged.
			Arrays.fill(mediaSelectedInfo, 0, getCount(), (byte) (selected ? 1
					: 0));
			Arrays.fill(mediaCheckedInfo, 0, getCount(), (byte) (selected ? 1
					: 0));
		}
	}

	public void toggleSelectForSingleMedia(final MediaModel media) {
		// Any value other than 1 counts as unselected, so the toggle always leaves a 0 or a 1.
		int selected = mediaSelectedInfo[media.getScanId()] == 1 ? 1 : 0;
		mediaSelectedInfo[media.getScanId()] = (byte) (selected ^ 1);
		AppLogger.debug(TAG,
				"toggle select to" + ((selected ^ 1) != 0 ? "true" : "false"));
	}

	public void setSelectForSingleMedia(final MediaModel media, boolean check) {
		mediaSelectedInfo[media.getScanId()] = (byte) (check ? 1 : 0);
		AppLogger.debug(TAG, "toggle select to" + (!check ? "true" : "false"));
	}

	public byte getSelectByteForSingleMedia(final MediaModel media) {
		return mediaSelectedInfo[media.getScanId()];
	}

	public void setSelectAllForBucket(BucketModel bucketModel, boolean selected) {
		AppLogger.debug(TAG, "setSelectAllForBucket:" + selected);
		for (MediaModel media : bucketModel.getMediaList()) {
			mediaSelectedInfo[media.getScanId()] = (byte) (selected ? 1 : 0);
		}
	}

	public void updateMediaModel(Context context, MediaModel media, Uri uri) {
		
	}
}
