/*
 * Shows the user's audio items in one of two screens, chosen by the static type before the layout
 * is set. Types 0 and 2 show a selection list with a confirm bar; confirming copies the category's
 * working selection into its checked state and finishes. Any other type shows the backed-up audio
 * list with search, an add button and an edit mode whose bar offers delete, download, share and
 * detail. Selection counts and sizes live on the shared MusicCategory, which the adapter callbacks
 * and this activity both update. Entering edit mode with a non-empty list sets type and the
 * adapter mode to 2, and leaving sets both to 1.
 */
package com.dorvino.neptu.ui.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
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
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.AudioBackupMenuAdapter;
import com.dorvino.neptu.ui.adapter.FileDetailAdapter2;
import com.dorvino.neptu.ui.audio.ActivityAudioPlayer;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements DataChangeListener so that outside data changes only redraw the current adapter.
 */
public class ActivityBackupAudioMenu extends ActivityBase implements DataChangeListener {
	private MusicCategory category;
	ListView listMain;
	AudioBackupMenuAdapter adapter;
	Button buttonOk;
	LinearLayout layoutSetting;
	RelativeLayout emptyView;
	TextView textSelected;
	private String keyword;
	/**
	 * Static, so it is shared by every instance and keeps its value after the activity finishes.
	 * onCreate reads it before any layout is chosen, so a caller must set it before starting the
	 * activity.
	 */
	public static int type;
	/**
	 * Zero when the extras lack it; a nonzero value prefixes the title with the phone string and
	 * makes confirm return RESULT_OK.
	 */
	private int requestCode;
	
	private RelativeLayout detailLayout;
	private ListView detailList;
	private FileDetailAdapter2 detailAdapter;
	/**
	 * Filled in parallel with detailLabels: entry i of one belongs to entry i of the other. Both
	 * are cleared and rebuilt on every showDetailPanel call.
	 */
	private List<String> detailValues = new ArrayList<String>();
	private List<String> detailLabels = new ArrayList<String>();
    private boolean onePhone = false;
    /**
     * -1 means the screen was not opened for one phone; the selection screens force it to 0.
     */
    private int tagId;
    private boolean isRestore;
    
	/** for delete and share */
	protected final CloudHandler selectionManager = CloudHandler.getInstance();
	/**
	 * Holds the adapter's whole current list, not only the chosen rows;
	 * selectionManager.getSelectedItems picks the chosen ones out of it. It must be reassigned
	 * whenever the adapter or its filter changes.
	 */
	private LinkedList<CloudItem> selectedItems;
	private boolean searching = false;

