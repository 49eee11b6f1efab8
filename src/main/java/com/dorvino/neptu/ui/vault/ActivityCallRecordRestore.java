/*
 * Shows the call logs of the current sync category's group as one row per caller, and lets the
 * user pick which rows go into the call-log category's selection. onCreate sets up the views and
 * listeners, then calls loadData. loadData clears the category's counters and loads on a worker
 * thread, which groups logs into thread models and builds display rows. The results are handed to
 * the UI thread, stored in the static mThreads and shown by showThreads. A row's position, its
 * index in newItems and its index in mThreads line up, so row checks and select-all reach mThreads
 * by position. The category's selected values follow the user's picks, and confirm copies them
 * into its checked values.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.provider.CallLog;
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
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CallLogThreadModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CallRecordRestoreAdapter;
import com.dorvino.neptu.util.DialogHelper;

import common.util.CommonUtils;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCallRecordRestore extends ActivityBase implements DataChangeListener {
    ListView listView;
    CallRecordRestoreAdapter adapter;
    Button confirmBtn;
    LinearLayout settingLayout;
    TextView selectedFilesText;
    int firstVisibleItem;
    /**
     * Rows built on the worker thread by loadThreads; showThreads copies them into itemsList on
     * the UI thread.
     */
    ArrayList<BaseItem> newItems = new ArrayList<BaseItem>();
    /**
     * The list the adapter was built over. Its contents are replaced rather than the list itself,
     * so the adapter keeps seeing the current rows after notifyDataSetChanged.
     */
    ArrayList<BaseItem> itemsList = new ArrayList<BaseItem>();
    private CallLogHandler dataManager = CallLogHandler.getInstance();
   
    private List<CallLogThreadModel> threads;
    /**
     * Read when the screen opens to pick the right button's label, and by showThreads to pass an
     * all-checked flag to the adapter.
     */
    public static boolean all_check = false;
    /**
     * Static, so it outlives this activity instance; every load replaces it on the UI
     * thread.
     */
    public static List<CallLogThreadModel> mThreads;
    private boolean loading = false;
    private List<CallLogModel> callLogs;


    public ActivityCallRecordRestore()
    {
        // Looked up in the constructor, so syncCategory is already set when onCreate and loadData
        // use it.
        syncCategory = SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.backup_contact);
    	findViewById(R.id.backup_contact_layout).setBackgroundResource(R.mipmap.vault_bg);
        Button btn_button_ok = (Button) findViewById(R.id.button_ok);
        btn_button_ok.setTextColor(getResources().getColor(R.color.vault_home_text_color));
        TextView text_selected = (TextView) findViewById(R.id.text_selected);
        text_selected.setTextColor(getResources().getColor(R.color.vault_home_text_color));
        // Must run before loadData: it creates the adapter and shows the loading dialog that
        // showThreads later updates and dismisses.
        initViews();
        initTitleViews();
        setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              // The header check box passes its state to the adapter as an all-checked flag.
              adapter.setAllChecked(isChecked);
              
            }
        });
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }

        });
        setTitle(getString(R.string.call_log));
        setButtonTitleLeftClick(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// The back key and the confirm action also unregister this listener before the
            	// screen closes.
            	dataManager.removeDataChangeListener(ActivityCallRecordRestore.this);
                finish();
            }
        });
        dataManager.addDataChangeListener(this);
        syncCategory.setSelected(false);
        setSensitivePage();
        loadData();
    }
    
    public void loadData()
    {
        // Clears both the pending (selected) and the committed (checked) values, so a fresh load
        // starts with nothing chosen. Leaving without confirm therefore leaves the checked values
        // at zero.
        syncCategory.setSelectedCount(0);
        syncCategory.setSelectedSize(0);
        syncCategory.setCheckedCount(0);
        syncCategory.setCheckedSize(0);
        syncCategory.setChecked(false);
        syncCategory.setSelected(false);
        startLoading();
    }

    private void startLoading() 
    {
        // Set before the thread starts, so a data change during the load cannot start a second
        // one; showThreads clears it on the UI thread.
        loading = true;
        new Thread(loadRunnable).start();
    }




    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadThreads();
        }
    };

    /**
     * Runs on the worker thread. Logs are grouped by cached name, not by number, so two numbers
     * with the same name share a row. Logs with no cached name are grouped by number.
     */
    private void loadThreads() {
        callLogs = dataManager.getLogsInGroup(syncCategory.getGroup());
        AppLogger.info("ActivityCallRestore","size: "+callLogs.size()+" | "+syncCategory.getGroup());
        Map<String, CallLogThreadModel> numberMap = new HashMap<>();
        
        // The local list shadows the static field, so the worker never changes the list the UI is
        // showing. It is published only inside the UI-thread runnable below.
        final List<CallLogThreadModel> mThreads = new ArrayList<>();
        for (CallLogModel callLog : callLogs) {
            // Each log starts unselected, so a reload discards earlier picks.
            callLog.setSelected(false);
            CallLogThreadModel thread;
            // A log with a cached name joins the row of that name whatever its number. A nameless
            // log from a given number starts or joins the row keyed by that number.
            String key = TextUtils.isEmpty(callLog.getCachedName()) ? callLog.getPhoneNumber() : callLog.getCachedName();
            if (!numberMap.containsKey(key)) {
                thread = new CallLogThreadModel();
                mThreads.add(thread);
                numberMap.put(key, thread);
            } else {
                thread = numberMap.get(key);
            }
            // count is the number of logs in the row. selectAllThreads and
            // updateSelectedCallLogStatus use it as the row's full selection.
            thread.setCount(thread.getCount() + 1);
            thread.addCallLog(callLog);
        }
        for (CallLogThreadModel thread : mThreads) {
            thread.sortCallLog();
            // Each row is reset to unselected after grouping, matching the cleared category
            // counters.
            thread.setAll_selected(false);
            thread.setSelectedCount(0);
        }
        // Sorting must come before the display rows are built. newItems is filled in mThreads
        // order, and row positions are later used to index mThreads.
        sortThreads(mThreads);
        threads = new ArrayList<>(mThreads);
        AppLogger.info("ActivityCallRestore","updateListData");
        AppLogger.info("ActivityCallRestore","threads count: "+mThreads.size());
        AppLogger.info("ActivityCallRestore","call log count: "+callLogs.size());
        newItems.clear();
        for(int i=0;i<mThreads.size();i++){
            BaseItem item=new BaseItem();
            // Each display row shows the first log of its thread after sortCallLog: the call-type
            // icon, the cached name or else the number, the duration and the short date.
            item.iconRes=getCallTypeIcon(mThreads.get(i).getCallLogs().get(0).getType());

            if(!TextUtils.isEmpty(mThreads.get(i).getCallLogs().get(0).getCachedName()))

                item.name= mThreads.get(i).getCallLogs().get(0).getCachedName();
            else
                item.name= mThreads.get(i).getCallLogs().get(0).getPhoneNumber();

            item.primaryText=formatDuration(mThreads.get(i).getCallLogs().get(0).getDuration());

            item.secondaryText= CommonUtils.formatShortDate(activity, mThreads.get(i).getCallLogs().get(0).getDate());

            newItems.add(item);
        }

        // Publishing mThreads and refreshing the adapter happen together on the UI thread, so the
        // rows and the models change at the same time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCallRecordRestore.mThreads = mThreads;
                showThreads();
            }
        });
    }

    private void selectAllThreads(boolean all){
        for(int i=0;i<mThreads.size();i++){
            // Selecting a row marks all its logs (selected count equals count); clearing it sets
            // zero.
            mThreads.get(i).setSelectedCount(all? mThreads.get(i).getCount():0);
            mThreads.get(i).setSelected(all);
        }
    }


    public void updateSelectedCallLogStatus() {
        // Sums only rows flagged selected: size adds the thread size and count adds its selected
        // logs. For example, rows of 3 and 2 logs with only the first selected give 3 of 5, so the
        // right button shows the not-all status.
        long selectedSize = 0;
        int selectedThreadCnt = 0;
        int totalCallLogCnt = 0;
        for (CallLogThreadModel thread : mThreads) {
            if (thread.isSelected()) {
                selectedSize += thread.getSize();
                selectedThreadCnt += thread.getSelectedCount();
            }
            totalCallLogCnt += thread.getCount();
        }
        syncCategory.setSelectedSize(selectedSize);
        syncCategory.setSelectedCount(selectedThreadCnt);
        syncCategory.setSelected(selectedThreadCnt > 0);

        String selectedStr = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
        selectedFilesText.setText(selectedStr);
        setButtonTitleRightStatus(selectedThreadCnt == totalCallLogCnt);
    }

    Button.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The pending selection becomes the category's committed check state only here. The
            // other exits leave the checked values as loadData set them.
            syncCategory.setCheckedCount(syncCategory.getSelectedCount());
            syncCategory.setChecked(syncCategory.isSelected());
            syncCategory.setCheckedSize(syncCategory.getSelectedSize());
            dataManager.removeDataChangeListener(ActivityCallRecordRestore.this);
            ActivityCallRecordRestore.this.activity.finish();
        }
    };

    private void showThreads() {
        // Runs on the UI thread after each load. The rows go into the list the adapter holds and
        // the all-check flag is reapplied. The loading dialog from initViews is dismissed, and
        // loading is cleared so later data changes can reload.
        itemsList.clear();
        itemsList.addAll(newItems);
        adapter.setAllChecked(all_check);
        setButtonTitleRightStatus(syncCategory.isChecked());
        adapter.notifyDataSetChanged();
        DialogHelper.dismissLoading();
        loading = false;
    }
    

    @Override
    public void onDataChanged() {
        // A change arriving while a load runs is ignored, not queued.
        if (!loading) {
            loading = true;
            AppLogger.info("ActivityCallRestore" ,"onDataChanged");
            new Thread(loadRunnable).start();
        }
    }



    final void toggleSelectAll() 
    {
    	// The direction comes from the button's current label: showing select-all means select,
    	// otherwise deselect. The label is flipped, then the adapter, handler, thread models and
    	// category are updated before the totals are recomputed.
    	boolean selectAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(selectAll ? R.string.cancel_select_all
                : R.string.select_all));
        adapter.setAllChecked(selectAll);
        dataManager.setAllSelected(selectAll);
        selectAllThreads(selectAll);
        syncCategory.setSelected(selectAll);
        updateSelectedCallLogStatus();
    }
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK) 
        {
        	dataManager.removeDataChangeListener(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    final void initViews() {
        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new CallRecordItemClickListener());
        listView.setOnScrollListener(scrollListener);
        confirmBtn = (Button) findViewById(R.id.button_ok);
        confirmBtn.setOnClickListener(confirmClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        // The settings row and the confirm button share the same confirm action.
        settingLayout.setOnClickListener(confirmClickListener);
        selectedFilesText = (TextView) findViewById(R.id.text_selected);
        itemsList.clear();
        if (adapter == null) {
            // The adapter keeps itemsList, which showThreads refills. The loading dialog shown
            // below stays up until showThreads dismisses it.
            adapter = new CallRecordRestoreAdapter(0, this, itemsList);

        }
        listView.setAdapter(adapter);
        DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
    }

    int lastVisibleItem = 0;
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            ActivityCallRecordRestore.this.firstVisibleItem = visibleItemCount;

            // Index of the last visible row. For example, a first row of 10 with 5 visible gives
            // 14.
            lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            int itemsLastIndex = adapter.getCount() - 1;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int lastIndex = itemsLastIndex;
                if (lastVisibleItem == lastIndex) {
                }
            }
        }
    };




    public void update_checked_item(int position, boolean isChecked) {
        // position is a row index, which is valid here because rows are built in mThreads order.
        // Unchecking sets the row's selected count to zero.
        CallLogThreadModel thread = mThreads.get(position);
        thread.setSelectedCount(isChecked? thread.getCount():0);
        thread.setSelected(isChecked);
        // The handler's selection is keyed by phone number, so every number in the row is set.
        for (CallLogModel callLog : thread.getCallLogs()) {
            dataManager.setSelectedByNumber(callLog.getPhoneNumber(), isChecked);
        }
        updateSelectedCallLogStatus();
    }

    // Orders the threads by the date of their first call log, newest first
    private void sortThreads(List<CallLogThreadModel> mThreads) {
        if (mThreads != null) {
            CallLogThreadModel tempThread = new CallLogThreadModel();
            for (int i = 0; i < mThreads.size()-1; i++) {
                for (int j = i + 1; j < mThreads.size(); j++) {

                    // Exchange sort: any later row newer than row i is swapped in, so after pass i
                    // the newest remaining row sits at i. For example, dates 1, 3, 2 become 3, 1,
                    // 2 after pass 0 and 3, 2, 1 after pass 1.
                    Date temp = new Date(mThreads.get(i).getCallLogs().get(0).getDate());

                    if (temp.before(new Date(mThreads.get(j).getCallLogs().get(0).getDate()))) {
                        tempThread = mThreads.get(i);
                        mThreads.set(i,mThreads.get(j));
                        mThreads.set(j,tempThread);
                    }
                }
            }

        }
    }

    class CallRecordItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        }

    };

    private String formatDuration(long millis) {
        String duration = "";
        // The value is split by 3600 and 60 into hour, minute and second parts. Hours and minutes
        // appear only when they reach one unit; seconds always appear. For example, 3725 gives
        // 1小时2分5秒, 3605 gives 1小时5秒, and 59 gives 59秒.
        if(millis>=3600){
            duration+=millis/3600+"小时";
        }

        millis=millis%3600;
        if(millis>=60){
            duration+=millis/60+"分";
        }

        millis=millis%60;
        duration+=millis+"秒";
        return duration;
    }
    private int getCallTypeIcon(int type) {
        // Any type other than outgoing or missed falls back to the incoming icon.
        int id = R.mipmap.recent_recive;//incoming
        switch (type) {
            case CallLog.Calls.OUTGOING_TYPE:
                id = R.mipmap.recent_out;
                break;
            case CallLog.Calls.MISSED_TYPE:
                id = R.mipmap.recent_missed;
                break;
        }
        return id;
    }
}
