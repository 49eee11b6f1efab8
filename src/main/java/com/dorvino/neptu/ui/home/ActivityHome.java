/*
 * Drives the home screen, which pages through menu fragments, and on each resume walks a connected
 * charger through a startup chain. onResume resets the per-resume flags and reads the charger
 * property. A matching device has its properties saved and its binding to the signed-in user
 * checked or prompted, and then a firmware check runs. After that check ends, fails or is skipped
 * offline, the file list is read, pending PIM files may be downloaded and an auto backup may be
 * offered with a countdown. The backup starts only once pimDownloaded, needStartBackup,
 * scanFinished and storageInfoReady all hold, and these flags are shared across the callbacks.
 */
package com.dorvino.neptu.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.FileLabelEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFileLabel;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFileList;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadProperty;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.UpgradeHandler;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.backup.UserServerHandler.DeviceBindState;
import com.dorvino.neptu.backup2.BackupTask;
import com.dorvino.neptu.backup2.ScanTask.ScanListener;
import com.dorvino.neptu.model.BindDeviceInfoListener;
import com.dorvino.neptu.model.FirmwareUpgradeListener;
import com.dorvino.neptu.model.RemoteDebugListener;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.model.response.BindDeviceInfoResponse;
import com.dorvino.neptu.model.response.DeviceBindResponse;
import com.dorvino.neptu.model.response.FirmwareUpgradeResultResponse;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.model.user.BindDevideInfoModel;
import com.dorvino.neptu.model.user.DeviceBindListener;
import com.dorvino.neptu.model.user.UserDeviceInfo;
import com.dorvino.neptu.service.ChargerOperationService.CHARGER_STATE;
import com.dorvino.neptu.service.pimUpdateService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityLoginThird;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;
import com.dorvino.neptu.ui.setting.ActivitySetting;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.NeptuPrefs;
import common.util.NotificationHelper;
import common.util.SizedDialog;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the result listeners of the bind, captcha, firmware, remote debug and PIM download
 * services. It registers itself with UserServerHandler and UpgradeHandler just before issuing each
 * matching request.
 */
