/*
 * Shows a grid of media in one bucket, either a photo album picked by listIndex or the video
 * bucket when listIndex is -1, and lets the user select items for backup. The caller prepares the
 * static fields listThumb, TITLE and listIndex before starting it. Each tap or select-all is
 * turned into a count and byte-size change on the bucket through onCheckedStatusChanged, which
 * also refreshes the size label. For videos the list may have to wait for the background scan, and
 * confirming copies the bucket totals onto the video category before returning RESULT_OK.
 */
package com.dorvino.neptu.ui.backup;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup2.BackupTask;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.model.BucketModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.GridAdapter;
import com.dorvino.neptu.ui.adapter.ImageBackupSelectAdapter;

import common.util.CommonUtils;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.List;

/**
 * 图片列表界面
 * 
 */
public class ActivityImageGridLite extends ActivityBase {

	/**
	 * Items the grid shows; for videos onScanCompleted replaces it with the video category's list.
	 */
	public static List<? extends MediaModel> listThumb = null;
	GridView gridView;
	public static String TITLE = null;

	LinearLayout settingLayout;
	Button okButton;
	TextView selectedText;
	protected final CloudHandler dataSource = CloudHandler.getInstance();
	GridAdapter adapter = null;
	
	/**
	 * -1 selects the video bucket; any other value is an index into ActivityBackupPhoto.mBuckets.
	 */
	public static int listIndex;

	public static int type;

	private BucketModel bucket;
	private MediaCategory mediaCategory;

	private ChargerBackupService backupService;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.debug("ActivityImageGridLite","onCreate");;
		setContentView(R.layout.image_grid);
		
		bucket = listIndex == -1
				? ((VideoCategory) CategoryManager.getInstance().getCategory(CategoryCode.VIDEO)).getBucket()
				: ActivityBackupPhoto.mBuckets.get(listIndex);
				
		mediaCategory =  listIndex == -1 ? (MediaCategory)CategoryManager.getInstance().getCategory(CategoryCode.VIDEO)
				 : (MediaCategory)CategoryManager.getInstance().getCategory(CategoryCode.PHOTO);
				 
		
		// When the bucket has none or all of its items selected, setSelectAllForBucket is called
		// with the bucket's own flag so item state matches that all-or-nothing count; partial
		// selections are left as they are.
		if (bucket.getSelectedCount() == 0 || bucket.getSelectedCount() == bucket.getCount()) {
			mediaCategory.setSelectAllForBucket(bucket, bucket.isSelected());
		}
		
		initViews();

