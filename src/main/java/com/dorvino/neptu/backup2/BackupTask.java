/*
 * Runs one backup session that copies the checked categories from the phone to a connected
 * charger, handling one entry at a time. startBackup reads the charger's file list, gathers
 * existing PIM entries, resets the counters and starts a one-second progress poll. backupNextEntry
 * then builds the next entry and takes one of three routes: it skips the entry, waits for its MD5
 * in onMD5Ready, or writes folder labels in tagAndWriteFile before writeEntry sends it.
 * onWriteSingleFileCompleted updates the counts, writes the meta record once, may store the
 * digest, and loops back through checkBackupFinished. Shared state is currentCategory,
 * currentEntry, syncFileCount, syncSize and resultEntries, and the session ends in finishBackup,
 * reportError or reportCancel, each of which saves a sync log.
 */
package com.dorvino.neptu.backup2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.CacheConfig.CacheDirs;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ChargerFileEntryInfo;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.MetaModel;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.service.BackgroundMD5Service;
import com.dorvino.neptu.service.BackgroundThumbService;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.util.FileUtils;
import com.dorvino.neptu.util.LocationMonitor;

import common.util.NeptuPrefs;
import common.util.PropertyStore;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the MD5 and thumbnail callbacks so that an entry parked while waiting for either
 * service can resume from onMD5Ready or onThumbReady.
 */
public class BackupTask implements BackgroundMD5Service.Md5FileCalculationFinished, BackgroundThumbService.ThumbCreated {

    public static int NONE = 0x00;
    public static int SUCCESS = 0x01;
    /**
     * Values for mode. PIM makes writeEntry fill the file info from disk and lets finishBackup
     * show the skip text. SHARE_FILE makes updateSyncCounts drop the written item from the share
     * list. RESTORE has the same value 0 as NONE.
     */
    public static int RESTORE = 0x00;
    public static int SHARE_FILE = 0x01;
    public static int PIM = 0x02;

    /**
     * Read by resetAfterEnd and finishBackup to log result 2 when it equals SUCCESS and 1
     * otherwise; nothing in this class assigns it.
     */
    public static int status = NONE;

    private int mode;
    /**
     * Chunk size passed with every file write: 5,120,000 bytes, which is 5000 × 1024.
     */
    private static int chunkSize = 5120000;

