/*
 * Shared base for the app's pages. On creation it takes the charger and scan services from the
 * application object, registers receivers for the charger-disconnect and low-battery broadcasts,
 * and may record a default page; onDestroy undoes the registrations. It binds common title-bar,
 * edit-bar, select-title and search views by id from each page's layout, and most helpers skip
 * views the layout lacks. Pages marked sensitive run an idle timer from onResume that opens the
 * super-password page after ten idle minutes, or defers it to the next resume while the app is in
 * the background. Backups go through startBackupWithTag, which makes sure the charger holds a
 * label for this phone, starts the backup service, then takes its progress, completion, cancel and
 * error callbacks here and passes results to hook methods that subclasses override.
 */
package com.dorvino.neptu.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.gate.GateFactory;
import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.STEMedu.ui.ActivitySTEMeduFileList;
import com.dorvino.neptu.STEMedu.ui.ActivitySTEMeduLessons;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.BackupTask;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.model.DeviceScreenListener;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.receiver.ChargerDisconnectReceiver;
import com.dorvino.neptu.receiver.LowBatteryReceiver;
import com.dorvino.neptu.service.BackgroundScanService;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.account.ActivityCheckPasswordOnly;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;
import com.dorvino.neptu.ui.home.ActivityHandleShare;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.notes.ActivityNoteList;
import com.dorvino.neptu.ui.security.ActivitySecurityHome;
import com.dorvino.neptu.ui.setting.ActivityAbout;
import com.dorvino.neptu.ui.setting.ActivitySetting;
import com.dorvino.neptu.ui.vault.ActivityVaultHome;
import com.dorvino.neptu.ui.vault.ActivityVaultRestore;
import com.dorvino.neptu.ui.vault.ActivityVaultTimeLinePhotoBrowser;
import com.dorvino.neptu.ui.vault.ActivityVaultViewByPhone;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import com.stats.page.PageTracker;

import common.util.CommonUtils;
import common.util.PropertyStore;
import common.util.sortlist.AppLogger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有页面的基类
 */
public class ActivityBase extends FragmentActivity implements MyApplication.ScanServiceListener, ScanTask.ScanListener, ChargerBackupService.BackupStatusListener {

    protected MyApplication myApplication;
    protected Activity activity;
    protected ChargerOperationService chargerOperationService = null;
    protected ChargerBackupService chargerBackupService;
    protected BackgroundScanService backgroundScanService = null;
    /**
     * Taken once per instance from RequestCode.next() and passed into the FileEntry built for each
     * label write.
     */
    protected final int chargerRequestCode = RequestCode.next();
    /**
     * These flags keep registerReceivers and unregisterReceivers from registering or unregistering
     * a receiver twice; jumpToHome unregisters before finish, so onDestroy then finds both flags
     * false and skips.
     */
    private boolean chargerReceiverRegistered = false;
    private ChargerDisconnectReceiver chargerDisconnectReceiver;
    private boolean lowBatteryReceiverRegistered = false;
    private LowBatteryReceiver lowBatteryReceiver;
    /**
     * Shared label manager, used to look up tag names and to check, create and record the phone's
     * own label before a backup.
     */
    private FileLabelHandler tagManager = FileLabelHandler.getInstance();
    private PropertyStore devicePreferences = new PropertyStore(this);
    /**
     * Time of the latest touch that reached onTouchEvent, also reset when the idle timer starts;
     * the idle check measures from this or the charger's last operation, whichever is later.
     */
    private long lastUserActionTime;
    /**
     * Set only through setSensitivePage; onResume starts the idle timer only when this is true.
     */
    protected boolean sensitivePage = false;
    /**
     * Set when the idle limit was reached while the app was in the background, so the next
     * onResume opens the password page instead of restarting the timer.
     */
    private boolean pendingPasswordCheck = false;
    /**
     * Holds the delete-original choice across the asynchronous label write, so
     * startBackupWithTagId can read it when the write callback succeeds.
     */
    private Boolean deleteOriginal = false;

    protected SyncCategory syncCategory;

    /**
     * Mode of the last started backup; the completion and error callbacks test it to decide
     * whether to show a dialog.
     */
    private int backupMode = BackupTask.SHARE_FILE;

    /**
     * Used only inside showAlert, which always resets it to null before returning.
     */
    private String pendingAlert = null;

    private DeviceScreenListener deviceScreenListener = new DeviceScreenListener(this);

    protected ImageButton buttonTitleLeft;
    public Button buttonTitleRight;
    public TextView textTitle;
    CheckBox checkSelect;
    public LinearLayout layout_edit, layout_title1, layout_title2;
    public RelativeLayout edit_rename, edit_delete, edit_move, edit_file_paste, edit_paste, edit_more,
                            edit_copy, edit_paste_cancel, edit_share, edit_detail;//编辑界面
    public Button button_cancel, button_select;//编辑界面
    public TextView title2;

