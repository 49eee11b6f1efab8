/*
 * Shows one grid screen of media thumbnails that works in three modes chosen by the static type
 * field before launch: picking local photos or videos for backup (0), browsing backed-up cloud
 * items (1), and selecting cloud items for editing or restore (2). The caller passes its inputs
 * through static fields (TITLE, listIndex, listThumb, type) and intent extras, and onCreate uses
 * them to pick a category, a bucket or cloud item list, a layout and an adapter. Taps and
 * select-all update selection counts and sizes in the bucket or category, and the footer shows the
 * running size. In vault mode the activity listens to CloudHandler for data changes, rebuilds its
 * list when they arrive, and sends delete, download, share and detail actions to CloudHandler.
 */
package com.dorvino.neptu.ui.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.CloudHandler;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.FileListCallback;
import com.dorvino.neptu.backup2.FileTaskListener;
import com.dorvino.neptu.model.BucketModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.VideoCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.FileDetailAdapter2;
import com.dorvino.neptu.ui.adapter.GridAdapter;
import com.dorvino.neptu.ui.adapter.ImageBackupSelectAdapter;
import com.dorvino.neptu.ui.adapter.ImageVaultSelectAdapter;
import com.dorvino.neptu.ui.vault.ActivityVaultTimeLinePhotoBrowser;
import com.dorvino.neptu.ui.video.VideoActivity;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Scroll callbacks only drive thumbnail loading in backup mode, and DataChangeListener lets
 * CloudHandler trigger onDataChanged after the cloud list changes.
 */
