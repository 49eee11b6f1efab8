/*
 * An Android screen that lists the vault's photos as a timeline grouped by date and lets the user
 * select, delete, download, share or inspect them, or open the backup screen to add more. Every
 * load goes through reloadPhotos: a LoadPhotosThread has the shared TimeLinePhotoService sort its
 * date list, then on the UI thread builds the adapter if it is null, leaves edit mode and shows or
 * hides the empty view. Selection is kept as flags on the CloudItem objects from
 * service.generatePhotoBrowserList, and the edit actions read it back through
 * CloudHandler.getSelectedItems. The static type field is shared with the loader, which passes it
 * to the adapter. Scrolling reports the visible groups to the service, and once scrolling stops,
 * bitmaps of group images that are off screen are recycled.
 */
package com.dorvino.neptu.ui.vault;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.ImageLoader;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.service.TimeLinePhotoService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileDetailAdapter2;
import com.dorvino.neptu.ui.adapter.TimeLinePhotoListAdapter;
import com.dorvino.neptu.ui.backup.ActivityBackupPhoto;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 照片展示的时间轴
 */
public class ActivityVaultTimeLinePhoto extends ActivityBase implements AbsListView.OnScrollListener, DataChangeListener {
	private final String tag = "ActivityVaultTimeLinePhoto"; // 运行记录

	public static int type; // 当前列表模式：1 普通，2 编辑

	ListView listView;

	/**
	 * Static, so it keeps its value across instances of this screen; onCreate falls back to the
	 * photo string when it is null or empty, then uses it for both title bars.
	 */
	public static String TITLE;

	protected final CloudHandler itemManager = CloudHandler.getInstance();

	/**
	 * Passed to service.sortDateList on every reload; being static, its value outlives this
	 * screen.
	 */
	public static String keyWords;

	public static int listIndex;

	private MediaCategory mediaCategory;

	private TimeLinePhotoService service;

	private RelativeLayout emptyLayout;

	TimeLinePhotoListAdapter adapter;

	private RelativeLayout detailLayout;

	private ListView detailListView;

	private ImageLoader imageLoader = ImageLoader.getLoader();

	/**
	 * Saved when scrolling stops and restored by setSelection after each reload, so a reload keeps
	 * the list at the same place.
	 */
	private int firstVisiblePosition = 0;

	private FileDetailAdapter2 detailAdapter;

	/**
	 * detailValues and detailLabels are parallel lists: the value at index i is shown under the
	 * label at index i, and fillDetails rebuilds both in the same order.
	 */
	private List<String> detailValues = new ArrayList<String>();
	private List<String> detailLabels = new ArrayList<String>();

	private FileLabelHandler tagManager = FileLabelHandler.getInstance();

	/**
	 * -1 unless the screen was opened with onePhone set to true, in which case it holds the TagId
	 * extra; it picks the background, hides the add button for other tags and is passed to the
	 * adapter.
	 */
	private int tagId;

