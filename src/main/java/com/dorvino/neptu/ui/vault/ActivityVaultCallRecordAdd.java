/*
 * Lets the user pick call-log threads for the vault. Once the background scan has finished, a
 * worker thread groups the call-log category's records by cached name or phone number. It then
 * sorts each group, sorts the groups newest first, and builds one list item per group. Selection
 * is kept in two places that must stay in step: per-thread counts and flags on the static mThreads
 * list, and the per-record pimSelectedInfo byte array on the category, indexed by each record's
 * scan id. Confirming copies the selected array into the checked array before finishing.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CallLogThreadModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CallRecordAdapter;
import com.dorvino.neptu.util.DialogHelper;

import common.util.CommonUtils;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityVaultCallRecordAdd extends ActivityBase {

    /**
     * Filled in loadCallLogs from the call-log category and read again by _updateListData, which
     * runs after it on the same worker thread.
     */
    private List<CallLogModel> callLogs;

    /**
     * 每个通话线程对应的列表项
     */
    ArrayList<BaseItem> threadItems = new ArrayList<>();
    /**
     * 用于显示的items
     */
    ArrayList<BaseItem> displayItems = new ArrayList<>();


    /// 标识 ///
    private boolean unusedFlag = false;


    /// 列表页视图 ///
    ListView listMain;
    /**
     * Created once in initViews over displayItems itself, so refreshes work by changing
     * displayItems in place and calling notifyDataSetChanged rather than by handing the adapter a
     * new list.
     */
    CallRecordAdapter adapter;
    ///////////////


    int visibleCount;

    /**
     * Recomputed on every scroll as firstVisibleItem + visibleItemCount - 1; for example, first
     * row 10 with 8 rows visible gives 17.
     */
    int lastVisiblePosition = 0;

    /**
     * Static and read when initViews builds the adapter; a value of 0 also makes refreshListUi
     * sync the adapter's check state and the right title button with the category's checked flag.
     */
    public static int type;//列表显示操作类型
    /**
     * Replaced by a new list on every load; threadItems is built in the same order, item i from
     * thread i, and update_checked_item indexes straight into it.
     */
    public static List<CallLogThreadModel> mThreads;//通话记录所有联系人列表
    public static boolean all_check;//是否全选


    LinearLayout layoutSetting;//确定按钮所在布局
    Button buttonOk;//确定按钮
    TextView selectedText;// 选中大小的文字

    /**
     * 在后台线程中加载通话记录
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the thread started in onScanCompleted, so grouping and sorting stay off the
            // UI thread.
            loadCallLogs();
        }
    };


    // 构造方法 //
    public ActivityVaultCallRecordAdd() {
        // Looked up in the constructor, before onCreate, so syncCategory is set before any
        // listener or scan callback reads it; loadCallLogs looks it up again with the same
        // category code.
        this.syncCategory = CategoryManager.getInstance().getCategory(CategoryCode.CALL_LOG);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_contact);

        // Must run before the listeners below and before onScanCompleted, because they call into
        // the adapter it creates.
        initViews();

        initTitleViews();
        // Checking the title check box only marks rows in the adapter; unlike toggleSelectAll, it
        // leaves mThreads and pimSelectedInfo unchanged.
        setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.setAllChecked(isChecked);
            }
        });
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        setTitle(getString(R.string.call_log_on_phone));
        // Leaving this way reports RESULT_OK without copying the selection into the checked array,
        // so only the confirm listener commits a choice.
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                activity.finish();
            }
        });

        // If the scan is already done, loading starts at once; otherwise a loading dialog is shown
        // and this activity is registered to receive onScanCompleted.
        if (backgroundScanService.isScanFinished()) {
            onScanCompleted();
        } else {
            DialogHelper.showLoading(activity);
            backgroundScanService.setScanListener(this);
        }
    }

    /**
     * 扫描成功之后的报告
     */
    @Override
    public void onScanCompleted() {
        // Resets the category's selected and checked counts and sizes and clears its
        // select-all-items flag, so each load starts with nothing chosen.
        syncCategory.setSelectedCount(0);
        syncCategory.setSelectedSize(0);
        syncCategory.setCheckedCount(0);
        syncCategory.setCheckedSize(0);
        syncCategory.setChecked(false);
        syncCategory.setSelected(true);

        ((PimCategory) syncCategory).setSelectAllPimItems(false);

        // A plain new thread does the loading; loadCallLogs posts its UI work back with
        // runOnUiThread.
        new Thread(refreshRunnable).start();
    }


    private void loadCallLogs() {
        CallLogCategory callLogCategory = (CallLogCategory) CategoryManager.getInstance().getCategory(CategoryCode.CALL_LOG);
        callLogCategory.setSelected(false);
        callLogCategory.setChecked(false);
        callLogs = callLogCategory.getCallLogs();
        AppLogger.info("ActivityVaultCallRecordAdd", "size: " + callLogs.size() + " | " + syncCategory.getGroup());

        // The map finds the existing thread for a repeated key, while mThreads keeps the threads
        // in first-seen order.
        Map<String, CallLogThreadModel> keyMap = new HashMap<String, CallLogThreadModel>();
        CallLogThreadModel threadModel;

        mThreads = new ArrayList<CallLogThreadModel>();
        // 按联系人名字把通话记录分组，没有名字时按号码分组
        for (CallLogModel callLog : callLogs) {
            // A record with a cached name groups under that name even if another record with the
            // same number has no name, so one number can end up in two threads.
            String key = TextUtils.isEmpty(callLog.getCachedName()) ? callLog.getPhoneNumber() : callLog.getCachedName();
            if (!keyMap.containsKey(key)) {
                threadModel = new CallLogThreadModel();
                mThreads.add(threadModel);
                keyMap.put(key, threadModel);
            } else {
                threadModel = keyMap.get(key);
            }
            // Incremented once per record added, so each thread's count equals the number of
            // records it holds.
            threadModel.setCount(threadModel.getCount() + 1);
            threadModel.addCallLog(callLog);
        }
        // 对每一个线程中的记录进行排序。
        for (CallLogThreadModel mThread : mThreads) {
            // Every thread is reset to unselected with a selected count of zero; the list items
            // and the date sort read only the record at index 0, so they depend on the order
            // sortCallLog leaves.
            mThread.sortCallLog();
            mThread.setAll_selected(false);
            mThread.setSelectedCount(0);
        }

        // 对所有的线程进行排序操作。
        sortThreadsByDate();

        // threadItems is filled here on the worker thread; only the copy into displayItems, which
        // the adapter reads, is left to the UI thread.
        _updateListData();

        // 回到UI线程刷新列表
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshListUi();
            }
        });
    }

    private void setAllSelected(boolean allSelected) {
        // Fills the first getCount() entries of pimSelectedInfo with 1 or 0, then gives every
        // thread its full count or 0 and a matching flag; this requires the category count to
        // cover every scan id used as an index in update_checked_item.
        Arrays.fill(((PimCategory) syncCategory).pimSelectedInfo, 0, syncCategory.getCount(), allSelected ? (byte) 1 : 0);
        for (int i = 0; i < mThreads.size(); i++) {
            mThreads.get(i).setSelectedCount(allSelected ? mThreads.get(i).getCount() : 0);
            mThreads.get(i).setSelected(allSelected);
        }
    }

    /**
     * Totals come from mThreads, not from pimSelectedInfo. For example, threads of 3 and 2 records
     * with only the first selected give selectedCount 3 and totalCount 5, so the right title
     * button is set to false; with both selected, 5 equals 5 and it is set to true. It sets
     * selectedText, so it belongs on the UI thread.
     */
    public void updateSelectedCallLogStatus() {
        // 统计所有线程中选中的记录数量和大小
        int selectedCount = 0;
        int totalCount = 0;
        int selectedSize = 0;
        for (CallLogThreadModel mThread : mThreads) {
            if (mThread.isSelected()) {
                selectedCount += mThread.getSelectedCount();
                selectedSize += mThread.getSize();
            }
            totalCount += mThread.getCount();
        }

        syncCategory.setSelectedCount(selectedCount);
        syncCategory.setSelectedSize(selectedSize);

        if (selectedCount > 0) {
            syncCategory.setSelected(true);
        } else {
            syncCategory.setSelected(false);
        }

        selectedText.setText("(" + StorageUtils.formatGigabytes(syncCategory.getSelectedSize()) + ")");

        setButtonTitleRightStatus(selectedCount == totalCount ? true : false);
    }

    /**
     * Runs on the UI thread after loadCallLogs; displayItems is only appended to here and is
     * emptied in initViews.
     */
    private void refreshListUi() {
        displayItems.addAll(threadItems); // 更新到最新的显示的items数据。
        if (type == 0) {
            adapter.setAllChecked(syncCategory.isChecked());
            setButtonTitleRightStatus(syncCategory.isChecked());
        }
        // 数据显示的更新
        adapter.notifyDataSetChanged();
        selectedText.setText("(" + StorageUtils.formatGigabytes(syncCategory.getSelectedSize()) + ")");
        // Closes the loading indicator opened in initViews or onCreate.
        DialogHelper.dismissLoading();
    }

    /**
     * 把每个通话线程的第一条记录转换成列表项。
     */
    private void _updateListData() {
        AppLogger.info("ActivityVaultCallRecordAdd", "updateListData");
        AppLogger.info("ActivityVaultCallRecordAdd", "threads count: " + mThreads.size());
        AppLogger.info("ActivityVaultCallRecordAdd", "call log count: " + callLogs.size());

        // Rebuilt from scratch; item i describes mThreads.get(i) using only its record at index 0,
        // which always exists because a thread is created only when a record is added to it.
        threadItems.clear();
        for (int i = 0; i < mThreads.size(); i++) {
            BaseItem item = new BaseItem();
            item.iconRes = callTypeIcon(mThreads.get(i).getCallLogs().get(0).getType());

            // 有联系人名字时显示名字，否则显示号码
            if (!TextUtils.isEmpty(mThreads.get(i).getCallLogs().get(0).getCachedName())) {
                item.name = mThreads.get(i).getCallLogs().get(0).getCachedName();
            } else {
                item.name = mThreads.get(i).getCallLogs().get(0).getPhoneNumber();
            }

            item.primaryText = formatDuration(mThreads.get(i).getCallLogs().get(0).getDuration());
            item.secondaryText = CommonUtils.formatShortDate(activity, mThreads.get(i).getCallLogs().get(0).getDate());
            threadItems.add(item);
        }
    }

    final void toggleSelectAll() {
        // The current label decides the direction: if it reads select-all, everything is selected
        // and the label becomes cancel-select-all; otherwise everything is cleared and the label
        // switches back.
        boolean selectAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(selectAll ? R.string.cancel_select_all : R.string.select_all));

        // updateSelectedCallLogStatus must come after setAllSelected because it reads the thread
        // flags and counts that call sets.
        adapter.setAllChecked(selectAll);
        setAllSelected(selectAll);
        updateSelectedCallLogStatus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reports RESULT_OK like the left title button, without confirming the selection;
        // both branches hand the key to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    final void initViews() {
        listMain = (ListView) findViewById(R.id.list_main);
        listMain.setDividerHeight(0);
        // Row taps do nothing; selection changes reach this activity through update_checked_item
        // and the title controls instead.
        listMain.setOnItemClickListener(new NoOpItemClickListener());

        listMain.setOnScrollListener(scrollListener);

        buttonOk = (Button) findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(confirmClickListener);

        layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
        // The OK button and its surrounding layout share the confirm listener, so a tap on either
        // one confirms.
        layoutSetting.setOnClickListener(confirmClickListener);

        selectedText = (TextView) findViewById(R.id.text_selected);

        displayItems.clear(); // 清空所有的要显示的items
        // Built only if absent, with the static type as it stands at this moment.
        if (adapter == null) {
            adapter = new CallRecordAdapter(type, this, displayItems);
        }

        listMain.setAdapter(adapter);

        DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));

    }

    /// 确定 ///
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the first getCount() per-record flags from the selected array into
            // pimCheckedInfo, then carries the selected count and flag over to the checked fields.
            System.arraycopy(((PimCategory) syncCategory).pimSelectedInfo, 0, ((PimCategory) syncCategory).pimCheckedInfo, 0, syncCategory.getCount());

            syncCategory.setCheckedCount(syncCategory.getSelectedCount());
            syncCategory.setChecked(syncCategory.isSelected());

            setResult(RESULT_OK);
            activity.finish();
        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int itemsLastIndex = adapter.getCount();
            if (scrollState == SCROLL_STATE_IDLE) {
                int lastIndex = lastVisiblePosition;//最后一条可见item的position
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
        }

    };

    /**
     * 更新选中的某一个线程的所有通话记录的选中状态。
     * @param threadPosition
     * @param checked
     */
    public void update_checked_item(int threadPosition, boolean checked) {
        // threadPosition indexes mThreads directly. The thread gets all or none of its records as
        // its selected count, totals are recomputed, then each record's scan id marks
        // pimSelectedInfo; for example, checking a thread of 4 records sets its count to 4 and
        // four entries to 1.
        CallLogThreadModel threadModel = mThreads.get(threadPosition);

        threadModel.setSelectedCount(checked ? threadModel.getCount() : 0);
        threadModel.setSelected(checked);

        updateSelectedCallLogStatus();

        // 更新线程中所有记录的选中状态。
        for (int j = 0; j < threadModel.getCount(); j++) {
            // Each record's getScanId value is the index into pimSelectedInfo.
            CallLogModel callLog = threadModel.getCallLogs().get(j);
            ((PimCategory) syncCategory).pimSelectedInfo[callLog.getScanId()] = checked ? (byte) 1 : 0;
        }
    }

    /**
     * Its onItemClick returns at once, so tapping a row has no effect at the activity level.
     */
    class NoOpItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            return;
        }
    }

    /**
     * 按每个线程最新一条通话记录的时间，从新到旧排序。
     */
    private void sortThreadsByDate() {

        CallLogThreadModel m;
        // Compares each position i with every later j and swaps when thread i's first record is
        // older, so the newest remaining thread ends at i. Example: dates 5, 9, 7 become 9, 5, 7
        // at j=1, stay so at j=2, then become 9, 7, 5 at i=1; equal dates never swap.
        if (mThreads != null) {
            m = new CallLogThreadModel();

            for (int i = 0; i < mThreads.size() - 1; ++i) {
                int temp = i + 1;
                for (int j = temp; j < mThreads.size(); ++j) {
                    Date t1 = new Date(mThreads.get(i).getCallLogs().get(0).getDate());
                    Date t2 = new Date(mThreads.get(j).getCallLogs().get(0).getDate());
                    if (t1.before(t2)) {
                        m = mThreads.get(i);
                        mThreads.set(i, mThreads.get(j));
                        mThreads.set(j, m);
                    }
                }
            }
        }
    }

    /**
     * Treats duration as seconds and leaves out hours below 3600 and minutes below 60, but always
     * ends with seconds. For example, 3725 gives 1小时2分5秒 (3725/3600 = 1, with 125 left making 2
     * minutes and 5 seconds), 3605 gives 1小时5秒, and 0 gives 0秒.
     */
    private String formatDuration(long duration) {
        String durationString = "";
        if (duration >= 3600) {
            durationString += String.valueOf(duration / 3600) + "小时";
        }
        duration %= 3600;
        if (duration >= 60) {
            durationString += String.valueOf(duration / 60) + "分";
        }
        duration %= 60;
        return durationString + String.valueOf(duration) + "秒";
    }

    /**
     * Type 1 and any unlisted value map to the received icon, 2 to the outgoing icon and 3 to the
     * missed icon.
     */
    private int callTypeIcon(int type) {

        int icon = R.mipmap.recent_recive;

        switch (type) {
            case 1:
                icon = R.mipmap.recent_recive;
                break;

            case 2:
                icon = R.mipmap.recent_out;
                break;

            case 3:
                icon = R.mipmap.recent_missed;
                break;

            default:
                break;
        }

        return icon;

    }

}
