/*
 * Restores the checked backup categories to the device and shows combined progress until the run
 * completes or is cancelled. startRecover builds each category's download list and a total of work
 * units. recoverNext then walks SyncHandler.categories and starts one piece of work at a time:
 * contacts, SMS and call logs each get an AsyncTask on a shared thread pool, while other
 * categories are downloaded one after another by a DownloadTask whose callbacks chain back into
 * recoverNext. Worker threads and callbacks add to syncCount and restoredBytes through
 * synchronized helpers, and the run ends when syncCount equals totalCount. User cancels pass a
 * confirmation dialog and then cancelRestore, which onDestroy also calls while a run is still
 * going.
 */
package com.dorvino.neptu.ui.vault;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.DownloadTask;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudCategory;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.ContactModel;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.service.BackgroundMD5Service;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.VaultRestoreAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.DialogHelper.ConfirmListener;
import com.dorvino.neptu.util.UiHelper;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 功能描述：恢复
 * 1.联系人，短信，通话记录各由一个继承自{@link RecoverTask}的任务进行恢复
 * 2.其他分类通过DownloadTask逐个分类下载恢复
 */
public class ActivityVaultRestoring extends ActivityBase implements DownloadTask.DownloadCallback {
	/**
	 * Each PIM task field stays null until executePimTask starts it and is never cleared, so a
	 * non-null value tells recoverNext that the category has already been started.
	 */
	private RecoverTask contactTask;
	private RecoverTask smsTask;
	private RecoverTask callLogTask;
	/**
	 * Set once by cancelRestore. After that recoverNext returns at once, so queued refreshes and
	 * later download callbacks cannot start more work.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Category chosen by recoverNext. For a download it stays set until onDownloadCompleted; for a
	 * PIM category it is cleared right after its task starts, so null means no download is active.
	 */
	private SyncCategory syncCategory;
	private DownloadTask downloadTask;

	/**
	 * Read from the "md5" intent extra, false when absent, and passed to each DownloadTask.
	 */
	private boolean md5Enabled;

	/**
	 * Units of work for the run: one per checked PIM category that has entries, plus one per file
	 * to download. For example, contacts and SMS with entries plus 30 photo files give 32.
	 */
	private int totalCount;
	/**
	 * Completed units, compared with totalCount. It is written from worker threads through
	 * incrementSyncCount and read on the UI thread, hence volatile.
	 */
	private volatile int syncCount;
	/**
	 * Bytes counted toward the bar, added from PIM worker threads and download callbacks through
	 * addRestoredBytes.
	 */
	private volatile long restoredBytes;
	/**
	 * Sum of checked sizes, computed once in startRecover; it is the divisor for every progress
	 * percentage and the base of the speed figure.
	 */
	private long totalSize;
	/**
	 * Checked size of the category being downloaded; it scales DownloadTask's progress fractions
	 * into bytes.
	 */
	private long downloadSize;

	/**
	 * Last progress fraction reported for the current download, so the next report adds only the
	 * difference. It is reset to 0 when a category completes.
	 */
	private double lastProgress = 0.0;
	/**
	 * Set in startRecover and again before each DownloadTask starts, so finishRecover measures
	 * elapsed time from the latest of these.
	 */
	private long startTime;
	/**
	 * Restore speed in MiB per second, computed only when CacheConfig.compressEnabled is set.
	 */
	private double speed = 0.0;
	/**
	 * True from startRecover until finishRecover or onDownloadCancelled; onDestroy and
	 * notifyFinishRecover check it.
	 */
	private boolean recovering = false;

	/**
	 * Static cached pool shared by all instances. Starting the tasks with executeOnExecutor on it
	 * lets the contact, SMS and call log tasks run at the same time.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	private SyncHandler categoryManager = SyncHandler.getInstance();
	/**
	 * Source of descendants for selected items whose entry tag is not the FILE code.
	 */
	private final CloudCategory cloudFolderCategory = (CloudCategory) SyncHandler.getInstance().getCategory(CategoryCode.FOLDER);
	/**
	 * Source of descendants for FILE-tagged items. Its restore list is cleared when a run finishes
	 * or is cancelled.
	 */
	private final ShareFileCategory shareFileCategory = (ShareFileCategory) SyncHandler.getInstance()
			.getCategory(CategoryCode.FILE);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.debug("ActivityVaultRestoring", "OnCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.vault_restoring);
		md5Enabled = getIntent().getBooleanExtra("md5", false);
		// initViews must run before startRecover, since recoverNext reaches updateProgress, which
		// uses progressBar, progressText and adapter.
		initViews();
		initTitleViews();
		setTitle(getString(R.string.restore));
		// Leaving always goes through a confirmation. Confirming calls cancelRestore, which cancels
		// all running work.
		setButtonTitleLeftClick(new OnClickListener() {
			@Override
			public void onClick(View paramView) {
				DialogHelper.showSuccessTwoButtons(ActivityVaultRestoring.this,
						getString(R.string.confirm_cancel_restore), getString(R.string.sure), new ConfirmListener() {
							@Override
							public void onConfirm() {
								cancelRestore();
							}
						}, getString(R.string.cancel), null);
			}
		});
		hideTitleRight();

		// The download-directory toast appears only when some checked category is not a PIM
		// category. With nothing checked the check returns true, and no toast is shown.
		if (!allPimCategoriesChecked()) {
			showDownloadDir();
		}
		startRecover();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels background work if the screen goes away mid-run. Once onDownloadCancelled has
		// cleared recovering, this check skips a second cancel.
		if (recovering) {
			cancelRestore();
		}

	}

