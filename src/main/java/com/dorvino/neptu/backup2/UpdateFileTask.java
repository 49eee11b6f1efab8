/*
 * Writes the properties of each queued file entry to the charger one at a time, then writes a
 * fresh meta entry and requests the file list before telling the listener the update is done. Each
 * property write's callback starts the next one, so writes are strictly sequential. All entries
 * share one request code taken at construction.
 */
package com.dorvino.neptu.backup2;

import android.os.Bundle;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.MetaEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.service.ChargerOperationService;

import common.util.sortlist.AppLogger;

import java.util.LinkedList;
import java.util.List;

public class UpdateFileTask {
    private final int requestCode;
    private final LinkedList<FileEntry> pendingFiles;
    private final ChargerOperationService chargerService;

    public interface UpdateListener {
        void onUpdateFinished();
    }

    private UpdateListener listener;
    private boolean cancelled = false;
    private boolean finished = false;

    public UpdateFileTask(List<FileEntry> pendingFiles) {
        this.requestCode = RequestCode.next();
        // Copied, so the caller's list is left unchanged while entries are polled off.
        this.pendingFiles = new LinkedList<FileEntry>(pendingFiles);
        this.chargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();

        AppLogger.info("UpdateFileTask", "RequestCode: " + requestCode);
    }

    public synchronized void setListener(UpdateListener listener) {
        if (!finished && !cancelled)
            this.listener = listener;
    }

    public synchronized void start() {
        if (!finished && !cancelled) {
            // The flag is set as soon as the task starts, which makes later start and setListener
            // calls do nothing.
            finished = true;
            writeNext();
        }
    }

    private synchronized void writeNext() {
        if (!cancelled) {
            if (pendingFiles.size() > 0) {
                final FileEntry e = pendingFiles.pollFirst();
                e.setRequestCode(requestCode);
                ChargerOperationCallback.CallbackWriteFileProperty callbackToCharger = new ChargerOperationCallback.CallbackWriteFileProperty() {
                    @Override
                    public void onChargerWriteFileProperty(boolean used) {
                        AppLogger.info("UpdateFileTask", "onChargerWriteMeta");
                        // The next write starts only when the charger reports the property as
                        // used; otherwise the chain stops and the listener is never called.
                        if (used) {
                            writeNext();
                        }
                    }
                };
                chargerService.writeFileProperty(e, new ChargerOperationCallback(ChargerAction.WRITE_FILE_PROPERTY, callbackToCharger));
                //reset the category's modify time
                if (e.getTag() == CategoryCode.FILE.getCode()) {
                    SyncHandler.getInstance().getMeta().setCurrentCategoryModifyTime(e.getTag(), 0L);
                }
            } else {
                // With the queue empty, a fresh meta entry is written to close the batch.
                MetaEntry meta = SyncHandler.getInstance().getMeta().newMetaEntry();
                ChargerOperationCallback.CallbackWriteMeta callbackToCharger = new ChargerOperationCallback.CallbackWriteMeta() {
                    @Override
                    public void onChargerWriteMeta(Bundle result) {
                        AppLogger.info("UpdateFileTask", "onChargerWriteMeta");
                        String resultCode = result.getString("ACTION_RESULT");
                        // A failed meta write is only logged; the file list is still requested and
                        // the listener still notified.
                        if (!resultCode.equals("RESULT_OK")) {
                            AppLogger.error("UpdateFileTask", "write meta failed: " + resultCode);
                        }
                        chargerService.readFileList(new FileEntry(requestCode));
                        notifyListener();
                    }
                };
                chargerService.writeMeta(meta, new ChargerOperationCallback(ChargerAction.WRITE_META, callbackToCharger));
            }
        }
    }

    private void notifyListener() {
        // Called from the meta-write callback, so the listener must have been set before start.
        listener.onUpdateFinished();
    }
}
