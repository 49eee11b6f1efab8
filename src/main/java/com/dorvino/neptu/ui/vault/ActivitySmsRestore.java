/*
 * Lists the SMS messages of the SMS sync category grouped into conversation threads, and records
 * which threads are selected. A background thread loads the messages and groups them by normalized
 * address; then the UI thread replaces the static mThreads, sorts it, builds one row per thread
 * and dismisses the loading dialog. Selection changes, whether all at once, per thread, or from
 * ActivityChatRestore on resume, end in updateSelectedSmsesStatus, which writes totals into
 * syncCategory. Confirm copies the selected totals into the checked ones. The data-change listener
 * added in onCreate is removed on back, on the left title button and on confirm.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SmsThreadModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.SmsRestoreAdapter;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SMS RESTORE ITEM PAGE
 */
public class ActivitySmsRestore extends ActivityBase implements DataChangeListener {

    /**
     * Only 0 lets a row tap open the conversation screen.
     */
    public static int type = 0;
    Button confirmButton;
    LinearLayout settingLayout;
    ListView listView;
    SmsRestoreAdapter adapter;
    /**
     * Static, so it survives between visits; sets the right title label in onCreate and the
     * adapter state after each load.
     */
    public static boolean all_check = false;
    /**
     * Static and shared: index i matches adapter row i because rows are built from it after
     * sorting, and ActivityChatRestore receives indexes into it.
     */
    public static List<SmsThreadModel> mThreads = new ArrayList<SmsThreadModel>();
    /**
     * Rows built from mThreads; displayedItems is the list the adapter wraps, refilled from these.
     */
    ArrayList<BaseItem> threadItems = new ArrayList<BaseItem>();
    ArrayList<BaseItem> displayedItems = new ArrayList<BaseItem>();
    int visibleCount;
    TextView selectedSizeText;

    /**
     * True from the start of a load until showThreads runs on the UI thread; onDataChanged starts
     * no load while it is set.
     */
    private boolean loading = false;
    int lastVisibleIndex = 0;

    private SmsSyncManager smsRepository = SmsSyncManager.getInstance();

    public ActivitySmsRestore() {
        // Assigned in the constructor, so syncCategory is set before onCreate or any listener uses
        // it.
        this.syncCategory = SyncHandler.getInstance().getCategory(CategoryCode.SMS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_check);
        findViewById(R.id.backup_check_layout).setBackgroundResource(R.mipmap.vault_bg);
        ((Button)findViewById(R.id.button_ok)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
        ((TextView)findViewById(R.id.text_selected)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
        initViews();
        initTitleViews();
        // The initial label follows the static all_check from the previous visit.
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
                smsRepository.removeDataChangeListener(ActivitySmsRestore.this);
                ActivitySmsRestore.this.finish();
            }
        });
        this.smsRepository.addDataChangeListener(this);
        setSensitivePage();

