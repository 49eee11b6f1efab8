/*
 * Shows the files and folders stored in the vault's file category, one folder at a time, as a list
 * or a grid, and lets the user open, rename, delete, download, share, move and create them.
 * loadItems is the hub: it fetches the current folder's cloud items (or keyword matches), sorts
 * them by the checked radio button, and builds a parallel FileItem list whose positions match
 * cloudItems, so adapter positions index cloudItems directly. showGridView or showListView then
 * hands those rows to the single adapter. Edit mode, move mode and search are flags that the back
 * handlers, click listeners and bottom bar all read, and transfers run through CloudHandler with
 * callbacks that reload the view. The display and sort choices persist in shared preferences.
 */
package com.dorvino.neptu.ui.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileListAdapter;
import com.dorvino.neptu.ui.audio.ActivityAudioPlayer;
import com.dorvino.neptu.ui.video.VideoActivity;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.FileUtils;
import common.util.PopupManager;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity; which toolbar and bar behavior appear depends on the static type field, read in
 * onCreate and initViews.
 */
public class ActivityVaultFileList extends ActivityBase {

    /**
     * Request code for the add-file screen; a RESULT_OK reply reloads the current folder in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_ADD = 6384;

    /**
     * Singleton that runs the upload, download, move, rename, delete and open transfers; each call
     * takes a listener whose completion callback refreshes this screen.
     */
    protected final CloudHandler transferManager = CloudHandler.getInstance();

    /**
     * Display rows built by loadItems, one per entry of cloudItems and in the same order. Static,
     * so it is shared by every instance of this activity; loadItems clears it before refilling.
     */
    private static ArrayList<FileItem> fileEntries = new ArrayList<>();
    /**
     * Items of the folder or search being shown, after sorting. Replaced on each loadItems call;
     * list and grid positions index it.
     */
    protected LinkedList<CloudItem> cloudItems;
    /**
     * Items the next rename, share, delete, download or move acts on, copied from the adapter's
     * selection by the bottom-bar handlers. In move mode it outlives edit mode so the items can be
     * pasted in another folder.
     */
    protected LinkedList<CloudItem> selectedItems = new LinkedList<>();
    /**
     * Last answer of isFolderMovable, reused while the user is more than one folder deep in move
     * mode.
     */
    private boolean pasteFlag = true;
    /**
     * Folders entered since the move began: descending adds one and navigateUp subtracts one, so
     * it goes negative above the start folder.
     */
    private int moveDepth = 0;
    /**
     * Search text; null means plain folder browsing. A non-null value makes loadItems list keyword
     * matches instead of the folder's children.
     */
    private String keyword = null;

    /**
     * True when the intent's onePhone extra was set; uploadFiles then rereads entries for tagId
     * rather than for all (-1).
     */
    private boolean fromOnePhone = false;

    /**
     * Tag from the intent when fromOnePhone, else -1; any other value than -1 also changes the
     * screen background.
     */
    private int tagId;

    /**
     * True while edit mode is on; item clicks then toggle selection instead of opening.
     */
    private boolean selectMode = false;
    /**
     * Set by a long press so that the item click arriving from the same press is dropped once.
     */
    private boolean skipNextClick = false;
    /**
     * True after a search is submitted; the back actions end the search before leaving the folder
     * or the screen.
     */
    private boolean searching = false;
    /**
     * Path of the downloaded copy handed to the share chooser; onActivityResult deletes it for
     * request 2018 and resets this to null.
     */
    private String pendingFilePath = null;

    /**
     * Text of the open rename or create-folder dialog, updated on each input event and read on
     * confirm.
     */
    private String inputName;

    /**
     * Screen variant: 0 shows a checkbox that selects all rows and a setting bar that closes the
     * screen; 1 shows edit, add and search. Only read in this class.
     */
    public static int type;

    /**
     * Id of the folder shown; it starts at the file category code, which is the root, and back
     * leaves the screen only from there.
     */
    private long currentFolderId;
    /**
     * True from choosing move in the more popup until the move is pasted or cancelled; only folder
     * clicks respond while it is set.
     */
    private boolean inMoveMode;
    private RelativeLayout emptyLayout;

    ListView listView;
    GridView gridView;
    RelativeLayout searchLayout;
    RelativeLayout progressLayout;
    TextView progressText;
    ProgressBar progressBar;
    LinearLayout settingLayout;
    Button okButton;
    EditText searchEdit2;
    TextView selectedText;
    RadioGroup radioGroup;

    ImageButton switchButton;
    FileListAdapter adapter;

    httpInterface httpServer;
    private LinearLayout maskLayout;
    private LinearLayout moreLayout;

