/*
 * Shows the messages of one SMS thread as a chat list with date header rows, and lets the user
 * select messages either for the SMS backup category (type 0) or, in the other mode, for copy,
 * delete and restore actions from an edit bar. The static fields list_index, type, TITLE and
 * all_check must be set before launch: onCreate takes the thread from ActivityBackupSMS.mThreads
 * at list_index and copies its messages into smses. refreshList then turns those messages into
 * adapter rows and records in smsIndexByPosition which row holds which message. Clicks and long
 * presses look up that map, change the selection in the category or the sync manager, and report
 * the change to onCheckedStatusChanged, which keeps the thread's selected count. When the sync
 * manager reports a data change, the messages of rows whose visible flag is set are dropped and
 * the list is rebuilt.
 */
package com.dorvino.neptu.ui.backup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.filemodel.ItemState;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SmsModel;
import com.dorvino.neptu.model.SmsThreadModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.ChatMessageAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityChat extends ActivityBase implements DataChangeListener {

    // Maps a list position (date headers included) to the index in smses
    private static Map<Integer, Integer> smsIndexByPosition = new HashMap<Integer, Integer>();

    /**
     * Index into ActivityBackupSMS.mThreads of the thread to show; read once in onCreate.
     */
    public static int list_index = 0;
    /**
     * Starting all-checked state handed to the new adapter, the title button status and the title
     * button's text.
     */
    public static boolean all_check = false;
    public static String TITLE;
    /**
     * Mode switch read throughout: 0 is category selection with a confirm button; any other value
     * uses the vault layout and the edit bar.
     */
    public static int type = 0;
    /**
     * Read from the "TagId" extra, -1 when there are no extras or no such key; only -1 skips the
     * background image.
     */
    private int tagId;

    ListView listView;
    ChatMessageAdapter adapter;
    private boolean editMode = false;
    /**
     * Registered as a data-change listener in onCreate and removed in onDestroy, so the activity
     * is not called back after it is destroyed.
     */
    private final SmsSyncManager dataManager = SmsSyncManager.getInstance();
    /**
     * Working copy of the thread's messages; onDataChanged removes entries from it, and
     * smsIndexByPosition values index into it.
     */
    private List<SmsModel> smses = new ArrayList<SmsModel>();
    SmsThreadModel thread;
    Button okButton;
    LinearLayout settingLayout;
    TextView selectedText;

    /**
     * Filled by scrollListener.onScroll on every scroll callback.
     */
    int visibleCount;
    int lastVisibleIndex = 0;
    private CompoundButton.OnCheckedChangeListener checkListener;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two branches load different layouts, and initViews finds different views in each, so
        // type must not change between here and initViews.
        if (type == 0) {
            setContentView(R.layout.chat_list);
            initViews();
            initTitleViews();
            findViewById(R.id.layout_title).setBackgroundResource(
                    R.drawable.title_back_color);
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                tagId = b.getInt("TagId", -1);
            } else {
                tagId = -1;
            }
            setContentView(R.layout.chat_list_vault);
            if (tagId != -1)
                findViewById(R.id.chat_list_vault_layout).setBackgroundResource(
                        R.mipmap.by_phone_bg);
            findViewById(R.id.layout_title1).setBackgroundResource(
                    R.drawable.title_back_color);
            findViewById(R.id.layout_title2).setBackgroundResource(
                    R.drawable.title_back_color);
            initViews();
            initTitleViews();
            // In the vault mode the second right-hand title button toggles edit mode, decided by
            // whether the edit bar is currently visible.
            setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layout_edit.getVisibility() == View.VISIBLE) {
                        exitEditMode();
                    } else {
                        enterEditMode();
                    }
                }
            });
        }
        setButtonTitleRightClick(all_check ? R.string.cancel_select_all : R.string.select_all,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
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
        // Registration happens before the thread is loaded, so a change reported by the sync
        // manager reaches onDataChanged from then on.
        dataManager.addDataChangeListener(this);
        syncCategory = CategoryManager.getInstance().getCategory(CategoryCode.SMS);
        // smses gets a copy of the thread's message list; the thread's own list is only written
        // back in confirmClickListener.
        thread = ActivityBackupSMS.mThreads.get(list_index);
        smses.addAll(thread.getSmses());
        AppLogger.info("ActivityChat","SMS count is "+smses.size());
        refreshList();
        if (type != 0) {
            setSensitivePage();
        }

    }

    final void toggleSelectAll() {
        // The current state is read from the button text itself: if it still says "select all",
        // this click selects every message, and the text flips to "cancel select all".
        boolean isSelectAll = buttonTitleRight.getText().toString()
                .equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(isSelectAll ? R.string.cancel_select_all
                : R.string.select_all));
        // Passing a null message makes onCheckedStatusChanged treat the count as an absolute
        // total, here either every message or none.
        onCheckedStatusChanged(isSelectAll ? smses.size() : 0, null);
    }

    @Override
    public void onDataChanged() {
        AppLogger.info("ActivityChat","onDataChanged");
        ArrayList<ItemState> list = adapter.getItems();
        AppLogger.info("ActivityChat","list size = "+list.size()+" mSmses count = "+smses.size());
        // A row's visible flag is flipped on each click, so rows with the flag set are taken as
        // selected; each is matched to messages by comparing the row's level with the message's
        // getIndex().
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).visible) {
                for (int j = 0; j < smses.size(); j++) {
                    if (smses.get(j).getIndex() == list.get(i).level) {
                        smses.remove(smses.get(j));
                    }
                }
            }
        }
        // Edit mode is left before the rebuild so that selection flags and the edit bar are reset
        // along with the shrunken list.
        if (editMode) {
            exitEditMode();
        }
        refreshList();
    }

    private void refreshList() {

        AppLogger.info("ActivityChat","mSmses size = "+smses.size());
        // Counts header rows inserted so far; a message's row position is its index plus this
        // count.
        int grayCount = 0;
        ArrayList<ItemState> chatModels = new ArrayList<ItemState>();
        ItemState itemModel = null;
        smsIndexByPosition.clear();
        for(int i = 0; i < smses.size(); i++) {
            // Dates are divided by 1000, so getDate() is in milliseconds and the formatter gets
            // seconds.
            String smsTime = CommonUtils.formatRelativeTime(activity,smses.get(i).getDate()/1000);
            // A header row is added before the first message and whenever the relative-time label
            // differs from the previous message's label. Example: labels A, A, B give header at 0,
            // messages at 1 and 2, header at 3, message at 4, so the map holds 1→0, 2→1, 4→2.
            if (i == 0 || !CommonUtils.formatRelativeTime(activity,smses.get(i-1).getDate()/1000).equals(smsTime)) {
                // Header rows have expanded false, and confirmClickListener skips rows with
                // expanded false; no map entry points to them, so clicks on them are ignored.
                itemModel = new ItemState();
                itemModel.expanded = false;
                itemModel.label = CommonUtils.formatRelativeTime(activity,
                        smses.get(i).getDate()/1000);
                chatModels.add(itemModel);
                grayCount ++;
            }
            if (!smsIndexByPosition.containsValue(i)) {
                smsIndexByPosition.put(i + grayCount,i);
            }
            // Message rows have expanded true and carry the message's getIndex() as level, which
            // onDataChanged uses to match rows back to messages.
            itemModel = new ItemState();
            itemModel.expanded = true;
            itemModel.level = smses.get(i).getIndex();
            itemModel.label = smses.get(i).getBody();
            // Rows whose message getType() is 2 are built with enabled false; every other type is
            // enabled.
            itemModel.enabled = (smses.get(i).getType() == 2 ? false : true);
            chatModels.add(itemModel);
        }


        // The adapter is built only once; later rebuilds just swap its items so the ListView keeps
        // the same adapter.
        if (adapter == null) {
            adapter = new ChatMessageAdapter(type, this, chatModels);
            adapter.setAllChecked(all_check);
            setButtonTitleRightStatus(all_check);
            if (type == 1) {
                listView.setClickable(false);
            } else if(type == 0) {
                listView.setClickable(true);
            }
            listView.setAdapter(adapter);
        } else {
            adapter.replaceItems(chatModels);
            adapter.notifyDataSetChanged();
        }
        if (type == 0) {
            selectedText.setText("已选" + thread.getSelectedCount() + "条记录");
        }
    }

    /**
     * Clearing every message's flag and then reporting a total of 0 resets the thread's count and
     * the category's selection for the thread before the edit bar is hidden.
     */
    final void exitEditMode() {
        for (SmsModel smsModel : smses) {
            smsModel.setSelected(false);
        }
        onCheckedStatusChanged(0, null);
        editMode = false;
        layout_edit.setVisibility(View.GONE);
        hideCheckBox();
        // Mode 1 is the adapter's normal display and mode 2, set in enterEditMode, its edit
        // display.
        adapter.setMode(1);
        hideTitleRight();
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
        button_select.setText(getString(R.string.select_all));
    }

    final void enterEditMode() {
        for (SmsModel smsModel : smses) {
            smsModel.setSelected(false);
        }
        editMode = true;
        layout_edit.setVisibility(View.VISIBLE);
        if(adapter != null) {
            adapter.setMode(2);
        }
        showCheckBox();
        showTitleRight();
        // The listener is kept in a field so updateSelectAllState can detach and reattach it; when
        // it fires it checks or unchecks every row and message at once.
        checkListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                adapter.setAllChecked(isChecked);
                for (SmsModel smsModel : smses) {
                    smsModel.setSelected(isChecked);
                }
            }
        };
        setCheckListener(checkListener);
        // Edit actions start disabled because every message was just deselected; updateCopyButton
        // likewise greys out copy.
        setEditStatus(false);
        updateCopyButton();
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only type 1 intercepts back here: with the edit bar showing, back leaves edit mode
            // and the event is consumed instead of closing the screen.
            if (type == 1 && layout_edit.getVisibility() == View.VISIBLE) {
                exitEditMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        dataManager.removeDataChangeListener(this);
        super.onDestroy();
    }


    final void initViews() {
        if (type == 0) {
            okButton = (Button) findViewById(R.id.button_ok);
            // The confirm button and the setting layout share one listener, so tapping either
            // writes the selection back and closes the screen.
            okButton.setOnClickListener(confirmClickListener);

            settingLayout = (LinearLayout) findViewById(R.id.layout_setting);

            okButton.setText(getString(R.string.confirm));
            settingLayout.setOnClickListener(confirmClickListener);

            selectedText = (TextView) findViewById(R.id.text_selected);
        } else {
            initEdit();
            edit_copy.setVisibility(View.VISIBLE);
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
                    // As with the title button, the button's current text decides whether this
                    // click selects or clears.
                    boolean isSelectAll = button_select
                            .getText()
                            .toString()
                            .equals(getString(R.string.select_all));
                    button_select
                            .setText(isSelectAll ? getString(R.string.cancel_select_all)
                                    : getString(R.string.select_all));
                    if (isSelectAll) {
                        for (int j = 0; j < smses.size(); j++) {
                            // Every pass marks the whole thread of the first message in smses,
                            // through the sync manager rather than the per-message flags; with no
                            // messages the loop does not run.
                            dataManager.setSelectedByThread(smses.get(0).getThreadId(), true);
                        }
                    } else {
                        for (int j = 0; j < smses.size(); j++) {
                            dataManager.setSelectedByThread(smses.get(0).getThreadId(), false);
                        }
                    }
                    // Edit actions are enabled only when the sync manager reports at least one
                    // selected message.
                    setEditStatus(dataManager.getSelectedSmses().size() != 0);
                    updateCopyButton();
                    adapter.setAllChecked(isSelectAll);
                }
            });
            edit_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogHelper.showSuccessTwoButtons(
                            activity,
                            getString(R.string.confirm_delete_from_charger),
                            getString(R.string.confirm), new DialogHelper.ConfirmListener() {

                                @Override
                                public void onConfirm() {
                                    // Deletion runs only after the user confirms in the two-button
                                    // dialog; cancel does nothing.
                                    dataManager.deleteSms(activity);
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
                    // When the category supports it and the API level is 19 or higher, restoring
                    // needs this app to be the default SMS app: the current default package is
                    // saved under "DEFAULT_SMS_APP_KEY", the system change-default request is
                    // started with request code 123, and this click ends there.
                    if (((SmsCategory) syncCategory).isSupportDefaultSmsApp(activity)) {
                        if (Build.VERSION.SDK_INT >= 19) {
                            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);
                            if (!getPackageName().equals(defaultSmsApp)) {
                                PreferenceManager.getDefaultSharedPreferences(activity)
                                        .edit()
                                        .putString("DEFAULT_SMS_APP_KEY",
                                                defaultSmsApp).apply();
                                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                                startActivityForResult(intent, 123);
                                return;
                            }
                        }
                    }
                    // Otherwise the user confirms the restore; once restoreSms calls stop() on the
                    // Stoppable, a toast is shown and edit mode is left.
                    DialogHelper.showErrorTwoButtons(
                            activity,
                            getString(R.string.confirm_restore_to_phone),
                            getString(R.string.confirm), new DialogHelper.ConfirmListener() {

                                @Override
                                public void onConfirm() {
                                    dataManager.restoreSms(ActivityChat.this, new Stoppable() {
                                        @Override
                                        public void stop() {
                                            UiHelper.showInfoToast(ActivityChat.this, "下载完成");
                                            exitEditMode();
                                        }
                                    });
                                }
                            }, getString(R.string.cancel), null);


                }
            });
            edit_copy.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    List<SmsModel> selectedSmsList = dataManager.getSelectedSmses();
                    // Copy works only with exactly one selected message, matching
                    // updateCopyButton; the message body goes to the clipboard as plain text
                    // labelled "info".
                    if (selectedSmsList.size() == 1) {
                        ClipboardManager cmb = (ClipboardManager) getSystemService
                                (Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("info", selectedSmsList.get(0)
                                .getBody());
                        cmb.setPrimaryClip(clipData);
                        UiHelper.showInfoToast(ActivityChat.this,
                                getString(R.string.copy_to_board));
                        exitEditMode();
                    }
                }
            });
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
            // The edit bar starts hidden and is shown only by enterEditMode.
            layout_edit.setVisibility(View.GONE);
        }
        listView = (ListView) findViewById(R.id.list_main);
        // A divider height of zero removes the divider between rows.
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ChatItemClickListener());
        listView.setOnItemLongClickListener(new ChatItemLongClickListener());
        listView.setOnScrollListener(scrollListener);
    }

    private void updateCopyButton() {
        ImageView copyImage = (ImageView) findViewById(R.id.image_icon9);
        TextView copyText = (TextView) findViewById(R.id.copy_text);
        // Copy is clickable, with the active icon and text color, only when exactly one message is
        // selected; any other count greys it out.
        if (dataManager.getSelectedSmses().size() != 1) {
            edit_copy.setClickable(false);
            copyImage.setImageResource(R.mipmap.icon_edit_copy_d);
            copyText.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
        } else {
            edit_copy.setClickable(true);
            copyImage.setImageResource(R.drawable.edit_copy);
            copyText.setTextColor(getResources().getColor(R.color.edit_text_active_color));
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
     * Long press applies only outside type 0 and only on message rows; header positions have no
     * map entry and are ignored.
     */
    class ChatItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id) {
            Integer smsIndex = smsIndexByPosition.get(position);
            if (type == 0 || smsIndex == null) {
                return false;
            }
            // Long press toggles edit mode, so a long press while editing leaves it; it then adds
            // one to the thread's selected count for the pressed message.
            toggleEditMode();
            onCheckedStatusChanged(1, smses.get(smsIndex));
            setEditStatus(dataManager.getSelectedSmses().size() != 0);
            updateCopyButton();
            adapter.getMessage(position);
            adapter.notifyDataSetChanged();
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    class ChatItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // Position must be inside the adapter's items and map to a message; header rows fail
            // the second test.
            if (position <= adapter.items.size() - 1 && smsIndexByPosition.get(position) != null) {
                if (type == 0) {
                    // In type 0, the category's selection for this message is toggled. The row's
                    // visible flag is then flipped to match.
                    SmsModel sms = smses.get(smsIndexByPosition.get(position));
                    ((PimCategory) syncCategory).toggleSelectForSingleContact(sms);
                    // The category's selection byte is read back after the toggle; 1 means
                    // selected, and the count moves by +1 or -1 to match.
                    boolean isSelected = ((PimCategory) syncCategory).getSelectByteForSingleContact(sms) == 1;
                    onCheckedStatusChanged(isSelected ? 1 : -1, sms);
                    ItemState itemState = adapter.items.get(position);
                    itemState.visible = !itemState.visible;
                    adapter.notifyDataSetChanged();
                    AppLogger.info("ActivityChat", "click position:" + position
                            +",state:"+isSelected);
                } else if (editMode) {
                    // In edit mode the message's own flag is flipped first, and the sync manager
                    // is then told the new state by the message id, so getSelectedSmses reflects
                    // the click.
                    smses.get(smsIndexByPosition.get(position)).setSelected(!smses.get(smsIndexByPosition.get(position)).isSelected());
                    dataManager.setSelectedById(smses.get(smsIndexByPosition.get(position)).isSelected(), smses.get(smsIndexByPosition.get(position)).getId());
                    setEditStatus(dataManager.getSelectedSmses().size() != 0);
                    updateCopyButton();
                    ItemState itemState = adapter.items.get(position);
                    itemState.visible = !itemState.visible;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * With a null message, cnt is the new total; with a message, cnt is a change added to the
     * current total, e.g. 3 selected and cnt -1 gives 2.
     */
    public void onCheckedStatusChanged(int cnt, SmsModel sms) {
        int currentSelectedCount = thread.getSelectedCount();
        AppLogger.info("ActivityChat", "before cnt:" + currentSelectedCount + ",cnt:" + cnt);
        if (sms == null) {
            // The bulk path counts as select-all only when the total equals thread.getCount(), and
            // pushes that all-or-nothing state to the adapter and to the category for the thread.
            boolean isAllSelected = cnt == thread.getCount();
            thread.setSelectedCount(cnt);
            adapter.setAllChecked(isAllSelected);
            ((PimCategory) syncCategory).setSelectAllForThread(thread, null, isAllSelected);
            adapter.notifyDataSetChanged();
        } else {
            currentSelectedCount += cnt;
            thread.setSelectedCount(currentSelectedCount);
            updateSelectAllState();
            AppLogger.debug("ActivityChat", "current cnt:" + currentSelectedCount);
        }
        // The thread is marked selected while at least one of its messages is counted.
        thread.setSelected(thread.getSelectedCount() > 0);
        AppLogger.info("ActivityChat", "select cnt:" + thread.getSelectedCount());
        if (type == 0) {
            selectedText.setText("已选" + thread.getSelectedCount() + "条记录");
        }
    }

    private void updateSelectAllState() {
        // checkListener is detached while the title status is set and reattached after, so any
        // change callback fired by that call does not reach checkListener, which would check or
        // uncheck every message.
        setCheckListener(null);
        if (thread.getCount() == thread.getSelectedCount()) {
            setButtonTitleRightStatus(true);
        } else {
            setButtonTitleRightStatus(false);
        }
        setCheckListener(checkListener);
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                int lastShowed = lastVisibleIndex;
                if (lastShowed <= adapter.getCount()) {
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;
            // Index of the last visible row, e.g. first 10 with 5 visible gives 14.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        }
    };
    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int cnt = 0;
            // Only message rows (expanded true) are visited; each one's category selection byte
            // decides whether it counts and is copied into the thread's own message at the same
            // index through smsIndexByPosition.
            for (int i = 0; i < adapter.items.size(); i++) {
                if (adapter.items.get(i).expanded) {
                    boolean isSelected = ((PimCategory) syncCategory).getSelectByteForSingleContact(
                            smses.get(smsIndexByPosition.get(i))) == 1;
                    if (isSelected) {
                        cnt++;
                    }
                    // The category's selection of the message becomes the selection of the
                    // matching message in the thread's own list.
                    ActivityBackupSMS.mThreads.get(list_index).getSmses().get(smsIndexByPosition.get(i)).setSelected(isSelected);
                }
            }
            // The thread's selected count is replaced by the number counted here, and the screen
            // closes.
            ActivityBackupSMS.mThreads.get(list_index).setSelectedCount(cnt);
            activity.finish();
        }
    };
}
