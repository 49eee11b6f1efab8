/*
 * Shows how many backed-up items of each category one phone's vault holds, or how many match a
 * keyword search, and how much of the charger's storage is used. On resume the activity binds
 * VaultSearchService. Once connected, it registers itself as listener and asks for the counts. The
 * reply arrives through a ready callback and is moved to the UI thread, which fills the category
 * list via populateList. Tapping a category starts the matching browse screen, and the title's
 * more button opens a popup whose restore action starts ActivityVaultRestore. The phone id and
 * name are public statics, read here but not assigned in this class.
 */
package com.dorvino.neptu.ui.vault;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.DetailItem;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.service.VaultSearchService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.MenuListAdapter;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityBackupContact;
import com.dorvino.neptu.ui.backup.ActivityBackupDoc;
import com.dorvino.neptu.ui.backup.ActivityBackupSMS;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.widget.RoundProgressBar;
import com.dorvino.neptu.util.DialogHelper;

import common.util.CommonUtils;
import common.util.PopupManager;
import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityVaultViewByPhone extends ActivityBase
		implements
			VaultSearchService.KeyWordItemsReady,
			VaultSearchService.PhoneTagIdItemsReady {
	/**
	 * Identifies the phone whose data is shown; it goes to the search service and into every
	 * bundle passed to the screens started from here.
	 */
	public static int phoneTagId;
	public static String phoneName = null;
	/**
	 * When null or empty, counts are requested by phone tag id; otherwise they are requested by
	 * keyword.
	 */
	String keyWords;
	RoundProgressBar usageProgressBar;
	RelativeLayout titleLayout;
	ListView listView;
	TextView usedText;
	MenuListAdapter adapter;
	private FileLabelHandler backupConfig;
	/**
	 * Set and cleared only by the service connection callbacks, and onResume reads it to choose
	 * between binding and re-requesting.
	 */
	private boolean serviceBound;
	TextView habitText;
	ArrayList<DetailItem> categoryItems;
	/**
	 * Holds the same numbers shown in the list, in category order, and is handed whole to the
	 * restore screen.
	 */
	private ArrayList<Integer> itemCounts;
	private LinearLayout moreLayout;
	TextView lastBackupText;
	View.OnClickListener restoreClickListener;
	View.OnClickListener moreClickListener;
	private VaultSearchService searchService;
	private ServiceConnection searchConnection;

	/**
	 * Builds the listeners and the service connection up front, so onCreate and onResume can use
	 * them as soon as they run.
	 */
	public ActivityVaultViewByPhone() {
		this.backupConfig = FileLabelHandler.getInstance();
		this.categoryItems = new ArrayList<DetailItem>();
		this.serviceBound = false;
		this.itemCounts = new ArrayList<Integer>();
		// Dismisses the popup before starting the restore screen, and passes the phone id,
		// keywords and current counts under the keys "onePhoneData", "phoneTagId", "keyWords" and
		// "itemCounts".
		restoreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PopupManager.dismissViewByPhonePopup();
				Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityVaultRestore.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("onePhoneData", true);
				bundle.putInt("phoneTagId", ActivityVaultViewByPhone.phoneTagId);
				bundle.putString("keyWords", keyWords);
				bundle.putIntegerArrayList("itemCounts", itemCounts);
				intent.putExtras(bundle);
				ActivityVaultViewByPhone.this.startActivity(intent);
			}
		};
		// Positions and shows the more layout first, because the popup is given that layout to
		// display.
		this.moreClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityVaultViewByPhone.this.showMoreLayout();
				PopupManager.showViewByPhonePopup(activity, ActivityVaultViewByPhone.this.titleLayout, ActivityVaultViewByPhone.this.restoreClickListener, ActivityVaultViewByPhone.this.moreLayout);
			}
		};
		this.searchService = null;
		this.searchConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				AppLogger.debug("ActivityVaultViewByPhone", "search service connected");
				ActivityVaultViewByPhone.this.serviceBound = true;
				// The cast relies on VaultSearchService returning its own binder type; any other
				// IBinder would throw ClassCastException here.
				VaultSearchService.VaultSearchServiceBinder binder = (VaultSearchService.VaultSearchServiceBinder) service;
				ActivityVaultViewByPhone.this.searchService = binder.getService();
				if (ActivityVaultViewByPhone.this.searchService != null) {
					AppLogger.debug("ActivityVaultViewByPhone", "search service binded");
					// On the first bind, counts are requested only from here, because onResume
					// cannot request them before the service exists.
					ActivityVaultViewByPhone.this.requestCounts();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				ActivityVaultViewByPhone.this.serviceBound = false;
				AppLogger.info("ActivityVaultViewByPhone", "onServiceDisconnected  search");
			}
		};
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_view_by_phone);
		initViews();
		initTitleViews();
		setTitle(ActivityVaultViewByPhone.phoneName);
		setButtonTitleLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityVaultViewByPhone.this.finish();
			}
		});
		this.moreLayout = (LinearLayout) this.findViewById(R.id.linearLayout_more);
		// The more layout must be found before the right title button is wired, since
		// moreClickListener uses it on every click.
		setButtonTitleRightImageClick(R.drawable.button_more, this.moreClickListener);
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onResume, and the service no longer reports to this screen.
		if (this.searchService != null) {
			this.searchService.setPhoneTagIdItemsListener(null);
		}
		this.unbindService(this.searchConnection);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume binds, and counts follow from onServiceConnected; later resumes reuse
		// the binding and request fresh counts directly.
		if (!this.serviceBound) {
			this.bindSearchService();
		} else {
			this.requestCounts();
		}
		// The storage reading is skipped entirely when no charger is connected, so the progress
		// bar and used text keep their layout values.
		if (this.chargerOperationService.isConnected()) {
			final ChargerOperationCallback.CallbackReadProperty readCb = new ChargerOperationCallback.CallbackReadProperty() {
				@Override
				public void onChargerReadProperty(final Bundle result) {
					// getLong yields 0 when a key is missing from the result bundle.
					long totalSize = result.getLong("RESULT_TOTAL_SIZE", 0);
					final long freeSize = result.getLong("RESULT_FREE_SIZE", 0);
					final long usedSize = totalSize - freeSize;
					// The percentage of storage in use. For example, a total of 64 GB with 16 GB
					// free gives 48 GB used and a progress value of 75.0.
					final double n = usedSize * 100.0 / totalSize;
					ActivityVaultViewByPhone.this.usageProgressBar.setProgress(n);
					final String mem = StorageUtils.formatGigabytes(usedSize);
					ActivityVaultViewByPhone.this.usedText.setText(mem);
				}
			};
			this.chargerOperationService.readProperty(new Charger.FileEntry(this.chargerRequestCode), new ChargerOperationCallback(ChargerAction.READ_PROPERTY, readCb));
		}
	}

	// Looks up the views and fills in the backup summary texts.
	final void initViews() {
		this.usageProgressBar = (RoundProgressBar) this.findViewById(R.id.roundProgressBar);
		this.usedText = (TextView) this.findViewById(R.id.text_used);
		this.lastBackupText = (TextView) this.findViewById(R.id.text_last_backup);
		this.lastBackupText.setText(SyncHandler.getInstance().getMeta().getLastBackupTime());
		this.habitText = (TextView) this.findViewById(R.id.text_habit);
		this.habitText.setText(this.getString(SyncHandler.getInstance().getMeta().backupHabit()));
		this.titleLayout = (RelativeLayout) this.findViewById(R.id.layout_title);
		this.listView = (ListView) this.findViewById(R.id.list_main);
		this.listView.setDividerHeight(0);
		this.listView.setOnItemClickListener(new CategoryItemClickListener());
		// The list is hidden until counts are loaded.
		this.listView.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds both lists in place rather than replacing them, because the adapter holds the
	 * categoryItems reference and only needs notifyDataSetChanged on later calls.
	 */
	final void populateList(final int[] counts) {
		AppLogger.debug("ActivityVaultViewByPhone", "populate list");
		this.categoryItems.clear();
		this.itemCounts.clear();
		// The counts array and ResourceIds.categoryNames are indexed alongside categoryIcons, so
		// both must have at least as many entries.
		for (int i = 0; i < ResourceIds.categoryIcons.length; ++i) {
			final DetailItem item = new DetailItem();
			item.iconRes = ResourceIds.categoryIcons[i];
			// Compares the resolved strings, not the resource ids, so the category whose label
			// reads like collection_box in the current locale is shown as others.
			if (this.getString(ResourceIds.categoryNames[i]).equals(this.getString(R.string.collection_box))) {
				item.name = this.getString(R.string.others);
			} else {
				item.name = this.getString(ResourceIds.categoryNames[i]);
			}
			// The count is shown as the item's text, and the same value is kept in itemCounts at
			// the same index.
			item.primaryText = String.valueOf(counts[i]);
			this.itemCounts.add(counts[i]);
			this.categoryItems.add(item);
		}
		// The list stays hidden until the first counts arrive.
		this.listView.setVisibility(View.VISIBLE);
		// The adapter is created on the first fill only; after that the shared list is refreshed.
		if (this.adapter == null) {
			this.adapter = new MenuListAdapter(this.activity, this.categoryItems);
			this.listView.setAdapter(this.adapter);
		} else {
			this.adapter.notifyDataSetChanged();
		}
	}

	// Asks the search service for the category counts of the phone or the keywords.
	private void requestCounts() {
		if (this.searchService != null) {
			AppLogger.debug("ActivityVaultViewByPhone", "phone tag id = " + ActivityVaultViewByPhone.phoneTagId);
			DialogHelper.showLoadingMessage(this, this.getString(R.string.loading));
			// The listener is registered before the query starts, so a quick reply still finds
			// this activity.
			this.searchService.setPhoneTagIdItemsListener(this);
			if (CommonUtils.isNullOrEmpty(this.keyWords)) {
				this.searchService.getCategoryItemsForPhoneTagId(ActivityVaultViewByPhone.phoneTagId);
			} else {
				this.searchService.getCategoryItemsForKeyword(this.keyWords);
			}
		}
	}

	// Binds the search service; the counts are requested once it is connected.
	private void bindSearchService() {
		AppLogger.debug("ActivityVaultViewByPhone", "bind 2 search service");
		final Intent intent = new Intent(this, VaultSearchService.class);
		// BIND_AUTO_CREATE starts the service if it is not running.
		this.bindService(intent, this.searchConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onKeywordItemsReady(final int[] counts) {
		AppLogger.debug("ActivityVaultViewByPhone", "keyword item ready, counts:" + Arrays.toString(counts));
		// populateList touches views, so it runs on the UI thread. This also dismisses the loading
		// dialog shown in requestCounts.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.dismissLoading();
				ActivityVaultViewByPhone.this.populateList(counts);
			}
		});
	}

	@Override
	public void onPhoneTagIdItemsReady(final int[] counts) {
		// Takes the same path as the keyword callback: the loading dialog is closed and the list
		// is filled on the UI thread.
		AppLogger.debug("ActivityVaultViewByPhone", "phone tag id item ready, counts:" + Arrays.toString(counts));
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogHelper.dismissLoading();
				ActivityVaultViewByPhone.this.populateList(counts);
			}
		});
	}

	// Positions the "more" layout from the screen size and shows it.
	private void showMoreLayout() {
		final DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Both sizes are negated. For example, a 1920-pixel-tall screen gives a height of -1920
		// and a top margin of -1730 below.
		final int width = -dm.widthPixels;
		final int height = -dm.heightPixels;
		AppLogger.info("ActivityVaultViewByPhone", "width = " + width + " height = " + height);
		// -1 and -2 are MATCH_PARENT for the width and WRAP_CONTENT for the height.
		final LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(-1, -2);
		para.setMargins(-3, height + 190, 0, 0);
		this.moreLayout.setLayoutParams(para);
		this.moreLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Positions 0 to 7 follow the category order built in populateList. Each case sets static
	 * fields on the target screen, mostly type = 1, before starting it with a shared bundle.
	 */
	class CategoryItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final Bundle buddle = new Bundle();
			// These keys ("onePhone", "keywords", "TagId") differ from those the restore popup
			// uses, so each target screen must read this set.
			buddle.putBoolean("onePhone", true);
			buddle.putString("keywords", ActivityVaultViewByPhone.this.keyWords);
			buddle.putInt("TagId", ActivityVaultViewByPhone.phoneTagId);
			switch (position) {
				case 0: {
					ActivityBackupContact.type = 1;

					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityBackupContact.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 1: {
					ActivityBackupSMS.type = 1;
					ActivityBackupSMS.enter_status = 0;
					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityBackupSMS.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 2: {
					ActivityVaultCallRecord.type = 1;
					ActivityVaultCallRecord.enter_status = 0;
					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityVaultCallRecord.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 3: {
					// The photo screen also gets the keywords through its static field, besides
					// the bundle, and is given list index -2 and the photo title.
					ActivityVaultTimeLinePhoto.type = 1;
					ActivityVaultTimeLinePhoto.listIndex = -2;
					ActivityVaultTimeLinePhoto.TITLE = ActivityVaultViewByPhone.this.getString(R.string.photo);
					ActivityVaultTimeLinePhoto.keyWords = ActivityVaultViewByPhone.this.keyWords;
					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityVaultTimeLinePhoto.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 4: {
					ActivityBackupAudioMenu.type = 1;
					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityBackupAudioMenu.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 5: {
					// The video grid is given list index -1 and the video title through its
					// statics before it starts.
					ActivityImageGrid.type = 1;
					ActivityImageGrid.listIndex = -1;
					ActivityImageGrid.TITLE = ActivityVaultViewByPhone.this.getString(R.string.video);
					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityImageGrid.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 6: {
					ActivityBackupDoc.type = 1;
					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityBackupDoc.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
				case 7: {
					// The last category sets only type before starting, like the contact, audio
					// and document cases.
					ActivityVaultFileList.type = 1;

					final Intent intent = new Intent(ActivityVaultViewByPhone.this, ActivityVaultFileList.class);
					intent.putExtras(buddle);
					ActivityVaultViewByPhone.this.startActivity(intent);
					break;
				}
			}
		}
	}
}