public class ActivityImageGrid extends ActivityBase implements
		AbsListView.OnScrollListener, DataChangeListener {
	/** key word for search photo */
	private String keyword = null;
	/**
	 * True when the intent says the list is limited to one phone, which also makes onCreate read
	 * the keyword and phone tag id from the "keywords" and "TagId" extras.
	 */
	private boolean isOnePhone = false;
	/**
	 * Static inputs set by the launching screen; because they are static, their values persist
	 * after this activity finishes until some caller sets them again.
	 */
	public static String TITLE;
	/**
	 * -1 selects the video category; any other value selects photos and, in backup mode, is the
	 * index into ActivityBackupPhoto.mBuckets.
	 */
	public static int listIndex;
	/**
	 * Local media shown in backup mode; its size is the count passed as the select-all total.
	 */
	public static List<? extends MediaModel> listThumb;
	/**
	 * Screen mode: 0 backup selection, 1 cloud browse, 2 cloud selection; edit mode switches it
	 * between 1 and 2 at run time.
	 */
	public static int type = 0;
	private MediaCategory category;
	GridView gridView;
	/**
	 * Only assigned in backup mode, where it holds the selected count and size that the footer
	 * shows.
	 */
	private BucketModel bucket;
	LinearLayout settingLayout;
	Button confirmButton;
	TextView selectedSizeText;
	RelativeLayout emptyLayout;

	/**
	 * Read from the "isRestore" extra; together with type 2 it switches the layout to the
	 * vault-styled background and text colours.
	 */
	private boolean restoreMode = false;
	
	/**
	 * Request codes for the add screens, matched in onActivityResult to choose which
	 * CategoryManager category to back up.
	 */
	public static final int REQUEST_CODE_PHOTO_ADD = 6384;
	public static final int REQUEST_CODE_VIDEO_ADD = 6385;

	protected final CloudHandler editManager = CloudHandler.getInstance();
	/**
	 * Cloud items shown in vault modes: the whole category list, or only the keyword matches when
	 * a keyword was given.
	 */
	protected LinkedList<CloudItem> cloudItems;

	GridAdapter adapter = null;
	/**
	 * Phone tag to filter by, or -1 when the list is not limited to one phone.
	 */
	private int phoneTagId;

	private RelativeLayout detailLayout;
	private ListView detailList;
	private FileDetailAdapter2 detailAdapter;

	/**
	 * Parallel lists for the detail panel: index n of detailValues is shown under index n of
	 * detailLabels, so both must be filled in the same order.
	 */
	private List<String> detailValues = new ArrayList<String>();
	private List<String> detailLabels = new ArrayList<String>();
	private FileLabelHandler tagManager3 = FileLabelHandler.getInstance();
	/**
	 * Path of the file downloaded for sharing, kept so onActivityResult can delete it after the
	 * chooser returns.
	 */
	private String sharedFilePath = null;

	/**
	 * Extras are read first because keyword and phoneTagId decide which cloud items load. The data
	 * source is picked before setContentView, and views are wired after it. In backup mode, data
	 * comes from CategoryManager and a local bucket. In the other modes, it comes from
	 * SyncHandler's cloud category, whose list-changed flag is reset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppLogger.debug("ActivityImageGrid", "onCreate");
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			restoreMode = b.getBoolean("isRestore", false);
			isOnePhone = b.getBoolean("onePhone", false);
			if (isOnePhone) {
				keyword = b.getString("keywords");
				phoneTagId = b.getInt("TagId");
				AppLogger.info("ActivityImageGrid", "from one phone,keywords is " + keyword + " TagId is "
						+ phoneTagId);
			} else {
				// Without the one-phone flag the keyword comes from the singular "keyword" extra,
				// and -1 marks that no phone filter applies.
				keyword = this.getIntent().getStringExtra("keyword");
				phoneTagId = -1;
				AppLogger.info("ActivityImageGrid", "from all,keywords is " + keyword);
			}
		} else {
			keyword = this.getIntent().getStringExtra("keyword");
			phoneTagId = -1;
			restoreMode = false;
		}

		// For backup mode with listIndex -1 the bucket is the video category's own bucket, while
		// photos use the bucket the caller chose by index.
		if (type == 0) {
			category = listIndex == -1 ? (MediaCategory) CategoryManager.getInstance().getCategory(CategoryCode.VIDEO) : (MediaCategory) CategoryManager.getInstance().getCategory(CategoryCode.PHOTO);
			bucket = listIndex == -1 ? ((VideoCategory)CategoryManager.getInstance().getCategory(CategoryCode.VIDEO)).getBucket() : ActivityBackupPhoto.mBuckets.get(listIndex);
		} else {
			category = (MediaCategory) SyncHandler.getInstance().getCategory(listIndex == -1? CategoryCode.VIDEO : CategoryCode.PHOTO);
			category.resetListChangedStatus();
			cloudItems = keyword == null ? category.getCloudItems() : category.getKeywordChildItems(keyword);
		}

		// Only browse mode (1) uses the vault layout; modes 0 and 2 share image_grid, which has
		// the confirm button and size text.
		setContentView(type == 1 ? R.layout.image_grid_vault : R.layout.image_grid);
		
		if (restoreMode && type==2 ) {
			findViewById(R.id.image_grid_layout).setBackgroundResource(R.mipmap.vault_bg);
			((Button)findViewById(R.id.button_ok)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
			((TextView)findViewById(R.id.text_selected)).setTextColor(getResources().getColor(R.color.vault_home_text_color));
		}


		initViews();

		initTitleViews();

		// Backup and selection modes get a select-all title button; browse mode instead registers
		// for data changes and gets add and edit buttons.
		if (type == 0 || type == 2) {
			this.setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleSelectAll();
				}
			});
		} else if (type == 1) {

			editManager.addDataChangeListener(this);
			this.setButtonTitleRightImageClick(R.drawable.button_add, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For video, the lite grid's static fields are set to video inputs before it
					// starts, because that screen reads them at creation. For photos,
					// ActivityBackupPhoto is opened instead, and the "scan" extra is passed to
					// either screen.
					int requestCode = 0;
					if (listIndex == -1) {
						ActivityImageGridLite.type = 0;
						ActivityImageGridLite.listIndex = -1;
						ActivityImageGridLite.TITLE = ActivityImageGrid.this.getString(R.string.mobile_phone)
								+ ActivityImageGrid.this.getString(R.string.video);
						requestCode = REQUEST_CODE_VIDEO_ADD;
					} else {
						requestCode = REQUEST_CODE_PHOTO_ADD;
					}

					Intent intent = new Intent(activity, listIndex == -1 ? ActivityImageGridLite.class : ActivityBackupPhoto.class);
					Bundle b = new Bundle();
					b.putBoolean("scan", true);
					intent.putExtras(b);
					startActivityForResult(intent, requestCode);
				}
			});
			
			// keyword search or another phone's files
			if (keyword != null || phoneTagId != FileLabelHandler.getInstance().getCurrentTagId() && phoneTagId != -1) {
				// Because && binds tighter than ||, the add button is hidden when a keyword is
				// set, or when a real phone tag (not -1) differs from the current phone's tag.
				hideTitleRightImage();
			}

			if (phoneTagId != -1) {
				findViewById(R.id.image_grid_vault_layout).setBackgroundResource(R.mipmap.by_phone_bg);
			}

			this.setButtonTitleRightImage2Click(R.mipmap.edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
		}

		// A null or empty TITLE falls back to the generic photo string, and the fallback is
		// written back into the static field.
		if (CommonUtils.isNullOrEmpty(TITLE)) {
			TITLE = this.getString(R.string.photo);
		}

		this.setTitle(TITLE);

		this.setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The back title button unregisters the listener and clears the category's
				// selection before closing, so leaving this way drops the choices made here.
				editManager.removeDataChangeListener(ActivityImageGrid.this);
				CategoryHandler.setCategorySelected(category, false);
				finishPage();
			}
		});

		// Every cloud mode marks the page as sensitive; backup mode does not.
		if (type != 0) {
			setSensitivePage();
		}
	}

	/**
	 * Refreshes the footer size in backup mode and the detail panel otherwise, so returning from
	 * another screen shows current values.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		if (type == 0) {// backup
			updateSelectedSize(type);
		} else {
			updateDetailPanel();
		}
	}

	/**
	 * The listener is removed and the video server is stopped before super.onDestroy, and pending
	 * CloudHandler work is cancelled last.
	 */
	@Override
	protected void onDestroy() {
		editManager.removeDataChangeListener(this);
		closeServer();
		super.onDestroy();
		if (editManager != null) {
			editManager.cancelWork();
		}
	}

	/**
	 * Created lazily by openVideo and reused for later videos; closeServer stops it and sets it
	 * back to null.
	 */
	httpInterface httpServer; // starts a http interface to play video

	public void closeServer() {

		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;

		}
	}

	/**
	 * The current button label decides the direction: if it reads "select all" the call selects
	 * everything and relabels to cancel, otherwise it clears all selections.
	 */
	final void toggleSelectAll() {

		boolean mode = buttonTitleRight.getText().toString()
				.equals(getString(R.string.select_all));

		buttonTitleRight.setText(mode ? R.string.cancel_select_all
				: R.string.select_all);

		// A null item or thumb tells each status method to apply a select-all or clear-all count
		// rather than a single-item change.
		if (type == 0) {
			onBackupCheckedStatusChanged(mode ? listThumb.size() : 0, null);
			adapter.setAllSelected(mode);
		} else {
			onCloudItemCheckedStatusChanged(mode ? cloudItems.size() : 0, null);
		}

	}

	/**
	 * Clears every cloud item's selection and resets the category size to 0 before hiding the edit
	 * bar, then puts the adapter and static type back into browse mode (1).
	 */
	final void exitEditMode() {

		setAllSelected(false);

		layout_edit.setVisibility(View.GONE);

		adapter.setMode(1);
		// type is static, so this also changes the mode that later clicks and lifecycle methods
		// see.
		type = 1;

		layout_title1.setVisibility(View.VISIBLE);
		layout_title2.setVisibility(View.GONE);

		adapter.setAllSelected(false);

		button_select.setText(getString(R.string.select_all));
	}

	/**
	 * The switch to mode 2 happens only when an adapter exists. The edit actions then start
	 * disabled, because no item is selected yet.
	 */
	final void enterEditMode() {

		layout_edit.setVisibility(View.VISIBLE);
		if (adapter != null) {
			AppLogger.debug("ActivityImageGrid", "change type");
			type = 2;
			adapter.setMode(2);
		}
		setEditStatus(false);
		updateEditButtons();

		layout_title1.setVisibility(View.GONE);
		layout_title2.setVisibility(View.VISIBLE);
	}

	/**
	 * Click behaviour depends on type at the time of the click, not at creation, because edit mode
	 * changes type while the screen is open.
	 */
	class GridItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// In backup mode the category holds the selection: after toggling, a select byte of 1
			// means selected, which becomes a +1 or -1 change to the bucket totals.
			if (type == 0) {
				MediaModel thumb = (MediaModel) adapter.getItem(position);
				category.toggleSelectForSingleMedia(thumb);
				boolean mode = category.getSelectByteForSingleMedia(thumb)==1;
				onBackupCheckedStatusChanged(mode ? 1 : -1, thumb);
				// The checkbox is updated directly on the visible row instead of rebuilding the
				// grid through the adapter.
				setItemChecked(position, mode);
				AppLogger.info("ActivityImageGrid", "click position:" + position
						+ ",state:" + mode);
			} else {
				// In browse mode listIndex -1 streams the item as a video, while any other value
				// opens the photo browser at the tapped position.
				if (type == 1) {
					AppLogger.info("ActivityImageGrid", "get childItems size = " + String.valueOf(cloudItems.size()));
					CloudItem item = cloudItems.get(position);
					if (listIndex == -1) {
						openVideo(item);
					} else {
						openPhotoBrowser(position);
					}
				} else if (type == 2) {
					// Toggles the item, then refreshes the checkbox, the category totals and the
					// edit bar. Delete and restore become clickable only while at least one item
					// is selected.
					CloudItem item = cloudItems.get(position);
					item.setSelected(!item.isSelected());
					setItemChecked(position, item.isSelected());
					onCloudItemCheckedStatusChanged(item.isSelected() ? 1 : -1, item);
					setEditStatus(editManager.getSelectedItems(cloudItems).size() == 0 ? false : true);
					updateEditButtons();
				}
			}
		}

	}

	/**
	 * Back first closes an open detail panel, then leaves edit mode; each returns true so the
	 * activity stays open. Only when no edit bar exists is the category deselected and the page
	 * finished before super.onKeyDown runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (type == 2 && detailLayout != null
					&& detailLayout.getVisibility() == View.VISIBLE) {
				detailLayout.setVisibility(View.INVISIBLE);
				setEditBarEnabled(true);
				return true;
			}
			// layout_edit is only set up in browse mode via initEdit, so a null value means a
			// backup or selection screen.
			if (layout_edit != null) {
				if (layout_edit.getVisibility() == View.VISIBLE) {
					exitEditMode();
					return true;
				}
			} else {
				CategoryHandler.setCategorySelected(category, false);
				finishPage();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the empty placeholder when the cloud list has no items; only called in cloud modes
	 * because it reads cloudItems.
	 */
	private void updateEmptyLayout() {

		emptyLayout.setVisibility(cloudItems.size() == 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Requires setContentView to have run. The adapter is created only if none exists yet, using
	 * listThumb in backup mode and cloudItems otherwise.
	 */
	final void initViews() {

		gridView = (GridView) findViewById(R.id.grid_main);
		gridView.setOnItemClickListener(new GridItemClickListener());
		// The scroll listener is only attached in backup mode, because onScrollStateChanged casts
		// the adapter to ImageBackupSelectAdapter.
		if (type == 0) {
			gridView.setOnScrollListener(this);
		}
		settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
		emptyLayout = (RelativeLayout) findViewById(R.id.nullList);

		// Backup mode: confirm and the settings row both use confirmListener, and the footer
		// starts from the bucket's current selected size.
		if (type == 0) {
			confirmButton = (Button) findViewById(R.id.button_ok);
			confirmButton.setOnClickListener(confirmListener);
			confirmButton.setText(this.getString(R.string.confirm));
			settingLayout.setOnClickListener(confirmListener);
			updateSelectedSize(0);
		} else if (type == 1) {

			// initEdit must run before the edit_* and button_* views below are used, since they
			// are referenced right after it.
			initEdit();

			edit_share.setVisibility(View.VISIBLE);
			edit_detail.setVisibility(View.VISIBLE);

			initDetailLayout();

			initSelectTitle(TITLE);

			// A long press on any cell toggles edit mode.
			gridView.setOnItemLongClickListener(new GridLongClickListener());
			updateEmptyLayout();

			button_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					exitEditMode();
				}
			});

			button_select.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same label-driven toggle as toggleSelectAll: a "select all" label means
					// select, and the label flips to the opposite action.
					boolean mode = button_select
							.getText()
							.toString()
							.equals(ActivityImageGrid.this
									.getString(R.string.select_all));

					if (mode) {
						button_select.setText(ActivityImageGrid.this
								.getString(R.string.cancel_select_all));
					} else {
						button_select.setText(ActivityImageGrid.this
								.getString(R.string.select_all));
					}
					// After the adapter changes the selection, the edit bar is updated from the
					// selected count that CloudHandler reports for cloudItems.
					adapter.setAllSelected(mode);
					setEditStatus(editManager.getSelectedItems(cloudItems)
							.size() == 0 ? false : true);
					updateEditButtons();
				}
			});

			edit_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelected();
				}
			});

			edit_move.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			edit_paste.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pasteSelected();
				}
			});

			edit_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareSelected();
				}
			});

			edit_detail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The detail panel opens only for exactly one selected item. While it is shown
					// the edit bar is disabled, and tapping the panel hides it and enables the bar
					// again.
					if (editManager.getSelectedItems(cloudItems).size() == 1) {
						updateDetailPanel();
						detailLayout.setVisibility(View.VISIBLE);
						setEditBarEnabled(false);
						detailLayout.setClickable(true);
						detailLayout.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (detailLayout.getVisibility() == View.VISIBLE) {
									detailLayout.setVisibility(View.INVISIBLE);
									setEditBarEnabled(true);
								}
							}
						});
					}
				}
			});

			listenerShare = new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			listenerDetail = new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			listenerCut = new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			listenerPaste = new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupManager.dismissMorePopup();
				}
			};

			// The edit bar starts hidden; toggleEditMode or a long press shows it.
			layout_edit.setVisibility(View.GONE);

		} else {
			// Selection mode (2): confirm and the settings row use cancelListener, which closes
			// the page without setting RESULT_OK, and the footer shows the category's selected
			// size.
			confirmButton = (Button) findViewById(R.id.button_ok);
			confirmButton.setText(this.getString(R.string.confirm));
			confirmButton.setOnClickListener(cancelListener);
			settingLayout.setOnClickListener(cancelListener);
			updateSelectedSize(2);
		}

		if (adapter == null) {
			if (type == 0)
				adapter = new ImageBackupSelectAdapter(type, activity, listThumb);
			else {
				AppLogger.debug("ActivityImageGrid", "new vault adapter");
				adapter = new ImageVaultSelectAdapter(type, activity, cloudItems);
			}
		}

		gridView.setAdapter(adapter);
	}


	/**
	 * The panel starts INVISIBLE rather than GONE; onKeyDown and the panel's own click handler
	 * check for VISIBLE to close it.
	 */
	private void initDetailLayout() {


		detailLayout = (RelativeLayout) findViewById(R.id.layout_detail);
		detailLayout.setVisibility(View.INVISIBLE);

		detailList = (ListView) detailLayout.findViewById(R.id.list_main);
	}

	/**
	 * Does nothing when nothing is selected, and with several selected it describes only the
	 * first. Rebuilds both lists and a new FileDetailAdapter2 on every call.
	 */
	private void updateDetailPanel() {

		if (editManager.getSelectedItems(cloudItems).size() > 0) {
			CloudItem item = (CloudItem) editManager.getSelectedItems(cloudItems).get(0);
			TextView name = null;
			TextView size = null;

			// Video rows: resolution, duration, create time, backup time, source phone, album,
			// location, tag, file name, add tag, giving 10 values for 10 labels.
			if (listIndex == -1) {// video
				VideoCategory vc = (VideoCategory) SyncHandler.getInstance().getCategory(CategoryCode.VIDEO);
				detailValues.clear();
				// Entries with version above 2 carry a label byte array from which width, height,
				// duration, album and location are read, while older entries show "unknown" and
				// use the entry's own duration.
				if (item.getEntry().getVersion() > 2) {
					byte[] label = item.getEntry().getLabel();
					detailValues.add(vc.getWidthFromLabel(label) + "x" + vc.getHeightFromLabel(label));
					// 65535 marks the maximum duration
					if (vc.getDurationFromLabel(label) == 65535) {
						// A duration read from the label of exactly 65535 is shown as the
						// max-duration string instead of a formatted time.
						detailValues.add(getString(R.string.max_duration));
					} else {
						detailValues.add(CommonUtils.formatDuration(vc.getDurationFromLabel(label)));
					}
				} else {
					detailValues.add(getString(R.string.unknown));
					detailValues.add(CommonUtils.formatDuration(item.getEntry().getDuration()));
				}
				// Times are stored in seconds; 1000L keeps the multiplication in long arithmetic,
				// so 1,700,000,000 seconds becomes 1,700,000,000,000 ms without int overflow.
				detailValues.add(CommonUtils.formatDateTime(item.getCreateTime() * 1000L));
				detailValues.add(CommonUtils.formatDateTime(item.getTimeIntervalSince1970() * 1000L));

				// The source phone name is shown only for newer entries with a nonzero phone tag
				// id; otherwise it reads "unknown".
				if (item.getEntry().getVersion() > 2 && item.getEntry().getPhoneTagId() != 0) {
					detailValues.add(tagManager3.getPhoneTagName(item.getEntry().getPhoneTagId()));
				} else {
					detailValues.add(getString(R.string.unknown));
				}

				if (item.getEntry().getVersion() > 2) {
					byte[] label = item.getEntry().getLabel();
					detailValues.add(vc.getAlbumFromLabel(label));
					float lat = vc.getLocationLatFromLabel(label);
					float lon = vc.getLocationLngFromLabel(label);
					String str = String.valueOf(lat) + "," + String.valueOf(lon);
					detailValues.add(str);
				} else {
					detailValues.add(getString(R.string.unknown));
					detailValues.add(getString(R.string.unknown));
				}
				detailValues.add(tagManager3.getFileLabelText(item.getEntry()));
				detailValues.add(item.getName());

				// The final value repeats the add-tag string so the last row matches its add-tag
				// label.
				detailValues.add(getString(R.string.add_tag));

				detailLabels.clear();
				detailLabels.add(getString(R.string.detail_resolution));
				detailLabels.add(getString(R.string.duration));
				detailLabels.add(getString(R.string.create_time));
				detailLabels.add(getString(R.string.backup_time));
				detailLabels.add(getString(R.string.backup_from));
				detailLabels.add(getString(R.string.photo_album));
				detailLabels.add(getString(R.string.localization));
				detailLabels.add(getString(R.string.tag));
				detailLabels.add(getString(R.string.file_name));
				detailLabels.add(getString(R.string.add_tag));

				name = (TextView) findViewById(R.id.detail_name);
				size = (TextView) findViewById(R.id.detail_size);

				name.setText(getString(R.string.video));
				size.setText(CommonUtils.formatFileSize(item.getSize()));
			} else {
				PhotoCategory pc = (PhotoCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
				detailValues.clear();
				detailValues.add(pc.getPhotoResolution(item.getEntry()));
				detailValues.add(CommonUtils.formatDateTime(item.getCreateTime() * 1000L));
				detailValues.add(CommonUtils.formatDateTime(item.getModifiedTime() * 1000L));
				if (item.getEntry().getVersion() > 2 && item.getEntry().getPhoneTagId() != 0) {
					detailValues.add(tagManager3.getPhoneTagName(item.getEntry().getPhoneTagId()));
				} else {
					detailValues.add(getString(R.string.unknown));
				}
				if (item.getEntry().getVersion() > 2) {
					byte[] label = item.getEntry().getLabel();
					detailValues.add(pc.getAlbumFromLabel(label));
					float lat = pc.getLocationLatFromLabel(label);
					float lon = pc.getLocationLngFromLabel(label);
					String str = String.valueOf(lat) + "," + String.valueOf(lon);
					detailValues.add(str);
				} else {
					detailValues.add(getString(R.string.unknown));
					detailValues.add(getString(R.string.unknown));
				}
				detailValues.add(tagManager3.getFileLabelText(item.getEntry()));
				detailValues.add(item.getName());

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
				detailLabels.add(getString(R.string.add_tag));

				name = (TextView) findViewById(R.id.detail_name);
				size = (TextView) findViewById(R.id.detail_size);

				name.setText(getString(R.string.photo));
				size.setText(CommonUtils.formatFileSize(item.getSize()));
			}

			// The adapter also gets the entry itself, and fitListHeight then resizes the list to
			// fit its rows.
			detailAdapter = new FileDetailAdapter2(item.getEntry(), activity, detailValues, detailLabels);
			detailList.setAdapter(detailAdapter);

			detailAdapter.fitListHeight(detailList);
		}
	}


	/**
	 * Switches the delete, restore, share and detail actions between clickable with active icons
	 * and colours, and unclickable with greyed ones; used while the detail panel covers the grid.
	 */
	private void setEditBarEnabled(boolean enable) {
		ImageView delete_image = (ImageView) findViewById(R.id.image_icon1);
		ImageView download_image = (ImageView) findViewById(R.id.image_icon3);
		ImageView share_image = (ImageView) findViewById(R.id.image_icon10);
		ImageView detail_image = (ImageView) findViewById(R.id.image_icon11);

		TextView delete_text = (TextView) findViewById(R.id.delete_text);
		TextView download_text = (TextView) findViewById(R.id.restore_text);
		TextView share_text = (TextView) findViewById(R.id.share_text);
		TextView detail_text = (TextView) findViewById(R.id.detail_text);

		edit_delete.setClickable(enable);
		edit_paste.setClickable(enable);
		edit_share.setClickable(enable);
		edit_detail.setClickable(enable);

		if (enable) {
			delete_image.setImageResource(R.drawable.edit_delete);
			delete_text.setTextColor(getResources().getColor(
					R.color.edit_text_active_color));

			download_image.setImageResource(R.drawable.edit_download);
			download_text.setTextColor(getResources().getColor(
					R.color.edit_text_active_color));

			share_image.setImageResource(R.drawable.edit_share);
			share_text.setTextColor(getResources().getColor(
					R.color.edit_text_active_color));

			detail_image.setImageResource(R.drawable.edit_detail);
			detail_text.setTextColor(getResources().getColor(
					R.color.edit_text_active_color));

		} else {
			delete_image.setImageResource(R.mipmap.icon_edit_delete_d);
			delete_text.setTextColor(getResources().getColor(
					R.color.edit_text_normal_color));

			download_image.setImageResource(R.mipmap.edit_download_d);
			download_text.setTextColor(getResources().getColor(
					R.color.edit_text_normal_color));

			share_image.setImageResource(R.mipmap.edit_share_d);
			share_text.setTextColor(getResources().getColor(
					R.color.edit_text_normal_color));

			detail_image.setImageResource(R.mipmap.edit_detail_d);
			detail_text.setTextColor(getResources().getColor(
					R.color.edit_text_normal_color));
		}
	}

	/**
	 * Backup confirm: returns RESULT_OK so the caller knows selections were made, then unregisters
	 * and finishes.
	 */
	OnClickListener confirmListener = new OnClickListener() {

		public void onClick(View v) {

			// For video the bucket belongs to the video category, so its totals and selected flag
			// are copied back to the category before returning.
			if (listIndex == -1 && type == 0) {// video category
				category.setSelectedSize(bucket.getSelectedSize());
				category.setSelectedCount(bucket.getSelectedCount());
				category.setSelected(bucket.isSelected());
			}
			setResult(RESULT_OK);
			editManager.removeDataChangeListener(ActivityImageGrid.this);
			finishPage();
		}

	};

	/**
	 * Closes without a result code, so the caller gets the default result instead of RESULT_OK.
	 */
	OnClickListener cancelListener = new OnClickListener() {

		public void onClick(View v) {
			editManager.removeDataChangeListener(ActivityImageGrid.this);
			finishPage();
		}

	};

	/**
	 * In backup mode the adapter's thumbnails are released before finishing; other modes just
	 * finish.
	 */
	private void finishPage() {
		if (type == 0) {
			((ImageBackupSelectAdapter) adapter).releaseThumbs();
		}
		activity.finish();

	}

	/**
	 * set checkbox state of grid view item
	 *
	 * @param index
	 * @param value
	 */
	private void setItemChecked(int index, boolean value) {
		// getChildAt only covers visible rows, so the adapter position is converted to a child
		// index: position 25 with first visible 20 gives child 5.
		int startIndex = gridView.getFirstVisiblePosition();
		CheckBox cb = (CheckBox) gridView.getChildAt(index - startIndex)
				.findViewById(R.id.check_select);
		cb.setChecked(value);
	}

	/**
	 * 在设置单个图片选择状态时，调用该方法更新相册已选中的总数和大小
	 *
	 * @param i
	 * @param thumb
	 */
	public void onBackupCheckedStatusChanged(int i, MediaModel thumb) {
		// i has two meanings: with a null thumb it is the new total selected count, and with a
		// thumb it is a +1 or -1 change.
		int beforeCnt = bucket.getSelectedCount();
		AppLogger.debug("ActivityImageGrid", "before cnt:" + beforeCnt+",cnt:"+ i);
		// Select-all path: the bucket counts as fully selected only when i equals the bucket
		// count. The size jumps to the whole bucket size, or to 0 when i is 0.
		if (thumb == null ) {// select or un-select all pictures
			boolean mode = (i == bucket.getCount()) ? true : false;
			bucket.setSelectedCount(i);
			bucket.setSelectedSize(i == 0 ? 0 : bucket.getSize());
			category.setSelectAllForBucket(bucket, mode);
			adapter.notifyDataSetChanged();
		} else {
			// Single-item path: count and size move by i times the item's size. Example: 3
			// selected totalling 10 MB, then deselecting a 2 MB photo gives 2 selected and 8 MB.
			int newCnt = beforeCnt + i;
			long sizeBefore = bucket.getSelectedSize();
			long averageSize = thumb.getSize();
			bucket.setSelectedCount(newCnt);
			bucket.setSelectedSize(sizeBefore + averageSize * i);
			AppLogger.info("ActivityImageGrid", "current cnt:" + newCnt);
		}
		// The bucket's selected flag comes from its count, and the category flag copies it, so a
		// bucket with 0 selected unmarks the category.
		bucket.setSelected(bucket.getSelectedCount()>0);
		category.setSelected(bucket.isSelected());
		AppLogger.info("ActivityImageGrid", "select cnt:" + bucket.getSelectedCount());
		updateSelectedSize(0);
	}

	/**
	 * called when cloud file selection changed
	 *
	 * @param i
	 * @param item
	 */
	public void onCloudItemCheckedStatusChanged(int i, CloudItem item) {
		// Null item means select-all or clear-all: every item's flag and the category size are set
		// by setAllSelected, and the count is set to i directly.
		if (item == null) {
			setAllSelected(i == cloudItems.size());
			adapter.notifyDataSetChanged();
			category.setSelectedCount(i);
		} else {
			// Adds or removes one item's size. Example: 2 selected totalling 5 MB, then
			// deselecting a 3 MB item gives 1 selected and 2 MB.
			long modifySize = item.getSize();
			category.setSelectedSize(category.getSelectedSize() + i * modifySize);
			category.setSelectedCount(category.getSelectedCount() + i);
		}
		category.setSelected(category.getSelectedCount()>0);
		updateSelectedSize(2);
	}

	/**
	 * Sums sizes only when selecting, so clearing always leaves the category's selected size at 0.
	 */
	private void setAllSelected(boolean mode) {
		long selectedSize = 0L;
		for (CloudItem item : cloudItems) {
			item.setSelected(mode);
			if (mode) {
				selectedSize += item.getSize();
			}
		}
		category.setSelectedSize(selectedSize);
	}

	/**
	 * 更新已选择的媒体文件占用空间的提示
	 *
	 * @param type
	 *            0 for backup, otherwise the cloud category
	 */
	private void updateSelectedSize(int type) {
		// The parameter shadows the static type. Callers pass 0 to show the bucket's size and any
		// other value for the category's; the view is looked up again on each call.
		selectedSizeText = (TextView) findViewById(R.id.text_selected);
		// Backup mode shows the bucket's selected size in parentheses, for example "(1.2 GB)" when
		// formatGigabytes returns "1.2 GB".
		if (type == 0) {
			String p = StorageUtils.formatGigabytes(bucket.getSelectedSize());
			selectedSizeText.setText("(" + p + ")");
		} else {
			String p = StorageUtils.formatGigabytes(category.getSelectedSize());
			if (selectedSizeText != null) {
				selectedSizeText.setText("(" + p + ")");
			}
		}
	}

	/**
	 * Only scroll state changes matter here, so this callback is left empty.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Thumbnail loading is turned off while the grid is touched or flinging and turned back on
	 * when it goes idle. The refresh at idle lets the visible cells load their thumbnails.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		AppLogger.debug("ActivityImageGrid", "onScrollStateChanged,state:" + scrollState);
		if (scrollState == SCROLL_STATE_IDLE) {
			if (adapter != null) {
				((ImageBackupSelectAdapter) adapter).setThumbsEnabled(true);
				adapter.notifyDataSetChanged();
			}
		} else {// TOUCH_SCROLL, FLING
			if (adapter != null) {
				((ImageBackupSelectAdapter) adapter).setThumbsEnabled(false);
			}
		}
	}

	/**
	 * Share and detail work on a single file, so they are enabled only when exactly one item is
	 * selected. The method returns early on screens where initEdit never created these views.
	 */
	private void updateEditButtons() {

		if (edit_share == null || edit_detail == null) {
			return;
		}

		ImageView share_image = (ImageView) findViewById(R.id.image_icon10);
		ImageView detail_image = (ImageView) findViewById(R.id.image_icon11);

		TextView share_text = (TextView) findViewById(R.id.share_text);
		TextView detail_text = (TextView) findViewById(R.id.detail_text);

		if (editManager.getSelectedItems(cloudItems).size() != 1) {
			edit_share.setClickable(false);
			share_image.setImageResource(R.mipmap.edit_share_d);
			share_text.setTextColor(getResources().getColor(
					R.color.edit_text_normal_color));

			edit_detail.setClickable(false);
			detail_image.setImageResource(R.mipmap.edit_detail_d);
			detail_text.setTextColor(getResources().getColor(
					R.color.edit_text_normal_color));
		} else {
			edit_share.setClickable(true);
			share_image.setImageResource(R.drawable.edit_share);
			share_text.setTextColor(getResources().getColor(
					R.color.edit_text_active_color));

			edit_detail.setClickable(true);
			detail_image.setImageResource(R.drawable.edit_detail);
			detail_text.setTextColor(getResources().getColor(
					R.color.edit_text_active_color));
		}
	}

	/**
	 * The edit bar's visibility decides the direction, so calls from the edit button and from a
	 * long press stay consistent.
	 */
	private void toggleEditMode() {

		if (layout_edit.getVisibility() == View.VISIBLE) {
			exitEditMode();
		} else {
			enterEditMode();
		}
	}

	/**
	 * Long press toggles edit mode, and returning false reports the event as not consumed.
	 */
	class GridLongClickListener implements OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {

			toggleEditMode();
			return false;
		}
	}

	/**
	 * Plays a cloud video by serving it over a local HTTP interface. A running server is pointed
	 * at the new entry instead of being restarted.
	 */
	private void openVideo(CloudItem item) {

		Charger.FileEntry entry = item.getEntry();

		// http server
		if (httpServer == null) {
			// If the server cannot start, it is cleared so the next tap tries again, and no player
			// is opened.
			httpServer = new httpInterface(true, entry);
			try {
				httpServer.start(5000, false);
			} catch (IOException ioe) {
				AppLogger.info("httpI", "Couldn't startBackup server");
				httpServer = null;
				return;
			}
		} else {
			httpServer.changeFile(entry);
		}

		// The player URL is a fixed localhost address plus the URL-encoded entry name, which is
		// also passed as the title.
		String path = "http://localhost:10567/"
				+ URLEncoder.encode(entry.getName());
		// This local string shadows the static type field and is only used in the log line.
		String type = "video" + "/" + item.getType().getName();

		AppLogger.info("ActivityImageGrid", "Open server for video address:" + path + " type" + type);

		Intent intent = new Intent();
		intent.setClass(this, VideoActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("title", entry.getName());
		startActivity(intent);
	}

	/**
	 * The browser reads its position, search keyword and phone filter from static fields, so they
	 * are set before the page opens.
	 */
	private void openPhotoBrowser(int position) {

		// FROM_SEARCH is the list type given to the browser for every grid tap, with the keyword
		// and phone filter copied alongside.
		ActivityVaultTimeLinePhotoBrowser.gridPosition = position;
		ActivityVaultTimeLinePhotoBrowser.listType = ActivityVaultTimeLinePhotoBrowser.FROM_SEARCH;
		ActivityVaultTimeLinePhotoBrowser.keyWords = keyword;
		ActivityVaultTimeLinePhotoBrowser.onePhone = isOnePhone;
		ActivityVaultTimeLinePhotoBrowser.phoneTagId = phoneTagId;

		openPage(ActivityVaultTimeLinePhotoBrowser.class);
	}

	/**
	 * Passes the whole item list to CloudHandler. When the task completes, the empty placeholder
	 * is refreshed and edit mode is exited.
	 */
	private void deleteSelected() {

		editManager.deleteCloudItems(this, cloudItems, new FileListCallback() {

			@Override
			public void onTaskProgress(Charger.FileEntry entry) {

			}

			@Override
			public void onTaskCompleted(List<Charger.FileEntry> entryList) {
				updateEmptyLayout();
				exitEditMode();
			}

			@Override
			public void onTaskCanceled(List<Charger.FileEntry> entries) {
			}
		});

	}

	/**
	 * Hands the item list to CloudHandler to download, and leaves edit mode when the task
	 * completes.
	 */
	private void pasteSelected() {

		editManager.downloadCloudItems(this, cloudItems,
				new FileTaskListener() {

					@Override
					public void onFileProcessed(Charger.FileEntry cf) {

					}

					@Override
					public void onTaskCanceled() {

					}

					@Override
					public void onTaskCompleted() {
						exitEditMode();
					}
				});

	}

	/**
	 * Downloads the selection for sharing, then offers the first selected file to a share chooser
	 * started with request code 2018.
	 */
	private void shareSelected() {

		editManager.downloadCloudItemsForShare(this, cloudItems,
				new FileTaskListener() {

					@Override
					public void onFileProcessed(Charger.FileEntry cf) {

					}

					@Override
					public void onTaskCanceled() {
					}

					@Override
					public void onTaskCompleted() {

						final Intent intent = new Intent(Intent.ACTION_SEND);

						// The selection is read before exitEditMode, because exitEditMode clears
						// every item's selected flag.
						List<CloudItem> selectedItems = editManager
								.getSelectedItems(cloudItems);

						Uri uri = Uri.fromFile(new File(selectedItems.get(0).getData()));
						// The local path is kept so onActivityResult can delete the downloaded
						// copy when the chooser returns.
						sharedFilePath = selectedItems.get(0).getData();


						exitEditMode();

						intent.putExtra(Intent.EXTRA_STREAM, uri);
						if(selectedItems.get(0).getEntry().getTag() == CategoryCode.VIDEO.getCode()) {
							intent.setType("video/*");
						} else {
							intent.setType("image/*");
						}
						startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), 2018);
					}
				});

	}

	/**
	 * Reloads the cloud list from SyncHandler for the current phone filter, applies the keyword
	 * again, and swaps in a new adapter. The screen always returns to browse mode.
	 */
	@Override
	public void onDataChanged() {

		// Forcing type 1 drops any edit-mode selection state, since the new adapter is built in
		// browse mode.
		type = 1;

		AppLogger.debug("ActivityImageGrid", "listIndex = " + listIndex);

		// For video the generic MediaCategory call is used, while photos need the PhotoCategory
		// cast for the same reload with phoneTagId.
		if (listIndex == -1) {
			// 视频分类
			category = (MediaCategory) SyncHandler.getInstance().getCategory(CategoryCode.VIDEO);
			category.readFileEntriesToCurrentList(phoneTagId);
		} else {
			category = (MediaCategory) SyncHandler.getInstance().getCategory(CategoryCode.PHOTO);
			((PhotoCategory)(category)).readFileEntriesToCurrentList(phoneTagId);
		}
		// Same list rule as onCreate: the full list without a keyword, otherwise only matching
		// items.
		cloudItems = keyword == null ? category.getCloudItems() : category
				.getKeywordChildItems(keyword);

		AppLogger.debug("ActivityImageGrid", "on Data Changed, size;" + cloudItems.size());
		adapter = new ImageVaultSelectAdapter(type, activity, cloudItems);
		gridView.setAdapter(adapter);

		updateEmptyLayout();
	}

	/**
	 * After a backup finishes, the grid is reloaded the same way as after a data change.
	 */
	@Override
	protected void onFilesBackedUp(List<Charger.FileEntry> entries) {

		onDataChanged();
	}

	/**
	 * Handles results from the add screens and the share chooser, which use separate request
	 * codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		AppLogger.debug("ActivityImageGrid", "onActivityResult");

		// On RESULT_OK from an add screen, the matching CategoryManager category is backed up if
		// the user selected anything there. Other request codes leave cat null, so nothing is
		// backed up.
		if (resultCode == RESULT_OK) {
			MediaCategory cat = null;
			if (requestCode == REQUEST_CODE_PHOTO_ADD) {
				cat = (MediaCategory) CategoryManager.getInstance().getCategory(CategoryCode.PHOTO);
			} else if (requestCode == REQUEST_CODE_VIDEO_ADD) {
				cat = (MediaCategory) CategoryManager.getInstance().getCategory(CategoryCode.VIDEO);
			}

			type = 1;

			if (cat != null && cat.isSelected()) {
				backupCategory(cat);
			}
		}
		// The shared copy is deleted whatever result the chooser returns, and the path is cleared.
		if (requestCode == 2018) {
			File shareFile = new File(sharedFilePath);
			if (shareFile.exists()) {
				shareFile.delete();
			}
			sharedFilePath = null;
		}
	}
}
