/*
 * Activity that lists the backup categories held in the static SyncHandler.categories, shows
 * device storage use and the total size selected, and starts a restore of the chosen categories.
 * Tapping a row opens that category's own restore page. Pressing OK copies each category's
 * selected flag, count and size into its checked fields, then asks for confirmation and launches
 * ActivityVaultRestoring for a result. When SMS is selected and restorable, the app first asks to
 * become the default SMS app and only continues in onActivityResult under request code 123. A
 * successful restore result resets every selection through setDefaultData.
 */
package com.dorvino.neptu.ui.vault;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.CacheConfig.CacheDirs;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CategoryAdapter2;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.widget.RoundProgressBar;
import com.dorvino.neptu.util.DialogHelper;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.Map.Entry;

@SuppressLint("NewApi")
public class ActivityVaultRestore extends ActivityBase {
	/**
	 * Request code for ActivityVaultRestoring. It must stay distinct from the literal 123 used for
	 * the default-SMS-app request, because onActivityResult tells the two results apart only by
	 * these numbers.
	 */
	private static int restoreRequestCode = 6778;
	RelativeLayout layoutTitle;
	RoundProgressBar progressBar;
	TextView textTotal;
	TextView textUsed;
	TextView textResidue;
	ListView listMain;
	CategoryAdapter2 adapter;
	LinearLayout layoutSetting;
	Button buttonOk;
	TextView textSelected;

