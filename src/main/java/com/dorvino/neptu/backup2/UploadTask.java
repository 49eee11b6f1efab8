/*
 * Backs up a batch of entries to the charger one file at a time, skipping those whose digest
 * already matches a charger copy. processNext pulls the head of a copied queue and asks
 * SyncHandler whether to upload, skip, or first compute an MD5 in the background service;
 * onMD5Ready then resumes the same entry. A write result either aborts the batch or records the
 * entry, starts deletion of pending contact, SMS or call-log removals, optionally writes the
 * computed MD5 back, and continues. Progress comes both from completed entry sizes and from a
 * once-a-second poll of the charger service's byte count, which finish or abort stops.
 */
package com.dorvino.neptu.backup2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorvino.charger.Charger;
import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.service.BackgroundMD5Service;
import com.dorvino.neptu.service.ChargerOperationService;

import common.util.PropertyStore;
import common.util.sortlist.AppLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UploadTask implements BackgroundMD5Service.Md5FileCalculationFinished {

    public interface UploadListener {
        void onProgress(double p);

        void onEntryCompleted(FileEntry entry);

        void onFailed(String msg);

        void onCompleted(List<FileEntry> completedList);
    }

    private static int chunkSize = 10240000;
    private final int requestCode;
    private final LinkedList<FileEntry> pendingFiles;
    private final ChargerOperationService chargerService;
    private final BackgroundMD5Service md5Service;
    private UploadListener listener;

    private boolean cancelled = false;
    private boolean started = false;
    private final List<FileEntry> completedFiles = new ArrayList<FileEntry>();
    /**
     * Held as a double so the progress ratios are fractions, e.g. 300 bytes done of 1200 gives
     * 0.25.
     */
    private final double totalSize;
    /**
     * Sum of the sizes of entries uploaded or skipped so far.
     */
    private long transferredSize;
    private LogUploader reporter;
    private FileEntry currentEntry;
    private int doneCount = 0;
    private int totalCount;
    private String cpuId;
    private CategoryCode category;
    private List<FileEntry> deleteQueue;
    private DeleteFileTask deleter;

    private Handler handler;
    private Runnable progressUpdater;

    public UploadTask(List<FileEntry> pendingFiles) {
        this.requestCode = RequestCode.next();
        this.reporter = LogUploader.getInstance();
        this.deleteQueue = new ArrayList<>();
        this.pendingFiles = new LinkedList<FileEntry>(pendingFiles);
        this.chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
        this.md5Service = ((MyApplication) MyApplication.getMyContext()).getBackgroundMD5Service();

        long totalSize = 0;
        for (FileEntry e : pendingFiles)
            totalSize += e.getSize();
        this.totalSize = totalSize;
        this.transferredSize = 0;

        AppLogger.info("UploadTask", "RequestCode: " + requestCode + " | totalSize: " + this.totalSize + " | progress: " + this.transferredSize);

        // Bound to the main looper, so the progress poller runs on the UI thread whichever thread
        // built the task.
        handler = new Handler(Looper.getMainLooper());
        // Progress Updater instantiation
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Uses the charger service's running byte count, which start resets to 0, so this
                // ratio follows bytes actually sent during this run.
                double currentTotalSize = chargerService.getTotalTransactionSize();
                notifyProgress(currentTotalSize / UploadTask.this.totalSize);
                // Reposts itself every second until releaseResources removes it.
                handler.postDelayed(progressUpdater, 1000);
            }
        };
    }

    /**
     * Unlike start and cancel this is not synchronized; it is ignored once the task has started or
     * been cancelled.
     */
    public void setListener(UploadListener l) {
        if (!this.started && !this.cancelled)
            this.listener = l;
    }

    public synchronized void start() {
        if (!started && !cancelled) {
            started = true;

            PropertyStore prefs = new PropertyStore(MyApplication.getMyContext());
            // The CPU id is used only when reporting an aborted run.
            cpuId = prefs.getString2("RESULT_CPU_ID_3in1");
            totalCount = pendingFiles.size();
            // The reported category is taken from the first entry's tag.
            category = CategoryCode.valueOf(pendingFiles.get(0).getTag());
            md5Service.rearrangeMD5ForPriority();

            chargerService.setTotalTransactionSize(0);
            chargerService.setTotalHeaderTransactionSize(0);
            handler.postDelayed(progressUpdater, 1000);
            processNext();
        }
    }

    private void processNext() {
        // On cancel, a meta read is issued and the abort happens in its callback, after the
        // charger answers.
        if (cancelled) {
            ChargerOperationCallback.CallbackReadMeta callbackToCharger = new ChargerOperationCallback.CallbackReadMeta() {
                @Override
                public void onChargerReadMetaStatus(Charger.MetaEntry[] metaEntrys) {
                    abort(null);
                }
            };
            chargerService.readMeta(new FileEntry(requestCode), new ChargerOperationCallback(ChargerAction.READ_META, callbackToCharger));
        } else {
            // Match to files on charger
            if (this.pendingFiles.size() > 0) {
                FileEntry e = this.pendingFiles.pollFirst();
                this.currentEntry = e;
                int status = SyncHandler.getInstance().matchChargerDigest(e);
                // Status 3 uploads directly, 2 skips the entry as already on the charger, and any
                // other value defers the decision to onMD5Ready.
                if (status == 3) {
                    AppLogger.info("UploadTask", "upload current file, entry id = " + e.getId() + ", name:" + e.getData());
                    uploadEntry(e);
                } else if (status == 2) {
                    skipEntry(e);
                } else {//need get md5 for current file
                    md5Service.setMD5Listener(this, e.getData());
                }
                // Runs for each taken entry whatever its status, resetting the modify time stored
                // for its category.
                SyncHandler.getInstance().getMeta().setCurrentCategoryModifyTime(e.getTag(), 0L);
            } else {
                finishUpload();
            }
        }
    }

    /**
     * Write file to Charger
     */
    private void uploadEntry(FileEntry file) {
        // Every write carries the backup group, this task's request code and the chunk settings;
        // the charger's answer comes back through handleWriteResult.
        file.setGroup(EntryGroup.BACKUP.getCode());
        file.setRequestCode(requestCode);
        file.setChunkSize(chunkSize);
        file.setChunkFlag((byte) 1);
        ChargerOperationCallback.CallbackWriteFile callbackToCharger = new ChargerOperationCallback.CallbackWriteFile() {
            @Override
            public void onChargerWriteFile(Bundle result) {
                handleWriteResult(result);
            }
        };

        chargerService.writeSingleFile(file, new ChargerOperationCallback(ChargerAction.WRITE_FILE, callbackToCharger));
    }

    private void skipEntry(FileEntry entry) {
        AppLogger.info("UploadTask", "skipCurrentFile");
        // Skipped entries count toward completed files and progress but do not fire
        // onEntryCompleted.
        onEntryDone(entry, true);
        proceed();
    }

    private void onEntryDone(FileEntry currentFile, boolean skip) {
        AppLogger.debug("UploadTask", "onCurrentFileWriteCompleted");
        completedFiles.add(currentFile);
        if (!skip)
            notifyEntryDone(currentFile);
        // Example: with 100, 200 and 700 byte files, finishing the first two reports 300 / 1000 =
        // 0.3.
        transferredSize += currentFile.getSize();
        doneCount++;
        notifyProgress(transferredSize / totalSize);
    }

    public synchronized void cancel() {
        AppLogger.info("UploadTask", "cancel");
        // Only recorded here; processNext acts on it before taking the next entry, so an entry in
        // flight still completes.
        cancelled = true;
    }

    private void proceed() {
        processNext();
    }

    /**
     * Hands over a copy of each batch, also added to deleteQueue. The queue is emptied only in
     * onDeleteCompleted, so a cancelled deletion leaves it filled.
     */
    private void deleteEntries(List<FileEntry> fileList) {
        AppLogger.info("UploadTask", "deleteFiles: " + fileList.size());
        deleter = new DeleteFileTask(fileList, new DeleteFileTask.DeleteCallback() {
            @Override
            public void onFileDeleted(FileEntry entry) {

            }

            @Override
            public void onDeleteProgress(int count) {

            }

            @Override
            public void onDeleteCompleted(List<FileEntry> deleted) {
                deleter = null;
                deleteQueue.clear();
            }

            @Override
            public void onDeleteCancelled(List<FileEntry> done) {

            }
        });
        deleter.start();
    }

    /**
     * @param meta Bundle result of writing a file to Charger
     */
    private void handleWriteResult(Bundle meta) {

        // A disk-full result stops the whole batch through abort instead of moving on.
        if (meta.getString("ACTION_RESULT") != null && meta.getString("ACTION_RESULT").equals("RESULT_DISK_FULL")) {
            //如果ACTION_RESULT == RESULT_DISK_FULL， 中断上传，并且不再向充电器写入文件
            AppLogger.info("UploadTask", "Disk is full. Cancel all task.");
            abort("Disk Full");
        } else {
            FileEntry finished = (FileEntry) meta.get("RESULT_DATA");
            // A result with no entry or an id of 0 or less aborts the upload.
            if (finished != null && finished.getId() > 0) {
                onEntryDone(finished, false);
                if (finished.getTag() == CategoryCode.CONTACTS.getCode() || finished.getTag() == CategoryCode.SMS.getCode() || finished.getTag() == CategoryCode.CALL_LOG.getCode()) {
                    List<FileEntry> delFileList = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.valueOf(finished.getTag()))).getDeleteEntry();
                    AppLogger.info("UploadTask", "delete file count = " + delFileList.size());
                    if (delFileList.size() != 0) {
                        // The pending deletions are copied, cleared from the category, and handed
                        // to DeleteFileTask, which runs alongside the upload; the upload does not
                        // wait for it.
                        List<FileEntry> batch = new ArrayList<>(delFileList);
                        deleteQueue.addAll(batch);
                        ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.valueOf(finished.getTag()))).deleteEntryClear();
                        deleteEntries(batch);
                    }
                }
                AppLogger.debug("UploadTask", "current entry md5:" + currentEntry.getDataMD5() + "got calulate md5:" + finished.getDataMD5());
                // MD5 is written back only for a non-empty local file that had no digest when the
                // charger returned one; then the next entry starts from the property-write
                // callback rather than at once, and the digest is also recorded against the local
                // path for later duplicate matching.
                if (currentEntry.getData() != null && currentEntry.getSize() > 0 && currentEntry.getDataMD5() == null && finished.getDataMD5() != null) {
                    //write back the md5 value
                    AppLogger.debug("UploadTask", "write file property for md5");
                    finished.setRequestCode(requestCode);
                    ChargerOperationCallback.CallbackWriteFileProperty callbackToCharger = new ChargerOperationCallback.CallbackWriteFileProperty() {

                        @Override
                        public void onChargerWriteFileProperty(boolean used) {
                            AppLogger.info("UploadTask", "on write file property");
                            proceed();
                        }
                    };
                    chargerService.writeFileProperty(finished, new ChargerOperationCallback(ChargerAction.WRITE_FILE_PROPERTY, callbackToCharger));
                    //add for duplication record
                    SyncHandler.getInstance().addFileDigest(currentEntry.getData(), ByteBuffer.wrap(finished.getDataMD5()));

                } else {
                    proceed();
                }
            } else {
                abort(null);
            }
        }
    }

    @Override
    public void onMD5Ready(String path, ByteBuffer md5) {
        // Results for any path other than the current entry are ignored.
        if (path.equals(currentEntry.getData())) {
            if (SyncHandler.getInstance().isSameFileInCharger(path, md5)) {
                skipEntry(currentEntry);
            } else {
                AppLogger.debug("UploadTask", "not match,backup");
                // Storing the computed digest on the entry before upload means the MD5 write-back
                // branch in handleWriteResult is not taken for it.
                currentEntry.setDataMD5(md5.array());
                uploadEntry(currentEntry);
            }
        }
    }

    private void notifyEntryDone(FileEntry entry) {
        if (listener != null)
            listener.onEntryCompleted(entry);
    }

    private void notifyProgress(double p) {
        if (listener != null)
            listener.onProgress(p);
    }

    private void reportResult(int resultCode) {
        String name = CategoryCode.getTitle(category);
        ArrayList<LogListDetailItemModel> msgs = new ArrayList<>();
        AppLogger.info("UploadTask", name);
        // The first value is the number of entries not done, e.g. 10 total with 4 done gives 6.
        msgs.add(new LogListDetailItemModel(totalCount - doneCount, name, totalCount, 0));
        reporter.recordMessages(1, resultCode, cpuId, msgs);
    }

    private void finishUpload() {
        // Completion writes no report; only abort does, with result code 3.
        if (listener != null)
            listener.onCompleted(completedFiles);
        AppLogger.debug("UploadTask", "upload completed");
        releaseResources();
    }

    private void abort(String msg) {
        listener.onFailed((msg == null ? null : msg));
        reportResult(3);
        releaseResources();
    }

    private void releaseResources() {
        // Every terminal path calls this; removing the callback stops the one-second poller, which
        // would otherwise keep reposting itself.
        handler.removeCallbacks(progressUpdater);
        md5Service.resetMD5Task();
    }
}
