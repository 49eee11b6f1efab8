/*
 * Runs one BackupTask at a time and relays the task's callbacks to every registered
 * BackupStatusListener. startBackup creates and starts a task only when no backup is running. The
 * task's complete, error or cancel callback then drops the task reference and clears the running
 * flag. Completion also removes all listeners, but error and cancel leave them registered. cancel
 * and uploadBackupMsg act on whichever task is current.
 */
package com.dorvino.neptu.service;

import android.app.Activity;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.backup2.BackupTask;

import common.util.sortlist.AppLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChargerBackupService implements BackupTask.BackupListener {

	private volatile BackupTask mBackupTask = null;
	private static final String TAG = "ChargerBackupService";
	private boolean enableDeleteAfterBackup;
    private volatile boolean running = false;
    /**
     * Copy-on-write, so a listener can add or remove itself inside a callback without disturbing
     * the loop in progress.
     */
    private List<BackupStatusListener> mBackupListenerList = new CopyOnWriteArrayList<BackupStatusListener>();
    /**
     * Only logged; it grows by 0.001 per progress callback whatever value is reported, and
     * completion resets it to 0.
     */
    private double progress = 0;
	
    public interface BackupStatusListener {
        public void onBackupCompleted(String msg, List<FileEntry> filelist);
        public void onBackupError(String msg);
        public void onBackupProgress(double progress);
        public void onBackupCancel(List<FileEntry> fileEntrys);
    }
    
    /**
     * Writes the static BackupTask.status, which every task shares; uploadBackupMsg reads it back.
     */
    public void setBackupMode(int mode) {
        BackupTask.status = mode;
    }

    public void addBackupStatusListener(BackupStatusListener listener) {
        if (!mBackupListenerList.contains(listener)) {
            mBackupListenerList.add(listener);
        }
    }
    
    public void clearBackupStatueListener() {
        if (mBackupListenerList != null) {
            mBackupListenerList.clear();
        }
    }

    public void removeBackupStatusListener(BackupStatusListener listener) {
        mBackupListenerList.remove(listener);
    }

    
    public void cancel() {
        if (running) {
            cancelBackup();
        }
    }
    
    private void cancelBackup() {
        AppLogger.debug(TAG, "cancelbackup");
        if (mBackupTask != null) {
            mBackupTask.cancelBackup();
        }
    }
    
    public boolean isRunning() {
        return running;
    }
    
    /**
     * Setting false lets the next startBackup create a new task even if the current one has not
     * called back.
     */
    public void setRunning(boolean value) {
        running = value;
    }
    
	public void setDeleteOriginalFile(boolean f) {
        AppLogger.info(TAG, "enable delete original:" + f);
        enableDeleteAfterBackup = f;
    }
	
	/**
	 * Ignored while running; the delete-original choice is copied onto the new task before it
	 * starts, so later setDeleteOriginalFile calls do not reach that task.
	 */
	public void startBackup(Activity activity, int deviceId, int catId) {
        if (!running) {
            running = true;
            AppLogger.debug(TAG, "set read write listener:" + this);
            mBackupTask = new BackupTask(this, activity, deviceId, catId);
            mBackupTask.setDeleteOriginal(enableDeleteAfterBackup);
            mBackupTask.startBackup();
        }
    }

    @Override
    public void onBackupCancel(List<FileEntry> fileEntrys) {
        for (BackupStatusListener listener : mBackupListenerList) {
            listener.onBackupCancel(fileEntrys);
        }
        // State is reset only after the listeners run, so they still see isRunning() true during
        // their callback.
        mBackupTask = null;
        running = false;
    }

    @Override
    public void onBackupCompleted(String path, List<FileEntry> list) {
        AppLogger.debug(TAG, "onBackupCompleted:" + path);
        for (BackupStatusListener listener : mBackupListenerList) {
            listener.onBackupCompleted(path, list);
        }
        // Unlike error and cancel, completion also removes every listener, so callers must
        // register again for the next backup.
        notifyCompleted();
    }

    @Override
    public void onBackupError(String error) {
        AppLogger.error(TAG, "auto backup error: " + error);
        for (BackupStatusListener listener : mBackupListenerList) {
            listener.onBackupError(error);
        }
        mBackupTask = null;
        running = false;
    }

    @Override
    public void onBackupProgress(double p) {
        AppLogger.debug(TAG, "onBackupProgress:" + p + ",p:" + progress);
        for (BackupStatusListener listener : mBackupListenerList) {
            listener.onBackupProgress(p);
        }
        progress += 0.001;
    }

    private void notifyCompleted() {
        AppLogger.info(TAG, "notifyCompleted");
        mBackupTask = null;
        running = false;
        progress = 0;
        clearBackupStatueListener();
    }
    
    /**
     * mBackupTask is null after any complete, error or cancel callback, so call this only while a
     * task exists. The type is 2 when the status is SUCCESS (an auto backup) and 1 otherwise.
     */
    public void uploadBackupMsg() {
        int backupType = (BackupTask.status == BackupTask.SUCCESS) ? 2 : 1;
        mBackupTask.saveSyncLog(backupType, 1);
    }
	
}
