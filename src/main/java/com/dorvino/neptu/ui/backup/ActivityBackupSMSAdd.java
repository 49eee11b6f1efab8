/*
 * Lists the SMS messages found by a background scan, grouped into one row per phone number, and
 * lets the user choose which threads to back up. onCreate builds the views and waits for the scan,
 * and onScanCompleted then clears the category's selection and groups messages on a worker thread
 * before the list is filled on the UI thread. Selection is kept at two levels: per-thread selected
 * counts in the static mThreads, and per-message flags in the category's pimSelectedInfo array,
 * indexed by scan id. Confirming copies the selected state into the checked state, and static
 * fields pass the chosen thread to ActivityChatAdd.
 */
package com.dorvino.neptu.ui.backup;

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
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SmsThreadModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.SmsBackupMenuAdapter;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityBackupSMSAdd extends ActivityBase {

    Button okBtn;
    LinearLayout settingLinearLayout;
    TextView text_selected;
    private List<SmsModel> smses;
    /**
     * Static, so it outlives this screen and can be read by other screens; position i matches row
     * i of the adapter because both are built from the same sorted order.
     */
    public static List<SmsThreadModel> mThreads = new ArrayList<SmsThreadModel>();

    ListView listView;
    ArrayList<BaseItem> listItems = new ArrayList<BaseItem>();
    SmsBackupMenuAdapter adapter;
    ArrayList<BaseItem> adapterItems = new ArrayList<BaseItem>();

    int visibleItemCount;
    int lastVisibleIndex = 0;

    public static int type;

    public ActivityBackupSMSAdd() {
        super();
        // Fetched once per instance; every selection total and flag below is read from and written
        // to this SMS category.
        syncCategory = com.dorvino.neptu.backup.CategoryManager.getInstance().getCategory(CategoryCode.SMS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_check);

        initViews();

        initTitleViews();
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        setTitle(getString(R.string.sms_on_phone));

        setButtonTitleLeftClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If the scan is already done, the list is filled at once; otherwise a loading dialog is
        // shown and this activity is registered so onScanCompleted runs when the scan ends.
        if (backgroundScanService.isScanFinished()) {
            onScanCompleted();
        } else {
            DialogHelper.showLoading(activity);
            backgroundScanService.setScanListener(this);
        }

    }


    @Override
    public void onScanCompleted() {

        // Both the pending (selected) and committed (checked) totals are cleared, so each visit
        // starts with nothing chosen; only the confirm listener sets the checked values again.
        syncCategory.setSelectedCount(0);
        syncCategory.setSelectedSize(0);
        syncCategory.setCheckedCount(0);
        syncCategory.setCheckedSize(0);
        syncCategory.setChecked(false);
        syncCategory.setSelected(false);

        ((PimCategory) syncCategory).setSelectAllPimItems(false);

        if (text_selected != null) {
            String sizeText = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
            text_selected.setText("(" + sizeText + ")");
        }

        // Grouping can be slow, so it runs off the UI thread; loadThreads posts the list update
        // back with runOnUiThread.
        new Thread(loadSmsTask).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on return from the per-thread screen: totals are recomputed, and a row shows as
        // ticked when its thread has at least one selected message.
        if (adapter != null && adapter.items.size() > 0) {
            updateSelectedSmsesStatus();
            AppLogger.info("ActivityBackupSMSAdd", "thread count = " + mThreads.size() + " list size = " + adapter.items.size());
            for (int i = 0; i < mThreads.size(); i++) {
                adapter.items.get(i).visible = mThreads.get(i).getSelectedCount() > 0;
            }
            adapter.notifyDataSetChanged();
            AppLogger.info("ActivityBackupSMSAdd", "onResume");
        }
    }

    private void selectAll(boolean check) {
        // Sets the first getCount() per-message flags to 1 or 0, so they match the bulk choice
        // applied to the threads below.
        Arrays.fill(((PimCategory) syncCategory).pimSelectedInfo, 0, syncCategory.getCount(), (byte) (check ? 1 : 0));
        for (int i = 0; i < mThreads.size(); i++) {
            if (check) {
                mThreads.get(i).setSelectedCount(mThreads.get(i).getCount());
            } else {
                mThreads.get(i).setSelectedCount(0);
            }
            mThreads.get(i).setSelected(check);
        }
    }

    /**
     * Sums over all threads: a selected thread adds its whole size, even when only some of its
     * messages are selected. The select-all button state is true only when every message is
     * selected; for threads of 3 and 2 messages with only the first fully selected, selectedCount
     * is 3 and allCount 5, so it is false. With no threads, 0 equals 0 and it is true.
     */
    public void updateSelectedSmsesStatus() {
        long size = 0L;
        int selectedCount = 0;
        int allCount = 0;
        for (SmsThreadModel candidate : mThreads) {
            if (candidate.isSelected()) {
                size += candidate.getSize();
               selectedCount += candidate.getSelectedCount();
            }
            allCount += candidate.getCount();
        }
        syncCategory.setSelectedSize(size);
        syncCategory.setSelectedCount(selectedCount);
        if (selectedCount > 0) {
            syncCategory.setSelected(true);
        }else
            syncCategory.setSelected(false);
        if (text_selected != null) {
            String sizeText = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
            text_selected.setText("(" + sizeText + ")");
        }
        setButtonTitleRightStatus(selectedCount == allCount);
    }

    Runnable loadSmsTask = new Runnable() {

        @Override
        public void run() {
            loadThreads();
        }

    };



    private void loadThreads() {
        // Reads the same SMS category that the constructor stored, cast to reach its message list.
        smses  = ((SmsCategory)com.dorvino.neptu.backup.CategoryManager.getInstance().getCategory(CategoryCode.SMS)).getSmses();
        AppLogger.info("ActivityBackupSMSAdd", "size: " + smses.size() + " | " + syncCategory.getGroup());

        // group the messages into threads by normalized address
        Map<String, SmsThreadModel> tmp = new HashMap<String, SmsThreadModel>();
        mThreads.clear();
        for (SmsModel sms : smses) {
            SmsThreadModel thread;
            // Keyed by the normalized number, so different spellings of one number fall into one
            // thread; the first message creates the thread with count 1 and later ones add 1.
            // Three messages from two numbers give two threads, with counts 2 and 1, in order of
            // first appearance.
            if (!tmp.containsKey(UiHelper.normalizePhoneNumber(sms.getAddress()))) {
                thread = new SmsThreadModel();
                thread.setCount(1);
                mThreads.add(thread);
                tmp.put(UiHelper.normalizePhoneNumber(sms.getAddress()), thread);
            } else {
                thread = tmp.get(UiHelper.normalizePhoneNumber(sms.getAddress()));
                thread.setCount(thread.getCount() + 1);
            }
            thread.addSms(sms);
        }
        for (SmsThreadModel thread : mThreads) {
            // Messages are sorted first because sortThreads and the row text both use element 0 of
            // each thread; no thread is empty, since one is created only when a message is added
            // to it.
            thread.sortSms();
            thread.setAll_selected(false);
            thread.setSelectedCount(0);
        }
        sortThreads();
        AppLogger.info("ActivityBackupSMSAdd", "updateListData");
        AppLogger.info("ActivityBackupSMSAdd", "threads count: " + mThreads.size());
        AppLogger.info("ActivityBackupSMSAdd", "sms count: " + smses.size());
        listItems.clear();
        // One row per thread in sorted order; the name falls back to the address when the contact
        // name is empty, and the preview is the body of the thread's first message.
        for (int i = 0; i < mThreads.size(); i++) {
            BaseItem item = new BaseItem();
            item.iconRes = R.mipmap.contact;
            SmsModel sms1 = mThreads.get(i).getSmses().get(0);
            item.name = TextUtils.isEmpty(sms1.getPerson()) ? sms1.getAddress() : sms1.getPerson();
            item.primaryText = sms1.getBody();
            listItems.add(item);
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateListData();
            }
        });

    }

    private void updateListData() {
        // adapterItems is the list handed to the adapter, so appending here changes its rows;
        // initViews cleared it beforehand.
        adapterItems.addAll(listItems);
        adapter.setAllChecked(syncCategory.isChecked());

       setButtonTitleRightStatus(syncCategory.isChecked());

        adapter.notifyDataSetChanged();
        DialogHelper.dismissLoading();
    }
    final void toggleSelectAll() {

        // The button's own text holds the state: if it reads select-all, this press selects
        // everything, and the text flips. selectAll must run before updateSelectedSmsesStatus,
        // because the totals are read from the thread objects.
        boolean ifCheckAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(ifCheckAll ? R.string.cancel_select_all : R.string.select_all);
        adapter.setAllChecked(ifCheckAll);
        selectAll(ifCheckAll);
        updateSelectedSmsesStatus();
}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    final void initViews() {

        // The OK button and the settings layout share the confirm listener, so tapping either one
        // commits the selection.
        okBtn = (Button) findViewById(R.id.button_ok);
        okBtn.setOnClickListener(confirmClickListener);
        settingLinearLayout = (LinearLayout) findViewById(R.id.layout_setting);
        okBtn.setText(getString(R.string.confirm));
        settingLinearLayout.setOnClickListener(confirmClickListener);

        text_selected = (TextView) findViewById(R.id.text_selected);
        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ThreadItemClickListener());
        listView.setOnScrollListener(scrollListener);
        adapterItems.clear();
        if (adapter == null) {
            adapter = new SmsBackupMenuAdapter(0, this, adapterItems);
        }

        listView.setAdapter(adapter);
        // The loading message stays up until updateListData dismisses it.
        DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
    }

    class ThreadItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
            // The title, the row's tick state and the row index are passed through static fields
            // before the page opens; list_index lets that screen find the same thread in mThreads.
            if (TextUtils.isEmpty(mThreads.get(index).getSmses().get(0).getPerson())) {
                ActivityChatAdd.TITLE = mThreads.get(index).getSmses().get(0).getAddress();
            } else {
                ActivityChatAdd.TITLE = mThreads.get(index).getSmses().get(0).getPerson();
            }
            ActivityChatAdd.type = 0;
            ActivityChatAdd.all_check = adapter.getItemAt(index).visible;
            ActivityChatAdd.list_index = index;
            openPage(ActivityChatAdd.class);
        }

    }

    /**
     * Sets a thread to all or none of its messages, then writes a flag for each of its messages at
     * the message's scan id, which must lie inside pimSelectedInfo. Calling
     * updateSelectedSmsesStatus before the flags are written is fine, because the totals read only
     * the thread objects.
     */
    public void update_checked_item(int position, boolean checked) {
        SmsThreadModel thread = mThreads.get(position);

        thread.setSelectedCount(checked ? thread.getCount() : 0);
        thread.setSelected(checked);
        updateSelectedSmsesStatus();
        for (int i = 0; i < thread.getCount(); i++) {
            SmsModel sms = thread.getSmses().get(i);
            ((PimCategory) syncCategory).pimSelectedInfo[sms.getScanId()] = (byte) (checked ? 1 : 0);
        }
    }




    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Commits the choice: the first getCount() flags are copied from selected to checked
            // along with the count and overall state, and -1 is Activity.RESULT_OK.
            System.arraycopy(((PimCategory) syncCategory).pimSelectedInfo, 0, ((PimCategory) syncCategory).pimCheckedInfo, 0, syncCategory.getCount());
            syncCategory.setCheckedCount(syncCategory.getSelectedCount());
            syncCategory.setChecked(syncCategory.isSelected());
            setResult(-1);
            activity.finish();
        }

    };

    // sorts the threads by the date of their first message, newest first
    private void sortThreads() {
        // An exchange sort with quadratic cost: two threads swap when the one at i is older than
        // the one at j, so dates 5, 9, 7 end as 9, 7, 5, and equal dates are never swapped.
        if (mThreads != null) {
            for (int i = 0; i < mThreads.size() - 1; i++) {
                for (int j = i + 1; j < mThreads.size(); j++) {
                    if (new Date(mThreads.get(i).getSmses().get(0).getDate())
                            .before(new Date(mThreads.get(j).getSmses().get(0).getDate()))) {
                        SmsThreadModel tmp = mThreads.get(i);
                        mThreads.set(i, mThreads.get(j));
                        mThreads.set(j, tmp);
                    }
                }
            }
        }
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if ((lastVisibleIndex == adapter.getCount())) {
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // 拖动
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ActivityBackupSMSAdd.this.visibleItemCount = visibleItemCount;
            // Index of the last row on screen; with rows 10 to 14 visible, it is 10 + 5 - 1 = 14.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        }


    };
}
