/*
 * Shows the messages of one SMS thread, picked by list_index from ActivitySmsRestore.mThreads,
 * with a date header row before each day's messages, and lets the user pick messages. buildItems
 * turns mSmses into ItemState rows and fills the static cursor2list, which maps a row position to
 * its index in mSmses. Clicks and confirm use that map to reach the message behind a row. Single
 * clicks and select-all both go through onCheckedStatusChanged, which keeps the thread's selected
 * count and the status text in step. Confirm reads each message row's visible flag as its
 * selection and writes the count and byte size back to the shared thread.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.provider.Telephony.Sms;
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
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.ItemState;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SmsThreadModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ChatMessageAdapter;
import com.dorvino.neptu.util.JsonUtils;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityChatRestore extends ActivityBase implements DataChangeListener {
    ListView listView;
    ChatMessageAdapter adapter;
    Button confirmBtn;
    LinearLayout settingLayout;
    TextView selectedFilesText;
    int firstVisibleItem;
    SmsThreadModel mThread;
    private final SmsSyncManager dataManager = SmsSyncManager.getInstance();
    private CompoundButton.OnCheckedChangeListener checkChangeListener;
    /**
     * Read once, when the first adapter is built, as the initial check state and right-button
     * status.
     */
    public static boolean all_check = false;
    private List<SmsModel> mSmses = new ArrayList<>();
    /**
     * Must be set before this activity starts: onCreate reads the thread at this index, and
     * confirm writes back to it.
     */
    public static int list_index;
    /**
     * Title shown by onCreate; the caller sets it before launch.
     */
    public static String TITLE;
    public static int type=0;


    /**
     * Header rows have no entry here. Rebuilt on every buildItems.
     */
    private static Map<Integer, Integer> cursor2list = new HashMap<>();   //key:index in viewlist, value:index in sms list
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.chat_list);
        findViewById(R.id.chat_list_layout).setBackgroundResource(R.mipmap.vault_bg);
        Button btn_button_ok = (Button) findViewById(R.id.button_ok);
        btn_button_ok.setTextColor(getResources().getColor(R.color.vault_home_text_color));
        TextView text_selected = (TextView) findViewById(R.id.text_selected);
        text_selected.setTextColor(getResources().getColor(R.color.vault_home_text_color));
        initViews();
        initTitleViews();
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }

        });
        setTitle(TITLE);
        setButtonTitleLeftClick(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
        		activity.finish();
            }
        });
        dataManager.addDataChangeListener(this);
        // syncCategory is cast to SmsCategory here and to PimCategory wherever selection is
        // toggled.
        syncCategory = (SmsCategory) SyncHandler.getInstance().getCategory(CategoryCode.SMS);
        // Needs ActivitySmsRestore.mThreads to be loaded with list_index inside it; otherwise get
        // throws.
        mThread = ActivitySmsRestore.mThreads.get(list_index);

        // Copied into a separate list, so removals in onDataChanged leave the thread's own list
        // untouched.
        mSmses.addAll(mThread.getSmses());
        AppLogger.info("ActivityChatRestore","SMS count is "+mSmses.size());
        buildItems();
        setSensitivePage();
    }

    @Override
    public void onDataChanged()
    {
        AppLogger.info("ActivityChatRestore","onDataChanged");
        // Removes from mSmses the messages whose index equals the level of a row whose visible
        // flag is set, then rebuilds the rows.
        ArrayList<ItemState> items = adapter.getItems();
        AppLogger.info("ActivityChatRestore","list size = "+items.size()+" mSmses count = "+mSmses.size());
        for(int i=0;i<items.size();i++) {
            if (items.get(i).visible) {
                for(int j=0;j<mSmses.size();j++)
                {
                    if (mSmses.get(j).getIndex()==items.get(i).level)
                        mSmses.remove(mSmses.get(j));
                }

            }
        }
        buildItems();
    }


    /**
     * Builds the list items, putting a date header before the messages of each day.
     */
    private void buildItems() 
    {
        AppLogger.info("ActivityChatRestore","mSmses size = "+mSmses.size());
        ArrayList<ItemState> nowStates=new ArrayList<>();

        // Counts the headers added so far; a message's row position is its mSmses index plus this
        // count.
        int dayCursorPosition=0;
        cursor2list.clear();
        for (int i = 0; i < mSmses.size(); i++) {
            String label = CommonUtils.formatRelativeTime(activity,  mSmses.get(i).getDate() / 1000);
            // A header is added for the first message and whenever the formatted day label differs
            // from the previous message's. Dates are divided by 1000 before formatting.
            if (i == 0 ||!label.equals(CommonUtils.formatRelativeTime(activity, mSmses.get(i - 1).getDate() / 1000))) {
                ItemState newState=new ItemState();

                newState.expanded=false;
                newState.label=CommonUtils.formatRelativeTime(activity, mSmses.get(i).getDate() / 1000);

                nowStates.add(newState);

                dayCursorPosition++;
            }

            if(!cursor2list.containsValue(i)) {
                // For example, messages 0 and 1 on one day and message 2 on the next give the rows
                // header, 0, 1, header, 2. The map then holds 1 to 0, 2 to 1 and 4 to 2.
                cursor2list.put(i+dayCursorPosition,i);

            }

            ItemState newState=new ItemState();
            // expanded marks a message row (headers have false). level carries the message index,
            // which onDataChanged matches against, and enabled is false for sent messages.
            newState.expanded=true;
            newState.level=mSmses.get(i).getIndex();
            newState.label=mSmses.get(i).getBody();
            newState.enabled=mSmses.get(i).getType()==Sms.MESSAGE_TYPE_SENT?false:true;

            nowStates.add(newState);

        }




        // The first build creates the adapter and applies all_check; later builds only swap the
        // rows in.
        if (adapter == null) {
            adapter = new ChatMessageAdapter(2, this, nowStates);
            adapter.setAllChecked(all_check);
            setButtonTitleRightStatus(all_check);
            listView.setClickable(true);
            listView.setAdapter(adapter);
        } else {
            adapter.replaceItems(nowStates);
            adapter.notifyDataSetChanged();

        }
    }
    
    final void toggleSelectAll()
    {
        // The direction comes from the button label: select-all passes the thread's full count,
        // otherwise zero. The null model sends this down the bulk path.
        boolean allSelected = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(allSelected ? R.string.cancel_select_all : R.string.select_all));
        onCheckedStatusChanged(allSelected ? mThread.getCount() : 0,null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK) 
        {
            activity.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregistered when the activity is destroyed, so a finished screen stops getting data
        // changes.
        dataManager.removeDataChangeListener(this);
        super.onDestroy();
    }

    final void initViews() {
        confirmBtn = (Button) findViewById(R.id.button_ok);
        confirmBtn.setOnClickListener(confirmClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        confirmBtn.setText(getString(R.string.confirm));
        settingLayout.setOnClickListener(confirmClickListener);
        selectedFilesText = (TextView) findViewById(R.id.text_selected);

        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ChatItemClickListener());
        listView.setOnScrollListener(scrollListener);
    }

    int lastVisibleItem = 0;

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {


        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {

                ActivityChatRestore.this.firstVisibleItem =firstVisibleItem;
		
            lastVisibleItem = firstVisibleItem +visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            int itemsLastIndex = adapter.getCount() - 1;
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                int lastIndex = itemsLastIndex;
                if(lastVisibleItem == lastIndex)
                {
                }
            }
        }
    };

    public void onCheckedStatusChanged(int cnt, SmsModel smsModel) {
        int before = mThread.getSelectedCount();
        AppLogger.info("ActivityChatRestore","before cnt:"+before+",cnt:"+cnt);
        // Bulk case: cnt is the new total, either the full count or zero. The category applies it
        // to the whole thread, and the adapter redraws.
        if (smsModel == null) {
            boolean isCheck = cnt == mThread.getCount();
            mThread.setSelectedCount(cnt);

            adapter.setAllChecked(isCheck);
            ((PimCategory) syncCategory).setSelectAllForThread(mThread, null, isCheck);

            adapter.notifyDataSetChanged();
        } else {
            // Single case: cnt is a delta of +1 or -1. For example, 3 selected plus one unchecked
            // message gives 2, and the right button's status turns off once that is below the
            // thread count.
            int currentCnt = before + cnt;
            mThread.setSelectedCount(currentCnt);
            updateSelectAllButton();
            AppLogger.debug("ActivityChatRestore","current cnt:"+currentCnt);
        }

        // The thread counts as selected while any of its messages is.
        mThread.setSelected(mThread.getSelectedCount()>0?true:false);
        AppLogger.info("ActivityChatRestore","select cnt:"+mThread.getSelectedCount());
        selectedFilesText.setText("已选" + mThread.getSelectedCount() + "条记录");
    }

    private void updateSelectAllButton() {
        // Detach the check listener while the select-all status is updated
        setCheckListener(null);
        if (mThread.getCount() == mThread.getSelectedCount()) {
            setButtonTitleRightStatus(true);
        } else {
            setButtonTitleRightStatus(false);
        }

        setCheckListener(checkChangeListener);
    }

    /**
     * Skips header rows and takes each message row's visible flag as its selection. Size is the
     * sum of the selected messages' JSON byte lengths. cursor2list values index mSmses, whose
     * entries are the same message objects as the thread's own list.
     */
    Button.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long size=0;
            int selectedCnt=0;
            for(int i = 0; i < adapter.items.size(); i++) {
                if(adapter.items.get(i).expanded) {
                    if(adapter.items.get(i).visible){
                        selectedCnt++;
                        size+=JsonUtils.toJsonBytes(mSmses.get(cursor2list.get(i))).length;
                    }

                    mSmses.get(cursor2list.get(i)).setSelected(adapter.items.get(i).visible);
                }

            }
            // Writes to the same thread object that onCreate read through the shared list, so the
            // thread list sees the new totals.
            ActivitySmsRestore.mThreads.get(list_index).setSelectedCount(selectedCnt);
            ActivitySmsRestore.mThreads.get(list_index).setSelected_size(size);
            ActivityChatRestore.this.activity.finish();
        }
    };

    class ChatItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header rows have no map entry, so clicks on them are ignored.
            if (!cursor2list.containsKey(position)) {
                return;
            }
            SmsModel sms = mSmses.get(cursor2list.get(position));
                    boolean selected;
                    ((PimCategory) syncCategory).toggleSelectForSingleContact(sms);
                    // The category's state after the toggle decides the delta: 1 means the message
                    // is now selected and adds one, any other value removes one.
                    int state = ((PimCategory) syncCategory).getSelectByteForSingleContact(sms);
                    selected = state == 1;

                    onCheckedStatusChanged(state==1 ? 1 : -1,sms);
            ItemState itemState = adapter.items.get(position);
            // The row's visible flag is flipped as well, because confirm reads it as the
            // selection.
            itemState.visible = !itemState.visible;
            adapter.notifyDataSetChanged();

            AppLogger.info("ActivityChatRestore","click position:"+position+",state:"+selected);

        }

    }
}