        // Clears both the selected and the checked totals, so opening the page discards any
        // earlier confirmed selection, then loads.
        resetSelectionAndLoad();
    }

    private void resetSelectionAndLoad() {
        this.syncCategory.setSelectedCount(0);
        this.syncCategory.setSelectedSize(0);

        this.syncCategory.setCheckedCount(0);
        this.syncCategory.setCheckedSize(0);

        this.syncCategory.setChecked(false);
        this.syncCategory.setSelected(false);


        startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.info("ActivitySmsRestore", "onResume");

        // Skipped on the first resume, when the adapter is still empty. Afterwards it picks up
        // selections made in ActivityChatRestore; the loop assumes adapter items and mThreads come
        // from the same load and have equal length.
        if (this.adapter != null && this.adapter.items.size()>0) {
            updateSelectedSmsesStatus();
            AppLogger.info("ActivitySmsRestore", "thread count = " + mThreads.size() + " list size = " + adapter.items.size());
            for (int i = 0; i < mThreads.size(); i++) {
                // A row shows as checked when any of its messages is selected, for example 2 of 5.
                adapter.items.get(i).visible = (mThreads.get(i).getSelectedCount() > 0);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void selectAllThreads(boolean selected) {
        for (int x = 0; x < mThreads.size(); x++) {
            // Selecting a thread selects all of its messages; deselecting sets the count to 0.
            mThreads.get(x).setSelectedCount(selected ? mThreads.get(x).getCount() : 0);
            mThreads.get(x).setSelected(selected);
        }
    }

    /**
     * Sums over selected threads only, using each thread's full size. For example, selected
     * threads of 1200 and 800 bytes with 3 and 2 selected messages give size 2000 and count 5.
     */
    public void updateSelectedSmsesStatus() {
        long size = 0;
        int total = 0;
        boolean selected = false;

        for (SmsThreadModel thread : mThreads) {
            if (thread.isSelected()) {
                size += thread.getSize();
                total += thread.getSelectedCount();
            }
        }

        this.syncCategory.setSelectedSize(size);
        this.syncCategory.setSelectedCount(total);
        // The local selected is always false, so the category counts as selected exactly when
        // total > 0.
        this.syncCategory.setSelected(total > 0 ? true : selected);

        String strSize = StorageUtils.formatGigabytes(this.syncCategory.getSelectedSize());
        selectedSizeText.setText(strSize);
    }

    private void startLoading() {
        this.loading = true;
        new Thread(loadRunnable).start();
    }

    /**
     * A change reported while a load is running starts no second load.
     */
    @Override
    public void onDataChanged() {
        if (!loading) {
            loading = true;
            AppLogger.info("ActivitySmsRestore", "onDataChanged");
            new Thread(loadRunnable).start();
        }
    }

    /**
     * Written on the load thread and read by the posted Runnable for its log line.
     */
    private List<SmsModel> smsList;

    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadThreads();
        }
    };

    private void loadThreads() {
        // The query and grouping run on a background thread. Messages are grouped by normalized
        // address, so format variants of one address share a thread.
        smsList = this.smsRepository.getSmsesByGroup(this.syncCategory.getGroup());
        AppLogger.info("ActivitySmsRestore", "size: " + smsList.size() + " | " + this.syncCategory.getGroup());
        Map<String, SmsThreadModel> threadMap = new HashMap<String, SmsThreadModel>();
        final List<SmsThreadModel> threads = new ArrayList<SmsThreadModel>();
        SmsThreadModel currentThread;
        for (SmsModel sms : smsList) {
            // Every message starts unselected on each load.
            sms.setSelected(false);
            if (threadMap.containsKey(UiHelper.normalizePhoneNumber(sms.getAddress()))) {
                currentThread = threadMap.get(UiHelper.normalizePhoneNumber(sms.getAddress()));
                currentThread.setCount(currentThread.getCount() + 1);
            } else {
                // A thread is created at its first message, so each one holds at least one; get(0)
                // later relies on this.
                currentThread = new SmsThreadModel();
                currentThread.setCount(1);
                threads.add(currentThread);
                threadMap.put(UiHelper.normalizePhoneNumber(sms.getAddress()), currentThread);
            }
            currentThread.addSms(sms);
        }

        for (SmsThreadModel model : threads) {
            // Message order inside a thread comes from sortSms; getSmses().get(0) then supplies
            // the row's name, preview and sort date.
            model.sortSms();
            model.setAll_selected(false);
            model.setSelectedCount(0);
        }

        // The adapter, dialog and shared thread list may only be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mThreads.clear();
                mThreads.addAll(threads);

                // Sorting before the rows are built keeps row i aligned with mThreads[i].
                sortThreads();

                AppLogger.info("ActivitySmsRestore", "threads count: " + mThreads.size() + ",sms count:" + smsList.size());

                threadItems.clear();

                for (int i = 0; i < mThreads.size(); i++) {
                    BaseItem item = new BaseItem();
                    item.iconRes = R.mipmap.contact;
                    SmsModel sms = mThreads.get(i).getSmses().get(0);
                    // Falls back to the raw address when the message has no person.
                    item.name = TextUtils.isEmpty(sms.getPerson()) ? sms.getAddress() : sms.getPerson();
                    item.primaryText = sms.getBody();
                    threadItems.add(item);
                }
                showThreads();
            }
        });
    }

    /**
     * Refills the adapter's own list, so a notify is enough. loading is cleared last, so a change
     * reported after this point triggers a fresh load.
     */
    private void showThreads() {
        displayedItems.clear();
        displayedItems.addAll(threadItems);

        // After the reset in onCreate, isChecked is false here.
        adapter.setAllChecked(all_check);
        setButtonTitleRightStatus(syncCategory.isChecked());
        adapter.notifyDataSetChanged();

        DialogHelper.dismissLoading();

        loading = false;
    }

    /**
     * The label is the state: if it reads select_all, nothing is all-selected yet, so a tap
     * selects all and flips the label. The adapter, the repository's messages, the thread models
     * and the totals are updated in turn.
     */
    final void toggleSelectAll() {

        String currentStatus = buttonTitleRight.getText().toString();
        boolean allChecked = currentStatus.equals(getString(R.string.select_all));

        buttonTitleRight.setText(allChecked ? R.string.cancel_select_all : R.string.select_all);
        adapter.setAllChecked(allChecked);
        this.smsRepository.setAllSelected(allChecked);

        selectAllThreads(allChecked);

        this.syncCategory.setSelected(allChecked);
        updateSelectedSmsesStatus();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is removed before finishing; the event still goes to super.
        if (keyCode == event.KEYCODE_BACK) {
            smsRepository.removeDataChangeListener(this);
            activity.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    // binds the views and the list adapter
    final void initViews() {
        confirmButton = (Button) this.findViewById(R.id.button_ok);
        confirmButton.setOnClickListener(confirmClickListener);

        settingLayout = (LinearLayout) this.findViewById(R.id.layout_setting);

        confirmButton.setText( getString(R.string.confirm));

        // Tapping the settings layout acts as confirm.
        settingLayout.setOnClickListener(confirmClickListener);
        selectedSizeText = (TextView)findViewById(R.id.text_selected);

        listView = (ListView) this.findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ThreadItemClickListener());
        listView.setOnScrollListener(scrollListener);

        displayedItems.clear();
        if (adapter == null) {
            // Kept on displayedItems itself, so later clear/addAll plus notify is enough to update
            // it.
            adapter = new SmsRestoreAdapter(0, this, displayedItems);
        }
        listView.setAdapter(adapter);

        // Stays up until showThreads dismisses it after the first load.
        DialogHelper.showLoadingMessage(ActivitySmsRestore.this, getString(R.string.default_hud_tips));

    }

    /**
     * index must be valid in mThreads; the repository is told through the thread id of the
     * thread's first message.
     */
    public void update_checked_item(int index, boolean checked) {
        SmsThreadModel thread = mThreads.get(index);
        thread.setSelectedCount(checked ? thread.getCount() : 0);
        thread.setSelected(checked);

        this.smsRepository.setSelectedByThread(thread.getSmses().get(0).getThreadId(), checked);
        updateSelectedSmsesStatus();
    }

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only confirm copies the selected values into the checked ones; leaving by back or
            // the title button keeps the checked values cleared in onCreate.
            syncCategory.setCheckedCount(syncCategory.getSelectedCount());
            syncCategory.setChecked(syncCategory.isSelected());
            syncCategory.setCheckedSize(syncCategory.getSelectedSize());

            smsRepository.removeDataChangeListener(ActivitySmsRestore.this);
            activity.finish();
        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            // For example, with first visible row 10 and 6 visible rows, this gives 15.
            lastVisibleIndex = visibleItemCount + firstVisibleItem - 1;
        }
    };

    class ThreadItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int list_index, long id) {
            if (type == 0) {
                if (TextUtils.isEmpty(mThreads.get(list_index).getSmses().get(0).getPerson())) {
                    ActivityChatRestore.TITLE = mThreads.get(list_index).getSmses().get(0).getAddress();
                } else {
                    ActivityChatRestore.TITLE = mThreads.get(list_index).getSmses().get(0).getPerson();
                }
                // Passes the row's checked state, its index into mThreads and a title (person,
                // else address) through static fields before opening.
                ActivityChatRestore.all_check = adapter.getEntry(list_index).visible;
                ActivityChatRestore.list_index = list_index;
                openPage(ActivityChatRestore.class);
            }
        }
    }

    // sorts the threads by the date of their first message, newest first
    private void sortThreads() {
        if (mThreads != null) {
            // Exchange sort on getDate() millis; equal dates are never swapped. Example: dates
            // 100, 300, 200 become 300, 100, 200, then 300, 200, 100.
            for (int n = 0; n < mThreads.size() - 1; n = n + 1) {
                for (int p = n + 1; p < mThreads.size(); p = p + 1) {
                    Date date = new Date(mThreads.get(n).getSmses().get(0).getDate());
                    Date date1 = new Date(mThreads.get(p).getSmses().get(0).getDate());
                    if (date.before(date1)) {
                        SmsThreadModel tempmsg = mThreads.get(n);
                        mThreads.set(n, mThreads.get(p));
                        mThreads.set(p, tempmsg);
                    }
                }
            }
        }

    }

}
