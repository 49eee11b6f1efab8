/*
 * Lets the user choose which data categories auto-backup covers, whether it is on, and its
 * interval, and keeps all three in the "autobackup_setting" shared preferences. The static FROM
 * picks the mode. In first setup (0), every category starts checked and the toggle starts off, and
 * the page is left only through Next. In settings mode (1), the page shows the stored values and
 * saves them on back or the left button. Categories are held as a bit pattern with one bit per
 * CategoryCode code; checkbox listeners and applyCheckBoxes edit it through setCategoryChecked,
 * and saveSettings writes it out. The interval index comes back from ActivityAutoBackupSetting
 * through onActivityResult.
 */
package com.dorvino.neptu.ui.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvino.neptu.R;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

import java.util.HashMap;
import java.util.Map;

public class ActivityAutoBackup extends ActivityBase
		implements CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "ActivityAutoBackup";
	private SharedPreferences prefs = null;
	/**
	 * Bit set of chosen categories: bit n is set when the category whose getCode() is n is chosen.
	 */
	private int categoryPattern = 0;
	private boolean autoEnabled = true;
	/**
	 * Index 0–4 of the chosen interval; it stays -1 only until loadSettings runs in initViews.
	 */
	private int interval = -1;

	public static final int FROM_FIRST = 0;
	public static final int FROM_SETTING = 1;
	/**
	 * Static, so ActivityAutoBackupSetting reads the same value; 0 means first setup and 1 means
	 * settings mode.
	 */
	public static int FROM = FROM_FIRST;

	TextView backupTimeText;
	RelativeLayout typeLayout;
	LinearLayout settingLayout;
	ToggleButton toggleHint;
	/**
	 * Interval index shown on screen; it is sent to the setting page as "indexSetting" and
	 * replaced by its result.
	 */
	int settingIndex;
	TextView settingText;

	/**
	 * Drives both applyCheckBoxes and initCheckBoxes; HashMap iteration order is not fixed, so
	 * neither loop may depend on category order.
	 */
	private static final HashMap<CategoryCode, Integer> categoryViewIds = new HashMap<CategoryCode, Integer>() {
		{

			put(CategoryCode.CONTACTS, R.id.check_contact);
			put(CategoryCode.SMS, R.id.check_sms);
			put(CategoryCode.CALL_LOG, R.id.check_call_record);
			put(CategoryCode.PHOTO, R.id.check_photo);
			put(CategoryCode.AUDIO, R.id.check_audio);
			put(CategoryCode.VIDEO, R.id.check_video);
			put(CategoryCode.DOCUMENT, R.id.check_document);
			put(CategoryCode.FILE, R.id.check_share_box);
		}
	};
	/**
	 * Reverse of categoryViewIds, used by onCheckedChanged to find a checkbox's category; the two
	 * maps must list the same pairs.
	 */
	private static final HashMap<Integer, CategoryCode> viewIdCategories = new HashMap<Integer, CategoryCode>() {
		{
			put(R.id.check_contact, CategoryCode.CONTACTS);
			put(R.id.check_call_record, CategoryCode.CALL_LOG);
			put(R.id.check_sms, CategoryCode.SMS);
			put(R.id.check_photo, CategoryCode.PHOTO);
			put(R.id.check_audio, CategoryCode.AUDIO);
			put(R.id.check_video, CategoryCode.VIDEO);
			put(R.id.check_document, CategoryCode.DOCUMENT);
			put(R.id.check_share_box, CategoryCode.FILE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_backup);
		initViews();
		initTitleViews();
		setTitle(getString(R.string.auto_backup));
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button is hidden in first setup, so only settings mode saves and closes
				// here.
				if (FROM == 1) {
					applyCheckBoxes();
					finish();
				}

			}
		});
		if (FROM == 0) {
			buttonTitleLeft.setVisibility(View.GONE);
			// First setup has no way back, only Next; settings mode hides the right button.
			setButtonTitleRightClick(R.string.next, nextClickListener);

		} else {
			hideTitleRight();
		}

	}

	View.OnClickListener nextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			applyCheckBoxes();
			// Clears the "mast_set_autobackup" flag once the choices are saved, then moves on to
			// the result page.
			new NeptuPrefs(ActivityAutoBackup.this).putBoolean(
					"mast_set_autobackup", false);
			openPage(ActivityAutoBackupSettingResult.class);
			finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed in both modes: settings mode saves and closes, and first setup ignores
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (FROM == 1) {
				applyCheckBoxes();
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Order matters: loadSettings loads the pattern and autoEnabled before the checkboxes
	 * and toggle read them. In first setup the toggle starts off, whatever is stored.
	 */
	final void initViews() {

		loadSettings();
		settingLayout = (LinearLayout) findViewById(R.id.layout_setting);
		settingLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// First setup is left only through Next, so the interval is chosen in settings mode.
				if (FROM == 1) {
					Intent intent = new Intent(ActivityAutoBackup.this, ActivityAutoBackupSetting.class);
					intent.putExtra("indexSetting", settingIndex);
					startActivityForResult(intent, 1);
				}
			}
		});
		backupTimeText = (TextView) findViewById(R.id.backup_time);

		typeLayout = (RelativeLayout) findViewById(R.id.layout_type);

		initCheckBoxes();

		boolean enable = false;
		if (FROM != 0)
			enable = autoEnabled;
		toggleHint = (ToggleButton) findViewById(R.id.toggle_hint);
		toggleHint.setChecked(enable);
		toggleHint
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Re-applies the checkbox states from the pattern in settings mode only,
						// so first-setup choices are kept.
						if (FROM != 0)
							initCheckBoxes();
						// Only updates the field; the flag reaches storage on the next
						// saveSettings, from a checkbox change, an interval result or
						// applyCheckBoxes.
						setAutoBackupEnable(isChecked);
					}
				});

		settingText = (TextView) findViewById(R.id.text_setting);
		// Starts from the stored interval, which defaults to 0 when nothing is stored.
		settingIndex = interval;
		showIntervalText(settingIndex);

	}

	/**
	 * Rebuilds the whole pattern from the current checkboxes, so the stored pattern matches the
	 * screen even for boxes whose listener did not fire.
	 */
	private void applyCheckBoxes() {
		for (Map.Entry<CategoryCode, Integer> entry : categoryViewIds.entrySet()) {
			CheckBox checkBox = (CheckBox) findViewById(entry.getValue());
			setCategoryChecked(entry.getKey(), checkBox.isChecked());
		}
		// Runs after the loop, so the FILE bit is always stored as set, whatever its checkbox
		// shows.
		setCategoryChecked(CategoryCode.FILE, true);
		setAutoBackupEnable(toggleHint.isChecked());
		saveSettings();
	}

	private void initCheckBoxes() {

		for (Map.Entry<CategoryCode, Integer> entry : categoryViewIds.entrySet()) {
			CheckBox checkBox = (CheckBox) findViewById(entry.getValue());
			// The listener is attached before setChecked, so any state change made here goes
			// through onCheckedChanged and is saved at once.
			checkBox.setOnCheckedChangeListener(this);
			checkBox.setChecked(isCategoryChecked(entry.getKey()));
		}

	}

	// On first setup every category is checked; otherwise read its bit from the pattern.
	private boolean isCategoryChecked(CategoryCode category) {
		boolean rs = false;
		if (FROM == 0)
			rs = true;
		else {
			// Shift binds tighter than &. For example, code 3 gives mask 8; pattern 10 (binary
			// 1010) & 8 = 8, which is non-zero, so the box is checked.
			rs = ((1 << category.getCode() & categoryPattern) != 0);
			AppLogger.debug(TAG, "category:" + category + ",checked:" + rs);
		}
		return rs;
	}

	final void showIntervalText(int index) {

		// Indexes outside 0–4 leave the text unchanged.
		switch (index) {

		case 0:
			settingText
					.setText(getString(R.string.auto_backup_as_device_connected));
			break;
		case 1:
			settingText.setText(getString(R.string.auto_backup_setting2));
			break;
		case 2:
			settingText.setText(getString(R.string.auto_backup_setting3));
			break;
		case 3:
			settingText.setText(getString(R.string.auto_backup_setting4));
			break;
		case 4:
			settingText.setText(getString(R.string.auto_backup_setting5));
			break;
		}
		int[] backupIntervalHours = { 0, 6, 12, 24, 48 };

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent nextIntent) {

		// The intent is null when the setting page closes without setResult, for example through
		// its left button; the stored interval then stays as it was.
		if (nextIntent != null) {
			settingIndex = nextIntent.getExtras().getInt("indexSetting");
			showIntervalText(settingIndex);
			// The interval is saved right away rather than waiting for back, so a chosen interval
			// survives even if the activity is closed some other way.
			interval = settingIndex;
			saveSettings();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		CategoryCode category = viewIdCategories.get(buttonView.getId());
		// Each toggle is written to storage immediately, in both modes.
		setCategoryChecked(category, isChecked);
		AppLogger.debug(TAG, "checked changed:" + category + ",state:"
				+ isChecked);

		saveSettings();
	}

	public void setAutoBackupEnable(boolean enable) {
		AppLogger.debug(TAG, "auto enable:" + enable);
		autoEnabled = enable;
	}

	// Clears the category's bit, then sets it again when checked.
	private void setCategoryChecked(CategoryCode category, boolean checked) {
		int categoryPattern1 = 1 << category.getCode();
		// Subtraction binds tighter than &, so this is (65535 - mask) & pattern. For example, code
		// 2 gives mask 4, and pattern 7 becomes 65531 & 7 = 3, then 7 again when checked. Bits
		// above 15 are also cleared, so codes must stay below 16.
		categoryPattern = 65535 - categoryPattern1
				& categoryPattern;
		if (checked) {
			categoryPattern += categoryPattern1;
		}
		AppLogger.debug(TAG, "category code:" + category + ",checked:"
				+ checked + ",pattern:" + categoryPattern);
	}

	/**
	 * Stored defaults: pattern 0 (no category), enabled true and interval 0. interval is the index
	 * 0–4 of the chosen interval.
	 */
	private void loadSettings() {
		// prefs is created lazily both here and in saveSettings, so either one may run first.
		if (prefs == null)
			prefs = this.getSharedPreferences("autobackup_setting",
					MODE_PRIVATE);
		categoryPattern = prefs.getInt("autobackup_categories", 0);
		autoEnabled = prefs.getBoolean("autobackup_enable", true);
		interval = prefs.getInt("autobackup_interval", 0);
		AppLogger.debug(TAG, "pattern:" + categoryPattern + ",enabled:"
				+ autoEnabled + ",interval:" + interval);
	}

	/**
	 * Writes the enable flag, pattern and interval synchronously with commit().
	 */
	private void saveSettings() {
		SharedPreferences.Editor edit;
		if (prefs == null)
			prefs = this.getSharedPreferences("autobackup_setting",
					MODE_PRIVATE);
		edit = prefs.edit();
		edit.putBoolean("autobackup_enable", autoEnabled);
		edit.putInt("autobackup_categories", categoryPattern);
		edit.putInt("autobackup_interval", interval);

		AppLogger.debug(TAG, "save para,enable:" + autoEnabled + ",interval:"
				+ this.interval + ",category:" + categoryPattern);
		edit.commit();
	}
}