    private BackgroundMD5Service md5Service;
    private ChargerOperationService chargerService;
    private BackupListener listener;
    private String cpuId;
    /**
     * The CategoryManager list is used for the totals, the counter resets, the summary text and
     * the sync log details.
     */
    private final  List<SyncCategory> categories;
    /**
     * Set in prepareBackup from the checked items; syncFileCount is compared to this by equality
     * in checkBackupFinished.
     */
    private int totalFileCount;
    /**
     * A double so that the progress ratios divide as floating point. With a total of 0, the ratio
     * becomes NaN or infinity and is passed to the listener unclamped.
     */
    private double totalSize;
    private long startTime;
    /**
     * Volatile because the PIM worker thread reads it. Null means backupNextEntry must pick the
     * next category that still has pending items.
     */
    private volatile SyncCategory currentCategory;
    /**
     * The single entry in flight. The MD5 and thumbnail callbacks act only when their path matches
     * this entry's data or thumb path.
     */
    private Charger.FileEntry currentEntry;
    /**
     * One code per task from RequestCode.next(), stamped on the list read, label, file, meta and
     * property requests.
     */
    private final int requestCode;
    /**
     * Set by cancelBackup. It stops the progress poll, suppresses progress and completion
     * callbacks, and ends the loop at the next backupNextEntry or write completion.
     */
    private volatile boolean cancelled = false;
    /**
     * Charger entries of the checked PIM categories, collected when the file list arrives. They
     * are scanned only to decide the location code passed to backupToFileEntry.
     */
    private final LinkedList<Charger.FileEntry> pimEntries;
    private Activity activity;
    private final Handler handler;
    private SharedPreferences prefs = null;
    private MyApplication application;
    /**
     * Counts both written and skipped entries. Each PIM category counts once, because it is sent
     * as a single entry.
     */
    private volatile int syncFileCount;
    private Runnable progressRunnable;
    private LogUploader syncLogger;
    /**
     * Bytes of written or skipped non-PIM entries. It is the numerator in updateProgress and is
     * pushed into the charger service's transaction total.
     */
    private volatile long syncSize;
    /**
     * Entries returned by the charger for each successful write. resetAfterEnd sets it to null,
     * and the write callback then ignores late results.
     */
    private List<Charger.FileEntry> resultEntries;
    private Runnable completionRunnable;
    /**
     * Delete entries taken from PIM categories as they finish. They are removed from the charger
     * by deleteFiles after the run ends.
     */
    private List<Charger.FileEntry> deleteEntries = new ArrayList<>();
    /**
     * Starts as the caller's choice from setDeleteOriginal. prepareBackup replaces it with that
     * choice ANDed with the stored per-user setting.
     */
    private boolean isDeleteOriginal =false;
    /**
     * Set when any entry is skipped. In PIM mode it replaces the whole summary text with the skip
     * message.
     */
    private boolean skiped =false;
    private int pimLocation = -1;
    private int phoneTagId;
    private FileLabelHandler fileTagManager;
    private DeleteFileTask fileDeleter;
    /**
     * Parent directories of deleted originals. release sends a media scan broadcast for each one.
     */
    private Set parentDirs;
    private double maxProgress = 0f;


    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's
     * looper. The progress poll and skip handling run on that thread.
     */
    public BackupTask(BackupListener listener, Activity act, int mode, int phoneTagId) {
        chargerService = ((MyApplication)MyApplication.getMyContext()).getChargerService();
        this.md5Service = ((MyApplication)MyApplication.getMyContext()).getBackgroundMD5Service();
        application = (MyApplication) MyApplication.getMyContext();
        syncLogger = LogUploader.getInstance();
        this.listener = listener;
        activity = act;
        parentDirs=new HashSet<>();
        requestCode = RequestCode.next();
        categories = CategoryManager.getInstance().getCategories();
        pimEntries = new LinkedList<>();
        this.mode = mode;
        this.phoneTagId = phoneTagId;
        resultEntries = new ArrayList<>();
        fileTagManager = FileLabelHandler.getInstance();
        handler = new Handler();
        // Polls every second until cancelled. It reports the charger's running transaction bytes
        // over totalSize; for example, 2,560,000 of 10,240,000 bytes reports 0.25.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    long transactionSize = chargerService.getTotalTransactionSize();
                    AppLogger.debug("BackupTask","progress bytes:"+transactionSize+",total:"
                           + totalSize+",,per:"+(transactionSize/totalSize) );
                    double pro = transactionSize / totalSize;
                    AppLogger.debug("BackupTask","progress is:"+pro);
                    if (pro > maxProgress) {
                        maxProgress = pro;
                    }

                    dispatchProgress(pro);
                    // Reposting itself keeps the poll alive; only the cancelled flag or
                    // removeCallbacks in release stops it.
                    handler.postDelayed(progressRunnable, 1000);
                }
            }
        };

        // Runs skipEntry through the handler. A skip therefore starts after the current call
        // returns, so a run of skipped entries does not nest skipEntry, checkBackupFinished and
        // backupNextEntry ever deeper on the stack.
        completionRunnable = new Runnable() {
            @Override
            public void run() {
                skipEntry();
            }
        };
    }

    /**
     * Called only after the charger's file list has arrived, just before the first
     * backupNextEntry.
     */
    private void prepareBackup() {

        totalFileCount = CategoryManager.countCheckedItems(categories);
        totalSize = CategoryManager.totalCheckedSize(categories);
        AppLogger.info("BackupTask","backup cnt:"+totalFileCount+",total size:"+totalSize);
        syncFileCount = 0;
        syncSize = 0;
        skiped = false;
        cancelled = false;
        // Clears any cancel left on the charger service by an earlier cancelBackup, so the new
        // run's writes are not refused.
        chargerService.resetCancelOperation();
        // Zeroing the counts makes the test getSyncCount() < getBackupCount() in backupNextEntry
        // start from each category's first item.
        for (SyncCategory item : categories) {
            item.setSyncCount(0);
            item.setSyncIncrementalCount(0);
        }
        PropertyStore props = new PropertyStore(activity);
        cpuId = props.getString2("RESULT_CPU_ID_3in1");
        // setDeleteOriginal must be called before startBackup, because the flag is combined with
        // the stored setting here.
        isDeleteOriginal = isDeleteBackupEnable();
        AppLogger.debug("BackupTask","isDeleteOriginalFile = "+ isDeleteOriginal);
        if (mode == PIM) {
            CloudItem.ROOT.getEntry().setId(CategoryCode.FILE.getCode());
        }
        // The first poll fires a second later, so the transaction totals reset just below are
        // already zero when it reads them.
        handler.postDelayed(progressRunnable, 1000);
        chargerService.setTotalTransactionSize(0L);

        chargerService.setTotalHeaderTransactionSize(0L);
    }

    /**
     * Reads the boolean from the preferences file named by the client id plus
     * "_delete_after_backup". The result is true only when that setting and isDeleteOriginal are
     * both true.
     */
    private boolean isDeleteBackupEnable() {
        String userId = UserServerHandler.getInstance().getClientId();
        SharedPreferences deleteSetting = activity.getSharedPreferences(userId+"_delete_after_backup",
                Context.MODE_PRIVATE);
        boolean isBackupDelete = deleteSetting.getBoolean("delete_after_backup_enable", false);
        AppLogger.info("BackupTask","setting enable:"+isBackupDelete);
        return isBackupDelete&&isDeleteOriginal;
    }

    public void setDeleteOriginal(boolean isDeleteOriginalFile) {
        AppLogger.debug("BackupTask","delete origin file:"+isDeleteOriginalFile);
        this.isDeleteOriginal = isDeleteOriginalFile;
    }

    /**
     * When the charger is not connected, it only logs, and the listener receives no callback at
     * all.
     */
    public void startBackup() {
        AppLogger.info("BackupTask","backup task start");
        if (chargerService.isConnected()) {
            AppLogger.info("BackupTask","read file list,cmd request code:"+requestCode);
            ChargerOperationCallback.CallbackReadFileList cb
                    = new ChargerOperationCallback.CallbackReadFileList() {
                @Override
                public void onChargerReadFileList(Charger.FileEntry[] fileEntries) {
                    AppLogger.info("BackupTask","onReadFileListCompleted");
                    // A PIM category contributes its known entries only when it has items and at
                    // least one of them is checked.
                    for (SyncCategory category : categories) {
                        if (category.isPimCategory()
                                && category.getCount() > 0 && category.getCheckedCount() > 0) {
                            AppLogger.info("BackupTask","pim need backup");
                            pimEntries.addAll(SyncHandler.getInstance().getCategory(category.getCategory()).getFileEntries());
                        }
                    }
                    prepareBackup();
                    backupNextEntry();
                }
            };
            chargerService.readFileList(new Charger.FileEntry(requestCode),
                    new ChargerOperationCallback(ChargerAction.READ_FILE_LIST,cb));
        }else{
            AppLogger.info("BackupTask","error,charger disc!!!");
        }
    }

    /**
     * Tells the charger service first, then sets the flag. A write already in progress may return
     * RESULT_CANCEL, and otherwise the loop notices the flag at its next step.
     */
    public void cancelBackup() {
        AppLogger.debug("BackupTask","cancel backup");
        chargerService.cancelOperation();
        cancelled = true;
    }

    /**
     * Processes exactly one entry. The callbacks continue the chain until checkBackupFinished
     * calls this method again.
     */
    private void backupNextEntry() {
        AppLogger.info("BackupTask","start backup");
        if (cancelled) {
            reportCancel(resultEntries);
            return;
        }
        // Takes the first checked category whose sync count is below its backup count. For
        // example, a category at 3 of 3 is passed over and one at 0 of 5 is chosen.
        if (currentCategory == null) {
            // Only this run's (checked) categories: the others keep the counts of an earlier run.
            for (SyncCategory item : CategoryManager.getInstance().getCheckedCategories()) {
                AppLogger.info("BackupTask","Category:"+item.getCategory()+" "
                        +item.getSyncCount()+" | "+item.getBackupCount());
                if (item.getSyncCount() < item.getBackupCount()) {
                    startTime = System.nanoTime();
                    currentCategory = item;
                    currentCategory.setBackupStatus(RunStatus.Running);
                    updateProgress();
                    break;
                }
            }
        }
        // No checked category has pending items, so the run ends here even if syncFileCount never
        // matched totalFileCount.
        if (currentCategory == null) {
            finishBackup();
        } else {
            final Charger.FileEntry entry = new Charger.FileEntry();
            int fileLocation;
            // A PIM category is built into one entry on a new thread, then handed back to the UI
            // thread to be written.
            if (currentCategory.isPimCategory()) {
                AppLogger.info("BackupTask","mCategory isPimCategory");
                // 1 when the charger already holds entries of this category, -1 otherwise
                int location = -1;
                // Set before the worker thread starts, because the thread reads the field rather
                // than the local variable.
                pimLocation = -1;
                for (Charger.FileEntry fileEntry : pimEntries) {
                    if (fileEntry.getTag() == currentCategory.getCategory().getCode()) {
                        location = 1;
                        break;
                    }
                }
                AppLogger.info("BackupTask","location = "+location);
                pimLocation = location;
                currentEntry = entry;
                new Thread(){
                    @Override
                    public void run() {
                        currentCategory.backupToFileEntry(pimLocation,currentEntry);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                backupNewPimEntry();
                            }
                        });
                    }
                }.start();
                return;
            } else {
                // Fills the entry for the item at index syncCount and returns a location code.
                fileLocation = currentCategory.backupToFileEntry(currentCategory.getSyncCount(), entry);
                currentEntry = entry;
                // 2: already backed up, 1: pending until the md5 is known
                if (fileLocation == 2||(currentEntry.getSize()==0
                        &&currentEntry.getTypeCode()!= ShareFileCode.FileCodeFolder.getCode())) {
                    if (currentEntry.getSize() == 0) {
                        AppLogger.info("BackupTask","file size is 0,skip:"+entry.getData());
                    } else {
                        AppLogger.info("BackupTask","history backup, ignore: " + entry.getData());
                    }
                    postSkipEntry();
                    return;
                }
                // Marks the entry as part of the current meta record and of the backup group
                // before it is written.
                entry.setMetaId(SyncHandler.getInstance().getMeta().getId());
                entry.setGroup(EntryGroup.BACKUP.getCode());
            }
            // For a pending entry, this registers for the MD5 of this path and resets the MD5
            // task; onMD5Ready then continues the entry.
            if (fileLocation == 1) {
                AppLogger.info("BackupTask","pending,need md5:" + currentEntry.getData());
                BackgroundMD5Service service = application.getBackgroundMD5Service();
                service.setMD5Listener(this, entry.getData());
                service.resetMD5Task();

            } else {
                AppLogger.info("BackupTask","new backup: " + entry.getData());
                tagAndWriteFile();
            }
        }
    }

    /**
     * Runs on the UI thread after the worker has filled currentEntry. It sends the entry without
     * the label step used for files.
     */
    private void backupNewPimEntry(){
        AppLogger.info("BackupTask","新增备份pim: " + currentEntry.getData());
        currentEntry.setMetaId(SyncHandler.getInstance().getMeta().getId());
        currentEntry.setGroup(EntryGroup.BACKUP.getCode());
        writeEntry(currentEntry);

    }
    /**
     * Reached only through skipEntry. When the category is finished, it deletes the share list and
     * rescans FILE categories, then clears currentCategory. If this already runs on the UI thread,
     * the block runs at once, so checkBackupFinished below sees the cleared category.
     */
    private void completeCurrentCategory() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress();
                if (currentCategory.getSyncCount() == currentCategory.getBackupCount()) {
                    if (currentCategory.getCategory().getCode() == CategoryCode.FILE.getCode()) {
                        File shareData = new File(CacheDirs.getShareBoxDir(activity), "neptu_share_list.txt");
                        if (shareData.exists()) {
                            shareData.delete();
                        }

                        // Selection and checked totals are zeroed before the rescan repopulates
                        // the category.
                        resetCategoryCounts();
                        currentCategory.setNeedRescan(true);
                        new ScanTask(activity, new ScanTask.ScanListener() {

                            @Override
                            public void onScanProgress(SyncCategory category) {

                            }

                            @Override
                            public void onScanCompleted() {

                            }

                            @Override
                            public void onScanCancelled() {

                            }
                        }).execute(currentCategory);
                    }

                    currentCategory.setBackupStatus(RunStatus.Completion);
                    AppLogger.info("BackupTask","single category backup time: "
                            + currentCategory.getCategory() + ": " + (System.nanoTime() - startTime));
                    currentCategory = null;
                }
            }
        });
        checkBackupFinished();

    }

    private void postSkipEntry() {
        handler.post(completionRunnable);
    }

    /**
     * Counts a skipped entry as transferred. For example, a 1,000-byte skip at syncSize 4,000 sets
     * the charger total to 5,000. For FILE categories it also deletes the share copy at the
     * current index and removes it from the share list.
     */
    private void skipEntry() {
        if (currentCategory.getCategory().getCode() == CategoryCode.FILE.getCode()) {
            // Assumes the FILE category is a ShareFileCategory. Index syncCount is the item that
            // backupToFileEntry just built.
            List<FileModel> fileModelList = ((ShareFileCategory) currentCategory).getShareList();
            String backufile = fileModelList.get(currentCategory.getSyncCount()).getPath();
            AppLogger.info("BackupTask","backup file path is "+backufile);
            File cacheFile = new File(backufile);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            removeFromShareList(backufile);
        }
        skiped = true;
        syncSize += currentEntry.getSize();
        chargerService.setTotalTransactionSize(syncSize);
        AppLogger.info("BackupTask","skip file size = "+currentEntry.getSize());
        currentEntry.setSize(0);
        syncFileCount++;
        // Advancing the count before completeCurrentCategory lets that method detect the last item
        // by equality with the backup count.
        currentCategory.setSyncCount(currentCategory.getSyncCount() + 1);
        completeCurrentCategory();
    }

    @Override
    public void onMD5Ready(String file, ByteBuffer digest) {
        AppLogger.info("BackupTask","Got pending file md5 for:" + file
                +"current entry:"+currentEntry.getData());
        BackgroundMD5Service backgroundMD5Service = application.getBackgroundMD5Service();
        backgroundMD5Service.removeMD5Listener();
        if(file.equals(currentEntry.getData())){
            if (SyncHandler.getInstance().isSameFileInCharger(file, digest)) {
                AppLogger.info("BackupTask","digest exist, skip");
                postSkipEntry();
            } else {
                AppLogger.info("BackupTask","new file,backup");
                currentEntry.setDataMD5(digest.array());
                tagAndWriteFile();
            }
        }
    }

    @Override
    public void onThumbReady(String thumbPath) {
        AppLogger.debug("BackupTask","media thumb path:"+thumbPath+" is generated");
        if (currentEntry.getThumbData().equals(thumbPath)) {
            AppLogger.debug("BackupTask","media thumb path matched for:"+currentEntry.getData());

            if (!FileUtils.fileExists(thumbPath)) {
                currentEntry.setThumbSize(0);
                File emptyFile = new File(currentEntry.getThumbData());
                try {
                    emptyFile.createNewFile();
                    AppLogger.debug("BackupTask","empty file size:"+emptyFile.length());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Clears the listener before retrying, so a later thumbnail cannot resend this entry.
            BackgroundThumbService.getThumbService().setThumbReadyListener(null);
            writeEntry(currentEntry);
        }
    }


    /**
     * Requires the bytes sent, header bytes, this entry and a 20 MiB (20,971,520-byte) margin to
     * fit in the stored CLOUD_FREE_SIZE. For example, 100 MiB + 1 MiB + 5 MiB + 20 MiB needs
     * 132,120,576 bytes. A missing value defaults to 0.
     */
    private boolean hasFreeSpace(Charger.FileEntry fileEntry) {
        boolean check = true;
            NeptuPrefs property = new NeptuPrefs(activity);
            long cloudFeeSize = property.getLong("CLOUD_FREE_SIZE",0);
            check = (chargerService.getTotalTransactionSize()
                    + chargerService.getTotalHeaderTransactionSize()
                    + fileEntry.getSize() + 20 * 1024 * 1024) <= cloudFeeSize;
        AppLogger.debug("BackupTask","free size available:"+check);
        return check;
    }

    /**
     * Every path returns false, so results reach the session only through reportError, the
     * thumbnail wait or the write callback.
     */
    private boolean writeEntry(Charger.FileEntry entry) {
        if(!hasFreeSpace(entry)){
            String deviceError = activity.getString(R.string.error_backup_failed) + ","
                    + activity.getString(R.string.device_no_enough_space_error);
            reportError(deviceError);
            return false;
        }

        // A media entry without its thumbnail file parks here. onThumbReady calls writeEntry
        // again, which repeats the space check.
        if (CategoryCode.isMediaWithThumb(entry.getTag())) {
            if (!FileUtils.fileExists(entry.getThumbData())) {
                AppLogger.debug("BackupTask","media thumb path:"+entry.getThumbData()+" waiting for generation");
                BackgroundThumbService.getThumbService().setThumbReadyListener(this);
                return false;
            }
        }

        // The id is assigned only after the waits, so a parked entry takes a single id when it is
        // finally sent.
        entry.setPhoneTagId(phoneTagId);
        entry.setId(SyncHandler.getInstance().nextId());
        AppLogger.info("BackupTask","file:"+entry.getData()+",id:"+entry.getId());
        if(mode == PIM){
            fillFileEntryInfo(entry);
        }
        entry.setRequestCode(requestCode);
        entry.setChunkSize(chunkSize);
        entry.setChunkFlag((byte) 1);
        ChargerOperationCallback.CallbackWriteFile cb
                = new ChargerOperationCallback.CallbackWriteFile() {
            // A null resultEntries means the session already ended through an error or cancel, so
            // late results are ignored.
            @Override
            public void onChargerWriteFile(Bundle data) {
                if (resultEntries == null) {
                    return;
                }
                if (data.getString("ACTION_RESULT").equals("RESULT_DISK_FULL")) {
                    AppLogger.info("BackupTask","Write failed:disk full");
                    String deviceError = activity.getString(R.string.error_backup_failed) + ","
                            + activity.getString(R.string.device_no_enough_space_error);
                    reportError(deviceError);
                } else if (data.getString("ACTION_RESULT").equals("RESULT_CANCEL")) {
                    reportCancel(resultEntries);
                } else {
                    onWriteSingleFileCompleted(data);

                }
            }
        };
        chargerService.writeSingleFile(entry,
                new ChargerOperationCallback(ChargerAction.WRITE_FILE,cb));
        return false;
    }

    /**
     * Sets the system tags, then resolves the path's folder labels. For one or two labels, missing
     * labels are created on the charger before the entry is written. Any other label count writes
     * the entry with no user tags.
     */
    private void tagAndWriteFile() {
        String filePath = currentEntry.getData();
        AppLogger.info("BackupTask","set tag : file path is "+filePath);
        List<Integer> sysTags = fileTagManager.detectSysFixedTypes(filePath);
        currentEntry.setSysFixedTags(sysTags);
        List<String> folderLabels = fileTagManager.getFolderLabels(filePath);
        if (folderLabels.size() == 1) {
            List<Long> userTags = new ArrayList<>();
            if (!fileTagManager.labelExists(folderLabels.get(0))) {
                byte[] labelData = fileTagManager.createLabelBytes(folderLabels.get(0), null,
                        (byte) 11);
                // A newly created label's id is read as the current maximum tag id.
                userTags.add(fileTagManager.getMaxTagId());
                currentEntry.setUserTags(userTags);
                // Without label bytes or a connection, the entry is still written, carrying the
                // new tag id.
                if (labelData != null && chargerService.isConnected()) {
                    Charger.FileEntry labelEntry = new Charger.FileEntry(requestCode);
                    labelEntry.setRawData(labelData);

                    ChargerOperationCallback.CallbackWriteOneFileLabel cb
                            = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                        @Override
                        public void onWriteOneFileLabel(Bundle data) {
                            AppLogger.info("BackupTask","write file label ok");
                            onFileLabelWritten(data,true );
                        }
                    };
                    chargerService.writeOneFileLabel(labelEntry,
                            new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL,cb));
                } else {
                    writeEntry(currentEntry);
                }
            } else {
                userTags.add(fileTagManager.getTagIdByLabel(folderLabels.get(0)));
                currentEntry.setUserTags(userTags);
                writeEntry(currentEntry);
            }
        } else if (folderLabels.size() == 2) {
            List<Long> userTags = new ArrayList<>();
            byte[] labelData1ForInsert = new byte[0];
            byte[] labelData2ForInsert = new byte[0];
            // A final array, so the anonymous callbacks can read which labels needed inserting.
            final boolean[] isNeedInser = new boolean[]{false, false};
            if (fileTagManager.labelExists(folderLabels.get(0))) {
                userTags.add(fileTagManager.getTagIdByLabel(folderLabels.get(0)));
            } else {
                isNeedInser[0] = true;
                labelData1ForInsert = fileTagManager.createLabelBytes(folderLabels.get(0), null,
                        (byte) 11);
                userTags.add(fileTagManager.getMaxTagId());
            }

            if (fileTagManager.labelExists(folderLabels.get(1))) {
                userTags.add(fileTagManager.getTagIdByLabel(folderLabels.get(1)));
            } else {
                isNeedInser[1] = true;
                labelData2ForInsert = fileTagManager.createLabelBytes(folderLabels.get(1), null,
                        (byte) 11);
                userTags.add(fileTagManager.getMaxTagId());

            }
            currentEntry.setUserTags(userTags);
            // With two labels, the entry is written once. If both are missing, the first label's
            // callback passes isNext = false and the second's passes true. If only one is missing,
            // that label's callback writes it.
            if (!isNeedInser[0]&&!isNeedInser[1]) {
                writeEntry(currentEntry);
            } else {
                if (chargerService.isConnected()) {
                    if (isNeedInser[0]) {
                        Charger.FileEntry labelEntry = new Charger.FileEntry(requestCode);
                        labelEntry.setRawData(labelData1ForInsert);
                        ChargerOperationCallback.CallbackWriteOneFileLabel cb
                                = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                            @Override
                            public void onWriteOneFileLabel(Bundle data) {
                                AppLogger.info("BackupTask","write file label ok");
                                onFileLabelWritten(data, !isNeedInser[1]);
                            }
                        };
                        chargerService.writeOneFileLabel(labelEntry,
                                new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL,cb));

                    }
                    if (isNeedInser[1]) {
                        Charger.FileEntry labelEntry = new Charger.FileEntry(requestCode);
                        labelEntry.setRawData(labelData2ForInsert);
                        ChargerOperationCallback.CallbackWriteOneFileLabel cb
                                = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                            @Override
                            public void onWriteOneFileLabel(Bundle data) {
                                AppLogger.info("BackupTask","write file label ok");
                                onFileLabelWritten(data, true);
                            }
                        };
                        chargerService.writeOneFileLabel(labelEntry,
                                new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL,cb));
                    }
                } else {
                    writeEntry(currentEntry);
                }
            }
        } else {
            writeEntry(currentEntry);
        }
}

    /**
     * The creation time is the file's last-modified time in milliseconds. Both send times are the
     * current time in seconds, and tag and parent are both set to the FILE code.
     */
    public void fillFileEntryInfo(Charger.FileEntry fileEntry){
        AppLogger.info("BackupTask","file path is "+fileEntry.getData());
        File file = new File(fileEntry.getData());
        Date createTime = new Date(file.lastModified());
        fileEntry.setCreateTime(createTime.getTime());
        fileEntry.setTimeIntervalSince1970(System.currentTimeMillis()/1000);
        fileEntry.setModifiedTime((int)(System.currentTimeMillis()/1000));
        fileEntry.setTag(CategoryCode.FILE.getCode());
        fileEntry.setParent(CategoryCode.FILE.getCode());
        fileEntry.setTypeCode(ShareFileCategory.getFileTypeByName(fileEntry.getName()).getCode());
    }

    /**
     * Continuation after a successful write: it counts the entry, writes meta on the first result,
     * updates the category, then finishes or moves on.
     */
    private void onWriteSingleFileCompleted(Bundle data) {
        AppLogger.info("BackupTask","onBackupSingleFileCompleted");
        syncFileCount++;
        Charger.FileEntry entry = (Charger.FileEntry) data.get("RESULT_DATA");
        // A PIM write adds nothing to syncSize. It reloads the backup history of contacts, SMS or
        // call log.
        if (currentCategory.isPimCategory()) {
            AppLogger.debug("BackupTask","pim category:"+currentCategory.getCategory().getCode());
            chargerService.setTotalTransactionSize(syncSize);
            if (currentCategory.getCategory() == CategoryCode.CONTACTS) {
                ContactManager.getInstance().loadBackupContacts();
            } else if (currentCategory.getCategory() == CategoryCode.SMS) {
                SmsSyncManager.getInstance().loadBackupHistory();
            } else if (currentCategory.getCategory() == CategoryCode.CALL_LOG) {
                CallLogHandler.getInstance().loadBackupHistory();
            }
        } else {
         syncSize += currentEntry.getSize();
        }
        chargerService.setTotalTransactionSize(syncSize);
        resultEntries.add(entry);
        AppLogger.info("BackupTask","entrySize = "+currentEntry.getSize()+",mSyncSize = "
              +syncSize+",mTotalSize"+totalSize);
        // The meta record is written once per session, after the first returned entry. If it
        // fails, the run is cancelled and the result string is reported as the error.
        if (resultEntries.size() == 1) {
            Charger.MetaEntry metaEntry
                    = buildMetaEntry();
            metaEntry.setRequestCode(requestCode);
            ChargerOperationCallback.CallbackWriteMeta cb = new ChargerOperationCallback.CallbackWriteMeta() {
                @Override
                public void onChargerWriteMeta(Bundle data) {
                    String result = data.getString("ACTION_RESULT");
                    if (result.equals("RESULT_OK")) {
                        AppLogger.info("BackupTask","write meta ok");
                    } else {
                        cancelBackup();
                        reportError(result);
                    }
                }
            };
            chargerService.writeMeta(metaEntry,
                    new ChargerOperationCallback(ChargerAction.WRITE_META,cb));
        }
        updateSyncCounts(entry);
        // On the category's last item, a non-FILE category resets its modify time to 0. FILE, and
        // non-PIM categories with delete-after-backup on, are rescanned, guarded by isNeedRescan
        // so only one scan starts.
        if (currentCategory.getSyncCount() == currentCategory.getBackupCount()) {
            if (currentCategory.getCategory().getCode() != CategoryCode.FILE.getCode()) {
                SyncHandler.getInstance().getMeta().setCurrentCategoryModifyTime(currentCategory.getCategory().getCode(), 0);
            }
            if (currentCategory.getCategory().getCode() == CategoryCode.FILE.getCode() || (isDeleteBackupEnable() && !currentCategory.isPimCategory())) {
                if(currentCategory.getCategory().getCode() == CategoryCode.FILE.getCode()) {
                    File shareData = new File(CacheDirs.getShareBoxDir(activity), "neptu_share_list.txt");
                    if (shareData.exists()) {
                        shareData.delete();
                    }
                }
                resetCategoryCounts();
                if(!currentCategory.isNeedRescan()){
                    currentCategory.setNeedRescan(true);
                    new ScanTask(activity, new ScanTask.ScanListener() {

                        @Override
                        public void onScanProgress(SyncCategory category) {

                        }

                        @Override
                        public void onScanCompleted() {

                        }

                        @Override
                        public void onScanCancelled() {

                        }
                    }).execute(currentCategory);
                }
            }
            currentCategory.setBackupStatus(RunStatus.Completion);
            AppLogger.info("BackupTask","single category backup time: "
                    + currentCategory.getCategory() + ": " + (System.nanoTime() - startTime));
            currentCategory = null;
        }
        // Checked after the counts are updated, so the cancel report includes this entry.
        if (cancelled) {
            reportCancel(resultEntries);
            return;
        } else {
            updateProgress();
        }

        AppLogger.info("BackupTask","current entry md5:"+ currentEntry.getDataMD5()!=null
            &&currentEntry.getDataMD5()+",got calulate md5:"+entry.getDataMD5()!=null ?Arrays.toString(entry.getDataMD5()):null);
        // When MD5 is enabled and the charger returned a digest that the local entry lacked, the
        // digest is written as a file property and recorded with SyncHandler. The callback
        // continues whatever the result.
        if (ChargerFileEntryInfo.disableMD5) {
            checkBackupFinished();
        } else if (currentEntry.getData() != null
                && currentEntry.getSize() > 0
                && currentEntry.getDataMD5() == null
                && entry.getDataMD5() != null) {
            AppLogger.info("BackupTask","write file property for md5");
            entry.setRequestCode(requestCode);
            ChargerOperationCallback.CallbackWriteFileProperty cb
                    = new ChargerOperationCallback.CallbackWriteFileProperty() {
                @Override
                public void onChargerWriteFileProperty(boolean result) {
                    AppLogger.info("BackupTask","on write file property");
                    checkBackupFinished();
                }
            };
            chargerService.writeFileProperty(entry, new ChargerOperationCallback(ChargerAction.WRITE_FILE_PROPERTY,cb));
            SyncHandler.getInstance().addFileDigest(
                    currentEntry.getData(),
                    ByteBuffer.wrap(entry.getDataMD5()));
        } else {
            checkBackupFinished();
        }
    }

    /**
     * A PIM category finishes in one write: its sync count jumps to the backup count, and its
     * incremental count comes from the delta. A file category advances both counts by one.
     */
    private void updateSyncCounts(Charger.FileEntry entry) {
        if (currentCategory.isPimCategory()) {
            PimCategory pimCategory = (PimCategory) SyncHandler.getInstance().getCategory(currentCategory.getCategory());
            if (pimCategory != null&&pimCategory.getDeleteEntry().size()!=0) {
                deleteEntries.addAll(pimCategory.getDeleteEntry());
                pimCategory.deleteEntryClear();
            }
            currentCategory.setSyncCount(currentCategory.getBackupCount());
            currentCategory.setSyncIncrementalCount(((PimCategory) currentCategory).getBackupDeltaCount());
        } else {
            if (currentCategory.getCategory().getCode() == CategoryCode.FILE.getCode()) {
                if(mode == SHARE_FILE){
                    List<FileModel> shareList = ((ShareFileCategory) currentCategory).getShareList();
                    // Index syncCount, before the increment below, is the item that was just
                    // written.
                    String backufile = shareList.get(currentCategory.getSyncCount()).getPath();
                    AppLogger.info("BackupTask","backup file path is "+backufile);
                    File cacheFile = new File(backufile);
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                    removeFromShareList(backufile);
                }
                SyncHandler.getInstance().getMeta().setCurrentCategoryModifyTime(entry.getTag(), 0);

            }
            currentCategory.setSyncCount(currentCategory.getSyncCount() + 1);
            currentCategory.setSyncIncrementalCount(currentCategory.getSyncIncrementalCount() + 1);
        }
    }


    /**
     * Runs on every path into checkBackupFinished, skipped entries included. With deletion on, it
     * removes the local file of any non-PIM entry and records its directory for a media rescan.
     */
    private void deleteOriginalFile(){
        if(isDeleteOriginal&&!CategoryCode.isPim(currentEntry.getTag()) ){
            AppLogger.debug("BackupTask","delete original file:"+currentEntry.getData()+",isDelete:"+isDeleteOriginal);
            File cacheFile = new File(currentEntry.getData());
            if (cacheFile.exists()) {
                AppLogger.debug("BackupTask","delete!!!!"+currentEntry.getData());
                cacheFile.delete();
                String parent = cacheFile.getParent();
                if (!parentDirs.contains(parent)) {
                    parentDirs.add(parent);
                }
            }
        }
    }

    /**
     * Broadcasts a media scan request for the path. release uses it for directories that lost
     * files.
     */
    public void scanMediaFile(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Finishes when the processed count equals the total. Otherwise it asks for the next entry,
     * which also finishes once no category has pending items.
     */
    private void checkBackupFinished(){
        deleteOriginalFile();

        if (syncFileCount == totalFileCount) {
            AppLogger.info("BackupTask","mSyncFileCount = "+syncFileCount +" mTotalFileCount = "+totalFileCount);
            finishBackup();
            AppLogger.info("BackupTask","backup complete:delete file count = " + deleteEntries.size());
            // PIM delete entries are removed from the charger only after the completion callback
            // has been sent.
            if (deleteEntries.size() != 0) {
                deleteFiles(deleteEntries);
            }
        }else{
            backupNextEntry();
        }
    }

    /**
     * Runs a DeleteFileTask over the entries. On completion, it clears the list and drops the task
     * reference.
     */
    private void deleteFiles(List<Charger.FileEntry> entries) {
        AppLogger.info("BackupTask","deleteFiles: " + entries.size());

        fileDeleter = new DeleteFileTask(entries, new DeleteFileTask.DeleteCallback() {
            @Override
            public void onFileDeleted(Charger.FileEntry deletedEntry) {

            }

            @Override
            public void onDeleteCancelled(List<Charger.FileEntry> resultEntries) {

            }

            @Override
            public void onDeleteProgress(int deleteProgress) {

            }

            @Override
            public void onDeleteCompleted(List<Charger.FileEntry> resultEntries) {
                fileDeleter = null;
                deleteEntries.clear();
            }
        });
        fileDeleter.start();

    }

    /**
     * On RESULT_OK, it stores the first returned label locally. The entry is written when isNext
     * is true, even if the label write failed.
     */
    private void onFileLabelWritten(Bundle data, boolean isNext) {
        if ("RESULT_OK".equals(data.getString("ACTION_RESULT"))) {
            final Charger.FileLabelEntry[] labels
                    = (Charger.FileLabelEntry[]) data.getParcelableArray("RESULT_DATA");
            fileTagManager.addLabelEntry(labels[0]);
        }
        if (isNext) {
            writeEntry(currentEntry);
        }
    }

    /**
     * Stops the progress poll, resets the MD5 task, clears the checked categories, and scans each
     * directory that lost files. It runs only from finishBackup.
     */
    public synchronized void release() {
        CategoryManager.getInstance().clearCheckedCategories();
        handler.removeCallbacks(progressRunnable);
        md5Service.resetMD5Task();
        for (Object parent:parentDirs) {
            scanMediaFile(activity,parent.toString());
        }
        parentDirs.clear();
        skiped = false;
    }

    /**
     * The ratio of bytes completed by writes and skips to the checked total.
     */
    private void updateProgress() {
        AppLogger.debug("BackupTask","notifyProgress:syncsize:"+syncSize+"totol:"+totalSize);
        dispatchProgress(syncSize / totalSize);
    }

    /**
     * Values just above 1, such as 1.05, are clamped to 1.0; 1.2 or more passes unchanged. Nothing
     * is reported after a cancel.
     */
    private void dispatchProgress(double progress) {
        if (!cancelled) {
            AppLogger.info("BackupTask","notifyProgress:"+progress);

            if (progress > 1.0 && progress < 1.1) {
                progress = 1.0;
            }
            listener.onBackupProgress(progress);
        }
    }

    /**
     * Shared tail of error and cancel. It logs the result, deletes the collected PIM entries, and
     * nulls resultEntries so later write callbacks are ignored.
     */
    private void resetAfterEnd() {
        skiped = false;
        saveSyncLog(status == SUCCESS ? 2 : 1, 1);
        if (deleteEntries.size() != 0) {
            deleteFiles(deleteEntries);
        }
        resultEntries = null;
    }

    private void reportError(String error) {
        listener.onBackupError(error);
        resetAfterEnd();
    }

    private void reportCancel(List<Charger.FileEntry> entries) {
        listener.onBackupCancel(entries);
        resetAfterEnd();
    }

    /**
     * Builds a summary from each category's incremental count plus its unit string, then drops the
     * final character. That character is the trailing comma, or the header's newline when no
     * category matched. The listener is not told when cancelled, but the log and release still
     * run.
     */
    private void finishBackup() {
        AppLogger.debug("BackupTask","notifyCompleted");

        String result = activity.getString(R.string.finish_backup_tips) + "！\n";
        for (SyncCategory item : categories) {
            if (item.isPimCategory()) {
                result += item.getSyncIncrementalCount()+activity.getString(R.string.unit_tiao) + activity.getString(item.getName())+",";
            }else if(item.getCategory().getCode() == CategoryCode.PHOTO.getCode()){
                result += item.getSyncIncrementalCount()+activity.getString(R.string.unit_zhang) + activity.getString(item.getName())+",";
            }else if(item.getCategory().getCode() == CategoryCode.AUDIO.getCode()){
                result += item.getSyncIncrementalCount()+activity.getString(R.string.unit_shou) + activity.getString(item.getName())+",";
            }else if(item.getCategory().getCode() == CategoryCode.VIDEO.getCode() || item.getCategory().getCode() == CategoryCode.DOCUMENT.getCode()){
                result += item.getSyncIncrementalCount()+activity.getString(R.string.unit_ge) +activity.getString(item.getName())+",";
            }else if(item.getCategory().getCode() == CategoryCode.FILE.getCode()){
                result += activity.getString(R.string.collect_file)+item.getSyncIncrementalCount()+activity.getString(R.string.unit_ge) + ",";
            }
        }
        result = result.substring(0, result.length() - 1);
        if (mode == PIM && skiped) {
            result = activity.getString(R.string.skip_file);
        }
        if(!cancelled)
            listener.onBackupCompleted(result, resultEntries);
        saveSyncLog(status == SUCCESS ? 2 : 1, 1);
        release();
    }


    /**
     * Fills the session meta with the time in seconds, location, device maker and model, device id
     * and name. The same time in milliseconds is saved as the last backup time.
     */
    private Charger.MetaEntry buildMetaEntry() {
        MetaModel meta = SyncHandler.getInstance().getMeta();
        Date date = new Date();
        long timestamp = date.getTime();
        meta.setDate(timestamp / 1000);
        saveBackupTime(timestamp);
        meta.setLongitude(LocationMonitor.getInstance().getLongitude());
        meta.setLatitude(LocationMonitor.getInstance().getLatitude());
        meta.setManufacturer(Build.MANUFACTURER);
        meta.setModel(Build.MODEL);
        TelephonyManager telMgr = (TelephonyManager) MyApplication.getMyContext().getSystemService(Context.TELEPHONY_SERVICE);
        meta.setImei(telMgr.getDeviceId());
        meta.setName(MyApplication.getMyContext().getString(R.string.my_backup));
        return meta.newMetaEntry();
    }

    /**
     * Opens the preferences lazily. commit writes synchronously on the calling thread.
     */
    private void saveBackupTime(long timeStamp) {


        if (prefs == null)
            prefs = activity.getSharedPreferences("autobackup_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("autobackup_time", timeStamp);
        editor.commit();
    }

    /**
     * Logs one detail item per category, together with the CPU id read in prepareBackup.
     */
    public void saveSyncLog(int result, int type) {
        ArrayList<LogListDetailItemModel> detail = new ArrayList<>();
        for (SyncCategory category : categories) {
            detail.add(category.getSyncLogItem());
        }
        syncLogger.recordMessages(result, type, cpuId, detail);
    }

    /**
     * Progress is a ratio of bytes and is usually between 0 and 1. Completion receives the summary
     * text, and cancel receives the entries written so far.
     */
    public interface BackupListener {

        void onBackupProgress(double progress);

        void onBackupCompleted(String content, List<Charger.FileEntry> resultEntries);

        void onBackupError(String error);

        void onBackupCancel(List<Charger.FileEntry> resultEntries);
    }

    /**
     * Rewrites the share list JSON without the objects whose filePath equals the path. When the
     * file is absent nothing happens, and any exception is only logged.
     */
    private void removeFromShareList(String path) {
        JSONArray shareList = null, newJson = new JSONArray();

        try {
            File cacheFile = new File(CacheDirs.getShareBoxDir(activity), "neptu_share_list.txt");
            if ((cacheFile).exists()) {
                shareList = new JSONArray(FileUtils.readFile(cacheFile));
                AppLogger.info("BackupTask","jsonArray is "+shareList.toString());

                cacheFile.delete();
                for (int i = 0; i < shareList.length(); i++) {
                    JSONObject json = (JSONObject) shareList.get(i);
                    if (!json.getString("filePath").equals(path)) {
                        newJson.put(json);
                    }
                }
                AppLogger.info("BackupTask","jsonArray is "+newJson.toString());
                FileUtils.writeFile(cacheFile, newJson.toString());
            }
        } catch (Exception e) {
            AppLogger.error("BackupTask","Json error");
        }
    }

    /**
     * Zeroes the current category's selected, checked and total counts and sizes; it does nothing
     * when no category is current.
     */
    private void resetCategoryCounts() {
        if (currentCategory != null) {
            currentCategory.setSelectedSize(0);
            currentCategory.setSelectedCount(0);
            currentCategory.setCheckedSize(0);
            currentCategory.setCheckedCount(0);
            currentCategory.setSize(0);
        }

    }
}
