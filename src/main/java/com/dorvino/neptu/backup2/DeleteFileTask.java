/*
 * Deletes a list of charger files one at a time, then writes a new meta entry, and reports each
 * step through DeleteCallback. start sends the first delete. Each delete result callback counts
 * the file, notifies, and calls deleteNext again, so only one request is ever in flight. When the
 * queue is empty, a meta write follows, and its result ends the task with onDeleteCompleted.
 * cancel only sets a flag that deleteNext checks before the next delete, so the request already
 * sent still finishes first.
 */
package com.dorvino.neptu.backup2;

import android.os.Bundle;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.service.ChargerOperationService;

import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeleteFileTask {
    /**
     * These methods are called from inside the charger result callbacks. onDeleteProgress receives
     * the running count, for example 3 after the third delete result.
     */
    public interface DeleteCallback {
        void onDeleteProgress(int count);
        void onFileDeleted(Charger.FileEntry file);
        void onDeleteCompleted(List<Charger.FileEntry> files);
        void onDeleteCancelled(List<Charger.FileEntry> files);
    }

    /**
     * A copy of the constructor list, so later changes to the caller's list do not affect the
     * queue.
     */
    private final LinkedList<Charger.FileEntry> pendingFiles;
    /**
     * Stamped on every file entry and on the final meta entry, so all charger requests of this
     * task share one code.
     */
    private final int requestCode = RequestCode.next();
    private DeleteCallback callback;
    private ChargerOperationService chargerService;
    private boolean cancelled = false;

    private boolean started = false;

    /**
     * Each file is added when its delete is sent, before the result arrives, and stays even when
     * the result is not RESULT_OK. This list is what both completion and cancellation report.
     */
    private List<Charger.FileEntry> deletedFiles = new ArrayList<>();

    private int deletedCount = 0;

    public DeleteFileTask(List<Charger.FileEntry> files, DeleteCallback callback) {
        this.pendingFiles = new LinkedList<>(files);
        this.callback = callback;

        MyApplication app = (MyApplication) MyApplication.getMyContext();
        this.chargerService = app.getChargerService();
        AppLogger.info("DeleteFileTask", "RequestCode: " + this.requestCode);
    }

    /**
     * Runs only once. A second call, or a call after cancel, does nothing and produces no callback
     * at all.
     */
    public void start() {
        if (started || cancelled) {
            return;
        }

        started = true;
        deletedCount = 0;

        deleteNext();
    }

    private void deleteNext() {
        if (cancelled) {
            notifyDeleteCancelled();
            return;
        }
        if (pendingFiles.size() > 0) {
            final Charger.FileEntry file = pendingFiles.pollFirst();
            file.setRequestCode(requestCode);
            deletedFiles.add(file);

            ChargerOperationCallback.CallbackDeleteFile callback = new ChargerOperationCallback.CallbackDeleteFile() {
                @Override
                public void onChargerDeleteFile(Bundle resultData) {
                    String result = resultData.getString("ACTION_RESULT");
                    if (!result.equals("RESULT_OK")) {
                        AppLogger.error("DeleteFileTask", "delete file failed: " + result);
                    }

                    // A failure is only logged, so the count and notifications advance for every
                    // result. The next delete is started from inside this callback.
                    deletedCount++;
                    notifyProgress(deletedCount);
                    notifyFileDeleted(file);
                    deleteNext();
                }
            };
            chargerService.deleteFile(file, new ChargerOperationCallback(ChargerAction.DELETE_FILE, callback));
            // For tags other than contacts, SMS and call log, the category's modify time in the
            // sync meta is reset to 0 as soon as the request is sent, without waiting for its
            // result.
            if (file.getTag() != CategoryCode.CONTACTS.getCode() && file.getTag() != CategoryCode.SMS.getCode()
                    && file.getTag() != CategoryCode.CALL_LOG.getCode()) {
                SyncHandler.getInstance().getMeta().setCurrentCategoryModifyTime(file.getTag(), 0L);
            }
            return;
        }
        else {
            // Reached when the queue runs empty. A task started with an empty list goes straight
            // here and only writes the meta.
            Charger.MetaEntry metaEntry = SyncHandler.getInstance().getMeta().newMetaEntry();
            metaEntry.setRequestCode(requestCode);

            ChargerOperationCallback.CallbackWriteMeta callback = new ChargerOperationCallback.CallbackWriteMeta() {
                @Override
                public void onChargerWriteMeta(Bundle resultData) {
                    String result = resultData.getString("ACTION_RESULT");
                    AppLogger.info("DeleteFileTask", "write meta: result = " + result);
                    if (!result.equals("RESULT_OK")) {
                        AppLogger.error("DeleteFileTask", "write meta failed: " + result);
                    }

                    // Completion is reported whatever the meta write result was.
                    notifyDeleteCompleted();
                }
            };
            chargerService.writeMeta(metaEntry, new ChargerOperationCallback(ChargerAction.WRITE_META, callback));
        }

    }

    /**
     * Cancellation is lazy. If this is called while the meta write is outstanding, the task still
     * reports completion.
     */
    public void cancel() {
        cancelled = true;
    }

    private void notifyDeleteCompleted() {
        callback.onDeleteCompleted(deletedFiles);
    }

    private void notifyDeleteCancelled() {
        callback.onDeleteCancelled(deletedFiles);
    }

    private void notifyProgress(int count) {
        callback.onDeleteProgress(count);
    }

    private void notifyFileDeleted(Charger.FileEntry file) {
        callback.onFileDeleted(file);
    }
}
