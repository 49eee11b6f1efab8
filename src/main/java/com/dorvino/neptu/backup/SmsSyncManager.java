/*
 * Holds the SMS backup list read from the backup history file, plus a filtered, selectable view of
 * it, and drives restoring and deleting those messages. loadBackupHistory() fills the full list,
 * readSmsToList() copies the part matching a phone tag into the displayed list, and the selection
 * setters and getters work only on that displayed list. Deleting works by uploading a new backup
 * file that holds the remaining messages. The upload callbacks then reload the history, hand the
 * category's delete entries to a delete task and notify the registered data change listeners.
 * Restoring writes the selected messages back on a worker thread in batches of twenty, reports
 * progress in the loading dialog, then marks the SMS category for a rescan.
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
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsJsonWrapper;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.service.ChargerOperationService;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.util.sortlist.AppLogger;

/**
 * Eagerly built singleton that also serves as the listener for its own upload tasks.
 */
public class SmsSyncManager implements UploadTask.UploadListener{
    private final SmsCategory smsCategory;
    /**
     * Filtered view shown and selected in the UI; readSmsToList rebuilds it and getSmses returns
     * it live.
     */
    private final List<SmsModel> displayedSmses;
    /**
     * Every message from the last loaded backup history file.
     */
    private final List<SmsModel> allSmses;
    private UploadTask uploadTask;
    private DeleteFileTask deleteTask;
    /**
     * False only while loadBackupHistory runs; setPrepareListener calls the listener at once when
     * this is true.
     */
    private boolean prepared;
    private final static SmsSyncManager instance = new SmsSyncManager();
    private SmsPrepareListener prepareListener;
    /**
     * Volatile because the loading dialog's confirm callback sets it while the restore worker
     * thread reads it between batches.
     */
    private volatile boolean restoreCancelled;
    private List<DataChangeListener> dataChangeListeners;

    /**
     * 短信准备完成回调
     */
    public interface SmsPrepareListener {
        void smsesPrepareComplete();
    }

    private SmsSyncManager() {
        smsCategory = (SmsCategory) SyncHandler.getInstance().getCategory(CategoryCode.SMS);
        displayedSmses = new ArrayList<>();
        allSmses = new ArrayList<>();
        prepared = true;
        restoreCancelled = false;
        dataChangeListeners = new ArrayList<>();
    }

    public static SmsSyncManager getInstance() {
        return instance;
    }

    /**
     * Since prepared starts as true, a listener set before any load runs is called right away.
     */
    public void setPrepareListener(SmsPrepareListener prepareListener) {
        this.prepareListener = prepareListener;
        //已准备就绪才能触发回调
        if (prepared) {
            this.prepareListener.smsesPrepareComplete();
        }
    }

    public void clearPrepareListener() {
        prepareListener = null;
    }

    public void clearLists() {
        allSmses.clear();
        displayedSmses.clear();
    }

    /**
     * 加载备份历史
     */
    public void loadBackupHistory() {
        // Cleared for the duration of the read so setPrepareListener does not report a half-filled
        // list.
        prepared = false;
        allSmses.clear();
        File backupHistoryFile = smsCategory.getBackupHistoryFile(0);
        if (backupHistoryFile.exists()) {
            AppLogger.info("SmsHandler", "file exists");
            // Only history file index 0 is read. The listener is notified only when that file
            // exists and holds a non-null message list, so a missing file gives an empty list and
            // no callback.
            SmsJsonWrapper smsJsonWrapper = JsonUtils.readJsonFile(backupHistoryFile, SmsJsonWrapper.class);
            if (smsJsonWrapper != null) {
                List<SmsModel> list = smsJsonWrapper.getSmses();
                if (list != null) {
                    allSmses.addAll(list);
                    if(prepareListener!=null) {
                        prepareListener.smsesPrepareComplete();
                    }
                }
            }
        }
        prepared = true;
    }

