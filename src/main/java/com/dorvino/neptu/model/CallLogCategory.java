/*
 * Reads the device call log through the ContentResolver into call log models held in the inherited
 * list, marks every scanned entry selected, and turns the selected entries into JSON for a backup
 * FileEntry while also writing a local history file. Restore goes the other way, inserting rows
 * into the call log provider one at a time or as one batch that skips entries already present.
 * scan must run before shrink or backupToFileEntry, which look up each model's scan id in
 * pimSelectedInfo, and the two lookup maps must be set before scan to fill gaps in the provider
 * data.
 */
package com.dorvino.neptu.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.CacheConfig.CacheDirs;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.JsonUtils;

import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallLogCategory extends PimCategory {
	private static final String TAG = "CallLogCategory";
	public static final String DISPLAY_NAME = "com.dorvino.neptu.call_log.txt";
	/**
	 * Number-to-people map used to fill empty cached names; scan clears it and drops the
	 * reference, so it must be set again before every scan.
	 */
	private Map<String, Set<ContactModel.Person>> addressBook;
	/**
	 * Number-to-type map used when the provider reports number type 0; unlike addressBook it
	 * survives a scan.
	 */
	private Map<String, Integer> NumberTypeBook;
	
	@Override
	public void reclaim() {
		reset();
		mList.clear();
	}
	
	@Override
	public CategoryCode getCategory() {
		return CategoryCode.CALL_LOG;
	}
	
	public List<CallLogModel> getCallLogs() {
		// Returns the inherited list itself cast to call log models, so changes made through it
		// change this category's state.
		return (List<CallLogModel>) mList;
	}
	
	public void setAddressBook(Map<String, Set<ContactModel.Person>> map) {
		this.addressBook = map;
	}
	
	public void setNumberTypeBook(Map<String, Integer> map) {
		this.NumberTypeBook = map;
	}

	@Override
	public int scan(Context context) {
		AppLogger.info(TAG, "scanCallLogs");
		// The shared static counter restarts at zero for each scan; each rejected row below
		// decrements it again.
		CallLogModel.nextId = 0;
		// A HashSet drops entries that CallLogModel treats as equal and does not keep the
		// newest-first order requested from the provider.
		Set<CallLogModel> callLogs = new HashSet<CallLogModel>();

		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = contentResolver.query(Calls.CONTENT_URI,
				null, null, null, Calls.DATE + " desc");

		if (cursor.moveToFirst()) {
			int cachedNameIndex = cursor.getColumnIndex(Calls.CACHED_NAME);
			int cachedNumTypeIndex = cursor.getColumnIndex(Calls.CACHED_NUMBER_TYPE);
			int phoneIndex = cursor.getColumnIndex(Calls.NUMBER);
			int typeIndex = cursor.getColumnIndex(Calls.TYPE);
			int dateIndex = cursor.getColumnIndex(Calls.DATE);
			int durationIndex = cursor.getColumnIndex(Calls.DURATION);
			int isRead = cursor.getColumnIndex(Calls.IS_READ);

			do {
				CallLogModel callLog = new CallLogModel();
				callLog.setCachedName(cursor.getString(cachedNameIndex));
				callLog.setCachedNumberType(cursor.getInt(cachedNumTypeIndex));
				callLog.setPhoneNumber(cursor.getString(phoneIndex));
				callLog.setDate(cursor.getLong(dateIndex));
				callLog.setDuration(cursor.getLong(durationIndex));
				callLog.setIsRead(cursor.getInt(isRead));

				callLog.setType(cursor.getInt(typeIndex));
				// Only types 1 to 4 (incoming, outgoing, missed and voicemail in CallLog.Calls)
				// are kept; a row of type 0 or 5, for example, is logged and dropped.
				if (callLog.getType() > 0 && callLog.getType() <= 4) {
					if (callLog.checkSensitive())
					{
						setSensitive(true);
					}

					// The address book is consulted only when the provider had no cached name for
					// the row.
					if(TextUtils.isEmpty(callLog.getCachedName())) {
						if(this.addressBook != null) {
							callLog.setCachedName(getDisplayNameFromAddressBook(callLog.getPhoneNumber(), this.addressBook));
						}
					}

					
					// Zero means no cached number type; the lookup needs an exact match on the
					// number string as the provider returned it.
					if (callLog.getCachedNumberType() == 0) {
						if (null != NumberTypeBook) {
							if (NumberTypeBook.containsKey(callLog.getPhoneNumber()))
							{
								callLog.setCachedNumberType(NumberTypeBook.get(callLog.getPhoneNumber()));
							}
						}
					}

					// Each entry's size is the length of its own JSON, which
					// CallLogThreadModel.getSize later sums.
					callLog.size = JsonUtils.toJsonBytes(callLog).length;
					callLogs.add(callLog);
				} else {
					AppLogger.error(TAG, "invalid call type: " + callLog.getType() + " for " + callLog.getPhoneNumber());
					AppLogger.error(TAG, "invalid call type: " + callLog.getType() + " for " + callLog.getPhoneNumber());
					CallLogModel.nextId--;
				}
			} while (cursor.moveToNext());
		}

		if(this.addressBook != null) {
			this.addressBook.clear();
			this.addressBook = null;
		}

		cursor.close();

		mList.clear();
		((List<PimModel>) mList).addAll(callLogs);
		// Marks slots 0 to size-1 as selected; shrink and backupToFileEntry read these slots by
		// each model's scan id.
		Arrays.fill(this.pimSelectedInfo, 0, this.mList.size(), (byte)1);

		// The category size is the JSON length of the whole list, which is not the sum of the
		// per-entry sizes, and it becomes the initial selected size.
		size = JsonUtils.toJsonBytes(mList).length;
		setSelectedSize(size);
		setBeforMergeCount(mList.size());
		countScanning = mList.size();

		return mList.size();
	}
	
	@Override
	public void shrink() {
		// Rebuilds mShrinkList from the selected entries, tagging each with the current tag id
		// from FileLabelHandler.
		mShrinkList.clear();
		List<CallLogModel> tmpCallLogs = new ArrayList<CallLogModel>();
		for (int i = 0; i < mList.size(); i++) {
			if (pimSelectedInfo[mList.get(i).getScanId()] == (byte)1) {
				((CallLogModel)mList.get(i)).setSourcePhoneID(FileLabelHandler.getInstance().getCurrentTagId());
				tmpCallLogs.add((CallLogModel) mList.get(i));
			}
		}
		((List<PimModel>) mShrinkList).addAll(tmpCallLogs);
		setBackupCount(mShrinkList.size());
		// Selected and checked sizes are set to a fixed 2 MiB (2097152 bytes), whatever the
		// entries' real size.
		setSelectedSize(2*1024*1024);
		setCheckedSize(2*1024*1024);
	}
	
	/**
	 * Inserts one row into the call log provider; the resulting Uri is only logged, and any
	 * exception is logged and swallowed.
	 */
	public void recoverCallLog(Context context, CallLogModel callLog) {
		AppLogger.info(TAG, "recoverCallLog");
		ContentValues values = new ContentValues();

		values.put(Calls.CACHED_NAME, callLog.getCachedName());
		values.put(Calls.NUMBER, callLog.getPhoneNumber());
		values.put(Calls.DATE, callLog.getDate());
		values.put(Calls.DURATION, callLog.getDuration());
		values.put(Calls.IS_READ, callLog.getIsRead());
		values.put(Calls.TYPE, callLog.getType());

		try {
			Uri uri = context.getContentResolver().insert(
					Calls.CONTENT_URI, values);
			if (uri != null) {
				AppLogger.info(TAG, "importFrom: " + uri.toString());
			} else {
				AppLogger.info(TAG, "uri is null");
			}
		} catch (Exception e) {
			AppLogger.errorWithCause(TAG, "recoverCallLog", e);
			e.printStackTrace();
		}
	}

	/**
	 * Batch restore: returns the number of applied operations, 0 when the list is empty or every
	 * entry was skipped, and -1 when applyBatch throws.
	 */
	public int recoverCallLog(Context context, List<CallLogModel> callLogs, Set<CallLogModel> oldCallLogs) {
		ArrayList<ContentProviderOperation> listOperation = new ArrayList();

		for(CallLogModel callLog : callLogs) {
			// Set.contains relies on CallLogModel's equals and hashCode, so an entry equal to an
			// existing one is not inserted again.
			if(oldCallLogs != null && oldCallLogs.contains(callLog)) {
				AppLogger.info(TAG, "contain this call log, ignore: " + callLog.toString());
				continue;
			}

			ContentValues values = new ContentValues();

			values.put(Calls.CACHED_NAME, callLog.getCachedName());
			values.put(Calls.NUMBER, callLog.getPhoneNumber());
			values.put(Calls.DATE, callLog.getDate());
			values.put(Calls.DURATION, callLog.getDuration());
			values.put(Calls.IS_READ, callLog.getIsRead());
			values.put(Calls.TYPE, callLog.getType());

			// Yield is allowed so the provider may release its database lock between inserts of a
			// long batch.
			listOperation.add(ContentProviderOperation
					.newInsert(Calls.CONTENT_URI)
					.withValues(values)
					.withYieldAllowed(true)
					.build());
		}

		if(listOperation.size() > 0) {
			try {
				return context.getContentResolver()
						.applyBatch("call_log",listOperation).length;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public int backupToFileEntry(int refId, FileEntry fileEntry) {
		AppLogger.info(TAG, "location = " + refId);

		List<CallLogModel> selectedCallLogs = new ArrayList<CallLogModel>();
		for (int i = 0; i < mList.size(); i++) {
			if (pimSelectedInfo[mList.get(i).getScanId()] == 1) {
				selectedCallLogs.add((CallLogModel) mList.get(i));
			}
		}
		Set<CallLogModel> afterMergeCallLogsResult = new HashSet<CallLogModel>(selectedCallLogs);
		AppLogger.info(TAG, "result = " + afterMergeCallLogsResult.size());
		if (refId > 0) {
			File historyFile = getBackupHistoryFile(0);
			if (historyFile.exists()) {
				CallLogHandler.getInstance().loadCallLogs(-1);
				List<CallLogModel> backedupCallLogs = CallLogHandler.getInstance().getLogsInGroup(EntryGroup.BACKUP);
				if (null != backedupCallLogs) {
					afterMergeCallLogsResult.addAll(backedupCallLogs);
				}
				if (null != backedupCallLogs) {
					// The delta counts selected entries not already backed up: with 10 selected
					// and 8 backed up, 6 of them equal, the merged set has 12 and the delta is 12
					// - 8 = 4.
					setBackupDeltaCount(afterMergeCallLogsResult.size() - backedupCallLogs.size());
				} else {
					setBackupDeltaCount(afterMergeCallLogsResult.size());
				}
			} else {
				setBackupDeltaCount(afterMergeCallLogsResult.size());
			}
		} else {
			setBackupDeltaCount(afterMergeCallLogsResult.size());
		}

		AppLogger.info(TAG, "backup call logs size = " + afterMergeCallLogsResult.size());
		backupToFileEntry(new ArrayList<CallLogModel>(afterMergeCallLogsResult), fileEntry);

		return 3;
	}

	/**
	 * Fills the entry from the given list, then writes the history file and deletes the cached
	 * call log file.
	 */
	public void backupToFileEntry(List<CallLogModel> callLogs, FileEntry fileEntry) {
		fileEntry.setCreateTime(System.currentTimeMillis()/1000);
		fileEntry.setTimeIntervalSince1970(System.currentTimeMillis()/1000);
		fileEntry.setModifiedTime(System.currentTimeMillis()/1000);

		fileEntry.setRawData(JsonUtils.toJsonString(new CallLogJsonWrapper(callLogs)).getBytes());
		// The size is the JSON length of the bare list, while the raw data is the wrapped JSON, so
		// the two lengths differ.
		fileEntry.setSize(JsonUtils.toJsonBytes(callLogs).length);

		setSelectedSize(fileEntry.getSize());
		setCheckedSize(getSelectedSize());

		fileEntry.setTag(getCategory().getCode());
		fileEntry.setTypeCode(ShareFileCode.FileCodeText.getCode());
		// label update
		fileEntry.setLabel(getLabel(callLogs));

		// save call logs to a file in local storage
		saveCallLogsToFile(callLogs);

		// delete the cached call log file
		File cachedFile = new File(CacheDirs.getCacheDir(), CallLogCategory.DISPLAY_NAME);
		FileUtils.deleteFile(cachedFile);
	}

	@Override
	public ContentModel recoverFromFileEntry(FileEntry fileEntry, boolean isRevert) {
		ContentModel contentsModel = new ContentModel();
		contentsModel.setData(new File(CacheDirs.getCacheDir(), CallLogCategory.DISPLAY_NAME).getAbsolutePath());
		return contentsModel;
	}

	@Override
	public void addFileEntry(FileEntry fileEntry) {
		super.addFileEntry(fileEntry);
		fileEntry.setData(new File(CacheDirs.getCacheDir(), CallLogCategory.DISPLAY_NAME).getAbsolutePath());
	}

	/**
	 * Builds a new root-level entry with a fresh SyncHandler id; unlike backupToFileEntry, its
	 * size is the raw data length and the cached file is kept.
	 */
	public FileEntry createFileEntry(List<CallLogModel> callLogs) {
		FileEntry fileEntry = new FileEntry();
		fileEntry.setMetaId(SyncHandler.getInstance().getMeta().getId());
		fileEntry.setId(SyncHandler.getInstance().nextId());
		fileEntry.setParent(CloudItem.ROOT.getId());
		fileEntry.setName(this.getCategory().toString());
		fileEntry.setModifiedTime(System.currentTimeMillis()/1000);

		fileEntry.setRawData(JsonUtils.toJsonString(new CallLogJsonWrapper(callLogs)).getBytes());
		fileEntry.setSize(fileEntry.getRawData().length);

		fileEntry.setTag(getCategory().getCode());
		fileEntry.setTypeCode(ShareFileCode.FileCodeText.getCode());
		// label update
		fileEntry.setLabel(getLabel(callLogs));

		// save call logs to a file in local storage
		saveCallLogsToFile(callLogs);

		return fileEntry;
	}
	
	private void saveCallLogsToFile(List<CallLogModel> callLogs) {
		// Writes the history file with a rollback: the old file is renamed to .bak first, deleted
		// after a successful write, and renamed back after a failed one.
		File file = getBackupHistoryFile(0);
		File old = new File(file.getPath() + ".bak");
		if (file.exists()) {
			file.renameTo(old);
		}
		try {
			FileUtils.writeFile(file, JsonUtils.toJsonString(new CallLogJsonWrapper(callLogs)));
			old.delete();
		} catch (Exception e) {
			AppLogger.error(TAG, "save file failed");
			file.delete();
			old.renameTo(file);
		}
	}

	public long getCallLogsSize(List<CallLogModel> callLogModels) {
		return JsonUtils.toJsonBytes(callLogModels).length;
	}

	@Override
    public int getIcon() {
        return R.drawable.icon_call_log;
    }

    @Override
    public int getName() {
        return R.string.call_log;
    }

	
}