		initTitleViews();
		this.setButtonTitleRightClick(R.string.select_all,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						toggleSelectAll();
					}
				});

		if (CommonUtils.isNullOrEmpty(TITLE)) {
			TITLE = getString(R.string.photo);
		}
		this.setTitle(TITLE);

		this.setButtonTitleLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
		});

		// The video screen opened with extras may have to wait for the background scan: it builds
		// the grid at once if the scan is done, otherwise it shows a loading dialog and registers
		// as the scan listener.
		if (this.getIntent().getExtras() != null && listIndex == -1) {
			if (backgroundScanService.isScanFinished()) {
				AppLogger.debug("ActivityImageGridLite", "scan finish");
				onScanCompleted();
			} else {
				DialogHelper.showLoading(activity);
				backgroundScanService.setScanListener(this);
			}
		} else {
			onScanCompleted();
		}
		
		backupService = myApplication.getChargerBackupService();
		// The backup service is set to BackupTask.NONE while this screen is open.
		backupService.setBackupMode(BackupTask.NONE);

	}
	@Override
	public void onScanCompleted() {
		DialogHelper.dismissLoading();
		// The adapter is created once and keeps the list it was given, so the video list must be
		// assigned before the first call.
		if (listIndex == -1)
			listThumb = ((VideoCategory) CategoryManager.getInstance().getCategory(CategoryCode.VIDEO)).getVideos();
	
		if (adapter == null) {
			AppLogger.debug("ActivityImageGridLite", "new adapter, instance:"
					+ ActivityImageGridLite.this.activity);
			adapter = new ImageBackupSelectAdapter(0,activity,listThumb);
		}
		gridView.setAdapter(adapter);
	}
	final void toggleSelectAll() {
		// The title button's label is the state: select-all selects every item and passes the full
		// count, the other label passes 0, and a null item marks the call as a bulk change.
		boolean isSelectAll = this.buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
		this.buttonTitleRight.setText(isSelectAll?R.string.cancel_select_all:R.string.select_all);
		this.adapter.setAllSelected(isSelectAll);
		
		onCheckedStatusChanged(isSelectAll?this.listThumb.size():0,null);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	final void initViews() {
		gridView = (GridView) findViewById(R.id.grid_main);
		gridView.setOnItemClickListener(new GridItemClickListener());

		settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
		okButton = (Button) findViewById(R.id.button_ok);
		okButton.setOnClickListener(confirmClickListener);
		okButton.setText(getString(R.string.confirm));
		settingLayout.setOnClickListener(confirmClickListener);

		updateSelectedText();
	}

	class GridItemClickListener implements AdapterView.OnItemClickListener {

		GridItemClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			MediaModel image = (MediaModel) adapter.getItem(position);
			mediaCategory.toggleSelectForSingleMedia(image);
			// The selection byte is read back after toggling; 1 means selected, so the bucket
			// count moves by +1 or -1.
			byte mediaSelect = mediaCategory.getSelectByteForSingleMedia(image);
			boolean selectStatus = mediaSelect == 1;
			
			onCheckedStatusChanged((selectStatus?1:-1),image);
			
			setItemChecked(position,selectStatus);
			AppLogger.info("ActivityImageGridLite", "click position:" + position
					+ ",state:" + selectStatus);
		}
	}

	public void onCheckedStatusChanged(int cnt,MediaModel item) {
		int selectCount = bucket.getSelectedCount();
		AppLogger.debug("ActivityImageGridLite", "before cnt:"
				+ selectCount + ",cnt:" + cnt);
		
		// Bulk path: the size is either the bucket's whole size or 0, and the bucket is flagged
		// all-selected only when cnt equals its item count.
		if(item ==  null){   //全选
				boolean selected = cnt == bucket.getCount();
				bucket.setSelectedCount(cnt);
				bucket.setSelectedSize(cnt == 0 ? 0 : bucket.getSize());
				mediaCategory.setSelectAllForBucket(bucket, selected);
				adapter.notifyDataSetChanged();
		} else {  //单独选择
			int currCount = selectCount + cnt;
			
			//update select count
			long currSelectSize = bucket.getSelectedSize();
			long itemSize = item.getSize();
			
			bucket.setSelectedCount(currCount);
			// cnt is +1 or -1, so the item's size is added or subtracted; for example 2 items
			// totalling 3 MB plus a 1 MB item gives 3 items and 4 MB.
			bucket.setSelectedSize(currSelectSize + cnt * itemSize);
		
			onSelectionChanged();
			
			AppLogger.info("ActivityImageGridLite", "current cnt:" + currCount);
		}
		

		// The bucket counts as selected whenever at least one item is selected, in either path.
		bucket.setSelected(bucket.getSelectedCount() > 0);
		AppLogger.info("ActivityImageGridLite", "select cnt:"
				+ bucket.getSelectedCount());
		
		updateSelectedText();
	}
	
	private void updateSelectedText(){
		this.selectedText = (TextView) this
				.findViewById(R.id.text_selected);
		// The label shows only the selected byte total, formatted in gigabytes inside parentheses.
		String sizeStr = StorageUtils.formatGigabytes(bucket.getSelectedSize());
		selectedText.setText("(" + sizeStr + ")");
	}
	
	private void onSelectionChanged() {
	}

	private void setItemChecked(int position,boolean selected){
		int firstPosition = gridView.getFirstVisiblePosition();
		// Grid children exist only for visible cells, so the adapter position is shifted by the
		// first visible one; with first visible 12, position 15 is child 3.
		View v = gridView.getChildAt( position - firstPosition);
		CheckBox cb = (CheckBox)v.findViewById(R.id.check_select);
		cb.setChecked(selected);
	}

	View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the video path copies the bucket's flag, size and count onto the category;
			// photo buckets keep their totals on the bucket itself.
			if(listIndex == -1){
				mediaCategory.setSelected(bucket.isSelected());
				mediaCategory.setSelectedSize(bucket.getSelectedSize());
				mediaCategory.setSelectedCount(bucket.getSelectedCount());
			}
			setResult(Activity.RESULT_OK);
			activity.finish();
		}
	};
}
