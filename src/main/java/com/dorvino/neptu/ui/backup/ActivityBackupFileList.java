/*
 * Shows the files of the file category, a ShareFileCategory, in a grid or a list, sorted by the
 * radio choice, and saves the user's marks back to the category on confirm. A ScanTask over the
 * category runs at create, and when it completes the items are rebuilt from the share list and
 * shown as a list. A single FileGridAdapter is made on first display and reused by both views,
 * which switch its view mode. The static fileItems list is refilled on each reload, and selection
 * is carried over by file id.
 */
package com.dorvino.neptu.ui.backup;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup2.ScanTask;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileGridAdapter;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class ActivityBackupFileList extends ActivityBase {

    /**
     * Confirm returns RESULT_OK only when this is true.
     */
    public static boolean start_from_add = false;
    /**
     * Static, so it is shared by every instance; the first adapter is built on it, and later
     * refreshes pass the adapter a copy.
     */
    private static ArrayList<FileItem> fileItems = new ArrayList<>();
    /**
     * Decides whether every item starts selected when the adapter is first created.
     */
    public static boolean all_check = false;
    GridView gridView;
    ListView listView;
    RadioGroup radioGroup;
    FileGridAdapter adapter;
    ImageButton switchButton;
    Button okButton;
    LinearLayout settingLayout;
    TextView selectedText;
    private CompoundButton.OnCheckedChangeListener checkListener;

    public ActivityBackupFileList() {
        syncCategory = CategoryManager.getInstance().getCategory(CategoryCode.FILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_file_list);
        initViews();
        initTitleViews();

        setTitle(getString(R.string.collection_box));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityBackupFileList.this.finish();
            }
        });

        // The scan runs over the file category; only on completion are the items built and the
        // list view shown, so the adapter stays null until then.
        new ScanTask(this, new ScanTask.ScanListener() {
            @Override
            public void onScanCompleted() {
                updateSelectAllButton();
                reloadFileItems();
                showListView();
            }

            @Override
            public void onScanCancelled() {

            }

            @Override
            public void onScanProgress(SyncCategory mCategory) {

            }
        }).execute(syncCategory);

        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
    }

    final void toggleSelectAll() {
        // Does nothing until the scan has built the adapter.
        if (adapter == null) return;
        // A label reading select_all means the tap selects every file and switches the label to
        // cancel_select_all.
        boolean isCurrentAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(isCurrentAll ? R.string.cancel_select_all : R.string.select_all));
        adapter.selectAll(isCurrentAll);
    }

    private void updateSelectAllButton() {
        // The check listener is removed while the status is set and restored afterwards.
        setCheckListener(null);
        if (syncCategory.getCount() == syncCategory.getSelectedCount()) {
            setButtonTitleRightStatus(true);
        } else {
            setButtonTitleRightStatus(false);
        }
        setCheckListener(checkListener);
    }

    final void initViews() {
        switchButton = (ImageButton) findViewById(R.id.button_switch);

        switchButton.setOnClickListener(switchClickListener);

        radioGroup = (RadioGroup) findViewById(R.id.radio_group);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int resId) {
                // A new sort order rebuilds the items and shows them again in the adapter's
                // current view mode.
                if (adapter == null) return;

                reloadFileItems();
                if (adapter.getViewMode() == 0) {
                    showGridView();
                } else if (adapter.getViewMode() == 1) {
                    showListView();
                }

            }
        });


        listView = (ListView) findViewById(R.id.list_main);
        listView.setOnItemClickListener(new FileItemClickListener());


        gridView = (GridView) findViewById(R.id.grid_main);
        gridView.setOnItemClickListener(new FileItemClickListener());


        okButton = (Button) findViewById(R.id.button_ok);
        okButton.setOnClickListener(confirmClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        settingLayout.setOnClickListener(confirmClickListener);
        selectedText = (TextView) findViewById(R.id.text_selected);

    }

    public void setAllCheckButtonStatus() {
        setCheckListener(null);

        // All-selected shows only when the adapter's selected files number as many as all its
        // files.
        if (adapter.getFiles().size() == adapter.getSelectedFiles().size()) {
            setButtonTitleRightStatus(true);
        } else {
            setButtonTitleRightStatus(false);
        }

        setCheckListener(checkListener);
    }


    // Toggles between grid (0) and list (1) display
    View.OnClickListener switchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter == null) return;
            switch (adapter.viewMode) {
                case 0:


                    showListView();
                    break;
                case 1:
                    showGridView();
                    break;
                default:
                    break;
            }
        }
    };

    final void showGridView() {

        if (adapter == null) {
            // First display in grid mode (0), with the adapter built directly on fileItems.
            adapter = new FileGridAdapter(0, activity, fileItems);
            adapter.selectAll(all_check);
            gridView.setAdapter(adapter);
        } else {
            ArrayList<FileItem> tempFileItems = new ArrayList<>();
            // Hands the adapter a separate copy, so a later clear of fileItems does not clear the
            // list the adapter was given.
            tempFileItems.addAll(fileItems);
            adapter.replaceFiles(tempFileItems);
            AppLogger.info("ActivityBackupFileList", "listData is " + fileItems.toString());
            adapter.setViewMode(0);
        }

        gridView.setAdapter(adapter);


        gridView.setVisibility(View.VISIBLE);
        // Only one of the two views holds the adapter at a time; the other is detached and hidden.
        listView.setAdapter(null);
        listView.setVisibility(View.GONE);

        switchButton.setImageResource(R.mipmap.list);
    }

    final void showListView() {

        if (adapter == null) {

            // First display in list mode (1), which the scan completion uses.
            adapter = new FileGridAdapter(1, activity, fileItems);
            setButtonTitleRightStatus(all_check);
            adapter.selectAll(all_check);
            listView.setAdapter(adapter);
        } else {

            ArrayList<FileItem> tempFileItems = new ArrayList<>();
            tempFileItems.addAll(fileItems);
            adapter.replaceFiles(tempFileItems);
            AppLogger.info("ActivityBackupFileList", "listData is " + fileItems.toString());

            adapter.setViewMode(1);
        }


        gridView.setAdapter(null);
        gridView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        switchButton.setImageResource(R.mipmap.grid);
    }

    private void reloadFileItems() {
        List<Object> selectedIds = new ArrayList<>();
        if (adapter != null) {
            for (FileItem item : adapter.getFiles()) {
                // Remembers the ids of the selected items, stored in lastModified, before the list
                // is rebuilt.
                if (item.selected) selectedIds.add(item.lastModified);
            }
        }
        fileItems.clear();
        List<FileModel> list = ((ShareFileCategory) syncCategory).getShareList();


        // Radio buttons 1 to 3 pick sort modes 1 to 3; any other choice keeps the share list's
        // order.
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_1:
                list = ((ShareFileCategory) syncCategory).sortBackupShareFileList(list, 1);
                break;
            case R.id.radio_2:
                list = ((ShareFileCategory) syncCategory).sortBackupShareFileList(list, 2);
                break;
            case R.id.radio_3:
                list = ((ShareFileCategory) syncCategory).sortBackupShareFileList(list, 3);
                break;
        }
        for (FileModel file : list) {
            FileItem fileItem = new FileItem();
            // Before any adapter exists, paths are set for list mode 1, since the first display is
            // the list.
            if (adapter == null)
                fileItem.setPath(file.getName(), 1);
            else
                fileItem.setPath(file.getName(), adapter.getViewMode());
            fileItem.primaryText = formatSize(file.getSize());
            fileItem.title = file.getPath();
            fileItem.lastModified = file.getId();
            // Restores the selection by id. Example: items with ids 7 and 9 were selected, so
            // after a re-sort those same two are selected again.
            fileItem.selected = selectedIds.contains(fileItem.lastModified);
            fileItems.add(fileItem);
        }
    }

    private String formatSize(long size) {
        return StorageUtils.formatGigabytes(size);
    }

    class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        }
    }

    View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter == null) return;
            // Writes each item's mark into the category by its id, including unmarked ones.
            for (FileItem fileItem : adapter.getFiles()) {
                ((ShareFileCategory) syncCategory).setSingleFileSelectedById(fileItem.lastModified, fileItem.selected);
            }

            // The category counts as selected when at least one file is selected.
            if (adapter.getSelectedFiles().size() != 0) {
                syncCategory.setSelected(true);
            } else {
                syncCategory.setSelected(false);
            }

            if (start_from_add) {
                setResult(RESULT_OK);
            }
            activity.finish();
        }
    };
}