	OnClickListener restoreClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			AppLogger.info("ActivityVaultRestore", "restore onclick");
			// The SMS detour applies only when the SMS category is selected,
			// isSupportDefaultSmsApp is true, the API level is KitKat or later (where the default
			// SMS app role exists) and SMS has at least one file entry.
			if (SyncHandler.getInstance().getCategory(CategoryCode.SMS).isSelected()) {
				if (((SmsCategory) SyncHandler.getInstance().getCategory(CategoryCode.SMS)).isSupportDefaultSmsApp(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
						&& SyncHandler.getInstance().getCategory(CategoryCode.SMS).getFileEntries().size() > 0) {
					String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(activity);
					// When this app is already the default SMS app, control falls through to the
					// normal restore flow below.
					if (!getPackageName().equals(defaultSmsApp)) {
						SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
						// The previous default package is saved under DEFAULT_SMS_APP_KEY in the
						// default shared preferences before the change is requested.
						defaultPrefs.edit().putString("DEFAULT_SMS_APP_KEY", defaultSmsApp).apply();
						Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
						startActivityForResult(intent, 123);
						// Returning here means the restore goes on only from onActivityResult, and
						// only if the user accepts the change with RESULT_OK.
						return;
					}
				}
			}

			// Selections are mirrored into the checked fields before getCheckedCategories is
			// consulted, so the confirm step sees the current selection.
			for (SyncCategory category : SyncHandler.categories) {
				category.setChecked(category.isSelected());
				category.setCheckedCount(category.getSelectedCount());
				category.setCheckedSize(category.getSelectedSize());
			}

			if (SyncHandler.getInstance().getCheckedCategories().size() != 0) {
				AppLogger.info("ActivityVaultRestore", "open restoring");
				showConfirmRestore();
			} else {
				DialogHelper.showMessage(ActivityVaultRestore.this, getString(R.string.empty_restore_list));
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.info("ActivityVaultRestore", "onActivityResult: " + requestCode+" | "+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == restoreRequestCode && resultCode == RESULT_OK) {
			setDefaultData();
		} else if (requestCode == 123 && resultCode == RESULT_OK) {
			for (SyncCategory category : SyncHandler.categories) {
				category.setChecked(category.isSelected());
				category.setCheckedCount(category.getSelectedCount());
				category.setCheckedSize(category.getSelectedSize());
			}

			if (SyncHandler.getInstance().getCheckedCategories().size() != 0) {
				AppLogger.info("ActivityVaultRestore", "open restoring");
				showConfirmRestore();
			} else {
				DialogHelper.showMessage(this, getString(R.string.empty_restore_list));
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.info("ActivityVaultRestore", "oncreate");
		setContentView(R.layout.vault_restore);

		initViews();
		initTitleViews();
		setTitle(getString(R.string.restore));
		setButtonTitleLeftClick(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		setButtonTitleRightClick(R.string.select_all, new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleSelectAll();
			}
		});
	}

	final void toggleSelectAll() {
		// The current state is read from the button label. If it shows select_all, this call
		// checks every listed category and flips the label to cancel_select_all; otherwise it
		// unchecks them all.
		boolean currentStatus = buttonTitleRight.getText().toString().equals(getString(R.string.select_all));
		buttonTitleRight.setText(currentStatus ? R.string.cancel_select_all : R.string.select_all);
		// Only categories present in the adapter's position map are changed; each map value is an
		// index into SyncHandler.categories.
		for (Entry<Integer, Integer> entry : adapter.getPositionMap().entrySet()) {
			SyncCategory category = SyncHandler.categories.get(entry.getValue());
			CategoryHandler.setCategoryChecked(category, currentStatus);
			category.setSelected(currentStatus);
		}
		adapter.notifyDataSetChanged();
		updateSelectedCategoryCountAndSize();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Storage figures and the selected total are recomputed on every resume, because the
		// category list is static shared state.
		updateSizeInfo();
		updateSelectedCategoryCountAndSize();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 初始化布局
	 */
	final void initViews() {

		layoutTitle = (RelativeLayout) findViewById(R.id.layout_title);
		progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
		textTotal = (TextView) findViewById(R.id.text_total);
		textUsed = (TextView) findViewById(R.id.text_used);
		textResidue = (TextView) findViewById(R.id.text_residue);
		listMain = (ListView) findViewById(R.id.list_main);
		listMain.setDividerHeight(0);
		listMain.setOnItemClickListener(new CategoryItemClickListener());
		layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
		layoutSetting.setClickable(true);
		buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(restoreClickListener);
		layoutSetting.setOnClickListener(restoreClickListener);
		textSelected = (TextView) findViewById(R.id.text_selected);
		// The adapter is built only once and starts with no rows checked.
		if (adapter == null) {
			adapter = new CategoryAdapter2(this, SyncHandler.categories);
			adapter.setAllChecked(false);
			listMain.setAdapter(adapter);
		}

	}

	/**
	 * 获取总的，已存，剩余空间
	 */
	private void updateSizeInfo() {
		// Index 0 of the returned array holds the free bytes and index 1 the total bytes.
		long[] s = StorageUtils.getStorageSpace();
		long free = s[0];
		long total = s[1];
		AppLogger.debug("ActivityVaultRestore", "free:" + free);
		String freeInfo = StorageUtils.formatGigabytes(free);
		String totalInfo = StorageUtils.formatGigabytes(total);
		String usedInfo = StorageUtils.formatGigabytes(total - free);
		// Example: a 64 GB total with 16 GB free gives 48 * 100 / 64 = 75.0. A total of zero
		// yields NaN, since the division is done in doubles.
		double usedPercentage = ((double) (total - free)) * 100 / ((double) total);
		progressBar.setProgress(usedPercentage);
		textTotal.setText(totalInfo);
		textTotal.setEllipsize(null);
		textUsed.setText(usedInfo);
		textUsed.setEllipsize(null);
		textResidue.setText(freeInfo);
		textResidue.setEllipsize(null);
	}

	/**
	 * 点击列表项跳转到相应的分类
	 */
	class CategoryItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			AppLogger.info("ActivityVaultRestore", "position = " + position);
			// Converts the row position into the category's index in SyncHandler.categories. The
			// switch below picks the page by that index, not by row. An index with no case opens
			// nothing.
			int p = adapter.getPositionMap().get(position);
			AppLogger.info("ActivityVaultRestore", "position = " + position + "  p = " + p);
			switch (p) {
				case 0:
					// Each target page's static all_check flag is cleared before it opens.
					ActivityContactRestore.all_check = false;
					openPage(ActivityContactRestore.class);
					break;
				case 1:
					ActivitySmsRestore.all_check = false;
					openPage(ActivitySmsRestore.class);
					break;
				case 2:
					ActivityCallRecordRestore.all_check = false;
					openPage(ActivityCallRecordRestore.class);
					break;
				case 3:
					// Photos and videos share ActivityImageGrid and are told apart by the static
					// listIndex (-2 or -1) and TITLE. Both set type 2 and pass the isRestore
					// extra.
					ActivityImageGrid.type = 2;
					ActivityImageGrid.TITLE = getString(R.string.photo);
					ActivityImageGrid.listIndex = -2;
					Intent intent = new Intent(ActivityVaultRestore.this, ActivityImageGrid.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isRestore", true);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				case 4:
					ActivityBackupAudioMenu.type = 2;
					Intent intent1 = new Intent(ActivityVaultRestore.this,
							ActivityBackupAudioMenu.class);
					Bundle bundle1 = new Bundle();
					bundle1.putBoolean("isRestore", true);
					intent1.putExtras(bundle1);
					startActivity(intent1);
					break;
				case 5:
					ActivityImageGrid.type = 2;
					ActivityImageGrid.listIndex = -1;
					ActivityImageGrid.TITLE = getString(R.string.video);

					Intent intent2 = new Intent(ActivityVaultRestore.this,ActivityImageGrid.class);
					Bundle bundle2 = new Bundle();
					bundle2.putBoolean("isRestore", true);
					intent2.putExtras(bundle2);
					startActivity(intent2);

					break;
				case 6:
					ActivityDocRestore.type = 0;
					ActivityDocRestore.all_check = false;
					openPage(ActivityDocRestore.class);
					break;
				case 7:
					openPage(ActivityFileListRestore.class);
					break;
			}
		}
	}


	
	/**
	 * 全部还原时，初始化界面
	 */
	public void setDefaultData() {
		// Clears the selected and checked flags, counts and sizes of every category, along with
		// the matching adapter row.
		for (int i = 0; i < SyncHandler.categories.size(); i++) {
			SyncCategory category = SyncHandler.categories.get(i);
			category.setSelected(false);
			category.setSelectedCount(0);
			category.setSelectedSize(0);
			category.setChecked(false);
			category.setCheckedCount(0);
			category.setCheckedSize(0);
			if (adapter != null) {
				adapter.setItemChecked(i, false);
				adapter.notifyDataSetChanged();
			}
			// The same zero-size text is written on each iteration. With an empty category list it
			// is never written.
			String usedInfo = StorageUtils.formatGigabytes(0);
			textSelected.setText(usedInfo);
		}
		// Resetting the label makes the next toggle select everything again.
		buttonTitleRight.setText(R.string.select_all);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 更新已选中的总大小，并同步已勾选的大小
	 */
	public void updateSelectedCategoryCountAndSize() {
		// Sums the selected sizes of all categories and also copies each selected size into its
		// checked size. For example, selections of 100 MB and 50 MB display as the formatted 150
		// MB.
		long size = 0;
		for (int i = 0; i < SyncHandler.categories.size(); i++) {
			SyncCategory category = SyncHandler.categories.get(i);
			size += category.getSelectedSize();
			AppLogger.info("ActivityVaultRestore",
					"category:" + category + ",select size:"
							+ category.getSelectedSize());
			category.setCheckedSize(category.getSelectedSize());
		}
		String usedInfo = StorageUtils.formatGigabytes(size);
		textSelected.setText(usedInfo);
	}

	private void startRestore(boolean isSyncAll) {
		// Creates the download directory if it is missing. mkdir makes only the last path level
		// and its result is not checked.
		File downDir = new File(CacheDirs.getDownloadDir().getAbsolutePath());
		if (!downDir.exists()) {
			downDir.mkdir();
		}
		Intent intent = new Intent(activity, ActivityVaultRestoring.class);
		// The isSyncAll flag travels under the extra key "md5". showConfirmRestore always passes
		// false.
		intent.putExtra("md5", isSyncAll);
		startActivityForResult(intent, restoreRequestCode);

	}

	private void showConfirmRestore() {
		// Only the confirm button starts the restore; the cancel button has no listener and just
		// dismisses the dialog.
		DialogHelper.showErrorTwoButtons(ActivityVaultRestore.this,
				getString(R.string.confirm_restore_to_phone),
				getString(R.string.sure), new DialogHelper.ConfirmListener() {
					@Override
					public void onConfirm() {
						startRestore(false);
					}
				}, getString(R.string.cancel), null);
	}

}