    public void readSmsToList(int phoneTag) {
        //按手机标签读取列表
        AppLogger.info("SmsHandler", "readSmsToList");
        displayedSmses.clear();
        // A phoneTag of -1 shows everything and 0 keeps messages whose source phone ID is not any
        // known tag ID; any other value keeps exact source ID matches. For example, with tag IDs
        // [5, 7], tag 0 keeps a message from source 9 and drops one from source 5.
        if (phoneTag == -1) {
            displayedSmses.addAll(allSmses);
        } else {
            List<Long> allTagIds = FileLabelHandler.getInstance().getPhoneTagIds();
            for (SmsModel smsModel : allSmses) {
                if (phoneTag == 0) {
                    //查找无标签的
                    if (!allTagIds.contains(smsModel.getSourcePhoneID())) {
                        displayedSmses.add(smsModel);
                    }
                } else if (smsModel.getSourcePhoneID() == phoneTag) {
                    displayedSmses.add(smsModel);
                }
            }
        }
        // The category count follows the filtered view, not the full list.
        smsCategory.setCount(displayedSmses.size());
    }

    private void deleteFiles(List<Charger.FileEntry> fileEntries) {
        AppLogger.info("SmsHandler", "deleteFiles: " + fileEntries.size());
        // Only the completion callback acts, by clearing deleteTask; the progress, per-file and
        // cancel callbacks do nothing.
        deleteTask = new DeleteFileTask(fileEntries, new DeleteFileTask.DeleteCallback() {

            @Override
            public void onDeleteProgress(int progress) {

            }

            @Override
            public void onFileDeleted(Charger.FileEntry fileEntry) {

            }

            @Override
            public void onDeleteCompleted(List<Charger.FileEntry> fileEntries) {
                AppLogger.info("SmsHandler", "delete complete");
                deleteTask = null;
            }

            @Override
            public void onDeleteCancelled(List<Charger.FileEntry> cancelledFileEntries) {

            }
        });
        deleteTask.start();
    }

