/*
 * Shows the smart labels that have files, lets the user select some, and deletes those from the
 * charger and from each file's tags. On resume the activity binds VaultSearchService, or reloads
 * at once if already bound. With tag ids from FileLabelHandler it asks the service for per-tag
 * counts, and onSmartLabelItemsReady turns them into sorted SortableEntry rows for
 * SmartLabelAdapter. Deletion goes one label at a time: each charger reply starts a thread that
 * strips the tag from files, drops it from the handler and the list, then sends the next id. After
 * the last one, the label table is read back from the charger. labelItems and selectedIds are
 * touched by both the main thread and these worker threads.
 */
package com.dorvino.neptu.ui.vault;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.FileLabelEntry;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.charger.ChargerOperationCallback.CallbackDeleteFileLabel;
import com.dorvino.charger.ChargerOperationCallback.CallbackReadFileLabel;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.SortableEntry;
import com.dorvino.neptu.backup2.UpdateFileTask;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.PinyinConverter;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.service.VaultSearchService;
import com.dorvino.neptu.service.VaultSearchService.SmartLabelItemsReady;
import com.dorvino.neptu.service.VaultSearchService.VaultSearchServiceBinder;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.SmartLabelAdapter;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the listener the search service reports counts to; loadSmartLabelItems
 * registers it before each request.
 */
