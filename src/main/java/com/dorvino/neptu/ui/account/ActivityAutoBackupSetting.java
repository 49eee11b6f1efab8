/*
 * Offers five radio choices for the auto-backup interval; a choice's position in ID_RADIO is the
 * interval index. The page opens with "indexSetting" preselected. In settings mode, picking a
 * radio returns that index with RESULT_OK and closes the page. In first setup, Next writes the
 * index to the "autobackup_interval" preference and opens the result page. The left button closes
 * the page without a result.
 */
package com.dorvino.neptu.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

public class ActivityAutoBackupSetting extends ActivityBase {
	

	/**
	 * Array position is the interval index 0–4 and must follow the same order as the cases in
	 * ActivityAutoBackup.showIntervalText.
	 */
	public static final int[] ID_RADIO = new int[] {
		R.id.radio_1,
		R.id.radio_2,
		R.id.radio_3,
		R.id.radio_4,
		R.id.radio_5};
	
	RadioGroup radioGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_backup_setting);
		initViews();
		initTitleViews();
		setTitle(getString(R.string.auto_backup_setting));
		setButtonTitleLeftClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityAutoBackupSetting.this.finish();
			}
		});
		
		if(ActivityAutoBackup.FROM == 0){
			setButtonTitleRightClick(R.string.next,nextClickListener); 
		}
	}
	
	 View.OnClickListener nextClickListener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Saves the chosen interval where ActivityAutoBackup reads it, then every choice goes
			// to the result page.
			for (int i = 0; i < ID_RADIO.length; i++) {
				// Only the checked button matches, so at most one index is written.
				if (ID_RADIO[i] == radioGroup.getCheckedRadioButtonId())
					getSharedPreferences("autobackup_setting", MODE_PRIVATE).edit()
							.putInt("autobackup_interval", i).commit();
			}
			switch(radioGroup.getCheckedRadioButtonId())
			{
			default:
				openPage(ActivityAutoBackupSettingResult.class);
				finish();
				break;
			}
		}
	};

	final void initViews() {
		Intent intent = getIntent();		
		// Defaults to 0; a value outside 0–4 would make the ID_RADIO lookup below throw.
		int settingIndex = intent.getIntExtra("indexSetting", 0);
		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		// The preselection is made before the listener is attached, so it does not immediately
		// return a result and close the page.
		radioGroup.check(ID_RADIO[settingIndex]);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(ActivityAutoBackup.FROM)
				{
				// Only settings mode answers on each pick; in first setup a pick just waits for
				// Next.
				case ActivityAutoBackup.FROM_SETTING:
					Intent next = new Intent();
					switch(radioGroup.getCheckedRadioButtonId())
					{
					case R.id.radio_1:
						next.putExtra("indexSetting", 0);
						break;
					case R.id.radio_2:
						next.putExtra("indexSetting", 1);
						break;
					case R.id.radio_3:
						next.putExtra("indexSetting", 2);
						break;
					case R.id.radio_4:
						next.putExtra("indexSetting", 3);
						break;
					case R.id.radio_5:
						next.putExtra("indexSetting", 4);
						break;						
					}
					// ActivityAutoBackup.onActivityResult reads "indexSetting" from this intent;
					// it only checks that the intent is non-null.
					setResult(RESULT_OK,next);
					activity.finish();
					break;
					
				}
				
			}
		});
	}
}
