/*
 * Drives the backup screen for a connected charger device: it shows the device's storage, lists
 * the backup categories while a background scan fills them in, lets the user pick categories, and
 * runs the backup with live progress. After onCreate builds the views, onScanServiceConnected
 * registers scanListener and starts a one-second refresh loop. onScanFinished then switches the
 * list to the selectable state and, in auto mode, starts the backup itself. A manual start goes
 * from startBackupClick through confirmBackup, the confirm dialog, scheduleBackupCheck and
 * startBackup to startBackupAfterScan. The base class's onBackupProgress, onBackupCompleted,
 * onBackupError and onBackupCancel callbacks update the screen and close it, coordinated through
 * the backupRunning and backupCanceled flags and one shared Handler.
 */
package com.dorvino.neptu.ui.backup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.backup2.BackupTask;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.model.RunStatus;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CategoryAdapter3;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.vault.ActivityVaultCallRecord;
import com.dorvino.neptu.ui.widget.RoundProgressBar;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.NeptuPrefs;
import common.util.NotificationHelper;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * UI for the backup service
 */
public class ActivityBackupHome extends ActivityBase { 

    private static final String TAG = "ActivityBackupHome";

    // UI
    RoundProgressBar progressRing;
    TextView totalText;
    TextView usedText;
    TextView residueText;
    RelativeLayout progressLayout;
    ProgressBar mainProgress;
    TextView progressText;
    LinearLayout settingLayout;
    ListView listView;
    CategoryAdapter3 adapter;
    Button confirmButton;
    TextView selectedSizeText;
    /**
     * Read from the "autobackup" intent extra by handleIntent; when true the setting layout stays
     * hidden and a finished scan leads straight into startAutoBackup instead of waiting for a tap.
     */
    private boolean autoBackup;

    private NotificationHelper notifier;

    // data
    private List<SyncCategory> categories = CategoryManager.getInstance().getCategories();
    /**
     * True from startBackupAfterScan until finishBackup; while set, onResume skips the storage
     * query and rescan, and confirmExit asks before leaving.
     */
    private boolean backupRunning;

    /**
     * Set in startBackupAfterScan; onBackupCompleted subtracts it from the current time to get the
     * elapsed milliseconds for the speed figure.
     */
    private long startTime;

    /**
     * One handler carries the scan refresh loop, the backup progress loop and the delayed backup
     * check; stopRefresh and stopProgressUpdates each remove only their own runnable.
     */
    Handler handler = new Handler();
    /**
     * Set by exitBackup; while true, onScanFinished does not start an auto backup and finishBackup
     * skips its result dialog, clearing the flag instead; startBackupClick resets it before a new
     * manual run.
     */
    private boolean backupCanceled;