    {
        // Runs before onCreate, so syncCategory already holds the file category when loadItems
        // first runs; every use in this class casts it to ShareFileCategory.
        syncCategory = SyncHandler.getInstance().getCategory(CategoryCode.FILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vault_file_list);

        // With no extras, getStringExtra also yields null, so the whole root is listed; tagId -1
        // means no phone filter.
        Bundle extras = getIntent().getExtras();
        if (extras == null){
            keyword = getIntent().getStringExtra("keyword");
            tagId = -1;
        }else {
            // onePhone decides which extra keys carry the search text: keywords together with a
            // TagId, or keyword alone.
            fromOnePhone = extras.getBoolean("onePhone");
            if (fromOnePhone) {
                keyword = extras.getString("keywords");
                tagId = extras.getInt("TagId");
                AppLogger.info("ActivityVaultFileList", "from one phone,keywords is " + keyword + " TagId is " + tagId);
            } else {
                keyword = extras.getString("keyword");
                tagId = -1;
                AppLogger.info("ActivityVaultFileList", "from all,keywords is " + keyword);
            }
        }

        if (tagId != -1)
            findViewById(R.id.vault_file_list_layout).setBackgroundResource(R.mipmap.by_phone_bg);

        // initViews must run first: it finds radioGroup, the list and grid views and the edit bar
        // that the code below and restoreListState use.
        initViews();
        initTitleViews();

        // type picks the toolbar: 0 gets a checkbox that selects every row, 1 gets edit and add
        // buttons and a search field.
        switch (type) {
            case 0:
                showCheckBox();
                setCheckListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        adapter.selectAll(isChecked);

                    }
                });
                break;
            case 1:
                setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleEditMode();
                    }
                });
                setButtonTitleRightImageClick(R.drawable.button_add, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ActivityVaultAddFileToShareBox.class);
                        startActivityForResult(intent, REQUEST_CODE_ADD);
                    }

                });

                hideTitleRightImage();
                initSearch();
                // A keyword passed in already filters the list, so the search layout is hidden.
                if (keyword != null) {
                    hideTitleRightImage();
                    hideSearchLayout();
                }
                break;
        }

        // The title's right text button toggles select all; its label text is the state
        // toggleSelectAll reads.
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });


        setTitle(getString(R.string.others));

        // The title's back button follows the hardware back order except that it does not leave
        // edit mode first: up one folder, then end a search, then close the screen.
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentFolderId != CategoryCode.FILE.getCode()) {
                    navigateUp();
                } else {
                    if (searching) {
                        keyword = null;
                        searching = false;
                        clearSearch();
                        loadItems(currentFolderId);
                        // Redraws in the adapter's current mode, or as a list when no adapter
                        // exists yet.
                        if (adapter != null) {
                            if (adapter.getDisplayType() == 0)
                                showGridView();
                            else if (adapter.getDisplayType() == 1)
                                showListView();
                        } else
                            showListView();
                        return;
                    }
                    selectedItems.clear();
                    activity.finish();
                }
            }
        });

        // Set before restoreListState, which loads this folder; until this line the field still
        // holds 0.
        currentFolderId = CategoryCode.FILE.getCode();

        // Restores the saved sort and display mode and fills the list; this is where the adapter
        // is first created.
        restoreListState();

        if (adapter != null) {
            adapter.setEditMode(false);
        }

        inMoveMode = false;
        selectedItems.clear();

        if (type != 0)
            setSensitivePage();

        // Shows the first-use tip overlay unless it was dismissed on an earlier visit.
        initMaskTips();
    }

    @Override
    protected void onDestroy() {
        // Stops the local video server started by playVideo, if one is running.
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the two file_list_type settings. dataType picks the sort radio (1 → radio_2, 2 →
     * radio_3, anything else → radio_1); if that changes the checked button, the listener from
     * initViews also saves and reloads. The folder is then loaded, and type chooses grid (1) or
     * list (any other value), which creates the adapter. The local type hides the static field of
     * the same name.
     */
    private void restoreListState() {
        SharedPreferences getPrefs = getSharedPreferences("file_list_type",
                Context.MODE_PRIVATE);
        int type = getPrefs.getInt("dataType", 0);
        if (type == 1) {
            radioGroup.check(R.id.radio_2);
        } else if (type == 2) {
            radioGroup.check(R.id.radio_3);
        } else {
            radioGroup.check(R.id.radio_1);
        }

        // Loading comes before showing because showGridView and showListView hand fileEntries to
        // the adapter.
        loadItems(currentFolderId);

        type = getPrefs.getInt("type", 0);
        if (type == 1)
            showGridView();
        else
            showListView();
    }

    /**
     * Stores 1 for grid and 0 for list under type; loadItems reads the same key to pick icon
     * sizes.
     */
    private void saveListType(int type) {
        SharedPreferences sharedPref = getSharedPreferences("file_list_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("type", type);
        editor.apply();
    }

    /**
     * Maps the checked radio id to 0, 1 or 2 under dataType, the inverse of restoreListState; an
     * unknown id stores 0. Example: radio_3 stores 2, which restoreListState turns back into
     * radio_3.
     */
    private void saveSortType(int sortType) {
        int type = 0;

        if (sortType == R.id.radio_1) {
            type = 0;
        } else if (sortType == R.id.radio_2) {
            type = 1;
        } else if (sortType == R.id.radio_3) {
            type = 2;
        }

        SharedPreferences sharedPref = getSharedPreferences("file_list_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("dataType", type);
        editor.apply();
    }

    @Override
    protected void onSearchSubmit(String text) {
        if (CommonUtils.isNullOrEmpty(text)) {
            UiHelper.showErrorToast(activity, getString(R.string.hint_search));
            return;
        }
        searching = true;
        AppLogger.debug("ActivityVaultFileList", "search sharebox,keyword:" + text);
        keyword = text;
        DialogHelper.showLoadingMessage(ActivityVaultFileList.this, getString(R.string.searching));
        loadItems(currentFolderId);
        if (adapter != null) {
            if (adapter.getDisplayType() == 0)
                showGridView();
            else if (adapter.getDisplayType() == 1)
                showListView();
        } else
            showListView();

        DialogHelper.dismissLoading();
    }

    /**
     * The button's label is the state: while it reads select all, a tap selects every row and the
     * label becomes cancel; the next tap clears them again.
     */
    final void toggleSelectAll() {
        boolean bSelectAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        buttonTitleRight.setText(getString(bSelectAll ? R.string.cancel_select_all : R.string.select_all));
        adapter.selectAll(bSelectAll);
    }

    /**
     * Shows the empty placeholder when cloudItems has no elements, otherwise hides it.
     */
    private void updateEmptyState() {
        if (cloudItems.size() == 0)
            emptyLayout.setVisibility(View.VISIBLE);
        else
            emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds cloudItems and fileEntries. Without a keyword it takes the children of parentId;
     * with one, keyword matches scoped to currentFolderId, so parentId is not used then. The list
     * is sorted by the checked radio (radio_1 → code 1, radio_2 → 2, radio_3 → 3; none checked
     * leaves it unsorted) and one FileItem is made per item in that order, keeping positions
     * aligned. The adapter sees the new rows only when showGridView or showListView runs next,
     * which is why most callers follow with one of them.
     */
    private void loadItems(long parentId) {
        fileEntries.clear();
        cloudItems = keyword == null ? ((ShareFileCategory) syncCategory).getChildItemsByParentId(parentId) :
                ((ShareFileCategory) syncCategory).getKeywordChildItems(keyword, currentFolderId);

        updateEmptyState();

        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_1:
                cloudItems = ((ShareFileCategory) syncCategory).sortShareFileList(cloudItems, 1);
                break;
            case R.id.radio_2:
                cloudItems = ((ShareFileCategory) syncCategory).sortShareFileList(cloudItems, 2);
                break;
            case R.id.radio_3:
                cloudItems = ((ShareFileCategory) syncCategory).sortShareFileList(cloudItems, 3);
                break;
        }

        AppLogger.info("ActivityVaultFileList", "mCloudItems size = " + cloudItems.size());
        for (CloudItem item : cloudItems) {
            FileItem fileItem = new FileItem();
            SharedPreferences getPrefs = getSharedPreferences("file_list_type",
                    Context.MODE_PRIVATE);
            // Folders get a name and folder icon only, big in grid mode (type 1) and small
            // otherwise, with empty size text. Files pass the name to setPath with mode 0 in grid
            // and 1 in list, plus a size label, the thumb as title and the signature as extension.
            if (item.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                fileItem.name = item.getName();
                if (getPrefs.getInt("type", 0) == 1) {
                    fileItem.iconRes = R.mipmap.folder_big;
                } else {
                    fileItem.iconRes = R.mipmap.folder;
                }
                fileItem.primaryText = "";
            } else {
                if (getPrefs.getInt("type", 0) == 1) {
                    fileItem.setPath(item.getName(), 0);
                } else {
                    fileItem.setPath(item.getName(), 1);
                }
                fileItem.primaryText = formatSize(item.getSize());
                AppLogger.info("ActivityVaultFileList", "name is " + item.getName());
                fileItem.title = item.getThumb();
                fileItem.extension = item.getSignature();
            }
            fileEntries.add(fileItem);
        }
    }

    /**
     * Leaves edit mode two ways. In move mode the bar stays up showing only move and cancel, and
     * selectedItems is kept as the items to paste; otherwise the selection is dropped and the bar
     * hidden. Both ways turn off adapter edit mode, restore the normal title, reset the select-all
     * label and reload the folder.
     */
    final void exitEditMode() {

        if (inMoveMode) {
            edit_rename.setVisibility(View.GONE);
            edit_share.setVisibility(View.GONE);
            edit_delete.setVisibility(View.GONE);
            edit_paste.setVisibility(View.GONE);
            edit_more.setVisibility(View.GONE);

            edit_move.setVisibility(View.VISIBLE);
            edit_paste_cancel.setVisibility(View.VISIBLE);
        } else {
            selectedItems.clear();
            layout_edit.setVisibility(View.GONE);
        }

        hideTitleRight();
        adapter.setEditMode(false);
        selectMode = false;

        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
        button_select.setText(getString(R.string.select_all));
        loadItems(currentFolderId);
    }

    /**
     * Shows the bar with rename, delete and download visible but unclickable and dimmed, since
     * nothing is selected yet; changeEditDisplay enables them as rows are picked. The paste-cancel
     * button is hidden. The title switches to the selection title and the folder is reloaded.
     */
    final void enterEditMode() {

        layout_edit.setVisibility(View.VISIBLE);
        edit_rename.setVisibility(View.VISIBLE);
        edit_rename.setClickable(false);
        ImageView imageView = (ImageView) findViewById(R.id.image_icon6);
        imageView.setImageResource(R.mipmap.edit_rename_d);
        TextView textView = (TextView) findViewById(R.id.rename_text);
        textView.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

        edit_delete.setVisibility(View.VISIBLE);
        edit_delete.setClickable(false);
        ImageView imageView2 = (ImageView) findViewById(R.id.image_icon1);
        imageView2.setImageResource(R.mipmap.icon_edit_delete_d);
        TextView textView2 = (TextView) findViewById(R.id.delete_text);
        textView2.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

        edit_paste.setVisibility(View.VISIBLE);
        edit_paste.setClickable(false);
        ImageView imageView3 = (ImageView) findViewById(R.id.image_icon3);
        imageView3.setImageResource(R.mipmap.edit_download_d);
        TextView textView3 = (TextView) findViewById(R.id.restore_text);
        textView3.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

        edit_more.setVisibility(View.GONE);
        edit_paste_cancel.setVisibility(View.GONE);
        edit_more.setVisibility(View.VISIBLE);

        adapter.setEditMode(true);
        selectMode = true;
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
        if (adapter.getDisplayType() == 0) {
            gridView.setClickable(true);
        } else if (adapter.getDisplayType() == 1) {
            listView.setClickable(true);
        }
        loadItems(currentFolderId);
    }

    /**
     * Matches the bar to the selected count: none disables rename, delete and download; exactly
     * one enables all three; two or more enable delete and download but not rename, which acts on
     * the first selected item only. Disabled buttons get dimmed icons and the normal text color,
     * enabled ones the active icons and color.
     */
    public void changeEditDisplay() {

        ImageView imageRename = (ImageView) findViewById(R.id.image_icon6);
        ImageView imageDelete = (ImageView) findViewById(R.id.image_icon1);
        ImageView imageDownload = (ImageView) findViewById(R.id.image_icon3);
        TextView textRename = (TextView) findViewById(R.id.rename_text);
        TextView textDelete = (TextView) findViewById(R.id.delete_text);
        TextView textDownload = (TextView) findViewById(R.id.restore_text);
        switch (adapter.getSelectedCount()) {
            case 0:
                edit_rename.setClickable(false);
                imageRename.setImageResource(R.mipmap.edit_rename_d);
                textRename.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

                edit_delete.setClickable(false);
                imageDelete.setImageResource(R.mipmap.icon_edit_delete_d);
                textDelete.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

                edit_paste.setClickable(false);
                imageDownload.setImageResource(R.mipmap.edit_download_d);
                textDownload.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
                break;
            case 1:
                edit_rename.setClickable(true);
                imageRename.setImageResource(R.drawable.edit_rename);
                textRename.setTextColor(getResources().getColor(R.color.edit_text_active_color));

                edit_delete.setClickable(true);
                imageDelete.setImageResource(R.drawable.edit_delete);
                textDelete.setTextColor(getResources().getColor(R.color.edit_text_active_color));

                edit_paste.setClickable(true);
                imageDownload.setImageResource(R.drawable.edit_download);
                textDownload.setTextColor(getResources().getColor(R.color.edit_text_active_color));
                break;
            default:
                edit_rename.setClickable(false);
                imageRename.setImageResource(R.mipmap.edit_rename_d);
                textRename.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

                edit_delete.setClickable(true);
                imageDelete.setImageResource(R.drawable.edit_delete);
                textDelete.setTextColor(getResources().getColor(R.color.edit_text_active_color));

                edit_paste.setClickable(true);
                imageDownload.setImageResource(R.drawable.edit_download);
                textDownload.setTextColor(getResources().getColor(R.color.edit_text_active_color));
                break;
        }
    }

    /**
     * Back is handled in steps, each consuming the key: leave edit mode (except in move mode,
     * where back walks up folders instead), go up one folder, end a search. Only at the root with
     * no search does it reset move state and let the base class handle the key. Other keys pass
     * straight through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layout_edit.getVisibility() == View.VISIBLE) {
                if (!inMoveMode) {
                    exitEditMode();
                    return true;
                }
            }
            if (currentFolderId != CategoryCode.FILE.getCode()) {
                navigateUp();
                return true;
            }

            if (searching) {
                keyword = null;
                searching = false;
                clearSearch();
                loadItems(currentFolderId);
                if (adapter != null) {
                    if (adapter.getDisplayType() == 0)
                        showGridView();
                    else if (adapter.getDisplayType() == 1)
                        showListView();
                } else
                    showListView();
                return true;
            }

            inMoveMode = false;
            selectedItems.clear();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Moves to the parent folder or, during a search, only ends the search and stays put. The
     * parent comes from looking up the current folder by id; the title becomes the new folder's
     * name, or the others label when that lookup returns null.
     */
    private void navigateUp() {
        if (searching) {
            keyword = null;
            searching = false;
            clearSearch();
            loadItems(currentFolderId);
            if (adapter != null) {
                if (adapter.getDisplayType() == 0)
                    showGridView();
                else if (adapter.getDisplayType() == 1)
                    showListView();
            } else
                showListView();
            return;
        }

        // When the folder has children, currentFolderId is first taken from the first child's
        // parent field before the lookup below.
        LinkedList<CloudItem> childItems = ((ShareFileCategory) syncCategory).getChildItemsByParentId(currentFolderId);
        if (childItems.size() != 0)
            currentFolderId = childItems.get(0).getParent();

        currentFolderId = ((ShareFileCategory) syncCategory).getChildItemById(currentFolderId).getParent();
        CloudItem item = ((ShareFileCategory) syncCategory).getChildItemById(currentFolderId);
        setTitle(item == null ? getString(R.string.others) : item.getName());
        title2.setText(item == null ? getString(R.string.others) : item.getName());

        loadItems(currentFolderId);

        if (adapter.getDisplayType() == 0)
            showGridView();
        else if (adapter.getDisplayType() == 1)
            showListView();

        // Going up in move mode lowers moveDepth before asking isFolderMovable. Example: entering
        // one subfolder of the start folder gives depth 1; going back gives depth 0, where the
        // start folder is refused because it holds the moved items.
        if (inMoveMode) {
            moveDepth--;

            ImageView imageView = (ImageView) findViewById(R.id.image_icon2);
            TextView textView = (TextView) findViewById(R.id.move_text);
            if (!isFolderMovable(currentFolderId)) {
                edit_move.setClickable(false);
                imageView.setImageResource(R.mipmap.edit_move_d);
                textView.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
            } else {
                edit_move.setClickable(true);
                imageView.setImageResource(R.drawable.edit_move);
                textView.setTextColor(getResources().getColor(R.color.edit_text_active_color));
            }
        }
    }

    /**
     * Finds the views and wires every listener of the bar, the more popup and the two item views.
     * It must run before any loadItems call, which reads radioGroup. Each bar handler first copies
     * the adapter's selected rows into selectedItems by position.
     */
    final void initViews() {
        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);

        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_main);

        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        okButton = (Button) findViewById(R.id.button_ok);

        emptyLayout = (RelativeLayout) findViewById(R.id.nullList);

        hideTitleRightImage();
        initEdit();

        selectMode = false;


        // In type 0 the setting bar closes the screen and the edit bar is hidden; in type 1 taps
        // on the setting bar are swallowed.
        if (type == 0) {
            settingLayout.setOnClickListener(backListener);
            layout_edit.setVisibility(View.GONE);
            settingLayout.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            settingLayout.setOnClickListener(emptyClickListener);
        }


        selectedText = (TextView) findViewById(R.id.text_selected);
        searchEdit2 = (EditText) findViewById(R.id.edit_search);
        searchEdit2.addTextChangedListener(searchWatcher);

        switchButton = (ImageButton) findViewById(R.id.button_switch);
        switchButton.setOnClickListener(switchListener);
        radioGroup = (RadioGroup) findViewById(R.id.radio_group);
        // radio_1 is checked before the listener below is set, so the stored sort is left for
        // restoreListState to read. No adapter exists yet, so nothing is shown.
        radioGroup.check(R.id.radio_1);
        // A sort change is saved, reloads the folder and, once an adapter exists, redraws it in
        // its current mode.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                saveSortType(checkedId);
                loadItems(currentFolderId);
                if (adapter != null) {
                    if (adapter.getDisplayType() == 0)
                        showGridView();
                    else if (adapter.getDisplayType() == 1)
                        showListView();
                }
            }

        });
        // List and grid share the same click and long-click logic; only one of them holds the
        // adapter at a time.
        listView = (ListView) findViewById(R.id.list_main);

        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new ItemClickListener());
        listView.setOnItemLongClickListener(new ItemLongClickListener());

        gridView = (GridView) findViewById(R.id.grid_main);
        gridView.setOnItemClickListener(new ItemClickListener());
        gridView.setOnItemLongClickListener(new ItemLongClickListener());

        initSelectTitle(getString(R.string.others));

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });

        // Same label-as-state toggle as toggleSelectAll, on the edit title's button, followed by a
        // bar update for the new count.
        button_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean bSelectAll = button_select.getText().toString().equals(getString(R.string.select_all));
                button_select.setText(bSelectAll ? getString(R.string.cancel_select_all) : getString(R.string.select_all));
                adapter.selectAll(bSelectAll);
                changeEditDisplay();
            }
        });

        edit_rename.setVisibility(View.VISIBLE);
        edit_rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adapter position i and cloudItems index i name the same item, because loadItems
                // builds fileEntries in cloudItems order. That match is how adapter selections
                // become cloud items. selectedItems is cleared first and then refilled.
                selectedItems.clear();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.getItems().get(i).selected) {
                        cloudItems.get(i).setSelected(true);
                        selectedItems.add(cloudItems.get(i));
                    }
                }

                showRenameDialog();
            }
        });

        // Share from the more popup: close it, collect the selection, then download the items and
        // share the first.
        listenerShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupManager.dismissMorePopup();
                selectedItems.clear();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.getItems().get(i).selected) {
                        cloudItems.get(i).setSelected(true);
                        selectedItems.add(cloudItems.get(i));
                    }
                }
                shareSelected();
            }
        };


        // The share button on the bar is hidden; sharing is reached through listenerShare in the
        // more popup.
        edit_share.setVisibility(View.GONE);
        edit_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.getItems().get(i).selected) {
                        cloudItems.get(i).setSelected(true);
                        selectedItems.add(cloudItems.get(i));
                    }
                }
                shareSelected();
            }
        });

        // The selection is rebuilt from the adapter before deleting, so the delete acts on exactly
        // the rows marked now.
        edit_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.getItems().get(i).selected) {
                        cloudItems.get(i).setSelected(true);
                        selectedItems.add(cloudItems.get(i));
                    }
                }
                deleteSelected();
            }
        });
        edit_move.setVisibility(View.GONE);

        // Pastes the moved items into the folder now shown, then resets move state; with
        // inMoveMode false, exitEditMode takes its non-move branch and hides the bar.
        edit_move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteItems();
                inMoveMode = false;
                pasteFlag = false;
                moveDepth = 0;
                exitEditMode();
            }
        });

        edit_paste_cancel.setVisibility(View.GONE);
        // Cancel drops the items and the move state without moving anything.
        edit_paste_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                inMoveMode = false;
                pasteFlag = true;
                moveDepth = 0;
                exitEditMode();
            }
        });

        // Download: the selected items' descendants are counted, and a total of 0 shows the
        // no-files toast instead of downloading.
        edit_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.getItems().get(i).selected) {
                        cloudItems.get(i).setSelected(true);
                        selectedItems.add(cloudItems.get(i));
                    }
                }
                AppLogger.info("ActivityVaultFileList", "name is " + selectedItems.get(0).getName());
                if (selectedItems.size() != 0) {
                    int number = 0;
                    for (CloudItem item : selectedItems) {
                        number += ((ShareFileCategory) syncCategory).getDescendants(item.getId(), false).size();
                    }
                    if (number > 0) {
                        processSelected();

                    } else {
                        UiHelper.showErrorToast(ActivityVaultFileList.this, getString(R.string.no_select_files));
                    }
                }
            }
        });

        listenerDetail = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupManager.dismissMorePopup();
            }
        };

        // Starts a move: inMoveMode is set before exitEditMode so it keeps selectedItems and
        // switches the bar to move and cancel. Move starts disabled because the user is still in
        // the folder that holds the items.
        listenerMove = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupManager.dismissMorePopup();
                if (!inMoveMode) {
                    inMoveMode = true;
                    pasteFlag = false;
                    moveDepth = 0;
                    pasteFlag = false;

                    exitEditMode();

                    UiHelper.showInfoToast(activity, getString(R.string.copy_success_tips));


                    edit_move.setClickable(false);
                    ImageView imageView = (ImageView) findViewById(R.id.image_icon2);
                    imageView.setImageResource(R.mipmap.edit_move_d);

                }
            }
        };


        // Leaves edit mode, then asks for the name of a new folder inside the current one.
        listenerAddNewFolder = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupManager.dismissMorePopup();
                exitEditMode();

                showCreateFolderDialog();
            }
        };

        // Collects the selection, sizes the more layout, and shows the popup on the bar with the
        // four popup listeners and the selected count.
        edit_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItems.clear();
                for (int i = 0; i < adapter.getCount(); ++i) {
                    if (adapter.getItems().get(i).selected) {
                        cloudItems.get(i).setSelected(true);
                        selectedItems.add(cloudItems.get(i));
                    }
                }
                showMoreMenu();
                PopupManager.showMorePopup(activity, layout_edit, listenerAddNewFolder, listenerDetail, listenerMove, listenerShare, selectedItems.size(), moreLayout);
            }
        });
        layout_edit.setVisibility(View.GONE);
    }


    /**
     * Saves grid as the display mode and shows the rows in the grid. The first call builds the
     * adapter over fileEntries with display type 0; later calls give it a fresh copy of
     * fileEntries and switch its type. The list is detached and hidden, and the switch button
     * shows the list icon, the mode a tap would go to.
     */
    final void showGridView() {
        saveListType(1);

        if (adapter == null) {
            adapter = new FileListAdapter(0, activity, fileEntries);
            gridView.setAdapter(adapter);
        } else {
            ArrayList<FileItem> fileItems = new ArrayList<>();
            fileItems.addAll(fileEntries);
            adapter.setItems(fileItems);
            AppLogger.info("ActivityVaultFileList", "listData is " + fileEntries.toString());
            adapter.setDisplayType(0);
        }

        gridView.setAdapter(adapter);
        gridView.setVisibility(View.VISIBLE);
        listView.setAdapter(null);
        listView.setVisibility(View.GONE);
        switchButton.setImageResource(R.mipmap.list);
    }

    /**
     * Mirror of showGridView for the list: saves 0, uses display type 1, detaches and hides the
     * grid, and shows the grid icon on the switch button.
     */
    final void showListView() {
        saveListType(0);

        if (adapter == null) {
            adapter = new FileListAdapter(1, activity, fileEntries);
            listView.setAdapter(adapter);
        } else {
            ArrayList<FileItem> fileItems = new ArrayList<>();
            fileItems.addAll(fileEntries);
            adapter.setItems(fileItems);
            AppLogger.info("ActivityVaultFileList", "listData is " + fileEntries.toString());
            adapter.setDisplayType(1);
        }
        gridView.setAdapter(null);
        gridView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        switchButton.setImageResource(R.mipmap.grid);
    }


    /**
     * Edit mode is judged by the bar's visibility, not by selectMode.
     */
    private void toggleEditMode() {
        if (layout_edit.getVisibility() == View.VISIBLE) {
            exitEditMode();
        } else {
            enterEditMode();
        }
    }

    /**
     * Decides whether the current folder may take the move, from how many folders deep the user
     * has gone since the move began, and stores the answer in pasteFlag. At depth 0 a folder that
     * already holds a moved item, such as the one the move started in, is refused. At depth 1 the folder is refused if it is one of the items
     * being moved. Deeper levels reuse the previous answer, so everywhere inside a moved folder
     * stays refused. A negative depth, reached by going above the start folder, is allowed.
     */
    private boolean isFolderMovable(long parentId) {
        if (moveDepth == 0) {
            for (CloudItem item : selectedItems) {
                if (item.getParent() == parentId) {
                    pasteFlag = false;
                    return false;
                }
            }
            pasteFlag = true;
            return true;
        } else if (moveDepth == 1) {
            for (CloudItem item : selectedItems) {
                if (item.getId() == parentId) {
                    pasteFlag = false;
                    return false;
                }
            }
            pasteFlag = true;
            return true;
        } else if (moveDepth > 1) {
            return pasteFlag;
        } else {
            pasteFlag = true;
            return true;
        }
    }

    /**
     * Routes a tap by mode: in select mode it toggles the row; in move mode only folders respond,
     * by descending; otherwise it opens the item by type. The position indexes cloudItems
     * directly, which relies on loadItems keeping the two lists aligned.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            final CloudItem item = cloudItems.get(position);
            // Drops the click that follows a long press once, so the row just marked by
            // ItemLongClickListener stays marked.
            if (skipNextClick) {
                skipNextClick = false;
                return;
            }
            if (!selectMode) {
                if (!inMoveMode) {
                    // A file's type code is recomputed from its name before dispatch, so the
                    // branches below see the type its name gives.
                    if (item.getTypeCode() != ShareFileCode.FileCodeFolder.getCode())
                        item.getEntry().setTypeCode(ShareFileCategory.getFileTypeByName(item.getName()).getCode());

                    if (item.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                        currentFolderId = item.getId();
                        AppLogger.info("ActivityVaultFileList", "mCurrentId = " + currentFolderId);
                        setTitle(item.getName());
                        title2.setText(item.getName());
                        loadItems(currentFolderId);
                        if (adapter.getDisplayType() == 0)
                            showGridView();
                        else if (adapter.getDisplayType() == 1)
                            showListView();
                    } else if (item.getTypeCode() == ShareFileCode.FileCodePhoto.getCode()) {
                        // Converts the radio to the same sort code as loadItems (radio_2 → 2,
                        // radio_3 → 3, else 1) so the photo order matches this list. Start index,
                        // source and sort are passed through static fields of the photo browser,
                        // set before openPage.
                        int orderType = radioGroup.getCheckedRadioButtonId() == R.id.radio_2 ? 2 : (radioGroup.getCheckedRadioButtonId() == R.id.radio_3 ? 3 : 1);
                        LinkedList<CloudItem> photoItems = ((ShareFileCategory) syncCategory).getChildItemsByType(ShareFileCode.FileCodePhoto.getCode());
                        photoItems = ((ShareFileCategory) syncCategory).sortShareFileList(photoItems, orderType);
                        for (int i = 0; i < photoItems.size(); i++) {
                            if (photoItems.get(i).getId() == item.getId()) {
                                ActivityVaultTimeLinePhotoBrowser.gridPosition = i;
                                break;
                            }
                        }
                        ActivityVaultTimeLinePhotoBrowser.listType = ActivityVaultTimeLinePhotoBrowser.FROM_SHAREBOX;
                        ActivityVaultTimeLinePhotoBrowser.sortType = orderType;
                        openPage(ActivityVaultTimeLinePhotoBrowser.class);
                    } else if (item.getTypeCode() == ShareFileCode.FileCodeVideo.getCode()) {
                        playVideo(item);
                    } else if (item.getTypeCode() == ShareFileCode.FileCodeAudio.getCode()) {
                        // The player is told the source with from 2 and keywords, and gets this
                        // item's index in the audio list, matched by name; during a search that
                        // list is the keyword matches among cloudItems. No match gives index 0.
                        LinkedList<CloudItem> audioItems = ((ShareFileCategory) syncCategory).getChildItemsByType(ShareFileCode.FileCodeAudio.getCode());
                        if (keyword != null) {
                            audioItems = ((ShareFileCategory) syncCategory).getKeywordChildAllItems(cloudItems, keyword);
                        }
                        int currentIndex = 0;
                        for (int i = 0; i < audioItems.size(); i++) {
                            if (audioItems.get(i).getName().equals(item.getName())) {
                                currentIndex = i;
                                break;
                            }
                        }
                        Intent intent = new Intent(ActivityVaultFileList.this, ActivityAudioPlayer.class);
                        intent.putExtra("from", 2);
                        intent.putExtra("keywords", keyword);
                        intent.putExtra("position", currentIndex);
                        startActivity(intent);
                    } else if (item.getTypeCode() < ShareFileCode.FileCodeFolder.getCode()) {
                        DialogHelper.showErrorTwoButtons(activity, getString(R.string.download_verify),
                                getString(R.string.yes),
                                new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        item.getEntry().setData(CacheConfig.CacheDirs.getDownloadDir().getAbsolutePath() + "/" + item.getName());
                                        transferManager.openCloudItem(activity, item, new FileTaskListener() {
                                            @Override
                                            public void onFileProcessed(Charger.FileEntry entry) {

                                            }

                                            @Override
                                            public void onTaskCompleted() {
                                                final String dirName = CacheConfig.CacheDirs.getDownloadDir().getName();
                                                final String msg = String.format(getString(R.string.open_dir), dirName);
                                                UiHelper.showInfoToast(activity, msg);

                                                final Message message = Message.obtain();
                                                message.what = position;
                                                openFileHandler.sendMessageDelayed(message, 1000);
                                            }

                                            @Override
                                            public void onTaskCanceled() {

                                            }
                                        }, true, null);
                                    }
                                }, getString(R.string.no),
                                null);
                    }
                } else {
                    // In move mode taps on files do nothing; entering a folder adds one to
                    // moveDepth and then re-checks whether the move may land here.
                    if (item.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
                        currentFolderId = item.getId();
                        AppLogger.info("ActivityVaultFileList", "mCurrentId = " + currentFolderId);
                        setTitle(item.getName());
                        title2.setText(item.getName());
                        loadItems(currentFolderId);
                        if (adapter.getDisplayType() == 0)
                            showGridView();
                        else if (adapter.getDisplayType() == 1)
                            showListView();

                        moveDepth++;

                        ImageView imageView = (ImageView) findViewById(R.id.image_icon2);
                        TextView textView = (TextView) findViewById(R.id.move_text);
                        if (!isFolderMovable(currentFolderId)) {
                            edit_move.setClickable(false);
                            imageView.setImageResource(R.mipmap.edit_move_d);
                            textView.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
                        } else {
                            edit_move.setClickable(true);
                            imageView.setImageResource(R.drawable.edit_move);
                            textView.setTextColor(getResources().getColor(R.color.edit_text_active_color));

                        }

                    }
                }
            } else {
                // Select mode: flip the row's flag, mirror it onto the cloud item, redraw and
                // update the bar.
                adapter.getFileItem(position).selected = !adapter.getFileItem(position).selected;
                item.isChecked = adapter.getFileItem(position).selected;
                adapter.notifyDataSetChanged();
                changeEditDisplay();
            }
        }
    }


    /**
     * A long press outside select and move mode turns edit mode on and marks the pressed row. It
     * returns false, so the same press can still produce an item click; skipNextClick makes
     * ItemClickListener drop that one.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            if (!selectMode && !inMoveMode) {
                skipNextClick = true;
                toggleEditMode();

                // The mark is set after toggleEditMode, so the reload inside enterEditMode runs
                // first.
                adapter.getFileItem(position).selected = true;
                adapter.notifyDataSetChanged();
                changeEditDisplay();
            }

            return false;
        }

    }

    /**
     * Flips between list (display type 1) and grid (0); any other display type is ignored.
     */
    View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (adapter.displayType) {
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
    /**
     * Consumes taps on the setting bar in type 1 without doing anything.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }

    };
    /**
     * Type 0 only: tapping the setting bar closes the screen.
     */
    View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            activity.finish();
        }

    };

    /**
     * Typing does not filter the list; a search runs only from onSearchSubmit.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, final int start, int before,
                                  int count) {
            if (CommonUtils.isNullOrEmpty(s.toString())) {
                return;
            }
            if (s.length() > 0) {
                s.toString();
            }

        }
    };



    /**
     * Used by WeakHandler to reach the current items by position.
     */
    public LinkedList<CloudItem> getCloudList() {
        return cloudItems;
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    private void openFile(CloudItem item) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(new File(item.getEntry().getData()));
        if (item.getTypeCode() == ShareFileCode.FileCodeWord.getCode()) {
            intent.setDataAndType(data, "application/msword");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeXLS.getCode()) {
            intent.setDataAndType(data, "application/vnd.ms-excel");
        } else if (item.getTypeCode() == ShareFileCode.FileCodePPT.getCode()) {
            intent.setDataAndType(data,
                    "application/vnd.ms-powerpoint");
        } else if (item.getTypeCode() == ShareFileCode.FileCodePDF.getCode()) {
            intent.setDataAndType(data, "application/pdf");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeText.getCode()) {
            intent.setDataAndType(data, "text/plain");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeZip.getCode()) {
            intent.setDataAndType(data, "application/x-zip-compressed");
        } else {
            AppLogger.info("ActivityVaultFileList", "mimeType size = " + MimeTypeUtil.MIME_TYPES.size());
            if (MimeTypeUtil.MIME_TYPES.size() == 0)
                MimeTypeUtil.parseMimeType();
            String mimeType = MimeTypeUtil.getMimeTypeForFile(item.getName());
            AppLogger.info("ActivityVaultFileList", "mimeType is " + mimeType);
            if (mimeType.equals("*/*")) {
                UiHelper.showWarningToast(activity, getString(R.string.unknow_file_type));
                return;
            } else {
                intent.setDataAndType(data, mimeType);
            }
        }
        startActivity(intent);
    }

    private void shareFile(CloudItem item) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri data = Uri.fromFile(new File(item.getEntry().getData()));
        if (item.getTypeCode() == ShareFileCode.FileCodePhoto.getCode()) {
            intent.setDataAndType(data, "image/*");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeAudio.getCode()) {
            intent.setDataAndType(data, "audio/*");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeVideo.getCode()) {
            intent.setDataAndType(data, "video/*");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeWord.getCode()) {
            intent.setDataAndType(data, "application/msword");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeXLS.getCode()) {
            intent.setDataAndType(data, "application/vnd.ms-excel");
        } else if (item.getTypeCode() == ShareFileCode.FileCodePPT.getCode()) {
            intent.setDataAndType(data, "application/vnd.ms-powerpoint");
        } else if (item.getTypeCode() == ShareFileCode.FileCodePDF.getCode()) {
            intent.setDataAndType(data, "application/pdf");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeText.getCode()) {
            intent.setDataAndType(data, "text/plain");
        } else if (item.getTypeCode() == ShareFileCode.FileCodeZip.getCode()) {
            intent.setDataAndType(data, "application/x-zip-compressed");
        } else {
            AppLogger.info("ActivityVaultFileList", "mimeType size = " + MimeTypeUtil.MIME_TYPES.size());
            if (MimeTypeUtil.MIME_TYPES.size() == 0)
                MimeTypeUtil.parseMimeType();
            String mimeType = MimeTypeUtil.getMimeTypeForFile(item.getName());
            AppLogger.info("ActivityVaultFileList", "mimeType is " + mimeType);
            if (mimeType.equals("*/*")) {
                UiHelper.showWarningToast(activity, getString(R.string.unknow_file_type));
                File file = new File(item.getData());
                if (file.exists())
                    file.delete();
                return;
            } else {
                intent.setDataAndType(data, mimeType);
            }
        }
        // ACTION_SEND takes the file as a stream extra; setType drops the data set above.
        intent.setType(intent.getType());
        intent.putExtra(Intent.EXTRA_STREAM, data);
        exitEditMode();
        selectedItems.clear();
        pendingFilePath = item.getData();
        startActivityForResult(intent, 2018);
    }

    /**
     * Renames the first selected item. Files are edited without their extension, which is added
     * back on confirm: for report.pdf the box shows report, and typing final gives final.pdf.
     * Folders are edited by full name. An empty name, or one already in the current folder, is
     * refused with a warning toast. Cancel ends edit mode and drops the selection.
     */
    private void showRenameDialog() {
        String inputNameDefault;
        if (selectedItems.get(0).getTypeCode() == ShareFileCode.FileCodeFolder.getCode()) {
            inputNameDefault = selectedItems.get(0).getName();
        } else {
            inputNameDefault = FileUtils.getBaseName(selectedItems.get(0).getName());
        }
        inputName = inputNameDefault;
        DialogHelper.showWithInput(
                this,
                getString(R.string.input_file_name),
                getString(R.string.confirm),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (inputName.equals("")) {
                            UiHelper.showWarningToast(activity, getString(R.string.error_empty_name));
                            // Each exit from the dialog toggles the soft keyboard so it is hidden
                            // again.
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            return;
                        } else {
                            String newName = inputName;
                            if (selectedItems.get(0).getTypeCode() != ShareFileCode.FileCodeFolder.getCode()) {
                                String extensionName = FileUtils.getExtension(selectedItems.get(0).getName());
                                if (!CommonUtils.isNullOrEmpty(extensionName))
                                    newName += "." + extensionName;
                            }
                            AppLogger.info("ActivityVaultFileList", "input name is " + newName);
                            if (((ShareFileCategory) syncCategory).checkFileIsExists(currentFolderId, newName)) {//whether same name exists
                                UiHelper.showWarningToast(activity, getString(R.string.samename));
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                return;
                            } else {
                                // On success the screen leaves edit mode, reloads and redraws in
                                // the current mode.
                                transferManager.renameFile(activity, selectedItems.get(0).getEntry(), newName, new FileTaskListener() {
                                    @Override
                                    public void onFileProcessed(Charger.FileEntry entry) {

                                    }

                                    @Override
                                    public void onTaskCompleted() {
                                        AppLogger.info("ActivityVaultFileList", "onTaskCompleted");
                                        exitEditMode();
                                        UiHelper.showInfoToast(activity, getString(R.string.rename_success_tips));
                                        selectedItems.clear();
                                        loadItems(currentFolderId);
                                        if (adapter.getDisplayType() == 0)
                                            showGridView();
                                        else if (adapter.getDisplayType() == 1)
                                            showListView();
                                    }

                                    @Override
                                    public void onTaskCanceled() {

                                    }
                                });
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                },
                getString(R.string.cancel),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        exitEditMode();
                        selectedItems.clear();
                    }
                },
                inputNameDefault,
                new DialogHelper.InputListener() {
                    @Override
                    public void onInput(String input) {
                        AppLogger.info("ActivityVaultFileList", "input string is " + input);
                        inputName = input;
                    }
                }
        );
    }

    /**
     * Creates a folder in the current folder. inputName is reset so confirming an untouched box
     * counts as empty and is refused; a name already used by a folder here is refused too. The
     * category builds the folder entry, which is then uploaded into currentFolderId, whose
     * completion reloads the list.
     */
    private void showCreateFolderDialog() {
        inputName = "";
        DialogHelper.showWithInput(
                this,
                getString(R.string.create_new_folder),
                getString(R.string.confirm),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if (inputName.equals("")) {
                            UiHelper.showWarningToast(activity, getString(R.string.folder_need_name));
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            return;
                        } else {
                            if (((ShareFileCategory) syncCategory).checkFolderIsExists(currentFolderId, inputName)) {
                                UiHelper.showWarningToast(activity, getString(R.string.same_folder));
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                                return;
                            } else {
                                Charger.FileEntry item = ((ShareFileCategory) syncCategory).createFolder(inputName, currentFolderId);
                                List<Charger.FileEntry> items = new ArrayList<>();
                                items.add(item);
                                uploadFiles(items, currentFolderId);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                },
                getString(R.string.cancel),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                },
                null,
                new DialogHelper.InputListener() {
                    @Override
                    public void onInput(String input) {
                        AppLogger.info("ActivityVaultFileList", "input string is " + input);
                        inputName = input;
                    }
                }
        );
    }


    /**
     * Size label in whole units, rounded down: above 1,048,576 bytes it shows megabytes, above
     * 1024 kilobytes, and anything else shows 1K. Examples: 3,000,000 → 2M; 5000 → 4K; 200 → 1K.
     */
    private String formatSize(long size) {
        if (size > 1024 * 1024)
            return String.valueOf(size / (1024 * 1024)) + "M";
        else if (size > 1024)
            return String.valueOf(size / 1024) + "K";
        else
            return "1K";
    }

    /**
     * Uploads entries into folder parentId, passed as the shared CloudItem.ROOT with its entry id
     * set to parentId. On completion the upload list comes from CategoryManager's file category:
     * each non-folder entry's local file is deleted and its path removed from the share list file.
     * Entries are then reread, the folder reloaded and redrawn.
     */
    private void uploadFiles(List<Charger.FileEntry> items, long parentId) {
        AppLogger.info("ActivityVaultFileList", "uploadFiles:id = " + parentId);
        CloudItem.ROOT.getEntry().setId(parentId);
        transferManager.uploadFiles(this, items, CloudItem.ROOT, new FileTaskListener() {
            @Override
            public void onFileProcessed(Charger.FileEntry entry) {
            }

            @Override
            public void onTaskCompleted() {
                AppLogger.info("ActivityVaultFileList", "onTaskCompleted");
                ShareFileCategory category = (ShareFileCategory) CategoryManager.getInstance().getCategory(CategoryCode.FILE);
                List<Charger.FileEntry> uploadEntries = category.getUploadFiles();
                for (Charger.FileEntry item : uploadEntries) {
                    if (item.getTypeCode() != ShareFileCode.FileCodeFolder.getCode()) {
                        File file = new File(item.getData());
                        if (file.exists())
                            file.delete();
                        removeSharedEntry(item.getData());
                    }
                }
                // Rereads entries for this phone's tag when the screen was opened for one phone,
                // otherwise for all (-1).
                if (fromOnePhone) {
                    syncCategory.readFileEntriesToCurrentList(tagId);
                } else {
                    syncCategory.readFileEntriesToCurrentList(-1);
                }
                loadItems(currentFolderId);

                if (adapter.getDisplayType() == 0)
                    showGridView();
                else if (adapter.getDisplayType() == 1)
                    showListView();
            }

            @Override
            public void onTaskCanceled() {

            }
        });

    }

    /**
     * Moves selectedItems into the folder shown. renameDuplicates runs first so no moved item
     * takes a name already used here. On completion a toast shows, the selection is cleared and
     * the folder redrawn.
     */
    private void pasteItems() {
        AppLogger.info("ActivityVaultFileList", "pasteFiles");
        renameDuplicates();
        transferManager.moveCloudItems(this, currentFolderId, selectedItems, new FileTaskListener() {
            @Override
            public void onFileProcessed(Charger.FileEntry entry) {

            }

            @Override
            public void onTaskCompleted() {
                AppLogger.info("ActivityVaultFileList", "onTaskCompleted");

                UiHelper.showInfoToast(activity, getString(R.string.paste_success_tips));

                selectedItems.clear();
                loadItems(currentFolderId);
                if (adapter.getDisplayType() == 0)
                    showGridView();
                else if (adapter.getDisplayType() == 1)
                    showListView();
            }

            @Override
            public void onTaskCanceled() {

            }
        });

    }

    /**
     * Gives each clashing item a numbered name, trying until one is free; i only advances once the
     * current name is unique. The number is added to the name first seen, so suffixes do not pile
     * up. Example: with a.txt and a(1).txt here, moving a.txt tries a(1).txt, clashes, then
     * a(2).txt, which is kept. Folders take the suffix at the end: docs becomes docs(1).
     */
    private void renameDuplicates() {
        int renameCount = 0;
        String targetName = "";
        for (int i = 0; i != selectedItems.size();) {
            if (isNameUnique(selectedItems.get(i))) {
                i++;
                // Numbering restarts for each item
                renameCount = 0;
                continue;
            }
            if (renameCount == 0) {
                targetName = selectedItems.get(i).getName();
            }
            String newName = "";
            renameCount++;
            if (selectedItems.get(i).getTypeCode() == ShareFileCode.FileCodeFolder.getCode())
                newName = targetName + "(" + renameCount + ")";
            else {
                String name = FileUtils.getBaseName(targetName);
                String extension = FileUtils.getExtension(targetName);
                newName = name + "(" + renameCount + ")" + "." + extension;
            }

            selectedItems.get(i).getEntry().setName(newName);
        }
    }

    /**
     * Exact, case-sensitive name match against every child of the current folder.
     */
    private boolean isNameUnique(CloudItem sampleItem) {
        LinkedList<CloudItem> items = ((ShareFileCategory) syncCategory).getChildItemsByParentId(currentFolderId);
        for (CloudItem item : items) {
            if (item.getName().equals(sampleItem.getName()))
                return false;
        }
        return true;
    }

    /**
     * Deletes the selection; on completion it clears it, leaves edit mode and redraws the folder.
     * Progress and cancel callbacks do nothing.
     */
    private void deleteSelected() {
        transferManager.deleteCloudItems(this, selectedItems, new FileListCallback() {
            @Override
            public void onTaskProgress(Charger.FileEntry entry) {

            }

            @Override
            public void onTaskCanceled(List<Charger.FileEntry> items) {

            }

            @Override
            public void onTaskCompleted(List<Charger.FileEntry> items) {
                AppLogger.info("ActivityVaultFileList", "onTaskCompleted");
                selectedItems.clear();
                exitEditMode();
                loadItems(currentFolderId);
                if (adapter.getDisplayType() == 0)
                    showGridView();
                else if (adapter.getDisplayType() == 1)
                    showListView();
            }
        });
    }

    /**
     * Downloads the selection; on completion it clears it and leaves edit mode.
     */
    private void processSelected() {
        transferManager.downloadCloudItems(this, selectedItems, new FileTaskListener() {
            @Override
            public void onFileProcessed(Charger.FileEntry entry) {

            }

            @Override
            public void onTaskCompleted() {
                selectedItems.clear();
                exitEditMode();
            }

            @Override
            public void onTaskCanceled() {

            }
        });
    }

    /**
     * Downloads the selection for sharing, then shares only the first selected item.
     */
    private void shareSelected(){
        transferManager.downloadCloudItemsForShare(this, selectedItems, new FileTaskListener() {
            @Override
            public void onFileProcessed(Charger.FileEntry entry) {

            }

            @Override
            public void onTaskCompleted() {
                shareFile(selectedItems.get(0));
            }

            @Override
            public void onTaskCanceled() {

            }
        });
    }

    /**
     * Delivers the delayed open posted after a download; it holds the activity through a weak
     * reference so a pending message does not keep it alive.
     */
    private final Handler openFileHandler = new WeakHandler(this);


    private static class WeakHandler extends Handler {
        protected WeakReference<Activity> activityRef;

        public WeakHandler(Activity activity) {
            super();
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // what is a cloudItems position to open; -1 instead starts the adapter's worker and
            // marks it started.
            ActivityVaultFileList activity = (ActivityVaultFileList) activityRef.get();
            if (msg.what != -1) {
                activity.openFile(activity.getCloudList().get(msg.what));
            } else {
                FileListAdapter adapter = activity.getAdapter();
                adapter.worker.start();
                adapter.workerStarted = true;
            }
        }
    }

    /**
     * Finds the tip and more-menu layouts. Tapping the tip hides it and stores share_show false in
     * Tips_Setting, so showMaskTips keeps it hidden on later visits.
     */
    private void initMaskTips() {
        maskLayout = (LinearLayout) findViewById(R.id.linearLayout_mask);
        moreLayout = (LinearLayout) findViewById(R.id.linearLayout_more);
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.linearLayout_mask) {
                    maskLayout.setVisibility(View.GONE);
                    SharedPreferences preferences = activity.getSharedPreferences("Tips_Setting", activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("share_show", false);
                    editor.apply();
                }

            }
        });
        showMaskTips();
    }

    /**
     * Shows the tip overlay while share_show is true, its default. The top margin is the screen
     * height negated, for example -1920 on a screen 1920 pixels tall.
     */
    private void showMaskTips() {
        SharedPreferences preferences = activity.getSharedPreferences("Tips_Setting", activity.MODE_PRIVATE);
        boolean show = preferences.getBoolean("share_show", true);
        if (show) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = -dm.widthPixels;
            int height = -dm.heightPixels;
            AppLogger.info("ActivityVaultFileList", "width = " + width + " height = " + height);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(-3, height, 0, 0);
            maskLayout.setLayoutParams(lp);
            maskLayout.setVisibility(View.VISIBLE);
        } else
            maskLayout.setVisibility(View.GONE);
    }

    /**
     * Sizes the more layout like the tip overlay, with the negated screen height on top and 170
     * pixels of bottom margin, and shows it before the popup opens.
     */
    private void showMoreMenu() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = -dm.widthPixels;
        int height = -dm.heightPixels;
        AppLogger.info("ActivityVaultFileList", "width = " + width + " height = " + height + ",edit height = " + layout_edit.getHeight());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(-3, height, 0, 170);
        moreLayout.setLayoutParams(lp);
        moreLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Add-file results reload the folder only on RESULT_OK. Share results (2018) delete the
     * downloaded copy whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info("ActivityVaultFileList", "onActivityResult: " + requestCode + " | " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ADD && resultCode == Activity.RESULT_OK) {
            loadItems(currentFolderId);
            if (adapter.getDisplayType() == 0)
                showGridView();
            else if (adapter.getDisplayType() == 1)
                showListView();
        }
        if (requestCode == 2018) {
            File file = new File(this.pendingFilePath);
            if (file.exists()) {
                file.delete();
            }
            this.pendingFilePath = null;
        }
    }

    /**
     * Removes the record for one path from the share list file in the share box directory. The
     * file holds a JSON array of objects with a filePath field; it is read, deleted, filtered and
     * written back. Example: [{filePath:/a},{filePath:/b}] with /b leaves [{filePath:/a}]. A
     * missing file does nothing; any exception is only logged.
     */
    private void removeSharedEntry(String filePath) {
        File file;
        JSONArray jsonArray = new JSONArray();
        try {
            file = new File(CacheConfig.CacheDirs.getShareBoxDir(this), "neptu_share_list.txt");
            if (file.exists()) {
                String dataString = com.dorvino.neptu.util.FileUtils.readFile(file);
                jsonArray = new JSONArray(dataString);
                AppLogger.info("ActivityVaultFileList", "jsonArray is " + jsonArray.toString());
                file.delete();
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject;
                    jsonObject = (JSONObject) (jsonArray.get(i));
                    String name = jsonObject.getString("filePath");
                    if (!name.equals(filePath)) {
                        newArray.put(jsonObject);
                    }
                }
                AppLogger.info("ActivityVaultFileList", "jsonArray is " + newArray.toString());
                com.dorvino.neptu.util.FileUtils.writeFile(file, newArray.toString());
            }
        } catch (Exception e) {
            AppLogger.error("ActivityVaultFileList", "Json error");
        }
    }

    private void playVideo(CloudItem item) {
        Charger.FileEntry fileEntry = item.getEntry();
        if (httpServer == null) {
            httpServer = new httpInterface(true, fileEntry);
            try {
                httpServer.start(5000, false);
            } catch (IOException e) {
                AppLogger.info("httpI", "Couldn't startBackup server");
                httpServer = null;
                return;
            }
        } else
            httpServer.changeFile(fileEntry);
        String vAddress = "http://localhost:" + 10567 + "/" + URLEncoder.encode(fileEntry.getName());
        // Only logged; the intent carries no MIME type.
        String mimeType1 = "video/" + item.getType().getName();
        AppLogger.info("ActivityVaultFileList", "Open server for video address:" + vAddress + " type" + mimeType1);
        Intent intent = new Intent();
        intent.setClass(this, VideoActivity.class);
        intent.putExtra("path", vAddress);
        intent.putExtra("title", fileEntry.getName());
        startActivity(intent);
    }
}
