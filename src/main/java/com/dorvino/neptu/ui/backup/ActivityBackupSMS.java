/*
 * Shows SMS messages grouped into one conversation thread per address, in a mode chosen by the
 * static type before the activity is constructed. Modes 0 and 2 pick messages for backup. Mode 1
 * browses, searches, deletes and restores backed-up messages. Each load runs on a worker thread
 * that locks the class object. loadSmsData gathers the messages, groups them into mThreads, orders
 * the threads by date, builds one row per thread and hands the rows to refreshAdapter on the UI
 * thread, so row i always describes mThreads.get(i). Backup selection lives in the thread models
 * and in the category's pimSelectedInfo bytes, and it is copied to the checked state only on
 * confirm. Manager change events trigger reloads through onDataChanged until the listener is
 * removed on exit.
 */
package com.dorvino.neptu.ui.backup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SmsThreadModel;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.SmsBackupMenuAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityBackupSMS extends ActivityBase implements DataChangeListener {

    /**
     * Request code for the add screen opened from the title bar. onActivityResult matches it to
     * switch to records mode and to back up the SMS category when that category is selected.
     */
    public static final int REQUEST_CODE_ADD = 6384;

    /**
     * Starting selection state. Each load applies it to every message and thread, and it picks the
     * first label of the select-all button. Being static, it carries over to later instances.
     */
    public static boolean all_check = false;

    /**
     * Threads from the latest load, in display order. List positions index straight into this
     * list, so adapter row i and mThreads.get(i) must be the same conversation. Being static, it
     * outlives this activity until the next load clears it.
     */
    public static List<SmsThreadModel> mThreads = new ArrayList();

    // 0:备份页面 1:备份记录 2:设置页面
    public static int type = 0;

    public static int enter_status = 0;

    /**
     * Messages from the latest load, after any keyword filter. loadSmsData sets it before the
     * filter and the empty-view check read it.
     */
    private List<SmsModel> smsList;

    /**
     * allItems is rebuilt by each worker load. displayItems is the list the adapter was built on,
     * and refreshAdapter refills it from allItems on the UI thread.
     */
    ArrayList<BaseItem> allItems = new ArrayList<>();
    ArrayList<BaseItem> displayItems = new ArrayList<>();
    SmsBackupMenuAdapter threadAdapter;

    /**
     * When true, onResume skips re-marking rows from the thread selections.
     */
    private boolean refreshBlocked = false;

    //编辑
    private boolean editMode = false;

    // 数据是否更新
    private boolean reloadPending = false;

    /**
     * Tag id from the launching intent, or -1 when the screen was not opened for one phone. It is
     * passed to readSmsToList and to the chat screen.
     */
    private int tagId;
    private String searchKeyword = null;

    /**
     * Index of the last row on screen, computed by the scroll listener as firstVisibleItem +
     * visibleItemCount - 1.
     */
    int lastVisibleIndex = 0;

    RelativeLayout emptyListLayout;
    ListView threadListView;

    // 数据管理
    private SmsSyncManager dataManager;
    int visibleCount;

    LinearLayout settingLayout;
    Button okButton;
    TextView selectedText;

    /**
     * True from a submitted search until the back press that clears it. That press reloads the
     * full list instead of closing the screen.
     */
    private boolean searchActive = false;


    /**
     * Runs before onCreate, so the caller must already have set the static type. Mode 0 edits the
     * category held by CategoryManager, and the other modes use the one held by SyncHandler.
     */
    public ActivityBackupSMS() {
        dataManager = SmsSyncManager.getInstance();
        if(type == 0){
            syncCategory = CategoryManager.getInstance().getCategory(CategoryCode.SMS);
        } else {
            syncCategory = SyncHandler.getInstance().getCategory(CategoryCode.SMS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With extras present, onePhone chooses between the keywords/TagId pair and a plain
        // keyword with tagId -1. With no extras, getStringExtra returns null, so no search is
        // applied.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            boolean byPhone = bundle.getBoolean("onePhone");
            if (byPhone) {
                this.searchKeyword = bundle.getString("keywords");
                this.tagId = bundle.getInt("TagId");
            }else{
                this.searchKeyword = bundle.getString("keyword");
                this.tagId = -1;
            }
        }else {
            this.searchKeyword = getIntent().getStringExtra("keyword");
            this.tagId = -1;
        }

        //备份记录
        if (type != 0 && type != 2) {
            // Records mode uses the layout with two title bars, an edit toggle and an add button.
            // The add button opens the add screen with REQUEST_CODE_ADD.
            setContentView(R.layout.vault_sms);
            initViews();
            initTitleViews();
            findViewById(R.id.layout_title1).setBackgroundResource(R.drawable.title_back_color);
            findViewById(R.id.layout_title2).setBackgroundResource(R.drawable.title_back_color);
            setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditMode();
                }
            });
            setButtonTitleRightImageClick(R.mipmap.add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ActivityBackupSMSAdd.class);
                    startActivityForResult(intent, REQUEST_CODE_ADD);
                }
            });

            // The title's right image is hidden when another phone's tag is shown, or when the
            // screen opened with a search keyword.
            if (tagId != FileLabelHandler.getInstance().getCurrentTagId() && tagId != -1) {
                hideTitleRightImage();
            }

            if (tagId != -1) {
                findViewById(R.id.vault_sms_layout).setBackgroundResource(R.mipmap.by_phone_bg);
            }

            if(searchKeyword != null){
                hideTitleRightImage();
                hideSearchLayout();
            }


        } else { // 备份页面
            // Modes 0 and 2 share the backup selection layout, which has a single title bar and a
            // confirm button.
            setContentView(R.layout.backup_check);
            initViews();
            initTitleViews();
            findViewById(R.id.layout_title).setBackgroundResource(R.drawable.title_back_color);
        }

        // 全选按钮
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        setTitle(getString(R.string.sms));

        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In records mode, back first resets SmsModel.nextId. If a search is showing, it
                // drops the keyword and reloads the full list instead of closing. Otherwise the
                // listener is removed before finishing, so no further change event starts a load
                // for a closing screen.
                if (type == 1) {
                    SmsModel.nextId = 0;

                    // 如果在搜索中, 点击返回返回初始 Sms 列表
                    if (searchActive) {
                        searchKeyword = null;
                        searchActive = false;
                        clearSearch();
                        startLoadThread();
                        return;
                    }
                }
                dataManager.removeDataChangeListener(ActivityBackupSMS.this);
                activity.finish();
            }
        });
        //注册
        dataManager.addDataChangeListener(this);
        // The first load runs on a worker thread. The loading dialog opened in initViews stays up
        // until refreshAdapter closes it.
        startLoadThread();
        if(type != 0){
            setSensitivePage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the backup page re-syncs rows on resume, and only once the adapter has rows. Totals
        // are recomputed first so the title button matches the thread selections, for instance
        // after the chat screen changed them.
        if (threadAdapter != null && type == 0) { // backup page
            if (!refreshBlocked) {
                if(threadAdapter.items.size() > 0){
                    updateSelectedSmsesStatus();
                    AppLogger.info("ActivityBackupSMS", "thread count = " + mThreads.size() + " list size = " + threadAdapter.items.size());

                    // Assumes adapter rows are in the same order as mThreads.
                    // A row is marked when its thread has at least one selected message.
                    for (int i = 0; i < mThreads.size() && i < threadAdapter.items.size(); i++ ) {
                        threadAdapter.items.get(i).visible = mThreads.get(i).getSelectedCount() > 0;
                    }

                    threadAdapter.notifyDataSetChanged();
                    AppLogger.info("ActivityBackupSMS", "onResume");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the manager stops calling back into a destroyed activity. The back paths
        // may already have removed it.
        dataManager.removeDataChangeListener(this);
        super.onDestroy();
    }

    /**
     * Sets the first getCount() per-message bytes to 1 or 0 and makes each thread either fully
     * selected or empty. Totals and the title button are left to updateSelectedSmsesStatus.
     */
    private void setAllChecked(boolean checked) {
        Arrays.fill(((PimCategory) syncCategory).pimSelectedInfo, 0, syncCategory.getCount(), (byte) (checked ? 1 : 0));
        for (int i = 0; i < mThreads.size(); i ++) {
            mThreads.get(i).setSelectedCount(checked ? mThreads.get(i).getCount() : 0);
            mThreads.get(i).setSelected(checked);
        }
    }

    /**
     * Sums size and selectedCount over threads flagged selected, and the message count over all
     * threads. Example: threads of 3 and 2 messages with only the first selected give 3 selected
     * against 5 in total. The category is then selected, but the title button is not put in the
     * all state. With no threads both sums are 0, so the button shows the all state.
     */
    public void updateSelectedSmsesStatus() {
        long selectedSize = 0;
        int selectedCount = 0, allChecked = 0;

        for (SmsThreadModel thread : mThreads) {
            if (thread.isSelected()) {
                selectedSize += thread.getSize();
                selectedCount += thread.getSelectedCount();
            }
            allChecked += thread.getCount();
        }

        syncCategory.setSelectedSize(selectedSize);
        syncCategory.setSelectedCount(selectedCount);
        if (selectedCount > 0) {
            syncCategory.setSelected(true);
        }else {
            syncCategory.setSelected(false);
        }

        // selectedText is found only in modes 0 and 2, so in records mode it stays null.
        if(type == 0 && selectedText != null){
            String sizeStr = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
            selectedText.setText("(" + sizeStr + ")");
        }

        setButtonTitleRightStatus(selectedCount == allChecked);
    }

    private void startLoadThread() {
        // Each call starts a new thread; loadRunnable lets one load run at a time.
        new Thread(loadRunnable).start();
    }

    /**
     * Loads from any instance lock the class object, so two loads never rebuild the static
     * mThreads at the same time. A second request waits and then runs a full load of its own.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ActivityBackupSMS.class) {
                loadSmsData();
            }
        }
    };

    /**
     * Matches case-insensitively against person, address and body joined with '|', with no
     * separator after an empty part. Person Ann, address 123 and body Hi give 'ann|123|hi', so the
     * key 'ann|1' matches across fields. key must be non-null, and smsList must already be loaded.
     */
    private List<SmsModel> filterSmsesByKeyword(String key) {
        List<SmsModel> newSmses = new ArrayList<SmsModel>();
        for (SmsModel sms : smsList) {
            String name = sms.getPerson() == null ? "" : sms.getPerson();
            if ((!name.equals("")))
                name = name + "|";
            String address = sms.getAddress() == null ? "" : sms.getAddress();
            String str = name + address;
            if ((!str.equals("")))
                str = str + "|";
            String body = sms.getBody() == null ? "" : sms.getBody();
            String s = str + body;
            s = s.toLowerCase();
            key = key.toLowerCase();
            if (s.contains(key)) {
                newSmses.add(sms);
            }
        }
        return newSmses;
    }

    /**
     * reloadPending stays true until refreshAdapter runs, so change events that arrive during a
     * reload are dropped rather than queued. Edit mode is left first because its selections belong
     * to rows about to be replaced. readSmsToList runs on the calling thread before the worker
     * load reads the manager's list.
     */
    @Override
    public void onDataChanged() {
        //如果正在 reload 不进行多余操作
        if (!reloadPending) {
            AppLogger.info("ActivityBackupSMS", "onDataChanged");
            //进入refresh,触发加载开关
            reloadPending = true;

            if (editMode) {
                exitEditMode();
            }
            dataManager.readSmsToList(tagId);
            //更新进程
            new Thread(loadRunnable).start();
        }
    }

    //更新ui
    private void updateEmptyView() {
        // Must run on the UI thread after smsList is set. loadSmsData posts it that way in modes 1
        // and 2.
        emptyListLayout.setVisibility(smsList.size() != 0 ? View.GONE : View.VISIBLE);
    }

    //更新list_data数据
    private void loadSmsData() {
        // Runs on a worker thread. The backup page reads the messages held by the SMS category in
        // CategoryManager. Records and settings modes read the backed-up group from the manager
        // and then apply any search keyword.
        if (type == 0) {
            smsList = ((SmsCategory)CategoryManager.getInstance().getCategory(CategoryCode.SMS)).getSmses();
            AppLogger.info("ActivityBackupSMS","size: " + smsList.size() + " | " + syncCategory.getGroup());
        } else if (type == 1 || type == 2){
            smsList = dataManager.getSmsesByGroup(syncCategory.getGroup());
            if (this.searchKeyword != null) {
                smsList = filterSmsesByKeyword(searchKeyword);
            }
            //判断list是否为空以设置nullList是否显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateEmptyView();
                }
            });
            AppLogger.info("ActivityBackupSMS","size: " + smsList.size() + " | " + syncCategory.getGroup());
        }


        //处理threads
        Map<String, SmsThreadModel> map = new HashMap<>();
        mThreads.clear();
        // Groups messages by normalized address in first-seen order. Messages from A, B, A give
        // two threads: A with count 2 and B with count 1. Each message starts with the all_check
        // selection.
        for (SmsModel sms1 : smsList) {
            SmsThreadModel smsThreadModel;
            sms1.setSelected(all_check);
            if (!map.containsKey(UiHelper.normalizePhoneNumber(sms1.getAddress()))) {
                smsThreadModel = new SmsThreadModel();
                smsThreadModel.setCount(1);
                mThreads.add(smsThreadModel);
                map.put(UiHelper.normalizePhoneNumber(sms1.getAddress()), smsThreadModel);
            } else {
                smsThreadModel = map.get(UiHelper.normalizePhoneNumber(sms1.getAddress()));
                smsThreadModel.setCount(smsThreadModel.getCount() + 1);
            }
            smsThreadModel.addSms(sms1);
        }
        // Each thread's own sort runs before sortThreadsByDate, which compares each thread's first
        // message. A thread's selectedCount is all or nothing, matching all_check.
        for (SmsThreadModel thread : mThreads) {
            thread.sortSms();
            thread.setAll_selected(all_check);
            thread.setSelected(all_check);
            thread.setSelectedCount(all_check ? thread.getCount() : 0);
        }

        // 根据第一条短信的时间戳对联系人列表进行排序;
        sortThreadsByDate();
        AppLogger.info("ActivityBackupSMS", "updateListData");
        AppLogger.info("ActivityBackupSMS", "threads count: " + mThreads.size());
        AppLogger.info("ActivityBackupSMS", "sms count: " + smsList.size());

        // Builds one row per thread, in mThreads order. The title is the first message's person,
        // or its address when the person is empty, and the second line is its body.
        allItems.clear();
        for (int i = 0; i < mThreads.size(); i++) {
            BaseItem item = new BaseItem();
            item.iconRes = R.mipmap.contact;
            // Each thread holds at least one message, because a thread is created when its first
            // message is added, so get(0) exists.
            SmsModel sms = mThreads.get(i).getSmses().get(0);
            String name = TextUtils.isEmpty(sms.getPerson()) ? sms.getAddress() : sms.getPerson();
            item.name = name;
            item.primaryText = sms.getBody();
            allItems.add(item);
        }
        // ListView adapter data must change on the UI thread, so the rebuilt rows are handed over
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        });
    }


    // 列表数据, 普通刷新调用
    private void refreshAdapter() {
        // Copies the rebuilt rows into the adapter's list. On the backup page, the title status
        // taken from isChecked is set again from the thread counts by updateSelectedSmsesStatus.
        // Closing the dialog and clearing reloadPending here end every load started by onCreate,
        // onSearchSubmit, onDataChanged or onFilesBackedUp.
        displayItems.clear();
        displayItems.addAll(allItems);
        if (type == 0) {
            threadAdapter.setAllChecked(all_check);
            setButtonTitleRightStatus(syncCategory.isChecked());
            updateSelectedSmsesStatus();
        }
        threadAdapter.notifyDataSetChanged();
        DialogHelper.dismissLoading();
        reloadPending = false;
    }

    /**
     * The current label decides the direction. If it reads select all, everything becomes selected
     * and the label flips to cancel; any other label deselects. The adapter, category bytes and
     * threads are updated before the totals are recomputed.
     */
    final void toggleSelectAll() {
        String buttonTxt = buttonTitleRight.getText().toString();
        boolean allSelected = buttonTxt.equals(getString(R.string.select_all));
        this.buttonTitleRight.setText(allSelected ? R.string.cancel_select_all : R.string.select_all);
        threadAdapter.setAllChecked(allSelected);
        setAllChecked(allSelected);
        updateSelectedSmsesStatus();
    }

    //退出编辑模式
    final void exitEditMode() {
        // Clears selection on every thread and message, returns the adapter to mode 1 and restores
        // the normal title bar. It uses the edit and title views that initViews prepares only in
        // records mode.
        editMode = false;
        for (SmsThreadModel thread : mThreads) {
            thread.setSelected(false);
            for (SmsModel sms : thread.getSmses()) {
                sms.setSelected(false);
            }
        }
        this.layout_edit.setVisibility(View.GONE);
        this.threadAdapter.setMode(1);
        this.button_select.setText(this.getString(R.string.select_all));
        this.layout_title1.setVisibility(View.VISIBLE);
        this.layout_title2.setVisibility(View.GONE);
    }

    //进入编辑模式
    final void enterEditMode() {
        // Starts edit mode with nothing selected. Adapter checks and model flags are cleared, the
        // adapter switches to mode 0, and setEditStatus(false) starts the action buttons disabled.
        editMode = true;
        threadAdapter.setAllChecked(false);
        for (SmsThreadModel thread : mThreads) {
            thread.setSelected(false);
            for (SmsModel sms : thread.getSmses()) {
                sms.setSelected(false);
            }
        }
        if (threadAdapter != null)
            threadAdapter.setMode(0);
        setEditStatus(false);
        this.layout_edit.setVisibility(View.VISIBLE);
        this.layout_title1.setVisibility(View.GONE);
        this.layout_title2.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. The checks run in order: leave edit mode, then
        // leave a search, and only then close. Checking type before reading layout_edit keeps the
        // other modes away from the edit bar.
        if (keyCode == 4) {
            if (type == 1) {
                SmsModel.nextId = 0;
            }

            if (type == 1 && layout_edit.getVisibility() == View.VISIBLE) {
                exitEditMode();
                return true;
            }

            // 如果在搜索中, 点击返回返回初始 Sms 列表
            if(searchActive){
                searchKeyword = null;
                searchActive = false;
                clearSearch();
                startLoadThread();
                return true;
            }else {
                dataManager.removeDataChangeListener(this);
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSearchSubmit(String keyword) {
        // An empty keyword only shows a hint. Otherwise refreshAdapter closes the loading dialog
        // when the filtered load ends.
        if (CommonUtils.isNullOrEmpty(keyword)) {
            UiHelper.showErrorToast(activity, getString(R.string.hint_search));
        } else {

            searchActive = true;
            AppLogger.debug("ActivityBackupSMS", "startBackup search,keyword:" + keyword);
            searchKeyword = keyword;
            DialogHelper.showLoadingMessage(ActivityBackupSMS.this, getString(R.string.searching));
            startLoadThread();
        }
    }

    final void initViews() {
        // Modes 0 and 2 need only the confirm controls. Both the OK button and the settings row
        // commit the selection through confirmClickListener.
        if (type == 0 || type == 2) {
            okButton = (Button) findViewById(R.id.button_ok);
            okButton.setOnClickListener(confirmClickListener);
            settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
            okButton.setText(getString(R.string.confirm));
            settingLayout.setOnClickListener(confirmClickListener);
            selectedText = (TextView) findViewById(R.id.text_selected);

        } else {

            // Records mode wires the edit bar. These listeners use views from initEdit, initSearch
            // and initSelectTitle, so those calls run first.
            initEdit();
            initSearch();
            initSelectTitle(getString(R.string.sms));

            button_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    exitEditMode();
                }
            });

            button_select.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The label decides the direction as in toggleSelectAll, but selection goes
                    // through the manager. The action buttons are enabled only when the manager
                    // reports at least one selected message.
                    String buttonTxt = button_select.getText().toString();
                    boolean select = buttonTxt.equals(getString(R.string.select_all));
                    button_select.setText(select ? getString(R.string.cancel_select_all) : getString(R.string.select_all));
                    dataManager.setAllSelected(select);
                    setEditStatus(dataManager.getSelectedSmses().size() == 0 ? false : true);

                    threadAdapter.setAllChecked(select);
                }
            });

            edit_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // After confirmation, the manager deletes the selected messages on a new
                    // thread while the loading dialog is shown.
                    String m = getString(R.string.confirm_delete_from_charger);
                    DialogHelper.showSuccessTwoButtons(activity, m, getString(R.string.confirm), new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            DialogHelper.showLoadingMessage(activity, activity.getString(R.string.default_hud_tips));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dataManager.deleteSms(activity);
                                }
                            }).start();
                        }
                    }, getString(R.string.cancel), null);
                }
            });

            edit_move.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            edit_paste.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Restoring writes to the phone's SMS store, which from KitKat on requires the
                    // default SMS app. If this app is not the default, the current default package
                    // is saved under DEFAULT_SMS_APP_KEY and the system prompt is started with
                    // code 123, and the tap ends there. onActivityResult handles only
                    // REQUEST_CODE_ADD, so the restore needs another tap after the switch.
                    if (((SmsCategory) syncCategory).isSupportDefaultSmsApp(activity)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String defaultSmsPkg = Telephony.Sms.getDefaultSmsPackage(activity);
                        String ourPkg = getPackageName();
                        if (!ourPkg.equals(defaultSmsPkg)) {
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DEFAULT_SMS_APP_KEY", defaultSmsPkg).apply();
                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                            startActivityForResult(intent, 123);
                            return;
                        }
                    }
                    String m = getString(R.string.confirm_restore_to_phone);
                    DialogHelper.showErrorTwoButtons(activity, m, getString(R.string.confirm), new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // When the manager calls stop, the screen leaves edit mode, which
                            // clears the selection.
                            dataManager.restoreSms(ActivityBackupSMS.this, new Stoppable() {
                                @Override
                                public void stop() {
                                    exitEditMode();
                                }
                            });
                        }
                    }, getString(R.string.cancel), null);
                }
            });

            // The popup actions here only close the more popup.
            listenerShare = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupManager.dismissMorePopup();
                }
            };

            listenerDetail = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupManager.dismissMorePopup();
                }
            };

            listenerCut = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupManager.dismissMorePopup();
                }
            };

            listenerPaste = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    PopupManager.dismissMorePopup();
                }
            };

            layout_edit.setVisibility(View.GONE);
        }

        // Both layouts must define list_main and nullList. Settings mode uses backup_check and
        // still calls updateEmptyView.
        threadListView = (ListView) findViewById(R.id.list_main);
        emptyListLayout = (RelativeLayout) findViewById(R.id.nullList);

        threadListView.setDividerHeight(0);

        threadListView.setOnItemClickListener(new ThreadItemClickListener());

        threadListView.setOnItemLongClickListener(new ThreadItemLongClickListener());

        threadListView.setOnScrollListener(scrollListener);

        displayItems.clear();

        // The adapter is created once over displayItems. Settings mode uses adapter mode 0 like
        // the backup page, and records mode uses mode 1.
        if (threadAdapter == null){
            if(type == 2){
                threadAdapter = new SmsBackupMenuAdapter(0,this, displayItems);
            }else {
                threadAdapter = new SmsBackupMenuAdapter(type, this, displayItems);
            }
        }

        threadListView.setAdapter(threadAdapter);
        DialogHelper.showLoadingMessage(ActivityBackupSMS.this, getString(R.string.default_hud_tips));
    }


    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // Keeps the visible row count and the last visible index. A first row of 10 with 5 rows
        // shown gives 14.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ActivityBackupSMS.this.visibleCount = visibleItemCount;
            ActivityBackupSMS.this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        }

        public void onScrollStateChanged(AbsListView arg0, int scrollState) {
            if (scrollState == 0) {
                int lastVisibleIndex = ActivityBackupSMS.this.lastVisibleIndex;
                int totalCount = ActivityBackupSMS.this.threadAdapter.getCount();
            }
        }
    };

    class ThreadItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int list_index, long id) {
            if (type == 0) {
                if (TextUtils.isEmpty(mThreads.get(list_index).getSmses().get(0).getPerson())) {
                    ActivityChat.TITLE = mThreads.get(list_index).getSmses().get(0).getAddress();
                } else {
                    ActivityChat.TITLE = mThreads.get(list_index).getSmses().get(0).getPerson();
                }
                ActivityChat.type = 0;
                ActivityChat.all_check = threadAdapter.getItemAt(list_index).visible;
                ActivityChat.list_index = list_index;
                openPage(ActivityChat.class);
            }else if(type == 1){
                if(!editMode) {
                    if (TextUtils.isEmpty(mThreads.get(list_index).getSmses().get(0).getPerson())) {
                        ActivityChat.TITLE = mThreads.get(list_index).getSmses().get(0).getAddress();
                    } else {
                        ActivityChat.TITLE = mThreads.get(list_index).getSmses().get(0).getPerson();
                    }
                    ActivityChat.type = 1;
                    ActivityChat.list_index = list_index;

                    Intent intent = new Intent(ActivityBackupSMS.this, ActivityChat.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("TagId", tagId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
    }

    class ThreadItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
            toggleEditMode();
            update_checked_item(pos, true);
            setEditStatus(dataManager.getSelectedSmses().size() == 0 ? false : true);
            threadAdapter.getItemAt(pos).visible = true;
            threadAdapter.notifyDataSetChanged();

            return false;
        }
    }

    /**
     * Selects or clears a whole thread. In edit mode, each message's own flag is set and the
     * action buttons follow the manager's selected count. Otherwise, totals are recomputed and
     * each message's byte in pimSelectedInfo at its scan id is set, so scan ids must lie within
     * that array. Both loops walk getCount() messages, which equals the number loadSmsData added
     * to the thread.
     */
    public void update_checked_item(int list_index, boolean checked) {
        if (editMode) {
            SmsThreadModel thread = mThreads.get(list_index);
            thread.setSelectedCount(checked ? thread.getCount() : 0);
            thread.setSelected(checked);
            for (int i = 0; i < thread.getCount(); i ++) {
                SmsModel sms = thread.getSmses().get(i);
                sms.setSelected(checked);
            }
            setEditStatus(dataManager.getSelectedSmses().size() == 0 ? false : true);
        } else {
            SmsThreadModel thread = mThreads.get(list_index);
            thread.setSelectedCount(checked ? thread.getCount() : 0);
            thread.setSelected(checked);
            updateSelectedSmsesStatus();
            for (int i = 0; i < thread.getCount(); i++) {
                SmsModel sms = thread.getSmses().get(i);
                ((PimCategory)syncCategory).pimSelectedInfo[sms.getScanId()] = (byte) (checked ? 1 : 0);
            }
        }
    }

    private void toggleEditMode() {
        if (layout_edit.getVisibility() == View.VISIBLE) {
            exitEditMode();
        } else {
            enterEditMode();
        }
    }

    /**
     * Exchange sort on each thread's first message date, with later dates first. Dates 1, 3, 2
     * become 3, 1, 2 after the first pass and 3, 2, 1 after the second. It is quadratic in the
     * thread count, and equal dates can change their relative order.
     */
    private void sortThreadsByDate() {
        if (mThreads != null) {
            for (int i = 0; i < mThreads.size() - 1; i++) {
                int index = i + 1;
                for (int j = index; j < mThreads.size(); j++) {
                    Date d1 = new Date(mThreads.get(i).getSmses().get(0).getDate());
                    Date d2 = new Date(mThreads.get(j).getSmses().get(0).getDate());
                    if (d1.before(d2)) {
                        SmsThreadModel temp = mThreads.get(i);
                        mThreads.set(i, mThreads.get(j));
                        mThreads.set(j, temp);
                    }
                }
            }
        }
    }

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Commits the draft selection. The selection bytes for getCount() messages are copied
            // over the checked bytes, and the count and flag follow. Leaving by back skips this
            // copy, so the checked state stays as it was.
            System.arraycopy(((PimCategory) syncCategory).pimSelectedInfo, 0,
                    ((PimCategory) syncCategory).pimCheckedInfo, 0, syncCategory.getCount());
            syncCategory.setCheckedCount(syncCategory.getSelectedCount());
            syncCategory.setChecked(syncCategory.isSelected());
            dataManager.removeDataChangeListener(ActivityBackupSMS.this);
            activity.finish();
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info("ActivityBackupSMS", "onActivityResult: " + requestCode + " | " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // After messages are added, the static mode becomes records and the SMS category is backed
        // up when selected. Other request codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ADD:
                if (resultCode == RESULT_OK) {
                    type = 1;
                    SyncCategory category = CategoryManager.getInstance().getCategory(CategoryCode.SMS);
                    if (category.isSelected()) {
                        backupCategory(category);
                    }
                }
                break;
        }
    }

    @Override
    protected void onFilesBackedUp(List<Charger.FileEntry> entries) {
        AppLogger.debug("ActivityBackupSMS", "onChargerDataChanged");
        // After a backup, the static mode becomes records, which also affects screens created
        // later. The manager then reloads its history and the list for tagId before a fresh load
        // rebuilds the threads.
        type = 1;
        dataManager.loadBackupHistory();
        dataManager.readSmsToList(tagId);
        this.startLoadThread();
    }
}
