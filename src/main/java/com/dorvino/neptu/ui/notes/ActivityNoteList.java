/*
 * Shows one list that merges notes from the local NoteDatabase with cloud notes from the NOTE
 * category of SyncHandler, filtered by the selected phone tag. loadNotes rebuilds the shared notes
 * list, hands it to NoteListAdapter and refreshes the counters and the empty view. It adds cloud
 * notes only while the charger service is connected. Archiving runs archiveNotes, which writes a
 * phone label first if needed, and then uploadToCloud. uploadToCloud and uploadNote pass control
 * back and forth: each step takes one plain note off the front of notes, uploads it and deletes it
 * locally. Edit mode is tracked only through the visibility of layout_edit, and deleteNotes uses
 * the adapter's selected positions from that mode.
 */
package com.dorvino.neptu.ui.notes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.FileLabelEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.db.NoteDatabase;
import com.dorvino.neptu.filemodel.TransferStats;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.NoteCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.note.NoteUploader;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.NoteListAdapter;
import com.dorvino.neptu.ui.widget.SpaceItemDecoration;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import common.util.CommonUtils;
import common.util.NeptuPrefs;
import common.util.PopupManager;
import common.util.sortlist.AppLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The edit and title layouts, the select and cancel buttons, activity, myApplication,
 * chargerOperationService and chargerRequestCode used below are inherited from ActivityBase.
 */
public class ActivityNoteList extends ActivityBase {

    private static final String TAG = "ActivityNoteList";

    // UI
    private RelativeLayout titleLayout;
    private LinearLayout moreMenuLayout;

    private XRecyclerView noteListView;
    private NoteListAdapter noteAdapter;

    private TextView archivedCountText;
    private TextView unarchivedCountText;
    private TextView archivedTimeText;

    private RelativeLayout emptyListLayout;
    private ImageView emptyListImage;
    private TextView emptyListText;

    Button addNoteButton;

    private int deletedCount;
    /**
     * Holds the list that loadNotes rebuilds and passes to the adapter; uploadToCloud also
     * consumes it by removing items from the front, so it can be emptied during an archive pass
     * until the next loadNotes refills it.
     */
    private List<NoteUploader> notes = new ArrayList<>();
    private NoteDatabase noteDatabase;

    private Handler handler = new Handler();

    /**
     * When onResume sees this as true, it skips that one loadNotes call and clears the flag.
     */
    private Boolean needsReload = false;
    /**
     * Recorded in onStop from myApplication.isInBackground() and turned into needsReload by the
     * next onStart.
     */
    private Boolean wasInBackground = false;
    /**
     * Set to true in onCreate and to false the first time the archive prompt appears, so the
     * prompt is offered at most once per activity instance.
     */
    private Boolean shouldShowArchiveAlert;

    private FileLabelHandler phoneTagManager = FileLabelHandler.getInstance();
    /**
     * Each item serves as a phone label: bytesTotal carries the tag id and status carries the
     * phone name, as the item click listener reads them.
     */
    private List<TransferStats> phoneTags = new ArrayList<>();

    /**
     * Chooses the filter used in loadNotes: -1 shows database notes plus every cloud note, 0 shows
     * database notes plus cloud notes whose parent id is not a known phone tag, and any other
     * value shows only cloud notes with that parent id.
     */
    private int selectedPhoneTagId;

    public RelativeLayout edit_delete_notes;

