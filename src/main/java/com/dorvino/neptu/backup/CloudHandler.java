/*
 * Manages files stored on the charger side: it opens one item by downloading it, uploads phone
 * files, moves and renames entries, restores or shares items by downloading them, and deletes
 * them, optionally followed by removing matching phone copies. Each operation builds one task,
 * attaches a callback, and then starts the task. The callback dismisses the loading dialog, clears
 * the task field and reports to the caller's FileTaskListener or FileListCallback. Through the
 * shared task fields, cancelWork can reach the running download, upload or delete. Operations that
 * change the stored tree call notifyDataChanged, which reaches every DataChangeListener still
 * alive in the weakly held list.
 */
package com.dorvino.neptu.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup2.DeleteFileTask;
import com.dorvino.neptu.backup2.DownloadTask;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.backup2.RemoveDuplicateFileTask;
import com.dorvino.neptu.backup2.UpdateFileTask;
import com.dorvino.neptu.backup2.UploadTask;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudCategory;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.service.BackgroundScanService;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 云端文件管理类
 */
public class CloudHandler extends BaseCloudHandler {
    private static final String TAG = "CloudHandler";
    /**
     * Created when the class loads, so SyncHandler must already be able to supply its FOLDER and
     * FILE categories at that moment, because the constructor reads them.
     */
    private static final CloudHandler INSTANCE = new CloudHandler();
    /**
     * Only one task of each kind is tracked: starting another replaces the reference, so
     * cancelWork and the dialog cancel buttons reach only the most recently started one.
     */
    private DownloadTask downloadTask;
    private UploadTask uploadTask;
    private UpdateFileTask moveTask;
    private DeleteFileTask deleteTask;
    /**
     * Set by deleteFiles and read later by removeDuplicateFiles, which uses it for its dialog and
     * toast.
     */
    private Activity activity;
    /**
     * Set by cancelWork so that repeated cancel requests are ignored. The cancel and failure
     * callbacks reset it to false, which lets a later cancelWork go through again.
     */
    private boolean cancelled;
    /**
     * Holds the value from the latest openCloudItem call; that method's callbacks read this field
     * to decide whether a loading dialog must be dismissed.
     */
    private boolean showProgress = true;
    /**
     * Both categories expand a selected item into the concrete file entries to download or delete,
     * through getDescendants.
     */
    private final CloudCategory folderCategory;
    private final ShareFileCategory fileCategory;
    /**
     * Loaded in downloadCloudItemsForShare from the downloadSetting preferences, key download_ask,
     * with true as the default.
     */
    private boolean askBeforeDownload = true;
    /**
     * True when the user ticked the toggle to also delete matching phone files. Each delete entry
     * point resets it, and deleteFiles copies it when it builds its task.
     */
    private boolean duplicateChecked = false;

    /**
     * Listeners are held weakly, so a registered screen can be collected without unregistering.
     * findListenerReference prunes cleared references.
     */
    private List<WeakReference<DataChangeListener>> listeners;


    private CloudHandler() {
        listeners = new ArrayList<WeakReference<DataChangeListener>>();
        // The casts require SyncHandler to return these concrete category types for the FOLDER and
        // FILE codes; any other type throws ClassCastException while the singleton is created.
        folderCategory = (CloudCategory) SyncHandler.getInstance().getCategory(CategoryCode.FOLDER);
        fileCategory = (ShareFileCategory) SyncHandler.getInstance().getCategory(CategoryCode.FILE);
    }

    public static CloudHandler getInstance() {
        return INSTANCE;
    }

    // region === methods of file open ===

