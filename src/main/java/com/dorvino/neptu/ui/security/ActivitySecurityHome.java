/*
 * Shows the security home screen: a header with days since last login, days since last backup and
 * the backup habit, above a menu of log categories. The header reads sync metadata only while
 * chargerOperationService reports a connection; otherwise the backup fields show the unknown
 * string. The login interval comes from the stored "LoginTimebak" preference in either case.
 * Tapping a menu row passes its position to openVaultLog, which sets the static
 * ActivityVaultLog.type_log and then opens that screen.
 */
package com.dorvino.neptu.ui.security;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.NamedItem;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.CommonMenuAdapter;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;

public class ActivitySecurityHome extends ActivityBase {
	ListView listView;
	CommonMenuAdapter adapter;

	TextView loginTimeText;
	TextView backupTimeText;
	TextView habitText;
	
	RelativeLayout titleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.security_home);
		initViews();

		initTitleViews();
		setTitle(getString(R.string.security));
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		hideTitleRightImage();
	}

	/**
	 * Fills the header texts, then builds one menu row per icon. The adapter is created only when
	 * none exists, so a second call rebuilds the item list but leaves the list showing the first
	 * adapter.
	 */
	final void initViews() {
		titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
		listView = (ListView) findViewById(R.id.list_main);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new SecurityItemClickListener());

		loginTimeText = (TextView) findViewById(R.id.text_login_time);
		backupTimeText = (TextView) findViewById(R.id.text_backup_time);
		habitText = (TextView) findViewById(R.id.text_habit);

		if (chargerOperationService.isConnected()) {
			loginTimeText.setText(loginIntervalDay(getlongDevicePropertyPreference("LoginTimebak")));
			String backupText;
			// backupIntervalDay() returns the day count as a string: "0" shows the today string,
			// and for example "3" becomes "3" followed by the days_ago string.
			if (SyncHandler.getInstance().getMeta().backupIntervalDay().equals("0")) {
				backupText = getString(R.string.today);
			} else {
				backupText = SyncHandler.getInstance().getMeta().backupIntervalDay() + getString(R.string.days_ago);
			}
			backupTimeText.setText(backupText);
			habitText.setText(getString(SyncHandler.getInstance().getMeta().backupHabit()));
		} else {
			loginTimeText.setText(loginIntervalDay(getlongDevicePropertyPreference("LoginTimebak")));
			backupTimeText.setText(getString(R.string.unknown));
			habitText.setText(getString(R.string.unknown));
		}
		
		ArrayList<NamedItem> items = new ArrayList<NamedItem>();
		// The row count follows securityLogIcons, and securityLogNames is read at the same index, so securityLogNames
		// must be at least as long.
		for (int i = 0; i < ResourceIds.securityLogIcons.length; ++i) {
			NamedItem item = new NamedItem();
			item.iconRes = ResourceIds.securityLogIcons[i];
			item.name = getString(ResourceIds.securityLogNames[i]);
			items.add(item);
		}
		if (adapter == null) {
			adapter = new CommonMenuAdapter(activity, items);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Converts a millisecond timestamp into whole days before now by integer division by
	 * 86,400,000. For example, 36 hours ago gives 129,600,000 / 86,400,000 = 1, which shows "1"
	 * plus days_ago. A stored 0, or a time less than a day ago or in the future, shows the today
	 * string.
	 */
	public String loginIntervalDay(long timebak) {
		if (timebak == 0) {
			return getString(R.string.today);
		} else {
			Date date = new Date();
			long dateTime = date.getTime();
			long currentBak = (dateTime - timebak) / (1000 * 60 * 60 * 24);
			if (currentBak <= 0) {
				return getString(R.string.today);
			} else {
				return String.valueOf(currentBak) + getString(R.string.days_ago);
			}
		}
	}
	/**
	 * The menu position picks the log category: 0 access, 1 manual backup, 2 auto backup, 3
	 * restore, and other positions do nothing. type_log is static and is read by ActivityVaultLog
	 * in onCreate, so it must be set before openPage. No network connection shows an error toast
	 * instead.
	 */
	private void openVaultLog(int vaultLogNum) {
		if(CommonUtils.isNetworkConnected(this))
		{
			switch (vaultLogNum) {
			case 0:
				ActivityVaultLog.type_log = ActivityVaultLog.TYPE_LOG_ACCESS;
				openPage(ActivityVaultLog.class);
				break;
			case 1:
				ActivityVaultLog.type_log = ActivityVaultLog.TYPE_LOG_BACKUP;
				openPage(ActivityVaultLog.class);
				break;
			case 2:
				ActivityVaultLog.type_log = ActivityVaultLog.TYPE_LOG_AUTO_BACKUP;
				openPage(ActivityVaultLog.class);
				break;
			case 3:
				ActivityVaultLog.type_log = ActivityVaultLog.TYPE_LOG_RESOTRE;
				openPage(ActivityVaultLog.class);
				break;
			default:
				break;
			}
		}else{
			UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
		}
		
	}
	/**
	 * Passes the tapped row position straight to openVaultLog, so the menu order must match the
	 * case order there.
	 */
	class SecurityItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// 查询金库日志
			openVaultLog(position);

		}

	}
}
