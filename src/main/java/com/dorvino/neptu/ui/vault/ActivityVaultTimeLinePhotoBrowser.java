/*
 * Shows a swipeable full-screen browser over a list of cloud photo items, with an edit bar to
 * delete, download, share or view details of the photo on screen. Before launching, the caller
 * sets the static fields listType, gridPosition, keyWords, CurrentLabelID, sortType and onePhone.
 * initImages reads them once to pick the item list and the start page. After that, items and
 * currentPosition are the shared state that every button handler and the details panel read.
 * Delete registers this activity as a data change listener on the CloudHandler singleton, so
 * onDataChanged refreshes the pager; close and onDestroy remove that registration. Share downloads
 * a local copy, opens a chooser, and deletes the copy when the chooser returns.
 */
package com.dorvino.neptu.ui.vault;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.STEMedu.category.StemEduCategory;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.ShareFileCategory;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.service.TimeLinePhotoService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileDetailAdapter2;
import com.dorvino.neptu.ui.adapter.PhotoPagerAdapter;

import common.util.CommonUtils;
import common.util.image.ExtendedViewPager;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 时间轴下的图片浏览
 */
public class ActivityVaultTimeLinePhotoBrowser extends ActivityBase implements DataChangeListener {

    /**
     * Selects the source list in initImages by comparing it with the FROM_ constants. FROM_EDU
     * also makes onResume reload the list, and FROM_SHAREBOX drops the add-tag row from the
     * details.
     */
    public static int listType = 0;

    /**
     * Values for listType. FROM_SEARCH is never compared directly, so it and any unmatched value
     * fall into the last branch of initImages.
     */
    public static int FROM_VAULT_PHOTO = 1;
    public static int FROM_SHAREBOX = 0;
    public static int FROM_SEARCH = 2;
    public static int FROM_lABLE = 3;

    public static int FROM_EDU = 4;

    /**
     * Used only by the fallback branch of initImages.
     */
    public static String keyWords;

    public static int phoneTagId = 0;

    /**
     * Start index, copied into currentPosition by initImages. It must be a valid index into the
     * chosen list, because fillDetails and setCurrentPageIndex index items with it without a
     * bounds check.
     */
    public static int gridPosition;

    /**
     * Label id passed to getSmartLabelChildItems when listType is FROM_lABLE.
     */
    public static Long CurrentLabelID;

