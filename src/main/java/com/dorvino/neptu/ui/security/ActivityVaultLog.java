/*
 * Shows one category of device logs in a paged list and loads the next page when the user stops
 * scrolling at the last row. onCreate resets paging and calls initViews, which sends the first
 * request through requestLogs and getDeviceLogs. The server reply comes back through the
 * GetDeviceLogsListener callbacks: a success passes through addToList to showLogs, which turns
 * each log into a TreeNode row. The static type_log, set by the caller, picks both the title and
 * the server log type. The static moreData flag decides whether a reply replaces the list or is
 * appended to it.
 */
package com.dorvino.neptu.ui.security;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.filemodel.TreeNode;
import com.dorvino.neptu.model.GetDeviceLogsListener;
import com.dorvino.neptu.model.response.LogMsgResponse;
import com.dorvino.neptu.model.response.LogMsgResultResponse;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.model.user.LogListDetailModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.VaultLogAdapter;
import com.dorvino.neptu.util.DialogHelper;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class ActivityVaultLog extends ActivityBase implements GetDeviceLogsListener {
	RelativeLayout emptyLayout;

	ListView listView;
	VaultLogAdapter adapter;
	/**
	 * These UI category values are not the codes sent to the server; requestLogs maps ACCESS to 3,
	 * BACKUP to 1, AUTO_BACKUP to 2 and RESOTRE to 0.
	 */
	public static final int TYPE_LOG_ACCESS = 0;
	public static final int TYPE_LOG_BACKUP = 1;
	public static final int TYPE_LOG_AUTO_BACKUP = 2;
	public static final int TYPE_LOG_RESOTRE = 3;
	public static int type_log;
	/**
	 * True while a next page is being fetched. It picks append over replace in showLogs and
	 * blocks a second fetch. Being static, it outlives this activity, and in this class it is
	 * cleared after a page is shown or when a request fails.
	 */
	public static boolean moreData = false;

	/**
	 * Written by the scroll listener. lastVisibleItem is used to detect the bottom, and both
	 * fields set the scroll position after a page is appended.
	 */
	int firstVisibleItem;
	int lastVisibleItem = 0;
	/**
	 * Page index used for a request that is not loading more, which is 0 after resetPaging.
	 */
	private int startPage;

	private int pageSize;

	/**
	 * Last page number reported by the server; the next-page request asks for currentPage + 1.
	 */
	private int currentPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vault_log);
		// Must run before initViews, which issues the first request using pageSize.
		resetPaging();
		initViews();

		initTitleViews();
		// A type_log value outside the four constants leaves the title unset.
		switch (type_log) {
		case TYPE_LOG_ACCESS:
			setTitle(getString(R.string.abnormal_access_logs));
			break;
		case TYPE_LOG_BACKUP:
			setTitle(getString(R.string.manual_backup_logs));
			break;
		case TYPE_LOG_AUTO_BACKUP:
			setTitle(getString(R.string.auto_backup_logs));
			break;
		case TYPE_LOG_RESOTRE:
			setTitle(getString(R.string.collection_logs));
			break;
		default:
			break;
		}

		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Each request asks for pageSize entries, so 10 logs per page.
	 */
	private void resetPaging() {
		startPage = 0;
		pageSize = 10;
		currentPage = 0;
	}

	/**
	 * Registers this activity as the listener on the shared UserServerHandler before sending, so
	 * the reply reaches onGetDeviceLogsSuccess or onFailed here. Both of those dismiss the loading
	 * dialog shown first.
	 */
	public void getDeviceLogs(String deviceID, int type, int startPage, int pageSize) {

		DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
		UserServerHandler.getInstance().setGetDeviceLogsListener(this);
		AppLogger.info("ActivityVaultLog", CommonUtils.getDeviceInfo());
		UserServerHandler.getInstance().deviceLogs(deviceID, type, startPage, pageSize);
	}

	@Override
	public void onGetDeviceLogsSuccess(LogMsgResponse resp) {

		AppLogger.info("ActivityVaultLog", "onGetDeviceLogsSuccess");
		DialogHelper.dismissLoading();
		LogMsgResultResponse result = resp.getResult();
		addToList(result);

	}

	@Override
	public void onFailed(int errorCode, String errorMsg) {
		AppLogger.info("ActivityVaultLog", "onFailed");
		DialogHelper.dismissLoading();
		moreData = false;
	}

	private void addToList(LogMsgResultResponse result) {
		AppLogger.info("ActivityVaultLog", "addToList");

		currentPage = result.getPage();
		showLogs(result.getList());
	}

	/**
	 * Builds rows from one page of logs. A row is skipped when its text comes out empty, so a page
	 * can add fewer rows than it holds.
	 */
	private void showLogs(List<LogListDetailModel> logresults) {

		ArrayList<TreeNode> items = new ArrayList<TreeNode>();
		if (logresults.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			AppLogger.info("ActivityVaultLog", "getListData");
			for (LogListDetailModel mbackup : logresults) {
				TreeNode item = new TreeNode();
				item.date = mbackup.dateConvert();

				// Server log type 0 rows list file names through buildFileNames; every other type
				// gets a count summary from buildLogText.
				if (mbackup.getLogType() == 0) {
					String titleName = buildFileNames(mbackup);
					if (CommonUtils.isNullOrEmpty(titleName)) {
						continue;
					}
					item.primaryText = titleName;
				} else {
					String logtext = buildLogText(mbackup);
					if (CommonUtils.isNullOrEmpty(logtext)) {
						continue;
					}

					item.primaryText = logtext;
				}

				item.label = mbackup.getLogDetailModel().dateConvert();
				items.add(item);
			}
		} else {
			// An empty page while loading more keeps the current list on screen; only an empty
			// replace shows the empty layout.
			if (!moreData) {
				listView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}

		}

		// While loading more, the new rows are appended and the flag is cleared. Otherwise a new
		// adapter replaces the old one, so a replace with no rows leaves an empty list.
		if (moreData) {
			adapter.addItems(items);
			// Scrolls to lastVisibleItem minus the stored firstVisibleItem value plus 3; for
			// example 9 - 5 + 3 = 7.
			listView.setSelection(lastVisibleItem - firstVisibleItem + 3);
			moreData = false;
		} else {
			adapter = new VaultLogAdapter(activity, items);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * The onScroll parameter firstVisibleItem shadows the field. The field receives
	 * visibleItemCount, while lastVisibleItem is worked out from the parameter: first 5 and count
	 * 5 give 9.
	 */
	AbsListView.OnScrollListener srl = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			ActivityVaultLog.this.firstVisibleItem = visibleItemCount;
			lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int lastIdx = adapter.getCount() - 1;
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

				// 表明当前滚动到底部
				if (lastVisibleItem == lastIdx && !moreData) {
					moreData = true;
					requestLogs();
				}
			}
		}
	};

	/**
	 * The first load asks for startPage. A load-more asks for currentPage + 1, so after the server
	 * reports page 2 it requests page 3.
	 */
	private void requestLogs() {
		int pageIndex = startPage;
		// The device ID stays "0" unless chargerOperationService reports a connection, in which
		// case it is read from the "RESULT_CPU_ID_3in1" preference.
		String deviceID = "0";
		if (moreData) {
			pageIndex = currentPage + 1;
		}

		int logType = 0;
		switch (type_log) {
		case TYPE_LOG_ACCESS:
			logType = 3;
			break;
		case TYPE_LOG_BACKUP:
			logType = 1;
			break;
		case TYPE_LOG_AUTO_BACKUP:
			logType = 2;
			break;
		case TYPE_LOG_RESOTRE:
			logType = 0;
			break;
		default:
			break;
		}

		if (chargerOperationService.isConnected()) {
			deviceID = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
		}
		getDeviceLogs(deviceID, logType, pageIndex, pageSize);
	}

	final void initViews() {
		emptyLayout = (RelativeLayout) findViewById(R.id.nullList);
		listView = (ListView) findViewById(R.id.list_main);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new VaultLogItemClickListener());
		listView.setOnScrollListener(srl);

		requestLogs();
	}

	/**
	 * Appends one fragment per recognised item title, each ending in the comma string. Data
	 * categories use deltaCount, wrong_device_password uses failCount, and the other account
	 * events use successCount. Device password and reset events add the phone name in parentheses.
	 * Unrecognised titles are only logged, and an empty list returns "".
	 */
	private String buildItemSummary(ArrayList<LogListDetailItemModel> items, String phoneName, int phoneVersion) {
		String backText = "";
		if (items.size() > 0) {
			for (LogListDetailItemModel item : items) {

				if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("contact")) {
					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_tiao);
					String sms_contact = getString(R.string.contact);

					// The format string is built by concatenation: separator, count, separator,
					// unit, category name, comma. With deltaCount 5 this gives separator + "5" +
					// separator + unit + contact name + comma.
					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("sms")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_tiao);
					String sms_contact = getString(R.string.sms);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("call_log")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_tiao);
					String sms_contact = getString(R.string.call_log);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("photo")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_zhang);
					String sms_contact = getString(R.string.photo);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("video")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_ge);
					String sms_contact = getString(R.string.video);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("audio")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_shou);
					String sms_contact = getString(R.string.audio);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle())
						&& (phoneVersion == 1 ? item.getTitle().contains("collection") : item.getTitle().contains("share_box"))) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_ge);
					String sms_contact = getString(R.string.collection_box_file);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact
							+ getString(R.string.comma), item.getDeltaCount());

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("document")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_ge);
					String sms_contact = getString(R.string.document);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact,
							item.getDeltaCount()) + getString(R.string.comma);

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("文档")) {

					String sms_word_separator = getString(R.string.word_separator);
					String sms_tip = getString(R.string.unit_ge);
					String sms_contact = getString(R.string.document);

					backText += String.format(sms_word_separator + "%d" + sms_word_separator + sms_tip + sms_contact,
							item.getDeltaCount()) + getString(R.string.comma);

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle())
						&& item.getTitle().equals("wrong_device_password")) {

					backText += String.format(getString(R.string.input_wrong_super_password_times), item.getFailCount())
							+ "(" + phoneName + ")" + getString(R.string.comma);

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("change_device_password")) {

					backText += String.format(getString(R.string.security_log_info_change_device_password), item.getSuccessCount()) + "(" + phoneName
							+ ")" + getString(R.string.comma);

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("reset_device_password")) {

					backText += String.format(getString(R.string.security_log_info_reset_device_password), item.getSuccessCount()) + "(" + phoneName
							+ ")" + getString(R.string.comma);

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("reset_device")) {

					backText += String.format(getString(R.string.security_log_info_reset_device), item.getSuccessCount()) + "(" + phoneName + ")"
							+ getString(R.string.comma);

				} else if (!CommonUtils.isNullOrEmpty(item.getTitle()) && item.getTitle().equals("change_email")) {

					backText += String.format(getString(R.string.security_log_info_change_email), item.getSuccessCount()) + getString(R.string.comma);
				} else {
					AppLogger.info("tttttttttt ", item.getTitle());
				}
			}
		}

		return backText;
	}

	/**
	 * Removes the summary's final character, which is the last character of the trailing comma
	 * string, and puts the backup string in front for server types 1 and 2. An empty summary, or a
	 * type outside 0 to 3, keeps the fallback text followed by the type number. showLogs only
	 * calls this for types other than 0.
	 */
	private String buildLogText(LogListDetailModel mbackup) {
		String summary = buildItemSummary(mbackup.getLogDetailModel().getItems(), mbackup.getLogDetailModel().getPhoneName(), mbackup.getLogDetailModel()
				.getVersion());
		String log = "不能识别的类型" + mbackup.getLogType();
		if (!CommonUtils.isNullOrEmpty(summary)) {
			switch (mbackup.getLogType()) {
			case 0:
				log = summary.substring(0, summary.length() - 1);
				break;
			case 1:
				log = getString(R.string.backup) + summary.substring(0, summary.length() - 1);
				break;
			case 2:
				log = getString(R.string.backup) + summary.substring(0, summary.length() - 1);
				break;
			case 3:
				log = summary.substring(0, summary.length() - 1);
				break;
			default:
				break;
			}
		}
		return log;
	}

	/**
	 * Lists each item title that is not one of the built-in category names as the collect_file
	 * string, ":" and the title on its own line, then drops the final newline. If no title
	 * qualifies it returns "", and showLogs then skips the row.
	 */
	private String buildFileNames(LogListDetailModel mbackup) {

		ArrayList<LogListDetailItemModel> items = mbackup.getLogDetailModel().getItems();
		String names = "";

		for (int i = 0; i < items.size(); i++) {
			LogListDetailItemModel itemModel = items.get(i);

			if (!CommonUtils.isNullOrEmpty(itemModel.getTitle()) && !itemModel.getTitle().equals("contact") && !itemModel.getTitle().equals("sms")
					&& !itemModel.getTitle().equals("call_log") && !itemModel.getTitle().equals("photo") && !itemModel.getTitle().equals("audio")
					&& !itemModel.getTitle().equals("video") && !itemModel.getTitle().equals("collection") && !itemModel.getTitle().equals("document")) {

				names += String.format(getString(R.string.collect_file) + ":%s\n", itemModel.getTitle());

			}

		}
		if (!CommonUtils.isNullOrEmpty(names)) {
			names = names.substring(0, names.length() - 1);
		}

		return names;
	}

	/**
	 * Handles row taps; the handler is empty, so tapping a log row has no effect.
	 */
	class VaultLogItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}

	}
}