    /**
     * 下载云端文件以便打开。
     */
    public void openCloudItem(final Activity activity, final CloudItem item, final FileTaskListener listener, boolean showProgress, final String message) {
        AppLogger.info(TAG, "openCloudItem: " + item.getName() + ",path:" + item.getEntry().getData());
        // Downloads the single entry behind the item. Per-file events go to the listener as
        // onFileProcessed, and the end of the task goes to it as onTaskCompleted or
        // onTaskCanceled.
        downloadTask = new DownloadTask(item.getEntry());
        // Stored in the shared field rather than captured, because the callbacks below read the
        // field to decide whether a dialog needs dismissing.
        this.showProgress = showProgress;
        downloadTask.setCallback(new DownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Charger.FileEntry entry) {
                listener.onFileProcessed(entry);
            }

            @Override
            public void onDownloadProgress(double progress) {
                AppLogger.debug(TAG, "onDownloadProgress" + progress);
            }

            @Override
            public void onDownloadCompleted() {
                AppLogger.debug(TAG, "onDownloadCompleted");
                if (CloudHandler.this.showProgress) {
                    DialogHelper.dismissLoading();
                }
                // Clearing the field tells the dialog's cancel button and cancelWork that no
                // download is running any more.
                downloadTask = null;
                listener.onTaskCompleted();

            }

            @Override
            public void onDownloadCancelled(String reason) {
                AppLogger.debug(TAG, "onDownloadCancelled " + reason);
                if (CloudHandler.this.showProgress) {
                    DialogHelper.dismissLoading();
                }
                downloadTask = null;
                // Reset here so that the next cancelWork call is not skipped as a repeat.
                cancelled = false;
                if (reason != null) {
                    UiHelper.showErrorToast(activity, reason);
                    // The shared image loader is reset only when the cancellation came with a
                    // reason string.
                    ImageLoader.getLoader().reset();
                }
                // Cleans up what the cancelled download left behind. For data /x/a.jpg, if
                // /x/a.jpg.download exists, only that temp file is deleted; otherwise /x/a.jpg
                // itself is deleted if present.
                File tmpFile = new File(item.getEntry().getData() + ".download");
                if (!tmpFile.exists()) {
                    File file = new File(item.getEntry().getData());
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    tmpFile.delete();
                }
                listener.onTaskCanceled();

            }
        });
        // Dialogs must be shown on the UI thread, so the dialog is posted there. Its cancel button
        // cancels this download directly rather than through cancelWork, so the cancelled flag is
        // not touched.
        if (showProgress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showLoadingCancel(activity, message == null ? activity.getString(R.string.default_hud_tips) : message,
                            new DialogHelper.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    if (downloadTask != null) {
                                        downloadTask.cancel();
                                    }
                                }
                            });
                }
            });
        }
        // The task starts at once, while the dialog is only queued on the UI thread.
        downloadTask.start();
    }


    // endregion === method for file opening ===

    // region === methods for file moving ===

    /**
     * 上传文件到后台
     */
    public void uploadFiles(final Activity activity, List<Charger.FileEntry> files, CloudItem parent, final FileTaskListener listener) {
        // Each entry is changed in place before upload: it gets the current meta id, a fresh id
        // from SyncHandler, the target folder's id as its parent, and the BACKUP group code. The
        // caller's objects therefore carry the new ids.
        for (Charger.FileEntry file : files) {
            file.setMetaId(SyncHandler.getInstance().getMeta().getId());
            file.setId(SyncHandler.getInstance().nextId());
            file.setParent(parent.getId());
            file.setGroup(EntryGroup.BACKUP.getCode());
        }
        uploadTask = new UploadTask(files);
        uploadTask.setListener(new UploadTask.UploadListener() {

            @Override
            public void onCompleted(List<Charger.FileEntry> entries) {
                AppLogger.info(TAG, "onUploadCompleted");
                uploadTask = null;
                // The caller hears of completion first, and then every data listener is told to
                // refresh.
                listener.onTaskCompleted();

                notifyDataChanged();
            }

            @Override
            public void onEntryCompleted(Charger.FileEntry fileEntry) {
                AppLogger.info(TAG, "onUploadProgress: " + fileEntry.toString());
                listener.onFileProcessed(fileEntry);

            }

            @Override
            public void onProgress(double progress) {

            }

            @Override
            public void onFailed(String reason) {
                AppLogger.info(TAG, "onUploadCancelled()");
                // Only a reason exactly equal to Disk Full produces a toast, using the no-space
                // message; any other reason is only logged. The FileTaskListener is not called on
                // this path.
                if (reason != null && reason.equals("Disk Full")) {
                    UiHelper.showErrorToast(activity, activity.getString(R.string.error_no_enough_space));
                }
                uploadTask = null;
                cancelled = false;

            }

        });
        uploadTask.start();
    }

    /**
     * 把云端的文件移到后台文件夹中。
     */
    public void moveCloudItems(final Activity activity, long parentId, List<CloudItem> items, final FileTaskListener listener) {
        AppLogger.info(TAG, "moveCloudItem(): " + parentId);
        // Only items flagged as selected are moved. Their entries get the new parent id in place
        // before the update task runs, so the in-memory entries already show the move while the
        // update is in progress.
        List<CloudItem> selection = getSelectedItems(items);
        AppLogger.info(TAG, "selected count: " + selection.size());
        List<Charger.FileEntry> entries = new ArrayList<Charger.FileEntry>(selection.size());
        for (CloudItem source : selection) {
            source.getEntry().setParent(parentId);
            entries.add(source.getEntry());
        }
        moveTask = new UpdateFileTask(entries);
        moveTask.setListener(new UpdateFileTask.UpdateListener() {
            @Override
            public void onUpdateFinished() {
                moveTask = null;
                // Closes the message dialog opened just before the task started; the same callback
                // also refreshes the data listeners.
                DialogHelper.dismissLoading();
                listener.onTaskCompleted();
                notifyDataChanged();

            }
        });
        // This dialog has no cancel button, and cancelWork does not touch moveTask, so a move
        // cannot be interrupted from here.
        DialogHelper.showLoadingMessage(activity, activity.getString(R.string.default_hud_tips));
        moveTask.start();
    }

    /**
     * 修改云端文件名称
     */
    public void renameFile(Activity activity, Charger.FileEntry entry, String newName, final FileTaskListener listener) {
        AppLogger.info(TAG, "renameFileTo: " + newName);
        // The name is set on the entry before the update, so the in-memory entry changes at once.
        // No dialog is shown and notifyDataChanged is not called; only the listener hears of
        // completion.
        entry.setName(newName);
        moveTask = new UpdateFileTask(Arrays.asList(entry));
        moveTask.setListener(new UpdateFileTask.UpdateListener() {
            @Override
            public void onUpdateFinished() {
                moveTask = null;
                listener.onTaskCompleted();

            }
        });
        moveTask.start();
    }

    public void downloadCloudItems(final Activity activity, List<CloudItem> items, final FileTaskListener listener) {
        AppLogger.info(TAG, "onDownloadCloudItem()");
        final List<CloudItem> selection = getSelectedItems(items);
        AppLogger.info(TAG, "selected count: " + selection.size());
        // Nothing is collected until the user confirms the restore. The cancel button is given no
        // listener.
        DialogHelper.showErrorTwoButtons(activity, activity.getString(R.string.confirm_restore_to_phone),
                activity.getString(R.string.confirm),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Before work starts, a toast names the folder the files will be restored
                        // into.
                        String downDirName = CacheConfig.CacheDirs.getDownloadDir().getName();
                        String tip = String.format(activity.getString(R.string.download_dir), downDirName);
                        UiHelper.showWarningToast(activity, tip);

                        // The selection is expanded on a background thread. The resulting list is
                        // handed back to the UI thread, where downloadFiles shows its progress
                        // dialog.
                        new Thread() {
                            @Override
                            public void run() {
                                List<Charger.FileEntry> downloads = new ArrayList<Charger.FileEntry>();
                                for (CloudItem item : selection) {
                                    // An item tagged FILE expands through fileCategory with false
                                    // as the second argument. Any other item expands through
                                    // folderCategory, which is given the download directory as the
                                    // root.
                                    if (item.getEntry().getTag() == CategoryCode.FILE.getCode()) {
                                        List<Charger.FileEntry> fileEntries = fileCategory.getDescendants(item.getId(), false);
                                        downloads.addAll(fileEntries);
                                    } else {
                                        List<Charger.FileEntry> fileEntries = folderCategory.getDescendants(item.getId(), CacheConfig.CacheDirs.getDownloadDir());
                                        downloads.addAll(fileEntries);
                                    }
                                }
                                //设置下载地址
                                for (Charger.FileEntry fileEntry : downloads) {
                                    // FILE-tagged entries are flattened: each one's local path
                                    // becomes the download directory plus its name, so a file
                                    // named a.jpg goes straight into that directory whatever cloud
                                    // folder it came from. Other entries keep the data set by
                                    // getDescendants.
                                    if (fileEntry.getTag() == CategoryCode.FILE.getCode()) {
                                        String pathAndroid4 = CacheConfig.CacheDirs.getDownloadDir() + "/" + fileEntry.getName();
                                        fileEntry.setData(pathAndroid4);
                                    }
                                }
                                AppLogger.info(TAG, "download count: " + downloads.size());
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadFiles(activity, downloads, listener);
                                    }
                                });
                            }
                        }.start();
                    }
                },
                activity.getString(R.string.cancel),
                null);
    }


    private void downloadFiles(final Activity activity, List<Charger.FileEntry> files, final FileTaskListener listener) {
        AppLogger.info(TAG, "downloadFiles: " + files.size());
        // Builds one task for the whole expanded list, passing true as the second argument.
        downloadTask = new DownloadTask(files, true);
        downloadTask.setCallback(new DownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Charger.FileEntry entry) {
                listener.onFileProcessed(entry);

            }

            @Override
            public void onDownloadProgress(double progress) {
                // Progress is a fraction clamped to the range 0 to 1, then shown as a percent with
                // at least one decimal; for example 0.4567 becomes 45.7% in a locale that uses a
                // dot.
                if (progress < 0) {
                    progress = 0;
                }
                if (progress > 1) {
                    progress = 1;
                }
                NumberFormat nf = NumberFormat.getPercentInstance();
                nf.setMinimumFractionDigits(1);

                DialogHelper.updateLoadingMessage(activity.getString(R.string.restoring) + ":" + nf.format(progress));
            }

            @Override
            public void onDownloadCompleted() {
                downloadTask = null;

                DialogHelper.dismissLoading();
                UiHelper.showInfoToast(activity, activity.getString(R.string.restore_success_tips));
                listener.onTaskCompleted();

            }

            @Override
            public void onDownloadCancelled(String reason) {
                AppLogger.info(TAG, "onDownloadCancelled()");
                downloadTask = null;
                cancelled = false;
                DialogHelper.dismissLoading();
                AppLogger.info(TAG, "Activity " + (activity == null));
                // A null reason shows the plain cancellation warning; any other reason is shown as
                // an error toast.
                if (reason != null) {
                    UiHelper.showErrorToast(activity, reason);
                } else {
                    UiHelper.showWarningToast(activity, activity.getString(R.string.add_cancel));
                }
            }
        });
        // The starting text matches the percent format used by later updates. Cancel goes through
        // cancelWork, so a running upload or delete is cancelled too, and repeated taps are
        // ignored until a callback resets cancelled.
        DialogHelper.showLoadingCancel(activity,
                activity.getString(R.string.restoring) + ":0.0%",
                new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (downloadTask != null) {
                                AppLogger.info(TAG, "cancelDownload");
                                cancelWork();
                            }
                        }
                });
        // Once the task has started, the application-wide cancel status is cleared.
        downloadTask.start();
        /**
         * 开始下载remove cancel flag.
         */
        ((MyApplication) MyApplication.getMyContext()).setCancelStatus(false);
    }

    public void downloadCloudItemsForShare(final Activity activity, List<CloudItem> items, final FileTaskListener listener) {
        AppLogger.info(TAG, "onDownloadCloudItemForShare()");
        final List<CloudItem> selection = getSelectedItems(items);
        AppLogger.info(TAG, "selected count: " + selection.size());

        // The download_ask preference is read and stored in askBeforeDownload.
        SharedPreferences perferences = activity.getSharedPreferences("downloadSetting", Context.MODE_PRIVATE);
        askBeforeDownload = perferences.getBoolean("download_ask", true);

        // Uses the same expansion and path flattening as downloadCloudItems, but it runs on the
        // calling thread and asks for no confirmation first.
        List<Charger.FileEntry> downloads = new ArrayList<Charger.FileEntry>();
        for (CloudItem item : selection) {
            if (item.getEntry().getTag() == CategoryCode.FILE.getCode()) {
                List<Charger.FileEntry> fileEntries = fileCategory.getDescendants(item.getId(), false);
                downloads.addAll(fileEntries);
            } else {
                List<Charger.FileEntry> fileEntries = folderCategory.getDescendants(item.getId(), CacheConfig.CacheDirs.getDownloadDir());
                downloads.addAll(fileEntries);
            }
        }
        //设置下载地址
        for (Charger.FileEntry fileEntry : downloads) {
            if (fileEntry.getTag() == CategoryCode.FILE.getCode()) {
                String pathAndroid4 = CacheConfig.CacheDirs.getDownloadDir() + "/" + fileEntry.getName();
                fileEntry.setData(pathAndroid4);
            }
        }
        AppLogger.info(TAG, "download count: " + downloads.size());
        // The list is copied to a final variable so the runnable below can capture it.
        // runOnUiThread runs the runnable immediately if already on the UI thread and otherwise
        // posts it.
        final List<Charger.FileEntry> finalDownloads = downloads;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadFilesForShare(activity, finalDownloads, listener);
            }
        });
    }


    private void downloadFilesForShare(final Activity activity, List<Charger.FileEntry> files, final FileTaskListener listener) {
        AppLogger.info(TAG, "downloadFileForShare: " + files.size());
        // Builds the same kind of multi-file task as downloadFiles. Progress is labelled as
        // downloading, and completion shows no success toast.
        downloadTask = new DownloadTask(files, true);
        downloadTask.setCallback(new DownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Charger.FileEntry entry) {
                listener.onFileProcessed(entry);
            }

            @Override
            public void onDownloadProgress(double progress) {
                NumberFormat nf = NumberFormat.getPercentInstance();
                nf.setMinimumFractionDigits(1);
                // The percent text uses the same one-decimal format as in downloadFiles.
                DialogHelper.updateLoadingMessage(activity.getString(R.string.downloading) + ":" + nf.format(progress));
            }

            @Override
            public void onDownloadCompleted() {
                downloadTask = null;
                DialogHelper.dismissLoading();
                listener.onTaskCompleted();

            }

            @Override
            public void onDownloadCancelled(String reason) {
                AppLogger.info(TAG, "onDownloadCancelled()");
                downloadTask = null;
                cancelled = false;
                DialogHelper.dismissLoading();
                AppLogger.info(TAG, "Activity " + (activity == null));
                if (reason != null) {
                    UiHelper.showErrorToast(activity, reason);
                } else {
                    UiHelper.showWarningToast(activity, activity.getString(R.string.add_cancel));
                }
            }
        });
        DialogHelper.showLoadingCancel(activity,
                activity.getString(R.string.downloading) + ":0.0%",
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (downloadTask != null) {
                            AppLogger.info(TAG, "cancelDownload");
                            cancelWork();
                        }
                    }
                });
        // Unlike downloadFiles, this path leaves the application-wide cancel status as it is.
        downloadTask.start();
    }

    // endregion === methods for file moving ===

    // region === methods for file delete ===

    /**
     * 删除对云端勾选的文件及文件夹。
     */
    public void deleteCloudItems(final Activity activity, final List<CloudItem> items, final FileListCallback callback) {
        AppLogger.info(TAG, "onDeleteCloudItem()");
        // Only the first item's tag chooses the dialog, so the list must not be empty. An item not
        // tagged FILE gets a dialog with a toggle for also deleting matching phone files; a FILE
        // item gets a plain confirmation.
        if (items.get(0).getEntry().getTag() != CategoryCode.FILE.getCode()) { //folder
            // Reset before the dialog appears so that an earlier choice does not carry over into
            // this deletion.
            duplicateChecked = false;

            DialogHelper.showWithToggle(activity,
                    activity.getString(R.string.confirm_delete_from_charger),
                    activity.getString(R.string.confirm),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            deleteSelectedItems(activity, items, callback);
                        }
                    },
                    activity.getString(R.string.cancel),
                    null,
                    activity.getString(R.string.delete_same_phone_file),
                    new DialogHelper.ToggleListener() {
                        @Override
                        public void onToggle(boolean checked) {
                            AppLogger.debug(TAG, "duplicate checked:" + checked);
                            // The toggle writes the shared flag, and deleteFiles reads that flag
                            // when the user confirms.
                            duplicateChecked = checked;
                            if (checked) {
                                UiHelper.showWarningToast(activity, activity.getString(R.string.delete_same_file_in_phone));
                            }
                        }
                    });
        } else {
            duplicateChecked = false;
            DialogHelper.showSuccessTwoButtons(activity,
                    activity.getString(R.string.confirm_delete_from_charger),
                    activity.getString(R.string.confirm),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            deleteSelectedItems(activity, items, callback);
                        }
                    },
                    activity.getString(R.string.cancel),
                    null);
        }
    }

    /**
     * 删除指定的文件条目，可先弹出确认框。
     */
    public void deleteEntries(final Activity activity, boolean askConfirm, final Boolean showDialog, String confirmText, final List<Charger.FileEntry> entries, final FileListCallback callback) {
        AppLogger.info(TAG, "onDeleteCloudItem()");
        // This path never removes matching phone files, because the flag is cleared before any
        // deletion starts.
        duplicateChecked = false;
        // When confirmation is asked, the progress dialog is always shown. Without confirmation,
        // the showDialog argument decides.
        if (askConfirm) {
            DialogHelper.showSuccessTwoButtons(activity,
                    confirmText,
                    activity.getString(R.string.confirm),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            deleteFiles(activity, entries, callback, true);
                        }
                    },
                    activity.getString(R.string.cancel),
                    null);
        } else {
            deleteFiles(activity, entries, callback, showDialog);
        }
    }


    private void deleteSelectedItems(final Activity activity, List<CloudItem> items, final FileListCallback callback) {
        AppLogger.info(TAG, "deleteCloudItem");
        List<CloudItem> targets = getSelectedItems(items);
        List<Charger.FileEntry> entries = new ArrayList<Charger.FileEntry>();
        for (CloudItem target : targets) {
            // A selected item tagged FILE expands into its descendants with true as the second
            // argument. Any other selected item is passed on as its own entry only.
            if (target.getEntry().getTag() == CategoryCode.FILE.getCode()) {
                List<Charger.FileEntry> fileEntries = fileCategory.getDescendants(target.getId(), true);
                entries.addAll(fileEntries);
            } else {
                entries.add(target.getEntry());
            }
        }
        deleteFiles(activity, entries, callback, true);
    }

    private void deleteFiles(final Activity activity, final List<Charger.FileEntry> entries, final FileListCallback callback, final Boolean showDialog) {

        AppLogger.info(TAG, "deleteFiles: " + entries.size());
        // Saved so that removeDuplicateFiles, which runs later from the completion callback, has
        // an activity for its dialog and toast.
        this.activity = activity;
        // The flag is copied now, so later toggle changes cannot affect this task.
        final boolean removeDuplicates = duplicateChecked;
        deleteTask = new DeleteFileTask(entries, new DeleteFileTask.DeleteCallback() {
            @Override
            public void onFileDeleted(Charger.FileEntry entry) {
                callback.onTaskProgress(entry);

            }

            @Override
            public void onDeleteCompleted(List<Charger.FileEntry> entries) {
                deleteTask = null;
                if (showDialog) {
                    DialogHelper.dismissLoading();
                }
                //从内存中移除文件或文件夹
                for (Charger.FileEntry entry : entries) {
                    SyncHandler.getInstance().removeEntry(entry);
                }
                callback.onTaskCompleted(entries);
                notifyDataChanged();
                // 删除charger重复备份手机文件
                if (removeDuplicates) {
                    removeDuplicateFiles(entries);
                }
            }

            @Override
            public void onDeleteCancelled(List<Charger.FileEntry> entries) {

                AppLogger.info(TAG, "onDeleteCancelled");
                // Entries reported by a cancelled task are still removed from memory, and
                // listeners are notified only when that list is not empty.
                if (entries.size() > 0) {
                    for (Charger.FileEntry entry : entries) {
                        SyncHandler.getInstance().removeEntry(entry);
                    }
                    notifyDataChanged();
                }

                deleteTask = null;
                DialogHelper.dismissLoading();
                cancelled = false;
                callback.onTaskCanceled(entries);
            }

            @Override
            public void onDeleteProgress(int deleted) {

                if (showDialog) {
                    // The format receives the deleted count and then the total; for example 3 and
                    // 10 for a ten-entry list.
                    DialogHelper.updateLoadingMessage(String.format(activity.getString(R.string.delete_progress), deleted, entries.size()));
                }
            }
        });
        if (showDialog) {
            // The cancel button cancels deleteTask directly, so it does not go through cancelWork
            // or set the cancelled flag.
            DialogHelper.showLoadingWithButton(activity,
                    String.format(activity.getString(R.string.delete_progress), 0, entries.size()),
                    activity.getString(R.string.cancel),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            if (deleteTask != null) {
                                deleteTask.cancel();
                            }
                        }
                    });
        }
        deleteTask.start();
    }

    // 删除charger备份的重复文件
    private void removeDuplicateFiles(final List<Charger.FileEntry> entries) {
        // new Handler() binds to the calling thread's Looper, so that thread must have one.
        // Posting delays the new dialog until the current completion callback has returned.
        Handler handler = new Handler();
        final BackgroundScanService scanService = ((MyApplication) MyApplication.getMyContext()).getBackgroundScanService();
        handler.post(new Runnable() {

            @Override
            public void run() {
                final RemoveDuplicateFileTask task = new RemoveDuplicateFileTask(entries);
                task.setListener(new RemoveDuplicateFileTask.RemoveDuplicateCallback() {
                    @Override
                    public void onFinished(int count, long size) {
                        DialogHelper.dismissLoading();
                        // Only when something was removed are the media list refreshed and the
                        // freed size shown, formatted by StorageUtils. A cancelled run refreshes
                        // the media list in every case.
                        if (count > 0) {
                            scanService.updateMediaListAfterRemoveDupFiles();
                            String tip = String.format(activity.getString(R.string.delete_dup_file_count), StorageUtils.formatGigabytes(size));
                            UiHelper.showInfoToast(activity, tip);
                        }
                    }

                    @Override
                    public void onCancelled(String reason) {
                        DialogHelper.dismissLoading();
                        scanService.updateMediaListAfterRemoveDupFiles();
                    }
                });

                DialogHelper.showLoadingWithButton(activity,
                        activity.getString(R.string.deleting),
                        activity.getString(R.string.cancel),
                        new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                task.cancel();
                            }
                        });
                task.start();
            }
        });
    }

    /**
     * Returns a new list of the items whose selected flag is set, in input order; an empty input
     * gives an empty list.
     */
    public List<CloudItem> getSelectedItems(List<CloudItem> items) {
        List<CloudItem> targets = new ArrayList<CloudItem>();
        for (CloudItem item : items) {
            if (item.isSelected()) {
                targets.add(item);
            }
        }
        return targets;
    }

    // endregion === methods for file delete ===
    // region === DataChangeLister methods ===

    public void addDataChangeListener(DataChangeListener listener) {
        // Matching is by object identity, so the same listener object is registered at most once.
        WeakReference<DataChangeListener> existed = findListenerReference(listener);
        if (existed == null) {
            listeners.add(new WeakReference<DataChangeListener>(listener));
        }
    }

    public void removeDataChangeListener(DataChangeListener listener) {
        WeakReference<DataChangeListener> reference = findListenerReference(listener);
        if (reference != null) {
            listeners.remove(reference);
        }
    }

    /**
     * Returns the first reference whose referent is the same object as listener. Cleared
     * references are collected during the scan but removed only when no match is found, because
     * the early return skips that pruning.
     */
    private WeakReference<DataChangeListener> findListenerReference(DataChangeListener listener) {
        List<WeakReference<DataChangeListener>> obsoletes = new ArrayList<WeakReference<DataChangeListener>>();
        for (WeakReference<DataChangeListener> ref : listeners) {
            if (listener == ref.get()) {
                return ref;
            } else if (ref.get() == null) {
                obsoletes.add(ref);
            }
        }
        for (WeakReference<DataChangeListener> ref : obsoletes) {
            listeners.remove(ref);
        }
        return null;
    }

    public void notifyDataChanged() {
        // References whose listener has been collected are skipped.
        for (WeakReference<DataChangeListener> ref : listeners) {
            DataChangeListener listener = ref.get();
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }

    /**
     * Cancels whichever tracked download, upload or delete task is present, but not a move or
     * rename. The flag stays true until a cancellation or failure callback resets it, so calls
     * made before then only log.
     */
    public void cancelWork() {
        AppLogger.info(TAG, "cancel work: " + cancelled);
        if (cancelled) {
            return;
        }
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        if (deleteTask != null) {
            deleteTask.cancel();
        }
    }

    // endregion === DataChangeListener methods ===
}
