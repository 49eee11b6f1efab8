/*
 * Shows the document category as a list or grid of items and lets the user pick them or act on
 * them, depending on the static type. At creation, types 0 and 2 get a selection layout: taps
 * toggle items, the category object tracks the selected count and size, and confirming copies
 * those into its checked fields. Any other type gets a browsing layout with sort buttons, a
 * grid/list switch, search and an add button. There a long press or the edit button enters edit
 * mode (type 2) to rename, share, delete, download or show details of selected items, and leaving
 * sets type to 1. The sort choice and view mode persist in the "doc_file_list_type" preferences,
 * and the list is rebuilt and re-sorted after searches, renames, deletions and backups.
 */
package com.dorvino.neptu.ui.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.CacheConfig;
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
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.DocumentSelectAdapter;
import com.dorvino.neptu.ui.adapter.FileDetailAdapter2;
import com.dorvino.neptu.ui.vault.ActivityVaultFilePreview;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.PinyinConverter;
import com.dorvino.neptu.util.UiHelper;
import com.tencent.smtt.sdk.TbsReaderView;

import common.util.CommonUtils;
import common.util.FileUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * As a DataChangeListener it refreshes the adapter in onDataChanged. The reader callback it also
 * implements is answered by an empty onCallBackAction.
 */
public class ActivityBackupDoc extends ActivityBase implements DataChangeListener, TbsReaderView.ReaderCallback {

	/**
	 * True when the intent extras asked for one phone's files. Types 0 and 2 force it back to
	 * false.
	 */
	private boolean onePhone = false;
	/**
	 * Search filter handed to the adapter. A non-null value at creation also hides the add button
	 * and the search box.
	 */
	private String keyword = null;
	/**
	 * Set by a long press so ItemClickListener ignores the click that can follow it. Without it,
	 * the item just selected would be toggled back off.
	 */
	private boolean skipNextClick = false;
	/**
	 * True after a submitted search. While set, the back key and back button clear the search and
	 * reload instead of leaving.
	 */
	private boolean searching = false;
	/**
	 * Row values for the detail panel. fillDetails rebuilds it in the same order as detailLabels.
	 */
	private List<String> detailValues = new ArrayList<String>();
	private List<String> detailLabels = new ArrayList<String>();
	/**
	 * Overlay over the list in the browsing layout. It is hidden with INVISIBLE, and onKeyDown and
	 * the tap handlers check that visibility.
	 */
	private RelativeLayout detailLayout;
	private ListView detailList;
	private FileDetailAdapter2 detailAdapter;

	/**
	 * Last text reported by the rename dialog's input listener, read when the dialog is confirmed.
	 */
	private String newName;
	private FileLabelHandler labelHandler = FileLabelHandler.getInstance();
	
	/**
	 * Static mode flag, so every instance shares it. At creation 0 and 2 pick the selection
	 * layout; in the browsing layout edit mode switches it between 1 and 2. Almost every handler
	 * branches on it.
	 */
	public static int type;
	
	protected final CloudHandler fileManager = CloudHandler.getInstance();

	/**
	 * Request code for the add screen. A RESULT_OK answer sets type to 1 and may back up the
	 * category.
	 */
	public static final int REQUEST_CODE_ADD = 6384;
	/**
	 * Request code for the preview screen. A RESULT_OK answer empties the preview cache directory.
	 */
	public static final int REQUEST_CODE_PREVIEW = 6388;

	/**
	 * Document category whose selected and checked counters this screen updates. It comes from
	 * CategoryManager for type 0 and from SyncHandler otherwise.
	 */
	private WpsDocCategory category;

	ListView listView;
	GridView gridView;
    DocumentSelectAdapter adapter;

	private RelativeLayout emptyLayout;

	RadioGroup radioGroup;
	ImageButton switchButton;
	Button confirmButton;
	LinearLayout settingLayout;
	TextView selectedText;
	LinearLayout moreLayout;

	httpInterface serverConnection;

	/**
	 * Items the adapter currently shows, replaced by the sorted list after each reload. Selection,
	 * details, rename, share, download and delete all read from it.
	 */
	private LinkedList<CloudItem> items;

	// phone tag id of the listed files, -1 for all phones
	private int tagId;
	