    /**
     * When true, onCreate swaps in a different background for the pager layout.
     */
    public static boolean onePhone = false;
    /**
     * Sort mode passed to sortShareFileList; it is used only for the share box list.
     */
    public static int sortType = 0;
    protected final CloudHandler cloudOperations = CloudHandler.getInstance();
    /**
     * Index into items of the photo the edit actions and the details panel work on;
     * setCurrentPageIndex writes it.
     */
    public int currentPosition;
    public String path;
    private ExtendedViewPager viewPager;
    private ListView detailListView;
    private RelativeLayout detailLayout;
    private ImageButton backButton;
    private TimeLinePhotoService photoService = TimeLinePhotoService.getTimeLinePhotoServiceInstance();
    private ImageLoader imageLoader = ImageLoader.getLoader();
    /**
     * Assigned by initImages, replaced by refreshEduItems on resume for the edu source, and
     * shortened by a completed delete.
     */
    private List<CloudItem> items;
    /**
     * Parallel to detailLabels: fillDetails clears and refills both in the same order, so row i of
     * the values matches label i.
     */
    private List<String> detailValues = new ArrayList<String>();
    private List<String> detailLabels = new ArrayList<String>();
    private FileDetailAdapter2 detailAdapter;
    private PhotoPagerAdapter pagerAdapter;
    private FileLabelHandler tagManager5 = FileLabelHandler.getInstance();
    /**
     * Local path of the file handed to the share chooser; onActivityResult deletes that file and
     * resets this field to null.
     */
    private String sharedImagePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.debug("ActivityVaultTimeLinePhotoBrowser", "oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_view_pager);
        if (onePhone) {
            this.findViewById(R.id.my_view_pager_layout).setBackgroundResource(R.mipmap.by_phone_bg);
        }
        viewPager = (ExtendedViewPager) findViewById(R.id.mPager);
        // Runs only after viewPager is found, because initImages sets the adapter on it.
        try {
            initImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // initEdit runs before edit_share and edit_detail are shown here and before
        // initEditButtons attaches their listeners.
        initEdit();
        edit_share.setVisibility(View.VISIBLE);
        edit_detail.setVisibility(View.VISIBLE);
        initDetailLayout();
        initSelectTitle("");
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEditMode();
            }
        });
        initTitleViews();
        setButtonTitleRightImage2Click(R.mipmap.edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });
        // Fills the counter title for the start page, for example gridPosition 4 in a list of 10
        // shows "5/10".
        setCurrentPageIndex(currentPosition);
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The browser opens with the edit bar hidden and the plain title bar showing.
        exitEditMode();
        initEditButtons();
        imageLoader.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The edu list is fetched again on each resume so that changes made while paused appear.
        // The details are then rebuilt for currentPosition even if the panel is hidden.
        if (listType == FROM_EDU) {
            refreshEduItems();
        }
        fillDetails();
    }


    @Override
    protected void onDestroy() {
        // Also removed here so the CloudHandler singleton stops notifying this activity on exits
        // that bypass close, such as Back passed through onKeyDown.
        cloudOperations.removeDataChangeListener(this);
        super.onDestroy();
    }

    private void refreshEduItems() {
        items = ((StemEduCategory) SyncHandler.getInstance().getCategory(CategoryCode.STEMEDU)).getPhotoItems();
    }

    @SuppressWarnings("deprecation")
    private void initDetailLayout() {

        detailLayout = (RelativeLayout) findViewById(R.id.layout_detail);
        detailLayout.setVisibility(View.INVISIBLE);
        detailListView = (ListView) detailLayout.findViewById(R.id.list_main);

    }

    /**
     * Builds the details rows for items[currentPosition]: resolution, create time, backup time,
     * source phone, album, location, tag, file name, and optionally an add-tag row. The photo
     * category is always used for resolution and label lookups, whatever listType is.
     */
    private void fillDetails() {
        PhotoCategory category = (PhotoCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
        CloudItem item = items.get(currentPosition);
        String itemResolution;
        String itemName;
        String itemTime;
        detailValues.clear();

        itemResolution = category.getPhotoResolution(item.getEntry());
        detailValues.add(itemResolution);

        // Times from the item are in seconds; multiplying by the long 1000L gives milliseconds in
        // long arithmetic, so 1700000000 becomes 1700000000000 without int overflow.
        itemTime = CommonUtils.formatDateTime(item.getCreateTime() * 1000L);
        detailValues.add(itemTime);

        itemTime = CommonUtils.formatDateTime(item.getTimeIntervalSince1970() * 1000L);
        detailValues.add(itemTime);

        // A phone name is shown only for entries newer than version 2 with a non-zero tag id. A
        // version 3 entry with tag 0, or any version 2 entry, shows the unknown string.
        if (item.getEntry().getVersion() > 2 && item.getEntry().getPhoneTagId() != 0) {
            detailValues.add(tagManager5.getPhoneTagName(item.getEntry().getPhoneTagId()));
        } else {
            detailValues.add(this.getString(R.string.unknown));
        }
        // Album and location come from the entry label only when the version is above 2. Location
        // is written as "lat,lng", for example 31.2 and 121.5 give "31.2,121.5". Older entries get
        // two unknown rows, so the row count stays the same.
        if (item.getEntry().getVersion() > 2) {
            String album = category.getAlbumFromLabel(item.getEntry().getLabel());
            detailValues.add(album);

            float latitude = category.getLocationLatFromLabel(item.getEntry().getLabel());
            float longitude = category.getLocationLngFromLabel(item.getEntry().getLabel());
            String location = String.valueOf(latitude) + "," + String.valueOf(longitude);
            detailValues.add(location);
        } else {
            detailValues.add(this.getString(R.string.unknown));
            detailValues.add(this.getString(R.string.unknown));
        }

        detailValues.add(tagManager5.getFileLabelText(item.getEntry()));

        itemName = item.getName();
        detailValues.add(itemName);
        // The add-tag row is skipped for the share box; the label list skips it the same way
        // below, so both lists have 8 or 9 entries together.
        if (listType != FROM_SHAREBOX)
            detailValues.add(getString(R.string.add_tag));

        detailLabels.clear();
        detailLabels.add(getString(R.string.detail_resolution));
        detailLabels.add(getString(R.string.create_time));
        detailLabels.add(getString(R.string.backup_time));
        detailLabels.add(getString(R.string.backup_from));
        detailLabels.add(getString(R.string.photo_album));
        detailLabels.add(getString(R.string.localization));
        detailLabels.add(getString(R.string.tag));
        detailLabels.add(getString(R.string.file_name));
        if (listType != FROM_SHAREBOX)
            detailLabels.add(getString(R.string.add_tag));


        TextView nameText = (TextView) findViewById(R.id.detail_name);
        TextView sizeText = (TextView) findViewById(R.id.detail_size);

        nameText.setText(getString(R.string.photo));
        sizeText.setText(CommonUtils.formatFileSize(item.getSize()));

        // A new adapter is built on each call with the current entry. fitListHeight then sizes the
        // list view to its rows.
        detailAdapter = new FileDetailAdapter2(item.getEntry(), activity, detailValues, detailLabels);
        detailListView.setAdapter(detailAdapter);
        detailAdapter.fitListHeight(detailListView);
    }

    /**
     * Each edit button acts only on items[currentPosition]. Delete, download and share first mark
     * that item selected and then pass it as the single item of the operation.
     */
    private void initEditButtons() {
        edit_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item is marked selected before the delete call, which is given only
                // that item.
                items.get(currentPosition).setSelected(true);
                deleteCurrent();
            }
        });
        edit_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudItem item = items.get(currentPosition);
                item.setSelected(true);
                pasteItem(item);
            }
        });
        edit_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudItem item = items.get(currentPosition);
                item.setSelected(true);
                shareItem(item);
            }
        });
        // Opening details rebuilds the rows, shows the panel and greys out the edit buttons so
        // they cannot be pressed underneath it.
        edit_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillDetails();
                detailLayout.setVisibility(View.VISIBLE);
                setEditButtonsEnabled(false);
                detailLayout.setClickable(true);
                // The panel listener is set again on every open. A tap hides the panel only while
                // it is visible and re-enables the buttons.
                detailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detailLayout.getVisibility() == View.VISIBLE) {
                            detailLayout.setVisibility(View.INVISIBLE);
                            setEditButtonsEnabled(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the innermost layer first: the details panel, then the edit bar. Only when
        // neither is visible does it fall through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (detailLayout.getVisibility() == View.VISIBLE) {
                detailLayout.setVisibility(View.INVISIBLE);
                setEditButtonsEnabled(true);
                return true;
            } else {
                if (layout_edit.getVisibility() == View.VISIBLE) {
                    exitEditMode();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Enables or disables all four edit buttons together. When enabled they get the active
     * drawables and text colour; when disabled they get the _d mipmaps and the normal colour.
     * icon1, icon3, icon10 and icon11 pair with delete, paste, share and detail. The views are
     * looked up by id on every call.
     */
    private void setEditButtonsEnabled(boolean value) {
        ImageView photo_import_view = (ImageView) findViewById(R.id.image_icon1);
        ImageView photo_download_view = (ImageView) findViewById(R.id.image_icon3);
        ImageView image_icon10 = (ImageView) findViewById(R.id.image_icon10);
        ImageView image_icon11 = (ImageView) findViewById(R.id.image_icon11);

        TextView text = (TextView) findViewById(R.id.delete_text);
        TextView text2 = (TextView) findViewById(R.id.restore_text);
        TextView text3 = (TextView) findViewById(R.id.share_text);
        TextView text4 = (TextView) findViewById(R.id.detail_text);

        edit_delete.setClickable(value);
        edit_paste.setClickable(value);
        edit_share.setClickable(value);
        edit_detail.setClickable(value);

        if (value) {
            photo_import_view.setImageResource(R.drawable.edit_delete);
            photo_download_view.setImageResource(R.drawable.edit_download);
            image_icon10.setImageResource(R.drawable.edit_share);
            image_icon11.setImageResource(R.drawable.edit_detail);

            text.setTextColor(getResources().getColor(R.color.edit_text_active_color));
            text2.setTextColor(getResources().getColor(R.color.edit_text_active_color));
            text3.setTextColor(getResources().getColor(R.color.edit_text_active_color));
            text4.setTextColor(getResources().getColor(R.color.edit_text_active_color));
        } else {
            photo_import_view.setImageResource(R.mipmap.icon_edit_delete_d);
            photo_download_view.setImageResource(R.mipmap.icon_edit_paste_d);
            image_icon10.setImageResource(R.mipmap.edit_share_d);
            image_icon11.setImageResource(R.mipmap.edit_detail_d);

            text.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
            text2.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
            text3.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
            text4.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
            text4.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
        }
    }

    /**
     * The visibility of layout_edit is the only record of edit mode, so toggling reads it rather
     * than a flag.
     */
    private void toggleEditMode() {
        if (layout_edit.getVisibility() == View.VISIBLE)
            exitEditMode();
        else
            enterEditMode();
    }

    final void exitEditMode() {
        layout_edit.setVisibility(View.GONE);
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
    }

    /**
     * Shows the counter in the edit title, for example currentPosition 0 with 3 items gives "1/3".
     * It also re-enables the buttons in case the details panel left them disabled.
     */
    final void enterEditMode() {
        layout_edit.setVisibility(View.VISIBLE);
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
        setSelectedText(String.valueOf(currentPosition + 1) + "/" + String.valueOf(items.size()));
        setEditButtonsEnabled(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.debug("ActivityVaultTimeLinePhotoBrowser", "on new intent");
        imageLoader.reset();
        // Rebuilds the pager only when close has cleared the adapter; otherwise the current
        // pager stays as is.
        if (pagerAdapter == null) {
            // The rebuilt pager reuses the existing items and currentPosition; the static fields
            // are not read again here.
            pagerAdapter = new PhotoPagerAdapter(this, currentPosition, items);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setPageMargin(currentPosition);
            viewPager.setCurrentItem(currentPosition);
        }
    }

    @SuppressLint("UseSparseArrays")
    private void initImages() throws IOException {
        // Branch order matters: vault photos, share box, smart label, edu, and otherwise photo
        // items. In the last branch a null keyWords lists every photo item and a non-null value
        // lists keyword matches.
        currentPosition = gridPosition;
        AppLogger.info("ActivityVaultTimeLinePhotoBrowser", "initImage " + currentPosition);
        if (listType == FROM_VAULT_PHOTO) {
            items = photoService.generatePhotoBrowserList();
        } else if (listType == FROM_SHAREBOX) {
            ShareFileCategory category = (ShareFileCategory) SyncHandler.getInstance().getCategory(CategoryCode.FILE);
            items = category.getChildItemsByType(ShareFileCode.FileCodePhoto.getCode());
            // The share box list is cast to LinkedList before sorting and replaced by the sorted
            // result.
            items = category.sortShareFileList((java.util.LinkedList<CloudItem>) items, sortType);
        } else if (listType == FROM_lABLE) {
            PhotoCategory category1 = (PhotoCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
            items = category1.getSmartLabelChildItems(CurrentLabelID);
        } else if (listType == FROM_EDU) {
            StemEduCategory category1 = (StemEduCategory) SyncHandler.getInstance().getCategory(CategoryCode.STEMEDU);
            items = category1.getPhotoItems();
        } else {
            MediaCategory category2 = (MediaCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
            if (keyWords == null) {
                items = category2.getCloudItems();
            } else {
                items = category2.getKeywordChildItems(keyWords);
            }
        }

        // The adapter is given the start index, and setCurrentItem opens the pager on that page.
        pagerAdapter = new PhotoPagerAdapter(this, currentPosition, items);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(currentPosition);
        viewPager.setCurrentItem(currentPosition);
    }

    /**
     * Updates the counter in both title variants and records the names of the current photo and
     * its neighbours with the application object. items must not be empty.
     */
    public void setCurrentPageIndex(int index) {
        AppLogger.debug("ActivityVaultTimeLinePhotoBrowser", "total page:" + items.size() + ",current index:" + index);
        currentPosition = index;
        setTitle(String.valueOf(currentPosition + 1) + "/" + String.valueOf(items.size()));
        setSelectedText(String.valueOf(currentPosition + 1) + "/" + String.valueOf(items.size()));


        // Neighbour names are passed as null where none exists. With 5 items, index 0 gives
        // (name0, null, name1), index 4 gives (name4, name3, null), and index 2 gives both
        // neighbours. A single-item list gives (name0, null, null).
        if (currentPosition == 0) {
            if (items.size() == 1) {
                ((MyApplication) MyApplication.getMyContext()).setReserved_files(items.get(currentPosition).getName(), null, null);
            } else {
                ((MyApplication) MyApplication.getMyContext()).setReserved_files(items.get(currentPosition).getName(), null, items.get(currentPosition + 1).getName());
            }
        } else if (currentPosition == items.size() - 1) {
            ((MyApplication) MyApplication.getMyContext()).setReserved_files(items.get(currentPosition).getName(), items.get(currentPosition - 1).getName(), null);
        } else {
            ((MyApplication) MyApplication.getMyContext()).setReserved_files(items.get(currentPosition).getName(), items.get(currentPosition - 1).getName(), items.get(currentPosition + 1).getName());
        }
    }

    /**
     * The back button in the select title leads to close, the same as the left title button.
     */
    @Override
    protected void initSelectTitle(String Title) {
        super.initSelectTitle(Title);
        backButton = (ImageButton) findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    /**
     * Unregisters the listener before finishing and nulls pagerAdapter, which is the signal
     * onNewIntent checks before rebuilding the pager. It also clears the downloaded image cache.
     */
    private void close() {
        cloudOperations.removeDataChangeListener(this);
        pagerAdapter = null;

        MimeTypeUtil.cleanDownloadImageCache();
        finish();
    }

    /**
     * Registers for data changes before starting the delete, so onDataChanged can move the pager
     * once the backend data changes. The registration lasts until close or onDestroy.
     */
    private void deleteCurrent() {
        synchronized (this) {
            cloudOperations.addDataChangeListener(ActivityVaultTimeLinePhotoBrowser.this);
            cloudOperations.deleteCloudItems(this, Arrays.asList(items.get(currentPosition)), new FileListCallback() {

                @Override
                public void onTaskCompleted(List<Charger.FileEntry> entries) {
                    // Removes the index held by currentPosition at completion time, then leaves
                    // edit mode.
                    items.remove(currentPosition);
                    exitEditMode();
                }

                @Override
                public void onTaskProgress(Charger.FileEntry entry) {

                }

                @Override
                public void onTaskCanceled(List<Charger.FileEntry> entries) {

                }
            });
        }
    }

    /**
     * 选中文件->粘贴
     *
     * @param item
     */
    private void pasteItem(CloudItem item) {
        // Downloads the one item; only completion leaves edit mode, and progress and cancel are
        // ignored.
        cloudOperations.downloadCloudItems(this, Arrays.asList(item), new FileTaskListener() {
            @Override
            public void onTaskCompleted() {
                exitEditMode();
            }

            @Override
            public void onFileProcessed(Charger.FileEntry entry) {

            }

            @Override
            public void onTaskCanceled() {

            }

        });
    }

    /**
     * After the download finishes, the item's data path is sent in an ACTION_SEND chooser as an
     * image stream. The path is kept so the copy can be deleted when the chooser returns.
     */
    private void shareItem(final CloudItem item) {
        cloudOperations.downloadCloudItemsForShare(this, Arrays.asList(item), new FileTaskListener() {
            @Override
            public void onTaskCompleted() {
                exitEditMode();
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                sharedImagePath = item.getData();
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getData())));
                intent.setType("image/*");
                // Request code 2018 is the value onActivityResult matches to find this share.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 2018);
            }

            @Override
            public void onFileProcessed(Charger.FileEntry entry) {

            }

            @Override
            public void onTaskCanceled() {

            }

        });
    }

    @Override
    public void onDataChanged() {
        AppLogger.debug("ActivityVaultTimeLinePhotoBrowser", "on data changed");
        // pagerAdapter is null after close, so this must not run after the browser has
        // closed.
        pagerAdapter.notifyDataSetChanged();
        // Moves to the page before currentPosition, clamped at 0: position 3 goes to page 2, while
        // 1 and 0 both go to page 0. An empty list closes the browser.
        if (items.size() > 0) {
            viewPager.setCurrentItem(currentPosition - 1 > 0 ? currentPosition - 1 : 0);
        } else {
            close();
        }
    }

    public void onActivityResult(int arg0, int arg1, Intent arg2) {

        // Runs only for the share request and a recorded path. The local copy is deleted whatever
        // the result code is, and the path is cleared so a later result does nothing.
        if (arg0 == 2018 && sharedImagePath != null) {
            File file = new File(sharedImagePath);
            if (file.exists()) {
                file.delete();
            }
            sharedImagePath = null;
        }
    }
}