    public View.OnClickListener listenerMove;
    public View.OnClickListener listenerAddNewFolder;
    public View.OnClickListener listenerCut;
    public View.OnClickListener listenerPaste;
    public View.OnClickListener listenerDetail;
    public View.OnClickListener listenerShare;
    ImageButton buttonTitleRightImage;
    ImageButton buttonTitleRight2;
    /**
     * Default action of the left title button, attached by initTitleViews; it simply finishes the
     * page.
     */
    protected View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before anything else here, because usesCustomTitleBar, applyDefaultPage and
        // the receiver listeners all compare activity.getClass().
        this.activity = this;
        myApplication = (MyApplication) MyApplication.getMyContext();
        registerAppLifecycle();
        AppLogger.debug("ActivityBase", "current class is" + activity.getClass());
        // Either service may still be null here; onScanServiceConnected refreshes the scan service
        // later, and the idle task and the backup paths fetch the services again when they need
        // them.
        this.chargerOperationService = myApplication.getChargerService();
        AppLogger.debug("ActivityBase", "charger Service:" + (this.chargerOperationService == null?"null":"notnull"));
        this.backgroundScanService = ((MyApplication) MyApplication.getMyContext()).getBackgroundScanService();
        AppLogger.debug("ActivityBase", "scan Service:" + (this.backgroundScanService == null?"null":"notnull"));
        // Each page instance registers its own receivers; they stay registered until onDestroy or
        // jumpToHome.
        registerReceivers();
        // Passing true records this page as the default page, but only in app mode 0 and only for
        // the classes listed in applyDefaultPage.
        applyDefaultPage(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        AppLogger.debug("ActivityBase", "setContentView");
        super.setContentView(layoutResID);

        // Only one branch pads: layout_title1 (with layout_title2 too when both exist), otherwise
        // layout_title2, otherwise layout_title. The top padding equals the status bar height so
        // the title content sits below the transparent status bar set further down.
        if (findViewById(R.id.layout_title1) != null) {
            findViewById(R.id.layout_title1).setPadding(0, CommonUtils.getStatusBarHeightPx(this), 0, 0);
            // Pages listed in usesCustomTitleBar keep the background their own layout gives them.
            if(!usesCustomTitleBar()) {
                findViewById(R.id.layout_title1).setBackgroundResource(R.drawable.title_back_color);
            }


            if (findViewById(R.id.layout_title2) != null) {
                findViewById(R.id.layout_title2).setPadding(0, CommonUtils.getStatusBarHeightPx(this), 0, 0);
                if(!usesCustomTitleBar()) {
                    findViewById(R.id.layout_title2).setBackgroundResource(R.drawable.title_back_color);
                }
            }

        } else if (findViewById(R.id.layout_title2) != null) {
            findViewById(R.id.layout_title2).setPadding(0, CommonUtils.getStatusBarHeightPx(this), 0, 0);
            if(!usesCustomTitleBar()) {
                findViewById(R.id.layout_title2).setBackgroundResource(R.drawable.title_back_color);
            }

        } else if (findViewById(R.id.layout_title) != null) {
            findViewById(R.id.layout_title).setPadding(0, CommonUtils.getStatusBarHeightPx(this), 0, 0);

            if(!usesCustomTitleBar()) {
                findViewById(R.id.layout_title).setBackgroundResource(R.drawable.title_back_color);
            }


        }

        // API level 21 is the first to support a transparent status bar through CommonUtils; on
        // older versions the bar is left as is.
        if (Build.VERSION.SDK_INT >= 21) {
            AppLogger.debug("ActivityBase", "set status bar color");
            CommonUtils.setTransparentStatusBar(activity);
        }

    }

    /**
     * True for pages that draw their own title background. Two STEMedu pages count only in certain
     * app modes: the file list in mode 2 or 4, the lessons page only in mode 4.
     */
    private boolean usesCustomTitleBar() {
        return activity.getClass() == ActivityBackupHome.class || activity.getClass() == ActivityVaultHome.class
                || activity.getClass() == ActivitySecurityHome.class || activity.getClass() == ActivityVaultViewByPhone.class
                || activity.getClass() == ActivityVaultRestore.class || activity.getClass() == ActivityAbout.class
                || activity.getClass() == ActivityNoteList.class || activity.getClass() == ActivityVaultTimeLinePhotoBrowser.class
                || (activity.getClass() == ActivitySTEMeduFileList.class && (myApplication.getAppMode() == 2 || myApplication.getAppMode() == 4))
                || (activity.getClass() == ActivitySTEMeduLessons.class && myApplication.getAppMode() == 4);
    }

    private void registerAppLifecycle() {
        // Paired with unregisterAppLifecycle in onDestroy, so each page is registered with the
        // gate only while it exists.
        GateFactory.getGate(getApplicationContext()).register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The password-check and share-handling pages are never recorded as the current class, so
        // the application keeps pointing at the page behind them.
        if(activity.getClass() != ActivityCheckPasswordOnly.class && activity.getClass() != ActivityHandleShare.class) {
            myApplication.setCurrentClass(activity.getClass());
        }
        AppLogger.debug("ActivityBase", "class:" + activity.getClass().getName() + " onResume");
        // A deferred lock wins over the timer. The flag is cleared first, so returning from the
        // password page reaches the else branch and starts the timer normally.
        if(pendingPasswordCheck) {
            pendingPasswordCheck = false;
            openSuperPasswordPage();
        } else if(sensitivePage){
            startIdleTimer();
        }

        PageTracker.onPageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.onPagePause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A page left for another page of the app stops its idle timer, and onResume starts it
        // again. In the background it keeps running, so a long absence still locks on return.
        if (!myApplication.isInBackground()) {
            stopIdleTimer();
        }
    }

