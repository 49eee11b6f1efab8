/*
 * Shows every call record of one contact thread as a list, and lets the user dial a number or
 * select rows to copy or delete them. initViews reads the thread picked by list_index from
 * ActivityVaultCallRecord.mThreads and builds one FileMeta row per CallLogModel, so the two lists
 * stay index-aligned. Each selection change is written to three places: the row's hidden flag, the
 * model's selected flag and the CallLogHandler singleton, which performs the deletion.
 * selectedCount tracks flagged rows, and setEditCopyItem turns it into the enabled state of the
 * copy, delete and select-all controls.
 */
package com.dorvino.neptu.ui.vault;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.filemodel.FileMeta;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CallRecordDetailAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 通话记录详情
 */
public class ActivityCallRecordDetail extends ActivityBase implements DataChangeListener {

    CallRecordDetailAdapter adapter;
    TextView nameText;
    /**
     * Display rows, index-aligned with callLogs; hidden marks a row as selected, while name, path,
     * thumbnailPath, md5 and count carry the date, time, phone number, duration text and icon
     * resource.
     */
    ArrayList<FileMeta> items;
    ListView listView;

    private List<CallLogModel> callLogs;

    /**
     * Singleton that holds the selection and deletes it; this activity registers as its listener
     * in onCreate and unregisters in onDestroy.
     */
    private CallLogHandler selection = CallLogHandler.getInstance();

