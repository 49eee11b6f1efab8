/*
 * Downloads the backed-up contact, SMS and call log files and then reloads them into their
 * handlers. downloadPimFiles collects the three categories' file entries, deletes each category's
 * existing history file 0, points the entry at that path, and starts a DownloadTask with this
 * object as its callback. When the task reports completion, or at once when there are no entries,
 * the listener is told first and the three handlers then reload their backup history on the same
 * thread.
 */
package com.dorvino.neptu.service;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.DownloadTask;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.PimCategory;

import common.util.sortlist.AppLogger;

import java.util.LinkedList;

public class pimUpdateService implements DownloadTask.DownloadCallback {

    private static final String TAG = "pimUpdateService";
    private final LinkedList<Charger.FileEntry> mPimFileEntries = new LinkedList<Charger.FileEntry>();
    private SyncHandler mHandler;
    private ContactManager contactHandler;
    private SmsSyncManager smsHandler;
    private CallLogHandler callLogHandler;
    private pimDownloadListener Listener;
    private DownloadTask mDownloadTask;


    public interface pimDownloadListener {
        void pimDownloadComplete();
    }

    public pimUpdateService(pimDownloadListener listener) {
        mPimFileEntries.clear();
        mHandler = SyncHandler.getInstance();
        contactHandler = ContactManager.getInstance();
        smsHandler = SmsSyncManager.getInstance();
        callLogHandler = CallLogHandler.getInstance();
        Listener = listener;
    }

    public void downloadPimFiles() {
        // 添加pim数据文件信息
        mPimFileEntries.addAll(mHandler.getCategory(CategoryCode.CONTACTS).getFileEntries());
        AppLogger.info(TAG, "contact entry count = " + mHandler.getCategory(CategoryCode.CONTACTS).getFileEntries().size());
        mPimFileEntries.addAll(mHandler.getCategory(CategoryCode.SMS).getFileEntries());
        AppLogger.info(TAG, "sms entry count = " + mHandler.getCategory(CategoryCode.SMS).getFileEntries().size());
        mPimFileEntries.addAll(mHandler.getCategory(CategoryCode.CALL_LOG).getFileEntries());
        AppLogger.info(TAG, "call log entry count = " + mHandler.getCategory(CategoryCode.CALL_LOG).getFileEntries().size());
        if (mPimFileEntries.size() > 0) {
            // 设置pim数据存放路径
            for (Charger.FileEntry entry : mPimFileEntries) {
                // entry.getTag() must be the name of a CategoryCode constant, or valueOf throws
                // IllegalArgumentException, and that category must be a PimCategory, or the cast
                // throws.
                PimCategory category = (PimCategory) mHandler
                        .getCategory(CategoryCode.valueOf(entry.getTag()));
                AppLogger.info(TAG, "downloadPimFiles:set data is " + category.getBackupHistoryFile(0).getAbsolutePath());
                // The old history file is deleted before the entry is aimed at the same path, so
                // from here on that path holds only what the download writes, if anything.
                if (category.getBackupHistoryFile(0).exists()) {
                    category.getBackupHistoryFile(0).delete();
                }
                entry.setData(category.getBackupHistoryFile(0).getAbsolutePath());
            }

            mDownloadTask = new DownloadTask(mPimFileEntries, false);
            // The callback is set before start so that completion is reported to this object.
            mDownloadTask.setCallback(this);
            mDownloadTask.start();
        } else {
            // With nothing to download, the three history files are still deleted, so the reloads
            // below find no backup files at those paths.
            PimCategory dataCategory = (PimCategory) mHandler.getCategory(CategoryCode.CONTACTS);
            AppLogger.info(TAG, "downloadPimFiles:set data is " + dataCategory.getBackupHistoryFile(0).getAbsolutePath());
            if (dataCategory.getBackupHistoryFile(0).exists()) {
                dataCategory.getBackupHistoryFile(0).delete();
            }
            dataCategory = (PimCategory) mHandler.getCategory(CategoryCode.SMS);
            AppLogger.info(TAG, "downloadPimFiles:set data is " + dataCategory.getBackupHistoryFile(0).getAbsolutePath());
            if (dataCategory.getBackupHistoryFile(0).exists()) {
                dataCategory.getBackupHistoryFile(0).delete();
            }
            dataCategory = (PimCategory) mHandler.getCategory(CategoryCode.CALL_LOG);
            AppLogger.info(TAG, "downloadPimFiles:set data is " + dataCategory.getBackupHistoryFile(0).getAbsolutePath());
            if (dataCategory.getBackupHistoryFile(0).exists()) {
                dataCategory.getBackupHistoryFile(0).delete();
            }
            // The listener runs before the reloads, so at that moment the handlers have not yet
            // loaded the backup data.
            Listener.pimDownloadComplete();
            contactHandler.loadBackupContacts();
            smsHandler.loadBackupHistory();
            callLogHandler.loadBackupHistory();
        }
    }

    @Override
    public void onDownloadProgress(Charger.FileEntry entry) {

    }

    @Override
    public void onDownloadProgress(double progress) {
        AppLogger.info(TAG, "onDownloadProgress: " + progress);
    }

    @Override
    public void onDownloadCompleted() {

        AppLogger.info(TAG, "onDownloadCompleted");

        Listener.pimDownloadComplete();
        contactHandler.loadBackupContacts();
        smsHandler.loadBackupHistory();
        callLogHandler.loadBackupHistory();
    }

    @Override
    public void onDownloadCancelled(String reason) {

    }
}
