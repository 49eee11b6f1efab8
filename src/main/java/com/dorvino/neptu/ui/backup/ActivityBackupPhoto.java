/*
 * Shows the photo category's buckets in a list, lets the user select or deselect all of them,
 * opens a grid for one bucket, and on confirm copies the selected totals into the checked totals
 * before returning RESULT_OK. The bucket list is held in a static field and refilled from the
 * photo category either during view setup or when the background scan completes. Selection is kept
 * in three places: the category's per-media byte array, each bucket's selected count and size, and
 * the category's summed totals, which updateSelectedPhotoStatus recomputes from the buckets. When
 * the intent carries extras, the screen works in pick mode, waits for the scan and opens the lite
 * grid instead.
 */
package com.dorvino.neptu.ui.backup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.model.BucketModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.PhotoBucketAdapter;
import com.dorvino.neptu.util.DialogHelper;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.Arrays;
import java.util.List;

public class ActivityBackupPhoto extends ActivityBase {
    ListView bucketList;
    Button confirmButton;
    LinearLayout settingLayout;
    TextView selectedText;

    PhotoBucketAdapter bucketAdapter;
    /**
     * 0 makes an item click open ActivityImageGrid; onCreate sets it to 1 when the launching
     * intent has any extras, which routes clicks to ActivityImageGridLite.
     */
    private int pickMode = 0;
    private final PhotoCategory photoCategory;
    /**
     * Static, and replaced whenever initViews or onScanCompleted reads the category's buckets, so
     * every instance of this screen sees the latest list.
     */
    public static List<BucketModel> mBuckets;

    public ActivityBackupPhoto() {
        // Looked up once per instance from the manager's categories by the PHOTO code; the cast
        // assumes that entry is a PhotoCategory.
        photoCategory = (PhotoCategory) CategoryManager.findCategory(CategoryManager.getInstance().getCategories(), CategoryCode.PHOTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("ActivityBackupPhoto", "onCreate");
        setContentView(R.layout.backup_photo);
        // initViews must run before the scan handling below, because onScanCompleted and the
        // select-all path use bucketList, selectedText and bucketAdapter.
        initViews();

        initTitleViews();
        setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });

        setTitle(getString(R.string.photo));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getIntent().getExtras() != null) {
            pickMode = 1;

            // If the scan has already finished, the list is rebuilt now; otherwise a loading
            // dialog shows and this activity registers as the scan listener, so onScanCompleted
            // runs later and dismisses it.
            if (backgroundScanService.isScanFinished()) {
                onScanCompleted();
            } else {
                DialogHelper.showLoading(activity);
                backgroundScanService.setScanListener(this);
            }

            setTitle(getString(R.string.photo_on_phone));
        } else
            setTitle(getString(R.string.photo));
    }

    @Override
    public void onScanCompleted() {
        DialogHelper.dismissLoading();

        mBuckets = photoCategory.getBuckets();
        // Clears every bucket's selection fields but not the category's mediaSelectedInfo array,
        // then builds a fresh adapter over the new list.
        for (BucketModel bucketModel : mBuckets) {
            bucketModel.setSelected(false);
            bucketModel.setSelectedCount(0);
            bucketModel.setSelectedSize(0);
        }
        bucketAdapter = new PhotoBucketAdapter(activity, mBuckets);
        bucketList.setAdapter(bucketAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the totals on each resume, so bucket selection counts changed while this
        // screen was paused show in the size text and title button.
        updateSelectedPhotoStatus();
        bucketAdapter.notifyDataSetChanged();
    }

    //============= TITLE ===============

    /**
     * Toggles select all / cancel select all from the right title button
     */
    final void toggleSelectAll() {
        // The button text decides the direction: if it reads select_all, everything is selected
        // and the label flips to cancel_select_all; any other text deselects everything.
        boolean select = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
        selectAll(select);
        updateSelectedPhotoStatus();

        buttonTitleRight.setText(select ? R.string.cancel_select_all : R.string.select_all);
        bucketAdapter.selectAll(select);

    }

    private void selectAll(boolean isSelect) {
        // Only the first getCount() entries of mediaSelectedInfo are written, 1 for selected and 0
        // for not; each bucket's selected count and size are set to its full count and size, or to
        // zero.
        Arrays.fill(photoCategory.mediaSelectedInfo, 0, photoCategory.getCount(), isSelect ? (byte) 1 : (byte) 0);
        for (int i = 0; i < mBuckets.size(); i++) {
            mBuckets.get(i).setSelectedCount(isSelect ? mBuckets.get(i).getCount() : 0);
            mBuckets.get(i).setSelectedSize(isSelect ? mBuckets.get(i).getSize() : 0L);
        }
    }

    public void updateSelectedPhotoStatus() {
        int selectedCount = 0;
        long selectedSize = 0;
        int totalCount = 0;

        // Example: two buckets with counts 10 and 5, selected 10 and 0, give selectedCount 10 of
        // totalCount 15, so the category is marked selected and the title button is set with
        // false.
        for (BucketModel bucketModel : mBuckets) {
            selectedCount = selectedCount + bucketModel.getSelectedCount();
            selectedSize = selectedSize + bucketModel.getSelectedSize();
            totalCount = totalCount + bucketModel.getCount();
        }

        photoCategory.setSelectedSize(selectedSize);
        photoCategory.setSelectedCount(selectedCount);
        photoCategory.setSelected(selectedCount > 0);

        String selectedSizeDisplay = StorageUtils.formatGigabytes(selectedSize);
        selectedText.setText("(" + selectedSizeDisplay + ")");
        // Passes true only when every photo is selected; with no buckets both counts are 0, so
        // this is true.
        setButtonTitleRightStatus(selectedCount == totalCount);
        bucketAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    //============= CONFIRM BUTTON ===============
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Confirm copies the selected figures into the checked fields; tapping the
            // layout_setting row triggers the same listener.
            photoCategory.setCheckedSize(photoCategory.getSelectedSize());
            photoCategory.setCheckedCount(photoCategory.getSelectedCount());
            photoCategory.setChecked(photoCategory.isSelected());
            AppLogger.info("ActivityBackupPhoto", "notify activity finished");
            setResult(RESULT_OK);
            activity.finish();
        }
    };

    final void initViews() {
        confirmButton = (Button) findViewById(R.id.button_ok);
        confirmButton.setOnClickListener(confirmClickListener);
        settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
        confirmButton.setText(getString(R.string.confirm));
        settingLayout.setOnClickListener(confirmClickListener);
        selectedText = (TextView) findViewById(R.id.text_selected);

        bucketList = (ListView) findViewById(R.id.list_main);
        bucketList.setDividerHeight(0);
        bucketList.setOnItemClickListener(new BucketClickListener());

        // bucketAdapter is null on first creation, so this builds the list from the category's
        // current buckets before any scan result arrives.
        if (bucketAdapter == null) {
            mBuckets = photoCategory.getBuckets();
            bucketAdapter = new PhotoBucketAdapter(activity, mBuckets);
            bucketList.setAdapter(bucketAdapter);
        }
    }

    class BucketClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hands the clicked bucket's name, media list and position to the grid through its
            // static fields before opening it; type is always set to 0.
            if (pickMode == 0) {
                ActivityImageGrid.type = 0;
                ActivityImageGrid.TITLE = bucketAdapter.getBucket(position).getBucketDisplayName();
                ActivityImageGrid.listThumb = bucketAdapter.getBucket(position).getMediaList();
                ActivityImageGrid.listIndex = position;

                openPage(ActivityImageGrid.class);
            } else {
                ActivityImageGridLite.type = 0;
                ActivityImageGridLite.listIndex = position;
                ActivityImageGridLite.TITLE = bucketAdapter.getBucket(position).getBucketDisplayName();
                ActivityImageGridLite.listThumb = bucketAdapter.getBucket(position).getMediaList();
                openPage(ActivityImageGridLite.class);
            }
        }
    }
}
