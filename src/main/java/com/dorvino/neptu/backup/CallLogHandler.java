/*
 * Keeps one shared cache of call log records read from the call log category's backup history
 * file, plus a filtered view of them that a list screen shows and selects from. loadBackupHistory
 * fills the cache, loadCallLogs filters it into the view, and the selection methods flag records
 * in the view so that restore and delete can act on getSelectedLogs. Delete uploads the remaining
 * records as a replacement file through UploadTask, with this class as its listener, or removes
 * the remote and history files when nothing is left. Restore writes selected records in batches on
 * a worker thread, shows progress in a loading dialog, and then rescans the call log category.
 */
package com.dorvino.neptu.backup;

import android.app.Activity;
import android.os.Bundle;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup2.DeleteFileTask;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.backup2.UploadTask;
import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CallLogJsonWrapper;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallLogHandler implements UploadTask.UploadListener {
    private static final String TAG = "CallLogHandler";
    /**
     * Created when the class is first used, so SyncHandler must already be able to return the
     * CALL_LOG category, and that category must be a CallLogCategory for the constructor's cast to
     * succeed.
     */
    private static final CallLogHandler INSTANCE = new CallLogHandler();

    private final CallLogCategory callLogCategory;
    private final List<CallLogModel> visibleLogs = new ArrayList<>();   //当前在列表中显示的通话记录
    private final List<CallLogModel> loadedLogs = new ArrayList<>();   //内存中缓存的所有通话记录
    /**
     * Starts true so that a listener set before any load is called straight away;
     * loadBackupHistory holds it false only while it reads the file.
     */
    private boolean ready = true;
    private UploadTask uploadTask;
    private DeleteFileTask deleteTask;
    private PrepareListener listener;
    /**
     * Volatile because the dialog's cancel callback writes it while the restore worker thread
     * reads it between batches.
     */
    private volatile boolean restoreCancelled = false;
    private List<DataChangeListener> dataChangeListeners = new ArrayList<>();

    private CallLogHandler() {
        callLogCategory = (CallLogCategory) SyncHandler.getInstance()
                .getCategory(CategoryCode.CALL_LOG);
    }

    public static CallLogHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The listener is called at once when no load is running, so a null listener must not be
     * passed at that time.
     */
    public void setPrepareListener(PrepareListener listener) {
        this.listener = listener;
        if (this.ready) {
            this.listener.callLogsPrepareComplete();
        }
    }

    public void clearPrepareListener() {
        listener = null;
    }

    /**
     * 清除内存缓存的通话记录
     */
    public void clearLogs() {
        loadedLogs.clear();
        visibleLogs.clear();
    }

    /**
     * 读取备份历史中所有的通话记录
     */
    public void loadBackupHistory() {
        // Only history file index 0 is read. A missing file, an unreadable file or a null list
        // leaves the cache empty and skips the listener callback.
        ready = false;
        loadedLogs.clear();

        //读取备份历史文件中的通话记录并添加到缓存
        File historyFile = callLogCategory.getBackupHistoryFile(0);
        if (historyFile.exists()) {
            AppLogger.info(TAG, "file exists");
            CallLogJsonWrapper wrapper = JsonUtils.readJsonFile(historyFile, CallLogJsonWrapper.class);
            if (wrapper != null) {
                List<CallLogModel> history = wrapper.getCallLogs();
                if (history != null) {
                    loadedLogs.addAll(history);
                    if (listener != null) {
                        // Runs before ready is set back to true, so a listener that calls
                        // setPrepareListener from inside this callback will not get a second
                        // immediate call.
                        listener.callLogsPrepareComplete();
                    }
                }
            }
        }
        ready = true;
    }

    /**
     * 根据sourcePhoneId读取对应来源的通话记录并显示到列表中
     *
     * @param sourcePhoneId > 0 读取sourcePhoneId对应手机的通话记录
     *                      = -1 读取所有通话记录
     *                      = 0 读取所有当前手机的通话记录
     */
    public void loadCallLogs(int sourcePhoneId) {
        AppLogger.info(TAG, "readCallLogsToList");
        // Worked example: with phone tags [5, 7] and records from sources 5, 7 and 0, an argument
        // of -1 keeps all three, 5 keeps only the source-5 record, and 0 keeps only the source-0
        // record because its id is not among the tags.
        visibleLogs.clear();
        if (sourcePhoneId == -1) {
            //如果是所有通话（包括当前手机）则直接添加，不需要判断sourcePhoneID
            visibleLogs.addAll(loadedLogs);
        } else {
            //从已记录的标签中获取手机标签id集合
            List<Long> phoneTagIds = FileLabelHandler.getInstance().getPhoneTagIds();
            for (CallLogModel model : loadedLogs) {
                if (sourcePhoneId != 0) {
                    //如果不是0，则对比记录的sourcePhoneID与sourcePhoneId。相等时则添加到列表
                    if (model.getSourcePhoneID() == sourcePhoneId) {
                        visibleLogs.add(model);
                    }
                } else {
                    //如果是0则直接判断sourcePhoneId是否存在于手机标签中，不存在时则添加到列表
                    if (!phoneTagIds.contains(model.getSourcePhoneID())) {
                        visibleLogs.add(model);
                    }
                }
            }
        }
        // The category count follows the filtered view, not the full cache.
        callLogCategory.setCount(visibleLogs.size());
    }

    private void deleteFiles(List<Charger.FileEntry> deleteList) {
        AppLogger.info(TAG, "deleteFiles: " + deleteList.size());
        // The task is kept in a field until it finishes; progress, cancel and per-file callbacks
        // are ignored, and only completion clears the field.
        deleteTask = new DeleteFileTask(deleteList, new DeleteFileTask.DeleteCallback() {
            @Override
            public void onDeleteProgress(int progress) {
            }

            @Override
            public void onDeleteCompleted(List<Charger.FileEntry> entries) {
                AppLogger.info(TAG, "delete complete");
                deleteTask = null;
            }

            @Override
            public void onDeleteCancelled(List<Charger.FileEntry> entriesLeft) {
            }

            @Override
            public void onFileDeleted(Charger.FileEntry deleted) {

            }
        });
        deleteTask.start();
    }

    /**
     * 移除所给的通话记录，并将剩余的通话记录上传以覆盖历史备份文件
     *
     * @param logs 要移除的通话记录
     */
    private void uploadCallLogs(final Activity activity, List<CallLogModel> logs) {
        AppLogger.info(TAG, "uploadCallLogs size: " + logs.size());
        if (logs.size() == 0) {
            return;
        }
        // Resets the view to the whole cache so that the records left over come from every source,
        // not just the current filter; the records to remove were collected earlier from the
        // filtered view.
        loadCallLogs(-1);
        // Matching uses CallLogModel equality. The cache itself is left unchanged here; it is
        // rebuilt only when loadBackupHistory runs later.
        visibleLogs.removeAll(logs);

        // Nothing is left, so file entry 0 is deleted remotely and dropped from the category, and
        // the local history file is removed. The callback only logs, so these steps run without
        // waiting for the remote delete to finish.
        if (visibleLogs.size() == 0) {
            ChargerOperationCallback.CallbackDeleteFile callback = new ChargerOperationCallback.CallbackDeleteFile() {
                @Override
                public void onChargerDeleteFile(Bundle params) {
                    AppLogger.info(TAG, "delete all call logs");
                }
            };
            MyApplication myApplication = (MyApplication) MyApplication.getMyContext();
            ChargerOperationService chargerService = myApplication.getChargerService();
            Charger.FileEntry fileEntry = SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG).getFileEntries().get(0);
            chargerService.deleteFile(fileEntry, new ChargerOperationCallback(ChargerAction.DELETE_FILE, callback));
            SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG).removeFileEntry(SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG).getFileEntries().get(0));

            //删除history文件
            PimCategory pimCategory = (PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG);
            File historyFile = pimCategory.getBackupHistoryFile(0);
            if (historyFile.exists()) {
                historyFile.delete();
            }

            // With the history file gone, this reload leaves the cache empty and sets ready back
            // to true.
            loadBackupHistory();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissLoading();
                    notifyDataChanged();
                }
            });
        } else {
            // Some records remain, so they are packed into a new file entry and uploaded; the work
            // continues in onCompleted or onFailed.
            Charger.FileEntry fileEntry = callLogCategory.createFileEntry(visibleLogs);
            AppLogger.info(TAG, "uploadCallLogs size: " + logs.size() + " id = " + fileEntry.getId());
            uploadTask = new UploadTask(Arrays.asList(fileEntry));
            uploadTask.setListener(this);
            uploadTask.start();
        }
    }

    @Override
    public void onCompleted(List<Charger.FileEntry> entries) {
        AppLogger.info(TAG, "onUploadCompleted");
        uploadTask = null;

        AppLogger.info(TAG, "get result size = " + entries.size());
        SyncHandler.getInstance().addEntry(entries.get(0));

        loadBackupHistory();

        // Entries that the category reports for deletion are then removed in the background.
        List<Charger.FileEntry> deleteList = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG)).getDeleteEntry();
        AppLogger.info(TAG, "delete file count = " + deleteList.size());
        if (deleteList.size() != 0) {
            deleteFiles(deleteList);
        }
        DialogHelper.dismissLoading();
        notifyDataChanged();
    }

    @Override
    public void onFailed(String cause) {
        AppLogger.info(TAG, "onUploadFailed: " + cause);
        uploadTask = null;
        // The cache was never changed, so resetting the view to it brings back the records that
        // uploadCallLogs removed from the view.
        loadCallLogs(-1);
        DialogHelper.dismissLoading();
        notifyDataChanged();
    }

    @Override
    public void onEntryCompleted(final Charger.FileEntry completed) {
        AppLogger.info(TAG, "onUploadProgress: " + completed.toString());
    }

    @Override
    public void onProgress(double total) {
        AppLogger.info(TAG, "onUploadProgress: " + total);
    }

    /**
     * 恢复所选的通话记录
     */
    public void restoreCallLogs(final Activity activity, Stoppable stoppable) {
        // The flag is cleared on every call so that a cancel from an earlier restore does not stop
        // this one.
        restoreCancelled = false;
        final List<CallLogModel> selectedLogs = getSelectedLogs();
        if (selectedLogs.size() > 0) {
            DialogHelper.showLoadingCancel(activity, activity
                            .getString(R.string.restoring) + ":" + "0.0%",
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            restoreCancelled = true;
                        }
                    });
            // Runs off the UI thread because the recovery calls write records; UI work is sent
            // back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int restoredCount;
                    //每次添加20条数据，循环直到添加完全部选中的数据
                    if (selectedLogs.size() > 20) {
                        final int total = selectedLogs.size();
                        int startPos = 0;
                        int endPos = 20;
                        int count = 0;
                        // Cancel is checked only between batches, so a batch that has started is
                        // always written in full.
                        while (startPos < total && !restoreCancelled) {
                            List<CallLogModel> tempList;
                            if (endPos < total) {
                                tempList = selectedLogs.subList(startPos, endPos);
                            } else {
                                tempList = selectedLogs.subList(startPos, total);
                            }
                            count += tempList.size();
                            callLogCategory
                                    .recoverCallLog(activity, tempList, null);

                            startPos = endPos;
                            endPos = startPos + 20;

                            // For the first batch of 45 this is 20 * 100 / 45f = 44.44..., which
                            // the "0.0" format shows as 44.4.
                            final float percent = count * 100 / (float) total;
                            DecimalFormat format = new DecimalFormat("0.0");
                            final String message = activity.getString(R.string.restoring)
                                    + ":" + format.format(percent) + "%";
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.updateLoadingMessage(message);
                                }
                            });
                        }
                        restoredCount = count;
                    } else {
                        callLogCategory
                                .recoverCallLog(activity, selectedLogs, null);
                        restoredCount = selectedLogs.size();
                    }

                    // 通知重新更新信息
                    CategoryManager.getInstance().getCategory(CategoryCode.CALL_LOG).setNeedRescan(true);

                    new ScanTask(activity,
                            new ScanTask.ScanListener() {
                                @Override
                                public void onScanProgress(SyncCategory category) {
                                }

                                @Override
                                public void onScanCompleted() {
                                    final SyncCategory category = CategoryManager.getInstance().getCategory(CategoryCode.CALL_LOG);
                                    category.setSelected(true);
                                    category.setSelectedCount(category.getCount());
                                    category.setSelectedSize(category.getSize());
                                }

                                @Override
                                public void onScanCancelled() {
                                }
                            }).execute(CategoryManager.getInstance().getCategory(CategoryCode.CALL_LOG));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                            // This is true only if a cancel stopped the batches before all
                            // selected records were restored.
                            if (restoredCount < selectedLogs.size()) {
                                UiHelper.showWarningToast(activity, activity.getString(R.string.add_cancel));
                            } else {
                                UiHelper.showInfoToast(activity, activity.getString(R.string.restore_success_tips));
                            }
                            // The caller's Stoppable is stopped after the dialog is closed and the
                            // toast is shown, whether or not the restore was cancelled.
                            stoppable.stop();
                        }
                    });
                }
            }).start();
        } else {
            // With nothing selected, no dialog or thread is started; only a warning is shown.
            UiHelper.showWarningToast(activity, activity.getString(R.string.tips_select_recover_data,
                    activity.getString(R.string.restore)));
        }
    }

    /**
     * 删除所有已勾选记录
     * 获取当前勾选的所有通话记录，从当前手机对应通话记录集合中移除
     * 重新生成对应的文件，并删除history文件
     */
    public void deleteCallLogs(Activity activity) {
        AppLogger.info(TAG, "deleteCallLogs");
        // The selection is taken from the filtered view, so records hidden by the current source
        // filter are never deleted.
        List<CallLogModel> deleteList = getSelectedLogs();
        AppLogger.info(TAG, "delete count is " + deleteList.size());
        uploadCallLogs(activity, deleteList);
    }


    /**
     * 获取当前选中的所有记录
     *
     * @return 已选中的通话记录集合
     */
    public List<CallLogModel> getSelectedLogs() {
        List<CallLogModel> selected = new ArrayList<>();
        // Returns a new list, so callers can change it without affecting the view, while the
        // record objects themselves are shared.
        for (CallLogModel log : visibleLogs) {
            if (log.isSelected()) {
                selected.add(log);
            }
        }
        return selected;
    }

    /**
     * 获取时间分组内的所有记录
     *
     * @param groupModel 目标时间分组
     * @return 该时间分组内的所有通话记录
     */
    public List<CallLogModel> getLogsInGroup(EntryGroup groupModel) {
        List<CallLogModel> logs = new ArrayList<>();
        int groupCode = groupModel.getCode();
        AppLogger.info(TAG, "total size: " + visibleLogs.size());
        for (CallLogModel log : visibleLogs) {
            int group = log.getGroup();
            // Group matching is left to EntryGroup.isEqual rather than plain equality of the two
            // codes.
            if (EntryGroup.isEqual(groupCode, group)) {
                logs.add(log);
            }
        }
        return logs;
    }

    /**
     * 将所有记录置为选中或取消
     *
     * @param selected 设置选中或者取消
     */
    public void setAllSelected(boolean selected) {
        for (int i = 0; i < visibleLogs.size(); i++) {
            visibleLogs.get(i).setSelected(selected);
        }
    }

    /**
     * 将对应单条记录置为选中或取消
     *
     * @param selected 设置选中或者取消
     */
    public void setLogSelected(boolean selected, String phoneNumber, long date, long duration) {
        for (int i = 0; i < visibleLogs.size(); i++) {
            // A record matches only when its number, date and duration are all equal; every
            // matching record is changed, and each record in the view needs a non-null phone
            // number.
            if (visibleLogs.get(i).getPhoneNumber().equals(phoneNumber) && visibleLogs.get(i).getDate() == date && visibleLogs.get(i).getDuration() == duration) {
                visibleLogs.get(i).setSelected(selected);
            }
        }
    }

    /**
     * 将号码相同的所有记录置为选中或取消
     */
    public void setSelectedByNumber(String number, boolean selected) {
        for (CallLogModel log : visibleLogs) {
            // Every record in the view with this number is changed, so all calls with one contact
            // are flagged together.
            if (log.getPhoneNumber().equals(number)) {
                log.setSelected(selected);
            }
        }
    }

    /**
     * prepare complete listener
     */
    public interface PrepareListener {
        void callLogsPrepareComplete();
    }

    /**
     * 添加DataChangeListener
     */
    public void addDataChangeListener(DataChangeListener listener) {
        // The contains check stops a listener from being registered twice, so it is notified only
        // once for each change.
        if (!dataChangeListeners.contains(listener)) {
            dataChangeListeners.add(listener);
        }
    }

    /**
     * 移除DataChangeListener
     */
    public void removeDataChangeListener(DataChangeListener listener) {
        if (listener != null) {
            dataChangeListeners.remove(listener);
        }
    }

    /**
     * 通知数据变化
     */
    private void notifyDataChanged() {
        AppLogger.debug(TAG, "notifyDataChanged");
        // Listeners are called in the order they were added, on whatever thread calls this method.
        for (DataChangeListener l : dataChangeListeners) {
            if (l != null) {
                l.onDataChanged();
            }
        }
    }
}
