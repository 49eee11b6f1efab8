/*
 * Shows call logs grouped into one row per contact name (or per number when a log has no cached
 * name), for either choosing logs to back up (static type 0 or 2) or managing logs already in the
 * vault (type 1). Loading runs on a background thread: loadThreads groups the logs, applies the
 * shared selection state and sorts the groups, then hands both the groups and their display rows
 * to the UI thread, where refreshList rebuilds the adapter's list. Per-row selection is kept on
 * each thread model and, outside edit mode, in the category's pimSelectedInfo byte array, indexed
 * by each log's scan id. The static type must be set before this activity is created, because the
 * constructor reads it to pick its category.
 */
package com.dorvino.neptu.ui.vault;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.Stoppable;
import com.dorvino.neptu.filemodel.BaseItem;
import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CallLogModel;
import com.dorvino.neptu.model.CallLogThreadModel;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CallRecordAdapter;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.DialogHelper.ConfirmListener;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActivityVaultCallRecord extends ActivityBase implements DataChangeListener {

	/**
	 * Read in loadThreads: 0 applies all_check to every rebuilt thread, 1 clears every thread's
	 * selection; any other value leaves the thread selection as created.
	 */
	public static int enter_status = 0;

	/**
	 * Replaced as a whole on the UI thread after each load; its order matches the rows passed to
	 * the adapter, so a list position is also an index into this list.
	 */
	public static List<CallLogThreadModel> mThreads;

	public static boolean all_check = false;

	ListView listView;
	RelativeLayout nullList;
	public static int type = 0;

	ArrayList<BaseItem> threadItems = new ArrayList<BaseItem>();
	ArrayList<BaseItem> displayItems = new ArrayList<BaseItem>();
	CallRecordAdapter adapter;

	private CallLogHandler callLogHandler = CallLogHandler.getInstance();

	private boolean editMode = false;
	/**
	 * Set by onDataChanged and cleared in refreshList, so change notifications that arrive during
	 * a reload are dropped.
	 */
	private boolean refreshing = false;

	/**
	 * When not null, loadThreads shows only logs whose name or number contains it; null means the
	 * whole group.
	 */
	private String keyword = null;
	private List<CallLogModel> callLogs;

	/**
	 * -1 when the activity was not opened for a single phone; otherwise it is passed on to log
	 * loading and to the detail screen.
	 */
	private int tagId;

	int visibleCount;
	int lastVisiblePosition = 0;

	Button buttonOk;
	TextView selectedText;
	LinearLayout layoutSetting;

	private boolean searching = false;

	private static final String TAG = "ActivityVaultCallRecord";
	public static final int REQUEST_CODE_ADD = 6384;

	/**
	 * Type 0 takes the call log category from CategoryManager (the backup selection set); types 1
	 * and 2 take it from SyncHandler.
	 */
	public ActivityVaultCallRecord() {
		if (type == 0) {
			syncCategory = CategoryManager.getInstance().getCategory(
					CategoryCode.CALL_LOG);
		} else {
			syncCategory = SyncHandler.getInstance().getCategory(
					CategoryCode.CALL_LOG);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			// The single-phone path reads the keyword under "keywords" and also a tag id; the
			// other path reads "keyword" and uses -1 for the tag.
			boolean one_phone = extra.getBoolean("onePhone");
			if (one_phone) {
				keyword = extra.getString("keywords");
				tagId = extra.getInt("TagId");
			} else {
				keyword = extra.getString("keyword");
				tagId = -1;
			}

		} else {
			keyword = getIntent().getStringExtra("keyword");
			tagId = -1;
		}

		// Types 0 and 2 get the selection layout with an OK button and a select-all check; type 1
		// gets the vault layout with search, edit and add.
		if (type == 0||type==2) {
			setContentView(R.layout.backup_contact);
			initViews();
			initTitleViews();
			setCheckListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean isChecked) {
					adapter.setAllChecked(isChecked);
				}
			});
		} else {
			setContentView(R.layout.vault_call_record);
			initViews();
			initSearch();
			initTitleViews();

			setButtonTitleRightImage2Click(R.drawable.button_edit,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleEditMode();
						}
					});
			setButtonTitleRightImageClick(R.drawable.button_add,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									ActivityVaultCallRecordAdd.class);
							startActivityForResult(intent, REQUEST_CODE_ADD);
						}
					});

			// The add button is hidden when a tag other than the current one is being viewed, and
			// also when a fixed keyword was passed in.
			if (tagId != FileLabelHandler.getInstance().getCurrentTagId()
					&& tagId != -1) {
				hideTitleRightImage();
			}

			if (tagId != -1) {
				View vault_call_record_layout = findViewById(R.id.vault_call_record_layout);
				vault_call_record_layout
						.setBackgroundResource(R.mipmap.by_phone_bg);
			}

			if (keyword != null) {
				hideTitleRightImage();
				hideSearchLayout();
			}
		}

		setButtonTitleRightClick(all_check ? R.string.cancel_select_all
				: R.string.select_all, new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelectAll();
			}
		});

		setTitle(getString(R.string.call_log));

		setButtonTitleLeftClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For type 1 the title back button first resets the shared log id counter, and
				// when a search is active it only clears the search and reloads the full list
				// instead of leaving.
				if (type == 1) {
					CallLogModel.nextId = 0;
					if (searching) {
						keyword = null;
						searching = false;
						clearSearch();
						loadData();
						return;
					}
				}

				callLogHandler.removeDataChangeListener(ActivityVaultCallRecord.this);
				activity.finish();
			}
		});

		// Registered before the first load so changes made while loading trigger a reload; every
		// exit path here removes it again.
		callLogHandler.addDataChangeListener(ActivityVaultCallRecord.this);
		loadData();

		if (type != 0)
			setSensitivePage();
	}

	@Override
	protected void onDestroy() {
		callLogHandler.removeDataChangeListener(ActivityVaultCallRecord.this);
		super.onDestroy();
	}

	/**
	 * An empty query only shows a hint; otherwise the keyword is stored and the list reloads
	 * filtered, with the loading dialog dismissed by refreshList.
	 */
	@Override
	protected void onSearchSubmit(String query) {
		if (CommonUtils.isNullOrEmpty(query)) {
			UiHelper.showErrorToast(activity, getString(R.string.hint_search));
		} else {
			searching = true;
			AppLogger.debug(TAG, "search calllog,keyword:" + query);
			keyword = query;
			DialogHelper.showLoadingMessage(this, getString(R.string.searching));
			loadData();
		}
	}

	@Override
	public void onScanCompleted() {
		DialogHelper.dismissLoading();
		syncCategory.setSelectedCount(0);
		syncCategory.setSelectedSize(0);
		syncCategory.setCheckedCount(0);
		syncCategory.setCheckedSize(0L);
		syncCategory.setChecked(false);
		syncCategory.setSelected(true);
		((PimCategory) syncCategory).setSelectAllPimItems(false);
		loadData();
	}

	private void updateEmptyView() {
		// Reads callLogs, so it must run after loadThreads has assigned it.
		nullList.setVisibility(callLogs.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private void loadData() {
		new Thread(loadRunnable).start();
	}

	Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			loadThreads();
		}
	};

	/**
	 * Synchronized so loads started from several threads run one after another and do not mix
	 * their callLogs assignments.
	 */
	private synchronized void loadThreads() {

		// Type 0 reads logs from the backup category; types 1 and 2 read the handler's logs for
		// the category's group and then filter by keyword.
		if (type == 0) {
			callLogs = ((CallLogCategory) CategoryManager.getInstance()
					.getCategory(CategoryCode.CALL_LOG)).getCallLogs();
			AppLogger.info(TAG, "size: " + callLogs.size() + " | "
					+ syncCategory.getGroup());
		} else if (type == 1||type==2) {
			callLogs = callLogHandler.getLogsInGroup(syncCategory.getGroup());
			if (keyword != null) {
				callLogs = filterCallLogs(keyword);
			}
			AppLogger.info(TAG, "size: " + callLogs.size() + " | "
					+ syncCategory.getGroup());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateEmptyView();
				}
			});
		}

		HashMap<String, CallLogThreadModel> map = new HashMap<String, CallLogThreadModel>();
		final List<CallLogThreadModel> threads = new ArrayList<>();

		// Logs are grouped by cached name, or by number when there is none. A thread is created
		// only when a log is added, so each thread has at least one log and the get(0) calls below
		// always find one.
		for (CallLogModel log : callLogs) {
			CallLogThreadModel thread;
			// Example: two logs with no cached name and number 100 share one thread, while a log
			// named Bob stays in its own thread even if it has the same number.
			String key = TextUtils.isEmpty(log.getCachedName()) ? log.getPhoneNumber() : log.getCachedName();
			if (!map.containsKey(key)) {
				thread = new CallLogThreadModel();
				threads.add(thread);
				map.put(key, thread);
			} else {
				thread = map.get(key);
			}
			// The count is kept separately from the list and is later used as the number of logs
			// to select in the thread.
			thread.setCount(thread.getCount() + 1);
			thread.addCallLog(log);
		}
		for (CallLogThreadModel thread : threads) {
			thread.sortCallLog();
			if(enter_status==0){
				thread.setAll_selected(all_check);
				thread.setSelectedCount(all_check ? thread.getCount() : 0);
				thread.setSelected(all_check);
			}else if(enter_status==1){
				thread.setAll_selected(false);
				thread.setSelectedCount(0);
				thread.setSelected(false);
			}
		}

		// Sorting happens before rows are built so the rows and mThreads share one order.
		sortThreads(threads);
		AppLogger.info(
				TAG,
				"updateListData,threads count: " + threads.size()
						+ ",call log count: " + callLogs.size());
		final ArrayList<BaseItem> items = new ArrayList<BaseItem>();
		for (int i = 0; i < threads.size(); i++) {
			BaseItem baseItem = new BaseItem();
			// Each row shows the icon, name, duration and date of the thread's first log after
			// sortCallLog.
			baseItem.iconRes = callTypeIcon(threads.get(i).getCallLogs()
					.get(0).getType());
			if (!TextUtils
					.isEmpty(threads.get(i).getCallLogs().get(0).getCachedName()))
			{
				baseItem.name = threads.get(i).getCallLogs().get(0)
						.getCachedName();
			} else {
				baseItem.name = threads.get(i).getCallLogs().get(0).getPhoneNumber();
			}

			baseItem.primaryText = formatDuration(threads.get(i)
					.getCallLogs().get(0).getDuration());
			baseItem.secondaryText = (CommonUtils.formatShortDate(activity, threads
					.get(i).getCallLogs().get(0).getDate()));
			items.add(baseItem);
		}

		// Both results are swapped in on the UI thread together, so the adapter never sees rows
		// from one load with threads from another.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mThreads = threads;
				threadItems = items;
				refreshList();
			}
		});
	}

	private void setAllThreadsSelected(boolean selected) {
		// Marks every scanned log in the category, from index 0 up to the category count, then
		// sets each thread to all or none of its logs.
		byte b = selected ? (byte) 1 : (byte) 0;
		Arrays.fill(((PimCategory) syncCategory).pimSelectedInfo, 0,
				syncCategory.getCount(), b);

		for (int i = 0; i < mThreads.size(); i++) {
			mThreads.get(i).setSelectedCount(
					selected ? mThreads.get(i).getCount() : 0);
			mThreads.get(i).setSelected(selected);
		}
	}

	/**
	 * Recomputes the category's selected count and size from the thread models. Size adds a whole
	 * thread's size whenever it is selected. Example: threads of 3 and 2 logs with only the first
	 * selected give selected count 3 of 5, so the select-all button shows not all selected.
	 */
	public void updateSelectedCallLogStatus() {
		int selectedCount = 0;
		long selectedSize = 0;
		int count = 0;
		for (CallLogThreadModel thread : mThreads) {
			if (thread.isSelected()) {
				selectedCount += thread.getSelectedCount();
				selectedSize += thread.getSize();
			}

			count += thread.getCount();
		}
		syncCategory.setSelectedSize(selectedSize);
		syncCategory.setSelectedCount(selectedCount);
		syncCategory.setSelected(selectedCount > 0);

		String sizeStr = StorageUtils
				.formatGigabytes(syncCategory.getSelectedSize());
		if(type==0||type==2){
			if (selectedText != null)
				selectedText.setText("(" + sizeStr + ")");
		}
		setButtonTitleRightStatus(selectedCount == count);
	}

	private void refreshList() {
		// displayItems is the list the adapter was built with, so it is refilled in place instead
		// of replaced.
		displayItems.clear();
		displayItems.addAll(threadItems);

		if (type == 0) {
			adapter.setAllChecked(all_check);
			setButtonTitleRightStatus(syncCategory.isChecked());
		}
		adapter.notifyDataSetChanged();
		updateSelectedCallLogStatus();
		DialogHelper.dismissLoading();
		// Clears the flag that onDataChanged set, allowing the next change notification to reload.
		refreshing = false;
	}

	/**
	 * 通过关键词过滤通话记录
	 * */
	private List<CallLogModel> filterCallLogs(String keyword) {
		// Matches against "name|number" lowercased, or just the number when there is no name;
		// example: name Alice, number 123 gives "alice|123", which matches keyword "ALI".
		List<CallLogModel> targetLogs = new ArrayList<CallLogModel>();
		String empty_string = "";
		for (CallLogModel model : callLogs) {
			String who = model.getCachedName() == null ? empty_string : model
					.getCachedName();
			if (!"".equals(who)) {
				who += "|";
			}

			who += model.getPhoneNumber() == null ? empty_string : model
					.getPhoneNumber();
			String lower_cast_who = who.toLowerCase();
			if (lower_cast_who.contains(keyword.toLowerCase())) {
				targetLogs.add(model);
			}
		}

		return targetLogs;
	}

	@Override
	public void onDataChanged() {
		// Leaves edit mode first so stale selections are cleared, reloads the handler's logs for
		// the tag on the calling thread, then rebuilds the list on a new thread.
		if (!refreshing) {
			refreshing = true;
			AppLogger.info(TAG, "onDataChanged");
			if (editMode) {
				exitEditMode();
			}
			callLogHandler.loadCallLogs(tagId);
			new Thread(loadRunnable).start();
		}
	}

	/**
	 * 切换全选状态
	 */
	final void toggleSelectAll() {
		// The current state is read from the button label: if it still says select all, this press
		// selects everything and flips the label.
		boolean select_all = buttonTitleRight.getText().toString()
				.equals(getString(R.string.select_all));
		buttonTitleRight.setText(getString(select_all ? R.string.cancel_select_all
				: R.string.select_all));
		adapter.setAllChecked(select_all);
		setAllThreadsSelected(select_all);
		updateSelectedCallLogStatus();
	}

	/**
	 * 退出编辑模式
	 * */

	final void exitEditMode() {
		// Clears the selected flag on every thread and log, resets all category selection bytes,
		// hides the edit bar and shows the normal title again.
		editMode = false;

		for (CallLogThreadModel thread : mThreads) {
			thread.setSelected(false);
			for (CallLogModel record : thread.getCallLogs()) {
				record.setSelected(false);
			}
		}
		adapter.setAllChecked(false);
		setAllThreadsSelected(false);
		updateSelectedCallLogStatus();

		layout_edit.setVisibility(View.GONE);
		hideTitleRight();

		adapter.setMode(1);

		button_select.setText(getString(R.string.select_all));
		layout_title1.setVisibility(View.VISIBLE);
		layout_title2.setVisibility(View.GONE);
	}

	/**
	 * 进入编辑模式
	 * */

	final void enterEditMode() {
		// Starts edit mode with nothing selected and the edit actions disabled until a row is
		// checked.
		editMode = true;

		for (CallLogThreadModel thread : mThreads) {
			thread.setSelected(false);
			for (CallLogModel record : thread.getCallLogs()) {
				record.setSelected(false);
			}
		}
		if (adapter != null)
			adapter.setMode(0);
		setEditStatus(false);

		layout_edit.setVisibility(View.VISIBLE);
		layout_title1.setVisibility(View.GONE);
		layout_title2.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back for type 1 resets the shared log id counter, then, in order, closes edit mode, or
		// clears an active search and reloads, and only otherwise leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (type == 1) {
				CallLogModel.nextId = 0;
			}

			if (type == 1 && layout_edit.getVisibility() == View.VISIBLE) {
				exitEditMode();
				return true;
			}

			if (searching) {
				keyword = null;
				searching = false;
				clearSearch();
				loadData();
				return true;
			}

			callLogHandler
					.removeDataChangeListener(ActivityVaultCallRecord.this);
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	final void initViews() {
		listView = (ListView) findViewById(R.id.list_main);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new CallRecordItemClickListener());
		listView.setOnItemLongClickListener(new CallRecordItemLongClickListener());
		listView.setOnScrollListener(scrollListener);

		nullList = (RelativeLayout) findViewById(R.id.nullList);
		// Types 0 and 2 wire the OK button and the settings row to the same confirm action; type 1
		// wires the edit bar and title buttons instead.
		if (type == 0||type==2) {
			buttonOk = (Button) findViewById(R.id.button_ok);
			buttonOk.setOnClickListener(confirmClickListener);

			layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
			layoutSetting.setOnClickListener(confirmClickListener);

			this.selectedText = (TextView) findViewById(R.id.text_selected);
		} else {
			initEdit();
			initSelectTitle(getString(R.string.call_log));

			button_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exitEditMode();
				}
			});
			button_select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// As in toggleSelectAll, the label decides the direction; here selection goes
					// through the handler, and edit actions are enabled only if it then reports
					// selected logs.
					boolean select_all = button_select
							.getText()
							.toString()
							.equals(getString(R.string.select_all));
					button_select
							.setText(select_all ? getString(R.string.cancel_select_all)
									: getString(R.string.select_all));

					callLogHandler.setAllSelected(select_all);
					setEditStatus(callLogHandler.getSelectedLogs().size() != 0);
					adapter.setAllChecked(select_all);
				}
			});

			edit_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 删除确认
					DialogHelper.showSuccessTwoButtons(
							activity,
							getString(R.string.confirm_delete_from_charger),
							getString(R.string.confirm),
							new ConfirmListener() {
								@Override
								public void onConfirm() {
									// Deletion runs on its own thread after the loading dialog is
									// shown, so the UI thread is not blocked while logs are
									// removed.
									DialogHelper.showLoadingMessage(activity,
											activity.getString(R.string.default_hud_tips));
									new Thread(new Runnable() {
										public void run() {
											callLogHandler
													.deleteCallLogs(activity);
										}
									}).start();
								}
							}, getString(R.string.cancel), null);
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
					DialogHelper.showErrorTwoButtons(
							activity,
							getString(R.string.confirm_restore_to_phone),
							getString(R.string.confirm), new ConfirmListener() {
								@Override
								public void onConfirm() {
									// 复制到
									callLogHandler
											.restoreCallLogs(
													ActivityVaultCallRecord.this,
													new Stoppable() {
														@Override
														public void stop() {
															exitEditMode();
															editMode = false;
														}
													});
								}
							}, getString(R.string.cancel), null);
				}
			});

			// 初始化分享点击处理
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
			layout_edit.setVisibility(View.GONE);

		}

		displayItems.clear();
		// The adapter is created only once; type 2 uses adapter mode 0 like type 0, while type 1
		// passes its own type.
		if (adapter == null){
			if(type==2){
				adapter = new CallRecordAdapter(0, ActivityVaultCallRecord.this,displayItems);
			}else{
				adapter = new CallRecordAdapter(type, ActivityVaultCallRecord.this,displayItems);
			}
		}

		listView.setAdapter(adapter);
		DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
	}

	OnScrollListener scrollListener = new OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int size = adapter.getCount();
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {

				int itemsLastIndex = lastVisiblePosition;
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			visibleCount = visibleItemCount;
			// Example: first visible 10 with 5 visible rows gives last visible position 14.
			lastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
		}
	};

	OnClickListener confirmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 保存所选
			System.arraycopy(((PimCategory) syncCategory).pimSelectedInfo, 0,
					((PimCategory) syncCategory).pimCheckedInfo, 0,
					syncCategory.getCount());

			syncCategory.setCheckedCount(syncCategory.getSelectedCount());
			syncCategory.setChecked(syncCategory.isSelected());

			callLogHandler.removeDataChangeListener(ActivityVaultCallRecord.this);
			activity.finish();
		}
	};

	/**
	 * index is a position in mThreads. In edit mode every log in the thread is marked through its
	 * model; otherwise the thread's counts are updated and each log's byte in pimSelectedInfo is
	 * set by its scan id.
	 */
	public void update_checked_item(int index, boolean select_all) {
		if (editMode) {
			CallLogThreadModel thread = mThreads.get(index);
			thread.setSelectedCount(select_all ? thread.getCount() : 0);
			thread.setSelected(select_all);
			for (int i = 0; i < thread.getCount(); i++) {
				CallLogModel log = thread.getCallLogs().get(i);
				log.setSelected(select_all);
			}
			setEditStatus(callLogHandler.getSelectedLogs().size() != 0);
		} else {
			CallLogThreadModel thread = mThreads.get(index);
			thread.setSelectedCount(select_all ? thread.getCount() : 0);
			thread.setSelected(select_all);

			updateSelectedCallLogStatus();
			// thread.getCount is used as the log count, which matches the list since both grow
			// together in loadThreads.
			for (int i = 0; i < thread.getCount(); i++) {
				CallLogModel log = thread.getCallLogs().get(i);
				((PimCategory) syncCategory).pimSelectedInfo[log.getScanId()] = select_all ? (byte) 1
						: (byte) 0;
			}
		}
	}

	class CallRecordItemLongClickListener implements OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
									   int position, long id) {
			// A long press switches edit mode on or off and then checks the pressed row, turning
			// its check icon on.
			toggleEditMode();
			update_checked_item(position, true);
			setEditStatus(callLogHandler.getSelectedLogs().size() != 0);
			// 设置选中图标显示
			adapter.getRecord(position).visible = true;
			adapter.notifyDataSetChanged();
			return false;
		}
	}

	class CallRecordItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int list_index, long id) {
			// Only vault mode outside editing opens details; the row position goes through a
			// static field on the detail screen and the tag id through extras.
			if (type == 1 && !editMode) {
				ActivityCallRecordDetail.list_index = list_index;
				Intent callLogDetail = new Intent(ActivityVaultCallRecord.this,
						ActivityCallRecordDetail.class);
				Bundle bundle = new Bundle();
				bundle.putInt("TagId", tagId);
				callLogDetail.putExtras(bundle);
				startActivity(callLogDetail);
			}
		}
	}

	/**
	 * 切换编辑模式
	 * */
	private void toggleEditMode() {
		if (layout_edit.getVisibility() == View.VISIBLE) {
			exitEditMode();
		} else {
			enterEditMode();
		}
	}

	/**
	 * 按最近一次通话时间从新到旧排列会话
	 * */
	private void sortThreads(List<CallLogThreadModel> mThreads) {
		if (mThreads == null)
			return;

		// For each position, every later thread with a newer first-log date is swapped in, so the
		// newest ends up first. Example: dates 5, 9, 7 become 9, 5, 7 after position 0 and 9, 7, 5
		// after position 1.
		for (int i = 0; i < mThreads.size() - 1; i++) {
			int end = i + 1;
			while (end < mThreads.size()) {
				if (new Date(mThreads.get(i).getCallLogs().get(0).getDate())
						.before(new Date(mThreads.get(end).getCallLogs().get(0)
								.getDate()))) {
					CallLogThreadModel thread = mThreads.get(i);
					mThreads.set(i, mThreads.get(end));
					mThreads.set(end, thread);
				}
				end++;
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.info(TAG, "onActivityResult: " + requestCode + " | "
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful add the screen switches to vault mode and backs up the call log
		// category when it is selected; the local syncCategory hides the field of the same name.
		if(requestCode == REQUEST_CODE_ADD && resultCode == Activity.RESULT_OK) {
			type = 1;
			SyncCategory syncCategory = CategoryManager.getInstance().getCategory(
					CategoryCode.CALL_LOG);
			if (syncCategory.isSelected()) {
				backupCategory(syncCategory);
			}
		}
	}

	@Override
	protected void onFilesBackedUp(List<Charger.FileEntry> fileUrls) {
		AppLogger.debug(TAG, "onChargerDataChanged");

		// After a backup finishes the screen switches to vault mode and reloads backup history and
		// logs for the tag before rebuilding the list.
		type = 1;
		callLogHandler.loadBackupHistory();
		callLogHandler.loadCallLogs(tagId);
		loadData();
	}

	/**
	 * Hours and minutes appear only when nonzero, while seconds always appear. Example: 3725 gives
	 * "1小时2分5秒", 3605 gives "1小时5秒", and 0 gives "0秒".
	 */
	private String formatDuration(long longVal) {
		String text = "";

		if (longVal >= 3600) {
			text = String.valueOf(longVal / 3600) + "小时";
		}
		longVal = longVal % 3600;
		if (longVal >= 60) {
			text += String.valueOf(longVal / 60) + "分";
		}
		longVal = longVal % 60;
		text += String.valueOf(longVal) + "秒";

		return text;
	}

	private int callTypeIcon(int type) {
		// Types other than incoming, outgoing and missed fall back to the incoming icon.
		int ret = R.mipmap.recent_recive;
		switch (type) {
			case CallLog.Calls.INCOMING_TYPE:
				ret = R.mipmap.recent_recive;
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				ret = R.mipmap.recent_out;
				break;
			case CallLog.Calls.MISSED_TYPE:
				ret = R.mipmap.recent_missed;
				break;
			default:
				break;
		}
		return ret;
	}
}