    private void unregisterAppLifecycle() {
        GateFactory.getGate(getApplicationContext()).unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug("ActivityBase", "class:" + activity.getClass().getName() + " onPause");
        // With false, applyDefaultPage changes nothing, since only its create branch has code.
        applyDefaultPage(false);
        // Removes the pending idle Runnable from the handler so it cannot fire for a destroyed
        // page.
        stopIdleTimer();
        unregisterReceivers();
        unregisterAppLifecycle();
        // The scan service may be null if it never connected; this page is removed as a scan
        // listener only when it exists.
        if (backgroundScanService != null) {
            backgroundScanService.removeScanListener(this);
        }
    }

    /**
     * Only in app mode 0 does this map page classes to default indexes: backup home 0, notes 1,
     * vault home and settings 2, security home 3. Other classes and other modes leave the stored
     * default unchanged.
     */
    private void applyDefaultPage(boolean create) {
        if(create) {
            if(myApplication.getAppMode() == 0) {
                if(activity.getClass() == ActivityBackupHome.class) {
                    myApplication.setDefaultPage(0);
                } else if(activity.getClass() == ActivityNoteList.class) {
                    myApplication.setDefaultPage(1);
                } else if(activity.getClass() == ActivityVaultHome.class) {
                    myApplication.setDefaultPage(2);
                } else if(activity.getClass() == ActivitySecurityHome.class) {
                    myApplication.setDefaultPage(3);
                } else if(activity.getClass() == ActivitySetting.class) {
                    myApplication.setDefaultPage(2);
                }
            }
        }
    }


    public void setSensitivePage() {
        sensitivePage = true;
    }

    /**
     * Call after setContentView. Any of these views may be null if the layout lacks it, which is
     * why the show and hide helpers below check for null first.
     */
    protected void initTitleViews() {
        buttonTitleLeft = (ImageButton) findViewById(R.id.button_title_left);
        if(buttonTitleLeft != null) {
            buttonTitleLeft.setOnClickListener(backClickListener);
        }
        buttonTitleRight = (Button) findViewById(R.id.button_title_right);
        buttonTitleRightImage = (ImageButton) findViewById(R.id.button_title_right_image);
        buttonTitleRight2 = (ImageButton) findViewById(R.id.button_title_right2);
        checkSelect =  (CheckBox) findViewById(R.id.check_select);
        textTitle = (TextView) findViewById(R.id.title);
    }

    protected void hideCheckBox() {
        if(checkSelect != null) {
            AppLogger.debug("ActivityBase", "hide check");
            checkSelect.setVisibility(View.GONE);
        }
    }

    protected void showCheckBox() {
        if(checkSelect != null) {
            AppLogger.debug("ActivityBase", "show check");
            checkSelect.setVisibility(View.VISIBLE);
        }
    }

