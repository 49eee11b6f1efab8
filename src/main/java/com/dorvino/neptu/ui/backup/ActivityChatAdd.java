/*
 * Shows the messages of one SMS thread as a list, with a date header row before each run of
 * messages that share a formatted relative date, and lets the user mark messages. The static
 * fields choose the thread and the mode before onCreate reads them. Type 0 is a picker whose
 * confirm button writes each row's check state back onto the thread's messages and its selected
 * count. Any other type shows a vault layout with an edit bar for select-all, delete and restore.
 * Each row keeps its check state in ItemState.visible, and positionToSmsIndex links list positions
 * to the local smses copy.
 */
package com.dorvino.neptu.ui.backup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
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
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SmsThreadModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ChatMessageAdapter;
import com.dorvino.neptu.filemodel.ItemState;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityChatAdd extends ActivityBase implements DataChangeListener {
    /**
     * Static inputs read in onCreate, so they must hold the wanted values before the activity
     * starts. list_index picks the thread in ActivityBackupSMSAdd.mThreads, and type chooses the
     * picker layout (0) or the vault layout (any other value).
     */
    public static String TITLE;
    public static boolean all_check;
    public static int list_index;
    public static int type;
    /**
     * Thread taken from ActivityBackupSMSAdd.mThreads at list_index; onCheckedStatusChanged and
     * the confirm button keep its selected count up to date.
     */
    SmsThreadModel currentThread;
    LinearLayout settingLayout;
    TextView selectedCountText;
    Button okButton;
    /**
     * Set only between enterEditMode and exitEditMode; in vault mode, row taps toggle selection
     * only while it is true.
     */
    private boolean editMode = false;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private final SmsSyncManager smsManager = SmsSyncManager.getInstance();
    /**
     * Local copy of the thread's messages in the same order; onDataChanged removes checked
     * messages from this copy without touching the thread's own list.
     */
    private List<SmsModel> smses = new ArrayList<SmsModel>();
    ListView listView;
    ChatMessageAdapter adapter;
    /**
     * Filled by the scroll listener with the number of visible rows and the position of the last
     * visible one (first visible plus count minus one).
     */
    int visibleCount;
    int lastVisiblePosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (type == 0) {
            setContentView(R.layout.chat_list);
            initViews();
            initTitleViews();
        }
        else {
            setContentView(R.layout.chat_list_vault);
            initViews();
            initTitleViews();
            // Vault mode adds an edit button that enters or leaves edit mode, depending on whether
            // the edit bar is showing.
            setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(layout_edit.getVisibility()==View.VISIBLE){
                        exitEditMode();
                    }
                    else{
                        enterEditMode();
                    }
                }
            });
        }
        // The label starts from all_check; toggleSelectAll later reads this label to decide which
        // way to toggle.
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        setTitle(TITLE);
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Paired with removeDataChangeListener in onDestroy.
        smsManager.addDataChangeListener(this);
        syncCategory = CategoryManager.getInstance().getCategory(CategoryCode.SMS);
        // The thread and its messages are loaded only after the views exist, because refreshList
        // fills listView and, for type 0, selectedCountText.
        currentThread = ActivityBackupSMSAdd.mThreads.get(list_index);
        smses.addAll(currentThread.getSmses());
        AppLogger.info("ActivityChatAdd", "SMS count is " + smses.size());
        refreshList();
        if(type!=0){
            setSensitivePage();
        }
    }

    /**
     * Takes the direction from the button's current label, not from a stored flag. If the label
     * reads select-all, the full message count is passed as an absolute total, otherwise zero.
     * onCheckedStatusChanged, called with a null message, then applies that total to the whole
     * thread.
     */
    final void toggleSelectAll() {
        boolean selectAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(selectAll ? R.string.cancel_select_all : R.string.select_all));
        onCheckedStatusChanged(selectAll ? smses.size() : 0, null);
    }

    @Override
    public void onDataChanged() {
        AppLogger.info("ActivityChatAdd", "onDataChanged");
        // Each message row stores its message's getIndex in level, so checked rows (visible set)
        // are matched back to messages by index. Matching messages are dropped from the local
        // list, and the list is rebuilt.
        ArrayList<ItemState> list = adapter.getItems();
        AppLogger.info("ActivityChatAdd", "list size = " + list.size() + " mSmses count = " + smses.size());
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).visible) {
                for (int j = 0; j < smses.size(); j++) {
                    if (smses.get(j).getIndex() == list.get(i).level) {
                        smses.remove(smses.get(j));
                    }
                }
            }
        }
        refreshList();
    }

    /**
     * Maps an adapter position to an index in smses, for message rows only; header rows get no
     * entry, which SmsItemClickListener uses to ignore taps on them. Because it is static, every
     * instance of the activity shares it, and refreshList clears and refills it.
     */
    private static Map<Integer, Integer> positionToSmsIndex = new HashMap<>();

    /**
     * Builds new ItemState objects for every row, so check flags set on the previous rows are not
     * carried over.
     */
    private void refreshList() {
        AppLogger.info("ActivityChatAdd", "mSmses size = " + smses.size());
        ArrayList<ItemState> data = new ArrayList<ItemState>();
        positionToSmsIndex.clear();
        // pos counts the header rows added so far, so a message's list position is pos plus its
        // own index. Example: messages a and b on one date and c on another give the rows header,
        // a, b, header, c; c has i 2 and pos 2, so position 4 maps to 2.
        int pos = 0;
        for(int i=0;i<smses.size();i++){
            String date = CommonUtils.formatRelativeTime(activity, smses.get(i).getDate() / 1000);
            // A header goes before the first message and before any message whose formatted date
            // differs from the previous message's.
            if(i == 0 || !CommonUtils.formatRelativeTime(activity, smses.get(i - 1).getDate() / 1000).equals(date)){
                //将日期加入list
                ItemState state_date = new ItemState();
                state_date.expanded = false;
                state_date.label = CommonUtils.formatRelativeTime(activity, smses.get(i).getDate() / 1000);
                data.add(state_date);
                pos ++;
            }
            if(!positionToSmsIndex.containsValue(i)) {
                positionToSmsIndex.put(pos + i, i);
            }
            //将sms加入list
            ItemState state_message = new ItemState();
            // expanded tells message rows (true) from header rows (false); the confirm button
            // relies on this to skip headers.
            state_message.expanded = true;
            state_message.level = smses.get(i).getIndex();
            state_message.label = smses.get(i).getBody();
            // Messages of type 2 get a disabled row.
            state_message.enabled = smses.get(i).getType() != 2;
            data.add(state_message);
        }

        // The adapter is built only once, taking its initial all-checked state and the title
        // button state from all_check. Type 1 makes the list non-clickable and type 0 makes it
        // clickable. Later refreshes swap the new rows into the same adapter.
        if (adapter == null) {
            adapter = new ChatMessageAdapter(type, this, data);
            adapter.setAllChecked(all_check);
            setButtonTitleRightStatus(all_check);
            if (type==1) {
                listView.setClickable(false);
            } else if (type==0){
                listView.setClickable(true);
            }
            listView.setAdapter(adapter);
        } else {
            adapter.replaceItems(data);
            adapter.notifyDataSetChanged();
        }

        if(type==0) {
            selectedCountText.setText("已选" + currentThread.getSelectedCount() + "条记录");
        }
    }

    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks every row, skips headers, and copies each message row's check flag onto the
            // matching SmsModel in the thread. The index lines up because smses starts as a
            // same-order copy of that thread's list. The number of checked rows becomes the
            // thread's selected count, and then the activity closes.
            int selectedCount=0;
            for(int i=0;i<adapter.items.size();i++){
                if(adapter.items.get(i).expanded){
                    if(adapter.items.get(i).visible){
                        selectedCount++;
                    }
                    int smsindex = positionToSmsIndex.get(i);
                    ((SmsModel)ActivityBackupSMSAdd.mThreads.get(list_index).getSmses().get(smsindex)).setSelected(adapter.items.get(i).visible);
                }
            }
            ActivityBackupSMSAdd.mThreads.get(list_index).setSelectedCount(selectedCount);
            activity.finish();
        }
    };

    /**
     * Records how many rows are on screen and which row is the last visible one each time the list
     * scrolls.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            //记录当前可见列表的最后一个item
            lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int count = adapter.getCount();
            if (scrollState == SCROLL_STATE_IDLE) {
                int last = lastVisiblePosition;
            }
        }
    };

    /**
     * Reverses enterEditMode: clears selection on every local message, switches the adapter to
     * mode 1 and brings back the normal title bar.
     */
    final void exitEditMode() {
        for (SmsModel smsModel : smses) {
            smsModel.setSelected(false);//设置为false
        }
        editMode = false;
        layout_edit.setVisibility(View.GONE);
        hideTitleRight();
        adapter.setMode(1);
        hideTitleRight2();
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
    }

    /**
     * Starts with no message selected, shows the edit bar and the selection title bar, and
     * switches the adapter to mode 0. The null check covers the case where refreshList has not yet
     * created the adapter.
     */
    final void enterEditMode() {
        for (SmsModel smsModel : smses) {
            smsModel.setSelected(false);//设置为false
        }
        editMode = true;
        layout_edit.setVisibility(View.VISIBLE);
        if(adapter!=null) {
            adapter.setMode(0);
        }
        showTitleRight();
        showTitleRight2();
        // The master check box gives every row and every local message the same state.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.setAllChecked(isChecked);
                for (SmsModel smsModel : smses) {
                    smsModel.setSelected(isChecked);
                }
            }
        };
        setCheckListener(checkedChangeListener);
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In vault mode, pressing back while the edit bar shows only leaves edit mode; in every
        // other case the base class handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (type == 1 && layout_edit.getVisibility() == View.VISIBLE) {
                exitEditMode();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        smsManager.removeDataChangeListener(this);
        super.onDestroy();
    }

    /**
     * Picker mode wires both the OK button and the settings layout to the same confirm handler.
     * Vault mode wires the edit bar instead and hides it until edit mode starts.
     */
    final void initViews() {
        if (type == 0) {
            okButton = (Button) findViewById(R.id.button_ok);
            okButton.setOnClickListener(confirmClickListener);
            settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
            okButton.setText(getString(R.string.confirm));
            settingLayout.setOnClickListener(confirmClickListener);
            selectedCountText = (TextView) findViewById(R.id.text_selected);
        } else {
            initEdit();
            initSelectTitle(TITLE);
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitEditMode();
                }
            });

            button_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean bool_isSelectAll = false;
                    // Picks the direction from the label, as toggleSelectAll does, applies the
                    // selection through SmsSyncManager by thread id, and then marks or clears
                    // every row in the adapter.
                    if (button_select.getText().toString().equals(getString(R.string.select_all))) {
                        bool_isSelectAll = true;
                        button_select.setText(getString(R.string.cancel_select_all));
                        for (int i = 0; i < smses.size(); i++) {
                            smsManager.setSelectedByThread(smses.get(0).getThreadId(), bool_isSelectAll);
                        }
                    } else {
                        bool_isSelectAll = false;
                        button_select.setText(getString(R.string.select_all));
                        for (int i = 0; i < smses.size(); i++) {
                            smsManager.setSelectedByThread(smses.get(0).getThreadId(), bool_isSelectAll);
                        }
                    }
                    adapter.setAllChecked(bool_isSelectAll);
                }
            });
            edit_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the user confirms, deletion is handed to SmsSyncManager.deleteSms;
                    // onDataChanged removes checked rows if the manager reports a change.
                    DialogHelper.showSuccessTwoButtons(
                            activity,
                            getString(R.string.confirm_delete_from_charger),
                            getString(R.string.confirm),
                            new DialogHelper.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    smsManager.deleteSms(activity);
                                }
                            },
                            getString(R.string.cancel), null);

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
                    // On Android 4.4 and later, only the default SMS app can write messages. So
                    // when the category supports it and this app is not the default, the app asks
                    // to become the default instead of restoring.
                    boolean isSupportRestore = ((SmsCategory) syncCategory).isSupportDefaultSmsApp(activity);
                    if (isSupportRestore && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String defaultApplication = Telephony.Sms.getDefaultSmsPackage(activity);
                        if (!getPackageName().equals(defaultApplication)) {
                            // The current default package is stored under DEFAULT_SMS_APP_KEY
                            // before the change request is sent with request code 123.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("DEFAULT_SMS_APP_KEY", defaultApplication).apply();

                            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                            startActivityForResult(intent, 123);

                        } else {
                            // This app is already the default, so the restore runs after the user
                            // confirms; the Stoppable shows a toast and leaves edit mode when stop
                            // is called.
                            DialogHelper.showErrorTwoButtons(
                                    activity,
                                    getString(R.string.confirm_restore_to_phone),
                                    getString(R.string.confirm),
                                    new DialogHelper.ConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            smsManager.restoreSms(ActivityChatAdd.this, new Stoppable() {
                                                @Override
                                                public void stop() {
                                                    UiHelper.showInfoToast(ActivityChatAdd.this, "下载完成");
                                                    exitEditMode();
                                                }
                                            });
                                        }
                                    },
                                    getString(R.string.cancel), null);
                        }
                    } else {
                        // Same confirm-and-restore path, used on older Android or when the
                        // category reports no support.
                        DialogHelper.showErrorTwoButtons(
                                activity,
                                getString(R.string.confirm_restore_to_phone),
                                getString(R.string.confirm),
                                new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        smsManager.restoreSms(ActivityChatAdd.this, new Stoppable() {
                                            @Override
                                            public void stop() {
                                                UiHelper.showInfoToast(ActivityChatAdd.this, "下载完成");
                                                exitEditMode();
                                            }
                                        });
                                    }
                                },
                                getString(R.string.cancel), null);
                    }

                }
            });

            // These popup actions only close any open popups.
            listenerShare = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupManager.dismissAllPopups();
                }
            };

            listenerDetail = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupManager.dismissAllPopups();
                }
            };

            listenerCut = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupManager.dismissAllPopups();
                }
            };

            listenerPaste = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupManager.dismissAllPopups();
                }
            };

            layout_edit.setVisibility(View.GONE);
        }
        // Runs for both modes after the branch, so both layouts must contain list_main.
        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new SmsItemClickListener());
        listView.setOnScrollListener(scrollListener);
    }

    /**
     * cnt has two meanings. With a null message it is the new absolute selected count for the
     * whole thread; otherwise it is a change of plus or minus one added to the current count.
     * Example: with 5 messages and 2 selected, selecting one more gives 3, and updateSelectButton
     * shows not-all because 3 is not 5.
     */
    public void onCheckedStatusChanged(int cnt, SmsModel sms) {
        int selectCount = currentThread.getSelectedCount();
        AppLogger.info("ActivityChatAdd", "before cnt:" + selectCount + ",cnt:" + cnt);
        if (sms == null) {//一键全选或者取消
            // Counts as select-all only when cnt equals the thread's message count, so passing 0
            // clears every selection through setSelectAllForThread.
            boolean isSelectAll = cnt == currentThread.getCount();
            currentThread.setSelectedCount(cnt);
            adapter.setAllChecked(isSelectAll);
            ((PimCategory)syncCategory).setSelectAllForThread(currentThread, null, isSelectAll);
            adapter.notifyDataSetChanged();
        } else {//单选或者2次全选
            selectCount += cnt;
            currentThread.setSelectedCount(selectCount);
            updateSelectButton();
            AppLogger.debug("ActivityChatAdd", "current cnt:" + selectCount);
        }
        // The thread counts as selected while at least one of its messages is.
        currentThread.setSelected(currentThread.getSelectedCount() > 0);
        AppLogger.info("ActivityChatAdd", "select cnt:" + currentThread.getSelectedCount());
        if(type == 0) {
            selectedCountText.setText("已选" + currentThread.getSelectedCount() + "条记录");
        }
    }


    /**
     * Removes the check listener while the title state is set and restores it afterward. If
     * setting the state fires the listener, the enterEditMode handler then cannot mark or clear
     * every message.
     */
    private void updateSelectButton() {
        setCheckListener(null);
        if (currentThread.getCount() == currentThread.getSelectedCount()) {
            setButtonTitleRightStatus(true);
        } else {
            setButtonTitleRightStatus(false);
        }
        setCheckListener(checkedChangeListener);
    }


    /**
     * listview 每一项点击事件
     */
    class SmsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Taps on header rows have no mapping and are ignored.
            if (positionToSmsIndex.get(position) == null) {
                return;
            }
            if (type == 0) {
                // Picker mode toggles the message in the category and reads back its select byte:
                // 1 means it is now selected, so the count goes up by one; otherwise it goes down
                // by one. The row's check flag is flipped to match.
                SmsModel item = smses.get(positionToSmsIndex.get(position));
                ((PimCategory) syncCategory).toggleSelectForSingleContact(item);
                boolean state = ((PimCategory) syncCategory).getSelectByteForSingleContact(item) == 1;
                int selectedCount = state ? 1 : -1;
                onCheckedStatusChanged(selectedCount, item);
                ItemState itemstate = adapter.items.get(position);
                itemstate.visible = !itemstate.visible;
                adapter.notifyDataSetChanged();
                AppLogger.info("ActivityChatAdd", "click position:" + position + ",state:" + state);
            } else {
                // Outside edit mode, vault taps do nothing; inside it, the message's selected flag
                // and the row's check flag flip together.
                if (editMode) {
                    smses.get(positionToSmsIndex.get(position)).setSelected(
                            !smses.get(positionToSmsIndex.get(position)).isSelected());
                    ItemState itemstate = adapter.items.get(position);
                    itemstate.visible = !itemstate.visible;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
