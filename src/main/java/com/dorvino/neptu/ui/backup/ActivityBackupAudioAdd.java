/*
 * Lets the user choose which audio items on the phone go into a backup, reading and writing the
 * shared audio category obtained from CategoryManager. On creation it saves the category's checked
 * flag and clears it. It then builds the list adapter at once if the background scan has finished,
 * or shows a loading dialog and builds it when the scan completes. Each selection change updates
 * the category's selected count and size and the size label. Confirm copies the selected state
 * into the checked state and returns RESULT_OK, while the title's left button and Back reset the
 * selection and restore the saved checked flag.
 */
package com.dorvino.neptu.ui.backup;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.httpInterface;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DataChangeListener;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.model.MusicCategory;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.AudioBackupMenuAdapter;
import com.dorvino.neptu.util.DialogHelper;

import common.util.StorageUtils;
import common.util.sortlist.AppLogger;

public class ActivityBackupAudioAdd extends ActivityBase implements DataChangeListener {

	ListView listView;
	AudioBackupMenuAdapter adapter;
	httpInterface server;

	@Override
	protected void onDestroy() {
		if (server != null) {
			server.stop();
			server = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.debug("ActivityBackupAudioAdd", "onCreate");
		musicCategory = (MusicCategory) CategoryManager.getInstance().getCategory(CategoryCode.AUDIO);
		// The saved flag is what the cancel paths restore. Clearing it means setupAdapter, which
		// reads isChecked(), starts the list with nothing selected.
		previouslyChecked = musicCategory.isChecked();
		musicCategory.setChecked(false);
		setContentView(R.layout.backup_audio_menu);

		initViews();
		initTitleViews();
		setButtonTitleRightClick(R.string.select_all, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSelectAll();
			}
		});
		AppLogger.info("ActivityBackupAudioAdd", "set button click listener");
		setTitle(getString(R.string.audio_on_phone));
		setButtonTitleLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				musicCategory.setSelectedCount(0);
				musicCategory.setSelectedSize(0L);
				musicCategory.setSelectAllMediaItems(false);
				musicCategory.setSelected(false);
				musicCategory.setChecked(previouslyChecked);
				finish();
			}
		});

		// When the scan is still running, this activity becomes the scan listener so that
		// onScanCompleted dismisses the dialog and builds the adapter later.
		if (backgroundScanService.isScanFinished()) {
			onScanCompleted();
		} else {
			DialogHelper.showLoading(activity);
			backgroundScanService.setScanListener(this);
		}
	}

	private MusicCategory musicCategory;
	private boolean previouslyChecked;

	@Override
	public void onScanCompleted() {
		DialogHelper.dismissLoading();
		setupAdapter();
	}

	@Override
	public void onDataChanged() {
	}

	private void setupAdapter() {
		// The null check keeps a repeated completion callback from replacing an adapter that is
		// already showing.
		if (adapter == null) {
			adapter = new AudioBackupMenuAdapter(0, activity, null, 0, false);
			boolean selectAll = musicCategory.isChecked();
			adapter.selectAll(selectAll);
			setButtonTitleRightStatus(selectAll);
			listView.setAdapter(adapter);
			if (textSelected != null) {
				String s = StorageUtils.formatGigabytes(musicCategory.getSelectedSize());
				textSelected.setText("(" + s + ")");
			}
		}
	}

	final void toggleSelectAll() {
		String strSelectAll = getString(R.string.select_all);
		// The button label doubles as the toggle state. If it reads the select-all text, the tap
		// selects adapter.getCount() items and the label switches to cancel. Otherwise it passes 0
		// to clear the selection.
		boolean selectAll = buttonTitleRight.getText().toString().equals(strSelectAll);
		buttonTitleRight.setText(selectAll ? getString(R.string.cancel_select_all) : strSelectAll);
		onCheckedStatusChanged(selectAll ? adapter.getCount() : 0, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back clears the selection through the select-all path and restores the saved checked
			// flag before default handling runs.
			onCheckedStatusChanged(0, null);
			musicCategory.setChecked(previouslyChecked);
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	final void initViews() {

		buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(confirmClickListener);
		layoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
		buttonOk.setText(getString(R.string.confirm));
		layoutSetting.setOnClickListener(confirmClickListener);
		textSelected = (TextView) findViewById(R.id.text_selected);
		listView = (ListView) findViewById(R.id.list_main);

		listView.setDividerHeight(0);
	}

	Button buttonOk;
	LinearLayout layoutSetting;
	TextView textSelected;

	View.OnClickListener confirmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Copies the first getCount() entries of the selected array into the checked array.
			// Both arrays must hold at least that many entries, or arraycopy throws
			// IndexOutOfBoundsException.
			System.arraycopy(musicCategory.mediaSelectedInfo, 0, musicCategory.mediaCheckedInfo, 0, musicCategory.getCount());
			musicCategory.setCheckedCount(musicCategory.getSelectedCount());
			AppLogger.info("ActivityBackupAudioAdd", "music checked count  = " + musicCategory.getCheckedCount());
			musicCategory.setChecked(musicCategory.isSelected());
			musicCategory.setCheckedSize(musicCategory.getSelectedSize());
			AppLogger.debug("ActivityBackupAudioAdd", "set result:" + RESULT_OK);
			setResult(RESULT_OK);
			finish();

		}
	};

	/**
	 * With a null model, checkedStatus is the new total count. With a model, it is a delta added
	 * to the count: a positive value adds the model's size, and any other value subtracts it. For
	 * example, count 3 and 10 MB, then unchecking a 2 MB item with -1, gives count 2 and 8 MB.
	 */
	public void onCheckedStatusChanged(int checkedStatus, MediaModel model) {

		int cnt = musicCategory.getSelectedCount();

		AppLogger.info("ActivityBackupAudioAdd", "before cnt:" + cnt + ",cnt:" + checkedStatus);

		if (model == null) { // for select all
			boolean isSelectAll = checkedStatus == musicCategory.getCount();
			musicCategory.setSelectedCount(checkedStatus);

			// Any nonzero count here stores the whole category size, because the value passed is
			// either 0 or a full count.
			musicCategory.setSelectedSize(checkedStatus == 0 ? 0L : musicCategory.getSize());
			musicCategory.setSelectAllMediaItems(isSelectAll);
			adapter.selectAll(isSelectAll);
			adapter.notifyDataSetChanged();
		} else {
			cnt += checkedStatus;
			long size = musicCategory.getSelectedSize();
			if (checkedStatus > 0) {
				musicCategory.setSelectedSize(size + model.getSize());
			} else {
				musicCategory.setSelectedSize(size - model.getSize());
			}

			musicCategory.setSelectedCount(cnt);
			AppLogger.debug("ActivityBackupAudioAdd", "current cnt:" + cnt);
		}
		// The selected flag simply follows whether the count is above zero.
		musicCategory.setSelected(musicCategory.getSelectedCount() > 0 ? true : false);
		AppLogger.info("ActivityBackupAudioAdd", "select cnt:" + musicCategory.getSelectedCount());

		if (textSelected != null) {
			String s = StorageUtils.formatGigabytes(musicCategory.getSelectedSize());
			textSelected.setText("(" + s + ")");
		}
	}
}
