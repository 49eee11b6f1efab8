/*
 * Bound and started service that rescans every sync category through a ScanTask and keeps the
 * categories current afterwards. startScan runs only when scanning is enabled and categoryDirtyMap
 * marks some category dirty. It resets the model id counters, passes each category its dirty flag
 * and executes the task. Scan callbacks are fanned out to registered listeners, and the dirty map
 * is cleared when a scan ends. After the first completion, a content observer on MediaStore URIs
 * marks every category dirty on any change. Restored files go to the media scanner, whose callback
 * adds, updates or removes the matching media model.
 */
package com.dorvino.neptu.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.model.AudioModel;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.MusicModel;
import com.dorvino.neptu.model.PhotoModel;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoModel;
import com.dorvino.neptu.util.MediaUrls;

import common.util.MediaObserver;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描所有Category的服务。
 * 
 */

public class BackgroundScanService extends Service implements ScanTask.ScanListener,
		MediaObserver.MediaChangeListener, MediaScannerConnection.OnScanCompletedListener {

	private static final String TAG = "BackgroundScanService";

	/**
	 * Sent by notifyCompleted, which runs only on the cancel paths, not after a normal
	 * onScanCompleted.
	 */
	public static final String ACTION_AUTO_SCAN_COMPLETED = "com.dorvino.ruyi.service.scanCategories.completed";

	/**
	 * Set by startScan and cleared in onScanCompleted or when a client cancel ends the scan.
	 */
	private boolean isScanning = false;
	/**
	 * Set by cancelScan and reset by startScan and notifyCompleted; onScanCancelled reports a
	 * cancel to listeners only while it is set.
	 */
	private volatile boolean cancelled = false;
	private ScanTask mScanTask;
	private MediaObserver mediaObserver;
	/**
	 * A listener may be added more than once; removeScanListener removes every copy of it.
	 */
	private List<ScanTask.ScanListener> mScanListenerList = new ArrayList<ScanTask.ScanListener>();
	private boolean enableScan = true;

	/**
	 * Maps a category code to its dirty flag, and a missing code counts as clean. The map is
	 * cleared whenever a scan ends or is cancelled, so something must mark categories dirty before
	 * the next scan runs.
	 */
	private HashMap<Integer, Boolean> categoryDirtyMap = new HashMap<Integer, Boolean>();

	/**
	 * Observed with descendants included, once the first scan completes.
	 */
	private static Uri[] mediaUrls = new Uri[] {
			MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
			MediaStore.Images.Media.INTERNAL_CONTENT_URI,
			Uri.parse("content://media/external/files"),
			Uri.parse("content://media/internal/files") };

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLogger.info(TAG, "onStartCommand() executed");
		// startScan does nothing if no category is dirty, for example on a start before any
		// getService call has marked them.
		startScan();
		return START_STICKY;
	}

	public void setScanListener(ScanTask.ScanListener listener) {
		this.mScanListenerList.add(listener);
	}

	public void removeScanListener(ScanTask.ScanListener listener) {
		this.mScanListenerList.removeAll(Collections.singleton(listener));
	}

	public class BackgroundScanServiceBinder extends Binder {

		/**
		 * Each call marks every category dirty, so the next startScan runs a full scan.
		 */
		public BackgroundScanService getService() {
			initCategoryScanStatus();
			return BackgroundScanService.this;
		}

		/**
		 * With no scan running, the completion broadcast is sent at once, so a waiting client is
		 * released in either case.
		 */
		public void cancel() {
			if (isScanning)
				cancelScan();
			else
				notifyCompleted();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new BackgroundScanServiceBinder();
	}

	@Override
	public void onScanCancelled() {
		clearCategoryDirtyMap();
		// Listeners and the broadcast are skipped when cancelled was already reset, as after the
		// cancel that startScan issues before starting a new scan.
		if (cancelled) {
			isScanning = false;
			for (ScanTask.ScanListener listener : mScanListenerList) {
				listener.onScanCancelled();
			}
			notifyCompleted();
		}
	}

	@Override
	public void onScanCompleted() {
		AppLogger.debug(TAG, "onScanCompleted");
		// Listeners run before the dirty map is cleared. Registering the observer here means media
		// changes are tracked only after the first full scan.
		isScanning = false;
		for (ScanTask.ScanListener listener : mScanListenerList) {
			listener.onScanCompleted();
		}
		clearCategoryDirtyMap();
		registerMediaContentObserver();
	}

	@Override
	public void onScanProgress(SyncCategory category) {
		AppLogger.debug(TAG, "onScanProgress");
		for (ScanTask.ScanListener listener : mScanListenerList) {
			listener.onScanProgress(category);
		}
	}

	private void notifyCompleted() {
		AppLogger.info(TAG, "notifyCompleted");
		cancelled = false;
		Intent intent = new Intent(ACTION_AUTO_SCAN_COMPLETED);
		sendBroadcast(intent);
	}

	/**
	 * Resets each model type's static id counter, so ids restart at 0 for a new scan.
	 */
	private void clearModelNextId() {
		ContactModel.nextId = 0;
		SmsModel.nextId = 0;
		CallLogModel.nextId = 0;
		MusicModel.nextId = 0;
		PhotoModel.nextId = 0;
		VideoModel.nextId = 0;
		AudioModel.nextId = 0;
	}

	private void clearCategoryDirtyMap() {
		categoryDirtyMap.clear();
	}

	/**
	 * Missing entries become false, so only codes explicitly marked dirty get setNeedRescan(true).
	 */
	private void setCategoryDirtyStatus(SyncCategory[] categories) {
		for (int i = 0; i < categories.length; i++) {
			Integer key = categories[i].getCategory().getCode();
			boolean dirty = categoryDirtyMap.get(key) == null ? false
					: categoryDirtyMap.get(key);
			categories[i].setNeedRescan(dirty);
		}
	}

	private void scanCategories() {
		AppLogger.info(TAG, "scanCategories");
		// The counters are reset even when the scan is then skipped as cancelled.
		clearModelNextId();
		if (cancelled) {
			AppLogger.info(TAG, "cancelled");
			notifyCompleted();
			return;
		}

		// A fresh task is created for each scan; mScanTask keeps the latest one for cancelScan.
		mScanTask = new ScanTask(this, this);
		List<SyncCategory> wrapper = CategoryManager
				.getInstance().getCategories();
		SyncCategory[] categories = new SyncCategory[wrapper.size()];
		wrapper.toArray(categories);

		setCategoryDirtyStatus(categories);

		AppLogger.info(TAG, "scanCategories categories");
		mScanTask.execute(categories);
	}

	private void cancelScan() {
		// The flag is set before the task is cancelled without interruption, so the resulting
		// onScanCancelled sees it.
		cancelled = true;
		if (mScanTask != null && !mScanTask.isCancelled())
			mScanTask.cancel(false);
	}

	public boolean isScanFinished() {
		AppLogger.debug(TAG, "scan finished:" + !isScanning);
		return !isScanning;
	}

	@Override
	public void onMediaChangeListener(Uri uri) {
		// Any change under the observed URIs marks every category dirty but does not start a scan;
		// the next startScan does.
		AppLogger.debug(TAG, "media file changed, uri:" + uri.toString());
		initCategoryScanStatus();
	}

	public void startScan() {
		AppLogger.debug(TAG, "start Scan,enable:" + enableScan);
		// Example: if a scan is running and a category is dirty, the scan is cancelled and
		// cancelled is reset to false. Its later onScanCancelled then does not broadcast, and the
		// new scan begins at once.
		if (enableScan && isRescanNeeded()) {
			if (isScanning) {
				cancelScan();
			}
			cancelled = false;
			isScanning = true;
			scanCategories();
		}
	}

	private void initCategoryScanStatus() {
		List<SyncCategory> categories = CategoryManager
				.getInstance().getCategories();
		for (SyncCategory category : categories) {
			categoryDirtyMap.put(category.getCategory().getCode(), true);
		}
	}

	/**
	 * True as soon as one entry is dirty; an empty map means no rescan.
	 */
	public boolean isRescanNeeded() {
		boolean rescan = false;

		for (Map.Entry<Integer, Boolean> entry : categoryDirtyMap.entrySet()) {
			Boolean dirty = entry.getValue();
			if (dirty != null && dirty) {
				rescan = true;
				break;
			}
		}

		AppLogger.debug(TAG, "need rescan:" + rescan);

		return rescan;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaObserver != null) {
			this.getContentResolver().unregisterContentObserver(mediaObserver);
		}
	}

	private void registerMediaContentObserver() {
		AppLogger.debug(TAG, "registerMediaContentObserver");
		// The observer is registered once; later completed scans find it already set and skip this
		// step.
		if (mediaObserver == null) {

			mediaObserver = new MediaObserver(null);

			mediaObserver.setMediaChangeListener(this);

			for (Uri uri : mediaUrls) {
				this.getContentResolver().registerContentObserver(uri, true,
						mediaObserver);
			}
		}
	}

	public void enableScan() {
		this.enableScan = true;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		AppLogger.debug("BackgroundScanService",
				"media scan completed:" + uri);
		CategoryCode code = null;
		String type = MediaUrls.getMediaType(uri);
		if (type == null) {
			code = CategoryCode.valueOf(CategoryCode.UNKNOWN.getCode());
		} else if (type.equals("video")) {
			code = CategoryCode.valueOf(CategoryCode.VIDEO.getCode());
		} else if (type.equals("audio")) {
			code = CategoryCode.valueOf(CategoryCode.AUDIO.getCode());
		} else if (type.equals("image")) {
			code = CategoryCode.valueOf(CategoryCode.PHOTO.getCode());
		} else {
			code = CategoryCode.valueOf(CategoryCode.UNKNOWN.getCode());
		}

		AppLogger
				.debug("BackgroundScanService", "category code:" + code);
		MediaCategory category = (MediaCategory) CategoryManager
				.findCategory(CategoryManager.getInstance()
						.getCategories(), code);
		MediaModel model = null;
		// If no category is found for the code, nothing changes.
		if (category != null) {
			AppLogger.debug("BackgroundScanService", "get category");
			// A category that is not a media category leaves model null and falls into the add
			// branch.
			if (category.isMediaCategory()) {
				model = category.getMediaModelForFilePath(path);
			}
			if (model != null) {
				AppLogger.debug("BackgroundScanService", "model exist");
				File f = new File(path);
				if (!f.exists()) {
					category.removeMediaModel(model);
				} else
					category.updateMediaModel(this, model, uri);
			} else {
				AppLogger.debug("BackgroundScanService", "add new model");
				category.addMediaFileToList(this, uri);
			}
		}
	}

	/**
	 * Marks the entry's tag as a dirty category code and asks the media scanner to rescan that one
	 * path; the result arrives in onScanCompleted(String, Uri).
	 */
	public void updateMediaListAfterRestore(Charger.FileEntry entry) {
		int tag = entry.getTag();
		categoryDirtyMap.put(tag, true);

		MediaScannerConnection.scanFile(this, new String[] { entry.getData() },
				null, this);
	}

	/**
	 * Handled like a restore: rescanning the path lets onScanCompleted remove the model when the
	 * file no longer exists.
	 */
	public void deleteDupFileInMediaStore(Charger.FileEntry file) {
		updateMediaListAfterRestore(file);
	}

	/**
	 * Re-enables scanning and starts a scan, which runs only if some category is dirty, for
	 * instance after updateMediaListAfterRestore.
	 */
	public void updateMediaListAfterRemoveDupFiles() {
		this.enableScan = true;
		startScan();
	}
}