    /**
     * Read from the TagId extra and set to -1 when absent; any other value only swaps the screen
     * background.
     */
    private int tagId;
    /**
     * Number of flagged rows, kept in step by every selection path and reset to 0 by exitEditMode.
     */
    private int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.call_record_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tagId = bundle.getInt("TagId", -1);
        } else {
            tagId = -1;
        }

        if (tagId != -1) {
            this.findViewById(R.id.call_record_detail_layout).setBackgroundResource(R.mipmap.by_phone_bg);
        }

        this.hideTitleRightImage();
        this.hideTitleRight();
        initViews();
        this.initTitleViews();
        // The edit button toggles edit mode, using the edit bar's visibility as the current mode.
        this.setButtonTitleRightImage2Click(R.drawable.button_edit,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (layout_edit.getVisibility() == View.VISIBLE) {
                            exitEditMode();
                        } else {
                            enterEditMode();
                        }
                    }
                });
        setTitle(getString(R.string.call_log));
        this.setButtonTitleLeftClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        setSensitivePage();

        selection.addDataChangeListener(this);
    }

    final void initViews() {
        initEdit();
        layout_edit.setVisibility(View.GONE);
        this.initSelectTitle(getString(R.string.call_log));

        nameText = (TextView) this.findViewById(R.id.text_name);

        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());
        // list_index must be a valid index into mThreads when this runs.
        callLogs = ActivityVaultCallRecord.mThreads.get(list_index).getCallLogs();
        if (callLogs != null) {
            // The screen title comes from the first record's cached name.
            nameText.setText(callLogs.get(0).getCachedName());
        }

        items = new ArrayList<FileMeta>();

        FileMeta item;
        int count = callLogs.size();
        // Row fields are filled from each record: a 125-second call gets md5 "2分5秒", and the same
        // timestamp goes into name as yyyy-MM-dd and into path as HH:mm:ss.
        for (int i = 0; i < count; ++i) {
            item = new FileMeta();
            item.name = formatDate(callLogs.get(i).getDate());
            item.path = formatTime(callLogs.get(i).getDate());
            item.thumbnailPath = callLogs.get(i).getPhoneNumber();
            item.md5 = formatDuration(callLogs.get(i).getDuration());
            item.hidden = false;
            // Type codes 1 to 4 each get their own label and icon; code 4 and any unknown value
            // reuse the incoming-call icon.
            switch (callLogs.get(i).getType()) {
                case 1:
                    item.mimeType = "呼入电话";
                    item.count = R.mipmap.recent_recive;
                    break;
                case 2:
                    item.mimeType = "呼出电话";
                    item.count = R.mipmap.recent_out;
                    break;
                case 3:
                    item.mimeType = "未接电话";
                    item.count = R.mipmap.recent_missed;
                    break;
                case 4:
                    item.mimeType = "语音信箱";
                    item.count = R.mipmap.recent_recive;
                    break;
                default:
                    item.mimeType = "未知通话";
                    item.count = R.mipmap.recent_recive;
                    break;
            }
            items.add(item);
        }

        // Guarded so the adapter is created and attached only once, starting in browse mode.
        if (adapter == null) {
            // 模式: 1 为浏览, 2 为编辑
            adapter = new CallRecordDetailAdapter(this, items, 1);
            listView.setAdapter(adapter);
        }

        // 取消
        button_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
        // 全选
        button_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean selectState = false;
                // The button's current label decides the direction. If it reads select-all, every
                // row becomes selected and selectedCount jumps to items.size(); otherwise all rows
                // are cleared and the count drops to 0.
                if (button_select.getText().toString()
                        .equals(getString(R.string.select_all))) {
                    selectState = true;
                    button_select.setText(getString(R.string.cancel_select_all));
                    selectedCount = items.size();
                } else {
                    selectState = false;
                    button_select.setText(getString(R.string.select_all));
                    selectedCount = 0;
                }

                for (FileMeta item : items) {
                    item.hidden = selectState;
                }

                // Each model is also reported to the handler, so the handler's selection matches
                // the rows.
                for (CallLogModel call : callLogs) {
                    call.setSelected(selectState);
                    selection.setLogSelected(call.isSelected(), call.getPhoneNumber(), call.getDate(), call.getDuration());
                }

                adapter.notifyDataSetChanged();
                // Refreshes the edit bar; for example, select-all on a one-row list also enables
                // copy, because the count becomes exactly 1.
                setEditCopyItem();
            }
        });

        // 复制
        edit_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Takes the first flagged row. Copy is clickable only when selectedCount is 1, so
                // this is the single selected row, and only its phone number is copied.
                int temp = 0;
                for (int i = 0; i < items.size(); ++i) {
                    if (items.get(i).hidden) {
                        temp = i;
                        break;
                    }
                }
                FileMeta item = items.get(temp);
                ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clip.setPrimaryClip(ClipData.newPlainText("info",
                        item.thumbnailPath));
                UiHelper.showInfoToast(ActivityCallRecordDetail.this, getString(R.string.copy_to_board));
                exitEditMode();
            }
        });

        // 删除
        edit_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is removed until the user confirms in the dialog.
                DialogHelper.showSuccessTwoButtons(activity,
                        getString(R.string.confirm_delete_from_charger),
                        getString(R.string.confirm), new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                DialogHelper.showLoadingMessage(activity, activity.getString(R.string.default_hud_tips));
                                // The handler deletes its own selection, which the selection paths
                                // kept in sync. The local lists are then pruned the same way, so
                                // rows and models stay index-aligned.
                                selection.deleteCallLogs(activity);
                                ArrayList<FileMeta> delItems = new ArrayList<FileMeta>();
                                for (FileMeta item : items) {
                                    if (item.hidden) {
                                        delItems.add(item);
                                    }
                                }
                                items.removeAll(delItems);

                                List<CallLogModel> delCallLogs = new ArrayList<CallLogModel>();
                                for (CallLogModel callLog : callLogs) {
                                    if (callLog.isSelected()) {
                                        delCallLogs.add(callLog);
                                    }
                                }
                                callLogs.removeAll(delCallLogs);
                            }
                        }, getString(R.string.cancel), null);
            }
        });
    }

    @Override
    public void onDataChanged() {
        exitEditMode();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the singleton handler keeps no reference to a destroyed activity.
        selection.removeDataChangeListener(this);
        super.onDestroy();
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // In browse mode, a tap asks for confirmation and then opens the dialer with the row's
            // number; in edit mode, it toggles the row instead.
            if (adapter == null || adapter.getMode() == 1) {
                final FileMeta item = items.get(position);
                DialogHelper.showErrorTwoButtons(activity,
                        getString(R.string.confirm_call) + item.thumbnailPath, getString(R.string.yes), new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                dial(item.thumbnailPath);
                            }
                        }, getString(R.string.no), null);
            } else {
                // The row flag is flipped first and then copied onto the model and the handler, so
                // all three agree; selectedCount moves by one in the matching direction.
                items.get(position).hidden = !items.get(position).hidden;
                callLogs.get(position).setSelected(items.get(position).hidden);
                selection.setLogSelected(callLogs.get(position).isSelected(), callLogs.get(position).getPhoneNumber(), callLogs.get(position).getDate(), callLogs.get(position).getDuration());
                adapter.notifyDataSetChanged();
                if (items.get(position).hidden) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
                setEditCopyItem();
            }
        }
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // A long press only switches browse mode to edit mode; returning false leaves the
            // event unconsumed.
            if (adapter.getMode() == 1) {
                enterEditMode();
            }
            return false;
        }

    }

    /**
     * Sets a row to an explicit state rather than toggling it, and updates the row, model, handler
     * and count the same way a tap in edit mode does.
     */
    public void setSelectItem(int index, boolean selected) {
        items.get(index).hidden = selected;
        callLogs.get(index).setSelected(selected);
        selection.setLogSelected(callLogs.get(index).isSelected(), callLogs.get(index).getPhoneNumber(), callLogs.get(index).getDate(), callLogs.get(index).getDuration());
        if (selected) {
            selectedCount++;
        } else {
            --selectedCount;
        }
        setEditCopyItem();
    }

    /**
     * Maps selectedCount onto the edit bar: copy is active only at exactly one, delete at one or
     * more, and the select-all label flips to cancel when every row is selected. With three rows,
     * one selected enables both, two enables only delete, and three also relabels the button.
     */
    public void setEditCopyItem() {
        ImageView imageView1 = (ImageView) findViewById(R.id.image_icon9);
        ImageView imageView2 = (ImageView) findViewById(R.id.image_icon1);
        TextView text1 = (TextView) findViewById(R.id.copy_text);
        TextView text2 = (TextView) findViewById(R.id.delete_text);
        if (selectedCount == 1) {
            edit_copy.setClickable(true);
            imageView1.setImageResource(R.drawable.edit_copy);
            text1.setTextColor(getResources().getColor(
                    R.color.edit_text_active_color));

        } else {
            edit_copy.setClickable(false);
            imageView1.setImageResource(R.mipmap.icon_edit_copy_d);
            text1.setTextColor(getResources().getColor(
                    R.color.edit_text_normal_color));
        }
        if (selectedCount == 0) {
            edit_delete.setClickable(false);
            imageView2.setImageResource(R.mipmap.icon_edit_delete_d);
            text2.setTextColor(getResources().getColor(
                    R.color.edit_text_normal_color));
        } else {
            edit_delete.setClickable(true);
            imageView2.setImageResource(R.drawable.edit_delete);
            text2.setTextColor(getResources().getColor(
                    R.color.edit_text_active_color));
        }
        if (selectedCount != items.size()) {
            this.button_select.setText(getString(R.string.select_all));
        } else {
            this.button_select.setText(getString(R.string.cancel_select_all));
        }
    }

    /**
     * Shows copy in place of paste and puts both copy and delete in their disabled look, matching
     * the zero count that a new edit session starts with.
     */
    private void initEditBar() {
        edit_paste.setVisibility(View.GONE);
        edit_copy.setVisibility(View.VISIBLE);
        edit_copy.setClickable(false);
        ((ImageView) this.findViewById(R.id.image_icon9)).setImageResource(R.mipmap.icon_edit_copy_d);
        ((ImageView) this.findViewById(R.id.image_icon1)).setImageResource(R.mipmap.icon_edit_delete_d);
        edit_delete.setClickable(false);
    }

    /**
     * Leaves edit mode by clearing every selection flag and resetting the count to zero. The
     * handler's selection is cleared as well.
     */
    final void exitEditMode() {

        for (FileMeta item : items) {
            item.hidden = false;
        }
        for (CallLogModel call : callLogs) {
            call.setSelected(false);
            selection.setLogSelected(false, call.getPhoneNumber(), call.getDate(), call.getDuration());
        }

        // Returning the adapter to mode 1 makes the next tap dial instead of toggle.
        adapter.setMode(1);
        layout_edit.setVisibility(View.GONE);
        this.hideTitleRight();
        this.showTitleRight2();
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
        this.button_select.setText(getString(R.string.select_all));
        selectedCount = 0;
    }

    final void enterEditMode() {
        // Guarded against a missing adapter; the edit bar and title swap happen either way.
        if (adapter != null) {
            adapter.setMode(2);
        }
        layout_edit.setVisibility(View.VISIBLE);
        this.hideTitleRight2();
        this.showTitleRight();
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
        initEditBar();
    }

    /**
     * Formats epoch milliseconds in the default time zone, so 0 becomes 1970-01-01 under UTC; a
     * new formatter is built on each call.
     */
    private static String formatDate(long date) {
        java.text.DateFormat format1 = new java.text.SimpleDateFormat(
                "yyyy-MM-dd");
        String dateString = format1.format(new Date(date));
        return dateString;
    }

    /**
     * Same conversion as formatDate, but only the 24-hour clock part, so 0 gives 00:00:00 under
     * UTC.
     */
    private static String formatTime(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

        return formatter.format(new Date(date));
    }

    /**
     * Appends an hours part only from 3600 seconds up, and a minutes part only when the remainder
     * is 60 or more. For example, 3725 gives 1小时2分5秒, 59 gives 59秒, and 0 gives 0秒.
     */
    private String formatDuration(long seconds) {
        String timeString = "";
        if (seconds >= 3600) {
            timeString += String.valueOf(seconds / 3600) + "小时";
        }
        seconds = seconds % 3600;
        if (seconds >= 60) {
            timeString += String.valueOf(seconds / 60) + "分";
        }
        timeString += String.valueOf(seconds % 60) + "秒";
        return timeString;
    }

    /****
     * 拨打电话
     */
    private void dial(String number) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));

        // NEW_TASK starts the dialer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Index into ActivityVaultCallRecord.mThreads that initViews reads once; it must be set before
     * this activity starts.
     */
    public static int list_index;
}