	private FileLabelHandler tagManager2 = FileLabelHandler.getInstance();
	public static final int REQUEST_CODE_SHARE = 2018;
	public static final int REQUEST_CODE_ADD = 6384;
	/**
	 * Local copy made for sharing; onActivityResult deletes it when the share chooser returns.
	 */
	private String sharedFilePath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			isRestore = bundle.getBoolean("isRestore",false);
			onePhone = bundle.getBoolean("onePhone");
            // The one-phone path reads "keywords" and "TagId" from the bundle, while the other
            // paths read the "keyword" extra, so callers must use the key that matches their path.
            if (onePhone) {
                keyword = bundle.getString("keywords");
                tagId = bundle.getInt("TagId");
                AppLogger.info("ActivityBackupAudioMenu", "from one phone,keywords is " + keyword + " TagId is " + tagId);
            } else {
                keyword = getIntent().getStringExtra("keyword");
                tagId = -1;
                AppLogger.info("ActivityBackupAudioMenu", "from all,keywords is " + keyword);
            }
			requestCode = bundle.getInt("requestCode",0);
		}else{
			isRestore = false;
			keyword = getIntent().getStringExtra("keyword");
			tagId = -1;
		}

		// Both selection screens work on the whole category, so any tag and one-phone value passed
		// in is overridden here.
		if(type == 2 || type == 0){
			tagId = 0;
			onePhone = false;
			// Type 0 selects from the local audio category for backup; type 2 selects from the
			// synced one.
			category = type == 0 ? (MusicCategory)CategoryManager.getInstance().getCategory(CategoryCode.AUDIO) : (MusicCategory)SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
			setContentView(R.layout.backup_audio_menu);
			
			// Only the restore variant of type 2 gets the vault background and matching text
			// colours.
			if(isRestore && type == 2){
				findViewById(R.id.backup_audio_menu_layout).setBackgroundResource(R.mipmap.vault_bg);
				buttonOk = (Button) findViewById(R.id.button_ok);
				buttonOk.setTextColor(activity.getResources().getColor(R.color.vault_home_text_color));
				textSelected = (TextView) findViewById(R.id.text_selected);
				textSelected.setTextColor(activity.getResources().getColor(R.color.vault_home_text_color));
			}
			
			initViews();
			initTitleViews();
			// The right button starts in the state that matches the category: with 5 of 5 items
			// selected it reads cancel-select-all, otherwise select-all.
			setButtonTitleRightClick(category.getSelectedCount() == category.getCount() ? R.string.cancel_select_all : R.string.select_all, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelectAll();
				}
			});
		}else{
			category = (MusicCategory) SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
			setContentView(R.layout.vault_audio_menu);
			initViews();
			initSearch();
			initTitleViews();
			setButtonTitleRightImageClick(R.mipmap.add, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.debug("ActivityBackupAudioMenu", "startBackup activity for result");
					Intent intent2 = new Intent(activity, ActivityBackupAudioAdd.class);
					startActivityForResult(intent2, REQUEST_CODE_ADD);
				}
			});

            // The add button stays only when no phone is given or the given phone is the current
            // one.
            if (tagId != FileLabelHandler.getInstance().getCurrentTagId() && tagId != -1) {
				hideTitleRightImage();
			}
            if (tagId != -1) {//From one mobile
				findViewById(R.id.vault_audio_menu_layout).setBackgroundResource(R.mipmap.by_phone_bg);
			}
			if(keyword != null){ //上层进入搜索了
				hideTitleRightImage();
				hideSearchLayout();
			}

			// The second title image switches between browse and edit mode.
			setButtonTitleRightImage2Click(R.drawable.button_edit, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});

		}

		if(requestCode != 0){
			setTitle(getString(R.string.mobile_phone) + getString(R.string.audio));
		}else{
			setTitle(getString(R.string.audio));
		}
		
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the local selection screen without confirming clears the working
                // selection; the checked state set by confirm is left as it was.
                if (type == 0) {
                    category.setSelectedCount(0);
                    category.setSelectedSize(0);
                    category.setSelectAllMediaItems(false);
                    category.setSelected(false);
                }

                /* if in search mode, click "<<" turn to browse mode */
                if (searching) {
                    keyword = "";
                    searching = false;
                    clearSearch();
                    loadList();
                } else {
                    finish();
                }
            }
        });
		// Runs after the layout and views exist, because loading fills listMain and updates
		// emptyView.
		loadList();
		
		if(type != 0){
			setSensitivePage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume so the size text matches any selection changes made while another
		// screen was in front.
		refreshSelectedSizeText(type);
		
		// detailList is set only in the vault layout, so this rebuilds the detail panel for the
		// first selected item when returning while edit mode has set type to 2.
		if(type == 2 && detailList != null){
			showDetailPanel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (selectionManager != null) {
			// Stops any delete, download or share work still running in the shared handler, so its
			// callbacks do not reach a destroyed activity.
			selectionManager.cancelWork();
		}
	}

	View.OnClickListener selectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Copies getCount() flags, so both flag arrays must hold at least that many entries.
			// The selected values are the working state and the checked values are the committed
			// state that stays after this screen closes.
			System.arraycopy(category.mediaSelectedInfo, 0, category.mediaCheckedInfo, 0, category.getCount());
			AppLogger.info("ActivityBackupAudioMenu", "music select count  = " + category.getSelectedCount());
			category.setCheckedCount(category.getSelectedCount());
			AppLogger.info("ActivityBackupAudioMenu", "music checked count  = " + category.getCheckedCount());
			category.setChecked(category.isSelected());
			category.setCheckedSize(category.getSelectedSize());
			if (requestCode != 0) {
				setResult(RESULT_OK);
			}
			finish();
		}
	};
	
	@Override
	protected void onSearchSubmit(String text) {
		AppLogger.info("ActivityBackupAudioMenu", "startSearch:keywords = " + text);
		// An empty query shows a toast and keeps the current list; otherwise the loading dialog
		// shown here is dismissed at the end of loadAdapter.
		if(CommonUtils.isNullOrEmpty(text)){
			UiHelper.showErrorToast(activity, getString(R.string.hint_search));
		}else{
			searching = true;
			keyword = text;
			DialogHelper.showLoadingMessage(this, getString(R.string.searching));
			loadList();
		}
	}


	private void loadList() {
		// The local selection screen builds its adapter once, with no keyword, and is never
		// filtered by a search.
		if(type == 0){
			if (adapter == null) {
				adapter = new AudioBackupMenuAdapter(type, activity, null, tagId, onePhone);
				listMain.setAdapter(adapter);
			}
		}
		else{
			loadAdapter();
		}
	}

	private void loadAdapter(){
		// The first build clears every row's selected flag and resets the selected size to 0.
		// Later calls keep the adapter and only filter it; an empty keyword is used when leaving
		// search.
		if (adapter == null) {
			adapter = new AudioBackupMenuAdapter(type, activity, keyword, tagId, onePhone);
			setCloudItemsSelected(false);
			listMain.setAdapter(adapter);
		} else {
			adapter.filterByKeyword(keyword);
			adapter.notifyDataSetChanged();
		}
		// The cast needs getCurrentList to return a LinkedList, or a ClassCastException is thrown.
		selectedItems = (LinkedList<CloudItem>) adapter.getCurrentList();
		updateEmptyView();
		DialogHelper.dismissLoading();
	}

	private void updateEmptyView(){
		// Needs selectedItems to be assigned, so it is only called after the list has been fetched
		// from the adapter.
		boolean empty = selectedItems.size() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDataChanged() {
		adapter.notifyDataSetChanged();
	}

	/** 全选 */
	final void toggleSelectAll() {
		// The decision comes from the button's own text: if it reads select-all, every row is
		// selected and the text flips to cancel-select-all, and the reverse when it is pressed
		// again.
		boolean selectAll = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
		buttonTitleRight.setText(getString(selectAll ? R.string.cancel_select_all : R.string.select_all));
		if(type==0){
			onCheckedStatusChanged(selectAll ? adapter.getCount() : 0, null);
		}else{
			onCloudItemCheckedStatusChanged(selectAll ? adapter.getCount() : 0, null);
		}
	}

	/**
	 * With item null, cnt is the new total count and every row is set in one pass. With an item,
	 * cnt is a signed change: cnt -1 on a 4096-byte item lowers the count by 1 and the size by
	 * 4096.
	 */
	public void onCloudItemCheckedStatusChanged(int cnt, CloudItem item) {
		if (item == null) {
			boolean fSelectAll = cnt != 0;
			setCloudItemsSelected(fSelectAll);
			adapter.notifyDataSetChanged();
			category.setSelectedCount(cnt);
		} else {
			long size = item.getSize();
			category.setSelectedSize(category.getSelectedSize() + cnt * size);
			category.setSelectedCount(category.getSelectedCount() + cnt);
		}
		category.setSelected(category.getSelectedCount() > 0);
		// The edit actions become active once at least one listed item is selected.
		setEditStatus(selectionManager.getSelectedItems(selectedItems).size() == 0 ? false : true);
		refreshEditButtons();
		refreshSelectedSizeText(2);
	}

	/** 设置列表项的选中状态 */
	private void setCloudItemsSelected(boolean selected) {
		// Selecting adds up every row's size; deselecting leaves the total at 0, which then
		// replaces the category's selected size.
		long totalSize = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			CloudItem item = (CloudItem) adapter.getItem(i);
			item.setSelected(selected);
			if(selected){
				totalSize += item.getSize();
			}
		}
		category.setSelectedSize(totalSize);
	}

	/**
	 * 更新选中大小的显示
	 */
	private void refreshSelectedSizeText(int type) {
		// Looks the view up again on each call and returns quietly when the current layout has no
		// such view. The size is shown in parentheses, such as "(1.2G)", in the format chosen by
		// formatGigabytes.
		textSelected = (TextView)findViewById(R.id.text_selected);
		if(textSelected == null){
			return;
		}
		String selected = StorageUtils.formatGigabytes(category.getSelectedSize());
		textSelected.setText("(" + selected + ")");
	}


	// //////////////////////// 编辑模式 ///////////////////////

	/** 退出编辑模式 */
	final void exitEditMode() {
		// Uses the edit views prepared by initEdit in initViews. Setting type to 1 also makes item
		// taps open the player again.
		layout_edit.setVisibility(View.GONE);
		adapter.setMode(1);
		type = 1;
		layout_title1.setVisibility(View.VISIBLE);
        layout_title2.setVisibility(View.GONE);
		adapter.selectAll(false);
		button_select.setText(getString(R.string.select_all));
	}

	/** 进入编辑模式 */
	final void enterEditMode() {
		// With an empty list the edit bar still appears, but type and the adapter mode stay
		// unchanged.
		layout_edit.setVisibility(View.VISIBLE);
		if(adapter!=null && adapter.getCount()!=0){
			type = 2;
			adapter.setMode(2);
		}
		setEditStatus(false);
		refreshEditButtons();
		layout_title1.setVisibility(View.GONE);
        layout_title2.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled in order: close the detail panel, then leave edit mode, then leave
            // search. Each of these consumes the key, so the screen stays open.
            if (type == 2 && detailLayout != null && detailLayout.getVisibility() == View.VISIBLE) {
                detailLayout.setVisibility(View.INVISIBLE);
                setDetailButtonsEnabled(true);
                return true;
            }
		    if (layout_edit != null) {
			    if (layout_edit.getVisibility() == View.VISIBLE) {
				    exitEditMode();
				    return true;
			    } else if (searching) {
				    this.keyword = "";
				    searching = false;
				    clearSearch();
				    loadList();
				    return true;
			    }
		    } else if (type == 0) {
			    onCheckedStatusChanged(0, null);
		    }
        }
		return super.onKeyDown(keyCode, event);
	}
	
	final void initViews() {
		listMain = (ListView) findViewById(R.id.list_main);
		emptyView = (RelativeLayout)findViewById(R.id.nullList);
		listMain.setDividerHeight(0);
		// On the selection screens both the confirm button and the whole setting row commit the
		// selection.
		if(type == 0 || type == 2){
			buttonOk = (Button) findViewById(R.id.button_ok);
			buttonOk.setOnClickListener(selectClickListener);
			layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
			buttonOk.setText(getString(R.string.confirm));
			layoutSetting.setOnClickListener(selectClickListener);
			textSelected = (TextView) findViewById(R.id.text_selected);
		}else{
			// initEdit sets up the edit views from the base activity that the rest of this branch
			// depends on.
			initEdit();
			edit_share.setVisibility(View.VISIBLE);
			edit_detail.setVisibility(View.VISIBLE);
			initDetailLayout();

			initSelectTitle(getString(R.string.audio));
			/* edit mode */
			
			button_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitEditMode();
				}
			});
			button_select.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same text-based toggle as toggleSelectAll, but here it sets each row's flag
					// through the adapter.
					boolean selectAll = button_select.getText().toString().equals(getString(R.string.select_all));
					ActivityBackupAudioMenu.this.button_select.setText(selectAll ? getString(R.string.cancel_select_all) : getString(R.string.select_all));
					if(type==0){
						onCheckedStatusChanged(selectAll ? adapter.getCount() : 0, null);
					}
					adapter.selectAll(selectAll);
					setEditStatus(selectionManager.getSelectedItems(selectedItems).size() == 0 ? false : true);
					refreshEditButtons();
				}
			});
			edit_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteSelected();
				}
			});
			edit_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The detail panel opens only when exactly one item is selected. While it is
					// open the action buttons are disabled, and tapping the panel closes it and
					// enables them again.
					if (selectionManager.getSelectedItems(selectedItems).size() == 1) {
						showDetailPanel();
						detailLayout.setVisibility(View.VISIBLE);
						setDetailButtonsEnabled(false);
						detailLayout.setClickable(true);
						detailLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(detailLayout.getVisibility() == View.VISIBLE){
									detailLayout.setVisibility(View.INVISIBLE);
									setDetailButtonsEnabled(true);
								}
							}
						});
					}
				}
			});
			edit_move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                }
            });
			edit_paste.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pasteSelected();
				}
			});
			edit_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareSelected();
				}
			});
    		// These popup menu entries only close the popup.
    		listenerShare = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				PopupManager.dismissMorePopup();
    			}
    		};
    		listenerDetail = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				PopupManager.dismissMorePopup();
    			}
    		};
    		listenerCut = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				PopupManager.dismissMorePopup();
    			}
    		};
    		listenerPaste = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				PopupManager.dismissMorePopup();
    			}
    		};
			layout_edit.setVisibility(View.GONE);
			// Long-press edit mode exists only in this vault layout; tapping an item is handled in
			// every layout.
			listMain.setOnItemLongClickListener(new ItemLongClickHandler());
		}
		/* click listener */
		listMain.setOnItemClickListener(new ItemClickHandler());
	}
	
	private void initDetailLayout(){
		// The panel starts hidden, so it takes no space until the detail action opens it.
		detailLayout = (RelativeLayout)findViewById(R.id.layout_detail);
		detailLayout.setVisibility(View.INVISIBLE);
        // Searched inside detailLayout because the panel's list shares the id list_main with the
        // main list, which a search of the whole activity would find first.
        detailList = (ListView) detailLayout.findViewById(R.id.list_main); // detail
	}
	
	private void showDetailPanel(){
		// Shows the first selected item. It reads the synced audio category into a local variable
		// that hides the field.
		if(selectionManager.getSelectedItems(selectedItems).size() > 0){
			CloudItem selectedItem = (CloudItem) selectionManager.getSelectedItems(selectedItems).get(0);
			MusicCategory category = (MusicCategory) SyncHandler.getInstance().getCategory(CategoryCode.AUDIO);
			detailValues.clear();
			// Only entries with a version above 2 carry duration, album and artist in their label;
			// older entries show unknown for all three. A duration of exactly 65535 is shown as
			// the max-duration string.
			if (selectedItem.getEntry().getVersion() > 2) {
				if (category.getDurationFromLabel(selectedItem.getEntry().getLabel()) == 65535) {
					detailValues.add(getString(R.string.max_duration));
				} else {
					detailValues.add(CommonUtils.formatDuration(category.getDurationFromLabel(selectedItem.getEntry().getLabel())));
				}
				detailValues.add(category.getAlbumFromLabel(selectedItem.getEntry().getLabel()));
				detailValues.add(category.getArtistFromLabel(selectedItem.getEntry().getLabel()));
			} else {
				detailValues.add(getString(R.string.unknown));
				detailValues.add(getString(R.string.unknown));
				detailValues.add(getString(R.string.unknown));
			}
			// Times are stored in seconds. The cast to long comes before the multiply because, for
			// example, 1,700,000,000 × 1000 overflows an int.
			detailValues.add(CommonUtils.formatDateTime(((long) selectedItem.getCreateTime() * 1000L)));
			detailValues.add(CommonUtils.formatDateTime(((long) selectedItem.getTimeIntervalSince1970() * 1000L)));
			// The source phone name is shown only for version 3 and later entries with a nonzero
			// phone tag id.
			if (selectedItem.getEntry().getVersion() > 2 && selectedItem.getEntry().getPhoneTagId() != 0) {
				detailValues.add(tagManager2.getPhoneTagName(selectedItem.getEntry().getPhoneTagId()));
			} else {
				detailValues.add(getString(R.string.unknown));
			}
			detailValues.add(tagManager2.getFileLabelText(selectedItem.getEntry()));
			detailValues.add(selectedItem.getName());
			detailValues.add(getString(R.string.add_tag));
			// Nine labels are added in the same order as the nine values above; the two lists must
			// stay the same length and order.
			detailLabels.clear();
			detailLabels.add(getString(R.string.duration));
			detailLabels.add(getString(R.string.audio_album));
			detailLabels.add(getString(R.string.singer));
			detailLabels.add(getString(R.string.create_time));
			detailLabels.add(getString(R.string.backup_time));
			detailLabels.add(getString(R.string.backup_from));
			detailLabels.add(getString(R.string.tag));
			detailLabels.add(getString(R.string.file_name));
			detailLabels.add(getString(R.string.add_tag));
			TextView textDetailName = (TextView) findViewById(R.id.detail_name);
			TextView textDetailSize = (TextView) findViewById(R.id.detail_size);
			textDetailName.setText(getString(R.string.audio));
			textDetailSize.setText(CommonUtils.formatFileSize(selectedItem.getSize()));
			detailAdapter = new FileDetailAdapter2(selectedItem.getEntry(), activity, detailValues, detailLabels);
			detailList.setAdapter(detailAdapter);
			// Resizes the detail list to fit all its rows.
			detailAdapter.fitListHeight(detailList);
		}
	}
	
	private void setDetailButtonsEnabled(boolean enabled){
		ImageView icon1 = (ImageView) findViewById(R.id.image_icon1);
		TextView text1 = (TextView) findViewById(R.id.delete_text);
		ImageView icon2 = (ImageView) findViewById(R.id.image_icon3);
		TextView text2 = (TextView) findViewById(R.id.restore_text);
		ImageView icon3 = (ImageView) findViewById(R.id.image_icon10);
		TextView text3 = (TextView) findViewById(R.id.share_text);
		ImageView icon4 = (ImageView) findViewById(R.id.image_icon11);
		TextView text4 = (TextView) findViewById(R.id.detail_text);
		
		// Turns all four edit actions on or off together. Unlike refreshEditButtons, enabling does
		// not check how many items are selected.
		edit_delete.setClickable(enabled);
		edit_paste.setClickable(enabled);
		edit_share.setClickable(enabled);
		edit_detail.setClickable(enabled);
		
		if(enabled){
			icon1.setImageResource(R.drawable.edit_delete);
			text1.setTextColor(getResources().getColor(R.color.edit_text_active_color));
			icon2.setImageResource(R.drawable.edit_download);
			text2.setTextColor(getResources().getColor(R.color.edit_text_active_color));
			icon3.setImageResource(R.drawable.edit_share);
			text3.setTextColor(getResources().getColor(R.color.edit_text_active_color));
			icon4.setImageResource(R.drawable.edit_detail);
			text4.setTextColor(getResources().getColor(R.color.edit_text_active_color));
		}else{
			icon1.setImageResource(R.mipmap.icon_edit_delete_d);
			text1.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
			icon2.setImageResource(R.mipmap.edit_download_d);
			text2.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
			icon3.setImageResource(R.mipmap.edit_share_d);
			text3.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
			icon4.setImageResource(R.mipmap.edit_detail_d);
			text4.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
		}
	}
	
	private void refreshEditButtons() {
		// Returns early on the selection layouts, where these edit views are never set.
		if(edit_share == null || edit_detail == null){
			return;
		}
		ImageView icon3 = (ImageView) findViewById(R.id.image_icon10);
		TextView text3 = (TextView) findViewById(R.id.share_text);
		ImageView icon4 = (ImageView) findViewById(R.id.image_icon11);
		TextView text4 = (TextView) findViewById(R.id.detail_text);
		
		// Share and detail act on one file, so they are enabled only when exactly one item is
		// selected; other actions are not changed here.
		if (selectionManager.getSelectedItems(selectedItems).size() == 1) {
			edit_share.setClickable(true);
			icon3.setImageResource(R.drawable.edit_share);
			text3.setTextColor(getResources().getColor(R.color.edit_text_active_color));
			edit_detail.setClickable(true);
			icon4.setImageResource(R.drawable.edit_detail);
			text4.setTextColor(getResources().getColor(R.color.edit_text_active_color));
		} else {
			edit_share.setClickable(false);
			icon3.setImageResource(R.mipmap.edit_share_d);
			text3.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
			edit_detail.setClickable(false);
			icon4.setImageResource(R.mipmap.edit_detail_d);
			text4.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
		}
	}

	/** 进入编辑模式 */
	class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
			toggleEditMode();
			CloudItem item = (CloudItem) adapter.getItem(arg2);
			item.setSelected(true);
			setEditStatus(selectionManager.getSelectedItems(selectedItems).size() == 0 ? false : true);
			refreshEditButtons();
			adapter.notifyDataSetChanged();
			// Returns false, so the long press is not reported as consumed.
			return false;
		}
	}

	/** 浏览模式下点击播放音频 */
	class ItemClickHandler implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (type == 1) {
				Intent intent = new Intent(ActivityBackupAudioMenu.this, ActivityAudioPlayer.class);
				intent.putExtra("from", 1);
				intent.putExtra("keywords", keyword);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}
	}
	
	/** toggle: "edit mode" ~ "browse mode" */
	private void toggleEditMode() {
		// The edit bar's visibility is the only test for the current mode.
		if (layout_edit.getVisibility() == View.VISIBLE) {
			exitEditMode();
		} else {
			enterEditMode();
		}
	}

	public void onCheckedStatusChanged(int cnt, MediaModel model) {
		int nFormerSelectedCnt = category.getSelectedCount();
		AppLogger.info("ActivityBackupAudioMenu", "before cnt:" + nFormerSelectedCnt + ",cnt:" + cnt + " gotCount = " + category.getCount());
		if (model == null) {
			// Here cnt is the new total: 0 clears the size, and any other value sets the full
			// category size. The category is marked select-all only when cnt equals its count.
			boolean isAllSelected = category.getCount() == cnt;
			category.setSelectedCount(cnt);
			category.setSelectedSize(cnt == 0 ? 0 : category.getSize());
			category.setSelectAllMediaItems(isAllSelected);
			adapter.selectAll(isAllSelected);
			adapter.notifyDataSetChanged();
		} else {
			/* 是具体某项的操作 */
			int nVirtualSelectedCnt = nFormerSelectedCnt + cnt;
			long selectedSize = category.getSelectedSize();
			if (cnt > 0) {
				category.setSelectedSize(selectedSize + model.getSize());
			} else {
				category.setSelectedSize(selectedSize - model.getSize());
			}
			category.setSelectedCount(nVirtualSelectedCnt);
			AppLogger.debug("ActivityBackupAudioMenu", "current cnt:" + nVirtualSelectedCnt);
		}
		/* 只要选择的数量大于零,选中状态就为true,否则为false */
		category.setSelected(category.getSelectedCount() > 0);
		AppLogger.info("ActivityBackupAudioMenu", "select cnt:" + category.getSelectedCount());
		// Only the local selection screen updates its size text here; the others use
		// refreshSelectedSizeText.
		if (type == 0 && textSelected != null) {
			String selected = StorageUtils.formatGigabytes(category.getSelectedSize());
			textSelected.setText("(" + selected + ")");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.info("ActivityBackupAudioMenu", "onActivityResult: " + requestCode + " | " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// After the add screen returns OK, the screen goes back to browse mode, and the local
		// audio category is backed up if anything in it is selected.
		if (requestCode == REQUEST_CODE_ADD && RESULT_OK == resultCode) {
			type = 1;
			MediaCategory cate = (MediaCategory) CategoryManager.getInstance().getCategory(CategoryCode.AUDIO);
			if (cate.isSelected()) {
				backupCategory(cate);
			}
		}
		// Deletes the local file made for sharing once the chooser returns, whatever the result
		// code.
		if (requestCode == REQUEST_CODE_SHARE) {
			File file = new File(sharedFilePath);
			if (file.exists()) {
				file.delete();
			}
			sharedFilePath = null;
		}
	}

	@Override
	protected void onFilesBackedUp(List<Charger.FileEntry> list) {
		refreshList();
	}

	// //////////////////////// 文件操作 ///////////////////////

	private void pasteSelected() {
		// Downloads the selected items and returns to browse mode when the task completes; a
		// cancel leaves the screen as it is.
		synchronized (this) {
			selectionManager.downloadCloudItems(this, selectedItems, new FileTaskListener() {
				@Override
				public void onTaskCompleted() {
					type = 1;
					ActivityBackupAudioMenu.this.exitEditMode();
				}

				@Override
				public void onTaskCanceled() {
				}

				@Override
				public void onFileProcessed(Charger.FileEntry entry) {
				}
			});
		}
	}

	private void shareSelected() {
		synchronized (this) {
			selectionManager.downloadCloudItemsForShare(this, selectedItems, new FileTaskListener() {
				@Override
				public void onTaskCanceled() {
				}

				@Override
				public void onFileProcessed(Charger.FileEntry entry) {
				}

				@Override
				public void onTaskCompleted() {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					List<CloudItem> items = selectionManager.getSelectedItems(selectedItems);
					Uri uri = Uri.fromFile(new File(items.get(0).getData()));
					sharedFilePath = items.get(0).getData();
					ActivityBackupAudioMenu.this.exitEditMode();
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("audio/*");// 分享文件类型
					startActivityForResult(Intent.createChooser(intent, getString(R.string.share)), REQUEST_CODE_SHARE);
				}
			});
		}
	}

	private void reloadList() {
		// Builds a new adapter instead of filtering the old one, so rows removed by a delete
		// disappear. It then leaves edit mode.
		adapter = new AudioBackupMenuAdapter(type, activity, keyword, tagId, onePhone);
		listMain.setAdapter(adapter);
		selectedItems = (LinkedList<CloudItem>) adapter.getCurrentList();
		updateEmptyView();
		exitEditMode();
	}

	private void onDeleteFinished(List<Charger.FileEntry> filesNeverBackupedUp) {
		// Runs for both a completed and a canceled delete, since part of the selection may already
		// be gone. The reload is posted to the UI thread so the views are always changed there.
		type = 1;
		AppLogger.debug("ActivityBackupAudioMenu", "onTaskCompleted");
		runOnUiThread(new Runnable() {
			public void run() {
				reloadList();
			}
		});
	}


	private void deleteSelected() {
		synchronized (this) {
			// The list given here is the whole current list; the handler is expected to act only
			// on the items selected in it.
			selectionManager.deleteCloudItems(this, selectedItems, new FileListCallback() {
				@Override
				public void onTaskProgress(Charger.FileEntry entry) {
					AppLogger.debug("ActivityBackupAudioMenu", "onTaskProgress");
				}

				@Override
				public void onTaskCompleted(List<Charger.FileEntry> paramList) {
					AppLogger.debug("ActivityBackupAudioMenu", "onTaskCompleted");
					ActivityBackupAudioMenu.this.onDeleteFinished(paramList);
				}

				@Override
				public void onTaskCanceled(List<Charger.FileEntry> paramList) {
					AppLogger.debug("ActivityBackupAudioMenu", "onTaskCanceled");
					ActivityBackupAudioMenu.this.onDeleteFinished(paramList);
				}

			});
		}
	}

	/**
	 * refresh the cloud files list
	 */
	private void refreshList() {
		// Keeps the existing adapter and asks it to reload its cloud items for the current type. A
		// new adapter is built only if none exists, with no keyword.
		if (adapter == null) {
			adapter = new AudioBackupMenuAdapter(type, activity, null, tagId, onePhone);
			listMain.setAdapter(adapter);
		} else {
			adapter.refreshCloudItems(type);
		}
		selectedItems = (LinkedList<CloudItem>) adapter.getCurrentList();
		updateEmptyView();
	}
}
