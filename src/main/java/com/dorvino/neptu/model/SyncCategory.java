/*
 * Abstract per-category model for sync, backup and recover: it holds a category's counts, sizes,
 * check and selection flags, and separate scan, backup and recover run statuses, with big-endian
 * byte helpers for label data. Entries live in two lists: backupEntries holds every entry, and
 * currentEntries is a filtered copy rebuilt by readFileEntriesToCurrentList, which also sets
 * count. replaceFileEntry and removeFileEntry act on both lists, so they stay in step between
 * rebuilds. Subclasses supply the category code, icon and name; the base scan returns 0, and the
 * backup, recover, cloud item and upload hooks throw UnsupportedOperationException unless
 * overridden. reset() returns the counters, statuses and lists to a fresh state.
 */
package com.dorvino.neptu.model;

import android.content.Context;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.util.NotifyingList;
import com.dorvino.neptu.model.user.LogListDetailItemModel;

import common.util.sortlist.AppLogger;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public abstract class SyncCategory {
	/**
	 * Bit 4, value 16; encodeSDCard sets or clears only this bit, so encodeSDCard(3, true) gives
	 * 19 and encodeSDCard(19, false) gives 3.
	 */
	protected static final int SDCARD_MASK = 0x1 << 4;
	private final String TAG = "SyncCategory";

	public String date = null; // 同步到手机的日期
	private int backupCount;

	public int getCountScanning() {
		return countScanning;
	}

	/**
	 * volatile, like countScanning, syncCount, syncIncrementalCount and the statuses, so a write
	 * on one thread is seen by readers on other threads without locking.
	 */
	private volatile int count; // 分类总数量
	protected long size; // 分类文件夹下的所大小
	protected volatile int countScanning;
	private boolean needRescan = false;

	public boolean isNeedRescan() {
		return needRescan;
	}

	public void setNeedRescan(boolean needRescan) {
		this.needRescan = needRescan;
	}

	private int checkedCount; // 选中的总数量
	private long checkedSize;
	private int selectedCount; // 分类下UI选择的总数量
	private long selectedSize; // 分类下UI选择的总大小

	private volatile int syncCount; // 同步的总数量
	private volatile int syncIncrementalCount; // 增量同步的总数量
	private int downloadCount; // 下载的总数量

	/**
	 * Only replaced through setDownloadList; reset() leaves it, date, needRescan and the group
	 * untouched.
	 */
	private List<Charger.FileEntry> downloadList; // 需要下载的文件列表

	private boolean checked;
	private boolean selected;
	private boolean sensitive; // 隐私类
	protected NotifyingList<Charger.FileEntry> backupEntries = new NotifyingList<>();
	/**
	 * Filtered view of backupEntries; getCount reports this list's size after a rebuild, not the
	 * full list's.
	 */
	protected NotifyingList<Charger.FileEntry> currentEntries = new NotifyingList<>();

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getCheckedSize() {
		return checkedSize;
	}

	public void setCheckedSize(long checkedSize) {
		AppLogger.debug(TAG,"set check size:"+checkedSize);
		this.checkedSize = checkedSize;
	}

	public long getSelectedSize() {
		return selectedSize;
	}

	public void setSelectedSize(long selectedSize) {
		this.selectedSize = selectedSize;
	}

	/**
	 * Chooses the trash group: BACKUP maps to BACKUP_TRASH and any other group to SECRET_TRASH.
	 */
	private EntryGroup mGroup = EntryGroup.BACKUP;

	private volatile RunStatus scanStatus = RunStatus.Waiting, backupStatus = RunStatus.Waiting, recoverStatus = RunStatus.Waiting;

	public void reset() {
		AppLogger.info(getCategory().toString(), "reset");
		size = 0;
		count = 0;
		checkedCount = 0;
		checkedSize = 0;
		selectedCount = 0;
		selectedSize = 0;
		syncCount = 0;
		syncIncrementalCount = 0;
		backupCount = 0;
		scanStatus = RunStatus.Waiting;
		backupStatus = RunStatus.Waiting;
		recoverStatus = RunStatus.Waiting;
		// Restored through the overridable isDefaultChecked, so a subclass can make its category
		// start unchecked after every reset.
		checked = isDefaultChecked();
		selected = false;
		backupEntries.clear();
		currentEntries.clear();
		sensitive = false;
		downloadCount = 0;
		backupCount = 0;
	}

	public boolean isDefaultChecked() {
		return true;
	}

	/**
	 * 扫描分类下的数据至数量与大小
	 *
	 * @return 扫描的结果，表示数量，大于等于0。小于0，表示异常
	 */
	public int scan(Context context) {
		// The base result of 0 means an empty category, not a failure; only a negative value
		// signals an error.
		return 0;
	}

	/**
	 * 扫描后，释放扫描过程中的缓存占用的内存，如有
	 */
	public void reclaim() {

	}

	/**
	 * Each backup and recover hook must be overridden by a category that supports that operation;
	 * the base throws for any call.
	 */
	public int backupToFileEntry(int serialId, Charger.FileEntry fileEntry) {
		throw new UnsupportedOperationException(
				"backupToFileEntry(int location, Charger.FileEntry entry)");
	}

	public int backupToFileEntry(FileModel model, Charger.FileEntry fileEntry) {
		throw new UnsupportedOperationException(
				"backupToFileEntry(FileModel model, Charger.FileEntry entry)");
	}

	public ContentModel recoverFromFileEntry(Charger.FileEntry entry, boolean previewOnly) {
		throw new UnsupportedOperationException(
				"recoverFromFileEntry(Charger.FileEntry entry, boolean isPreview)");
	}

	/**
	 * 同步完成后，释放内存
	 */
	public void shrink() {
	}

	public abstract CategoryCode getCategory();

	public abstract int getIcon();

	public abstract int getName();

	public Class<?> getSelector() {
		return null;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	public void setCheckedCount(int checkedCount) {
		AppLogger.debug(TAG,"set checked:"+checkedCount);
		this.checkedCount = checkedCount;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}

	public int getSyncCount() {
		return syncCount;
	}

	public void setSyncCount(int syncCount) {
		this.syncCount = syncCount;
	}

	public int getSyncIncrementalCount() {
		return syncIncrementalCount;
	}

	public void setSyncIncrementalCount(int syncIncrementalCount) {
		this.syncIncrementalCount = syncIncrementalCount;
	}

	public int getBackupCount() {
		return backupCount;
	}

	public void setBackupCount(int backupCount) {
		this.backupCount = backupCount;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public RunStatus getScanStatus() {
		return scanStatus;
	}

	public void setScanStatus(RunStatus scanStatus) {
		this.scanStatus = scanStatus;
	}

	public RunStatus getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(RunStatus backupStatus) {
		this.backupStatus = backupStatus;
	}

	public List<Charger.FileEntry> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(List<Charger.FileEntry> downloadFiles) {
		this.downloadList = downloadFiles;
	}

	/**
	 * Resolves the category name through the application context, so that context must already be
	 * available; the counts are read at call time.
	 */
	public LogListDetailItemModel getSyncLogItem() {
		return new LogListDetailItemModel(0,
				MyApplication.getMyContext().getString(getName()), syncCount,
				syncIncrementalCount);
	}

	public RunStatus getRecoverStatus() {
		return recoverStatus;
	}

	public void setRecoverStatus(RunStatus restoreStatus) {
		this.recoverStatus = restoreStatus;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSensitive(boolean sensitive) {
		this.sensitive = sensitive;
	}

	/**
	 * 空间整理中其他项目界面上需要显示的云端项目
	 */
	public LinkedList<CloudItem> getCloudItems() {
		return null;
	}

	public void addFileEntry(Charger.FileEntry entry) {
		// Newest entry goes to the head; currentEntries and count are not touched until
		// readFileEntriesToCurrentList runs again.
		backupEntries.addFirst(entry);
	}

	/**
	 * 从手机读取备份记录到current的同时筛选
	 *
	 * @param phoneTagId
	 *            -1:全部
	 */
	public void readFileEntriesToCurrentList(int phoneTagId) {
		// Three cases: -1 copies every entry; a non-zero tag keeps only entries with that tag; 0
		// keeps entries whose tag is not in the handler's tag list. Example: tags [0, 5, 7] with
		// handler list {5} give one entry for tag 5, and the entries tagged 0 and 7 for tag 0.
		currentEntries.clear();
		if (phoneTagId == -1) {
			currentEntries.addAll(backupEntries);
		}
		else {
			// 有筛选或分组列表时，seek分组集合
			List<Long> needDropIds = FileLabelHandler.getInstance()
					.getPhoneTagIds();
			for (Charger.FileEntry entry : backupEntries) {
				if (phoneTagId != 0) { // 有筛选或存在自定义分组列表时需要缓存
					if (entry.getPhoneTagId() == phoneTagId) {
						currentEntries.add(entry);
					}
				}
				else {
					// The cast makes the boxed value a Long; a boxed Integer never equals a Long,
					// so without it contains would always be false and nothing would be dropped.
					if (!needDropIds.contains((long) entry.getPhoneTagId())) {
						currentEntries.add(entry);
					}
				}
			}
		}
		
		setCount(currentEntries.size());
	}
	
	public LinkedList<Charger.FileEntry> getCurrentFileEntries() {
		return currentEntries;
	}

	/**
	 * Matches by id and replaces only the first match in each list; the lists are searched
	 * separately because an entry's index differs between the filtered and full lists. If no id
	 * matches, that list is left as is.
	 */
	public void replaceFileEntry(Charger.FileEntry fileEntry) {
		// 用来更新之前已在列表里的内容
		for (int i = 0; i < currentEntries.size(); i++) { // 先更新筛选后的列表，否则在筛选后无法更新
			Charger.FileEntry cfe = currentEntries.get(i);
			if (fileEntry.getId() == cfe.getId()) {
				currentEntries.set(i, fileEntry);
				break;
			}
		}

		for (int i = 0; i < backupEntries.size(); i++) {// 筛选后位置不同
			Charger.FileEntry cfe = backupEntries.get(i);
			if (fileEntry.getId() == cfe.getId()) {
				backupEntries.set(i, fileEntry);
				break;
			}
		}
	}

	public void removeFileEntry(Charger.FileEntry fileEntry) {
		// Removes from both lists so the view and the full list agree; count is not updated here.
		currentEntries.remove(fileEntry);
		backupEntries.remove(fileEntry);
	}

	public LinkedList<Charger.FileEntry> getFileEntries() {
		return backupEntries;
	}

	// 照片编辑时 根据照片位置获相应的FileEntry
	public Charger.FileEntry getFileEntry(int backupPositon) {
		// Walks the linked list counting positions, so cost is linear; an index past the end or a
		// negative index returns null.
		int position = 0;
		for (Charger.FileEntry entry : backupEntries) {
			if (position++ == backupPositon) {
				return entry;
			}
		}
		return null;
	}

	public LinkedList<Charger.FileEntry> getBackupFileEntries() {
		AppLogger.debug(TAG,
				"get backup file entry,size:" + backupEntries.size());
		return backupEntries;
	}

	public CloudItem createCloudItem(Charger.FileEntry entry) {
		throw new UnsupportedOperationException("createCloudItem");
	}

	public EntryGroup getGroup() {
		return mGroup;
	}

	public void setGroup(EntryGroup group) {
		this.mGroup = group;
	}

	public EntryGroup getTrashTargetGroup() {
		return mGroup == EntryGroup.BACKUP ? EntryGroup.BACKUP_TRASH
				: EntryGroup.SECRET_TRASH;
	}

	public boolean isPimCategory() {
		return CategoryCode.isPim(getCategory());
	}

	public boolean isMediaCategory() {
		return CategoryCode.isMedia(getCategory());
	}

	public boolean isDocCategory() {
		return CategoryCode.isFileOnly(getCategory());
	}

	// 返回待上传到云端的文件列表
	public List<Charger.FileEntry> getUploadFiles() {
		throw new UnsupportedOperationException("getUploadFiles()");
	}

	@Override
	public String toString() {
		// For example "X 3/10": synced count over the current, possibly filtered, count.
		return getCategory() + " " + getSyncCount() + "/" + getCount();
	}

	/**
	 * Strips one character per pass from the front (prefix true) or the end until the
	 * default-charset byte length fits len. Example: "abcdef" with len 4 gives "abcd", or "cdef"
	 * with prefix. A multi-byte character is dropped whole, so the result can be shorter than len.
	 */
	protected String truncate(String str, int len, boolean prefix) {
		if (str.getBytes().length <= len) {
			return str;
		}

		int n = 0;
		String result = str;
		while (result.getBytes().length > len) {
			++n;
			if (prefix) {
				result = str.substring(n, str.length());
			}
			else {
				result = str.substring(0, str.length() - n);
			}
		}
		return result;
	}

	public static int encodeSDCard(int value, boolean on) {
		return on ? value | SDCARD_MASK : value & ~SDCARD_MASK;
	}

	/**
	 * 写入一个整类型数据到字节流
	 */
	public void labelWriteInt(int value, byte[] dist, int pos) {
		// Most significant byte first over pos to pos+3; 0x01020304 becomes 01 02 03 04. The
		// caller must leave four bytes of room.
		dist[pos] = (byte) ((value >> 24) & 0xFF);
		dist[pos + 1] = (byte) ((value >> 16) & 0xFF);
		dist[pos + 2] = (byte) ((value >> 8) & 0xFF);
		dist[pos + 3] = (byte) (value & 0xFF);
	}

	/**
	 * 写入一个短整类型数据到字节流
	 */
	public void labelWriteShortInt(int value, byte[] dist, int pos) {
		// Only the low 16 bits are kept; 0x12345 is written as 0x23 0x45.
		dist[pos] = (byte) ((value >> 8) & 0xff);
		dist[pos + 1] = (byte) (value & 0xff);
		AppLogger.info(TAG, "labelWriteShortInt:" + "dst = " + dist[pos] + ","
				+ dist[pos + 1] + "," + "src = " + value);
	}


	/**
	 * 从字节流中读取整数
	 */
	public int labelReadInt(byte[] value, int pos) {
		// Reverses labelWriteInt; the 0xFF masks stop negative bytes from sign-extending, so FF FF
		// FF FE reads back as -2.
		int result = ((value[pos] & 0xFF) << 24)
				| ((value[pos + 1] & 0xFF) << 16)
				| ((value[pos + 2] & 0xFF) << 8) | (value[pos + 3] & 0xFF);
		return result;
	}

	/**
	 * 从字节流中读取短整数
	 */
	public int labelReadShortInt(byte[] value, int pos) {
		AppLogger.info(TAG, "labelReadShortInt:src = " + value[pos] + ","
				+ value[pos + 1]);
		// The result is unsigned, 0 to 65535: FF FF reads as 65535, not -1.
		int result = ((value[pos] & 0xFF) << 8) | (value[pos + 1] & 0xFF);

		return result;
	}

	/**
	 * 以NCT的格式写入一个字符串到字节流中
	 */
	public void labelWriteString(String value, byte[] dist, int pos) {
		try {
			// The text is encoded with the default charset, decoded as UTF-8 and re-encoded; the
			// bytes are copied with no length prefix or terminator, so the reader must know the
			// byte length and dist must have room.
			String v = new String(value.getBytes(), "utf-8");
			byte[] strInBytes = v.getBytes("utf-8");
			System.arraycopy(strInBytes, 0, dist, pos, strInBytes.length);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this path is not expected to
			// run; if it does, dist is left unchanged.
			AppLogger.error(TAG, "labelWriteString error: " + e.getMessage() + "|" + e.toString());
		}
	}

	/**
	 * 写入byte数组到字节数组中
	 */
	public void labelWriteBytes(byte[] src, byte[] dst, int pos) {
		System.arraycopy(src, 0, dst, pos, src.length);
	}

	/**
	 * 从NCT格式的字节流中读取字符串
	 */
	public String labelReadString(byte[] value, int pos, int length) {
		String v = null;
		try {
			// Decodes exactly length bytes from pos as UTF-8; null is returned only from the
			// exception path.
			v = new String(value, pos, length, "utf-8");
		} catch (UnsupportedEncodingException e) {
			AppLogger.error(TAG, "labelReadString error: " + e.getMessage() + "|" + e.toString());
		}
		return v;
	}
}
