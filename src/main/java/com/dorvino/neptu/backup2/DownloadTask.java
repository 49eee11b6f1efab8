/*
 * Copies a queue of charger files to the phone one at a time, skips files that SyncHandler reports
 * as already present, and reports progress through DownloadCallback. start begins polling the
 * charger's transaction size once a second for an overall ratio, then calls transferNext. Each
 * file is then read from the charger, skipped through onFileTransferred, or held until an MD5
 * result arrives in onMD5Ready, and every path leads back to transferNext until the queue is
 * empty. The queue, byte counters and currentFile are shared by these steps, and completion or
 * cancellation stops the polling.
 */
package com.dorvino.neptu.backup2;

import android.os.Handler;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.service.BackgroundMD5Service;
import com.dorvino.neptu.service.BackgroundScanService;
import com.dorvino.neptu.service.ChargerOperationService;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DownloadTask implements BackgroundMD5Service.Md5FileCalculationFinished {
    public interface DownloadCallback {
        void onDownloadProgress(Charger.FileEntry file);
        void onDownloadProgress(double ratio);
        void onDownloadCompleted();
        void onDownloadCancelled(String error);
    }

    private final LinkedList<Charger.FileEntry> pendingFiles;
    private final ChargerOperationService chargerService;
    private final int requestCode = RequestCode.next();
    /**
     * Held as a double so the byte ratio divides in floating point. Files of 100, 200 and 700
     * bytes give 1000.0, and after the first two finish the ratio is 300 / 1000.0 = 0.3.
     */
    private final double totalBytes;
    private final BackgroundMD5Service md5Service = ((MyApplication) MyApplication.getMyContext()).getBackgroundMD5Service();

    private DownloadCallback callback;
    /**
     * Bytes of finished files, counting both files read and files skipped.
     */
    private long transferredBytes;
    /**
     * The file being handled now. The read callback and the MD5 result use this field rather than
     * their own arguments.
     */
    private Charger.FileEntry currentFile;
    private boolean cancelled = false;
    private boolean started = false;
    private Runnable progressRunnable;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built the task. The
     * progress poll and stepRunnable run on that thread.
     */
    private Handler handler;
    private boolean md5Enabled = false;
    /**
     * When true, each file read from the charger whose tag is not PIM is recorded by restoreFile.
     */
    private boolean checkStorage = true;

    /**
     * The path awaited from the MD5 service. MD5 results for any other path are ignored.
     */
    private String pendingMd5Key = null;

    public DownloadTask(Charger.FileEntry file) {
        // Single-file downloads pass false for checkStorage, so they never call restoreFile.
        this(Arrays.asList(file), false);
    }

    public DownloadTask(List<Charger.FileEntry> files, boolean checkStorage) {
        this.handler = new Handler();
        this.pendingFiles = new LinkedList<>(files);
        this.checkStorage = checkStorage;

        this.chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();

        long total = 0;
        for (Charger.FileEntry file: files) {
            total += file.getSize();
        }
        // With an empty list, or only zero sizes, this is 0, and both progress ratios become NaN
        // or infinite.
        this.totalBytes = total;

        AppLogger.info("DownloadTask", "totalSize: " + totalBytes + " | count: " + pendingFiles.size());

        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Uses the charger service's running total rather than transferredBytes. The
                // runnable reschedules itself every 1000 ms until stopProgressUpdates removes it.
                double progress = chargerService.getTotalTransactionSize() / totalBytes;
                notifyTotalProgress(progress);

                handler.postDelayed(progressRunnable, 1000);
            }
        };
    }

    /**
     * Must be called before start, because every notify method calls the callback directly. Once
     * the task has started, new callbacks are ignored.
     */
    public synchronized void setCallback(DownloadCallback callback) {
        if (started) {
            return;
        }

        this.callback = callback;
    }

    public void setMd5Enabled(boolean md5Enabled){
        this.md5Enabled=md5Enabled;
    }

    /**
     * A second call does nothing, and a cancel made before start is cleared here. The charger's
     * transaction size and cancel state are reset before the first transfer, so an earlier
     * operation's total or cancel does not carry into this task.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        cancelled = false;
        handler.postDelayed(progressRunnable, 1000);

        chargerService.setTotalTransactionSize(0);
        chargerService.resetCancelOperation ();

        // Expects a non-empty queue, because transferNext pops without checking the size.
        transferNext();
    }

    /**
     * Used for files that need no read, either status 2 or a matching MD5. It also writes
     * transferredBytes back to the charger, so the polled ratio counts skipped files.
     */
    private void onFileTransferred() {
        transferredBytes += currentFile.getSize();
        // file logic has been handled, we update the transaction size
        chargerService.setTotalTransactionSize(transferredBytes);


        notifyFileProgress();
        notifyTotalProgress(transferredBytes / totalBytes);

        // Posting the next step instead of calling it lets the stack unwind, so a long run of
        // skipped files does not nest calls.
        handler.post(stepRunnable);
    }


    /**
     * When test is true, the storage query is skipped and space stays 0, so the check fails for
     * any non-negative size. The comparison is strict. With 2,000,000,000 bytes free and a
     * 1,000,000,000-byte file, 1,000,000,000 > 524,288,000, so the file fits. If exactly
     * 524,288,000 bytes would remain, it does not fit.
     */
    private boolean hasEnoughSpace (Charger.FileEntry currentFile,boolean test)
    {
        long storageSpace = 0;
        if (!test){
             storageSpace = StorageUtils.getStorageSpace()[0];
        }
        AppLogger.info("DownloadTask", "check phone storage remain size:" +
                storageSpace + " file size:" +
                currentFile.getSize());

        // keep at least 500 MB free after the file is written
        if ((storageSpace - currentFile.getSize()) > (500 * 1024 * 1024)) {
            return true;
        } else {
            return false;
        }

    }


    private void transferNext() {
        AppLogger.debug("DownloadTask","download file list,md5 enable:"+md5Enabled);
        if (!cancelled) {
            currentFile = pendingFiles.pop();
            int status = SyncHandler.getInstance ().resolveDuplicate (currentFile,md5Enabled);
            // 3: read the file from the charger, 2: nothing to copy, otherwise wait for the MD5 check
            if(status == 3)
            {
                // Special Contacts, Sms, CallLogs for storage check
                // make sure there is enough storage
                if (hasEnoughSpace(currentFile, false)
                        || currentFile.getTag() == CategoryCode.CONTACTS.getCode()
                        || currentFile.getTag() == CategoryCode.SMS.getCode()
                        || currentFile.getTag() == CategoryCode.CALL_LOG.getCode() )
                {
                    readCurrentFile();
                }
                else{
                    // Running out of space ends the whole task with a localized error, and the
                    // rest of the queue is not processed.
                    notifyCancelled( MyApplication.getMyContext().getString(R.string.phone_no_enough_space_error) );
                }
            }
            else if(status == 2)
            {
                onFileTransferred();
            }
            else
            {
                // The chain pauses here and resumes only when onMD5Ready receives this path.
                pendingMd5Key = SyncHandler.getInstance ().getPendingPath ();
                md5Service.setMD5Listener(this, pendingMd5Key );
            }
        }
        else {
            // A null error marks a cancel made through cancel(), as distinct from the out-of-space
            // message.
            notifyCancelled((String)null);
        }
    }

    /**
     * After the read, the size is counted and the file is reported. If checkStorage is on and the
     * tag is not PIM, restoreFile records the file. The task then completes if the queue is empty
     * and not cancelled. Otherwise transferNext runs, and it reports cancellation when the flag is
     * set.
     */
    private void readCurrentFile() {
        currentFile.setRequestCode(requestCode);
        AppLogger.debug("DownloadTask","download current file:"+currentFile.getRequestCode());
        ChargerOperationCallback.CallbackReadFile callback = new ChargerOperationCallback.CallbackReadFile() {
            @Override
            public void onChargerReadFile(Charger.FileEntry fileEntry) {
                transferredBytes += currentFile.getSize();
                notifyFileProgress();
                notifyTotalProgress(transferredBytes / totalBytes);

                if (checkStorage && !CategoryCode.isPim (currentFile.getTag ())) {
                    restoreFile(currentFile);
                }

                if(pendingFiles.size() == 0 && !cancelled)
                    notifyCompleted();
                else
                    transferNext();
            }

        };
        chargerService.readSingleFile(currentFile, new ChargerOperationCallback(ChargerAction.READ_FILE, callback));
    }

    /**
     * Java runs this field initializer before the constructor body, so the runnable exists before
     * start. It does not check cancelled, so an empty queue reports completion even after cancel.
     */
    private Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingFiles.size() == 0) {
                DownloadTask.this.notifyCompleted();
            }
            else {
                transferNext();
            }
        }
    };

    /**
     * ByteBuffer.equals compares the remaining bytes. A match means the phone copy has the same
     * digest, so the file is skipped; otherwise it is read from the charger. The listener is
     * removed after either outcome.
     */
    @Override
    public void onMD5Ready(String path, ByteBuffer md5) {
        AppLogger.info("DownloadTask", "Got pending file md5 for:" + path +"md5:"+ md5);
        if(path.equals(pendingMd5Key)){
            ByteBuffer bb = ByteBuffer.wrap(currentFile.getDataMD5());
            if (bb.equals(md5)) {
                onFileTransferred();
            }
            else {
                readCurrentFile();
            }
            md5Service.removeMD5Listener();
        }
    }
    
    /**
     * Asks the charger service to abort its current operation and sets the flag. The cancellation
     * is reported the next time transferNext runs.
     */
    public synchronized void cancel() {
        AppLogger.info("DownloadTask", "cancel");

        chargerService.cancelOperation ();
        cancelled = true;
    }

    private void notifyFileProgress() {
        callback.onDownloadProgress(currentFile);
    }

    private void notifyTotalProgress(double ratio) {
        callback.onDownloadProgress(ratio);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks (progressRunnable);
    }

    /**
     * Polling is removed after the callback, so no later progress ratio follows a completion or
     * cancel notice.
     */
    private void notifyCompleted() {
        callback.onDownloadCompleted();
        stopProgressUpdates ();
    }

    private void notifyCancelled(String error) {
        AppLogger.info("DownloadTask", "notifyCancelled()");
        callback.onDownloadCancelled(error);
        stopProgressUpdates();
    }

    /**
     * Stores the entry's path with its MD5 digest in SyncHandler, then tells the scan service
     * about the restored file.
     */
    private void restoreFile(Charger.FileEntry entry) {
        BackgroundScanService scanService = ((MyApplication) MyApplication.getMyContext()).getBackgroundScanService();
        String path = entry.getData();
        ByteBuffer buffer = ByteBuffer.wrap(entry.getDataMD5());
        SyncHandler.getInstance().addFileDigest(path, buffer);
        scanService.updateMediaListAfterRestore(entry);
    }
}
