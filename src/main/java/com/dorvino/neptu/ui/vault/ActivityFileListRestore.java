/*
 * Shows the FILE category's cloud folders and files as a list or a grid, and lets the user tick
 * entries to restore. loadChildItems fetches the children of currentId, sorts them by the checked
 * radio button and turns them into FileItem rows in the static sFileItems. showListView or
 * showGridView then hands those rows to the one shared VaultFileAdapter. Tapping a folder moves
 * currentId down, and the back key or the title-left button moves it up through navigateUp.
 * handle_item_check and setAllSelected keep the category's selected flag, count, size and restore
 * list in step and refresh the size label. initViews must run before loadChildItems, because
 * loadChildItems reads sortGroup.
 */
package com.dorvino.neptu.ui.vault;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.VaultFileAdapter;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * cloudItems and sFileItems are built in the same order, so row N in either view stands for
 * cloudItems.get(N); the click handler and handle_item_check rely on that.
 */
public class ActivityFileListRestore extends ActivityBase {
    /**
     * Static, so it is shared by every instance. loadChildItems clears and refills it, and the
     * first adapter is built over this list itself.
     */
    private static ArrayList<FileItem> sFileItems = new ArrayList<>();
    RadioGroup sortGroup;
    TextView progressText;
    ProgressBar progressBar;
    Button okButton;
    ListView listView;
    GridView gridView;
    ImageButton switchButton;
    VaultFileAdapter adapter;
    TextView selectedText;

    RelativeLayout searchLayout;
    RelativeLayout progressLayout;
    LinearLayout settingLayout;

    /**
     * Any nonzero value makes onCreate call setSensitivePage.
     */
    public static int type = 0;
    /**
     * Id of the folder on screen; it equals CategoryCode.FILE's code at the root, which the back
     * handlers test for.
     */
    private long currentId;
    protected LinkedList<CloudItem> cloudItems;

    public ActivityFileListRestore() {
        super();
        // Every later use casts syncCategory to ShareFileCategory, so the category returned for
        // FILE must be one.
        syncCategory = SyncHandler.getInstance().getCategory(CategoryCode.FILE);
    }

    protected final CloudHandler dataManager = CloudHandler.getInstance();

