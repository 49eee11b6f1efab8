/*
 * Full-screen pager over cloud images that opens at the static gridPosition and offers an edit bar
 * to delete or download the page on screen. loadItems binds the items to a PhotoPagerAdapter and
 * positions the pager, and setCurrentPageIndex keeps currentIndex and the "n/total" titles in
 * step. Before deleting, the activity registers itself as a DataChangeListener on CloudHandler;
 * onDataChanged then rereads the items and moves back a page, or closes when none remain. The
 * listener is removed by the back button and again in onDestroy.
 */
package com.dorvino.neptu.ui.vault;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.PhotoPagerAdapter;

import common.util.image.ExtendedViewPager;
import common.util.sortlist.AppLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ActivityImageBrowser extends ActivityBase implements DataChangeListener {
    private ExtendedViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Read once in loadItems as the page to open on.
     */
    public static int gridPosition;
    public static String path;
    private ImageButton backButton;
    /**
     * Zero-based page index; the titles show it plus one.
     */
    private int currentIndex;
    private List<CloudItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_view_pager);
        viewPager = (ExtendedViewPager) this.findViewById(R.id.mPager);
        try {
            // An IOException is only printed, and onCreate continues with the rest of the setup.
            loadItems();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initEdit();
        initSelectTitle("");
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEditMode();
            }
        });
        initTitleViews();

        setButtonTitleRightImage2Click(R.mipmap.edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditMode();
            }
        });
        // Sets both titles for the starting page before edit mode is hidden.
        setCurrentPageIndex(currentIndex);
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        hideEditMode();
        bindEditActions();

    }

    /**
     * Both actions mark the current page's item as selected before passing it on.
     */
    private void bindEditActions() {
        edit_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloudItem item = items.get(currentIndex);
                item.setSelected(true);
                deleteItem(item);
            }
        });
        edit_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloudItem item = items.get(currentIndex);
                item.setSelected(true);
                pasteItem(item);
            }
        });
    }

    /**
     * Edit mode is on exactly when layout_edit is visible.
     */
    private void toggleEditMode() {
        if(layout_edit.getVisibility() == View.VISIBLE) {
            hideEditMode();
        } else {
            showEditMode();
        }

    }

    final void hideEditMode() {
        layout_edit.setVisibility(View.GONE);
        layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
    }

    /**
     * Example: page index 2 of 10 items shows "3/10" in the edit title.
     */
    final void showEditMode() {
        layout_edit.setVisibility(View.VISIBLE);
        layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
        setSelectedText(String.valueOf(currentIndex + 1) + "/" + String.valueOf(items.size()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is not read; the pager is only moved back to currentIndex.
        viewPager.setPageMargin(currentIndex);
        viewPager.setCurrentItem(currentIndex);
    }

    protected final CloudHandler dataManager = CloudHandler.getInstance();

    @SuppressLint("UseSparseArrays")
    private void loadItems() throws IOException {
        //--------Get the index at the time of opening----------
        currentIndex = gridPosition;
        items = pagerAdapter.getItems();
        pagerAdapter = new PhotoPagerAdapter(this, currentIndex,items);
        viewPager.setAdapter(pagerAdapter);
        // currentIndex is passed as the page margin as well as the page to show.
        viewPager.setPageMargin(currentIndex);
        viewPager.setCurrentItem(currentIndex);
    }

    public void setCurrentPageIndex(int index) {
        // Example: index 0 with 4 items sets both titles to "1/4".
        AppLogger.debug("ActivityImageBrowser", "total page:" + items.size() + ",current index:" + index);
        currentIndex = index;
        setTitle((String.valueOf(currentIndex + 1)) + "/" + String.valueOf(items.size()));
        setSelectedText((String.valueOf(currentIndex + 1)) + "/" + String.valueOf(items.size()));
    }

    @Override
    protected void initSelectTitle(String title) {
        super.initSelectTitle(title);
        backButton = (ImageButton) this.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unregisters before finishing, so no data change reaches this closing screen.
                dataManager.removeDataChangeListener(ActivityImageBrowser.this);
                ActivityImageBrowser.this.finish();
            }
        });
    }

    private void deleteItem(final CloudItem item) {
        synchronized (this) {
            AppLogger.debug("ActivityImageBrowser", "delete file:" + item.getData());
            // Registering before the delete puts this screen in place for the onDataChanged that
            // updates the pager after removal.
            dataManager.addDataChangeListener(this);
            dataManager.deleteCloudItems(this, Arrays.asList(item), new FileListCallback() {
                @Override
                public void onTaskCompleted(List<Charger.FileEntry> children) {
                    AppLogger.debug("ActivityImageBrowser", "delete finish:" + item.getData());
                    // Completion only leaves edit mode; progress and cancel callbacks do nothing.
                    hideEditMode();
                }

                @Override
                public void onTaskProgress(Charger.FileEntry fileEntry) {

                }

                @Override
                public void onTaskCanceled(List<Charger.FileEntry> children) {

                }

            });
        }
    }

    private void pasteItem(final CloudItem item) {
        // Downloads the current item; only completion is handled, by leaving edit mode.
        dataManager.downloadCloudItems(this, Arrays.asList(item), new FileTaskListener() {
            @Override
            public void onFileProcessed(Charger.FileEntry fileEntry) {

            }

            @Override
            public void onTaskCanceled() {


            }

            @Override
            public void onTaskCompleted() {
                hideEditMode();
            }
        });
    }

    @Override
    public void onDataChanged() {
        AppLogger.debug("ActivityImageBrowser", "on data changed");
        // Example: with currentIndex 3 the pager moves to page 2; with 0 or 1 it moves to page 0.
        // currentIndex itself is not changed here.
        items = pagerAdapter.getItems();
        pagerAdapter.notifyDataSetChanged();
        if (items.size() > 0) {
            viewPager.setCurrentItem(currentIndex - 1 > 0 ? currentIndex - 1 : 0);
        } else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Covers exits other than the back button; removing a listener twice goes through the same
        // CloudHandler call.
        dataManager.removeDataChangeListener(this);
        super.onDestroy();
    }

}