	/**
	 * Paths of local copies made for sharing; they are deleted when the share chooser returns with
	 * request code 2018.
	 */
	private List<String> sharedFiles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.debug(tag, "time line onCreate");

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// A missing onePhone key reads as false, so both a missing bundle and a missing key
			// give tagId -1.
			if (bundle.getBoolean("onePhone")) {
				int tagID = bundle.getInt("TagId");
				tagId = tagID;
			} else
				tagId = -1;

		} else
			tagId = -1;

		// Taken from SyncHandler; selectAll stores the total size of the selected photos on it.
		this.mediaCategory = (MediaCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);

		setContentView(R.layout.vault_photo_timeline);
		if (tagId != -1) {
			View layout = findViewById(R.id.vault_photo_timeline_layout);
			layout.setBackgroundResource(R.mipmap.by_phone_bg);
		}

		initEdit();
		initTitleViews();
		
		// initViews wires the edit bar buttons, finds the list and starts the first load if the
		// service exists.
		initViews();

		if (CommonUtils.isNullOrEmpty(ActivityVaultTimeLinePhoto.TITLE))
			ActivityVaultTimeLinePhoto.TITLE = this.getString(R.string.photo);

		this.setTitle(ActivityVaultTimeLinePhoto.TITLE);

		this.initSelectTitle(ActivityVaultTimeLinePhoto.TITLE);
		this.layout_title2.setVisibility(View.GONE);

		this.setButtonTitleLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityVaultTimeLinePhoto.this.close();
			}
		});

		button_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityVaultTimeLinePhoto.this.exitEditMode();
			}
		});

		button_select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int state;
				// The button label decides the direction. With the label "select all", state
				// becomes 1 and adapter.selectAll(1 ^ 1) passes 0; with the cancel label, state is
				// 0 and 0 ^ 1 passes 1. setEditModeStatus then updates the buttons from the actual
				// number of selected items.
				if (button_select.getText().toString().equals(getString(R.string.select_all))) {
					button_select.setText(getString(R.string.cancel_select_all));
					state = 1;
				} else {
					button_select.setText(getString(R.string.select_all));
					state = 0;
				}
				adapter.selectAll(state ^ 1);
				ActivityVaultTimeLinePhoto.this.setEditModeStatus();
			}
		});

		this.setButtonTitleRightImageClick(R.drawable.button_add, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the backup screen with scan set to true; its OK result with request code
				// 6888 is handled in onActivityResult.
				Intent intent = new Intent(ActivityVaultTimeLinePhoto.this.activity, ActivityBackupPhoto.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("scan", true);
				intent.putExtras(bundle);
				startActivityForResult(intent, 6888);
			}
		});

		// The add button stays only for the general view (tagId -1) or for the current tag; a
		// screen opened for another tag cannot add photos.
		if (tagId != FileLabelHandler.getInstance().getCurrentTagId() && tagId != -1) {
			hideTitleRightImage();
		}
		this.setButtonTitleRightImage2Click(R.mipmap.edit, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityVaultTimeLinePhoto.this.switchEditMode();
			}
		});

		imageLoader.reset();
		// The listener is removed in close and in onDestroy.
		itemManager.addDataChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		itemManager.removeDataChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the detail panel on return to this screen; fillDetails does nothing when no
		// item is selected.
		fillDetails();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the detail panel first, then leaves edit mode, and only otherwise closes the
		// screen. Only the edit-mode case returns true; the other two cases return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (detailLayout.getVisibility() == View.VISIBLE) {
				detailLayout.setVisibility(View.INVISIBLE);
				this.setEditButtonsEnabled(true);
			} else if (type == 2) {
				this.switchEditMode();
				return true;
			} else {
				close();
			}

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * 释放列表适配器，取消数据监听并关闭页面。
	 */
	private void close() {
		adapter = null;
		itemManager.removeDataChangeListener(this);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.info(tag, "onActivityResult,result code = " + resultCode);

		// After the backup screen returns OK, the list mode goes back to 1 and the photo category
		// from CategoryManager is backed up only when it is marked selected. The list is reloaded
		// in onFilesBackedUp when backed-up entries are reported.
		if (resultCode == RESULT_OK && (requestCode == 6888)) {
			
			MediaCategory photoCategory = (MediaCategory) CategoryManager.getInstance().getCategory(CategoryCode.PHOTO);
			type = 1;
			if (photoCategory.isSelected()) {
				AppLogger.debug(tag, "upload files");
				backupCategory(photoCategory);
			}
		}
		// The share chooser uses request code 2018; the copies listed in sharedFiles are deleted
		// whatever the result code was, and the list is emptied so they are not deleted twice.
		if (requestCode == 2018) {
			AppLogger.debug(tag, "return from share");
			for (String path : sharedFiles) {
				File file = new File(path);
				if (file.exists())
					file.delete();
			}
			sharedFiles.clear();
		}
	}

	@Override
	public void onDataChanged() {
		AppLogger.info(tag, "onDataChanged");
		// Clearing the adapter makes the reload build a new one, so no row keeps the old photos.
		adapter = null;
		reloadPhotos();
	}

	@Override
	protected void onFilesBackedUp(final List<FileEntry> succeededEntities) {
		// A null list means there is nothing to report, so no reload is started.
		if (succeededEntities != null) {
			AppLogger.info(this.tag, "on data changed result size: " + succeededEntities.size());
			adapter = null;
			reloadPhotos();
		}
	}

	// 显示加载提示，并在后台线程重新加载列表
	final void reloadPhotos() {
		// The loading dialog is dismissed by LoadPhotosThread once the list has been rebuilt on
		// the UI thread.
		DialogHelper.showLoadingMessage(this, getString(R.string.loading));
		new LoadPhotosThread().start();
	}

	private void updateEmptyView() {
		// Needs a non-null adapter; it is only called from the loader, after the adapter has been
		// built.
		if (adapter.getCount() == 0)
			emptyLayout.setVisibility(View.VISIBLE);
		else
			emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * 初始化编辑栏按钮、照片列表和服务，并加载数据
	 */
	final void initViews() {
		this.initDetailLayout();

		edit_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityVaultTimeLinePhoto.this.deleteSelected();
			}
		});

		edit_paste.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityVaultTimeLinePhoto.this.downloadSelected();
			}
		});

		edit_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sharing is limited to nine photos: with 9 selected they are shared, and with 10
				// a warning toast is shown instead.
				if (itemManager.getSelectedItems(service.generatePhotoBrowserList()).size() <= 9)
					shareItems(itemManager.getSelectedItems(service.generatePhotoBrowserList()));
				else
					UiHelper.showWarningToast(activity, getString(R.string.most_share_photos));
			}
		});

		edit_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The panel is filled before it is shown so it shows the current first selected
				// item; tapping the panel hides it and turns the edit buttons back on, as the back
				// key does.
				fillDetails();
				detailLayout.setVisibility(View.VISIBLE);
				setEditButtonsEnabled(false);
				detailLayout.setClickable(true);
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

		listView = (ListView) findViewById(R.id.list_main);
		listView.setDividerHeight(0);
		listView.setOnScrollListener(this);

		// The service is a shared instance; when it is null, no load is started here.
		service = TimeLinePhotoService.getTimeLinePhotoServiceInstance();

		// The edit bar stays hidden until enterEditMode shows it.
		this.layout_edit.setVisibility(View.GONE);
		emptyLayout = (RelativeLayout) findViewById(R.id.nullList);

		if (service != null)
			this.reloadPhotos();
	}

	/**
	 * Turns all four edit buttons on or off together and swaps their icons between the active
	 * drawables and the grey mipmap ones; it is used while the detail panel covers the list.
	 */
	private void setEditButtonsEnabled(boolean enabled) {
		ImageView img_delete = (ImageView) findViewById(R.id.image_icon1);
		ImageView imgDownload = (ImageView) findViewById(R.id.image_icon3);
		ImageView imgShare = (ImageView) findViewById(R.id.image_icon10);
		ImageView imgDetail = (ImageView) findViewById(R.id.image_icon11);

		this.edit_delete.setClickable(enabled);
		this.edit_paste.setClickable(enabled);
		this.edit_share.setClickable(enabled);
		this.edit_detail.setClickable(enabled);

		if (enabled) {
			img_delete.setImageResource(R.drawable.edit_delete);
			imgDownload.setImageResource(R.drawable.edit_download);
			imgShare.setImageResource(R.drawable.edit_share);
			imgDetail.setImageResource(R.drawable.edit_detail);

		} else {
			img_delete.setImageResource(R.mipmap.icon_edit_delete_d);
			imgDownload.setImageResource(R.mipmap.edit_download_d);
			imgShare.setImageResource(R.mipmap.edit_share_d);
			imgDetail.setImageResource(R.mipmap.edit_detail_d);
		}
	}

	/**
	 * 初始化详情面板
	 */
	private void initDetailLayout() {
		detailLayout = (RelativeLayout) findViewById(R.id.layout_detail);
		detailLayout.setVisibility(View.INVISIBLE);
		// Looked up inside detailLayout because the main list uses the same id, list_main; the
		// lookup at the activity level in initViews is the one that gets the main list.
		detailListView = (ListView) detailLayout.findViewById(R.id.list_main);

	}

	/**
	 * Fills the detail panel with the information of the first selected item.
	 */
	private void fillDetails() {
		// Only the first selected item is shown; setEditModeStatus makes the detail button
		// clickable only when exactly one item is selected.
		if (itemManager.getSelectedItems(service.generatePhotoBrowserList()).size() > 0) {
			PhotoCategory photoSync = (PhotoCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
			CloudItem cloudItem = itemManager.getSelectedItems(service.generatePhotoBrowserList()).get(0);
			detailValues.clear();
			detailValues.add(photoSync.getPhotoResolution(cloudItem.getEntry()));
			// Both times are in seconds. The 1000L factor forces long arithmetic, so 1500000000
			// seconds becomes 1500000000000 milliseconds without int overflow.
			detailValues.add(CommonUtils.formatDateTime(cloudItem.getCreateTime() * 1000L));
			detailValues.add(CommonUtils.formatDateTime(cloudItem.getTimeIntervalSince1970() * 1000L));
			// A phone tag id of 0 is shown as unknown instead of being looked up.
			if (cloudItem.getEntry().getPhoneTagId() != 0)
				detailValues.add(tagManager.getPhoneTagName(cloudItem.getEntry().getPhoneTagId()));
			else
				detailValues.add(getString(R.string.unknown));

			// Only entries with version above 2 carry an album and a location in their label.
			if (cloudItem.getEntry().getVersion() > 2) {
				detailValues.add(photoSync.getAlbumFromLabel(cloudItem.getEntry().getLabel()));
				float lat = photoSync.getLocationLatFromLabel(cloudItem.getEntry().getLabel());
				float lng = photoSync.getLocationLngFromLabel(cloudItem.getEntry().getLabel());
				// The location is shown as "lat,lng", for example "31.2,121.5".
				String latLng = String.valueOf(lat) + "," + String.valueOf(lng);

				detailValues.add(latLng);
			} else {
				detailValues.add(getString(R.string.unknown));
				detailValues.add(getString(R.string.unknown));
			}
			detailValues.add(tagManager.getFileLabelText(cloudItem.getEntry()));
			detailValues.add(cloudItem.getName());
			detailValues.add(getString(R.string.add_tag));

			// Nine labels in the same order as the nine values added above.
			detailLabels.clear();
			detailLabels.add(getString(R.string.detail_resolution));
			detailLabels.add(getString(R.string.create_time));
			detailLabels.add(getString(R.string.backup_time));
			detailLabels.add(getString(R.string.backup_from));
			detailLabels.add(getString(R.string.photo_album));
			detailLabels.add(getString(R.string.localization));
			detailLabels.add(getString(R.string.tag));
			detailLabels.add(getString(R.string.file_name));
			detailLabels.add(getString(R.string.add_tag));

			TextView nameText = (TextView) findViewById(R.id.detail_name);
			TextView sizeText = (TextView) findViewById(R.id.detail_size);
			nameText.setText(getString(R.string.photo));
			sizeText.setText(CommonUtils.formatFileSize(cloudItem.getSize()));

			// A new adapter is built on each fill, and fitListHeight sizes the list to its rows.
			detailAdapter = new FileDetailAdapter2(cloudItem.getEntry(), this.activity, detailValues, detailLabels);
			detailListView.setAdapter(detailAdapter);
			detailAdapter.fitListHeight(detailListView);
		}
	}

	/**
	 * Share the selected items.
	 * 
	 * @param items
	 *            List of selected items.
	 */
	private void shareItems(final List<CloudItem> items) {
		// The selected items are downloaded first, and the share intent is built only in
		// onTaskCompleted; the cancel and per-file callbacks do nothing, so a canceled download
		// shares nothing.
		itemManager.downloadCloudItemsForShare(this, items, new FileTaskListener() {

			@Override
			public void onTaskCanceled() {

			}

			@Override
			public void onFileProcessed(FileEntry successEntity) {

			}

			@Override
			public void onTaskCompleted() {
				// The items list was captured before this call, so clearing the selection here
				// does not change what is shared.
				exitEditMode();
				sharedFiles.clear();
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (CloudItem item : items) {
					uris.add(Uri.fromFile(new File(item.getData())));
					sharedFiles.add(item.getData());
				}

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				intent.setType("image/*");// 多个类型相同的
				// The chooser result returns with request code 2018, where the files listed in
				// sharedFiles are deleted.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 2018);

			}
		});
	}

	/**
	 * Download the selected items, then leave edit mode.
	 */
	private void downloadSelected() {
		// Whether the download completes or is canceled, the screen leaves edit mode, which also
		// clears the selection.
		itemManager.downloadCloudItems(ActivityVaultTimeLinePhoto.this, service.generatePhotoBrowserList(), new FileTaskListener() {

			@Override
			public void onTaskCanceled() {
				exitEditMode();
			}

			@Override
			public void onTaskCompleted() {
				exitEditMode();
			}

			@Override
			public void onFileProcessed(FileEntry successEntity) {

			}

		});
	}

	/**
	 * Delete the selected items and reload the list afterwards.
	 */
	private void deleteSelected() {
		AppLogger.debug(tag, "delete Cloud item");
		// The list is reloaded whether the deletion completes or is canceled, and each reload also
		// leaves edit mode.
		itemManager.deleteCloudItems(ActivityVaultTimeLinePhoto.this, service.generatePhotoBrowserList(), new FileListCallback() {

			@Override
			public void onTaskCompleted(List<FileEntry> successEntities) {
				AppLogger.info(tag, "onTaskCompleted");
				ActivityVaultTimeLinePhoto.this.reloadPhotos();
			}

			@Override
			public void onTaskCanceled(List<FileEntry> failEntities) {
				AppLogger.info(tag, "onTaskCanceled");
				ActivityVaultTimeLinePhoto.this.reloadPhotos();

			}

			@Override
			public void onTaskProgress(FileEntry entry) {
			}
		});

	}

	/**
	 * Sets the flag on every item of the browser list and stores the total size of the selection.
	 * For example, two photos of 2 MB and 3 MB give 5 MB; deselecting stores 0.
	 */
	private void selectAll(boolean selected) {
		long totalSize = 0;
		for (CloudItem cloudItem : service.generatePhotoBrowserList()) {
			cloudItem.setSelected(selected);
			if (selected)
				totalSize += cloudItem.getSize();
		}
		mediaCategory.setSelectedSize(totalSize);
	}

	/**
	 * The mode is switched according to whether the edit bar is visible, not according to the type
	 * field.
	 */
	public void switchEditMode() {
		if (this.layout_edit.getVisibility() == View.VISIBLE) {
			exitEditMode();
		} else {
			enterEditMode();
		}
	}

	/**
	 * 取消编辑状态，所有项目置为不选中，隐藏编辑底栏
	 */
	final void exitEditMode() {
		// Calls the adapter directly, so it needs a loaded adapter; the loader calls it only after
		// building one.
		selectAll(false);
		this.layout_edit.setVisibility(View.GONE);
		adapter.setEditMode(1);
		type = 1;
		layout_title1.setVisibility(View.VISIBLE);
		layout_title2.setVisibility(View.GONE);
		adapter.selectAll(2);
		button_select.setText(getString(R.string.select_all));
	}

	/**
	 * 进入编辑状态，显示编辑底栏，列表项目显示选择按钮
	 */
	final void enterEditMode() {
		this.layout_edit.setVisibility(View.VISIBLE);
		// When the list has not loaded yet, the edit bar is still shown but type and the adapter
		// mode stay unchanged.
		if (adapter != null) {
			AppLogger.debug(tag, "change type");
			type = 2;
			adapter.setEditMode(2);
		}
		// Nothing is selected on entry, so share and detail are shown but not clickable, with grey
		// icons, until setEditModeStatus runs after a selection.
		this.setEditStatus(false);

		edit_share.setVisibility(View.VISIBLE);
		edit_share.setClickable(false);

		edit_detail.setVisibility(View.VISIBLE);
		edit_detail.setClickable(false);

		ImageView imgShare = (ImageView) findViewById(R.id.image_icon10);
		ImageView imgDetail = (ImageView) findViewById(R.id.image_icon11);
		TextView textShare = (TextView) findViewById(R.id.detail_text);
		imgShare.setImageResource(R.mipmap.edit_share_d);
		imgDetail.setImageResource(R.mipmap.edit_detail_d);
		textShare.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
		layout_title1.setVisibility(View.GONE);
		layout_title2.setVisibility(View.VISIBLE);
		if (adapter != null)
			adapter.selectAll(3);
	}

	@Override
	public void onBackupCompleted(String msg, List<FileEntry> uploadedEntries) {
		super.onBackupCompleted(msg, uploadedEntries);
	}

	public void setEditModeStatus() {
		// Share is enabled for one or more selected items, and detail only for exactly one. For
		// example, with two selected, share is active and detail stays grey.
		setEditStatus(itemManager.getSelectedItems(service.generatePhotoBrowserList()).size() != 0);
		ImageView imgShare = (ImageView) findViewById(R.id.image_icon10);
		TextView textShare = (TextView) findViewById(R.id.share_text);
		ImageView imgDetail = (ImageView) findViewById(R.id.image_icon11);
		TextView textDetail = (TextView) findViewById(R.id.detail_text);
		edit_share.setVisibility(View.VISIBLE);

		if (itemManager.getSelectedItems(service.generatePhotoBrowserList()).size() != 0) {
			if (itemManager.getSelectedItems(service.generatePhotoBrowserList()).size() == 1) {
				edit_detail.setClickable(true);
				imgDetail.setImageResource(R.drawable.edit_detail);
				textDetail.setTextColor(getResources().getColor(R.color.edit_text_active_color));
			} else {
				edit_detail.setClickable(false);
				imgDetail.setImageResource(R.mipmap.edit_detail_d);
				textDetail.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
			}
			edit_share.setClickable(true);
			imgShare.setImageResource(R.drawable.edit_share);
			textShare.setTextColor(getResources().getColor(R.color.edit_text_active_color));

		} else {
			edit_share.setClickable(false);
			imgShare.setImageResource(R.mipmap.edit_share_d);
			textShare.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

			edit_detail.setClickable(false);
			imgDetail.setImageResource(R.mipmap.edit_detail_d);
			textDetail.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
		}

	}

	/**
	 * 滚动停止时回收不可见分组的大图，并刷新列表
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once scrolling stops, every group with a large image outside firstVis to lastVis has its
		// bitmap freed; with rows 3 to 7 on screen, a group at 1 is recycled.
		if (scrollState == SCROLL_STATE_IDLE) {
			int firstVis = listView.getFirstVisiblePosition();
			int lastVis = listView.getLastVisiblePosition();
			int visible = firstVis;

			this.firstVisiblePosition = visible;

			AppLogger.debug(tag, "list view at scroll idle, firstvis:" + visible + ",lastvis:" + lastVis);

			if (adapter != null) {
				Set<Integer> imgs = adapter.getGroupPositions();
				AppLogger.debug(tag, "large image pos list:" + imgs);
				for (int index : imgs) {
					if (index < firstVis || index > lastVis)
						recycleImageView(index);
				}
				adapter.setRecycleEnabled(true);
				// The refresh is posted so it runs after this scroll callback has returned.
				refreshListLater();
			}

		} else {
			if (adapter != null)
				adapter.setRecycleEnabled(true);

		}
	}

	private void refreshListLater() {
		final Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 滚动时把当前可见的分组范围告知服务
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int firstVis = firstVisibleItem;
		// lastVis is one past the last visible row: first 4 with 3 visible gives 7, while rows 4
		// to 6 are on screen.
		int lastVis = firstVis + visibleItemCount;

		AppLogger.debug(tag, "onscroll, first visible:" + firstVis + ",visible count:" + visibleItemCount + ",last visible:" + lastVis);

		// A count of zero, as before the list is laid out, leaves the service's range unchanged.
		if (visibleItemCount != 0) {
			service = TimeLinePhotoService.getTimeLinePhotoServiceInstance();
			service.setFirstVisibleGroup(firstVis);
			service.setLastVisibleGroup(lastVis);

		}
	}

	private void recycleImageView(int index) {
		ImageView imageView = adapter.getGroupImageView(index);

		Rect currentBound = new Rect();

		AppLogger.debug(tag, "recycle view at:" + index);

		if (imageView != null) {
			// getGlobalVisibleRect returns false only when no part of the view is on screen, so a
			// view that is still partly shown keeps its bitmap.
			boolean visible = imageView.getGlobalVisibleRect(currentBound);

			if (!visible) {
				AppLogger.debug(tag, "view is invisible");
				recycleBitmap(index);
				// The view is cleared so it does not keep drawing the recycled bitmap.
				imageView.setImageBitmap(null);
			}

		}
	}

	private void recycleBitmap(int index) {
		Bitmap bitmap = adapter.getGroupBitmap(index);

		AppLogger.debug(tag, "recycle bitmap at:" + index);

		// Skips a missing bitmap or one that was already recycled, so no bitmap is recycled twice.
		if (bitmap != null && !bitmap.isRecycled()) {
			AppLogger.debug(tag, "recycle bitmap");
			bitmap.recycle();
		}
	}

	/**
	 * 加载拍摄日期列表
	 */
	private class LoadPhotosThread extends Thread {
		@Override
		public void run() {

			// The sorting runs off the UI thread; the adapter and the views are only touched in
			// the runnable below.
			service.sortDateList(keyWords);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// This runs on the UI thread after sortDateList. A null adapter, set by
					// close, onDataChanged or onFilesBackedUp, is rebuilt here.
					if (adapter == null) {
						adapter = new TimeLinePhotoListAdapter(ActivityVaultTimeLinePhoto.this, tagId);
						listView.setAdapter(adapter);
					}
					adapter.setEditMode(type);

					// exitEditMode needs a non-null adapter, so it must follow the block
					// above. Every reload leaves edit mode and clears all selections.
					ActivityVaultTimeLinePhoto.this.exitEditMode();
					DialogHelper.dismissLoading();
					ActivityVaultTimeLinePhoto.this.updateEmptyView();
					// Restores the position saved by the last idle scroll.
					listView.setSelection(firstVisiblePosition);

				}
			});

		}
	}
}