    protected LinkedList<CloudItem> selectedItems = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_file_list);
        initViews();
        initTitleViews();
        showCheckBox();
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelectAll();
            }
        });

        setTitle(getString(R.string.collection_box));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below the root this goes up one folder; at the root it clears selectedItems and
                // closes the screen.
                if (currentId != CategoryCode.FILE.getCode()) {
                    navigateUp();
                } else {
                    selectedItems.clear();
                    activity.finish();
                }
            }
        });
        // Set after initViews, so the radio_1 check there does not reload; the explicit load below
        // fills the root.
        currentId = CategoryCode.FILE.getCode();
        loadChildItems(currentId);
        // The first call creates the adapter with layout type 1, so the list is the starting
        // layout.
        showListView();
        if (adapter!=null)
            adapter.setSelectMode(false);
        selectedItems.clear();


        if (type != 0) {
            setSensitivePage();
        }
    }

    /**
     * The button label is the selection state: if it reads select_all, this selects everything and
     * relabels to cancel_select_all; otherwise it deselects everything. handle_item_check also
     * rewrites this label.
     */
    final void toggleSelectAll() {
        boolean isSelectAction = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(isSelectAction ? R.string.cancel_select_all : R.string.select_all));
        adapter.setAllChecked(isSelectAction);
        setAllSelected(isSelectAction);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggles the layout: adapter type 0 (grid) switches to the list, type 1 (list) switches to
     * the grid, and any other value does nothing.
     */
    View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (adapter.layoutType) {
                case 0:
                    showListView();
                    break;
                case 1:
                    showGridView();
                    break;
            }
        }
    };

    /**
     * Shared by the OK button and the setting layout; both just close the screen.
     */
    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.finish();
        }
    };

    private void initBottomButton() {
        okButton.setText(getString(R.string.confirm));
        okButton.setOnClickListener(settingClickListener);
    }

    /**
     * Fills only the row data. Callers must then call showListView or showGridView, whose copy
     * into the adapter is what makes the new rows appear.
     */
    private void loadChildItems(long id) {
        sFileItems.clear();
        cloudItems = ((ShareFileCategory) syncCategory).getChildItemsByParentId(id);
        // Radio buttons 1 to 3 map to sort modes 1 to 3; any other id leaves the order returned by
        // getChildItemsByParentId.
        switch (sortGroup.getCheckedRadioButtonId()) {
            case R.id.radio_1:
                cloudItems = ((ShareFileCategory) syncCategory).sortShareFileList(cloudItems, 1);
                break;
            case R.id.radio_2:
                cloudItems = ((ShareFileCategory) syncCategory).sortShareFileList(cloudItems, 2);
                break;
            case R.id.radio_3:
                cloudItems = ((ShareFileCategory) syncCategory).sortShareFileList(cloudItems, 3);
                break;
            default:
                break;
        }
        AppLogger.info("ActivityFileListRestore", "mCloudItems size = " + cloudItems.size());
        for (CloudItem f : cloudItems) {
            FileItem fileItem = new FileItem();
            // Folders get the folder icon and empty secondary text. Files get their name through
            // setPath, formatted size, thumb as title and signature as extension.
            if (f.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                fileItem.name = f.getName();
                fileItem.iconRes = R.mipmap.folder_big;
                fileItem.primaryText = "";
            } else {
                fileItem.setPath(f.getName(), 1);
                fileItem.primaryText = formatSize(f.getSize());
                AppLogger.info("ActivityFileListRestore", "name is " + f.getName());
                fileItem.title = f.getThumb();
                fileItem.extension = f.getSignature();
            }
            sFileItems.add(fileItem);
        }
    }

    /**
     * Only folder taps act: the folder becomes currentId, the title shows its name and its
     * children are loaded. Taps on files do nothing here.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            AppLogger.info("ActivityFileListRestore", "click item");
            CloudItem f = cloudItems.get(position);
            if (f.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                currentId = f.getId();
                AppLogger.info("ActivityFileListRestore", "mCurrentId = " + currentId);
                setTitle(f.getName());
                loadChildItems(currentId);
                // Re-shows the layout already in use, type 0 grid or type 1 list, so the new rows
                // appear without switching layouts.
                if (adapter.getLayoutType() == 0) {
                    showGridView();
                } else if (adapter.getLayoutType() == 1) {
                    showListView();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below the root, back goes up one folder and the key is consumed; at the root the
        // selection is cleared and the base class handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentId != CategoryCode.FILE.getCode()) {
                navigateUp();
                return true;
            } else {
                selectedItems.clear();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * If the folder has children, the first child's parent is read into currentId. The item for
     * currentId is then looked up and its parent becomes the new folder.
     */
    private void navigateUp() {

        LinkedList<CloudItem> items = ((ShareFileCategory) syncCategory).getChildItemsByParentId(currentId);
        if (items.size() != 0) {
            //before go up, get parent
            CloudItem first = items.get(0);
            currentId = first.getParent();
        }
        // Example: currentId 7, whose item has parent 3, becomes 3. The title then uses item 3's
        // name, or collection_box when no item has id 3.
        currentId = ((ShareFileCategory) syncCategory).getChildItemById(currentId).getParent();
        CloudItem parent = ((ShareFileCategory) syncCategory).getChildItemById(currentId);
        setTitle(parent == null ? getString(R.string.collection_box) : parent.getName());
        loadChildItems(currentId);
        if (adapter.getLayoutType() == 0) {
            showGridView();
        } else if (adapter.getLayoutType() == 1) {
            showListView();
        }
    }

    /**
     * Also resets the category's selection state and restore list, so entering this screen starts
     * with nothing ticked.
     */
    final void initViews() {
        // Selection state starts empty (not selected, count 0, size 0, no file listed for restore),
        // so the size label first reads the formatted zero.
        syncCategory.setSelected(false);
        syncCategory.setSelectedCount(0);
        syncCategory.setSelectedSize(0L);
        ((ShareFileCategory) syncCategory).clearRestoreList();
        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_main);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        okButton = (Button) findViewById(R.id.button_ok);
        initBottomButton();

        initEdit();
        settingLayout.setOnClickListener(settingClickListener);
        settingLayout.setVisibility(View.VISIBLE);
        selectedText = (TextView) findViewById(R.id.text_selected);
        String selectedSize = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
        selectedText.setText("(" + selectedSize + ")");

        switchButton = (ImageButton) findViewById(R.id.button_switch);
        switchButton.setOnClickListener(switchClickListener);
        sortGroup = (RadioGroup) findViewById(R.id.radio_group);
        // A sort change reloads the current folder in the new order and keeps the current layout.
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                loadChildItems(currentId);
                if (adapter.getLayoutType() == 0) {
                    showGridView();
                } else if (adapter.getLayoutType() == 1) {
                    showListView();
                }
            }
        });
        // radio_1 starts checked, so this fires nothing; checking another button fires the
        // listener above, which reloads the current folder in the new order.
        sortGroup.check(R.id.radio_1);
        listView = (ListView) findViewById(R.id.list_main);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ItemClickListener());
        gridView = (GridView) findViewById(R.id.grid_main);
        gridView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * The first call builds the adapter over sFileItems itself. Later calls give the adapter a
     * fresh copy of sFileItems, so rows change only when this method or showListView runs.
     */
    final void showGridView() {
        if (adapter == null) {
            adapter = new VaultFileAdapter(0, 0, activity, sFileItems);
            gridView.setAdapter(adapter);
        } else {
            ArrayList<FileItem> listData = new ArrayList<>();
            listData.addAll(sFileItems);
            adapter.setFiles(listData);
            AppLogger.info("ActivityFileListRestore", "listData is " + sFileItems.toString());
            adapter.setLayoutType(0);

        }
        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);
        // Detaches the adapter from the hidden list, so only the visible view is bound to it.
        listView.setAdapter(null);
        listView.setVisibility(View.GONE);
        // The switch button shows the icon of the layout a tap would switch to.
        switchButton.setImageResource(R.mipmap.list);
    }

    /**
     * Mirror of showGridView with layout type 1; the switch button then shows the grid icon.
     */
    final void showListView() {
        if (adapter == null) {
            adapter = new VaultFileAdapter(1, 0, activity, sFileItems);
            listView.setAdapter(adapter);
        } else {
            ArrayList<FileItem> listData = new ArrayList<>();
            listData.addAll(sFileItems);
            adapter.setFiles(listData);
            AppLogger.info("ActivityFileListRestore", "listData is " + sFileItems.toString());
            adapter.setLayoutType(1);
        }
        gridView.setAdapter(null);
        gridView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        switchButton.setImageResource(R.mipmap.grid);
    }

    /**
     * Each folder expands to all its descendants, and each entry whose flag changes is flagged and
     * passed to addToRestoreList. Size and count are adjusted per changed entry. Example: a 300
     * file plus a folder with entries of 100 and 50, none selected, adds 450 to size and 3 to count.
     */
    private void setAllSelected(boolean isSelected) {
        for (CloudItem item : cloudItems) {
            if (item.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                Collection<Charger.FileEntry> allItems = ((ShareFileCategory) syncCategory).getDescendants(item.getId(), false);
                for (Charger.FileEntry i : allItems) {
                    // Skips descendants whose restore tick already matches the target, so a second
                    // select-all adds nothing to size or count.
                    if (((ShareFileCategory) syncCategory).isTickedForRestore(i.getId()) == isSelected) {
                        continue;
                    }
                    ((ShareFileCategory) syncCategory).getChildItemById(i.getId()).setSelected(isSelected);
                    ((ShareFileCategory) syncCategory).addToRestoreList(((ShareFileCategory) syncCategory).getChildItemById(i.getId()));
                    if (isSelected) {
                        syncCategory.setSelectedSize(syncCategory.getSelectedSize() + i.getSize());
                        syncCategory.setSelectedCount(syncCategory.getSelectedCount() + 1);
                    } else {
                        syncCategory.setSelectedSize(syncCategory.getSelectedSize() - i.getSize());
                        syncCategory.setSelectedCount(syncCategory.getSelectedCount() - 1);
                    }
                }
            } else if (item.isSelected() != isSelected) {
                item.setSelected(isSelected);
                ((ShareFileCategory) syncCategory).addToRestoreList(item);
                if (isSelected) {
                    syncCategory.setSelectedSize(syncCategory.getSelectedSize() + item.getSize());
                    syncCategory.setSelectedCount(syncCategory.getSelectedCount() + 1);
                } else {
                    syncCategory.setSelectedSize(syncCategory.getSelectedSize() - item.getSize());
                    syncCategory.setSelectedCount(syncCategory.getSelectedCount() - 1);
                }
            }
        }
        // The category flag takes the requested state whatever the resulting count.
        syncCategory.setSelected(isSelected);
        String selectedSize = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
        selectedText.setText("(" + selectedSize + ")");
    }

    /**
     * position indexes cloudItems. Folders update every descendant whose tick changes; files
     * update only themselves.
     */
    public void handle_item_check(int position, boolean isChecked) {
        if (cloudItems.get(position).getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
            Collection<Charger.FileEntry> allItems = ((ShareFileCategory) syncCategory).getDescendants(cloudItems.get(position).getId(), false);
            for (Charger.FileEntry i : allItems) {
                if (((ShareFileCategory) syncCategory).isTickedForRestore(i.getId()) == isChecked) {
                    continue;
                }
                ((ShareFileCategory) syncCategory).getChildItemById(i.getId()).setSelected(isChecked);
                ((ShareFileCategory) syncCategory).addToRestoreList(((ShareFileCategory) syncCategory).getChildItemById(i.getId()));
                if (isChecked) {
                    syncCategory.setSelectedSize(syncCategory.getSelectedSize() + i.getSize());
                    syncCategory.setSelectedCount(syncCategory.getSelectedCount() + 1);
                } else {
                    syncCategory.setSelectedSize(syncCategory.getSelectedSize() - i.getSize());
                    syncCategory.setSelectedCount(syncCategory.getSelectedCount() - 1);
                }
            }
        } else {
            // Applied without checking the old state, so each call moves size and count by one
            // entry. The caller must pass a value that differs from the file's current tick.
            cloudItems.get(position).setSelected(isChecked);
            ((ShareFileCategory) syncCategory).addToRestoreList(cloudItems.get(position));
            if (isChecked) {
                syncCategory.setSelectedSize(syncCategory.getSelectedSize() + cloudItems.get(position).getSize());
                syncCategory.setSelectedCount(syncCategory.getSelectedCount() + 1);
            } else {
                syncCategory.setSelectedSize(syncCategory.getSelectedSize() - cloudItems.get(position).getSize());
                syncCategory.setSelectedCount(syncCategory.getSelectedCount() - 1);
            }
        }
        // True as soon as one entry is ticked.
        syncCategory.setSelected(syncCategory.getSelectedCount() > 0);
        // Example: 5 of 5 ticked relabels to cancel_select_all, so the next toggleSelectAll
        // deselects all; 4 of 5 relabels to select_all.
        if (syncCategory.getSelectedCount() == syncCategory.getCount()) {
            buttonTitleRight.setText(getString(R.string.cancel_select_all));
        } else {
            buttonTitleRight.setText(getString(R.string.select_all));
        }
        String selectedSize = StorageUtils.formatGigabytes(syncCategory.getSelectedSize());
        selectedText.setText("(" + selectedSize + ")");
    }

    /**
     * Only wraps StorageUtils.formatGigabytes, giving the same text used by the size label.
     */
    private String formatSize(long size) {
        StringBuilder builder = new StringBuilder();
        builder.append(StorageUtils.formatGigabytes(size));
        return builder.toString();
    }
}