    public void setCheckListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        if(checkSelect != null) {
            checkSelect.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    public void setTitle(String mTitle) {
        // A null or empty title is ignored and the current text stays.
        if(!CommonUtils.isNullOrEmpty(mTitle)) {
            textTitle.setText(mTitle);
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (textTitle != null) {
            textTitle.setText(titleId);
        }
    }

    protected void hideTitleLeft() {
        if(buttonTitleLeft != null) {
            buttonTitleLeft.setVisibility(View.INVISIBLE);
        }
    }

    protected void hideTitleRight() {
        if(buttonTitleRight != null) {
            buttonTitleRight.setVisibility(View.GONE);
        }
    }

    protected void hideTitleRightImage() {
        if(buttonTitleRightImage != null) {
            buttonTitleRightImage.setVisibility(View.GONE);
        }
    }

    protected void hideTitleRight2() {
        if(buttonTitleRight2 != null) {
            buttonTitleRight2.setVisibility(View.GONE);
        }
    }

    protected void showTitleRight() {
        if(buttonTitleRight != null) {
            buttonTitleRight.setVisibility(View.VISIBLE);
        }
    }

    protected void showTitleRight2() {
        if(buttonTitleRight2 != null) {
            buttonTitleRight2.setVisibility(View.VISIBLE);
        }
    }

    protected void showTitleLeft() {
        if(buttonTitleLeft != null) {
            buttonTitleLeft.setVisibility(View.VISIBLE);
        }
    }


    public void setButtonTitleLeftClick(View.OnClickListener listener) {
        buttonTitleLeft.setOnClickListener(listener);
    }

    /**
     * The icon always changes, but a null listener keeps the one already set, which after
     * initTitleViews is backClickListener.
     */
    public void setButtonTitleLeftClick(int res, View.OnClickListener listener) {
        if (buttonTitleLeft != null) {
            buttonTitleLeft.setImageResource(res);
            if(listener != null)
            buttonTitleLeft.setOnClickListener(listener);
        }
    }

    public void setButtonTitleRightClick(int titleRes, View.OnClickListener listener) {
        if(buttonTitleRight != null) {
            buttonTitleRight.setText(titleRes);
            buttonTitleRight.setOnClickListener(listener);
        }
    }

    public void setButtonTitleRightStatus(boolean status) {
        // true when every row is selected: the button then offers to deselect them all
        if(buttonTitleRight != null) {
            buttonTitleRight.setText(status ? R.string.cancel_select_all : R.string.select_all);
        }
    }

    /**
     * The image button replaces the text button: the text button is hidden and the image button
     * made visible.
     */
    public void setButtonTitleRightImageClick(int iconRes, View.OnClickListener listener) {
        if (buttonTitleRightImage != null) {
            buttonTitleRightImage.setImageResource(iconRes);
            buttonTitleRightImage.setOnClickListener(listener);
            if(buttonTitleRight != null) {
                buttonTitleRight.setVisibility(View.GONE);
            }
            buttonTitleRightImage.setVisibility(View.VISIBLE);
        }
    }

    public void setButtonTitleRightImage2Click(int iconRes, View.OnClickListener listener) {
        if (buttonTitleRight2 == null)
            return;
        buttonTitleRight2.setImageResource(iconRes);
        buttonTitleRight2.setOnClickListener(listener);
        buttonTitleRight2.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLogger.debug("ActivityBase", "home on save instance");
        super.onSaveInstanceState(outState);
        // Each time the system saves this page's state, the shared sync digest cache is saved too.
        SyncHandler.getInstance().saveDigestCache();
    }

    public void openPage(Class<?> target) {
        Intent intent = new Intent(this, target);
        startActivity(intent);
    }

    public void openPage(String identifier, Class<?> target) {
        Intent intent = new Intent(this, target);
        intent.putExtra(identifier, true);
        startActivity(intent);
    }

    public void openPageCloseOthers(Class<?> target) {
        Intent intent = new Intent(this, target);
        // FLAG_ACTIVITY_CLEAR_TOP: if the target is already in the task, the activities above it
        // are finished and it comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void openPageClearOthers(Class<?> target) {
        Intent intent = new Intent(this, target);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so the target becomes its
        // only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Binds the edit-bar cells; any may be null, and setEditStatus checks only edit_delete and
     * edit_paste before using them.
     */
    public void initEdit() {
        layout_edit = (LinearLayout) findViewById(R.id.layout_edit);
        edit_rename = (RelativeLayout) findViewById(R.id.edit_rename);
        edit_delete = (RelativeLayout) findViewById(R.id.edit_delete);
        edit_move = (RelativeLayout) findViewById(R.id.edit_move);
        edit_file_paste = (RelativeLayout) findViewById(R.id.edit_file_paste);
        edit_paste = (RelativeLayout) findViewById(R.id.edit_paste);
        edit_more = (RelativeLayout) findViewById(R.id.edit_more);
        edit_paste_cancel = (RelativeLayout) findViewById(R.id.edit_paste_cancel);
        edit_copy = (RelativeLayout) findViewById(R.id.edit_copy);
        edit_share = (RelativeLayout) findViewById(R.id.edit_share);
        edit_detail = (RelativeLayout) findViewById(R.id.edit_detail);
    }

    /**
     * 设置删除和恢复图标的状态
     * @param isMultiSelect 是否有文件被选中 true的话有文件被选中，false的话无文件被选中
     */
    public void setEditStatus(boolean isMultiSelect) {
        // These icon and text views are looked up on every call and touched only when the matching
        // cell exists.
        ImageView delete_icon = (ImageView) findViewById(R.id.image_icon1);
        ImageView paste_icon = (ImageView) findViewById(R.id.image_icon3);

        TextView delete_txt = (TextView) findViewById(R.id.delete_text);
        TextView restore_txt = (TextView) findViewById(R.id.restore_text);


        if (edit_delete != null) {
            // With a selection the cell is clickable with the active icon and text color; without
            // one it stays visible but unclickable and greyed. The paste cell below follows the
            // same rule.
            if (isMultiSelect) {
                //删除文件
                edit_delete.setClickable(true);
                delete_icon.setImageResource(R.drawable.edit_delete);
                delete_txt.setTextColor(activity.getResources().getColor(R.color.edit_text_active_color));
            } else {
                edit_delete.setVisibility(View.VISIBLE);
                edit_delete.setClickable(false);
                delete_icon.setImageResource(R.mipmap.icon_edit_delete_d);
                delete_txt.setTextColor(activity.getResources().getColor(R.color.edit_text_normal_color));
            }
        }
        if (edit_paste != null) {
            if (isMultiSelect) {
                edit_paste.setClickable(true);
                paste_icon.setImageResource(R.drawable.edit_download);
                restore_txt.setTextColor(activity.getResources().getColor(R.color.edit_text_active_color));
            } else {
                edit_paste.setVisibility(View.VISIBLE);
                edit_paste.setClickable(false);
                paste_icon.setImageResource(R.mipmap.edit_download_d);
                restore_txt.setTextColor(activity.getResources().getColor(R.color.edit_text_normal_color));
            }
        }
    }
    /**
     * Starts in normal title mode, with layout_title1 shown and the selection title layout_title2
     * hidden, and the select button reading "select all". Every view looked up here must exist in
     * the layout.
     */
    protected void initSelectTitle(String title) {
        layout_title1 = (LinearLayout) findViewById(R.id.layout_title1);
        layout_title2 = (LinearLayout) findViewById(R.id.layout_title2);
        button_cancel = (Button) findViewById(R.id.button_cancel);
        button_select = (Button) findViewById(R.id.button_select);
        title2 = (TextView) findViewById(R.id.title2);
        title2.setText(title);
        button_cancel.setText(getString(R.string.cancel));
        button_select.setText(getString(R.string.select_all));
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
    }
    protected void hideSelectButton() {
        if(button_select != null) {
            button_select.setVisibility(View.GONE);
        }
    }
    public void setSelectedText(String title) {
        if(title2 != null) {
            title2.setText(title);
        }
    }

    /**
     * Hook called with the search text when Enter is pressed in the search box; the default does
     * nothing.
     */
    protected void onSearchSubmit(String text) {

    }

    private EditText searchEdit = null;
    private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            boolean result = false;
            // Only the key-down of Enter submits and is consumed by returning true; the key-up and
            // all other keys return false and pass on.
            if ((i == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                AppLogger.debug("ActivityBase", "on search key");
                String text = searchEdit.getText().toString();
                onSearchSubmit(text);
                result = true;
            }
            return result;
        }
    };

    private void openSuperPasswordPage() {
        // Opens the password page with the boolean extra NOKEYBACK set to true.
        openPage("NOKEYBACK", ActivityVerifySuperPassword.class);
    }

    protected void initSearch() {
        searchEdit = (EditText) findViewById(R.id.edit_search);
        if(searchEdit != null) {
            searchEdit.setOnKeyListener(searchKeyListener);
        }
    }

    protected void clearSearch() {
        // Looks the field up again, so clearing works even if initSearch was never called.
        searchEdit = (EditText) findViewById(R.id.edit_search);
        if(searchEdit != null) {
            searchEdit.setText("");
        }
    }

    protected void hideSearchLayout() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_search);
        if(layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Android calls onTouchEvent only for touches that no view consumed, so only those count
        // as user activity for the idle check.
        lastUserActionTime = System.currentTimeMillis();
        return super.onTouchEvent(event);
    }

    /**
     * Created on the main thread with the activity, so the idle task runs on the UI thread and can
     * open pages.
     */
    final Handler handler = new Handler();
    Runnable idleCheckTask =  new Runnable() {
        @Override
        public void run() {
            AppLogger.debug("ActivityBase", "timer task started");
            // Fetched again in case the charger service connected after onCreate; while it is
            // still null, the operation time counts as 0.
            if (chargerOperationService == null) {
                chargerOperationService = myApplication.getChargerService();
            }
            long operationTime = chargerOperationService == null ? 0 : chargerOperationService.getOperationTime();
            // Idle minutes are counted from the later of the last charger operation and the last
            // touch, with integer division. Example: a touch 12 minutes ago and an operation 4
            // minutes ago give 4, so no lock; both 11 minutes ago give 11, which locks.
            long idleInMinute = (System.currentTimeMillis() - Math.max(operationTime, lastUserActionTime)) / 60000;
            // The lock is also skipped while the password page is already current or while audio
            // is playing.
            if (idleInMinute >= 10 &&
                    myApplication.getCurrentClass() != ActivityVerifySuperPassword.class && !myApplication.getAudioPlayerStatus()) {
                AppLogger.debug("ActivityBase", "show super password dialog");
                // The timer stops before the page opens, so no further check runs while the
                // password page is shown.
                stopIdleTimer();
                if(!myApplication.isInBackground()) {
                    openSuperPasswordPage();
                } else {
                    pendingPasswordCheck = true;
                }
            } else {
                // If not yet idle, it checks again every 30 seconds, so the lock comes at most
                // about half a minute after the ten-minute mark.
                handler.postDelayed(this, 30000);
            }
        }
    };

    private void startIdleTimer() {
        AppLogger.debug("ActivityBase", "startBackup heart beat");
        // A timer still running from before the app went to the background is replaced, not
        // doubled.
        stopIdleTimer();
        // The first check runs 10 seconds after the start. Resetting the touch time makes the
        // later-of-two time at least now, so a page resumed after a long gap does not lock at
        // once.
        handler.postDelayed(idleCheckTask, 10000);
        lastUserActionTime = System.currentTimeMillis();
    }

    private void stopIdleTimer() {
        handler.removeCallbacks(idleCheckTask);
    }

    private void registerReceivers() {
        // On disconnect, a backup still marked as running is stopped and reported, all backup
        // listeners are cleared, and then the page either leaves or shows its disconnected view.
        chargerDisconnectReceiver = new ChargerDisconnectReceiver();
        chargerDisconnectReceiver.setDisconnectListener(new ChargerDisconnectReceiver.DisconnectListener() {
            @Override
            public void onDisconnect() {
                if (chargerBackupService != null) {
                    if (chargerBackupService.isRunning()) {
                        chargerBackupService.setRunning(false);
                        chargerBackupService.uploadBackupMsg();
                    }
                    chargerBackupService.clearBackupStatueListener();
                }

                // The test is on the class name: any name containing ActivityLogin (which also
                // covers ActivityLoginThird) or ActivityHome stays open. Of those, only
                // ActivityHome itself shows the disconnected view.
                if (!activity.getClass().getName().contains("ActivityLogin") &&
                        !activity.getClass().getName().contains("ActivityLoginThird") &&
                        !activity.getClass().getName().contains("ActivityHome")){
                    AppLogger.debug("ActivityBase", "jump to home");
                    hideKeyboard();
                    jumpToHome();
                }else if(activity.getClass().equals(ActivityHome.class)){
                    AppLogger.debug("ActivityBase", "showDisconnectionView");
                    showDisconnection();
                }

            }
        });
        // Registered with a custom action, so only broadcasts carrying that exact action reach the
        // receiver. The same holds for the low-battery receiver below.
        if (!chargerReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvino.usb.disconnect");
            registerReceiver(chargerDisconnectReceiver, filter);
            chargerReceiverRegistered = true;
        }
        lowBatteryReceiver = new LowBatteryReceiver();
        lowBatteryReceiver.setLowBatteryListener(new LowBatteryReceiver.LowBatteryListener() {
            @Override
            public void onLowBattery() {
                showLowBatteryWarning();
            }
        });
        if (!lowBatteryReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorvino.charger.battery.low");
            registerReceiver(lowBatteryReceiver, filter);
            lowBatteryReceiverRegistered = true;
        }
    }

    /**
     * Hook that only the home page's path calls; the default does nothing.
     */
    protected void showDisconnection(){}

    private void hideKeyboard() {
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard only when a focused view with a window token exists, so there is a
        // window to hide it from.
        if (mInputMethodManager.isActive() && getCurrentFocus()!= null && getCurrentFocus().getWindowToken()!= null) {
            AppLogger.debug("ActivityBase", "hintKeyboard");
            mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void unregisterReceivers() {
        if (lowBatteryReceiverRegistered) {
            unregisterReceiver(lowBatteryReceiver);
            lowBatteryReceiverRegistered = false;
        }
        if (chargerReceiverRegistered) {
            unregisterReceiver(chargerDisconnectReceiver);
            chargerReceiverRegistered = false;
        }
    }

    private void jumpToHome() {
        // Receivers are unregistered before finish so the finishing page gets no further
        // broadcasts; onDestroy then skips them because the flags are already false.
        startActivity(new Intent(this, ActivityHome.class));
        unregisterReceivers();
        finish();
    }

    private void showLowBatteryWarning() {
        DialogHelper.showMessage(this, getString(R.string.low_battery_warning));
    }

    /**
     * These preference helpers are thin wrappers over the PropertyStore created with this
     * activity.
     */
    public void saveDevicePropertyPreference(Bundle bundle) {
        devicePreferences.saveResultBundle(bundle);
    }

    public int getIntDevicePropertyPreference(String preferenceName) {
        return devicePreferences.getInt2(preferenceName);
    }

    public long getlongDevicePropertyPreference(String preferenceName) {
        return devicePreferences.getLong2(preferenceName);
    }

    public String getStringDevicePropertyPreference(String preferenceName) {
        return devicePreferences.getString2(preferenceName);
    }

    public void updateIntDevicePropertyPreference(String preferenceName, int value) {
        devicePreferences.saveInt(preferenceName, value);
    }

    /**
     * Builds readable tag names with the fixed system tags first, then the user tags, each in list
     * order. For example, fixed [2] and user [7] give the detail for fixed tag 2 followed by the
     * label for id 7.
     */
    public List<String> getFileTagsInfo(Charger.FileEntry fileEntry) {
        List<String> tags = new ArrayList<String>();
        List<Integer> fixedTags = fileEntry.getSysFixedTags();
        int size = fixedTags.size();

        for(int i=0; i< size; i++) {
            tags.add(tagManager.getFixLabelDetail(fixedTags.get(i)));
        }
        List<Long> personalTags = fileEntry.getUserTags();
        size = personalTags.size();

        for(int i=0; i<size; i++) {
            tags.add(tagManager.getLabelById(personalTags.get(i)));
        }
        return tags;
    }

    @Override
    public void onScanServiceConnected() {
        // Called when the scan service binds; the reference taken in onCreate may have been null.
        backgroundScanService = myApplication.getBackgroundScanService();
        if (backgroundScanService != null) {
            AppLogger.debug("ActivityBase", "got scan service");
        }
    }

    /**
     * Uses mode RESTORE without deleting originals. The delete-original variant below uses PIM and
     * true; both modes get the success and error dialogs.
     */
    protected void backupCategory(SyncCategory syncCategory) {
        CategoryHandler.prepareBackup(syncCategory);
        showAddingFilesDialog();
        startBackupWithTag(BackupTask.RESTORE, false);
    }

    protected void backupCategoryDeleteOriginal(SyncCategory syncCategory) {
        CategoryHandler.prepareBackup(syncCategory);
        showAddingFilesDialog();
        startBackupWithTag(BackupTask.PIM, true);
    }

    protected void startBackupAfterScan(int mode, boolean deleteOriginalFile) {
        AppLogger.debug("ActivityBase", "startBackup backup after scan");
        // The service is fetched fresh and given the caller's mode. BackupTask.SHARE_FILE is what
        // gets passed on as this page's mode, so neither a success nor an error dialog follows
        // from here.
        chargerBackupService = myApplication.getChargerBackupService();
        chargerBackupService.setBackupMode(mode);
        startBackupWithTag(BackupTask.SHARE_FILE, deleteOriginalFile);
    }

    private void startBackupWithTag(int mode, boolean deleteOriginalFile) {
        // If the charger has no label for this device's name and id, one is written first and the
        // backup starts from the write callback; otherwise the backup starts now with the current
        // tag id.
        if(!tagManager.isPhoneLabelExist(CommonUtils.getDeviceName(), CommonUtils.getDeviceId(activity))) {
            int attempts = 0;
            // attempts counts only the loop passes that could not send the label write.
            for(int i=0; i<3; i++) {
                // Up to three passes. A pass that builds the bytes while the charger is connected
                // sends the write and breaks, leaving attempts below 3; any other pass increments
                // attempts.
                byte[] bytes = tagManager.createLabelBytes(CommonUtils.getDeviceName(), CommonUtils.getDeviceId(activity), (byte) 1);
                if(bytes != null && chargerOperationService.isConnected()) {
                    // Stored in fields because the write callback runs later and
                    // startBackupWithTagId reads them there.
                    deleteOriginal = deleteOriginalFile;
                    backupMode = mode;
                    final Charger.FileEntry fileEntry = new Charger.FileEntry(chargerRequestCode);
                    fileEntry.setRawData(bytes);
                    ChargerOperationCallback.CallbackWriteOneFileLabel callbackWriteOneFileLabel = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                        @Override
                        public void onWriteOneFileLabel(Bundle resultBundle) {
                            String action_result = resultBundle.getString("ACTION_RESULT");
                            AppLogger.info("ActivityBase", "read file label result: " + action_result);
                            // A result other than RESULT_OK starts no backup here, closes the
                            // loading dialog and calls onLabelWriteFailed.
                            if ("RESULT_OK".equals(action_result)) {
                                AppLogger.info("ActivityBase", "phoneTagId = " + tagManager.getCurrentTagId());
                                Charger.FileLabelEntry newLabel = ((Charger.FileLabelEntry[]) resultBundle.getParcelableArray("RESULT_DATA"))[0];
                                tagManager.addLabelEntry(newLabel);
                                // The backup starts only with a tag id from 1 to 255. An id of 0
                                // or 256 goes to onLabelWriteFailed with the text RESULT_OK.
                                if(tagManager.getCurrentTagId() > 0 && tagManager.getCurrentTagId() < 256) {
                                    startBackupWithTagId();
                                } else {
                                    onLabelWriteFailed(action_result);
                                }

                            } else {
                                DialogHelper.dismissLoading();
                                onLabelWriteFailed(action_result);
                            }
                        }
                    };
                    chargerOperationService.writeOneFileLabel(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, callbackWriteOneFileLabel));
                    break;
                }
                attempts++;
            }
            // 三次尝试后仍按标签0开始备份
            if (attempts == 3) {
                if (chargerBackupService == null) {
                    chargerBackupService = myApplication.getChargerBackupService();
                }
                chargerBackupService.setDeleteOriginalFile(deleteOriginalFile);
                chargerBackupService.startBackup(activity, mode, 0);
                chargerBackupService.addBackupStatusListener(this);
                backupMode = mode;
            }
        } else {
            if (chargerBackupService == null) {
                chargerBackupService = myApplication.getChargerBackupService();
            }
            chargerBackupService.setDeleteOriginalFile(deleteOriginalFile);
            chargerBackupService.startBackup(activity, mode, tagManager.getCurrentTagId());
            chargerBackupService.addBackupStatusListener(this);
            backupMode = mode;
        }
    }

    /**
     * Hook called with the charger's result text when the label write fails or yields an unusable
     * tag id; the default does nothing.
     */
    protected void onLabelWriteFailed(String result) {

    }

    /**
     * Reads deleteOriginal and backupMode as stored before the label write, and the tag id the
     * label manager now holds.
     */
    private void startBackupWithTagId() {
        if (chargerBackupService == null) {
            chargerBackupService = myApplication.getChargerBackupService();
        }
        chargerBackupService.setDeleteOriginalFile(deleteOriginal);
        chargerBackupService.startBackup(activity, backupMode, tagManager.getCurrentTagId());
        chargerBackupService.addBackupStatusListener(this);
    }

    protected void removeBackupListener() {
        if (chargerBackupService != null) {
            chargerBackupService.removeBackupStatusListener(this);
        }
    }

    private void showAddingFilesDialog() {
        // The dialog opens at 0.0% before any progress arrives; its cancel action cancels the
        // backup service if one is set.
        DialogHelper.showLoadingCancel(activity, getString(R.string.adding_files) + " 0.0%", new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (chargerBackupService != null) {
                    chargerBackupService.cancel();
                }
            }
        });
    }

    @Override
    public void onScanCompleted() {}

    @Override
    public void onScanProgress(SyncCategory syncCategory) {}

    @Override
    public void onScanCancelled() {}

    @Override
    public void onBackupCompleted(String message, List<Charger.FileEntry> backupedFiles) {
        AppLogger.debug("ActivityBase", "onBackupCompleted");
        // Cleanup runs first; the dialog depends on backupMode, which is RESTORE or PIM only on
        // the category paths.
        finishBackup(backupedFiles);
        // A success dialog is shown only for RESTORE and PIM. Other modes finish
        // silently after finishBackup.
        if(backupMode == BackupTask.RESTORE) {
            showBackupSuccess(String.format(getString(R.string.backup_success), getString(R.string.adding_files)));
        } else if(backupMode == BackupTask.PIM) {
            String success = String.format(getString(R.string.backup_success), getString(R.string.adding_files));
            // For PIM, the skip-file text is appended when the service's message equals that same
            // string.
            success = message.equals(getString(R.string.skip_file))?success + getString(R.string.skip_file):success;
            showBackupSuccess(success);
        }
    }

    @Override
    public void onBackupProgress(final double progress) {
        // Dialog work is posted with runOnUiThread so the loading dialog is always touched on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("ActivityBase", "onBackupProgress");
                // Formats the fraction as a percent with at least one decimal; for example, 0.256
                // becomes 25.6% in English-style locales.
                NumberFormat percent = NumberFormat.getPercentInstance();
                percent.setMinimumFractionDigits(1);
                String message = getString(R.string.adding_files) + " " + percent.format(progress);
                // If the service is running and no loading dialog shows, a new cancellable one
                // opens; otherwise the existing dialog's text is updated.
                if (chargerBackupService.isRunning() && !DialogHelper.isLoadingShowing()) {
                    DialogHelper.showLoadingCancel(activity, message, new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            chargerBackupService.cancel();
                        }
                    });
                } else {
                    DialogHelper.updateLoadingMessage(message);
                }

            }
        });
    }

    @Override
    public void onBackupCancel(List<Charger.FileEntry> backupedFiles) {
        AppLogger.debug("ActivityBase", "onBackupCancel");
        finishBackup(backupedFiles);
    }

    /**
     * Shared ending for completion, cancel and error: close the dialog, stop listening to the
     * service, reset the category selection, then call the hook. On error the list passed is null.
     */
    private void finishBackup(List<Charger.FileEntry> backupedFiles) {
        DialogHelper.dismissLoading();
        removeBackupListener();
        CategoryHandler.resetSelection();
        onFilesBackedUp(backupedFiles);
    }

    /**
     * Hook that receives the files the service reports as backed up, or null after an error; the
     * default does nothing.
     */
    protected void onFilesBackedUp(List<Charger.FileEntry> backupedFiles) {

    }
    /**
     * Shows one dialog per call, choosing showConfirm when success is true and showSuccess
     * otherwise, and returns with pendingAlert back at null.
     */
    private void showAlert(String message, boolean success) {
        if (pendingAlert == null) {
            pendingAlert = message;
            if (success) {
                AppLogger.debug("ActivityBase", "alert success:" + pendingAlert);
                DialogHelper.showConfirm(ActivityBase.this, pendingAlert, null);
            } else {
                AppLogger.debug("ActivityBase", "alert error:" + pendingAlert);
                DialogHelper.showSuccess(ActivityBase.this, pendingAlert, null);
            }
        } else {
            if (success) {
                AppLogger.debug("ActivityBase", "alert success:" + pendingAlert);
                DialogHelper.showConfirm(ActivityBase.this, pendingAlert, null);
            } else {
                AppLogger.debug("ActivityBase", "alert error:" + pendingAlert);
                DialogHelper.showSuccess(ActivityBase.this, message, null);
            }
        }
        pendingAlert = null;
    }

    @Override
    public void onBackupError(String message) {
        // No file list is available on error, so the hook receives null.
        finishBackup(null);
        // Like the success dialog, shown only for RESTORE and PIM; other modes' pages show their own.
        if (backupMode == BackupTask.RESTORE || backupMode == BackupTask.PIM) {
            showAlert(message, false);
        }
    }

    private void showBackupSuccess(String message) {
        showAlert(message, true);
    }

    protected final void showMessage(String msg) {
        UiHelper.showErrorToast(this, msg);
    }

    /**
     * Maps listed error codes to localized messages; any code not listed, including 0, returns an
     * empty string. The value -1 maps to the httpCode999 resource.
     */
    public String errorCodeString(int errorCode) {
        String errorMsg = "";
        if (errorCode == 400) {
            errorMsg = getString(R.string.httpCode400);
        } else if (errorCode == 401) {
            errorMsg = getString(R.string.httpCode401);
        } else if (errorCode == 403) {
            errorMsg = getString(R.string.httpCode403);
        } else if (errorCode == 437) {
            errorMsg = getString(R.string.httpCode437);
        } else if (errorCode == 438) {
            errorMsg = getString(R.string.httpCode438);
        } else if (errorCode == 439) {
            errorMsg = getString(R.string.httpCode439);
        } else if (errorCode == 444) {
            errorMsg = getString(R.string.httpCode444);
        } else if (errorCode == 449) {
            errorMsg = getString(R.string.httpCode449);
        } else if (errorCode == 451) {
            errorMsg = getString(R.string.httpCode451);
        } else if (errorCode == 452) {
            errorMsg = getString(R.string.httpCode452);
        } else if (errorCode == 453) {
            errorMsg = getString(R.string.httpCode453);
        } else if (errorCode == 454) {
            errorMsg = getString(R.string.httpCode454);
        } else if (errorCode == 455) {
            errorMsg = getString(R.string.httpCode455);
        } else if (errorCode == 457) {
            errorMsg = getString(R.string.httpCode457);
        } else if (errorCode == 458) {
            errorMsg = getString(R.string.httpCode458);
        } else if (errorCode == 500) {
            errorMsg = getString(R.string.httpCode500);
        } else if (errorCode == 501) {
            errorMsg = getString(R.string.httpCode501);
        } else if (errorCode == -1) {
            errorMsg = getString(R.string.httpCode999);
        }
        return errorMsg;
    }
}