public class ActivityVaultSmartLabel extends ActivityBase implements
        SmartLabelItemsReady {
    ListView listMain;
    RelativeLayout nullListLayout;
    LinearLayout settingLayout;
    Button okButton;
    private SmartLabelAdapter adapter;
    /**
     * Shared handler that holds label names and ids; userTagIds comes from it, and it is changed
     * on each deletion and when labels are read back from the charger.
     */
    private FileLabelHandler labelHandler = FileLabelHandler.getInstance();
    private VaultSearchService searchService = null;
    /**
     * Tag ids in the order sent to the search service; the count array that comes back is read by
     * the same index, so updateLabelItems expects this list to match the request it answers.
     */
    private List<Long> userTagIds = new ArrayList<>();
    int lastVisibleIndex = 0;
    int visibleCount;
    /**
     * Set true once the connection hands back a service and false after a disconnect, so the next
     * onResume binds again instead of reloading.
     */
    private boolean bound = false;
    private int listPosition;
    private int counter = 0;
    private static boolean sFlag = false;
    private UpdateFileTask updateTask;

    /**
     * Shared by the settings bar and the OK button; only the yes button starts deletion, while no
     * passes a null listener and just closes the dialog.
     */
    OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLogger.debug("ActivityVaultSmartLabel", "delete label");
            DialogHelper.showErrorTwoButtons(activity, getString(R.string.delete_label_verify), getString(R.string.yes), new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteSelectedLabels();
                }
            }, getString(R.string.no), null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valut_smart_label);
        hideTitleRightImage();
        hideTitleRight();
        // Only views are set up here; the list is loaded once the search service is reached from
        // onResume.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume binds and leaves loading to onServiceConnected; later resumes reuse the
        // bound service and reload with fresh tag ids from the handler.
        if (!bound) {
            bindSearchService();
        } else {
            userTagIds = labelHandler.getUserTagIds();
            listPosition = 0;
            loadSmartLabelItems();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onResume, and the service no longer reports to this screen.
        if (searchService != null) {
            searchService.setSmartLabelItemsListener(null);
        }
        unbindService(searchConnection);
        super.onDestroy();
    }

    private void initViews() {
        initTitleViews();
        setTitle(R.string.smart_label);
        initSelectTitle(getString(R.string.smart_label));
        listMain = (ListView) this.findViewById(R.id.list_main);
        listMain.setDividerHeight(0);
        listMain.setOnItemClickListener(new SmartLabelItemClickListener());
        listMain.setOnScrollListener(scrollListener);

        nullListLayout = (RelativeLayout) findViewById(R.id.nullList);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        // The settings bar doubles as the select-mode flag: the item click listener toggles
        // selection only while it is visible.
        settingLayout.setVisibility(View.GONE);
        okButton = (Button) findViewById(R.id.button_ok);
        settingLayout.setOnClickListener(deleteClickListener);
        okButton.setOnClickListener(deleteClickListener);

        hideTitleRight2();
        setButtonTitleLeftClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        button_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                exitSelectMode();
            }
        });
        button_select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Select all and clear all are told apart by the button's current text; the chosen
                // state is written into every row's hidden flag, which on this screen marks
                // selection.
                boolean checked = false;
                if (button_select.getText().toString()
                        .equals(getString(R.string.select_all))) {
                    button_select
                            .setText(getString(R.string.cancel_select_all));
                    checked = true;
                } else {
                    button_select.setText(getString(R.string.select_all));
                    checked = false;
                }
                for (SortableEntry item : labelItems) {
                    item.hidden = checked;
                }
                //设置后刷新 ui
                adapter.notifyDataSetChanged();
            }
        });
    }

    //退出选择模式
    private void exitSelectMode() {
        // Swaps the title bars back, hides the settings bar that item clicks test, and clears
        // every row's selection; setMode(1) puts the adapter back in the mode it was created with.
        hideTitleRight();
        showTitleRight2();
        this.layout_title1.setVisibility(View.VISIBLE);
        this.layout_title2.setVisibility(View.GONE);
        settingLayout.setVisibility(View.GONE);
        //设置为非编辑模式
        for (SortableEntry item : labelItems) {
            item.hidden = false;
        }
        if (adapter != null) {
            adapter.setMode(1);
        }
    }

    //设置一个选中标签
    public void setSelectedItem(int position, boolean checked) {
        // Position indexes labelItems directly, so it must be a row of the list as last sorted.
        labelItems.get(position).hidden = checked;
    }

    /**
     * Tag ids queued for deletion; the head is always the id whose charger request is in flight,
     * and it is removed only after that reply has been handled.
     */
    private ArrayList<Long> selectedIds = new ArrayList<Long>();

    private void deleteSelectedLabels() {
        DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread: selected ids are gathered in list order and only the
                // first is sent, as deleteLabelFromCharger sends the rest one by one as replies
                // arrive. With nothing selected, the loading message is just closed.
                selectedIds.clear();
                for (SortableEntry item : labelItems) {
                    if (item.hidden) {
                        selectedIds.add(item.size);
                        AppLogger.debug("ActivityVaultSmartLabel", "selected id = " + item.size + ",name is " + item.name);
                    }
                }
                AppLogger.debug("ActivityVaultSmartLabel", "delete labels from charger:delete label size = " + selectedIds.size());
                if (selectedIds.size() != 0) {
                    deleteLabelFromCharger(selectedIds.get(0));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoading();
                        }
                    });
                }
            }
        }).start();
    }

    private void deleteLabelFromCharger(final long labelId) {
        AppLogger.debug("ActivityVaultSmartLabel", "deleteLabelFromCharger:id = " + labelId);
        // An id of 0 or a disconnected charger sends no request, and the chain of deletions goes
        // no further. The loading message is closed then.
        if (labelId != 0 && chargerOperationService.isConnected()) {
            FileEntry entry = new FileEntry();
            // The request buffer is 512 bytes whose only written fields are the label's block id
            // at offset 504 and the int 1 at offset 508; every other byte stays zero.
            byte[] rawData = new byte[512];
            // If the handler no longer knows this label, no request is sent, the loading message
            // is closed and select mode is left.
            FileLabelEntry labelEntry = labelHandler.getEntryById(labelId);
            if (labelEntry != null) {
                CommonUtils.longToBytes(labelEntry.getBlockId(), rawData,
                        rawData.length - 8);
                CommonUtils.intToBytes(1, rawData, rawData.length - 4);
                entry.setRawData(rawData);
                entry.setRequestCode(chargerRequestCode);
                CallbackDeleteFileLabel cb = new CallbackDeleteFileLabel() {
                    @Override
                    public void onDeleteFileLabel(String path) {
                        AppLogger.debug("ActivityVaultSmartLabel", "delete file label result : " + path);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This runs on a new thread. Each file's tags are cleaned up
                                // before the label is dropped from the handler and from the list.
                                // The list is changed on the main thread, and the adapter is
                                // handed it again.
                                deleteLabelFromFiles(labelId);
                                labelHandler.deleteLabel(labelId);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows keep the tag id in size. position starts at size()
                                        // as a not-found marker, so an id no longer listed removes
                                        // nothing, and with duplicate ids the last match wins.
                                        int position = labelItems.size();
                                        for (int i = 0; i < labelItems.size(); i++) {
                                            if (labelItems.get(i).size == labelId) {
                                                position = i;
                                            }
                                        }
                                        if (position != labelItems.size()) {
                                            labelItems.remove(position);
                                        }
                                        AppLogger.debug("ActivityVaultSmartLabel", "info list count = " + labelItems.size());
                                        // A copy, since after a reload the adapter holds its own
                                        // list and setLabels clears the list it holds.
                                        adapter.setLabels(new LinkedList<SortableEntry>(labelItems));
                                    }
                                });
                                // Removing the handled head before the next call makes the
                                // following request go for the next label; this runs on the worker
                                // thread while the list update above may still be waiting on the
                                // main thread.
                                selectedIds.remove(0);
                                if (selectedIds.size() != 0) {
                                    deleteLabelFromCharger(selectedIds.get(0));
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // After the last deletion the label table is read back
                                            // from the charger so the handler reflects what the
                                            // charger now holds.
                                            readFileLabelFromCharger();
                                            DialogHelper.dismissLoading();
                                            exitSelectMode();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                };
                // The chain of deletions only goes on when cb is called with the reply.
                chargerOperationService.deleteFileLabel(entry,
                        new ChargerOperationCallback(
                                ChargerAction.DELETE_FILE_LABEL, cb));
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoading();
                        exitSelectMode();
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.dismissLoading();
                }
            });
        }
    }

    /**
     * Returns the files whose tag list held labelId, each with its first occurrence of that id
     * taken out. userTagPosition stores index plus one so that 0 means not found: for tags [5, 9,
     * 12] and label 9 the match is at i = 1, userTagPosition becomes 2, and index 1 is removed,
     * leaving [5, 12]. Files without the tag are left out, and id 0 gives an empty list.
     */
    private List<FileEntry> getUpdatedEntries(long labelId, List<CloudItem> cloudItems) {
        List<FileEntry> updatedEntries = new ArrayList<FileEntry>();
        if (labelId != 0) {
            // 从每个文件的用户标签中移除该标签
            for (CloudItem cloudItem : cloudItems) {
                FileEntry fileEntry = cloudItem.getEntry();
                int userTagPosition = 0;
                for (int i = 0; i < fileEntry.getUserTags().size(); i++) {
                    AppLogger.debug("ActivityVaultSmartLabel", "user tag id =" + fileEntry.getUserTags().get(i) + ",label id = " + labelId);
                    if (fileEntry.getUserTags().get(i).equals(labelId)) {
                        userTagPosition = i + 1;
                        break;
                    }
                }
                if (userTagPosition != 0) {
                    fileEntry.getUserTags().remove(userTagPosition - 1);
                    updatedEntries.add(fileEntry);
                }
            }
        }
        AppLogger.debug("ActivityVaultSmartLabel", "getUpdatedEntryList:size = " + updatedEntries.size());
        return updatedEntries;
    }

    /**
     * Gathers the files tagged with labelId from the photo, audio, video and document categories
     * and, if any turn up, starts an UpdateFileTask with the entries that lost the tag. Its
     * listener only logs, so nothing here waits on the update finishing.
     */
    private void deleteLabelFromFiles(long labelId) {
        AppLogger.debug("ActivityVaultSmartLabel", "deleteLabelFromFiles:id = " + labelId);
        List<CloudItem> cloudItems = new ArrayList<CloudItem>();
        // Each category code must map to the matching category class, or the cast throws.
        PhotoCategory photo = (PhotoCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
        MusicCategory music = (MusicCategory)SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
        VideoCategory video = (VideoCategory)SyncHandler.getInstance().getCategory(CategoryCode.VIDEO);
        WpsDocCategory doc = (WpsDocCategory)SyncHandler.getInstance().getCategory(CategoryCode.DOCUMENT);
        if (labelId != 0) {
            cloudItems.addAll(photo.getSmartLabelChildItems(labelId));
            cloudItems.addAll(music.getSmartLabelChildItems(labelId));
            cloudItems.addAll(video.getSmartLabelChildItems(labelId));
            cloudItems.addAll(doc.getSmartLabelChildItems(labelId));
        }
        if (cloudItems.size() > 0) {
            // cloudItems can hold items none of whose entries carry the tag, in which case the
            // task is given an empty list.
            updateTask = new UpdateFileTask(getUpdatedEntries(labelId, cloudItems));
            updateTask.setListener(new UpdateFileTask.UpdateListener() {
                @Override
                public void onUpdateFinished() {
                    AppLogger.debug("ActivityVaultSmartLabel", "update cloud items finished");
                }
            });
            updateTask.start();
        }
    }

    private void readFileLabelFromCharger() {
        AppLogger.info("ActivityVaultSmartLabel", "readFileLabelFromCharge");
        if (chargerOperationService.isConnected()) {
            CallbackReadFileLabel callback = new CallbackReadFileLabel() {
                @Override
                public void onReadFileLabel(final FileLabelEntry[] entries) {
                    AppLogger.debug("ActivityVaultSmartLabel", "onReadFileLabel ");
                    // A null reply leaves the handler's labels as they were; otherwise they are
                    // replaced by the filtered set.
                    if (entries != null) {
                        FileLabelHandler.getInstance().resetLabels(filterValidLabels(entries));
                    }
                }
            };
            chargerOperationService.readFileLabel(new FileEntry(
                            chargerRequestCode),
                    new ChargerOperationCallback(
                            ChargerAction.READ_FILE_LABEL, callback));
        }
    }

    /**
     * Keeps entries whose type is 1, 2, 3, 10, 11 or 12 and whose label is non-null with a
     * non-zero length; all others are dropped, and an empty input gives an empty array.
     */
    private FileLabelEntry[] filterValidLabels(FileLabelEntry[] fileLabelEntries) {
        List<FileLabelEntry> validItem = new ArrayList<FileLabelEntry>();
        for (FileLabelEntry entry : fileLabelEntries) {
            AppLogger.debug("ActivityVaultSmartLabel", "tag id = " + entry.getTagId() + ",type is " + entry.getType() + ",label is " + entry.getLabel());
            if ((entry.getType() == 1
                    || entry.getType() == 2
                    || entry.getType() == 3
                    || entry.getType() == 10
                    || entry.getType() == 11
                    || entry.getType() == 12)
                    && entry.getLabelLen() != 0 && entry.getLabel() != null) {
                validItem.add(entry);
            }
        }
        AppLogger.debug("ActivityVaultSmartLabel", "valid list size = " + validItem.size());
        FileLabelEntry[] validArray = validItem
                .toArray(new FileLabelEntry[validItem.size()]);
        AppLogger.debug("ActivityVaultSmartLabel", "valid array size = " + validArray.length);
        return validArray;
    }

    private void bindSearchService() {
        AppLogger.debug("ActivityVaultSmartLabel", "bind 2 search service");
        bindService(new Intent(this, VaultSearchService.class), searchConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * With zero rows the empty-state layout replaces the list; otherwise the list is shown, and
     * since totalSize is non-zero in that branch the empty layout is hidden.
     */
    private void updateNullState(int totalSize) {
        AppLogger.info("ActivityVaultSmartLabel", "showNullDateUi: " + totalSize);
        if (totalSize == 0) {
            nullListLayout.setVisibility(View.VISIBLE);
            listMain.setVisibility(View.GONE);
        } else {
            listMain.setVisibility(View.VISIBLE);
            nullListLayout.setVisibility(totalSize == 0 ? View.VISIBLE
                    : View.GONE);
        }
    }

    private void loadSmartLabelItems() {
        AppLogger.info("ActivityVaultSmartLabel", "userTagList size = " + userTagIds.size());
        // The listener is set before the request so the reply reaches onSmartLabelItemsReady;
        // searchService must already be set, which both callers ensure by checking bound or a
        // non-null service.
        searchService.setSmartLabelItemsListener(this);
        searchService.getAllItemsForSmartLabels(userTagIds);
    }

    /**
     * Groups rows into the buckets of CloudItem.KEYS by their parentPath index, sorts each bucket
     * by the entries' natural order, and joins the buckets in KEYS order. Every parentPath must be
     * one of those keys, since rows are added straight to the list table.get returns for it.
     */
    private LinkedList<SortableEntry> sortByName(
            LinkedList<SortableEntry> src) {
        AppLogger.info("ActivityVaultSmartLabel", "sortByName");

        // construct pinyin table
        Map<String, LinkedList<SortableEntry>> table = new HashMap<String, LinkedList<SortableEntry>>(
                CloudItem.KEYS.length);
        for (String pinyin : CloudItem.KEYS) {
            table.put(pinyin, new LinkedList<SortableEntry>());
        }

        // build pinyin table
        AppLogger.info("ActivityVaultSmartLabel", "build pinyin");
        for (SortableEntry item : src) {
            table.get(item.parentPath).add(item);
        }

        // sort
        AppLogger.info("ActivityVaultSmartLabel", "sort list");
        for (LinkedList<SortableEntry> list : table.values()) {
            if (list.size() > 0) {
                Collections.sort(list);
            }
        }

        // transform
        AppLogger.info("ActivityVaultSmartLabel", "marshal result");
        LinkedList<SortableEntry> result = new LinkedList<SortableEntry>();

        for (String indexKey : CloudItem.KEYS) {
            LinkedList<SortableEntry> list = table.get(indexKey);

            // special handle
            if (indexKey.equals("#")) {
                // In the # bucket, rows whose pinyin is empty or starts with a non-digit go to the
                // front by addFirst, which reverses their sorted order, and digit-led rows follow
                // in sorted order. For sorted rows A, B, C where only B starts with a digit: A
                // gives [A], B gives [A, B], C gives [C, A, B].
                LinkedList<SortableEntry> special = new LinkedList<SortableEntry>();
                for (SortableEntry entry : list) {
                    String py = PinyinConverter.toPinyin(entry.name);
                    if (py.isEmpty()) {
                        special.addFirst(entry);
                    } else {
                        char c = py.charAt(0);
                        if (c >= '0' && c <= '9') {
                            special.add(entry);
                        } else {
                            special.addFirst(entry);
                        }
                    }
                }
                list.clear();
                list.addAll(special);
            }

            if (list.size() > 0) {
                result.addAll(list);
            }

        }

        return result;
    }

    /**
     * Rows on screen, reusing SortableEntry fields: size holds the tag id, name the label text,
     * parentPath its index key, type the file count and hidden the selection flag. Read and
     * changed from worker threads as well as the main thread.
     */
    LinkedList<SortableEntry> labelItems = new LinkedList<SortableEntry>();

    /**
     * Builds one row per tag whose count is above zero, pairing infoCount[i] with
     * userTagIds.get(i); counts [3, 0, 7] give two rows, with type 3 and type 7, and the middle
     * tag is not listed.
     */
    private void updateLabelItems(int infoCount[]) {
        labelItems.clear();
        for (int i = 0; i < infoCount.length; i++) {
            if (infoCount[i] > 0) {
                SortableEntry item = new SortableEntry();
                item.size = userTagIds.get(i);
                item.name = labelHandler.getLabelById(userTagIds.get(i));
                item.parentPath = CommonUtils.getPinyinIndex(item.name);
                item.type = infoCount[i];
                item.hidden = false;
                labelItems.add(item);
            }
        }
        // labelItems is replaced by the sorted list; the first load hands it to a new adapter, and
        // later loads pass it in through setLabels.
        labelItems = sortByName(labelItems);
        if (adapter == null) {
            adapter = new SmartLabelAdapter(ActivityVaultSmartLabel.this,
                    labelItems, 1);
            listMain.setAdapter(adapter);
        } else {
            adapter.setLabels(labelItems);
        }

        // The empty-state check changes view visibility, so it is run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNullState(adapter.getCount());
            }
        });
    }

    @Override
    public void onSmartLabelItemsReady(int infoCount[]) {
        AppLogger.info("ActivityVaultSmartLabel", "onSmartLabelItemsReady:size = " + infoCount.length);
        updateLabelItems(infoCount);
    }

    private ServiceConnection searchConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            AppLogger.info("ActivityVaultSmartLabel", "onServiceDisconnected  search");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.debug("ActivityVaultSmartLabel", "search service connected");
            // The binder is cast to the service's own binder type; a null service leaves bound
            // false and loads nothing.
            VaultSearchServiceBinder binder = (VaultSearchServiceBinder) service;
            searchService = binder.getService();
            if (searchService != null) {
                AppLogger.debug("ActivityVaultSmartLabel", "search service bind");
                bound = true;
                userTagIds = labelHandler.getUserTagIds();
                listPosition = 0;
                loadSmartLabelItems();
            }

        }
    };

    OnScrollListener scrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            int itemsLastIndex = adapter.getCount();
            switch (scrollState) {
                // 滚动停止
                case OnScrollListener.SCROLL_STATE_IDLE:
                    // 当前页面最后一个Item的序号
                    int lastIndex = lastVisibleIndex;
                    break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            visibleCount = visibleItemCount;

            // Index of the last row on screen: first row 3 with 5 rows visible gives 7.
            lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
        }

    };

    class SmartLabelItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // A visible settings bar means select mode, where a tap toggles that row's selection;
            // otherwise the row's tag id is passed as the labelID extra to
            // ActivityVaultSmartLabelManager.
            if (settingLayout.getVisibility() == View.VISIBLE) {
                SortableEntry entry = labelItems.get(position);
                entry.hidden = !entry.hidden;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Intent intent = new Intent(ActivityVaultSmartLabel.this, ActivityVaultSmartLabelManager.class);
                Bundle bundle = new Bundle();
                bundle.putLong("labelID", labelItems.get(position).size);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        }

    }
}