    /**
     * initialSize is captured once in onCreate and selectedSize is recomputed by
     * updateTextForSelectedSize; rescanIfNeeded only rescans while the two are equal.
     */
    private long initialSize = 0, selectedSize = 0;
    /**
     * Fetched from the application in onResume and, if still null, in startAutoBackup; exitBackup
     * calls it from both a worker thread and the UI thread.
     */
    private ChargerBackupService backupService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.debug(TAG, "oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_home);

        // handleIntent must run before initViews, because initViews reads autoBackup to decide
        // whether to hide the setting layout.
        handleIntent(getIntent());

        initViews();

        initTitleViews();

        setTitle(getString(R.string.backup));

        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        notifier = new NotificationHelper(this);

        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAll();
             }
        });

        // The select-all button stays hidden until onScanFinished shows it, so selection cannot
        // change while categories are still being scanned.
        hideTitleRight();

        // initial backup size
        initialSize = calculateSelectedSize();

        // Stays hidden until resetToMainState makes it visible after the scan.
        settingLayout.setVisibility(View.GONE);

        backupCanceled = false;

        // If the scan service is already available, this hooks the listener now, and if that scan
        // is already done it goes straight on to onScanFinished.
        if (backgroundScanService != null) {
            onScanServiceConnected();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AppLogger.info(TAG, "onnew intent");
        setIntent(intent);

        handleIntent(getIntent());
        if (autoBackup) {
            settingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        AppLogger.debug(TAG, "onResume");
        super.onResume();
        updateTextForSelectedSize();
        adapter.notifyDataSetChanged();

        backupService = myApplication.getChargerBackupService();

        if (!backupRunning) {
            queryStorageProperty();
            rescanIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending refresh runnable ends the self-reposting loop, which otherwise
        // keeps calling into this activity's adapter after it is destroyed.
        stopRefresh();
        if (backgroundScanService != null) {
            backgroundScanService.removeScanListener(scanListener);
        }
    }

    /**
     * Rescans only when the service has finished a scan, reports that a rescan is needed, and the
     * selected total still equals the size captured in onCreate. For example initialSize 0 and
     * selectedSize 0 allows a rescan, while a selection that raised selectedSize to 5 MB blocks
     * it. A rescan puts the list back into the scanning state and restarts the refresh loop.
     */
    private void rescanIfNeeded() {
        AppLogger.debug(TAG, "rescan needed");
        if (backgroundScanService != null
                && backgroundScanService.isScanFinished()
                && backgroundScanService.isRescanNeeded()
                && this.initialSize == this.selectedSize) {
            backgroundScanService.startScan();
            showCategoryState();
            startRefresh();

        }
    }

    private void handleIntent(Intent intent) {
        // A missing extra defaults to false, meaning a manual backup.
        autoBackup = intent.getBooleanExtra("autobackup", false);
        AppLogger.info(TAG, "set backup mode:" + autoBackup);
    }

    /**
     * Toggles by comparing the button's current label: if it reads select_all, every category is
     * selected and the label flips to cancel_select_all; otherwise everything is deselected and
     * the label flips back. The manager's categories are changed first, then the size text, then
     * the adapter.
     */
    final void selectAll() {
        AppLogger.debug(TAG, "select all");
        String buttonText = buttonTitleRight.getText() .toString();
        boolean isSelectAll = buttonText.equals(getString(R.string.select_all));

        buttonTitleRight.setText(isSelectAll ? R.string.cancel_select_all : R.string.select_all);

        CategoryHandler.setCategoriesSelected(CategoryManager.getInstance().getCategories(), isSelectAll);

        updateTextForSelectedSize();

        adapter.selectAll(isSelectAll);

    }

    private void queryStorageProperty() {
        // With no charger connection the storage views keep whatever they last showed.
        if (!chargerOperationService.isConnected()) {
            AppLogger.debug(TAG, "charger disconnected");
            return;
        }
        // The result arrives asynchronously through this callback; keys missing from the bundle
        // default to 0.
        ChargerOperationCallback.CallbackReadProperty cb = new ChargerOperationCallback.CallbackReadProperty() {
            @Override
            public void onChargerReadProperty(Bundle bundle) {
                long totalSize = bundle.getLong("RESULT_TOTAL_SIZE", 0);
                long freeSize = bundle.getLong("RESULT_FREE_SIZE", 0);

                updateStorageUi(totalSize, freeSize);
                AppLogger.debug(TAG, "total size:" + totalSize + "free size:" + freeSize);

            }

        };

        ChargerOperationCallback cbOperationCallback = new ChargerOperationCallback(ChargerAction.READ_PROPERTY, cb);
        // chargerRequestCode comes from the base class and tags this request.
        Charger.FileEntry entry = new Charger.FileEntry(chargerRequestCode);
        chargerOperationService.readProperty(entry, cbOperationCallback);
    }

    /**
     * Taken from the service when it connects and set to true by onScanFinished.
     */
    boolean scanFinished;

    /**
     * Ends the refresh loop, rebuilds the list in state 0 with all categories, and reveals the
     * select-all, confirm and size views. A manual run then applies the default selection, while
     * an auto run lets applyAutoBackup choose the categories. The backup starts only in auto mode
     * and only if the user has not already exited.
     */
    private void onScanFinished() {
        scanFinished = true;

        stopRefresh();

        resetToMainState();

        showTitleRight();

        confirmButton.setVisibility(View.VISIBLE);
        selectedSizeText.setVisibility(View.VISIBLE);

        if (!autoBackup) {
            // default
            CategoryHandler.selectDefaultCategories();
            CategoryHandler.resetSelection();

        } else { // auto backup

            CategoryHandler. applyAutoBackup(this);

        }
        updateTextForSelectedSize();

        adapter.notifyDataSetChanged();

        if (autoBackup && !backupCanceled) {
            startAutoBackup();
        }
    }

    @Override
    public void onScanServiceConnected() {
        super.onScanServiceConnected(); 
        // The listener is registered before isScanFinished is read, so a scan that completes after
        // this point still reaches onScanCompleted. The refresh loop started here is stopped in
        // onScanFinished.
        backgroundScanService.setScanListener(scanListener);

        startRefresh();

        scanFinished = backgroundScanService.isScanFinished();

        AppLogger.debug(TAG, "scan finished?" + scanFinished);
        if (scanFinished) {
            onScanFinished();
        }
    }

    @Override
    public void onBackupCompleted(final String summary, List<Charger.FileEntry> lastBackupDirs) {

        AppLogger.debug(TAG, "onBackupCompleted, summary:" + summary);

        long last = System.currentTimeMillis() - this.startTime; // ms
        double speed = (double) (selectedSize * 1000)
                / (double) (last * 1024 * 1024);

        CategoryHandler.resetSelection();

        adapter.notifyDataSetChanged();

        // The bar's max is 1000 (see initViews), so this fills it completely.
        mainProgress.setProgress(1000);

        if (!CacheConfig.compressEnabled) {
            progressText.setText(R.string.finish_backup_tips);
        } else {
            String tips1 = getString(R.string.backup_speed);
            String tips2 = StorageUtils.formatSpeed((double) speed);
            String tips = tips1 + tips2;
             progressText.setText(tips);
        }

        if (myApplication.isInBackground()) {
            notifier.showNotification(101 + 1, getString(R.string.app_name), summary);
        }
        super.onBackupCompleted(summary, lastBackupDirs);

        finishBackup(summary, 2);

    }

    @Override
    public void onBackupProgress(double progress) {
        AppLogger.debug(TAG, "backup progress from base");
        this.mainProgress.setProgress((int) (progress * 1000));
        String tips1 = getString(R.string.backup_progress_tips);
        String tips2 = " " + StorageUtils.formatPercent(progress);
        String tips = tips1 + tips2;
        this.progressText.setText(tips);
    }

    @Override
    public void onBackupCancel(List<Charger.FileEntry> lastBackupDirs) {
        // Dismisses the loading message that exitBackup showed before asking the service to
        // cancel.
        DialogHelper.dismissLoading();
        super.onBackupCancel(lastBackupDirs);
        AppLogger.debug(TAG, "onbackupcancel");
        // The selection reset runs off the UI thread; only the text, the end of the progress loop
        // and closing the screen go back through runOnUiThread.
        new Thread() {
            @Override
            public void run() {

                // default
                CategoryHandler.selectDefaultCategories();
                CategoryHandler.resetSelection();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressText.setText(getString(R.string.backupcancel));
                        stopProgressUpdates();
                        // cleanActivity removes the backup listener and finishes this screen
                        // before the home page is opened.
                        cleanActivity();
                      openPage(ActivityHome.class);
                   }

                });
            }
        }.start();
    }

    @Override
    public void onBackupError(String message) {
        super.onBackupError(message);
        // Type 1 selects the error form of the dialog in DialogHelper.showByType, while
        // onBackupCompleted passes 2.
        finishBackup(message, 1);

    }

    /**
     * When the service is idle, a fresh backup starts without deleting originals. When it is
     * already running, the screen is attached to that run instead: the setting layout becomes a
     * cancel button, storage figures come from the application's saved sizes (index 0 total, 1
     * free), and startBackupAfterScan is called with SUCCESS.
     */
    private void startAutoBackup() {
        AppLogger.info(TAG, "start auto backup");
        if (backupService == null) {
            backupService = myApplication.getChargerBackupService();
        }

        if (!backupService.isRunning()) {
            this.startBackup(false);

        } else {
            settingLayout.setVisibility(View.VISIBLE);
            settingLayout.setOnClickListener(cancelClick);

            long[] sizes = myApplication.getSizeForAutoBackup();

            updateStorageUi(sizes[0], sizes[1]);

            startBackupAfterScan(BackupTask.SUCCESS, false);

        }
    }

    @Override
    protected void startBackupAfterScan(int totalCount, boolean isMove) {
        super.startBackupAfterScan(totalCount, isMove);
        this.backupRunning = true;
        this.startTime = System.currentTimeMillis();
        showBackupUi();

   }

    /**
     * Each callback is passed to runOnUiThread so the adapter and views are only touched on the
     * main thread, whichever thread the scan reports from; a cancelled scan is ignored.
     */
    private final ScanTask.ScanListener scanListener = new ScanTask.ScanListener() {

        @Override
        public void onScanCompleted() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppLogger.info(TAG, "onScanCompleted");
                    onScanFinished();
                }
            });
        }

        @Override
        public void onScanCancelled() {
        }

        @Override
        public void onScanProgress(final SyncCategory category) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppLogger.info(TAG, "onScanProgress");
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    // Click listeners


    View.OnClickListener startBackupClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The connection is checked through the application's charger service; when
            // disconnected only a toast appears and the selection is left unchanged.
            if (!(((MyApplication) MyApplication.getMyContext()).getChargerService().isConnected())) {
                UiHelper.showErrorToast(activity, getString(R.string.disconnected_device_error));
                return;
            }
            settingLayout.setClickable(false);

            AppLogger.info(TAG, "start backup");

            ActivityBackupHome.this.backupCanceled = false;
            // Selection is copied into the checked state first, because hasCheckedItems,
            // prepareForBackup and startBackup all work from the checked flags.
            CategoryHandler. copySelectionToChecked(ActivityBackupHome.this.categories);
            boolean isSelected = CategoryManager.hasCheckedItems(ActivityBackupHome.this.categories);

            if (isSelected) {
                confirmBackup();
            } else {
                String warning = getString(R.string.tips_select_backup_data);
                // The tips_select_backup_data text is formatted with the backup string as its
                // argument.
                String tips = String.format(warning, ActivityBackupHome.this.getString(R.string.backup));

                UiHelper.showErrorToast(ActivityBackupHome.this, tips);

            }
            settingLayout.setClickable(true);
        }
    };
    /**
     * Installed on both the confirm button and the setting layout once a backup starts, so either
     * one leads to confirmExit.
     */
    View.OnClickListener cancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            confirmExit();

         }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        // Back is always consumed and routed through confirmExit, so a running backup cannot be
        // left without the prompt; other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppLogger.debug(TAG, "onkeydown");
            confirmExit();
            eventConsumed = true;
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
    }

    /**
     * Sums each category's selected size; an empty category list gives 0.
     */
    private long calculateSelectedSize() {
        long totalSize = 0;
        for (SyncCategory category : categories) {
            totalSize += category.getSelectedSize();
        }
 
        return totalSize;
    }

    public void updateTextForSelectedSize() {
        selectedSize = calculateSelectedSize();

        AppLogger.info(TAG, "total select size = " + selectedSize);        
        String formatValue = StorageUtils.formatGigabytes(selectedSize);
        // Shown in parentheses, for example "(1.5 GB)" if formatGigabytes produced "1.5 GB".
        this.selectedSizeText.setText("(" + formatValue + ")");
    }

    // Utility methods
    /**
     * Init all the ui items
     */

    final void initViews() {

        //  top view

        progressRing = (RoundProgressBar) findViewById(R.id.roundProgressBar);

        totalText = (TextView) findViewById(R.id.text_total);
        usedText = (TextView) findViewById(R.id.text_used);
        residueText = (TextView) findViewById(R.id.text_residue);

        // MiddleView
        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);
        progressText = (TextView) findViewById(R.id.progress_text);

        mainProgress = (ProgressBar) findViewById(R.id.progress_main);
        // A max of 1000 lets onBackupProgress map a fraction to 0–1000.
        mainProgress.setMax(1000);


        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        confirmButton = (Button) findViewById(R.id.button_ok);

        // Tapping the setting layout starts a backup at first; startBackup and startAutoBackup
        // later swap this for cancelClick.
        settingLayout.setOnClickListener(startBackupClick);

        selectedSizeText = (TextView) findViewById(R.id.text_selected);
        // Hidden until onScanFinished shows it along with the confirm button.
        selectedSizeText.setVisibility(View.INVISIBLE);

        //  bottom  detail view
        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new CategoryClickListener());

        // Creates the first adapter, in state 3, which onResume needs because it calls
        // adapter.notifyDataSetChanged without a null check.
        showCategoryState();

        if (autoBackup) {
            settingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The local strings shadow the view fields, hence this. on the setters. Percent is the used
     * share: total 64,000,000,000 and free 16,000,000,000 give used 48,000,000,000 and 75.0. The
     * free size is also stored under CLOUD_FREE_SIZE in NeptuPrefs.
     */
    private void updateStorageUi(long total, long free) {
        String totalText = StorageUtils.formatGigabytes(total);
        long usedSize = total - free;
        String usedText = StorageUtils.formatGigabytes(usedSize);
        String residueText = StorageUtils.formatGigabytes(free);

        double  residue = (double) usedSize;
        AppLogger.debug(TAG, "residue = " + residue + ",total = " + total);
        double percent = residue * 100 / ((double) total);
        AppLogger.debug(TAG, "percent = " + percent);
        progressRing.setProgress(percent);

        this.totalText.setText(totalText);
        this.totalText.setEllipsize(null);
        this.usedText.setText(usedText);
        this.usedText.setEllipsize(null);
        this.residueText.setText(residueText);
        this.residueText.setEllipsize(null);

        new NeptuPrefs(this).putLong("CLOUD_FREE_SIZE", free);
    }

    final void showCategoryState() {
        // State 3 lists all categories while the scan is in progress.
        setStateForNewAdapter(3);
    }

    final void resetToMainState() {
        showTitleRight();
        settingLayout.setVisibility(View.VISIBLE);

        // State 0 lists all categories and is the only state in which CategoryClickListener opens
        // detail pages.
        setStateForNewAdapter(0);

    }

    private void confirmBackup() {

        // prepareForBackup runs on the checked categories before the dialog, so they are ready
        // whichever way the user answers.
        CategoryHandler.prepareForBackup(CategoryManager.filterChecked(CategoryManager.getInstance().getCategories()));

        showBackupConfirmDialog();
    }

    private void showBackupConfirmDialog() {
        AppLogger.debug(TAG, "show confirm  backup");
        String title = String.format(
                getString(R.string.backup_confirm),
                getString(R.string.backup));
        String positiveText = getString(R.string.yes);
        String negativeText = getString(R.string.no);

        DialogHelper.ConfirmListener listenner = new DialogHelper.ConfirmListener() {

            @Override
            public void onConfirm() {
                AppLogger.debug(TAG, "hide backup confirm");
                scheduleBackupCheck();
                 }
        };
        // No listener is passed for the negative button, so answering No starts nothing.
        DialogHelper.showErrorTwoButtons(activity, title, positiveText, listenner,
                negativeText, null);
    }

    /**
     * Chooses between asking about deleting originals and starting the backup directly, based on
     * the per-user setting.
     */
    private void scheduleBackupCheck() {
        // The backup check runs 300 ms after confirmation, on handler. handler was created with
        // the activity and is bound to that thread's looper.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                    if (isDeleteAfterBackupEnabled()) {
                        askDeleteOriginal();
                    } else {
                        startBackup(false);
                    }

                 }
        }, 300);
    }

    private boolean isDeleteAfterBackupEnabled() {
        String userId = UserServerHandler.getInstance().getClientId();
        // Reads a preferences file named after the client id plus "_delete_after_backup" in mode
        // 0; a missing key means the feature is off.
        SharedPreferences mPrefs = getSharedPreferences(userId + "_delete_after_backup", 0);
        return mPrefs.getBoolean("delete_after_backup_enable", false);
    }

    /**
     * Both answers start the backup; they differ only in whether originals are deleted afterwards.
     */
    private void askDeleteOriginal() {
        String message = getString(R.string.delete_original_file_warning);
        DialogHelper.showErrorTwoButtons(activity, message, getString(R.string.yes),
                new DialogHelper.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        startBackup(true);
                    }
                }, getString(R.string.no), new DialogHelper.ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        startBackup(false);
                    }
                });
    }

    private void confirmExit() {
        // While a backup runs, leaving needs confirmation and cancels it; otherwise exitBackup
        // just closes the screen.
        if (this.backupRunning) {

            String title = getString(R.string.confirm_exit_backup);

            DialogHelper.ConfirmListener listener = new DialogHelper.ConfirmListener() {

                @Override
                public void onConfirm() {
                    AppLogger.debug(TAG, "cancel backup");
                    exitBackup();
                }
            };
            String positiveText = getString(R.string.yes);
            String negativeText = getString(R.string.no);

            DialogHelper.showErrorTwoButtons(this, title, positiveText,
                    listener, negativeText, null);
        } else {
           exitBackup();
        }
    }

    private void exitBackup() {
        AppLogger.debug(TAG, "exit backup");
        // Set before anything else so that a completion, error or scan result arriving during the
        // exit skips its dialog and does not start an auto backup.
        this.backupCanceled = true;
        new Thread() {
            @Override
            public void run() {

                // backup over , or never start ..
                CategoryHandler.selectDefaultCategories();
                CategoryHandler.resetSelection();
                // When no backup is running, the worker waits 100 ms before posting to the UI
                // thread; a running backup is handled without waiting.
                if (!backupService.isRunning()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isRunning is checked again on the UI thread: a running backup shows a
                        // loading message and is cancelled, and onBackupCancel later dismisses it
                        // and closes the screen, while an idle service just finishes the activity.
                        if (backupService.isRunning()) {
                            DialogHelper.showLoadingMessage(activity,
                                    getString(R.string.cancel_tips));

                            backupService.cancel();
                        } else {
                            finish();
                        }
                     }
                });
            }
        }.start();
    }

    /**
     * Starts the backup process
     */

    private void startBackup(boolean deleteAfter) {
        AppLogger.info(TAG, "开始备份");
        // start backup
        myApplication.getBackgroundMD5Service().rearrangeMD5ForPriority();

        // Stores the currently checked categories in the manager, and setStateForNewAdapter(1)
        // reads that list back.
        CategoryManager.getInstance().setCheckedCategories(CategoryManager.filterChecked(categories));
         int size = CategoryManager.getInstance().getCheckedCategories().size();

        for (int i = 0; i < size; i++) {
            SyncCategory cate = CategoryManager.getInstance().getCheckedCategories().get(i);
            // Only the first checked category is marked Running and the rest Waiting; three
            // checked categories become Running, Waiting, Waiting.
            cate.setBackupStatus(0 == i ? RunStatus.Running : RunStatus.Waiting);
         }
        // State 1 shows only the checked categories.
        setStateForNewAdapter(1);
        this.confirmButton.setText(R.string.cancel_backup);
        this.confirmButton.setOnClickListener(cancelClick);

        settingLayout.setOnClickListener(cancelClick);

        // Starts the bar at 0 for this run.
        this.mainProgress.setProgress(0);

        // Auto backups pass SUCCESS and manual ones pass NONE.
        startBackupAfterScan(autoBackup ? BackupTask.SUCCESS : BackupTask.NONE, deleteAfter);

    }

    /**
     * The listener is removed before finish so later backup callbacks no longer reach this screen.
     */
    private void cleanActivity() {
        AppLogger.debug(TAG, "cleanActivityFromBackupService");
        removeBackupListener();
        finish();
    }

    /**
     * Sets the current adapter to mode 1, starts the one-second list refresh, shows the progress
     * area and hides select-all.
     */
    private void showBackupUi() {
        AppLogger.debug(TAG, "updateBackupStatusUI");
        startProgressUpdates();
        adapter.setMode(1);
        progressLayout.setVisibility(View.VISIBLE);

        hideTitleRight();
        this.confirmButton.setText(R.string.cancel_backup);
    }

    /**
     * The runnable reposts itself through the countUpdater field every 1000 ms, the first run
     * coming one second after the start. Each call stores a new runnable, and stopProgressUpdates
     * removes the one currently stored.
     */
    private void startProgressUpdates() {
        countUpdater = new Runnable() {
            @Override
            public void run() {
                ActivityBackupHome.this.adapter.notifyDataSetChanged();
                handler.postDelayed(countUpdater, 1000);
            }
        };
        handler.postDelayed(countUpdater, 1000);
    }

    private Runnable countUpdater;


    private void stopProgressUpdates() {
        AppLogger.debug(TAG, "stopUpdateBackupCount");
        handler.removeCallbacks(countUpdater);
    }

    /**
     * Clears the running flag and stops the progress loop. If the user did not exit, a dialog of
     * the given type (1 for error, 2 for completion) is shown, and confirming it resets the
     * selection on a worker thread, closes this screen and opens home. If the user did exit, no
     * dialog is shown and the flag is cleared for the next run.
     */
    private void finishBackup(final String message, int dialog_type) {
        AppLogger.info(TAG, "finishBackup " + message);
        this.backupRunning = false;
        stopProgressUpdates();
        if (!this.backupCanceled) {
            AppLogger.info(TAG, "backup not canceled");
            DialogHelper.showByType(dialog_type, this, message, new DialogHelper.ConfirmListener() {

                @Override
                public void onConfirm() {
                    new Thread() {
                        @Override
                        public void run() {
                            // back from home screen
                            CategoryHandler.selectDefaultCategories();
                            CategoryHandler.resetSelection();

                        }
                    }.start();
                      cleanActivity();
                    openPage(ActivityHome.class);
                 }
            });
        } else {
            AppLogger.info(TAG, "backup canceled");
            this.backupCanceled = false;
        }

    }

    // Start the category refresh process

    Runnable refreshTask;

    /**
     * The runnable reposts itself through the refreshTask field, so that field must keep holding
     * it for stopRefresh to remove it.
     */
    private void startRefresh() {
        refreshTask = new Runnable() {
            @Override
            public void run() {
                ActivityBackupHome.this.adapter.notifyDataSetChanged();
                handler.postDelayed(refreshTask, 1000);
            }
        };
        // The first refresh runs at once and then repeats every second until stopRefresh, which
        // onScanFinished and onDestroy call.
        handler.post(refreshTask);
    }

    private void stopRefresh() {
        handler.removeCallbacks(refreshTask);
     }

    /**
     * States 0 and 3 show the manager's full list; any other state builds a new list of the
     * manager's checked categories that still report isChecked. Each call replaces the adapter
     * field, so later calls through adapter reach the new one.
     */
    public void setStateForNewAdapter(int state) {
        List<SyncCategory> newCategories;
        if (state == 0 ||state == 3) {
            newCategories = CategoryManager.getInstance().getCategories();
        } else {
            List<SyncCategory> selectedCategories= CategoryManager.getInstance().getCheckedCategories();
            newCategories =new ArrayList<SyncCategory>();
            for(SyncCategory category:selectedCategories){
                if(category.isChecked()){
                    newCategories.add(category);
                }
            }
        }
        adapter = new CategoryAdapter3(this, newCategories);
        adapter.setMode(state);
        listView.setAdapter(adapter);
    }

    /**
     * Only acts in mode 0 and maps list positions 0–7 to detail pages, setting static fields on
     * the target screen before opening it. Position 5 casts the category at that index to
     * VideoCategory, so the manager's list must keep videos there. Positions above 7 do nothing.
     */
    class CategoryClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (adapter.getMode() != 0) {
                return;
            }
            SyncCategory category = ActivityBackupHome.this.adapter
                    .getCategory(position);

            switch (position) {
            case 0:
                ActivityBackupContact.all_check = category.isSelected();
                ActivityBackupContact.type = 0;
                Intent intent1 = new Intent();
                intent1.setClass(ActivityBackupHome.this,
                        ActivityBackupContact.class);
                openPage(ActivityBackupContact.class);
                break;
            case 1:
                ActivityBackupSMS.all_check = category.isSelected();
                ActivityBackupSMS.enter_status = 0;
                ActivityBackupSMS.type = 0;
                Intent intent2 = new Intent();
                intent2.setClass(ActivityBackupHome.this, ActivityBackupSMS.class);
                openPage(ActivityBackupSMS.class);
                break;
            case 2:
                ActivityVaultCallRecord.all_check = category.isSelected();
                ActivityVaultCallRecord.enter_status = 0;
                ActivityVaultCallRecord.type = 0;
                openPage(ActivityVaultCallRecord.class);
                break;
            case 3:
                openPage(ActivityBackupPhoto.class);
                break;
            case 4:
                ActivityBackupAudioMenu.type = 0;
                openPage(ActivityBackupAudioMenu.class);
                break;
            case 5:
                ActivityImageGrid.type = 0;
                ActivityImageGrid.TITLE = getString(R.string.video);
                ActivityImageGrid.listThumb = ((VideoCategory) categories.get(position)).getVideos();
                ActivityImageGrid.listIndex = -1;
                openPage(ActivityImageGrid.class);
                break;
            case 6:
                ActivityBackupDoc.type = 0;
                ActivityBackupDoc.all_check = category.isSelected();
                ActivityImageGrid.TITLE = getString(R.string.document);
                openPage(ActivityBackupDoc.class);
                break;
            case 7:
                ActivityBackupFileList.all_check = category.isSelected();
                openPage(ActivityBackupFileList.class);
                break;

            default:
                break;
            }
        }

    }
}
