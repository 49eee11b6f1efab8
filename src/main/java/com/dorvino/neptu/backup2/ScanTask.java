/*
 * Scans the given categories on an AsyncTask background thread in the order passed, publishing
 * each one to the listener on the UI thread as it starts and finishes. Only categories flagged for
 * rescan are actually scanned; the others are just marked complete. When contacts come first,
 * their address book, and for call logs also the number-type book, is handed to the SMS and
 * call-log categories before those scan. After completion or cancellation the listener is told
 * once and the task drops its context and listener.
 */
package com.dorvino.neptu.backup2;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SyncCategory;

import common.util.sortlist.AppLogger;

public class ScanTask extends AsyncTask<SyncCategory, SyncCategory, Void> {
    public interface ScanListener {
        void onScanProgress(SyncCategory current);

        void onScanCompleted();

        void onScanCancelled();
    }

    private ScanListener listener;
    private Context context;

    public ScanTask(Context context, ScanListener listener) {
        super();
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        AppLogger.info("ScanTask", "onPreExecute");
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(SyncCategory... categorys) {
        AppLogger.info("ScanTask", "doInBackground: " + categorys.length);
        long total = System.nanoTime();
        try {
            Thread.currentThread().sleep(10);
        } catch (InterruptedException e) {
            AppLogger.error("ScanTask", "scan sleep error: " + e.toString() + "|" + e.getMessage());
        }
        for (SyncCategory category : categorys) {
            // Cancellation is checked only between categories, so a category already scanning runs
            // to the end.
            if (isCancelled()) {
                break;
            }

            long curr = System.nanoTime();
            // Each category is published twice, as Running before its scan and Completion after,
            // so the listener sees both states on the UI thread.
            category.setScanStatus(RunStatus.Running);
            this.publishProgress(category);
            if (category.isNeedRescan()) {
                // Address books are passed on only when the first category given is contacts, so
                // contacts must lead the argument list for SMS and call-log scans to receive them;
                // the casts rely on that pairing.
                if (categorys[0].getCategory().getCode() == CategoryCode.CONTACTS.getCode()) {
                    if (category.getCategory() == CategoryCode.SMS) {
                        ((SmsCategory) category).setAddressBook(((ContactCategory) categorys[0]).getAddressBook());
                    } else if (category.getCategory() == CategoryCode.CALL_LOG) {
                        ((CallLogCategory) category).setAddressBook(((ContactCategory) categorys[0]).getAddressBook());
                        ((CallLogCategory) category).setNumberTypeBook(((ContactCategory) categorys[0]).getNumberTypeBook());
                    }
                }
                scanCategory(category);
                // Clearing the flag makes later runs skip this category until something sets it
                // again.
                category.setNeedRescan(false);
            }
            category.setScanStatus(RunStatus.Completion);
            this.publishProgress(category);
            AppLogger.info("ScanTask", "单项扫描时间 " + category.getCategory() + ": " + (System.nanoTime() - curr));
        }
        AppLogger.info("ScanTask", "总共扫描时间: " + (System.nanoTime() - total));
        return null;
    }

    protected void onProgressUpdate(SyncCategory... values) {
        AppLogger.info("ScanTask", "onProgressUpdate");
        super.onProgressUpdate(values);
        // Only the first value is used; each publishProgress call above carries a single category.
        listener.onScanProgress(values[0]);
    }

    protected void onPostExecute(Void result) {
        AppLogger.info("ScanTask", "onPostExecute");
        super.onPostExecute(result);
        listener.onScanCompleted();
        // AsyncTask calls either this or onCancelled, never both; references are dropped
        // afterwards so the finished task holds no context.
        releaseReferences();
    }

    protected void onCancelled() {
        AppLogger.info("ScanTask", "onCancelled");
        super.onCancelled();
        listener.onScanCancelled();
        releaseReferences();
    }

    private void scanCategory(SyncCategory c) {
        AppLogger.info("ScanTask", "scan: " + c.getCategory());
        int count = 0;
        try {
            // A scan that throws is logged and counted as zero items rather than stopping the
            // remaining categories.
            count = c.scan(this.context);
        } catch (Exception e) {
            AppLogger.errorWithCause("ScanTask", c.toString() + " scan error: " + e.getMessage(), e);
        }
        AppLogger.info("ScanTask", "scan result count = " + count);
        c.setCount(count);
        //初始化时选中个数和总数一样
        if (c.isDefaultChecked()) {
            c.setCheckedCount(count);
            c.setCheckedSize(c.getSize());
        }
    }

    private void releaseReferences() {
        context = null;
        listener = null;
    }
}