public class ActivityHome extends ActivityBase
        implements UpgradeHandler.FirmwareResultListener, BindDeviceInfoListener,
        FirmwareUpgradeListener, RemoteDebugListener, SendCaptchaListener,
        DeviceBindListener, pimUpdateService.pimDownloadListener {
    private static final String TAG = "ActivityHome";

    private GuideViewPager viewPager;
    private ArrayList<BaseHomeFragment> fragments = new ArrayList<>();
    private ImageView[] pageIndicators;
    private MyApplication app;
    /**
     * The stored hardware version minus one, so stored values 1 to 5 give modes 0 to 4. It picks
     * the page count, the pager background and the APP_MODE argument passed to each fragment.
     */
    private int appMode;
    private View disconnectionView;
    private NotificationHelper notifier;
    /**
     * Set by checkDeviceBinding from the saved property and sent by bindDevice, so the bind
     * request uses the CPU id that was read when the prompt was raised.
     */
    private String deviceCpuId = null;
    private HomePagerAdapter pagerAdapter;
    /**
     * Set by saveStorageInfo and cleared on every resume. startBackupIfReady needs it together
     * with scanFinished.
     */
    private boolean storageInfoReady = false;
    /**
     * Created lazily by showBackupDialog and reused for every later progress message until
     * onDestroy drops it.
     */
    private SweetAlertDialog backupAlert = null;
    /**
     * Copied from the scan service when it connects, and set by scanListener when a scan
     * completes.
     */
    private boolean scanFinished = false;
    private CountDownTimer countDownTimer = null;
    private SizedDialog backupProgressDialog = null;
    /**
     * Property bundle of the last device that passed isNeptuDevice. Later steps read it from
     * callbacks that carry no bundle of their own, such as the bind success and the delayed backup
     * start.
     */
    private Bundle deviceProperties = null;
    /**
     * Set when the backup detail page is opened. startBackupAfterScan then skips exactly one start
     * and clears it.
     */
    private boolean returningFromBackupHome = false;

    private boolean captchaRequired = true;

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse body) {
        // Clearing binding here means a later onFailed goes through the full error handling
        // instead of returning early.
        captchaRequired = false;
        binding = false;
        AppLogger.debug(TAG, "onSendCaptchaSuccess--upconnect");
    }

    /**
     * Keeps the page dots in step with swipes. Only page selection matters, and scroll events are
     * ignored.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            selectPageIndicator(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.info(TAG, "activity home onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        app = (MyApplication) MyApplication.getMyContext();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // A launch whose extras carry "first" set to true opens on the first page.
            boolean b = bundle.getBoolean("first");
            if (b) app.setDefaultPage(0);
        }
        // Example: a stored value of 3 gives appMode 2 and default page 0. A missing value falls
        // back to 1 and gives mode 0, which keeps whatever default page the application already
        // holds.
        appMode = new NeptuPrefs(this).getInt(
                "SETTING_HARDVERSION_MAX", 1) - 1;
        if (appMode == 1) {
            app.setDefaultPage(0);
        } else if (appMode == 2) {
            app.setDefaultPage(0);
        } else if (appMode == 3) {
            app.setDefaultPage(0);
        } else if (appMode == 4) {
            app.setDefaultPage(0);
        }
        AppLogger.debug(TAG, "app mode:" + appMode);
        // initViews reads appMode for the page count and background, so appMode must be set before
        // this call.
        initViews();
        AppLogger.debug(TAG, "onCreate end");
    }

    private void initViews() {
        disconnectionView = findViewById(R.id.disconnectionTextView);
        ImageButton settingButton = (ImageButton) findViewById(R.id.button_setting);
        settingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogger.info(TAG, getFilesDir().getAbsolutePath());
                // With a charger connected and the application asking for password verification,
                // settings open only through the static callback handed to
                // ActivityVerifySuperPassword. In every other case they open at once.
                if (((MyApplication) MyApplication.getMyContext()).getChargerService().isConnected()) {
                    if (((MyApplication) MyApplication.getMyContext()).isNeedVerifyPassword()) {
                        ActivityVerifySuperPassword.iHandler = new DoneCallback() {
                            @Override
                            public void onDone() {
                                openPage(ActivitySetting.class);
                            }
                        };
                        Intent intent = new Intent(ActivityHome.this, ActivityVerifySuperPassword.class);
                        startActivity(intent);
                    } else {
                        openPage(ActivitySetting.class);
                    }
                } else {
                    openPage(ActivitySetting.class);
                }
            }
        });

        ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
        // Removing the old dots first lets onNewIntent rebuild the indicators without keeping
        // those of the previous mode.
        group.removeAllViews();
        int amount = 4;
        // Mode 0 shows four pages and modes 1 to 4 show five. Any other mode value keeps four.
        if (appMode == 1 || appMode == 2 || appMode == 3 || appMode == 4) amount = 5;
        pageIndicators = new ImageView[amount];
        for (int i = 0; i < pageIndicators.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView
                    .setLayoutParams(new ViewGroup.LayoutParams(
                            CommonUtils.dpToPx(this, 20), CommonUtils
                            .dpToPx(this, 20)));
            // Dot 0 starts lit, and the selectPageIndicator call at the end moves the highlight to
            // the default page.
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.page_on);
            } else {
                imageView.setBackgroundResource(R.drawable.page_off);
            }
            pageIndicators[i] = imageView;

            // Each dot is 20 dp square with 3 dp margins on the left, right and bottom.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.leftMargin = CommonUtils.dpToPx(this, 3);
            ll.rightMargin = CommonUtils.dpToPx(this, 3);
            ll.bottomMargin = CommonUtils.dpToPx(this, 3);
            group.addView(imageView, ll);
        }
        CategoryManager.getInstance().setCategories(CategoryManager.getInstance().getCategories());
        viewPager = (GuideViewPager) findViewById(R.id.viewpager_launcher);

        // Modes 1 and 4 have their own backgrounds. Mode 0 and every other mode use the common
        // one.
        if (appMode == 0)
            viewPager.setBackGround(BitmapFactory.decodeResource(getResources(), R.mipmap.background));
        else if (appMode == 1)
            viewPager.setBackGround(BitmapFactory.decodeResource(getResources(), R.mipmap.stemedu_background));
        else if (appMode == 4)
            viewPager.setBackGround(BitmapFactory.decodeResource(getResources(), R.mipmap.chiming_background));
        else
            viewPager.setBackGround(BitmapFactory.decodeResource(getResources(), R.mipmap.background));
        // One fragment is added per indicator, so the page count always equals
        // pageIndicators.length and a page position can index the dot array directly. The clear
        // matters when onNewIntent rebuilds.
        fragments.clear();
        for (int i = 0; i < pageIndicators.length; i++) {
            HomeMenuFragment menuFragment = new HomeMenuFragment();
            Bundle bundle = new Bundle();
            // INDEX_NAME carries the page position and APP_MODE the current mode, so each fragment
            // knows which page of which mode it is.
            bundle.putInt("INDEX_NAME", i);
            bundle.putInt("APP_MODE", appMode);
            menuFragment.setArguments(bundle);
            fragments.add(menuFragment);
        }
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(),
                fragments);
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        // Example: after onNewIntent switches to mode 0 the default page is 2, so the pager opens
        // on the third page and the matching dot is lit.
        viewPager.setCurrentItem(app.getDefaultPage());
        selectPageIndicator(app.getDefaultPage());
        // Attached after the initial page is set, so the first dot update comes from the direct
        // selectPageIndicator call above.
        viewPager.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        AppLogger.debug(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Unlike onCreate, this keeps the raw stored value and compares it with appMode through
        // isModeMatching before changing anything.
        int hardVersion = new NeptuPrefs(this).getInt(
                "SETTING_HARDVERSION_MAX", 1);
        AppLogger.debug(TAG, "hardware = " + hardVersion + ",app_mode = " + appMode);
        // Example: stored 3 with appMode 2 matches, so nothing is rebuilt. Stored 2 while appMode
        // is 2 gives appMode 1 and a rebuilt five-page layout.
        if (isModeMatching(hardVersion)) return;
        appMode = hardVersion - 1;
        // Mode 0 reopens on page 2 and modes 1 to 4 on page 0. A mode above 4 leaves the default
        // page as it was.
        if (appMode == 0) {
            app.setDefaultPage(2);
        } else if (appMode == 1) {
            app.setDefaultPage(0);
        } else if (appMode == 2) {
            app.setDefaultPage(0);
        } else if (appMode == 3) {
            app.setDefaultPage(0);
        } else if (appMode == 4) {
            app.setDefaultPage(0);
        }
        initViews();
    }

    private boolean isModeMatching(int hardVersion) {
        // True exactly when hardVersion equals appMode plus one within 1 to 5. A stored value
        // outside that range never matches, so each such intent rebuilds the views.
        return (hardVersion == 1 && appMode == 0) || (hardVersion == 2 && appMode == 1) || (
                hardVersion == 3 && appMode == 2) || (hardVersion == 4 && appMode == 3) || (hardVersion == 5 && appMode == 4);
    }

    @Override
    protected void onResume() {
        AppLogger.info(TAG, "onResume");
        super.onResume();
        // Order matters. The flags must be reset before readProperty starts the property read
        // that eventually consumes them.
        resetResumeState();
        // readProperty reads the charger property. It does nothing when the
        // charger is not connected.
        readProperty();
        // Stays null until the base class has bound the scan service, and then the scan is not
        // re-enabled here.
        if (backgroundScanService != null) {
            backgroundScanService.enableScan();
        }
        // Runs after the property read, so a missing charger also closes any backup alert through
        // onBackupCancel.
        showDisconnection();
    }

    @Override
    protected void onDestroy() {
        // Dismisses both dialogs and cancels the countdown so none outlives the activity, and
        // detaches scanListener from the scan service.
        super.onDestroy();
        if (backupProgressDialog != null) {
            backupProgressDialog.dismiss();
            backupProgressDialog = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (backupAlert != null) {
            backupAlert.dismiss();
            backupAlert = null;
        }
        if (backgroundScanService != null) {
            backgroundScanService.removeScanListener(scanListener);
        }
    }

    @Override
    protected void showDisconnection() {
        boolean isConnected = chargerOperationService.isConnected();
        AppLogger.debug(TAG, "connect state:" + isConnected);
        String hintString = null;
        CHARGER_STATE usbNonActiveState = chargerOperationService
                .getUsbNonActiveState();
        // Only CHARGE_ONLY sets a message and a green background. For DISCONNECTED and TIMEOUT the
        // view keeps its existing text and is only logged.
        if (usbNonActiveState == CHARGER_STATE.DISCONNECTED) {
            AppLogger.debug(TAG, "detached state");
        } else if (usbNonActiveState == CHARGER_STATE.TIMEOUT) {
            AppLogger.debug(TAG, "timeout");
        } else if (usbNonActiveState == CHARGER_STATE.CHARGE_ONLY) {
            hintString = getString(R.string.charge_only_prompt);
            disconnectionView.setBackgroundResource(R.color.green);
        }
        if (hintString != null) {
            TextView textView = (TextView) disconnectionView;
            textView.setText(hintString);
        }
        // The banner is hidden while connected. When disconnected, onBackupCancel(null) also
        // closes the backup alert if one exists.
        disconnectionView.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        if (!isConnected) onBackupCancel(null);
    }

    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a first press at time t shows the exit hint. A second press before t + 2000
            // ms finishes the activity and exits the process, while a later one shows the hint
            // again and restarts the window. Returning true keeps the default back handling from
            // running.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                UiHelper.showWarningToast(this, getString(R.string.tips_exit));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void selectPageIndicator(int position) {
        // Lights the dot at position and dims all the others. A position outside the array leaves
        // every dot off.
        for (int i = 0; i < pageIndicators.length; i++) {
            pageIndicators[i]
                    .setBackgroundResource((i == position) ? R.drawable.page_on : R.drawable.page_off);
        }
    }


    @Override
    public void openPage(final Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // Every page opened through openPage carries NOKEYBACK set to true.
        intent.putExtra("NOKEYBACK", true);
        startActivity(intent);
    }

    /**
     * When the charger is connected and unbound, the state is moved to WAIT before prompting. This
     * keeps a second call from prompting again while the first bind is pending. A bound device,
     * or any device while nobody is signed in, goes straight to the firmware check.
     */
    private void checkDeviceBinding() {
        if (chargerOperationService.isConnected()) {
            if (UserServerHandler.getInstance().getDeviceBindState() == DeviceBindState.UNBIND) {
                AppLogger.info(TAG, "need binding device");
                UserServerHandler.getInstance().setDeviceBindState(DeviceBindState.WAIT, false);
                // Reads the CPU id back from the saved property preferences, which
                // handleDeviceProperties wrote before this point.
                deviceCpuId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
                AppLogger.info(TAG, "RESULT_USER_PASSWORD_IS_SET " + String.valueOf(getIntDevicePropertyPreference("RESULT_USER_PASSWORD_IS_SET")));
                // A stored RESULT_USER_PASSWORD_IS_SET other than 100 makes the dialog open
                // ActivityCreateSuperPassword. Exactly 100 makes it open
                // ActivityVerifySuperPassword.
                showBindDeviceDialog(getIntDevicePropertyPreference("RESULT_USER_PASSWORD_IS_SET") != 100);
            } else if (UserServerHandler.getInstance().getDeviceBindState() != DeviceBindState.WAIT) {
                // While the state is WAIT a bind is still pending, so the firmware check is left
                // to onDeviceBindSuccess.
                checkFirmwareUpgrade(deviceProperties);
            }
        } else {
            AppLogger.debug(TAG, "charger disconnect");
        }
    }

    private void checkDeviceIsBind(String cpuId) {
        AppLogger.info(TAG, "checkDeviceIsBind " + cpuId);
        // Starts as UNBIND and becomes BIND on the first device whose non-empty uuid equals cpuId
        // ignoring case, for example "ab12" against "AB12".
        DeviceBindState state = DeviceBindState.UNBIND;
        ArrayList<UserDeviceInfo> deviceInfos = UserServerHandler.getInstance().getUser().getResult().getDevices();
        if (deviceInfos != null) {
            for (UserDeviceInfo v : deviceInfos) {
                if (v.getUuid().length() > 0 && cpuId.toUpperCase().equals(v.getUuid().toUpperCase())) {
                    state = DeviceBindState.BIND;
                    break;
                }
            }
            // The state is written only when the user has a device list. With a null list the
            // previous state stays, and the local UNBIND is only logged.
            UserServerHandler.getInstance().setDeviceBindState(state, true);
        }
        AppLogger.debug(TAG, "checkDeviceIsBind:state = " + state);
    }


    private boolean binding = false;
    private boolean bindRequested = false;

    private void showBindDeviceDialog(final boolean show) {
        AppLogger.info(TAG, "showBindDeviceDialog");
        DialogHelper.showWarningTwoButtons(activity, getString(R.string.confirm_bind_charger),
                getString(R.string.yes), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Class tcls;
                        // bindHandler is put into the chosen page's static iHandler before the
                        // page opens, so that page's onDone leads to bindDevice.
                        if (show) {
                            tcls = ActivityCreateSuperPassword.class;
                            ActivityCreateSuperPassword.iHandler = bindHandler;
                        } else {
                            tcls = ActivityVerifySuperPassword.class;
                            ActivityVerifySuperPassword.iHandler = bindHandler;
                        }
                        openPage(tcls);
                    }
                }, getString(R.string.no),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Declining the bind closes the charger connection.
                        chargerOperationService.closeCharger(null);
                    }
                });
    }

    final DoneCallback bindHandler = new DoneCallback() {
        @Override
        public void onDone() {
            AppLogger.info(TAG, "showBindDeviceDialog doHandler");
            bindDevice();
        }
    };

    private void bindDevice() {
        // Without a network the bind cannot be sent, so the charger is closed and an error toast
        // is shown instead.
        if (CommonUtils.isNetworkConnected(this)) {
            bindRequested = true;
            // The listener is registered before the request so that the reply reaches
            // onDeviceBindSuccess or onFailed.
            UserServerHandler.getInstance().setDeviceBindListener(ActivityHome.this);
            UserServerHandler.getInstance().bindDevice(deviceCpuId);
        } else {
            chargerOperationService.closeCharger(null);
            UiHelper.showErrorToast(ActivityHome.this, getString(R.string.disconnected_network_error));
        }
    }


    @Override
    public void onDeviceBindSuccess(DeviceBindResponse response) {
        // Marks the device bound, records its uuid from the server response, then resumes the
        // chain at the firmware check with the saved properties.
        UserServerHandler.getInstance().setDeviceBindState(DeviceBindState.BIND, true);
        UserServerHandler.getInstance().setDevice(response.getResult().getUuid());
        UiHelper.showInfoToast(ActivityHome.this, getString(R.string.bind_successfully_tips));
        checkFirmwareUpgrade(deviceProperties);
    }

    private void saveStorageInfo(Bundle bundle) {
        AppLogger.debug(TAG, "readChargerStorageInfo");
        // Missing sizes read as 0. The pair {total, free} is stored for auto backup, and the ready
        // flag lets startBackupIfReady proceed.
        long total = bundle.getLong("RESULT_TOTAL_SIZE", 0);
        long free = bundle.getLong("RESULT_FREE_SIZE", 0);
        long[] size = {total, free};
        app.setSizeForAutoBackup(size);
        storageInfoReady = true;
        AppLogger.debug(TAG, "total size:" + total + "free size:" + free);
    }

    private void handleDeviceProperties(Bundle bundle) {
        // Properties are saved before the bind check because checkDeviceBinding and
        // showBindInfoDialog read the CPU id back from the saved preferences.
        saveDevicePropertyPreference(bundle);
        saveStorageInfo(bundle);
        String cpuId = bundle.getString("RESULT_CPU_ID_3in1");
        checkDeviceIsBind(cpuId);
        // A device not bound to this user is first looked up on the server, which may report it as
        // bound to another account. Otherwise the binding path continues directly.
        if (UserServerHandler.getInstance().getDeviceBindState() == DeviceBindState.UNBIND) {
            queryBindInfo(cpuId);
        } else {
            checkDeviceBinding();
        }
    }

    private void queryBindInfo(final String cpuId) {
        // The listener is set before the request so the reply reaches onBindDeviceInfoSuccess.
        UserServerHandler.getInstance().setBindDeviceInfoListener(ActivityHome.this);
        UserServerHandler.getInstance().getBindDeviceInfo(cpuId);
    }

    @Override
    public void onBindDeviceInfoSuccess(BindDeviceInfoResponse response) {
        // A null response ends the chain here with no prompt. A reported binding shows the info
        // dialog, which closes the charger, and otherwise the user is asked to bind.
        if (response != null) {
            if (response.getResult().isBind()) {
                showBindInfoDialog(response.getResult());
            } else {
                checkDeviceBinding();
            }
        }
    }

    private void showBindInfoDialog(BindDevideInfoModel binddeviceinfo) {
        AppLogger.info(TAG, "showDialogBindDeviceInfo");
        String username = binddeviceinfo.getUsername();
        // Keeps at most the last 8 characters. For example, "abcdefghij" becomes "cdefghij", while
        // a shorter name stays whole.
        username = username.substring(Math.max(0, username.length() - 8), username.length());
        String neptuID = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1").toUpperCase();
        // Takes the last 24 characters of the uppercased id in four groups of 6 joined by dashes.
        // For example, an id ending in "0123456789ABCDEF01234567" gives
        // "012345-6789AB-CDEF01-234567". The id must be at least 24 characters long.
        neptuID = neptuID.substring(neptuID.length() - 24, neptuID.length() - 18) + "-" +
                neptuID.substring(neptuID.length() - 18, neptuID.length() - 12) + "-" +
                neptuID.substring(neptuID.length() - 12, neptuID.length() - 6) + "-" +
                neptuID.substring(neptuID.length() - 6, neptuID.length());
        // The message joins the formatted bind text, a blank line, the id label and the grouped
        // id.
        String message = String.format(getString(R.string.bind_device_info), username) + "\n\n" + getString(R.string.neptu_id) + neptuID;
        DialogHelper.showError(activity, message, getString(R.string.got_it), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                chargerOperationService.closeCharger(null);
            }
        });
    }


    private void checkFileLabelVersion(Bundle bundle) {
        // Labels are read when the charger reports version 0 or one newer than the stored version,
        // and the reported version is saved first. Example: stored 3 and reported 5 saves 5 and
        // reads labels. Reported 2 or 3 does nothing, and reported 0 saves 0 and reads labels.
        int currentVersion = FileLabelHandler.getInstance().getLabelVersion();
        if (bundle.getInt("RESULT_USER_FILE_LABEL_VER") == 0
                || bundle.getInt("RESULT_USER_FILE_LABEL_VER") > currentVersion) {
            FileLabelHandler.getInstance().saveLabelVersion(
                    bundle.getInt("RESULT_USER_FILE_LABEL_VER"));
            readFileLabels();
        }
    }

    /**
     * Saves deviceProperties to preferences and goes straight to the firmware check, without the
     * bind steps.
     */
    private void saveDevicePropertiesAndCheckFirmware() {
        saveDevicePropertyPreference(deviceProperties);
        checkFirmwareUpgrade(deviceProperties);
    }

    private void dispatchStartupStep(int step) {
        // Step 2 stores storage info and then consults the scan service. Step 3 runs the bind
        // chain. Step 1 and any other value do nothing. Both active steps read deviceProperties,
        // so it must already be set.
        switch (step) {
            case 1:
                break;
            case 2:
                saveStorageInfo(deviceProperties);
                onScanServiceConnected();
                break;
            case 3:
                handleDeviceProperties(deviceProperties);
                break;
        }
    }

    /**
     * Builds version strings from the property bundle, with missing ints read as 0. For example,
     * hard max 2 and min 1 give "2.1", and soft 1, 4, 0 give "1.4.0". Without a network connection
     * the check is skipped and the chain goes straight to startAutoBackupIfNeeded.
     */
    private void checkFirmwareUpgrade(Bundle bundle) {
        String productName = bundle.getString("RESULT_DEVICE_NAME", "");
        String hardMax = String.valueOf(bundle.getInt("RESULT_HARD_VER_MAX", 0));
        String hardMin = String.valueOf(bundle.getInt("RESULT_HARD_VER_MIN", 0));
        String neptuId = bundle.getString("RESULT_CPU_ID_3in1", "");
        String softMax = String.valueOf(bundle.getInt("RESULT_MAX_VERSION", 0));
        String softMid = String.valueOf(bundle.getInt("RESULT_TARGET_VERSION", 0));
        String softMin = String.valueOf(bundle.getInt("RESULT_MIN_VERSION", 0));
        int versionCode = bundle.getInt("RESULT_VERSION_CODE", 0);
        // The device's version code is stored as current_version_code before the check, next to
        // the new_version_code written by promptFirmwareUpgrade.
        new NeptuPrefs(this).putInt("current_version_code", versionCode);
        String hardVer = hardMax + "." + hardMin;
        String softVer = softMax + "." + softMid + "." + softMin;
        if (CommonUtils.isNetworkConnected(this)) {
            // Registers for the result before requesting, so onFirmwareUpgradeResult or
            // onFirmwareFailed receives it.
            UpgradeHandler.getInstance().setFirmwareListener(this);
            UpgradeHandler.getInstance().checkFirmwareUpgrade(productName, hardVer, neptuId, softVer, versionCode);
        } else {
            startAutoBackupIfNeeded();
        }
    }

    private void promptFirmwareUpgrade(final FirmwareUpgradeResultResponse response) {
        AppLogger.debug(TAG, "firmwareUpgrade:version = " + response.getCode());
        // Stores the offered code as new_version_code. Offline, no dialog is shown and this path
        // does not continue to startAutoBackupIfNeeded.
        new NeptuPrefs(this).putInt("new_version_code", response.getCode());
        if (CommonUtils.isNetworkConnected(this)) {
            DialogHelper.showWarningButton(activity, response.getChangeLog(),
                    getString(R.string.confirm), new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming shows a loading message, registers for the download
                            // result and starts the download with the response URL and MD5.
                            // onUpdateFirmwareResult later dismisses that loading message.
                            DialogHelper.showLoadingMessage(activity, activity.getString(R.string.firmware_updating));
                            UpgradeHandler.getInstance().setFirmwareResultListener(ActivityHome.this);
                            UpgradeHandler.getInstance().startDownload(response.getUrl(),
                                    response.getMd5(), 0, true);
                        }
                    });
        }
    }


    @Override
    public void onFirmwareUpgradeResult(boolean needUpgrade,
                                        FirmwareUpgradeResultResponse response) {
        // Both "no upgrade" and onFirmwareFailed continue into startAutoBackupIfNeeded, so a failed
        // check does not stall the chain.
        AppLogger.info(TAG, "onUpgradeResult");
        if (needUpgrade) {
            promptFirmwareUpgrade(response);
        } else {
            AppLogger.info(TAG, "no need upgrade");
            startAutoBackupIfNeeded();
        }
    }

    @Override
    public void onFirmwareFailed(int errCode, String msg) {
        startAutoBackupIfNeeded();
    }

    @Override
    public void onUpdateFirmwareResult(boolean mBindLastDeviceSync, String info) {
        // The result dialog is posted to the UI thread and shows the success text when the flag is
        // true, otherwise the given info. Its confirm button does nothing more.
        DialogHelper.dismissLoading();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showConfirmButton(activity,
                        mBindLastDeviceSync ? getString(R.string.firmware_update_successfully_tips) : info,
                        getString(R.string.confirm),
                        new DialogHelper.ConfirmListener() {

                            @Override
                            public void onConfirm() {

                            }
                        });
            }
        });

    }

    @Override
    public void onFailed(int code, String codeString) {
        // While binding is set, a failure only clears it and is logged, without changing the bind
        // state or showing anything.
        if (binding) {
            binding = false;
            AppLogger.info(TAG, "code :" + codeString);
            return;
        }
        // Any other failure resets the bind state to UNBIND. A 403 restarts at the login screen in
        // a fresh task, and every code except -1 also shows an error toast.
        UserServerHandler.getInstance().setDeviceBindState(DeviceBindState.UNBIND, true);
        AppLogger.info(TAG, "code :" + codeString);
        if (code == 403) {
            Intent intent = new Intent(this, ActivityLoginThird.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        if (code != -1) {
            if (code == 449) {
                // For 449 the toast fills the error format with codeString from its eighth
                // character on and appends the device id. For example, "ABCDEFGuser" supplies
                // "user".
                String neptuID = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
                UiHelper.showErrorToast(ActivityHome.this,
                        String.format(errorCodeString(code), codeString.substring(7, codeString.length())) + "\n\nID:" + neptuID);
            } else {
                UiHelper.showErrorToast(ActivityHome.this,
                        errorCodeString(code));
            }
        }
    }

    private boolean isNeptuDevice(Bundle bundle) {
        int cmd = bundle.getInt("RESULT_PROPERTY_CMD");
        int maxVersion = bundle.getInt("RESULT_MAX_VERSION");
        String deviceName = bundle.getString("RESULT_DEVICE_NAME");
        AppLogger.info(TAG, cmd + "#" + maxVersion + "#" + deviceName);
        // Accepted only when the property command is 4, the max version is at least 1 and the name
        // contains NEPTU. For example, command 4 with max version 0 is rejected and the charger
        // closed.
        return cmd == 4 && maxVersion >= 1 && deviceName.contains("NEPTU");

    }

    /**
     * Reads the device property. The free size is always stored. A device that fails isNeptuDevice
     * is closed. A matching one becomes deviceProperties and continues into the device binding
     * (step 3) and the label version check.
     */
    private void readProperty() {
        AppLogger.info(TAG, "readProperty");
        int requestCode = chargerRequestCode;
        if (chargerOperationService.isConnected()) {
            CallbackReadProperty callback = new CallbackReadProperty() {

                @Override
                public void onChargerReadProperty(Bundle bundle) {
                    AppLogger.info(TAG, "onChargerReadProperty ");
                    // The free size is stored as CLOUD_FREE_SIZE for every property read,
                    // including one from a device that is then rejected.
                    long freeSize = bundle.getLong("RESULT_FREE_SIZE", 0);
                    new NeptuPrefs(ActivityHome.this).putLong("CLOUD_FREE_SIZE", freeSize);
                    if (isNeptuDevice(bundle)) {
                        deviceProperties = bundle;
                        // Step 3 runs before the label check. The label check reads only the
                        // bundle, so it does not depend on the bind outcome.
                        dispatchStartupStep(3);
                        checkFileLabelVersion(bundle);
                    } else {
                        chargerOperationService.closeCharger(null);
                        AppLogger.debug(TAG, "charger disconnect");
                    }
                }
            };
            FileEntry fileEntry = new FileEntry(requestCode);
            chargerOperationService.readProperty(fileEntry,
                    new ChargerOperationCallback(
                            ChargerAction.READ_PROPERTY, callback));
        } else {
            AppLogger.debug(TAG, "charger disconnect");
        }
    }

    /**
     * Allows one auto backup offer per resume.
     */
    private boolean autoBackupPending = true;
    /**
     * Set when the PIM step is done or skipped.
     */
    private boolean pimDownloaded = false;
    /**
     * Set when the user confirms the countdown or it runs out.
     */
    private boolean needStartBackup = false;
    /**
     * Reached after the firmware check, whether it found nothing, failed or was skipped offline.
     * It reads the charger's file list and may offer auto backup. The offer appears at most once
     * per resume, because autoBackupPending is cleared here and set again only in
     * resetResumeState.
     */
    private void startAutoBackupIfNeeded() {
        AppLogger.info(TAG, "startAutoBackupIfNeeded");
        int requestCode = chargerRequestCode;
        CallbackReadFileList callback = new CallbackReadFileList() {
            @Override
            public void onChargerReadFileList(FileEntry[] entrys) {
                AppLogger.info(TAG, "onChargerReadFileList");
                // When the application marks PIM files as needing download, a pimUpdateService is
                // started with this activity as its listener and the mark is cleared. Otherwise
                // pimDownloadComplete is called at once.
                if (app.isPimNeedDownload()) {
                    pimUpdateService pimUpdate = new pimUpdateService(ActivityHome.this);
                    pimUpdate.downloadPimFiles();
                    app.setPimNeedDownload(false);
                } else {
                    pimDownloadComplete();
                }
            }
        };
        FileEntry parentDir = new FileEntry(requestCode);
        chargerOperationService.readFileList(parentDir,
                new ChargerOperationCallback(ChargerAction.READ_FILE_LIST, callback));
        // The && short-circuits, so shouldOfferAutoBackup, and its clearing of the attach-launch flag, runs
        // only while autoBackupPending is still true.
        if (autoBackupPending && shouldOfferAutoBackup()) {
            showAutoBackupCountdown();
            autoBackupPending = false;
        }
    }

    private boolean shouldOfferAutoBackup(){
        SharedPreferences preferences = getSharedPreferences("autobackup_setting", MODE_PRIVATE);
        // Auto backup is offered only when it is enabled, the charger is connected, the categories
        // value is non-zero, the interval check passes, this is not a first login and the app was
        // launched by attaching.
        boolean enable = preferences.getBoolean("autobackup_enable", false);
        int categories = preferences.getInt("autobackup_categories", 0);
        AppLogger.debug(TAG, "autoback,enable:" + enable + ",categores:" + categories);
        boolean intervalReached = isBackupIntervalReached(preferences);
        boolean connected = chargerOperationService.isConnected();
        boolean hasCategories = (categories != 0);
        boolean start = (intervalReached & connected & hasCategories) & enable;
        boolean isFirstline = app.isFirstLogin();
        boolean launchedByAttach = ((MyApplication) MyApplication.getMyContext()).isLogoLaunchedByAttached();
        AppLogger.info(TAG, "interval:" + intervalReached + ",connecting:" + connected + ",category:" + hasCategories + ",auto enable:" +
                enable + "bind status:" + UserServerHandler.getInstance().getLastBindState().toString() + ",launchby attach:" + launchedByAttach);
        AppLogger.debug(TAG, "start = " + start + ",isFirstLogin = " + isFirstline + ",logoLa... = " + launchedByAttach);
        boolean ret = start && (!isFirstline) && launchedByAttach;
        ((MyApplication) MyApplication.getMyContext()).setLogoLaunchedByAttached(false);
        return ret;
    }



    private void resetResumeState() {
        // Called first in onResume so that each resume runs the backup gate from a clean state.
        // The offer is allowed again, neither the PIM step nor a backup request is marked done,
        // and storage info counts as not yet read.
        autoBackupPending = true;
        pimDownloaded = false;
        needStartBackup = false;
        storageInfoReady = false;
    }

    @Override
    public void pimDownloadComplete() {
        pimDownloaded = true;
        showAutoBackupThenStart();
    }

    private void requestAutoBackup() {
        // The scan dialog is shown first. Setting needStartBackup then lets
        // showAutoBackupThenStart proceed if the PIM step has already finished.
        showBackupDialog(getString(R.string.scan_tips));
        needStartBackup = true;
        showAutoBackupThenStart();
    }

    /**
     * Runs twice, once from pimDownloadComplete and once from requestAutoBackup. It proceeds only when
     * both flags are set, so whichever call comes second starts the backup.
     */
    private void showAutoBackupThenStart(){
        AppLogger.debug(TAG, "showAutoBackupThenStart, pim_download:" + pimDownloaded +
                 ",needStartBackup:" + needStartBackup);
        if(!pimDownloaded || !needStartBackup) return;
        // Delayed by 300 ms on handler, which is created with the activity and so posts to the
        // main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // notifier is created here, and onBackupCompleted uses it for the background
                // notification.
                notifier = new NotificationHelper(ActivityHome.this);
                // If storage info was already saved since the resume, the scan service is
                // consulted directly. Otherwise step 2 saves it from deviceProperties first.
                if (storageInfoReady) {
                    onScanServiceConnected();
                } else {
                    dispatchStartupStep(2);
                }
            }
        }, 300);
    }

    @Override
    public void onScanServiceConnected() {
        super.onScanServiceConnected();
        // Attaches scanListener so a later completion can still start the backup, and copies the
        // current finished state in case the scan is already done.
        backgroundScanService.setScanListener(scanListener);
        scanFinished = backgroundScanService.isScanFinished();
        AppLogger.debug(TAG, "scan finished?" + scanFinished);
        startBackupIfReady();
    }

    private void startBackupIfReady() {
        // Both conditions must hold, so whichever caller, this method through
        // onScanServiceConnected or scanListener, sees them last starts the backup. It applies the
        // auto backup categories, reorders MD5 work by priority, then starts in SUCCESS mode
        // without removing MD5 tasks.
        if (scanFinished && storageInfoReady) {
            AppLogger.debug(TAG, "startBackupAfterScan");
            CategoryHandler.applyAutoBackup(this);
            app.getBackgroundMD5Service().rearrangeMD5ForPriority();
            startBackupAfterScan(BackupTask.SUCCESS, false);
        }
    }

    @Override
    protected void startBackupAfterScan(int mode, boolean removeMd5Tasks) {
        // After openAutoBackupPage one start is skipped and the flag reset. Any other start goes
        // to the base class and shows the progress alert at 0 percent.
        if (!returningFromBackupHome) {
            super.startBackupAfterScan(mode, removeMd5Tasks);
            showBackupProgress(0.0);
        } else {
            returningFromBackupHome = false;
        }
    }

    private void showBackupProgress(double progress) {
        // For example, progress 0.0 shows the progress tip, a space and StorageUtils's percent
        // text for 0.0.
        String message = getString(R.string.backup_progress_tips) + " "
                + StorageUtils.formatPercent(progress);
        showBackupDialog(message);
    }

    @Override
    public void onBackupCompleted(String completed, List<FileEntry> fileList) {
        AppLogger.info(TAG, "onBackupCompleted");
        super.onBackupCompleted(completed, fileList);
        // 103 is the notification id. showBackupResult gets type 2 for completion here and type 1
        // for errors.
        if (app.isInBackground()) {
            notifier.showNotification(103,
                    getString(R.string.app_name), completed);
        }
        showBackupResult(completed, 2);
    }

    @Override
    public void onBackupProgress(double progress) {
        AppLogger.info(TAG, "onBackupProgress:" + progress);
        showBackupProgress(progress);
    }

    @Override
    public void onBackupCancel(List<FileEntry> fileList) {
        // Also called with null from showDisconnection to close the alert when the charger is
        // gone.
        super.onBackupCancel(fileList);
        if (backupAlert != null)
            backupAlert.dismissWithAnimation();
    }

    @Override
    public void onBackupError(String error) {
        super.onBackupError(error);
        if (backupAlert != null)
            backupAlert.dismissWithAnimation();
        showBackupResult(error, 1);
    }


    private void showBackupResult(String info, int type) {
        AppLogger.info(TAG, "finishBackup " + info);
        DialogHelper.showByType(type, ActivityHome.this, info,
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming the result removes the backup listener and closes the
                        // progress alert if it is still open.
                        removeBackupListener();
                        if (backupAlert != null)
                            backupAlert.dismissWithAnimation();
                    }
                });
    }



    private void showBackupDialog(String msg) {
        // Only the first call builds the alert and its buttons. Later calls just replace the text
        // and show it again.
        if (backupAlert == null) {
            AppLogger.debug(TAG, "alertdialog is show");
            backupAlert = new SweetAlertDialog(this, 0);
            backupAlert.setTitleText(getString(R.string.hint_backuping));
            backupAlert.setCancelText(getString(R.string.cancel));
            backupAlert
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            // Cancel stops the backup service when one is bound and closes the
                            // alert. The alert object is kept for reuse.
                            if (chargerBackupService != null)
                                chargerBackupService.cancel();
                            backupAlert.dismissWithAnimation();
                        }
                    });
            backupAlert.setConfirmText(getString(R.string.detail));
            backupAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                @Override
                public void onClick(SweetAlertDialog dialog) {
                    // Detail closes the alert, detaches the backup listener and opens the backup
                    // page, which sets returningFromBackupHome.
                    backupAlert.dismissWithAnimation();
                    removeBackupListener();
                    openAutoBackupPage();
                }
            });
        }
        backupAlert.setContentText(msg);
        backupAlert.show();
        // Touching outside the alert does not close it.
        backupAlert.setCanceledOnTouchOutside(false);
    }

    /**
     * Shows a 4 second countdown dialog. Confirming, or letting it run out, starts the backup
     * through requestAutoBackup. Cancelling only closes it. Every path nulls the dialog and timer so that
     * onDestroy and the other buttons don't act on them twice.
     */
    final void showAutoBackupCountdown() {
        backupProgressDialog = new SizedDialog(this, R.layout.dialog_backup, R.style.DialogBackup);
        final TextView countDownView = (TextView) backupProgressDialog.findViewById(R.id.text_value);
        Button confirmButton = (Button) backupProgressDialog.findViewById(R.id.button_ok);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backupProgressDialog != null) {
                    backupProgressDialog.dismiss();
                    backupProgressDialog = null;
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                requestAutoBackup();
            }
        });
        Button cancenButton = (Button) backupProgressDialog.findViewById(R.id.button_cancel);
        cancenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backupProgressDialog != null) {
                    backupProgressDialog.dismiss();
                    backupProgressDialog = null;
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            }
        });
        backupProgressDialog.show();
        // Ticks each second over 4 seconds, and each tick shows whole seconds left. For example,
        // 2980 ms shows "2". onFinish shows 0 and starts the backup the same way a confirm does.
        countDownTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownView.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                countDownView.setText("0");
                if (backupProgressDialog != null) {
                    backupProgressDialog.dismiss();
                    backupProgressDialog = null;
                }
                requestAutoBackup();
            }
        }.start();
    }

    private void openAutoBackupPage() {
        Intent intent = new Intent(this, ActivityBackupHome.class);
        intent.putExtra("autobackup", true);
        startActivity(intent);
        // The flag is set after the page is launched, and the next startBackupAfterScan consumes
        // it.
        returningFromBackupHome = true;
    }

    // *********************** file label *******************************
    private void readFileLabels() {
        AppLogger.info(TAG, "readFileLabelFromCharge");
        // Labels are read only while the charger is connected.
        if (chargerOperationService.isConnected()) {
            int requestCode = chargerRequestCode;
            CallbackReadFileLabel callback = new CallbackReadFileLabel() {

                @Override
                public void onReadFileLabel(FileLabelEntry[] labels) {
                    AppLogger.debug(TAG, "onReadFileLabel ");
                    // A null result keeps the existing labels, and a non-null one replaces them
                    // with the filtered set. In both cases the phone tag id is assigned from the
                    // device name and id.
                    if (labels != null) {
                        FileLabelEntry[] entries = filterValidLabels(labels);
                        FileLabelHandler.getInstance().resetLabels(entries);
                    }
                    FileLabelHandler.getInstance().assignPhoneTagId(CommonUtils.getDeviceName(),
                            CommonUtils.getDeviceId(activity));
                }
            };
            FileEntry fileEntry = new FileEntry(requestCode);
            chargerOperationService.readFileLabel(fileEntry,
                    new ChargerOperationCallback(ChargerAction.READ_FILE_LABEL, callback));
        }
    }

    private FileLabelEntry[] filterValidLabels(FileLabelEntry[] labels) {
        List<FileLabelEntry> valideLabelEntries = new ArrayList<FileLabelEntry>();
        for (FileLabelEntry labelEntry : labels) {
            AppLogger.debug(TAG,
                    "tag id = " + labelEntry.getTagId() + ",type is " + labelEntry.getType()
                            + ",label is " + labelEntry.getLabel());
            // Keeps labels of types 1, 2, 3, 10, 11 and 12 with a non-zero length and a non-null
            // label, in their original order. For example, a type 4 label, or a type 1 label of
            // length 0, is dropped. Empty input gives an empty array.
            if ((labelEntry.getType() == 1
                    || labelEntry.getType() == 2
                    || labelEntry.getType() == 3
                    || labelEntry.getType() == 10
                    || labelEntry.getType() == 11
                    || labelEntry.getType() == 12)
                    && labelEntry.getLabelLen() != 0 && labelEntry.getLabel() != null) {
                valideLabelEntries.add(labelEntry);
            }
        }
        AppLogger.debug(TAG, "valid list size = " + valideLabelEntries.size());
        FileLabelEntry[] validEntries =
                valideLabelEntries
                        .toArray(new FileLabelEntry[valideLabelEntries.size()]);
        AppLogger.debug(TAG, "valid array size = " + validEntries.length);
        return validEntries;
    }

    @Override
    public void onRemoteDebugState(boolean enable) {
        AppLogger.debug(TAG, "remote debug:" + enable);
        // verboseLogging is a static field, so this switches verbose logging for every AppLogger
        // caller.
        AppLogger.verboseLogging = enable;
    }


    private boolean isBackupIntervalReached(SharedPreferences preferences) {
        // Always reports the interval as reached, so shouldOfferAutoBackup never waits on the time
        // of the last backup.
        return true;
    }



    private Handler handler = new Handler();

    /**
     * Each callback is posted to the UI thread, so scanFinished and the backup flags are read and
     * written on the same thread as the rest of the chain.
     */
    private ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanCompleted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.info(TAG, "onScanCompleted");
                    scanFinished = true;
                    // Scan completion starts the backup only when both the PIM step and the backup
                    // request are done. Otherwise the later showAutoBackupThenStart path sees
                    // scanFinished through onScanServiceConnected.
                    if (pimDownloaded && needStartBackup) startBackupIfReady();
                }
            });
        }

        @Override
        public void onScanProgress(SyncCategory category) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.info(TAG, "onScanProgress");
                }
            });
        }

        @Override
        public void onScanCancelled() {
        }
    };

}