	private void showDownloadDir() {
		File downloadDir = CacheConfig.CacheDirs.getDownloadDir();
		String downloadDirName = downloadDir.getName();
		String downloadDirStr = String.format(getString(R.string.download_dir), downloadDirName);
		UiHelper.showWarningToast(activity, downloadDirStr);
	}

	/**
	 * Returns true when every checked category is a PIM category, and also when none is checked;
	 * the first non-PIM category returns false.
	 */
	private boolean allPimCategoriesChecked() {
		final List<SyncCategory> selectedCategories = categoryManager.getCheckedCategories();
		for (SyncCategory c : selectedCategories) {
			if (!c.isPimCategory()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and replaced by the same confirm-then-cancelRestore dialog; other keys
		// go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DialogHelper.showSuccessTwoButtons(ActivityVaultRestoring.this,
					getString(R.string.confirm_cancel_restore), getString(R.string.sure), new ConfirmListener() {
						@Override
						public void onConfirm() {
							cancelRestore();
						}
					}, getString(R.string.cancel), null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void executePimTask() {
		AppLogger.info("ActivityVaultRestoring", "executePimTask");

		// Starts the task for syncCategory's PIM type unless that type's task already exists,
		// passing the category held by SyncHandler. The posted refresh runs recoverNext on a later
		// pass of the main loop, after recoverNext has cleared syncCategory, so the next category
		// can be chosen while this task works.
		if (syncCategory.getCategory() == CategoryCode.CONTACTS) {
			if (contactTask == null) {
				AppLogger.info("ActivityVaultRestoring", "execute contact task");
				contactTask = new ContactRecoverTask(ActivityVaultRestoring.this, ActivityVaultRestoring.this);
				contactTask.executeOnExecutor(executor, categoryManager.getCategory(CategoryCode.CONTACTS));
			}
		} else if (syncCategory.getCategory() == CategoryCode.SMS) {
			if (smsTask == null) {
				AppLogger.info("ActivityVaultRestoring", "execute sms task");
				smsTask = new SmsRecoverTask(ActivityVaultRestoring.this, ActivityVaultRestoring.this);
				smsTask.executeOnExecutor(executor, categoryManager.getCategory(CategoryCode.SMS));
			}
		} else if (syncCategory.getCategory() == CategoryCode.CALL_LOG) {
			if (callLogTask == null) {
				AppLogger.info("ActivityVaultRestoring", "execute call log task");
				callLogTask = new CallLogRecoverTask(ActivityVaultRestoring.this, ActivityVaultRestoring.this);
				callLogTask.executeOnExecutor(executor, categoryManager.getCategory(CategoryCode.CALL_LOG));
			}
		}

		handler.post(refreshRunnable);
	}

	private void startRecover() {
		AppLogger.info("ActivityVaultRestoring", "startRecover");
		// Clears the application's cancel flag, which onDownloadCancelled sets.
		myApplication.setCancelStatus(false);
		syncCount = 0;
		totalCount = 0;

		restoredBytes = 0;
		startTime = System.currentTimeMillis();
		List<SyncCategory> checkedList = categoryManager.getCheckedCategories();
		totalSize = CategoryManager.totalCheckedSize(checkedList);
		AppLogger.info("ActivityVaultRestoring", "total restore size: " + totalSize);
		Iterator<SyncCategory> iterator = checkedList.iterator();
		// For each checked category, stores the entries to restore and their count, adds its work
		// units to totalCount, marks empty categories complete and zeroes its per-category count.
		while (iterator.hasNext()) {
			SyncCategory c = iterator.next();
			AppLogger.info("ActivityVaultRestoring", c.getCategory() + "|" + c.getCurrentFileEntries().size());
			List<FileEntry> fileEntries = collectEntries(c);
			c.setDownloadList(fileEntries);
			c.setDownloadCount(fileEntries.size());

			// pim分类（联系人，通话记录，短信）每个分类只计数一次
			if (c.isPimCategory()) {
				// 获取分类下的树状结构文件数目
				int count = c.getFileEntries().size();
				// A PIM category counts as a single unit, restored by one task, and only when its
				// file tree has entries and it is checked; otherwise it adds nothing.
				AppLogger.info("ActivityVaultRestoring", "size:" + count);
				// 如果分类下没有文件不记录数目
				if (count > 0 && c.isChecked()) {
					AppLogger.info("ActivityVaultRestoring", "pim category checked,count:" + c.getCount());
					++totalCount;
				}
			} else {
				totalCount += c.getDownloadCount();
			}

			// A category with nothing to restore is marked complete now, because recoverNext skips
			// categories whose download count is 0.
			if (c.getDownloadCount() == 0) {
				c.setRecoverStatus(RunStatus.Completion);
			}
			c.setSyncCount(0);
		}

		recovering = true;
		// recovering is set before recoverNext, so a run with nothing to do (totalCount 0,
		// syncCount 0) still finishes through notifyFinishRecover.
		recoverNext();
	}

	private void recoverNext() {
		AppLogger.info("ActivityVaultRestoring", "recover");
		if (cancelled) {
			return;
		}

		// Scans SyncHandler.categories in order, not the checked list. The first category with a
		// nonzero download count, not already handed to a PIM task and with fewer synced than
		// to-download entries, becomes syncCategory.
		List<SyncCategory> checkedList = SyncHandler.categories;
		if (syncCategory == null) {
			for (int i = 0; i < checkedList.size(); i++) {
				SyncCategory c = checkedList.get(i);
				if (c.getDownloadCount() == 0) {
					continue;
				}

				if (c.isPimCategory()) {
					if (c.getCategory() == CategoryCode.CONTACTS && contactTask != null) {
						AppLogger.info("ActivityVaultRestoring", "contact recover task has started up, ignore");
						continue;
					}
					if (c.getCategory() == CategoryCode.SMS && smsTask != null) {
						AppLogger.info("ActivityVaultRestoring", "sms recover task has started up, ignore");
						continue;
					}
					if (c.getCategory() == CategoryCode.CALL_LOG && callLogTask != null) {
						AppLogger.info("ActivityVaultRestoring", "call log recover task has started up, ignore");
						continue;
					}
				}

				// 分类下的恢复完成情况
				AppLogger.info("ActivityVaultRestoring", "category:" + c + "sync cnt:" + c.getSyncCount()
						+ ",total cnt:" + c.getDownloadCount());
				if (c.getSyncCount() < c.getDownloadCount()) {
					AppLogger.info("ActivityVaultRestoring", c.getCategory() + " is ready to recover");
					syncCategory = c;
					c.setRecoverStatus(RunStatus.Running);
					// updateProgress runs as the category is chosen, before its work starts, so
					// its count check can also end the run here.
					updateProgress();
					break;
				}


			}
		}

		// Nothing left to start. If the counts match, the run is done. Otherwise PIM tasks are
		// still running, and their progress updates reach updateProgress, which finishes the
		// run.
		if (syncCategory == null) {
			if (syncCount == totalCount) {
				AppLogger.error("ActivityVaultRestoring", "recover is finished normally");
				notifyFinishRecover();
			}
			return;
		}

		// A PIM category is handed to its task and syncCategory is cleared at once, so the refresh
		// posted by executePimTask scans again. A download category keeps syncCategory set until
		// onDownloadCompleted.
		if (syncCategory.isPimCategory()) {
			executePimTask();
			syncCategory = null;
		} else {

			// Duplicate handling runs over the whole download list before the DownloadTask is
			// built; every entry stays in the list.
			List<FileEntry> list = resolveDuplicates(syncCategory.getDownloadList());
			downloadSize = syncCategory.getCheckedSize();
			AppLogger.info("ActivityVaultRestoring", "mDownloadSize = " + downloadSize + ",md5 enable:" + md5Enabled
					+ ",list size:" + list.size());
			// The callbacks set below bring per-file progress, fractional progress, completion and
			// cancellation back to this activity.
			downloadTask = new DownloadTask(list, true);
			downloadTask.setMd5Enabled(md5Enabled);
			downloadTask.setCallback(ActivityVaultRestoring.this);
			startTime = System.currentTimeMillis();
			downloadTask.start();
		}
	}

	private List<FileEntry> resolveDuplicates(final List<FileEntry> downloadList) {
		// Every entry is kept in its original order. When resolveDuplicate returns 1, the path
		// from getPendingPath, read right after that call, is wrapped in a MediaModel and queued.
		// All queued models go to the MD5 service in one addAll after the loop, and only if there
		// is at least one.
		List<FileEntry> list = new ArrayList<FileEntry>();
		List<MediaModel> models = new ArrayList<MediaModel>();
		BackgroundMD5Service md5Service = myApplication.getBackgroundMD5Service();
		for (FileEntry entry : downloadList) {

			int duplicateStatus = SyncHandler.getInstance().resolveDuplicate(entry, false);
			// 结果为1时把待处理路径交给后台MD5服务
			if (duplicateStatus == 1) {
				MediaModel m = new MediaModel(0);
				m.setData(SyncHandler.getInstance().getPendingPath());
				models.add(m);
				list.add(entry);
				continue;
			} else {
				list.add(entry);
			}
		}
		if (!models.isEmpty()) {
			md5Service.addAll(models);
		}

		return list;
	}

	/**
	 * 1.联系人，短信，通话记录直接获取分类下的文件树
	 * 2.其他分类从选中的云文件子列表获取
	 *
	 * @param category 分类
	 * @return FileEntry列表
	 */
	private List<FileEntry> collectEntries(SyncCategory category) {
		List<FileEntry> list = null;
		// Non-PIM branches differ only in where the item list comes from: the FILE category's
		// restore list, the DOCUMENT category's child items, a media category's child items, or
		// getCloudItems otherwise. Each list is then filtered to selected items and expanded by
		// collectFileEntries.
		if (category.isPimCategory()) {
			list = category.getFileEntries();
		} else if (category.getCategory() == CategoryCode.FILE) {
			// The file category keeps the items of its restore list whose isSelected is true, as
			// other categories keep those of their items.
			List<CloudItem> selectedFiles = selectedItems(((ShareFileCategory) category).getRestoreList());
			AppLogger.info("ActivityVaultRestoring", "selected cloud list size:" + selectedFiles.size());
			list = collectFileEntries(selectedFiles);
			AppLogger.info("ActivityVaultRestoring", "cloud file entry:" + list.size());
		} else if (category.getCategory() == CategoryCode.DOCUMENT) {
			LinkedList<CloudItem> cloudList = ((WpsDocCategory) category).getChildItems();
			AppLogger.info("ActivityVaultRestoring", "cloud total:" + cloudList.size());
			List<CloudItem> selectedList = selectedItems(cloudList);
			AppLogger.info("ActivityVaultRestoring", "selected cloud list size:" + selectedList.size());
			list = collectFileEntries(selectedList);
			AppLogger.info("ActivityVaultRestoring", "cloud file entry:" + list.size());
		} else {
			LinkedList<CloudItem> cloudList;
			if (category.isMediaCategory()) {
				cloudList = ((MediaCategory) category).getChildItems();
			} else {
				cloudList = category.getCloudItems();
			}
			AppLogger.info("ActivityVaultRestoring", "cloud total:" + cloudList.size());
			List<CloudItem> selectedList = selectedItems(cloudList);
			AppLogger.info("ActivityVaultRestoring", "selected cloud list size:" + selectedList.size());
			list = collectFileEntries(selectedList);
			AppLogger.info("ActivityVaultRestoring", "cloud file entry:" + list.size());
		}
		return list;
	}

	/**
	 * 获取选择的项目子列表
	 *
	 * @param cloudList flat列表
	 * @return 选择的云文件列表
	 */
	private static List<CloudItem> selectedItems(LinkedList<CloudItem> cloudList) {
		// Keeps items whose isSelected is true, in list order; an empty input yields an empty
		// list.
		List<CloudItem> selectedList = new ArrayList<CloudItem>();
		for (CloudItem item : cloudList) {
			if (item.isSelected()) {
				selectedList.add(item);
			}
		}
		return selectedList;
	}


	private List<FileEntry> collectFileEntries(final List<CloudItem> selectedList) {
		// Each selected item expands into its descendant entries. FILE-tagged items come from the
		// share-file category and all others from the cloud folder category with the download
		// directory. A second pass points every FILE-tagged entry at downloadDir/name, so those
		// files land directly in the download directory under their own names.
		List<FileEntry> list = new ArrayList<FileEntry>();
		for (CloudItem item : selectedList) {
			if (item.getEntry().getTag() == CategoryCode.FILE.getCode()) {
				list.addAll(shareFileCategory.getDescendants(item.getId(), false));
			} else {
				list.addAll(cloudFolderCategory.getDescendants(item.getId(), CacheConfig.CacheDirs.getDownloadDir()));
			}
		}
		for (FileEntry entry : list) {
			if (entry.getTag() == CategoryCode.FILE.getCode()) {
				entry.setData(CacheConfig.CacheDirs.getDownloadDir() + "/" + entry.getName());
			}
		}
		return list;
	}

	/**
	 * Final step of a successful run. It forces the bar to 100 percent, then completes through
	 * finishRecover.
	 */
	private void notifyFinishRecover() {
		// A run ends once: progress reports and refreshes queued behind its end find it ended.
		if (!recovering) {
			return;
		}
		// The bar is forced to its maximum of 1000 instead of being derived from restoredBytes, so
		// a finished run shows 100% even when the counted bytes fall short of totalSize.
		progressBar.setProgress(1000);
		progressText.setText(getString(R.string.restoring) + ' ' + StorageUtils.formatPercent(1.0));
		AppLogger.info("ActivityVaultRestoring", "notify finish recover: " + syncCount + "|" + totalCount);
		finishRecover();
	}

	/**
	 * View fields are bound once in initViews.
	 */
	RelativeLayout layoutProgress;
	ProgressBar progressBar;
	Button okButton;
	TextView progressText;
	LinearLayout settingLayout;
	ListView listView;
	VaultRestoreAdapter adapter;

	final void initViews() {
		layoutProgress = (RelativeLayout) findViewById(R.id.layout_progress);
		progressBar = (ProgressBar) findViewById(R.id.progress_main);
		// A maximum of 1000 gives tenths of a percent: a fraction of 0.4567 becomes progress 456.
		progressBar.setMax(1000);
		progressText = (TextView) findViewById(R.id.progress_text);
		settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
		okButton = (Button) findViewById(R.id.button_ok);
		// The OK button and the settings layout both open the cancel confirmation, so neither ends
		// the screen directly.
		okButton.setOnClickListener(cancelClickListener);
		settingLayout.setOnClickListener(cancelClickListener);
		listView = (ListView) findViewById(R.id.list_main);
		listView.setDividerHeight(0);

		progressBar.setProgress(0);
		progressText.setText(getString(R.string.restoring) + " 0%");
		// The adapter is created and attached only once.
		if (adapter == null) {
			adapter = new VaultRestoreAdapter(this);
			listView.setAdapter(adapter);
		}
	}

	OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogHelper.showSuccessTwoButtons(ActivityVaultRestoring.this,
					getString(R.string.confirm_cancel_restore), getString(R.string.sure), new ConfirmListener() {
						@Override
						public void onConfirm() {
							cancelRestore();
						}
					}, getString(R.string.cancel), null);
		}
	};

	private void cancelRestore() {
		AppLogger.debug("ActivityVaultRestoring", "cancel download");
		// Set first, so any recoverNext reached after this, from a posted refresh or a download
		// callback, returns without starting new work.
		cancelled = true;
		if (contactTask != null) {
			// cancel(false) does not interrupt a running task. The PIM restore loops check
			// isCancelled before each batch of 20.
			contactTask.cancel(false);
		}
		if (smsTask != null) {
			smsTask.cancel(false);
		}

		if (callLogTask != null) {
			callLogTask.cancel(false);
		}

		AppLogger.info("ActivityVaultRestoring", "mSyncCount " + syncCount + " mCount " + totalCount);
		if (downloadTask != null) {
			// Cancels the download in progress, if one was started.
			downloadTask.cancel();
		}
		((ShareFileCategory) SyncHandler.getInstance().getCategory(CategoryCode.FILE)).clearRestoreList();
		if (syncCategory == null) {
			// No download is active, so no cancel callback will close the screen.
			onDownloadCancelled(null);
		}
	}

	private void finishRecover() {
		AppLogger.info("ActivityVaultRestoring", "finish recover: " + syncCount + "|" + totalCount);
		// Cleared first, so notifyFinishRecover returns at once for any later progress report.
		recovering = false;
		long elapsedTime = System.currentTimeMillis() - startTime;
		if (CacheConfig.compressEnabled) {
			// totalSize bytes times 1000 over elapsed milliseconds times 1048576 gives MiB per
			// second. For example, 10485760 bytes in 5000 ms gives 2.0.
			speed = (double) (totalSize * 1000) / (elapsedTime * 1024 * 1024);
		}
		((ShareFileCategory) SyncHandler.getInstance().getCategory(CategoryCode.FILE)).clearRestoreList();
		// After a finished run, the file restore list is cleared and background scanning restarted
		// before the result dialog shows.
		restartScan();
		showResultDialog();
	}

	private void restartScan() {
		// Resets the background MD5 task when that service exists, then starts a scan. The
		// inherited scan service field is filled from the application on first use.
		BackgroundMD5Service backgroundMD5Service = myApplication.getBackgroundMD5Service();
		if (backgroundMD5Service != null) {
			backgroundMD5Service.resetMD5Task();
		}

		if (backgroundScanService == null) {
			backgroundScanService = myApplication.getBackgroundScanService();
		}

		backgroundScanService.startScan();
	}


	private void showResultDialog() {
		String message = null;

		// Without compression the dialog shows a plain success message; with it, the speed
		// computed in finishRecover.
		if (!CacheConfig.compressEnabled) {
			message = String.format(getString(R.string.restore_success));
		} else {
			message = getString(R.string.recover_speed) + StorageUtils.formatSpeed(speed);
		}

		AppLogger.debug("ActivityVaultRestoring", "transfer speed:" + message);
		DialogHelper.showConfirm(ActivityVaultRestoring.this, message, new ConfirmListener() {
			@Override
			public void onConfirm() {
				// The activity finishes with RESULT_OK only after the user confirms the dialog.
				setResult(RESULT_OK);
				ActivityVaultRestoring.this.finish();
			}
		});
	}

	private void updateProgress() {
		// Runs on the UI thread, called from recoverNext and the PIM tasks' progress updates. The
		// bar shows restoredBytes over totalSize scaled to 1000: 3145728 of 12582912 bytes gives
		// 0.25 and progress 250. When syncCount reaches totalCount, the run is finished here.
		double percent = (double) restoredBytes / totalSize;
		progressBar.setProgress((int) (1000 * percent));
		progressText.setText(getString(R.string.restoring) + ' ' + StorageUtils.formatPercent(percent));
		adapter.notifyDataSetChanged();
		if (syncCount == totalCount) {
			notifyFinishRecover();
		}
	}

	@Override
	public void onDownloadCompleted() {
		AppLogger.info("ActivityVaultRestoring", "onDownloadCompleted");
		// Progress fractions restart at 0 for the next category's download.
		lastProgress = 0;
		syncCategory.setRecoverStatus(RunStatus.Completion);
		syncCategory = null;
		// With syncCategory cleared, recoverNext picks the next category or ends the run.
		recoverNext();
	}

	@Override
	public void onDownloadProgress(FileEntry entry) {
		AppLogger.info("ActivityVaultRestoring", "onDownloadProgress,entry path:" + entry.getData());
		// Each finished file is one unit, counted both for the whole run and for the category
		// shown in the list.
		if (!syncCategory.isPimCategory()) {
			incrementSyncCount();
			syncCategory.setSyncCount(syncCategory.getSyncCount() + 1);
			adapter.notifyDataSetChanged();


		}
	}

	@Override
	public void onDownloadProgress(double progress) {
		if (!syncCategory.isPimCategory()) {
			AppLogger.info("ActivityVaultRestoring", "onDownloadProgress1:" + progress);
			// progress is the cumulative fraction for the current category, so only the change
			// since the last report is added. With downloadSize 8388608, going from 0.25 to 0.5
			// adds 2097152 bytes. This path only moves the bar; finishing is left to
			// onDownloadCompleted and recoverNext.
			double fileProcess = progress - lastProgress;
			addRestoredBytes(fileProcess * downloadSize);
			lastProgress = progress;
			double percent = (double) restoredBytes / totalSize;
			AppLogger.info("ActivityVaultRestoring", "onDownloadProgress2:" + percent);
			progressBar.setProgress((int) (1000 * percent));
			progressText.setText(getString(R.string.restoring) + ' ' + StorageUtils.formatPercent(percent));
		}
	}

	@Override
	public void onDownloadCancelled(String msg) {
		// Sets the application cancel flag that startRecover clears.
		myApplication.setCancelStatus(true);
		restartScan();
		// A null message, or the literal text "null", shows no toast.
		if (msg != null && !msg.equals("null")) {
			UiHelper.showErrorToast(this, msg);
		}

		// Clearing recovering keeps onDestroy, which follows finish, from cancelling again.
		recovering = false;
		setResult(RESULT_OK);
		activity.finish();
	}

	/**
	 * Base for the PIM restore tasks. Progress updates reach the activity through a weak reference
	 * and drive updateProgress on the UI thread.
	 */
	private abstract class RecoverTask extends AsyncTask<SyncCategory, Integer, Void> {
		/**
		 * Weak reference to the activity, so progress updates are dropped once it has been
		 * collected.
		 */
		private WeakReference<ActivityVaultRestoring> restoringRef;
		// 任务状态：1 创建，2 执行中，4 完成，8 取消
		private AtomicInteger taskState;
		protected Context context;

		public RecoverTask(Context context, ActivityVaultRestoring restoring) {
			this.context = context;
			restoringRef = new WeakReference<ActivityVaultRestoring>(restoring);
			// The state starts at 1, becomes 2 in onPreExecute and doInBackground, then 4 in
			// onPostExecute or 8 in onCancelled.
			taskState = new AtomicInteger(1);
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("RecoverTask", "onPreExecute");
			super.onPreExecute();
			taskState.set(2);
		}

		@Override
		protected Void doInBackground(SyncCategory... params) {
			AppLogger.info("RecoverTask", "doInBackground: " + params.length);
			// Subclasses call this first from their own doInBackground; it only sets the state and
			// returns null.
			taskState.set(2);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			AppLogger.info("RecoverTask", "onProgressUpdate");
			super.onProgressUpdate(values);
			ActivityVaultRestoring ref = restoringRef.get();
			if (ref != null) {
				// Runs on the UI thread after each publishProgress, so updateProgress sees the
				// counts the worker has just changed.
				ref.updateProgress();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			AppLogger.info("RecoverTask", "onPostExecute");
			super.onPostExecute(result);
			taskState.set(4);
		}

		@Override
		protected void onCancelled() {
			AppLogger.info("RecoverTask", "onCancelled");
			super.onCancelled();
			taskState.set(8);
		}
	}

	private class ContactRecoverTask extends RecoverTask {

		public ContactRecoverTask(Context context, ActivityVaultRestoring restoring) {
			super(context, restoring);
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("ContactRecoverTask", "onPreExecute");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(SyncCategory... params) {
			AppLogger.info("ContactRecoverTask", "doInBackground: " + params.length);
			super.doInBackground(params);
			long start = System.nanoTime();
			// For the contacts category in params, this restores unless the task was cancelled,
			// then marks the category complete and publishes progress even after a cancel. Any
			// exception goes to reportPimFailure, which counts the category as done, and a
			// progress update follows so updateProgress can end the run.
			try {
				for (SyncCategory param : params) {
					if (param.getCategory() == CategoryCode.CONTACTS) {
						if (!isCancelled()) {
							recoverContacts((ContactCategory) param);
						}
						param.setRecoverStatus(RunStatus.Completion);
						publishProgress(0);
					}
				}
			} catch (Exception e) {
				AppLogger.errorWithCause("ContactRecoverTask",
						"error: " + e.getMessage() + "|" + e.toString() + "|", e);
				reportPimFailure(e);
				publishProgress(0);
			}

			AppLogger.info("ContactRecoverTask", "恢复联系人总共时间: " + (System.nanoTime() - start));

			rescanCategory(CategoryCode.CONTACTS);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			AppLogger.info("ContactRecoverTask", "onProgressUpdate");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			AppLogger.info("ContactRecoverTask", "onPostExecute");
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			AppLogger.info("ContactRecoverTask", "onCancelled");
			// After a cancel, AsyncTask calls onCancelled once doInBackground returns, and
			// doInBackground has already requested a rescan, so a cancelled task requests it from
			// both places.
			rescanCategory(CategoryCode.CONTACTS);
			super.onCancelled();
		}

		private void recoverContacts(ContactCategory category) {
			AppLogger.info("ContactRecoverTask", "recoverContacts");
			// Only selected contacts whose group is the BACKUP code are restored; with none, this
			// only logs an error. The device's contacts are scanned first, and that set is passed
			// to every recoverContacts call.
			int result = 0;
			List<ContactModel> selectedList = ContactManager.getInstance().getSelectedContacts();
			List<ContactModel> list = null;
			if (selectedList != null && selectedList.size() > 0) {
				list = new ArrayList<ContactModel>();
				for (ContactModel m : selectedList) {
					if (m.getGroup() == EntryGroup.BACKUP.getCode()) {
						list.add(m);
					}
				}
			}

			if (list != null && list.size() > 0) {
				category.setRecoverStatus(RunStatus.Running);
				category.setSyncCount(0);
				category.setBackupCount(list.size());

				// 恢复联系人之前先扫描一遍手机端已有的联系人
				category.scan(context);
				HashSet<ContactModel> keys = new HashSet<ContactModel>(category.getContacts());
				// 计算这些联系人的数据大小
				final long contactsTotalSize = category.getContactsSize(list);
				// More than 20 contacts go in batches of 20, each checked for cancellation first.
				// For example, 45 contacts give batches [0,20), [20,40) and [40,45).
				if (list.size() > 20) {
					int startIndex = 0;
					int endIndex = 20;
					while (startIndex < list.size()) {
						if (isCancelled()) {
							return;
						}
						List<ContactModel> group = list.subList(startIndex, endIndex < list.size() ? endIndex : list
								.size());
						int r = category.recoverContacts(context, group, keys);
						result += r;
						AppLogger.info("ContactRecoverTask", "list size > 20 ,restore size = " + group.size());

						// Batches add shares of PROGRESS_ACCURACY, so the batched path counts
						// about 2097152 bytes toward the bar for the whole category.
						category.setSyncCount(category.getSyncCount() + group.size());

						// 恢复完成了X%的联系人，实际以完成了X% * 2M数据
						addRestoredBytes(calcProgressShare(category.getContactsSize(group), contactsTotalSize));

						startIndex += 20;
						endIndex += 20;
						// Each batch publishes progress, so the bar moves between batches.
						publishProgress(0);
					}
				} else {
					AppLogger.info("ContactRecoverTask", "restore size = " + list.size());
					result = category.recoverContacts(context, list, keys);
					category.setSyncCount(list.size());

					// Unlike the batched branch, 20 or fewer contacts add their full data size to
					// restoredBytes.
					addRestoredBytes(category.getContactsSize(list));
				}

				if (result > 0) {
					AppLogger.info("ContactRecoverTask", "recover contacts result: " + result);
				} else {
					AppLogger.error("ContactRecoverTask", "recover contacts result: " + result);
				}
				// The count is set to the full list size after either branch.
				category.setSyncCount(list.size());
				category.setRecoverStatus(RunStatus.Completion);
				// Runs on the worker thread. The publishProgress below lets updateProgress
				// see the new count on the UI thread.
				incrementSyncCount();
				publishProgress(0);
			} else {
				AppLogger.error("ContactRecoverTask", "contacts list is null");
			}
		}
	}

	private class SmsRecoverTask extends RecoverTask {

		public SmsRecoverTask(Context context, ActivityVaultRestoring restoring) {
			super(context, restoring);
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("SmsRecoverTask", "onPreExecute");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(SyncCategory... params) {
			AppLogger.info("SmsRecoverTask", "doInBackground: " + params.length);
			super.doInBackground(params);
			long start = System.nanoTime();
			try {
				for (SyncCategory param : params) {
					if (param.getCategory() == CategoryCode.SMS) {
						if (!isCancelled()) {
							recoverSms((SmsCategory) param);
						}
						param.setRecoverStatus(RunStatus.Completion);
						publishProgress(0);
					}
				}
			} catch (Exception e) {
				AppLogger.errorWithCause("SmsRecoverTask",
						"error: " + e.getMessage() + "|" + e.toString() + "|", e);
				reportPimFailure(e);
				publishProgress(0);
			}

			AppLogger.info("SmsRecoverTask", "恢复短信总共时间: " + (System.nanoTime() - start));

			rescanCategory(CategoryCode.SMS);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			AppLogger.info("SmsRecoverTask", "onProgressUpdate");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			AppLogger.info("SmsRecoverTask", "onPostExecute");
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			AppLogger.info("SmsRecoverTask", "onCancelled");
			rescanCategory(CategoryCode.SMS);
			super.onCancelled();
		}

		private void recoverSms(SmsCategory category) {
			// Follows the same flow as the contact restore, for selected messages in the BACKUP
			// group: existing messages are scanned first, then recoverSms2 runs on the whole list
			// or in batches of 20. Its return value is not kept.
			AppLogger.info("SmsRecoverTask", "recoverSMS");
			List<SmsModel> selectedList = SmsSyncManager.getInstance().getSelectedSmses();
			List<SmsModel> list = null;
			if (selectedList != null && selectedList.size() > 0) {
				list = new ArrayList<SmsModel>();
				for (SmsModel m : selectedList) {
					if (m.getGroup() == EntryGroup.BACKUP.getCode()) {
						list.add(m);
					}
				}
			}

			if (list != null && list.size() > 0) {
				category.setRecoverStatus(RunStatus.Running);
				category.setSyncCount(0);
				category.setBackupCount(list.size());

				// 恢复短信之前先扫描一遍手机端已有的短信
				category.scan(context);
				HashSet<SmsModel> keys = new HashSet<SmsModel>(category.getSmses());
				// 计算这些短信的数据大小
				final long smsesTotalSize = category.getSmsesSize(list);
				if (list.size() > 20) {
					int startIndex = 0;
					int endIndex = 20;
					while (startIndex < list.size()) {
						if (isCancelled()) {
							return;
						}
						List<SmsModel> group = list.subList(startIndex, endIndex < list.size() ? endIndex : list
								.size());
						category.recoverSms2(context, group, keys);
						category.setSyncCount(category.getSyncCount() + group.size());

						// 恢复完成了X%的短信，实际以完成了X% * 2M数据
						addRestoredBytes(calcProgressShare(category.getSmsesSize(group), smsesTotalSize));

						startIndex += 20;
						endIndex += 20;
						publishProgress(0);
					}
				} else {
					category.recoverSms2(context, list, keys);
					category.setSyncCount(list.size());

					addRestoredBytes(category.getSmsesSize(list));
				}
				category.setSyncCount(list.size());
				category.setRecoverStatus(RunStatus.Completion);
				// The category's single unit is added only after all messages are restored; a
				// cancel between batches returns before this.
				incrementSyncCount();
				publishProgress(0);
			} else {
				AppLogger.error("SmsRecoverTask", "sms list is null");
			}
		}
	}

	private class CallLogRecoverTask extends RecoverTask {

		public CallLogRecoverTask(Context context, ActivityVaultRestoring restoring) {
			super(context, restoring);
		}

		@Override
		protected void onPreExecute() {
			AppLogger.info("CallLogRecoverTask", "onPreExecute");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(SyncCategory... params) {
			AppLogger.info("CallLogRecoverTask", "doInBackground: " + params.length);
			super.doInBackground(params);
			long start = System.nanoTime();
			try {
				for (SyncCategory param : params) {
					if (param.getCategory() == CategoryCode.CALL_LOG) {
						if (!isCancelled()) {
							recoverCallLogs((CallLogCategory) param);
						}
						param.setRecoverStatus(RunStatus.Completion);
						publishProgress(0);
					}
				}
			} catch (Exception e) {
				AppLogger.errorWithCause("CallLogRecoverTask",
						"error: " + e.getMessage() + "|" + e.toString() + "|", e);
				reportPimFailure(e);
				publishProgress(0);
			}

			AppLogger.info("CallLogRecoverTask", "恢复通话记录总共时间: " + (System.nanoTime() - start));

			rescanCategory(CategoryCode.CALL_LOG);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			AppLogger.info("CallLogRecoverTask", "onProgressUpdate");
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			AppLogger.info("CallLogRecoverTask", "onPostExecute");
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			AppLogger.info("CallLogRecoverTask", "onCancelled");
			rescanCategory(CategoryCode.CALL_LOG);
			super.onCancelled();
		}

		private void recoverCallLogs(CallLogCategory category) {
			// Follows the same flow for selected call logs in the BACKUP group: existing logs are
			// scanned first, then recoverCallLog runs on the whole list or in batches of 20.
			AppLogger.info("CallLogRecoverTask", "recoverCallLogs");
			List<CallLogModel> selectedList = CallLogHandler.getInstance().getSelectedLogs();
			List<CallLogModel> list = null;
			if (selectedList != null && selectedList.size() > 0) {
				list = new ArrayList<CallLogModel>();
				for (CallLogModel m : selectedList) {
					if (m.getGroup() == EntryGroup.BACKUP.getCode()) {
						list.add(m);
					}
				}
			}

			if (list != null && list.size() > 0) {
				category.setRecoverStatus(RunStatus.Running);
				category.setSyncCount(0);
				category.setBackupCount(list.size());

				// 恢复通话记录之前先扫描一遍手机端已有的通话记录
				category.scan(context);
				HashSet<CallLogModel> keys = new HashSet<CallLogModel>(category.getCallLogs());
				// 计算这些通话记录的数据大小
				final long callLogsTotalSize = category.getCallLogsSize(list);
				if (list.size() > 20) {
					int startIndex = 0;
					int endIndex = 20;
					while (startIndex < list.size()) {
						if (isCancelled()) {
							return;
						}
						List<CallLogModel> group = list.subList(startIndex, endIndex < list.size() ? endIndex : list
								.size());
						category.recoverCallLog(context, group, keys);
						category.setSyncCount(category.getSyncCount() + group.size());

						// 恢复完成了X%的通话记录，实际以完成了X% * 2M数据
						addRestoredBytes(calcProgressShare(category.getCallLogsSize(group), callLogsTotalSize));

						startIndex += 20;
						endIndex += 20;
						publishProgress(0);
					}
				} else {
					category.recoverCallLog(context, list, keys);
					category.setSyncCount(list.size());

					addRestoredBytes(category.getCallLogsSize(list));
				}
				category.setSyncCount(list.size());
				category.setRecoverStatus(RunStatus.Completion);
				// As with contacts and SMS, the unit is counted here on the worker thread, and the
				// following publishProgress brings updateProgress to the UI thread.
				incrementSyncCount();

				publishProgress(0);
			} else {
				AppLogger.error("CallLogRecoverTask", "calllog list is null");
			}
		}
	}

	private long calcProgressShare(long groupSize, long totalSize) {
		// Scales one batch onto PROGRESS_ACCURACY by its share of the category size, in long
		// arithmetic: 40000 of 100000 bytes gives 2097152 * 40000 / 100000 = 838860. A totalSize
		// of 0 throws ArithmeticException, which the task's catch reports as a failure.
		return PROGRESS_ACCURACY * groupSize / totalSize;
	}

	private synchronized void addRestoredBytes(double bytes) {
		// Synchronized because PIM tasks on different threads and download callbacks add at the
		// same time, and += on a volatile is not atomic. The compound assignment narrows the
		// double sum back to long, dropping any fraction.
		restoredBytes += bytes;
	}

	private synchronized void incrementSyncCount() {
		// Synchronized for the same reason as addRestoredBytes: the three PIM tasks can increment
		// at the same time.
		syncCount++;
	}

	/**
	 * Counts a failed PIM category as done so the run can finish, and shows the error.
	 */
	private void reportPimFailure(final Exception e) {
		// Called on a worker thread, so the toast is posted to the UI thread.
		incrementSyncCount();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UiHelper.showErrorToast(activity, e.toString());
			}
		});
	}

	private void rescanCategory(final CategoryCode categoryCode) {
		CategoryManager.getInstance();
		// Looks the code up in CategoryManager's list and does nothing when it is absent. A found
		// category is flagged for rescan, and a ScanTask for it is started on the UI thread, where
		// AsyncTask must be started; the listener ignores every callback.
		SyncCategory category = CategoryManager.findCategory(CategoryManager.getInstance().getCategories(),
				categoryCode);
		if (category != null) {
			category.setNeedRescan(true);
			final SyncCategory rescanCategory = category;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new ScanTask(activity, new ScanTask.ScanListener() {

						@Override
						public void onScanProgress(final SyncCategory category) {

						}

						@Override
						public void onScanCompleted() {

						}

						@Override
						public void onScanCancelled() {

						}
					}).execute(rescanCategory);
				}
			});
		}
	}

	/**
	 * Created along with the activity on the main thread, so posted runnables run on the main
	 * looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Lets executePimTask queue another recoverNext pass instead of calling it directly.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			recoverNext();
		}
	};

	// 分组恢复pim数据时，每个分类计入进度的总字节数
	private static final long PROGRESS_ACCURACY = 2 * 1024 * 1024;
}