    //EVENT HANDLER
    View.OnClickListener phoneSelectorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupManager.showPhonesPopup(activity, ActivityNoteList.this, titleLayout, phoneTagItemClickListener, phoneTags);
        }
    };

    View.OnClickListener enterEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupManager.dismissNoteListPopup();
            enterEditMode();
        }
    };

    AdapterView.OnItemClickListener phoneTagItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            PopupManager.dismissAllPopups();
            AppLogger.info(TAG, "click phone:position is " + pos + ","
                    + "phone tagid = " + phoneTags.get(pos).bytesTotal + ","
                    + "phone name is " + phoneTags.get(pos).status);
            setTitle(phoneTags.get(pos).status + "的" + getString(R.string.secure_note));
            // The list is rebuilt only after the new id is stored, since loadNotes filters on
            // it.
            selectedPhoneTagId = (int) phoneTags.get(pos).bytesTotal;
            loadNotes();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secure_note);
        initEdit();
        initTitleViews();
        // Must run before exitEditMode below, because that call uses noteAdapter, which is
        // created here.
        initViews();

        String title = getString(R.string.secure_note);
        setTitle(title);
        initSelectTitle(title);
        layout_title2.setVisibility(View.GONE);
        setButtonTitleLeftClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        hideTitleRight2();
        // The popup receives the current connection state of the charger service along with the
        // two listeners above.
        setButtonTitleRightImage2Click(R.drawable.button_more, new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
                ChargerOperationService chargerService = ((MyApplication)MyApplication.getMyContext()).getChargerService();
                PopupManager.showNoteListPopup(activity, titleLayout, enterEditClickListener, phoneSelectorClickListener, moreMenuLayout, chargerService.isConnected());
            }
        });

        exitEditMode();

        // Both assignments run before the first onResume, so that first loadNotes shows every note
        // with the full tag list available.
        phoneTags = phoneTagManager.getPhoneLabelItems();

        selectedPhoneTagId = -1;
        shouldShowArchiveAlert = true;
    }

    /**
     * The adapter reference is cleared before finishing.
     */
    private void close() {
        noteAdapter = null;
        finish();
    }

    private void updateEmptyView(boolean isEmpty) {
        emptyListLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles between edit mode and normal mode
     */
    public void switchEditMode() {
        // No separate flag exists; the visibility of layout_edit is the edit-mode state, and the
        // item click handler and onBackPressed read it the same way.
        if (layout_edit.getVisibility() == View.VISIBLE) {
            exitEditMode();
        } else {
            enterEditMode();
        }
    }

    /**
     * Exit edit mode
     */
    final void exitEditMode() {
        layout_edit.setVisibility(View.GONE);
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);

        // Resetting the label matters because the select button's handler reads this text to
        // decide whether to select or clear everything.
        button_select.setText(getString(R.string.select_all));

        noteAdapter.setShowCheckboxes(false);
    }

    /**
     * Enter edit mode
     */
    final void enterEditMode() {
        layout_edit.setVisibility(View.VISIBLE);
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);

        noteAdapter.setShowCheckboxes(true);

        // These listeners are created again on every entry into edit mode, replacing the previous
        // ones.
        button_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
        button_select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the selection state: "select all" selects every item
                // and switches the label, and the other label clears the selection and switches it
                // back.
                if (button_select.getText().equals(getString(R.string.select_all))) {
                    button_select.setText(getString(R.string.cancel_select_all));
                    noteAdapter.selectAll(true);
                } else {
                    button_select.setText(getString(R.string.select_all));
                    noteAdapter.selectAll(false);
                }
            }
        });
        edit_delete_notes.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
        moreMenuLayout = (LinearLayout) findViewById(R.id.linearLayout_more);
        addNoteButton = (Button) findViewById(R.id.button_ok);
        addNoteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityNoteDetail.class);
                startActivityForResult(intent, 6888);
            }
        });

        // Must exist before the first onResume, because loadNotes reads from it.
        noteDatabase = new NoteDatabase(this);

        emptyListLayout = (RelativeLayout) findViewById(R.id.nullList);
        emptyListImage = (ImageView) findViewById(R.id.noListImage);
        emptyListText = (TextView) findViewById(R.id.noListText);

        archivedCountText = (TextView) findViewById(R.id.text_archived);
        unarchivedCountText = (TextView) findViewById(R.id.text_unarchived);
        archivedTimeText = (TextView) findViewById(R.id.text_archived_time);

        edit_delete_notes = (RelativeLayout) findViewById(R.id.edit_delete_notes);

        // The delete bar is optional in the layout; without it, deleting is never started from
        // this screen.
        if (edit_delete_notes != null) {
            edit_delete_notes.setClickable(true);
            edit_delete_notes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View vIn) {
                    confirmDeleteNotes();
                }
            });
        }

        noteListView = (XRecyclerView) findViewById(R.id.list_main);
        RecyclerView.ItemDecoration itemDecoration = new SpaceItemDecoration(0);
        noteListView.addItemDecoration(itemDecoration);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        noteListView.setLayoutManager(linearLayoutManager);
        // Pull-to-refresh and load-more are turned off, so the list changes only through
        // loadNotes.
        noteListView.setLoadingMoreEnabled(false);
        noteListView.setPullRefreshEnabled(false);
        noteListView.setRefreshProgressStyle(4);
        noteListView.setLoadingMoreProgressStyle(12);
        noteListView.setNestedScrollingEnabled(false);
        noteAdapter = new NoteListAdapter();
        noteListView.setAdapter(noteAdapter);
        noteListView.setLoadingListener(new ListRefreshListener());

        noteAdapter.setOnItemClickListener(new NoteListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In edit mode a tap toggles that row's selection; otherwise it opens the detail
                // screen for the tapped note.
                if (layout_edit.getVisibility() == View.VISIBLE) {
                    noteAdapter.toggleSelection(position);
                } else {
                    final NoteUploader noteInfo = noteAdapter.getNote(position);
                    AppLogger.debug(TAG, "item click:content is " + noteInfo.getContent());
                    Intent intent = new Intent(ActivityNoteList.this, ActivityNoteDetail.class);
                    Bundle bundle = new Bundle();
                    // The detail screen receives the serialized note in a bundle under "data",
                    // with flag 1 and the note's position as "index".
                    bundle.putSerializable("note", noteInfo);
                    intent.putExtra("data", bundle);
                    intent.putExtra("flag", 1);
                    intent.putExtra("index", noteInfo.getPosition());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Rebuilds the list, counters and empty view from scratch, and may offer a one-time prompt to
     * archive the local notes.
     */
    private void loadNotes() {
        notes.clear();
        // Database notes are the unarchived ones; their count cnt drives the unarchived counter
        // and the archive prompt.
        List<NoteUploader> list = noteDatabase.loadNotes();
        int cnt = list.size();

        ChargerOperationService chargerService = ((MyApplication)MyApplication.getMyContext()).getChargerService();

        // Cloud notes are added only while connected; when disconnected, the list holds only
        // database notes and is left in database order.
        if(chargerService.isConnected()) {

            if(selectedPhoneTagId == 0 || selectedPhoneTagId == -1) {    //all phone or local
                notes.addAll(list);
            }

            NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
            int count = category.getEntryGroupCnt();

            // Example: with selectedPhoneTagId 7, only cloud notes whose parent id is 7 are added,
            // and database notes were skipped above.
            for (int i = 0; i < count; i++) {
                NoteUploader note = category.getCloudNote(i);
                if (selectedPhoneTagId == 0) {
                    //local notes
                    if (!(FileLabelHandler.getInstance().getPhoneTagIds().contains(note.getParentId()))) {
                        // Matching on ids missing from getPhoneTagIds puts cloud notes without a
                        // known phone into the local view.
                        notes.add(note);
                    }
                } else {
                    if ((note.getParentId() == selectedPhoneTagId) || (selectedPhoneTagId == -1)) {
                        notes.add(note);
                    }
                }
            }

            // sort
            Collections.sort(notes, new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    // Orders by descending creation time: times 100, 300, 200 become 300, 200,
                    // 100.
                    NoteUploader n0 = (NoteUploader) arg0;
                    NoteUploader n1 = (NoteUploader) arg1;
                    if (n0.getCreateTime() > n1.getCreateTime()) {
                        return -1;
                    } else if (n0.getCreateTime() == n1.getCreateTime()) {
                        return 0;
                    }
                    return 1;
                }
            });

            // The archived counter shows the total cloud note count for the category, not just the
            // notes that passed the filter.
            setArchivedCount(count);

            //update empty layout
            emptyListImage.setImageResource(R.mipmap.blank);
            // The empty view uses different artwork and text depending on connection state, so the
            // user can tell an empty list from a disconnected device.
            emptyListText.setText(R.string.empty_list_data);
        }
        else {

            notes.addAll(list);

            // No cloud data is reachable here, so the archived counter reads zero.
            setArchivedCount(0);

            //update empty layout
            emptyListImage.setImageResource(R.mipmap.blank_disconnect);
            emptyListText.setText(R.string.empty_list_data_disconnect);
        }

        AppLogger.debug(TAG, "note list size:" + notes.size());
        noteAdapter.setNotes(notes);
        updateEmptyView(notes.size() == 0);

        //update status
        setUnarchivedCount(cnt);
        showLastArchivedTime();
        // Offered only when local notes exist, the device is connected and no prompt has appeared
        // yet; on confirm, a loading dialog opens, and each path of archiveNotes and uploadNote
        // must dismiss it.
        if (cnt > 0 && chargerService.isConnected() && shouldShowArchiveAlert) {
            shouldShowArchiveAlert = false;
            DialogHelper.showErrorTwoButtons(this, getString(R.string.alert_archive_notes), getString(R.string.confirm),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            AppLogger.debug(TAG, "onAlertActionPerformed");
                            DialogHelper.showLoadingMessage(ActivityNoteList.this, getString(R.string.default_hud_tips));
                            archiveNotes();
                        }
                    }, getString(R.string.cancel), null);
        }
    }

    /**
     * Uploads at once if a label already exists for this device's name and id; otherwise it first
     * writes a new label through the charger service and continues from the write callback.
     */
    private void archiveNotes() {
        if ((phoneTagManager.isPhoneLabelExist(CommonUtils.getDeviceName(), CommonUtils.getDeviceId(activity)))) {
            // uploadToCloud only posts work to the handler, so the archive date is stored as soon
            // as the upload is queued, before any note is sent.
            uploadToCloud();
            String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            // Stored as year/month/day with slashes; showLastArchivedTime displays it.
            new NeptuPrefs(this).putString("LAST_ARCHIVED_TIME", dateString);
        } else {
            // A null buffer or a lost connection ends the attempt by dismissing the loading
            // dialog.
            byte[] configBuffer = phoneTagManager.createLabelBytes(CommonUtils.getDeviceName(), CommonUtils.getDeviceId(activity), (byte) 1);
            if (configBuffer != null && chargerOperationService.isConnected()) {
                FileEntry configEntry = new FileEntry(chargerRequestCode);
                configEntry.setRawData(configBuffer);
                ChargerOperationCallback.CallbackWriteOneFileLabel callback = new ChargerOperationCallback.CallbackWriteOneFileLabel() {
                    @Override
                    public void onWriteOneFileLabel(Bundle resultBundle) {
                        String result = resultBundle.getString("ACTION_RESULT");
                        AppLogger.info(TAG, "read file label result: " + result);
                        if ("RESULT_OK".equals(result)) {
                            AppLogger.info(TAG, "phoneTagId = " + phoneTagManager.getCurrentTagId());
                            FileLabelEntry[] validFileLabelEntries = (FileLabelEntry[]) resultBundle.getParcelableArray("RESULT_DATA");
                            // Only the first returned label entry is registered.
                            FileLabelEntry labelEntry = validFileLabelEntries[0];
                            phoneTagManager.addLabelEntry(labelEntry);
                            // Only tag ids from 1 to 255 are accepted; for example, 0 or 256
                            // dismisses loading and reports failure, while 5 continues to the
                            // upload.
                            if (phoneTagManager.getCurrentTagId() <= 0 || phoneTagManager.getCurrentTagId() >= 256) {
                                DialogHelper.dismissLoading();
                                onLabelWriteFailed(result);
                            } else {
                                // Refreshing phoneTags lets the phone selector popup show the
                                // newly written label.
                                phoneTags = phoneTagManager.getPhoneLabelItems();
                                uploadToCloud();
                                String dateString = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
                                new NeptuPrefs(ActivityNoteList.this).putString("LAST_ARCHIVED_TIME", dateString);
                            }
                        } else {
                            // Any result other than RESULT_OK only closes the loading dialog, with
                            // no further message.
                            DialogHelper.dismissLoading();
                        }
                    }
                };
                chargerOperationService.writeOneFileLabel(configEntry,
                        new ChargerOperationCallback(ChargerAction.WRITE_ONE_FILE_LABEL, callback));
            } else {
                DialogHelper.dismissLoading();
            }
        }
    }

    private void setArchivedCount(int count) {
        // Both counters format the same note_count resource string with their own count.
        String archivedFormat = String.format(this.getResources().getString(R.string.note_count), count);
        archivedCountText.setText(archivedFormat);
    }

    private void setUnarchivedCount(int count) {
        String unarchivedFormat = String.format(this.getResources().getString(R.string.note_count), count);
        unarchivedCountText.setText(unarchivedFormat);
    }

    private void showLastArchivedTime() {
        NeptuPrefs props = new NeptuPrefs(this);
        // Falls back to the "unknown" string when no archive date has been stored yet.
        String timeString = props.getString("LAST_ARCHIVED_TIME", getString(R.string.unknown));
        archivedTimeText.setText(timeString);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Trace: when the app goes to the background, onStop sets wasInBackground, onStart turns
        // it into needsReload, and this onResume skips reloading and clears the flag. Coming back
        // from the detail screen leaves the flags false, so the list reloads.
        if (!needsReload)
            loadNotes();
        needsReload = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (wasInBackground) {
            needsReload = true;
            wasInBackground = false;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the application's own background state rather than treating every stop as going to
        // the background.
        wasInBackground = myApplication.isInBackground();
    }

    /**
     * Handles one note per call: the posted runnable runs on the thread that owns handler, and
     * uploadNote calls back into this method until no plain note remains.
     */
    public void uploadToCloud() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug(TAG, "call uploadNote");
                NoteUploader uploadingTask = null;
                // take the next plain note; cloud notes are skipped
                while (notes.size() > 0) {
                    // Non-plain notes removed here are dropped from the list rather than uploaded;
                    // for example, [rich, rich, plain, rich] uploads the plain note and leaves
                    // [rich], which the next call discards before finishing.
                    uploadingTask = notes.remove(0);
                    if(uploadingTask.getSortIndex() == NoteUploader.TYPE_PLAIN) {
                        break;
                    }
                    uploadingTask = null;
                }
                if (uploadingTask != null) {
                    uploadNote(uploadingTask);
                } else {
                    // Reached when no plain note is left: the loading dialog closes, a success
                    // toast appears, the list reloads, and the current cloud note count is stored
                    // as ARCHIVED_NOTES.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                            UiHelper.showInfoToast(ActivityNoteList.this, getString(R.string.save_note_success));
                            loadNotes();
                        }
                    });
                    NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
                    int cnt = category.getEntryGroupCnt();
                    NeptuPrefs property = new NeptuPrefs(ActivityNoteList.this);
                    property.putInt("ARCHIVED_NOTES", cnt);
                }
            }
        });
    }

    private void uploadNote(final NoteUploader note) {
        note.upload(new NoteUploader.UploadCallback() {
            @Override
            public void onSuccess() {
                AppLogger.info(TAG, "onUploadCompleted");
                // The local copy is deleted only after a successful upload, keyed by
                // getNoteType().
                noteDatabase.deleteNote(note.getNoteType());
                // Remaining items trigger another posted step; an empty list ends the chain here,
                // without going through the completion branch of uploadToCloud.
                if (notes.size() > 0) {
                    uploadToCloud();
                } else {
                    DialogHelper.dismissLoading();
                    loadNotes();

                    NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
                    int cnt = category.getEntryGroupCnt();
                    NeptuPrefs property = new NeptuPrefs(ActivityNoteList.this);
                    property.putInt("ARCHIVED_NOTES", cnt);
                }
            }

            @Override
            public void onFailure(String status) {
                AppLogger.info(TAG, "onUploadCancelled()");
                DialogHelper.dismissLoading();
                // Only the "Disk Full" status produces a message; after any failure the chain
                // stops, and the notes not yet uploaded stay in the database.
                if (status != null && status.equals("Disk Full")) {
                    UiHelper.showErrorToast(ActivityNoteList.this, getString(R.string.error_no_enough_space));
                }
            }
        });
    }

    private void confirmDeleteNotes() {
        // With nothing selected, the delete bar does nothing.
        if (noteAdapter.getSelectedIds().length > 0) {
            DialogHelper.showErrorTwoButtons(this, getString(R.string.alert_delete_note), getString(R.string.confirm),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteNotes();
                    }
                }, getString(R.string.cancel), null);
        }
    }

    private void deleteNotes()  {
        AppLogger.debug(TAG, "deleteNotes");
        // The selected positions refer to the adapter's current list, so every note is resolved
        // through getNote before loadNotes replaces that list.
        final Integer[] selectedPosition = noteAdapter.getSelectedIds();
        deletedCount = 0;
        if (selectedPosition.length > 0) {
            List<FileEntry> entriesToDelete = new ArrayList<>();
            ChargerOperationService service = ((MyApplication)MyApplication.getMyContext()).getChargerService();
            if(service.isConnected()) {
                NoteCategory category = (NoteCategory) SyncHandler.getInstance().getCategory(CategoryCode.NOTE);
                final CloudHandler cloudHandler = CloudHandler.getInstance();
                // The progress text shows deletedCount against the number selected; the dialog's
                // cancel button asks CloudHandler to stop its work.
                DialogHelper.showLoadingWithButton(this, String.format(getString(R.string.delete_progress), deletedCount
                        , selectedPosition.length), getString(R.string.cancel), new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        cloudHandler.cancelWork();
                    }
                });
                for (Integer position : selectedPosition) {
                    final NoteUploader note = noteAdapter.getNote(position);
                    AppLogger.debug(TAG, "selected position = " + position + ",location = " + note.getSortIndex());
                    // Rich notes are gathered as cloud entries from the category at the note's
                    // position, while other notes are deleted from the database at once and
                    // counted.
                    if (note.getSortIndex() == NoteUploader.TYPE_RICH) {
                        entriesToDelete.addAll(category.getEntryAtIndex(note.getPosition()));
                    } else {
                        noteDatabase.deleteNote(note.getNoteType());
                        deletedCount++;
                        DialogHelper.updateLoadingMessage(String.format(getString(R.string.delete_progress), deletedCount
                                , selectedPosition.length));
                    }
                }
                // The collected entries go to CloudHandler in one call, and the list reloads and
                // edit mode ends when that task completes or is canceled.
                cloudHandler.deleteEntries(this, false, false, getString(R.string.alert_delete_note), entriesToDelete, new FileListCallback() {
                    @Override
                    public void onTaskProgress(FileEntry file) {
                        AppLogger.debug(TAG, "onTaskProgress");
                        // Only entries whose type code is the note code advance the counter, so
                        // other entries collected for a rich note do not count toward the total.
                        if (file.getTypeCode() == ShareFileCode.FileCodeNote.getCode()) {
                            deletedCount++;
                            DialogHelper.updateLoadingMessage(String.format(getString(R.string.delete_progress), deletedCount
                                    , selectedPosition.length));
                        }
                    }

                    @Override 
                    public void onTaskCompleted(List<FileEntry> badEntries) {
                        AppLogger.debug(TAG, "onTaskCompleted");
                        DialogHelper.dismissLoading();
                        loadNotes();
                        exitEditMode();
                    }

                    @Override
                    public void onTaskCanceled(List<FileEntry> entries) {
                        AppLogger.debug(TAG, "onTaskCanceled");
                        loadNotes();
                        exitEditMode();
                    }
                });
            } else {
                // When disconnected, every selected note is deleted from the local database,
                // whatever its type.
                for(int i = 0; i < selectedPosition.length; i++) {
                    NoteUploader note = noteAdapter.getNote(selectedPosition[i]);
                    noteDatabase.deleteNote(note.getNoteType());
                }
                exitEditMode();
                loadNotes();
            }
        }
    }

    /**
     * Both callbacks fetch no data; they only end the spinner after one second.
     */
    private class ListRefreshListener implements XRecyclerView.LoadingListener {
        @Override
        public void onRefresh() {
            noteListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noteListView.refreshComplete();
                }
            }, 1000);

        }

        @Override
        public void onLoadMore() {
            noteListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    noteListView.loadMoreComplete();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showMoreMenu() {
        DisplayMetrics displayMetrix = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrix);
        int screenWidth = displayMetrix.widthPixels; //屏幕宽度
        int screenHeight = displayMetrix.heightPixels; //屏幕高度
        // Only the height feeds the layout; the negated width is just logged.
        int normalWidth = -screenWidth;
        int normalHeight = -screenHeight;
        AppLogger.info(TAG, "width = " + normalWidth + " height = " + normalHeight);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Example: on a 1920-pixel-high screen the top margin is -1920, shifting the layout up by
        // the full screen height before it is made visible.
        layoutParams.setMargins(-3, normalHeight, 0, 0);
        moreMenuLayout.setLayoutParams(layoutParams);
        moreMenuLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level at a time: from edit mode to normal mode, then from a
        // single-phone filter to all notes with the default title, and only then closes the
        // screen.
        if (layout_edit.getVisibility() == View.VISIBLE) {
            exitEditMode();
        } else {
            if (selectedPhoneTagId != -1) {
                setTitle(R.string.secure_note);
                selectedPhoneTagId = -1;
                loadNotes();
            } else {
                close();
            }
        }
    }
}
