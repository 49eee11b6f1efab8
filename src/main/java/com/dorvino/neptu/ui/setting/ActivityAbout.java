/*
 * Shows an about screen with the app name, app version, device firmware version and a list of
 * rows, and runs an in-app upgrade check from one of those rows. initViews fills the header texts
 * and builds the list from ResourceIds.aboutItemNames plus a final ID row. The firmware and ID
 * values come from stored device properties, and only while the charger service reports a
 * connection. Tapping row 1 registers this activity with the UpgradeHandler singleton and starts
 * the check. The result callback picks a dialog from the force flag and the signature type. Before
 * startDownload, the download path registers progress and result listeners so the loading dialog
 * can be updated and closed.
 */
package com.dorvino.neptu.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UpgradeHandler;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.AboutModel;
import com.dorvino.neptu.model.ApplicationUpgradeListener;
import com.dorvino.neptu.model.response.ApplicationUpgradeResultResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.adapter.AboutAdapter;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own listener for the upgrade check, the download progress and the download result;
 * each one is set on the UpgradeHandler singleton just before the matching request.
 */
public class ActivityAbout extends ActivityBase implements UpgradeHandler.ApplicationResultListener, UpgradeHandler.ApplicationProgressListener, ApplicationUpgradeListener {

	ListView listMain;
	TextView appNameText, versionText, firmwareVersionText, royaltyItem;
	AboutAdapter aboutAdapter;
	/**
	 * Divider whose width is copied from the measured width of royaltyItem after the first layout
	 * pass.
	 */
	View buttonLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		initViews();
		// Must follow initViews, because it reads royaltyItem and buttonLine, which initViews
		// looks up.
		adjustButtonLineWidth();
		initTitleViews();
		setTitle(getString(R.string.about));
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
	private void adjustButtonLineWidth(){

		// Measured widths are zero before layout, so the copy waits for the first global layout
		// callback.
		royaltyItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removed at once so later layout passes do not set the width again;
				// removeGlobalOnLayoutListener is the deprecated name, hence the suppression
				// above.
				royaltyItem.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int w = royaltyItem.getMeasuredWidth();
				// The cast requires buttonLine to sit inside a LinearLayout; params of any other
				// parent type would throw ClassCastException.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonLine.getLayoutParams();
				lp.width = w;
				buttonLine.setLayoutParams(lp);
			}
		});
	}


	final void initViews() {
		buttonLine = findViewById(R.id.button_line);
		appNameText = (TextView) findViewById(R.id.text_app_name);
		versionText = (TextView) findViewById(R.id.text_app_version);
		firmwareVersionText = (TextView) findViewById(R.id.text_firm_version);
		royaltyItem = (TextView) findViewById(R.id.royalty_item);
		royaltyItem.setClickable(true);
		royaltyItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Title and address reach ActivityWebView through its static fields, so both must
				// be set before openPage starts it.
				ActivityWebView.TITLE = getString(R.string.terms_and_privacy);
				ActivityWebView.URL = "https://www.vendor.example/disclaimer/";
				openPage(ActivityWebView.class);
			}
		});
		listMain = (ListView) findViewById(R.id.list_main);
		listMain.setDividerHeight(0);
		listMain.setOnItemClickListener(new AboutItemClickListener());

		appNameText.setText(getString(R.string.app_full_name));
		versionText.setText(getString(R.string.app_version) + ":  " + CommonUtils.getVersionName(activity));
		String firmVersion = null;
		// Firmware shows as max.target.min from three stored integers, so 1, 4 and 2 give "1.4.2";
		// without a connection the unknown string is shown instead.
		if (chargerOperationService.isConnected()) {
			firmVersion = String.valueOf(getIntDevicePropertyPreference("RESULT_MAX_VERSION")) + "." +
					String.valueOf(getIntDevicePropertyPreference("RESULT_TARGET_VERSION")) + "." +
					String.valueOf(getIntDevicePropertyPreference("RESULT_MIN_VERSION"));
		} else {
			firmVersion = getString(R.string.unknown);
		}
		firmwareVersionText.setText(getString(R.string.device_version) + ": " + firmVersion);

		ArrayList<AboutModel> listAbouts = new ArrayList<>();
		String id = null;
		if (chargerOperationService.isConnected()) {
			// show the last 24 characters of the device id as four dash-separated groups
			id = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1").toUpperCase();
			// Each group is six characters counted back from the end, so an upper-cased id ending
			// in ABCDEF123456GHIJKL789012 shows as ABCDEF-123456-GHIJKL-789012; the id must be at
			// least 24 characters long, or substring throws StringIndexOutOfBoundsException.
			id = id.substring(id.length() - 24, id.length() - 18) + "-" + id.substring(id.length() - 18, id.length() - 12) + "-"
					+ id.substring(id.length() - 12, id.length() - 6) + "-" + id.substring(id.length() - 6, id.length());
		}
		// Each ResourceIds.aboutItemNames entry gives one name-only row, in array order.
		// AboutItemClickListener relies on this order for positions 0 to 2.
		for (int i = 0; i < ResourceIds.aboutItemNames.length; i++) {
			AboutModel model = new AboutModel();
			model.setName(getString(ResourceIds.aboutItemNames[i]));
			model.setContent("");
			listAbouts.add(model);
		}
		// The ID row is appended after all named rows, so its position equals
		// aboutItemNames.length and its taps fall outside the click switch.
		AboutModel model = new AboutModel();
		model.setName("ID");
		if (chargerOperationService.isConnected()) {
			model.setContent(id);
		} else {
			model.setContent(getString(R.string.unknown));
		}
		listAbouts.add(model);
		// The adapter is created only once; a repeated initViews call on the same instance would
		// not replace the shown list.
		if (aboutAdapter == null) {
			aboutAdapter = new AboutAdapter(activity, listAbouts);
			listMain.setAdapter(aboutAdapter);
		}

	}

	@Override
	public void onAppFailed(int httpCode, String httpMessage) {
		// Called by UpgradeHandler when the check request fails; the HTTP code and message are not
		// used, only a fixed toast is shown.
		UiHelper.showErrorToast(ActivityAbout.this, getString(R.string.download_version_data_error));

	}

	/**
	 * Sends the package name, the constant 2 and the current version code to the upgrade check;
	 * without a network connection it shows an error and sends nothing.
	 */
	private void checkAppUpgrade(){
		String pkg = CommonUtils.getAppName(this);
		int version = CommonUtils.getVersionCode(this);
		if(CommonUtils.isNetworkConnected(this)) {
			// The listener is set before the request so the result callbacks reach this activity.
			UpgradeHandler.getInstance().setApplicationListener(ActivityAbout.this);
			UpgradeHandler.getInstance().checkApplicationUpgrade(pkg, 2, version);
		}else{
			UiHelper.showErrorToast(ActivityAbout.this, getString(R.string.disconnected_network_error));
		}

	}

	@Override
	public void onApplicationUpgradeResult(boolean needUpgrade, final ApplicationUpgradeResultResponse response) {
		AppLogger.info("ActivityAbout", "onApplicationUpgradeResult");

		
		if(needUpgrade){
			AppLogger.info("ActivityAbout", "need upgrade");
			// The signature type picks the install route: -1 stops with a warning, 1 downloads the
			// package through UpgradeHandler, and 2 opens the store page; any other value still
			// shows a dialog, but its confirm button does nothing.
			final int signatureType = chargerOperationService.getSignatureType();
			if(signatureType == -1){
				UiHelper.showWarningToast(activity,
						getString(R.string.download_version_data_error));
				return;
		
			}
			
			// A non-empty change log replaces the default confirm text that is built from the
			// reported version.
			String content = getString(R.string.upgrade_app_confirm, response.getVersion());
			
			if (response.getChangeLog() != null && !response.getChangeLog().isEmpty()) {
				content = response.getChangeLog();
			}
			// Forced updates offer no later button; the second button is the market option for
			// type 1 and is left out otherwise.
			if(response.getForceUpdate()){
				DialogHelper.showWarningTwoButtons(ActivityAbout.this, content, 
						signatureType == 1 ? getString(R.string.update_download) : getString(R.string.update_now), new DialogHelper.ConfirmListener() {

					@Override
					public void onConfirm() {
						if(signatureType == 1){
							UpgradeHandler.getInstance().setApplicationResultListener(ActivityAbout.this);
							UpgradeHandler.getInstance().setProgressListener(ActivityAbout.this);
							DialogHelper.showLoadingNoCancel(ActivityAbout.this, getString(R.string.application_wait_update));
							AppLogger.info("ActivityAbout", "url is " + response.getUrl() + " md5 is " + response.getMd5());
							// startDownload needs both url and md5; if either is null, the loading
							// dialog is closed and an error toast is shown.
							if(response.getUrl() != null && response.getMd5() != null)
								downloadApplication(response.getUrl(), response.getMd5(), true);
							else {
								DialogHelper.dismiss();
								UiHelper.showErrorToast(ActivityAbout.this, getString(R.string.download_version_data_error));
							}
						}else if(signatureType == 2){
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");    
							Uri content_url = Uri.parse("http://play.google.com/store/apps/details?id=com.dorvino.neptu");   
							intent.setData(content_url);   
							startActivity(intent);
							System.exit(0);
						}
						
						
					}
				}, signatureType == 1 ? getString(R.string.update_from_market) : null, 
				signatureType == 1 ? new DialogHelper.ConfirmListener() {

					@Override
					public void onConfirm() {
						CommonUtils.openAppMarket(ActivityAbout.this);
					}
				} : null);
			}else{


				// For optional updates, confirm leads to showUpdateChoice for type 1, and the
				// later button has no listener, so it only closes the dialog.
				DialogHelper.showWarningTwoButtons(ActivityAbout.this, content, 
						getString(R.string.update_now), new DialogHelper.ConfirmListener() {

							@Override
							public void onConfirm() {
								if(signatureType == 1){
									showUpdateChoice(response);
								}else if(signatureType == 2){
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");    
									Uri content_url = Uri.parse("http://play.google.com/store/apps/details?id=com.dorvino.neptu");
									intent.setData(content_url);
									startActivity(intent);
									System.exit(0);
								}


							}
						}, getString(R.string.update_later), null);
			}
		}else{
			AppLogger.info("ActivityAbout", "no need upgrade");
			UiHelper.showWarningToast(ActivityAbout.this,getString(R.string.latest_version));
		}
	}

	/**
	 * Second dialog for optional type 1 updates: the first button downloads in-app exactly like
	 * the forced path, and the second opens the app market.
	 */
	private void showUpdateChoice(final ApplicationUpgradeResultResponse response){
		DialogHelper.showWarningTwoButtons(ActivityAbout.this, getString(R.string.select_download_mode), getString(R.string.update_download), new DialogHelper.ConfirmListener() {

					@Override
					public void onConfirm() {
							UpgradeHandler.getInstance().setApplicationResultListener(ActivityAbout.this);
							UpgradeHandler.getInstance().setProgressListener(ActivityAbout.this);
							DialogHelper.showLoadingNoCancel(ActivityAbout.this, getString(R.string.application_wait_update));
							AppLogger.info("ActivityAbout", "url is " + response.getUrl() + " md5 is " + response.getMd5());
							if(response.getUrl() != null && response.getMd5() != null)
								downloadApplication(response.getUrl(), response.getMd5(), true);
							else {
								DialogHelper.dismiss();
								UiHelper.showErrorToast(ActivityAbout.this, getString(R.string.download_version_data_error));
							}
				}
				}, getString(R.string.update_from_market), new DialogHelper.ConfirmListener() {

					@Override
					public void onConfirm() {
						CommonUtils.openAppMarket(ActivityAbout.this);
					}
				});
	}
	
	private void downloadApplication(String url, String md5, boolean showProgress){
		// The constant 1 and showProgress are passed to UpgradeHandler unchanged.
		UpgradeHandler.getInstance().startDownload(url, md5, 1, showProgress);
		
	}

	@Override
	public void onUpdateApplicationProgress(final float progress) {
		// The dialog is updated inside runOnUiThread, because views may only be touched on the UI
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogHelper.setLoadingProgress(progress);
			}
		});
	}

	@Override
	public void onUpdateApplicationResult(final boolean success, final String reason, final String path) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The loading dialog is closed on both outcomes; on success the file at path is
				// opened with the package-archive MIME type so the system installer handles it,
				// and then the process exits.
				DialogHelper.dismiss();
				if(success){
					AppLogger.info("ActivityAbout", "path is " + path);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");    
					Uri content_url = Uri.fromFile(new File(path));   
					intent.setDataAndType(content_url, "application/vnd.android.package-archive");
					startActivity(intent);
					System.exit(0);
				}else{
					UiHelper.showErrorToast(ActivityAbout.this, reason);
				}
			}
		});
		
		

	}

	/**
	 * Positions follow the row order built in initViews: 0 opens ActivityFunction after setting
	 * TYPE to 2, 1 runs the upgrade check, and 2 opens the reset warning only while a charger is
	 * connected; other positions, including the ID row, do nothing.
	 */
	class AboutItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {

				case 0:
					ActivityFunction.TYPE = 2;
					openPage(ActivityFunction.class);
					break;
				case 1:
					checkAppUpgrade();
					break;
				case 2:
					if(chargerOperationService.isConnected()){
						openPage("ISFORMAT", ActivityResetWarning.class);
					}else{
						UiHelper.showErrorToast(ActivityAbout.this, getString(R.string.error_open_charger));
					}
					break;
			}

		}

	}

}