    private void uploadSms(final Activity activity, final List<SmsModel> smses) {
        AppLogger.info("SmsHandler", "uploadSms size: " + smses.size());
        if(smses.size()==0){
            return;
        }
        // Rebuilds the displayed list from all messages, which drops any tag filter, then removes
        // the selected ones by equals, leaving what the new backup should contain. For example,
        // deleting 3 of 10 messages uploads a backup of the remaining 7.
        readSmsToList(-1);
        displayedSmses.removeAll(smses);
        // With nothing left, no empty backup is uploaded: the first SMS file entry is deleted on
        // the device, dropped from the category, and its local history file is removed.
        if (displayedSmses.size() == 0) {
            ChargerOperationService service = ((MyApplication) MyApplication.getMyContext()).getChargerService();
            service.deleteFile(SyncHandler.getInstance().getCategory(CategoryCode.SMS).getFileEntries().get(0),
                    new ChargerOperationCallback(ChargerAction.DELETE_FILE, new ChargerOperationCallback.CallbackDeleteFile() {
                        @Override
                        public void onChargerDeleteFile(Bundle data) {
                            AppLogger.info("SmsHandler", "delete all contacts");
                        }
                    }));
            SyncHandler.getInstance().getCategory(CategoryCode.SMS).removeFileEntry(SyncHandler.getInstance().getCategory(CategoryCode.SMS).getFileEntries().get(0));
            File backupHistoryFile = ((PimCategory) (SyncHandler.getInstance().getCategory(CategoryCode.SMS))).getBackupHistoryFile(0);
            if (backupHistoryFile.exists()) {
                backupHistoryFile.delete();
            }

            //全删的时候，要删掉主文件，这个时候列表为空；

            //加载备份文件
            loadBackupHistory();

            // After the reload above, which leaves allSmses empty with the history file gone, the
            // dialog and listeners are updated on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissLoading();
                    // 更新界面
                    notifyDataChanged();
                }
            });
        } else {
            //有差别的情况下，才上传
            Charger.FileEntry fileEntry = smsCategory.createFileEntry(displayedSmses);
            AppLogger.info("SmsHandler", "uploadContacts size: " + smses.size() + " id = " + fileEntry.getId());
            // This object receives the result in onCompleted or onFailed, and allSmses keeps the
            // old messages until a successful upload triggers the reload.
            uploadTask = new UploadTask(Arrays.asList(fileEntry));
            uploadTask.setListener(this);
            uploadTask.start();
        }
    }

    /**
     * Only one entry is uploaded, so entries.get(0) is the new backup. It is registered with
     * SyncHandler, the history is reloaded, and whatever the SMS category reports as delete
     * entries goes to a DeleteFileTask.
     */
    @Override
    public void onCompleted(List<Charger.FileEntry> entries) {
        AppLogger.info("SmsHandler", "onUploadCompleted");
        uploadTask = null;
        //只有一个文件
        AppLogger.info("SmsHandler", "get result size = " + entries.size());
        //更新全局模型
        SyncHandler.getInstance().addEntry(entries.get(0));

        //加载备份文件
        loadBackupHistory();

        //删除旧备份文件
        List<Charger.FileEntry> remainEntries = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.SMS)).getDeleteEntry();
        AppLogger.info("SmsHandler", "delete file count = " + remainEntries.size());
        if (remainEntries.size() != 0) {
            deleteFiles(remainEntries);
        }

        DialogHelper.dismissLoading();
        notifyDataChanged();
    }

    @Override
    public void onEntryCompleted(Charger.FileEntry entry) {
        AppLogger.info("SmsHandler", "onUploadProgress: " + entry.toString());
    }

    @Override
    public void onProgress(double progress) {
        AppLogger.info("SmsHandler", "onUploadProgress: " + progress);
    }

    /**
     * A failed upload leaves allSmses and the device untouched; only the dialog and listeners are
     * refreshed.
     */
    @Override
    public void onFailed(String errMsg) {
        AppLogger.info("SmsHandler", "onUploadFailed: " + errMsg);
        uploadTask = null;
        DialogHelper.dismissLoading();
        notifyDataChanged();
    }

    /**
     * Restores the selected displayed messages; with nothing selected it only shows a warning
     * toast.
     */
    public void  restoreSms(final Activity activity, final Stoppable stoppable) {
        restoreCancelled = false;
        final List<SmsModel> list = getSelectedSmses();
        if (list.size() > 0) {
            DialogHelper.showLoadingCancel(activity, activity.getString(R.string.restoring) + ":0.0%",new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    restoreCancelled = true;
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int restoredCount;
                    // Up to 20 messages go in one recoverSms2 call with no progress updates.
                    // Larger selections go in batches of 20, with restoreCancelled checked before
                    // each batch and the dialog updated after it. For 45 messages the batches are
                    // 20, 20 and 5, showing 44.4%, 88.9% and 100.0%.
                    if (list.size() > 20) {
                        int currentCount = 0;
                        int subStart = 0;
                        int subEnd;
                        // Cancellation is only seen between batches, so a batch already started
                        // always finishes, and currentCount counts whole batches.
                        while (subStart < list.size() && !restoreCancelled) {
                            subEnd = subStart + 20;
                            List<SmsModel> subList = list.subList(subStart,
                                    subEnd < list.size() ? subEnd : list.size());
                            currentCount += subList.size();
                            smsCategory.recoverSms2(activity,subList,null);
                            subStart = subEnd;
                            final float percent = ((float)(currentCount*100))/(float)(list.size());
                            DecimalFormat df = new DecimalFormat("0.0");
                            final String message = activity.getString(R.string.restoring) + ":" + df.format(percent) + "%";
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.updateLoadingMessage(message);
                                }
                            });
                        }
                        // A restoredCount below list.size() later signals that the run was
                        // cancelled.
                        restoredCount = currentCount;
                    } else {
                        smsCategory.recoverSms2(activity,list,null);
                        restoredCount = list.size();
                    }
                    // Marks the SMS category for rescan; when the scan completes, the whole
                    // category is selected with its new count and size.
                    CategoryManager.getInstance().getCategory(CategoryCode.SMS).setNeedRescan(true);
                    ScanTask scanTask= new ScanTask(activity, new ScanTask.ScanListener() {
                        @Override
                        public void onScanProgress(SyncCategory category) {

                        }

                        @Override
                        public void onScanCompleted() {
                            SyncCategory category = CategoryManager.getInstance().getCategory(CategoryCode.SMS);
                            category.setSelected(true);
                            category.setSelectedCount(category.getCount());
                            category.setSelectedSize(category.getSize());
                        }

                        @Override
                        public void onScanCancelled() {

                        }
                    });
                    scanTask.execute(CategoryManager.getInstance().getCategory(CategoryCode.SMS));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                            // The toast depends only on restoredCount: a cancel warning if some
                            // batches were skipped, otherwise success. stoppable.stop() runs in
                            // both cases.
                            if(restoredCount < list.size()) {
                                UiHelper.showWarningToast(activity, activity.getString(R.string.add_cancel));
                            }else{
                                UiHelper.showInfoToast(activity, activity.getString(R.string.restore_success_tips));
                            }
                            stoppable.stop();
                        }
                    });
                }
            }).start();
        } else {
            UiHelper.showWarningToast(activity, activity.getString(R.string.tips_select_recover_data, activity.getString(R.string.restore)));
        }
    }

    public void deleteSms(final Activity activity) {
        AppLogger.info("SmsHandler", "deleteSms");
        final List<SmsModel> list = getSelectedSmses();
        AppLogger.info("SmsHandler", "delete count is " + list.size());
        // Deletion goes through uploadSms, which uploads a backup without the selected messages.
        uploadSms(activity, list);
    }

    /**
     * Only messages in the displayed, filtered list can be returned as selected.
     */
    public List<SmsModel> getSelectedSmses() {
        List<SmsModel> smses = new ArrayList<>();

        for (SmsModel smsModel : displayedSmses) {
            if (smsModel.isSelected()) {
                smses.add(smsModel);
            }
        }
        return smses;
    }

    public List<SmsModel> getSmses() {
        // The live list is returned, so callers see later rebuilds, and changes made through it
        // alter this manager's view.
        return displayedSmses;
    }

    public List<SmsModel> getSmsesByGroup(EntryGroup group) {
        List<SmsModel> smses = new ArrayList<>();

        int groupCode = group.getCode();
        for (SmsModel smsModel : displayedSmses) {
            // Group membership is decided by EntryGroup.isEqual on the group code.
            if (EntryGroup.isEqual(groupCode, smsModel.getGroup())) {
                smses.add(smsModel);
            }
        }
        return smses;
    }

    public void setSelectedByThread(int threadId, boolean selected) {
        // The selection setters touch only displayed messages, so a thread or id that is not
        // currently shown is ignored.
        for(int index = 0; index < displayedSmses.size(); index++){
            if(displayedSmses.get(index).getThreadId() == threadId){
                displayedSmses.get(index).setSelected(selected);
            }
        }
    }

    public void setAllSelected(boolean selected) {
        for (int index = 0; index < displayedSmses.size(); index++) {
            displayedSmses.get(index).setSelected(selected);
        }
    }

    public void setSelectedById(boolean selected, int id) {
        for (int index = 0; index < displayedSmses.size(); index++) {
            if (displayedSmses.get(index).getId() == id) {
                displayedSmses.get(index).setSelected(selected);
            }
        }
    }

    /**添加监听器
     * @param listener 监听器
     */
    public void addDataChangeListener(DataChangeListener listener) {
        // A listener added twice is kept once and notified once.
        if (!dataChangeListeners.contains(listener)) {
            dataChangeListeners.add(listener);
        }
    }

    /**
     * 移除监听器
     */
    public void removeDataChangeListener(DataChangeListener listener) {
        if (listener != null)
            dataChangeListeners.remove(listener);
    }

    /**
     * 通知数据改变
     */
    private void notifyDataChanged() {
        AppLogger.debug("SmsHandler", "notifyDataChanged");
        // Listeners are called in registration order on whatever thread calls this, and null
        // entries are skipped.
        for (DataChangeListener listener:dataChangeListeners) {
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }
}