	/**
	 * Static, and read only in onCreate to decide whether the right title button starts as "cancel
	 * select all".
	 */
	public static boolean all_check;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras use "keywords" for one phone and "keyword" otherwise. Without extras the
        // plain string extra is used and all phones are listed (tagId -1).
        super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			onePhone = bundle.getBoolean("onePhone");
			if (onePhone) {
				keyword = bundle.getString("keywords");
				tagId = bundle.getInt("TagId");

				AppLogger.info("ActivityBackupDoc",
						"from one phone,keywords is " + keyword + " TagId is "
								+ tagId);
			} else {
				keyword = bundle.getString("keyword");
				tagId = -1;
				
				AppLogger.info("ActivityBackupDoc",
						"from all,keywords is " + keyword);
			}
		} else {
			keyword = getIntent().getStringExtra("keyword");
			tagId = -1;
		}


		// Selection layouts always use tag 0 and never the one-phone mode, whatever the extras
		// said.
		if (type == 0 || type == 2) {
			tagId = 0;
			onePhone = false;
			category = (type == 0 ? (WpsDocCategory) CategoryManager.getInstance()
					.getCategory(CategoryCode.DOCUMENT) : (WpsDocCategory) SyncHandler
					.getInstance().getCategory(CategoryCode.DOCUMENT));

			// setContentView must come before initViews, which looks up the views.
			// loadItems and restoreViewMode below rely on what it sets up.
			setContentView(R.layout.backup_audio_menu);
			initViews();
			initTitleViews();
			// The right button's label is what toggleSelectAll later reads back to decide between
			// selecting and clearing.
			int title = R.string.select_all;
			if(all_check){
				title = R.string.cancel_select_all;
			}
			setButtonTitleRightClick(title, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleSelectAll();
				}
			});
		} else {
			// Browsing layout: unlike the selection branch, it also calls initSearch before the
			// title views.
			category = (WpsDocCategory) SyncHandler.getInstance().getCategory(CategoryCode.DOCUMENT);
			setContentView(R.layout.vault_file_list);
			initViews();
			initSearch();
			initTitleViews();
			// The add button opens ActivityBackupDocAdd with scan set. Its answer arrives in
			// onActivityResult under REQUEST_CODE_ADD.
			setButtonTitleRightImageClick(R.mipmap.add, new OnClickListener(){

				@Override
				public void onClick(View arg0) {

					AppLogger.debug("ActivityBackupDoc", "startBackup activity for result");
					Intent intent = new Intent(activity,
							ActivityBackupDocAdd.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("scan", true);
					bundle.putInt("requestCode", REQUEST_CODE_ADD);
					intent.putExtras(bundle);

					startActivityForResult(intent, REQUEST_CODE_ADD);

				}
			});

			// When listing another phone's files (a tag other than the current one, and not -1),
			// adding is not offered.
			if (tagId != FileLabelHandler.getInstance().getCurrentTagId() && tagId != -1) {
				hideTitleRightImage();
			}

			// Any specific tag, including the current phone's, gets the per-phone background.
			if (tagId != -1) {
				View v = findViewById(R.id.vault_file_list_layout);
				v.setBackgroundResource(R.mipmap.by_phone_bg);
			}

			// A list opened already filtered by a keyword offers neither adding nor a new search.
			if(keyword != null){
				hideTitleRightImage();
				hideSearchLayout();
			}

			// The second right image toggles edit mode on and off.
			setButtonTitleRightImage2Click(R.drawable.button_edit, new OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleEditMode();
				}
			});

		}


		setTitle(getString(R.string.document));
		setButtonTitleLeftClick(backListener);

		// In type 0 loadItems creates the adapter that restoreViewMode then attaches, so this
		// order matters.
		loadItems();
		restoreViewMode();

		// Every mode except type 0 calls setSensitivePage.
		if(type != 0){
			setSensitivePage();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops and drops the connection, if any, before the base class tears down.
		if (serverConnection != null) {
			serverConnection.stop();
			serverConnection = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSearchSubmit(String keywords) {
		// An empty query only shows the search hint as an error and leaves the list and the
		// searching flag unchanged.
		if (CommonUtils.isNullOrEmpty(keywords)) {
			UiHelper.showErrorToast(activity, getString(R.string.hint_search));
		} else {
			searching = true;
			AppLogger.debug("ActivityBackupDoc", "search doc,keyword:" + keywords);
			// keyword must be set before loadItems, which outside type 0 rebuilds the adapter
			// with it.
			keyword = keywords;

			// loadItems runs on this thread, so the loading message is up only while the list is
			// rebuilt and sorted.
			DialogHelper.showLoadingMessage(ActivityBackupDoc.this, getString(R.string.searching));
			loadItems();

			DialogHelper.dismissLoading();
		}

	}

    @Override
    protected void onPause() {
        super.onPause();
    }

   	@Override
   	protected void onResume() {
   		super.onResume();
   		
   		// Refreshes the size label. updateSelectedSize writes it only when its argument is 0.
   		updateSelectedSize(type);

		// detailList exists only in the browsing layout. There type 2 means edit mode, and the
		// open detail rows are rebuilt from the current selection.
		if(type == 2 && detailList != null){
			fillDetails();
		}
    }
   	
   	private void loadItems(){
 	    // Type 0, or any selection layout (no sort buttons), builds its adapter once, in list mode,
 	    // with every item selected or cleared according to the category's saved flag. The browsing
 	    // layout reloads the list instead.
 	    if (type == 0 || radioGroup == null) {
	        if (adapter == null) {
				// A null keyword: the selection layouts never filter. tagId and onePhone were
				// fixed in onCreate.
				adapter = new DocumentSelectAdapter(type, activity, null,tagId, onePhone);
				// Only type 2 keeps the adapter's items, which the cloud-item selection path uses.
				// Type 0 works on FileModel objects instead.
				if (type == 2) items = (LinkedList<CloudItem>) adapter.getItems();
				adapter.setDisplayMode(1);
				
				// This local comes from the category and hides the static field of the same name.
				boolean all_check = category.isSelected();
	        	adapter.selectAllItems(all_check);
	        	setButtonTitleRightStatus(all_check);
	        	listView.setAdapter(adapter);
	        }
   	  } else {
   		// Each browsing reload builds a new adapter, so sorting and the search keyword are applied
   		// from scratch.
   		reloadList();
  	  }
   	}
   	
   	private LinkedList<CloudItem> sortItems(LinkedList<CloudItem> items,int sort){
   		// Codes 1, 2 and 3 sort by modified time, name and type. Any other code returns this empty
   		// list.
   		LinkedList<CloudItem> result = new LinkedList<CloudItem>();
   		
   		if (sort == 1) {
			result = sortByModifiedTime(items);
		} else if (sort == 2) {
			result = sortByName(items);
		} else if (sort == 3) {
			result = sortByType(items);
		}
   		return result;
   	}
   	
   	private void reloadList(){
		// The adapter is rebuilt with the current keyword. A search and its clearing both go
		// through here.
		adapter = new DocumentSelectAdapter(type, activity, keyword,tagId, onePhone);
		items = (LinkedList<CloudItem>) adapter.getItems();
		// When the adapter has no item list, nothing is sorted, attached or shown as empty.
		if(items != null){
			 // The checked sort button picks the order. With none checked, the adapter's own order
			 // stays.
			 switch (radioGroup.getCheckedRadioButtonId()) {
			        case R.id.radio_1:
			        	items = sortItems(items,1);
			            break;

			        case R.id.radio_2:
			        	items = sortItems(items,2);
			            break;

					case R.id.radio_3:
               			items = sortItems(items, 3);
						break;
			        default:
			            break;
			    }
			
			adapter.setCloudItems(items);
			// Display mode comes from the saved preference (0 grid, 1 list). The new adapter is
			// then attached to the matching view.
			adapter.setDisplayMode(getSavedViewType());
			if (adapter.displayMode == 1) {
        	    showList();
        	    listView.setAdapter(adapter);
        	} else if (adapter.displayMode == 0) {
        	    showGrid();
        	    gridView.setAdapter(adapter);
        	}
			updateEmptyView();
		}  
    }

	@Override
    public void onDataChanged() {
		adapter.notifyDataSetChanged();
    }
	
	final void toggleSelectAll() {
		// Infers the current state from the button label. If it reads "select all", everything is
		// selected and the label flips to "cancel select all", and the reverse when clearing.
		String title = buttonTitleRight.getText().toString();
		String select = getString(R.string.select_all);
		boolean checkAll = title.equals(select);
		buttonTitleRight.setText(checkAll ? getString(R.string.cancel_select_all) : getString(R.string.select_all));
		// Type 0 goes through the FileModel path. Other types use the cloud-item path, with the
		// adapter count or 0 as the new total.
		if(type == 0){
			onCheckedStatusChanged(checkAll ? adapter.getCount() : 0, null);
		} else {
			onCloudItemCheckedStatusChanged(checkAll ? adapter.getCount() : 0, null);
		}
    }

	public void onCloudItemCheckedStatusChanged(int cnt, CloudItem item) {
		// A null item means select all (cnt > 0) or none (cnt 0), with cnt stored as the new
		// count. Otherwise cnt is a delta: cnt * size is added to the selected size and cnt to the
		// count.
		if(item == null){
        	selectAll(cnt == 0 ? false : true);
        	
			adapter.notifyDataSetChanged();
			category.setSelectedCount(cnt);
		} else {
			long size = item.getSize();
			category.setSelectedSize(category.getSelectedSize() + cnt * size);
			category.setSelectedCount(category.getSelectedCount() + cnt);
		}
        // The category counts as selected exactly while at least one item is selected.
        category.setSelected(
				(category.getSelectedCount() > 0 ? true : false));

		updateSelectedSize(2);
    }

	private void selectAll(boolean all_check){
		// Sets every item's flag and, when selecting, totals their sizes. For items of 10, 20 and
		// 30 bytes the selected size becomes 60, and clearing makes it 0.
		long totalSize = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			CloudItem item = (CloudItem) adapter.getItem(i);
			item.setSelected(all_check);

			if (all_check) {
				totalSize += item.getSize();
			}
		}
		category.setSelectedSize(totalSize);
	}
	
	private void updateSelectedSize(int type){
		// The parameter hides the static type. The label is looked up again on each call.
		selectedText = (TextView) findViewById(R.id.text_selected);
		if (type == 0) {
			long size = category.getSelectedSize();
			String text = StorageUtils.formatGigabytes(size);
			selectedText.setText("(" + text + ")");
		}
	}

	final void exitEditMode() {
		// Uses the edit views made by initEdit in the browsing layout. It clears every selection
		// and restores the normal title and the "select all" label.
		layout_edit.setVisibility(View.GONE);

		adapter.setListType(1);
		adapter.setSelectAll(false);
		type = 1;
		layout_title1.setVisibility(View.VISIBLE);
		layout_title2.setVisibility(View.GONE);
		adapter.selectAllItems(false);
		button_select.setText(getString(R.string.select_all));
	}

	final void enterEditMode() {
		// type becomes 2 only when an adapter exists. The edit buttons start disabled because
		// nothing is selected yet.
		layout_edit.setVisibility(View.VISIBLE);

		if (adapter != null) {
			AppLogger.debug("ActivityBackupDoc", "change type");
			type = 2;
			adapter.setListType(2);
			adapter.setSelectAll(true);
		}
		updateEditButtons(false, false);
		layout_title1.setVisibility(View.GONE);
		layout_title2.setVisibility(View.VISIBLE);

	}

	/**
	 * Callers pass enable = exactly one item selected and hastitle = any item selected. So rename,
	 * share and detail work only on a single selection.
	 */
	void updateEditButtons(boolean enable, boolean hastitle) {
		ImageView id_button_select_item1 = (ImageView) findViewById(R.id.image_icon6);
		TextView text_view = (TextView) findViewById(R.id.rename_text);
		ImageView id_button_share_item1 = (ImageView) findViewById(R.id.image_icon10);
		TextView text_view_share = (TextView) findViewById(R.id.share_text);
		ImageView id_button_detail_item1 = (ImageView) findViewById(R.id.image_icon11);
		TextView text_view_detail = (TextView) findViewById(R.id.detail_text);
		// Skipped when the edit bar was never set up. setEditStatus still gets hastitle.
		if (edit_rename != null) {
			if (enable) {
				edit_rename.setClickable(true);
				id_button_select_item1.setImageResource(R.drawable.edit_rename);
				text_view.setTextColor(getResources().getColor(R.color.edit_text_active_color));

				edit_share.setClickable(true);
				id_button_share_item1.setImageResource(R.drawable.edit_share);
				text_view_share.setTextColor(getResources().getColor(R.color.edit_text_active_color));

				edit_detail.setClickable(true);
				id_button_detail_item1.setImageResource(R.drawable.edit_detail);
				text_view_detail.setTextColor(getResources().getColor(R.color.edit_text_active_color));
			} else {
				edit_rename.setVisibility(View.VISIBLE);
				edit_rename.setClickable(false);
				id_button_select_item1.setImageResource(R.mipmap.edit_rename_d);
				text_view.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

				edit_share.setClickable(false);
				id_button_share_item1.setImageResource(R.mipmap.edit_share_d);
				text_view_share.setTextColor(getResources().getColor(R.color.edit_text_normal_color));

				edit_detail.setClickable(false);
				id_button_detail_item1.setImageResource(R.mipmap.edit_detail_d);
				text_view_detail.setTextColor(getResources().getColor(R.color.edit_text_normal_color));
			}
		}
		setEditStatus(hastitle);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the innermost state first: the detail overlay, then edit mode, then an
		// active search, and only then the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(type == 2 && detailLayout != null){
				if(detailLayout.getVisibility() == View.VISIBLE){
					detailLayout.setVisibility(View.INVISIBLE);
					setEditButtonsEnabled(true);
					return true;
				}
			}
			if (layout_edit != null) {
				if (layout_edit.getVisibility() == View.VISIBLE) {
					exitEditMode();
					return true;
				} else if (searching) {
					keyword = null;
					searching = false;
					clearSearch();
					loadItems();
					
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			} else {
				// Without an edit bar, the selection layout in type 0 clears the whole selection
				// before the default back handling.
				if(type == 0){
	   				onCheckedStatusChanged(0, null);
	   			}

				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
    }
	
	private void renameSelected(){
		// Only the first selected item is renamed. With nothing selected no dialog appears.
		List<CloudItem> itemList = fileManager.getSelectedItems(items);
		if (itemList != null && itemList.size() > 0) {
			CloudItem defaultItem = itemList.get(0);
			String filename = defaultItem.getName();
			// The dialog is prefilled with the name minus its extension. The extension is added
			// back on confirm.
			String nameNoExt= FileUtils.getBaseName(filename);
			
			DialogHelper.showWithInput(this,
					getString(R.string.input_file_name), getString(R.string.confirm), new DialogHelper.ConfirmListener() {
				@Override
				public void onConfirm() {
					// An empty name only warns and hides the keyboard; the dialog's confirm action
					// ends there.
					if(newName.equals("")){
						UiHelper.showWarningToast(activity, getString(R.string.error_empty_name));
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						
					} else {
						// Reattaches the old extension. For "report.docx" and the input "notes"
						// the new name is "notes.docx".
						String fullName = newName + "." + FileUtils.getExtension(filename);
						// A name already present in the category is refused with a warning instead
						// of a rename.
						boolean sameName = category.checkDosIsExists(fullName);
						if(!sameName){
							fileManager.renameFile(activity, defaultItem.getEntry(), fullName, new FileTaskListener(){

								@Override
								public void onFileProcessed(Charger.FileEntry entry) {}

								@Override
								public void onTaskCanceled() {
								}

								@Override
								public void onTaskCompleted() {

									UiHelper.showInfoToast(activity,
											getString(R.string.rename_success_tips));

									// type is set to 1 before reloadList so the new adapter is
									// built in normal mode. exitEditMode then clears edit state.
									type = 1;
									reloadList();
									exitEditMode();
								}
							});
							
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						} else {
							UiHelper.showWarningToast(activity,  getString(R.string.samename));
							
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
			}, getString(R.string.cancel), new DialogHelper.ConfirmListener() {
				@Override
				public void onConfirm() {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}, nameNoExt, new DialogHelper.InputListener() {
				@Override
				public void onInput(String filename) {
					AppLogger.info("ActivityBackupDoc",
							"input string is " + filename);
					newName = filename;
				}
			});
		}
	}
	
	final void initViews() {
		listView = (ListView) findViewById(R.id.list_main);

		// Both the confirm button and the setting row run confirmListener.
		if (type == 0 || type == 2) {
			confirmButton = (Button) findViewById(R.id.button_ok);
			confirmButton.setOnClickListener(confirmListener);
			settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
			confirmButton.setText(getString(R.string.confirm));
			settingLayout.setOnClickListener(confirmListener);

			selectedText = (TextView) findViewById(R.id.text_selected);
		} else {
			// initEdit provides the edit bar and buttons that the handlers below and the edit-mode
			// methods use.
			initEdit();
			edit_more.setVisibility(View.VISIBLE);
			TextView text_view_edit_more = (TextView) findViewById(R.id.more_text);
			text_view_edit_more.setTextColor(getResources().getColor(R.color.edit_text_active_color));

			initDetailLayout();

			initSelectTitle(getString(R.string.document));

			button_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitEditMode();
				}
			});

			// Flips all items by the button's label. It then recomputes which edit buttons apply
			// from the new selection count.
			button_select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (button_select.getText().toString().equals(getString(R.string.select_all))) {
						button_select.setText(getString(R.string.cancel_select_all));
						adapter.selectAllItems(true);
					} else {
						button_select.setText(getString(R.string.select_all));
						adapter.selectAllItems(false);
					}

					updateEditButtons(fileManager.getSelectedItems(items).size() == 1,
							fileManager.getSelectedItems(items).size() != 0);

				}
			});

			edit_rename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					renameSelected();
				}
			});

			edit_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareItems();
				}
			});

			edit_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteItems();
				}
			});

			edit_move.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// The paste button starts pasteItems, which downloads through the file manager.
			edit_paste.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pasteItems();
				}
			});

			edit_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Details open only for exactly one selected item. While the overlay shows,
					// the edit buttons are disabled, and a tap on the overlay hides it and
					// re-enables them.
					if(fileManager.getSelectedItems(items).size() == 1){

						fillDetails();

						detailLayout.setVisibility(View.VISIBLE);
						setEditButtonsEnabled(false);
						detailLayout.setClickable(true);
						detailLayout.setOnClickListener(new OnClickListener(){
							
							@Override
							public void onClick(View v) {
								if(detailLayout.getVisibility() == View.VISIBLE){
									detailLayout.setVisibility(View.INVISIBLE);
									setEditButtonsEnabled(true);
								}
							}
						});
					}
				}
			});

			edit_more.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Positions the "more" panel first, then shows the popup with the detail and
					// share handlers and the current selection count.
					showMoreMenu();
					PopupManager.showMoreFilePopup(activity, layout_edit, listenerDetail, listenerShare,
							fileManager.getSelectedItems(items).size(), moreLayout);
				}
			});

			// Same as the share button, but dismisses the popup first.
			listenerShare = new OnClickListener(){
				@Override
				public void onClick(View v) {
					PopupManager.dismissMoreFilePopup();
					shareItems();
				}
			};

			// Same as the detail button, but dismisses the popup first.
			listenerDetail = new OnClickListener(){
				@Override
				public void onClick(View v) {
					PopupManager.dismissMoreFilePopup();
					if(fileManager.getSelectedItems(items).size() == 1){

						fillDetails();

						detailLayout.setVisibility(View.VISIBLE);
						setEditButtonsEnabled(false);
						detailLayout.setClickable(true);
						detailLayout.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								if(detailLayout.getVisibility() == View.VISIBLE){
									detailLayout.setVisibility(View.INVISIBLE);
									setEditButtonsEnabled(true);
								}
							}
						});
					}
				}
			};


			listenerCut = new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupManager.dismissMoreFilePopup();
				}

			};

			// 粘贴
			listenerPaste = new OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupManager.dismissMoreFilePopup();
				}

			};

			// Edit mode starts hidden. enterEditMode shows the bar.
			layout_edit.setVisibility(View.GONE);
			
			switchButton = (ImageButton) findViewById(R.id.button_switch);
		    switchButton.setOnClickListener(switchListener);
		    
	        // The grid uses the same click handlers as the list, so selection and opening work in
	        // both modes.
	        gridView = (GridView) findViewById(R.id.grid_main);
	        gridView.setOnItemClickListener(new ItemClickListener());
	        gridView.setOnItemLongClickListener(new ItemLongClickListener());
	        
	        emptyLayout=(RelativeLayout)findViewById(R.id.nullList);

			radioGroup = (RadioGroup) findViewById(R.id.radio_group);
	        // Saves the chosen sort, rebuilds the list, then shows whichever view the rebuilt
	        // adapter's display mode names.
	        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					saveDataType(checkedId);
					loadItems();
					if (adapter.getDisplayMode() == 0) {
			    		showGrid();
			        } else if (adapter.getDisplayMode() == 1) {
			        	showList();
			        }
				}
			});
	        radioGroup.check(R.id.radio_1);

		}

		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new ItemClickListener());
		listView.setOnItemLongClickListener(new ItemLongClickListener());

		// Panel positioned by showMoreMenu.
		moreLayout = (LinearLayout)this.findViewById(R.id.linearLayout_more);
	}

	private void initDetailLayout(){
		detailLayout = (RelativeLayout)findViewById(R.id.layout_detail);
		detailLayout.setVisibility(View.INVISIBLE);
		// The detail list has the same id as the main list, so it is looked up inside detailLayout
		// to avoid getting the main one.
		detailList = (ListView)detailLayout.findViewById(R.id.list_main);
	}

	private void fillDetails(){
		// Describes the first selected item. With nothing selected the panel keeps its previous
		// contents.
		if(fileManager.getSelectedItems(items).size() > 0){
			CloudItem defaultItem = (CloudItem) fileManager.getSelectedItems(items).get(0);

			detailValues.clear();
			// Stored times are multiplied by 1000, so they are treated as seconds; 1500 becomes
			// 1500000 ms.
			detailValues.add(CommonUtils.formatDateTime(defaultItem.getCreateTime()*1000L));
			detailValues.add(CommonUtils
					.formatDateTime(defaultItem.getTimeIntervalSince1970() * 1000L));

			// The source phone's name is shown only for entries newer than version 2 that carry a
			// non-zero phone tag. Otherwise the row reads "unknown".
			if(defaultItem.getEntry().getVersion() > 2&&defaultItem.getEntry().getPhoneTagId() != 0){
				detailValues.add(labelHandler.getPhoneTagName(defaultItem.getEntry().getPhoneTagId()));
			} else {
				detailValues.add(getString(R.string.unknown));
			}
			detailValues.add(labelHandler.getFileLabelText(defaultItem.getEntry()));
			detailValues.add(defaultItem.getName());
			detailValues.add(getString(R.string.add_tag));

			// Labels are added in the same order as the six values above, so each row pairs up by
			// index.
			detailLabels.clear();
			detailLabels.add(getString(R.string.create_time));
			detailLabels.add(getString(R.string.backup_time));
			detailLabels.add(getString(R.string.backup_from));
			detailLabels.add(getString(R.string.tag));
			detailLabels.add(getString(R.string.file_name));
			detailLabels.add(getString(R.string.add_tag));

			TextView detail_name = (TextView) findViewById(R.id.detail_name);
			TextView detail_size = (TextView) findViewById(R.id.detail_size);
			detail_name.setText(getString(R.string.document));
			detail_size.setText(CommonUtils.formatFileSize(defaultItem.getSize()));

			detailAdapter = new FileDetailAdapter2(defaultItem.getEntry(), activity, detailValues, detailLabels);
			detailList.setAdapter(detailAdapter);// 给ListView设置适配器
			// Sizes the list to its rows so the panel shows every detail.
			detailAdapter.fitListHeight(detailList);
		}
	}

	/**
	 * Used while the detail overlay is up. It switches rename, delete, paste, share and detail
	 * between clickable with active icons and unclickable with dimmed icons.
	 */
	private void setEditButtonsEnabled(boolean enabled) {
		ImageView id_button_select_item1 = (ImageView) findViewById(R.id.image_icon6);
		ImageView id_button_delete_item = (ImageView) findViewById(R.id.image_icon1);
		ImageView id_button_download_item = (ImageView) findViewById(R.id.image_icon3);
		ImageView id_button_share_item = (ImageView) findViewById(R.id.image_icon10);
		ImageView id_button_detail_item = (ImageView) findViewById(R.id.image_icon11);
		edit_rename.setClickable(enabled);
		edit_delete.setClickable(enabled);
		edit_paste.setClickable(enabled);
		edit_share.setClickable(enabled);
		edit_detail.setClickable(enabled);
		if (enabled) {
			id_button_select_item1.setImageResource(R.drawable.edit_rename);
			id_button_delete_item.setImageResource(R.drawable.edit_delete);
			id_button_download_item.setImageResource(R.drawable.edit_download);
			id_button_share_item.setImageResource(R.drawable.edit_share);
			id_button_detail_item.setImageResource(R.drawable.edit_detail);
		} else {
			id_button_select_item1.setImageResource(R.mipmap.edit_rename_d);
			id_button_delete_item.setImageResource(R.mipmap.icon_edit_delete_d);
			id_button_download_item.setImageResource(R.mipmap.edit_download_d);
			id_button_share_item.setImageResource(R.mipmap.edit_share_d);
			id_button_detail_item.setImageResource(R.mipmap.edit_detail_d);
		}
	}

	private void toggleEditMode() {
			
		// The edit bar's visibility, not the type field, decides which way to toggle.
		if (layout_edit.getVisibility() == View.VISIBLE) {
			exitEditMode();
		} else {
			enterEditMode();
		}
	}

	class ItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {

			// In normal mode a tap opens the item. The file is fetched into the preview cache
			// under the entry's name, and a preview starts if its type has a known MIME.
			if (type == 1) {
				CloudItem item = (CloudItem) adapter.getItem(position);
				final String path = CacheConfig.CacheDirs.getPreviewDir() + "/" + item.getEntry().getName();
				item.getEntry().setData(path);
				AppLogger.info("ActivityBackupDoc", "stored in path " + path);
				String prompt = getString(R.string.file_loading);

				fileManager.openCloudItem(activity, item, new FileTaskListener() {

					@Override
					public void onTaskCompleted() {
						File originFile;
						// If the fetched file landed somewhere other than the preview path, it is
						// copied there and the original deleted. A failed copy logs and skips the
						// preview.
						if(!item.getEntry().getData().equals(path)){
							try {
								FileUtils.copyFile(item.getEntry().getData(), path);
								originFile = new File(item.getEntry().getData());
								originFile.delete();
							} catch (Exception e) {
								AppLogger.info("ActivityBackupDoc", "copy file failed");
								return;
							}
						} else {
							AppLogger.info("ActivityBackupDoc", "do not need copy file");
						}

						if(!WpsDocCategory.getMIMEType(FileUtils.getExtension(path)).equals("unknown")) {
							Intent intent = new Intent(activity,
									ActivityVaultFilePreview.class);
							String backupPath = path;

							Bundle bundle = new Bundle();
							bundle.putString("filepath", backupPath);
							bundle.putInt("requestCode", REQUEST_CODE_PREVIEW);
							intent.putExtras(bundle);

							startActivityForResult(intent, REQUEST_CODE_PREVIEW);
						}
					}

					@Override
					public void onTaskCanceled() {
					}

					@Override
					public void onFileProcessed(Charger.FileEntry entry) {
					}

				}, true, prompt);

			}

			// Swallows the click that follows a long press, which has already selected the item.
			if (skipNextClick) {
				skipNextClick = false;
				return;
			}

			// Edit mode: the tap toggles the item and recomputes which edit buttons apply. ca and
			// ca2 are the same adapter entry.
			if (type == 2) {
				final CloudItem ca = (CloudItem) adapter.getItem(position);
				CloudItem ca2 = (CloudItem) adapter.getItem(position);
				ca2.setSelected(!ca2.isSelected());
				ca.setSelected(ca2.isSelected());
				adapter.notifyDataSetChanged();
				updateEditButtons(fileManager.getSelectedItems(items).size() == 1,
						fileManager.getSelectedItems(items).size() != 0);
			}
			
			// Selection mode: the tap toggles the file and reports +1 or -1 so the category's
			// count and size follow.
			if (type == 0) {
				final FileModel ca = (FileModel) adapter.getItem(position);
				FileModel ca2 = (FileModel) adapter.getItem(position);
				ca2.setSelected(!ca2.isSelected());
				ca.setSelected(ca2.isSelected());
				onCheckedStatusChanged((ca.isSelected() ? 1 : -1), ca);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	class ItemLongClickListener implements OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
			
			// Long press does nothing in the selection layout.
			if(type == 0) return false;
			
			// Outside edit mode, a long press enters it and selects the pressed item. Returning
			// false leaves the event unconsumed, which is why skipNextClick is set.
			if(type != 2){
				skipNextClick = true;
				toggleEditMode();
				
				final CloudItem ca = (CloudItem) adapter.getItem(position);
				CloudItem ca2 = (CloudItem) adapter.getItem(position);
				ca2.setSelected(!ca2.isSelected());
				ca.setSelected(ca2.isSelected());
				adapter.notifyDataSetChanged();
				updateEditButtons(fileManager.getSelectedItems(items).size() == 1, fileManager.getSelectedItems(items).size() != 0);
			}
			return false;
		}	
	}

	
	OnClickListener switchListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Switches to the other mode. Any display mode other than 0 or 1 is ignored.
			switch (adapter.displayMode) {
			case 0:
				showList();
				break;
			case 1:
				showGrid();
				break;
			default:
				break;
			}
		}
	};
	
	OnClickListener confirmListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Commits the working selection: the selected count, flag and size are copied into the
			// category's checked fields before closing.
			AppLogger.info("ActivityBackupDoc",
					"music select count  = " + category.getSelectedCount());
			category.setCheckedCount(category.getSelectedCount());
			AppLogger.info("ActivityBackupDoc",
					"music checked count  = " + category.getCheckedCount());
			category.setChecked(category.isSelected());
			category.setCheckedSize(category.getSelectedSize());
			activity.finish();
		}
	};
	
	OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
				// In type 0 leaving by the title back button throws the working selection away.
				if(type == 0){
					category.setSelectedCount(0);
					category.setSelectedSize(0);
					category.setAllFilesSelected(false);
					category.setSelected(false);
				}
				
				// During a search the button only clears it and reloads; otherwise the activity
				// closes.
				if(searching){
					keyword = null;
					searching = false;
					clearSearch();
					loadItems();
				} else {
					finish();
				}
			}
	};

	final void showGrid() {
	    // Saves grid as 0 and detaches the list so only one view holds the adapter. The switch
	    // icon then shows the list mode it would switch to.
	    saveViewType(0);
	    adapter.setDisplayMode(0);
	    gridView.setAdapter(adapter);
	    gridView.setVisibility(View.VISIBLE);
	    listView.setAdapter(null);
	    listView.setVisibility(View.GONE);
	    switchButton.setImageResource(R.mipmap.list);
    }

    /**
     * List mode, saved as 1; the mirror of showGrid.
     */
    final void showList() {
         saveViewType(1);
        adapter.setDisplayMode(1);
        gridView.setAdapter(null);
        gridView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
	    listView.setVisibility(View.VISIBLE);
	    switchButton.setImageResource(R.mipmap.grid);
    }

    private void restoreViewMode() {

		// Selection layouts are always a plain list, with no saved sort or mode.
		if (type == 0 || type  == 2) {
            adapter.setDisplayMode(1);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
			return;
		}

		// This local hides the static type. Saved sort codes 1 and 2 select radio_2 and radio_3;
		// anything else, including no saved value, selects radio_1.
		int type = getSavedDataType();
		if (type == 1) {
			radioGroup.check(R.id.radio_2);
		} else if (type == 2) {
			radioGroup.check(R.id.radio_3);
		} else {
			radioGroup.check(R.id.radio_1);
		}

	    // A saved 1 restores list mode. Anything else, including the default 0, restores grid.
	    if (getSavedViewType() == 1) {
	        showList();
	    } else {
	        showGrid();
	    }
    }

    private int getSavedViewType() {
        SharedPreferences preferences = getSharedPreferences("doc_file_list_type", Context.MODE_PRIVATE);
        // Key "type" holds the view mode: 0 grid, 1 list, default 0.
        return preferences.getInt("type", 0);
    }

    private int getSavedDataType() {
        SharedPreferences preferences = getSharedPreferences("doc_file_list_type", Context.MODE_PRIVATE);
        // Key "dataType" holds the sort code 0, 1 or 2 that restoreViewMode maps back to a radio
        // button.
        return preferences.getInt("dataType", 0);
    }

    private void saveDataType(int  dataType){
        int type;
        // Maps radio ids to the codes restoreViewMode reads: radio_1 0, radio_2 1, radio_3 2,
        // anything else 0.
        switch(dataType) {
            case R.id.radio_1:
                type = 0;
                break;
            case R.id.radio_2:
                type = 1;
                break;

			case R.id.radio_3:
				type = 2;
				break;

            default:
                type = 0;
                break;
        }

        final SharedPreferences preferences = getSharedPreferences("doc_file_list_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dataType", type);
        // apply writes in the background; the value is readable from the preferences at once.
        editor.apply();
    }

    private void saveViewType(int type) {
        final SharedPreferences preferences = getSharedPreferences("doc_file_list_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("type", type);
        editor.apply();
    }

	public void onCheckedStatusChanged(int cnt, FileModel item) {
		int previousCnt = category.getSelectedCount();
		AppLogger.info("ActivityBackupDoc", "before cnt:" + previousCnt
				+ ",cnt:" + cnt);

		// A null item means a bulk change. The category counts as fully selected only when cnt
		// equals its total count, and the size becomes 0 or the category's full size.
		if(item == null){
        	//for all/none 
        	boolean selected = (cnt == category.getCount() ? true : false);
        	category.setSelectedCount(cnt);
        	category.setSelectedSize((cnt == 0) ? 0L : category.getSize());
        	category.setAllFilesSelected(selected);

        	adapter.selectAllItems(selected);

			adapter.notifyDataSetChanged();
        } else {
        	//update selections
            int currentCnt = previousCnt + cnt;
            long previousSize = category.getSelectedSize();
            // A positive cnt adds the item's size, any other value subtracts it. With 2 items of
            // 300 bytes selected, unselecting a 100-byte one (cnt -1) leaves 1 item and 200 bytes.
            if (cnt > 0) {
                category.setSelectedSize(previousSize + item.getSize());
            } else {
                category.setSelectedSize(previousSize - item.getSize());
            }
            category.setSelectedCount(currentCnt);
            AppLogger.debug("ActivityBackupDoc", "current cnt:" + currentCnt);
        }
		category.setSelected(
				(category.getSelectedCount() > 0 ? true : false));

		AppLogger.info("ActivityBackupDoc", "select cnt:"
				+ category.getSelectedCount());
        
        // Only type 0 shows the selected size, as "(size)" formatted in gigabytes.
        if (type == 0) {
        	if (selectedText != null) {
        	    long size = category.getSelectedSize();
                String text = StorageUtils.formatGigabytes(size);
                selectedText.setText("(" + text + ")");
            }
        }
	}

	private void clearShareCache() {
		// Deletes every file directly in the preview cache directory. It runs after a preview
		// returns RESULT_OK.
		File previewDir = CacheConfig.CacheDirs.getPreviewDir();
		File[] files = previewDir.listFiles();

		for (int i = 0; i < files.length; i++) {
			files[i].delete(); // 删除所有文件
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This local always takes the CategoryManager document category, even where the field
		// holds the SyncHandler one.
		WpsDocCategory category = (WpsDocCategory) CategoryManager.getInstance().getCategory(CategoryCode.DOCUMENT);
		AppLogger.info("ActivityBackupDoc", "onActivityResult: " + requestCode + " | " + resultCode + " isSelected " + category.isSelected());
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ADD && resultCode == RESULT_OK) {

			// After files are added, the screen returns to normal mode. The category is backed up
			// only if it is marked selected.
			type = 1;
			if (category.isSelected()) {
				backupCategory(category);
			}
		} else if (requestCode == REQUEST_CODE_PREVIEW && resultCode == RESULT_OK) {
			clearShareCache();
		}

		// 2018 is the request code shareItems uses for the share chooser. When it returns, the
		// downloaded copy is deleted whatever the result code.
		if (requestCode == 2018) {
			// the shared path is lost when the activity was recreated meanwhile
			if (sharePath != null) {
				File f = new File(sharePath);
				if (f.exists()) {
					f.delete();
				}
			}

			sharePath = null;
		}
	}

	@Override
	protected void onFilesBackedUp(List<Charger.FileEntry> entryList) {
		// A finished backup rebuilds and re-sorts the list in place.
		reloadAfterChange();
	}

	private LinkedList<CloudItem> sortByModifiedTime(
			LinkedList<CloudItem> itemList) {
		Date mDate1, mDate2;
		// Exchange sort in place, newest first: position i swaps with any later item whose time is
		// later. Times 5, 9, 7 become 9, 5, 7 and then 9, 7, 5.
		for (int i = 0; i < itemList.size() - 1; i++) {
			for (int j = i + 1; j < itemList.size(); j++) {
				mDate1 = new Date(itemList.get(i).getModifiedTime());
				mDate2 = new Date(itemList.get(j).getModifiedTime());

				if (mDate1.before(mDate2)) {
					CloudItem temp = itemList.get(i);
					itemList.set(i, itemList.get(j));
					itemList.set(j, temp);
				}
			}
		}
		return itemList;
	}

	private LinkedList<CloudItem> sortByName(LinkedList<CloudItem> itemList) {
		AppLogger.info("ActivityBackupDoc", "sortByName");
		// Buckets items by their key, sorts each bucket by the items' natural order, and joins the
		// buckets in the order of CloudItem.KEYS.
		Map<String, LinkedList<CloudItem>> nameItems = new HashMap<String, LinkedList<CloudItem>>(
				CloudItem.KEYS.length);
		for (String chr : CloudItem.KEYS) {
			nameItems.put(chr, new LinkedList<CloudItem>());
		}

		AppLogger.info("ActivityBackupDoc", "build pinyin");
		// 构建首字符映射
		for (CloudItem item : itemList) {
			nameItems.get(item.getKey()).add(item);
		}

		AppLogger.info("ActivityBackupDoc", "sort list");
		// 各个首字符映射进行排序
		for (LinkedList<CloudItem> items : nameItems.values()) {
			if (items.size() > 0) {
				Collections.sort(items);
			}
		}

		AppLogger.info("ActivityBackupDoc", "marshal result");
		// 数据列集合
		LinkedList<CloudItem> result = new LinkedList<CloudItem>();
		for (String chr : CloudItem.KEYS) {

			// This local hides the field. It is the same list object as nameItemList, so the "#"
			// rewrite below is what gets added.
			LinkedList<CloudItem> items = nameItems.get(chr);
			/*
			 * 特殊处理#号类型
			 */
			if (chr.equals("#")) {
				LinkedList<CloudItem> nameItemList = nameItems.get(chr);

				LinkedList<CloudItem> sortedItems = new LinkedList<CloudItem>();
				// In the "#" bucket, names whose converted form starts with a digit go to the back
				// in order. All others, including empty ones, go to the front in reverse order, so
				// x, 1y, z becomes z, x, 1y.
				for (CloudItem data : nameItemList) {
					String str = PinyinConverter.toPinyin(data.getEntry().getName());
					if (str.isEmpty()) {
						sortedItems.addFirst(data);
					} else {
						char s = str.charAt(0);
						if (s >= '0' && s <= '9') {
							sortedItems.add(data);
						} else {
							sortedItems.addFirst(data);
						}
					}
				}

				nameItemList.clear();
				nameItemList.addAll(sortedItems);
			}

			if (items.size() > 0) {
				result.addAll(items);
			}
		}
		return result;
	}


	private LinkedList<CloudItem> sortByType(LinkedList<CloudItem> itemList) {
		// Fixed type order, from photo through text to other. Each type's bucket is sorted by name
		// before it is appended.
		Integer[] codes = new Integer[10];
		codes[0] = ShareFileCode.FileCodePhoto.getCode();
		codes[1] = ShareFileCode.FileCodeVideo.getCode();
		codes[2] = ShareFileCode.FileCodeAudio.getCode();
		codes[3] = ShareFileCode.FileCodeWord.getCode();
		codes[4] = ShareFileCode.FileCodeXLS.getCode();
		codes[5] = ShareFileCode.FileCodePPT.getCode();
		codes[6] = ShareFileCode.FileCodePDF.getCode();
		codes[7] = ShareFileCode.FileCodeZip.getCode();
		codes[8] = ShareFileCode.FileCodeText.getCode();
		codes[9] = ShareFileCode.FileCodeOther.getCode();
		Map<Integer, LinkedList<CloudItem>> codeItems = new HashMap<Integer, LinkedList<CloudItem>>(
				codes.length);
		for (Integer code : codes) {
			codeItems.put(code, new LinkedList<CloudItem>());
		}

		// 构建
		for (CloudItem item : itemList) {
			codeItems.get(item.getTypeCode()).add(item);
		}

		// 数据列集合
		LinkedList<CloudItem> result = new LinkedList<CloudItem>();
		for (Integer code : codes) {

			if (codeItems.get(code) != null) {

				LinkedList<CloudItem> items = sortByName(codeItems.get(code));
				result.addAll(items);
			}
		}
		return result;
	}

	private void pasteItems() {
		synchronized (this) {

			// Hands the current item list to the file manager to download, and leaves edit mode
			// when the task completes.
			fileManager.downloadCloudItems(this, items,
					new FileTaskListener() {

						@Override
						public void onFileProcessed(Charger.FileEntry entry) {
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
	}

	/**
	 * File last handed to the share chooser; it is deleted when that request returns.
	 */
	private String sharePath = null;

	private void shareItems() {
		synchronized (this) {

			// Downloads the selected items for sharing. Only the first one is attached to the send
			// intent.
			fileManager.downloadCloudItemsForShare(this,
					fileManager.getSelectedItems(items),
					new FileTaskListener() {

						@Override
						public void onFileProcessed(Charger.FileEntry entry) {
						}

						@Override
						public void onTaskCanceled() {
						}

						@Override
						public void onTaskCompleted() {

							Intent intent = new Intent(
									Intent.ACTION_SEND);

							// The selection is read before exitEditMode below clears it.
							List<CloudItem> itemList = fileManager.getSelectedItems(items);
							File file = new File(itemList.get(0).getData());
							Uri uri = Uri.fromFile(file);
							sharePath = itemList.get(0).getData();
							intent.putExtra(Intent.EXTRA_STREAM, uri);

							String mime = WpsDocCategory.getMIMEType(FileUtils
									.getExtension(itemList.get(0).getName()));

							exitEditMode();

							// A file whose extension has no known MIME type gets an error toast
							// instead of a chooser.
							if(!mime.equals("unknown")) {
								intent.setType(mime);
								startActivityForResult(Intent.createChooser(intent,
										getString(R.string.share)), 2018);
							} else {
								UiHelper.showErrorToast(activity, getString(R.string.unknow_file_type));
							}
						}
					});
		}
	}

	private void deleteItems() {
		synchronized (this) {

			// Whether the deletion finishes or is canceled, the list is rebuilt in normal mode so
			// it matches what remains.
			fileManager.deleteCloudItems(this, items,
					new FileListCallback() {

						@Override
						public void onTaskProgress(Charger.FileEntry entry) {
						}

						@Override
						public void onTaskCanceled(List<Charger.FileEntry> fileEntries) {
							type = 1;
							reloadList();
							exitEditMode();
						}

						@Override
						public void onTaskCompleted(List<Charger.FileEntry> fileEntries) {
							type = 1;
							reloadList();
							exitEditMode();
						}
					});
		}
	}

	private void reloadAfterChange() {
		if (adapter == null) {
			// Creates the adapter on the first backup notice, or reloads the existing one. It then
			// re-sorts like reloadList, without switching the view mode.
			adapter = new DocumentSelectAdapter(type, activity, null, tagId, onePhone);
			listView.setAdapter(adapter);
			items = (LinkedList<CloudItem>) adapter.getItems();
		} else {
			adapter.reloadFileList(type);
			items = (LinkedList<CloudItem>) adapter.getItems();
		}
		 // Same sort mapping as reloadList, using the browsing layout's radio buttons.
		 switch (radioGroup.getCheckedRadioButtonId()) {
		        case R.id.radio_1:
		        	items = sortItems(items,1);
		            break;

		        case R.id.radio_2:
		            items = sortItems(items,2);
		            break;

				case R.id.radio_3:
					items = sortItems(items, 3);
					break;

		        default:
		            break;
		    }
		adapter.setCloudItems(items);
		adapter.notifyDataSetChanged();

		updateEmptyView();
	}

	private void updateEmptyView() {

		// Shows the empty placeholder exactly when the current list has no items.
		if (items.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}


	private void showMoreMenu(){
			 
	    	// Only the height is used. The top margin is the negated screen height, -1920 on a
	    	// 1920-pixel-tall screen, and the width is just logged.
	    	DisplayMetrics dm = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    	int w = dm.widthPixels;  
	    	int h = dm.heightPixels;
	        w = -w;
	        h = -h;
	        
	        AppLogger.info("ActivityBackupDoc", "width = " + w + " height = " + h);
	        
	        LayoutParams layoutParams = new LayoutParams(
	    			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	    			android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	    	layoutParams.setMargins(-3, h, 0, 170);
	    	moreLayout.setLayoutParams(layoutParams);
			moreLayout.setVisibility(View.VISIBLE);
	 }


	/**
	 * Required by the reader callback interface; no action is taken.
	 */
	@Override
	public void onCallBackAction(Integer code, Object info, Object content) {
	}
}
