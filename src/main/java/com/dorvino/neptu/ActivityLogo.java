/*
 * Drives the startup splash screen: it picks how the app was opened, talks to an attached USB
 * charger if one is present, checks the server for an app upgrade, and then opens the home screen
 * or the super-password setup. When the charger is attached, control runs through an optional key
 * exchange, then a property read with a 5 s timeout, then startAppInit, which waits TIME_SHOW_LOGO
 * on a worker thread before running the upgrade check on the UI thread. The upgrade check races a
 * 3 s timer; synchronized flags decide whether the result or the timeout moves on. goToNextScreen
 * uses passwordSet, deviceId and connectInfo, which the property read fills in.
 */
package com.dorvino.neptu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.crypto.AESUtils;
import com.dorvino.crypto.EccUtils;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup.UpgradeHandler;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.model.ApplicationUpgradeListener;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.MediaCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.RefreshTokenListener;
import com.dorvino.neptu.model.WpsDocCategory;
import com.dorvino.neptu.model.response.ApplicationUpgradeResultResponse;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.model.response.RefreshTokenResponse;
import com.dorvino.neptu.model.user.ConnectModel;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.account.ActivityCheckPasswordOnly;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.vault.ActivityVaultRestoring;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.NeptuPrefs;
import common.util.PermissionHelper;
import common.util.PropertyStore;
import common.util.SizedDialog;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLogo extends Activity implements UpgradeHandler.ApplicationResultListener,
		UpgradeHandler.ApplicationProgressListener,
		ApplicationUpgradeListener, LogInListener, RefreshTokenListener, Runnable {

	/**
	 * Delay in milliseconds that run() sleeps before starting the upgrade check, so the logo stays
	 * visible at least this long.
	 */
	public static final long TIME_SHOW_LOGO = 500;
	/**
	 * Substring that must appear in a USB accessory's manufacturer string for
	 * isUsbAccessoryAttached to treat it as the charger.
	 */
	public static final String MANUFACTURER = "dorvino";
	/**
	 * Request code set on the file entry that carries the phone's public key to the charger in
	 * exchangeKeys.
	 */
	public static final int REQUEST_CODE_PUB_KEY = 8765;

	/**
	 * File id passed to the charger when reading its properties in readChargerProperty.
	 */
	private static int propertyFileId = 9980177;

	private ImageView logoImage;
	private SizedDialog deviceHelper = null;
	LinearLayout contentLayout;
	/**
	 * upgradeCheckDone and upgradeTimedOut are read and written under the activity's lock, so only
	 * one of the server result and the timeout task acts on the upgrade check.
	 */
	private boolean upgradeCheckDone = false;
	private boolean upgradeTimedOut = false;
	private Timer upgradeTimer;
	private boolean launchedByAttach = true;
	private ChargerOperationService chargerService;
	/**
	 * Application object that holds shared state (charger service, password token, the screen to
	 * resume), read and changed throughout this activity.
	 */
	private MyApplication app = (MyApplication) MyApplication.getMyContext();

	/**
	 * Sets up the views, clears stale cache after an app update, and decides between two paths. If
	 * the remembered screen is this one, or the system started the activity for a USB accessory
	 * attach, the charger is handled now. Otherwise the work is deferred to onResume through
	 * resumeByLauncher.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.debug("ActivityLogo", "oncreate for activityLogo");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			AppLogger.debug("ActivityLogo", "set status bar color");
			CommonUtils.setTransparentStatusBar(this);
		}
		this.initialized = false;
		this.initViews();
		// Runs before any charger work, so a cache directory left by an older app version is gone
		// before new data is written.
		checkVersionUpgrade();
		app.setRegisterStatus(false);
		new NeptuPrefs(this).putBoolean("receive_email", false);
		// Reset first and set only when the intent action is an accessory attach; a null action
		// keeps it false.
		this.launchedByAttach = false;

		if (null != getIntent().getAction() && getIntent().getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
			AppLogger.debug("ActivityLogo", "launched by attach");
			this.launchedByAttach = true;
		}
		// Screen the app was last on; comparing it with this class tells a fresh start apart from
		// a return to a running session.
		this.pendingUiClass = app.getCurrentClass();
		if (pendingUiClass.equals(ActivityLogo.class) || launchedByAttach) {
			 handleChargerState();
		} else {
			// launch by the launcher except attach action
			resumeByLauncher = true;
		}
	}

	/**
	 * Wipes the cache directory once per new app version. On a first install the stored code
	 * defaults to 0, so for a current version code of 12 the cache is deleted and 12 is saved.
	 * Later launches with 12 skip the wipe.
	 */
	private void checkVersionUpgrade(){
		NeptuPrefs prefs = new NeptuPrefs(this);
		int latest;
		latest = prefs.getInt("latest_version_code",0);
		int current;
		current = CommonUtils.getVersionCode(this);
		AppLogger.debug("ActivityLogo","latest = " + latest +",current = " + current);
		if (current > latest) {
			File file = new File(CacheConfig.CacheDirs.getCacheDir().getAbsolutePath());
			common.util.CommonUtils.deleteRecursively(file);
			prefs.putInt("latest_version_code", current);
		}
	}

	private String deviceId;

	private boolean initialized = false;

	final void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.layout_content);
		logoImage = ((ImageView) findViewById(R.id.logo));
	}

	/**
	 * Chooses the splash background and logo from the charger's hardware version. Only 1 to 5 are
	 * handled; any other value leaves the layout as inflated.
	 */
	private void applyHardwareTheme(int hardversion) {
		if (hardversion == 1) {
			contentLayout.setBackgroundResource(R.mipmap.dl_icon);
			logoImage.setImageResource(R.mipmap.dl_icon_name);
			logoImage.setVisibility(View.VISIBLE);
		} else if (hardversion == 2) {
			contentLayout.setBackgroundResource(R.mipmap.ylw_logo);
			logoImage.setVisibility(View.INVISIBLE);
		} else if (hardversion == 3) {
			contentLayout.setBackgroundResource(R.mipmap.gdpph_logo);
			logoImage.setVisibility(View.INVISIBLE);
		} else if (hardversion == 4) {
			contentLayout.setBackgroundResource(R.mipmap.photodamei_logo);
			logoImage.setVisibility(View.INVISIBLE);
		} else if (hardversion == 5) {
			contentLayout.setBackgroundResource(R.color.white);
			logoImage.setImageResource(R.mipmap.chiming_icon);
			logoImage.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Set when the activity was opened from the launcher while another screen was current;
	 * onResume then resumes that screen instead of running the charger startup.
	 */
	private boolean resumeByLauncher = false;
	/**
	 * Never null after onCreate, because startAppInit and onResume compare against it.
	 */
	private Class pendingUiClass;

	/**
	 * Resets media state on every resume. When resuming from the launcher, it either reopens the
	 * pending screen directly or asks for the password first.
	 */
	protected void onResume() {
		AppLogger.debug("ActivityLogo", "onResume:resumeByLauncher = " + resumeByLauncher+",pending ui class = " + pendingUiClass);
		super.onResume();
		resetMediaCategories();
		if (resumeByLauncher) {
			// With no connected charger or no stored password token, no password check is done and
			// the pending screen is reopened directly.
			if (!app.getChargerService().isConnected() || app.getPasswordToken() == null || app.getPasswordToken().isEmpty()) {
				startActivity(new Intent(this, pendingUiClass));
				resumeByLauncher = false;
				finish();
			} else {
				app.setPasswordVerify(false);
				// These three screens have their cancel flag cleared, reversing what
				// resetMediaCategories just set.
				if (pendingUiClass == ActivityVaultRestoring.class || pendingUiClass == ActivityImageGrid.class || pendingUiClass == ActivityBackupAudioMenu.class) {
					app.setCancelStatus(false);
				}
				// The pending screen is the verify-password screen itself, so this splash only
				// finishes to reveal it.
				if (pendingUiClass == ActivityVerifySuperPassword.class) {
					resumeByLauncher = false;
					finish();
				} else {
					// Static hook that the password screen calls when done, so this activity
					// finishes only after the check completes.
					ActivityCheckPasswordOnly.iHandler = new DoneCallback() {
						@Override
						public void onDone() {
							resumeByLauncher = false;
							finish();
						}
					};
					startActivity(new Intent(this, ActivityCheckPasswordOnly.class));
				}
			}

		}
	}

	/**
	 * Raises the verify, download and cancel flags and clears the change markers on the photo,
	 * audio, video and document categories, plus the photo category's last tag id. The casts
	 * assume SyncHandler returns those category types for these codes.
	 */
	private void resetMediaCategories() {
		app.setPasswordVerify(true);
		app.setPimNeedDownload(true);
		app.setCancelStatus(true);

		SyncHandler manager = SyncHandler.getInstance();
		MediaCategory photoCategory = (MediaCategory) manager.getCategory(CategoryCode.PHOTO);
		photoCategory.resetListChangedStatus();
		((PhotoCategory) photoCategory).resetLastTagId();
		((MediaCategory) manager.getCategory(CategoryCode.AUDIO)).resetListChangedStatus();
		((MediaCategory) manager.getCategory(CategoryCode.VIDEO)).resetListChangedStatus();
		((WpsDocCategory) manager.getCategory(CategoryCode.DOCUMENT)).resetListChangedStatus();

	}

	/**
	 * Login callback: on a successful response it stores the returned devices and profile, saves
	 * the user, and continues the startup chain. An unsuccessful response only dismisses the
	 * loading dialog.
	 */
	@Override
	public void onLogInSuccess(LogInResponse loginResponse) {
		AppLogger.info("ActivityLogo", "onLogInSuccess profile");
		DialogHelper.dismissLoading();
		if (loginResponse.isSuccessful()) {
			UserServerHandler.getInstance().setDevicesAndProfile(loginResponse.getResult().getDevices(),
					loginResponse.getResult().getProfile());
			UserServerHandler.getInstance().saveUser();
			startAppInit();

		}

	}

	/**
	 * JSON built by buildConnectModelJson from the charger properties; passed to the
	 * super-password screen. Stays empty if no property was read.
	 */
	private String connectInfo = "";

	/**
	 * Replaces the stored OAuth data with the refreshed one and saves the user; a failed refresh
	 * changes nothing.
	 */
	@Override
	public void onRefreshToken(RefreshTokenResponse refreshTokenResponse) {
		AppLogger.info("ActivityLogo", "onRefreshToken");
		if (refreshTokenResponse.isSuccessful()) {
			UserServerHandler.getInstance().setOauth2(refreshTokenResponse.getResult().getOauth());
			UserServerHandler.getInstance().saveUser();
		}
	}

	/**
	 * Login failure marks the email as not valid and goes to the home screen in a new, cleared
	 * task.
	 */
	@Override
	public void onFailed(int resultCode, String errorMessage) {
		AppLogger.info("ActivityLogo", "onFailed");
		NeptuPrefs preference = new NeptuPrefs(this);
		preference.putBoolean("valid_email", false);
		Intent intent = new Intent(this, ActivityHome.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * If the charger accessory is present, marks it connected and starts either the key exchange
	 * (which then reads properties) or the property read. With no accessory, it themes the splash
	 * from the last saved hardware version (default 1) and continues startup straight away, so
	 * passwordSet keeps its default of true.
	 */
	private void handleChargerState() {
		chargerService = app.getChargerService();
		if (isUsbAccessoryAttached()) {
			chargerService.onChargerConnected();
			app.setLogoLaunchedByAttached(launchedByAttach);
			if (MyApplication.isEnctryptionEnabled()) {
				exchangeKeys();
			} else {
				readChargerProperty();
			}
		} else {
			NeptuPrefs preference = new NeptuPrefs(this);
			int hardwareVersion = preference.getInt("SETTING_HARDVERSION_MAX",
					1);
             applyHardwareTheme(hardwareVersion);
			proceed();
		}
	}

	/**
	 * Single continuation point used by both the property callback and the no-charger path.
	 */
	private void proceed() {
		startAppInit();
	}

	/**
	 * propertyReceived and propertyTimedOut are set from the charger callback and the timer
	 * thread; whichever is set first makes the other side do nothing.
	 */
	private boolean propertyReceived = false;
	private boolean propertyTimedOut = false;
	/**
	 * True unless the charger reports otherwise; decides between the home screen and password
	 * creation in goToNextScreen.
	 */
	private Boolean passwordSet = true;

	private PropertyStore readPropertyHandler = new PropertyStore(this);

	/**
	 * Asks the connected charger for its properties and starts a 5 s timer. A reply within time
	 * saves the values and continues startup. No reply closes the charger and goes home. If the
	 * charger is not connected, only the saved theme is applied and startup does not continue from
	 * here.
	 */
	private void readChargerProperty() {
		AppLogger.info("ActivityLogo", "readProperty");
		if (chargerService.isConnected()) {
			ChargerOperationCallback.CallbackReadProperty callback = new ChargerOperationCallback.CallbackReadProperty() {
				@Override
				public void onChargerReadProperty(Bundle resultBundle) {
					// A late reply after the timer fired is dropped, so the screen does not move
					// on twice.
					if (!propertyTimedOut) {
						propertyReceived = true;
						readPropertyHandler.saveResultBundle(resultBundle);
						AppLogger.info("ActivityLogo",
								"onChargerReadProperty,hardware version:"
										+ resultBundle.getInt("RESULT_HARD_VER_MAX"));
						NeptuPrefs pref = new NeptuPrefs(
								ActivityLogo.this);
						pref.putInt("SETTING_HARDVERSION_MAX", resultBundle.getInt("RESULT_HARD_VER_MAX"));
						MyApplication app = (MyApplication) MyApplication.getMyContext();
						int version = pref.getInt("SETTING_HARDVERSION_MAX", 1);
						// App mode is the stored hardware version minus one, so version 1 gives
						// mode 0.
						app.setAppMode(version-1);
						pref.putInt("SETTING_HARDVERSION_MIN", resultBundle.getInt("RESULT_HARD_VER_MIN"));

						long cloudFreeSpace = resultBundle.getLong("RESULT_FREE_SIZE", 0);
						new NeptuPrefs(ActivityLogo.this).putLong("CLOUD_FREE_SIZE",cloudFreeSpace);

						applyHardwareTheme(resultBundle
								.getInt("RESULT_HARD_VER_MAX"));

						deviceId = resultBundle.getString("RESULT_CPU_ID_3in1");
						AppLogger.debug("ActivityLogo","password is set:" + resultBundle.getInt("RESULT_USER_PASSWORD_IS_SET"));
						// Only the value 100 counts as a set password; any other value sends the
						// user to password creation.
						passwordSet = resultBundle
								.getInt("RESULT_USER_PASSWORD_IS_SET") == 100;
						// Built before proceed so the value is ready if goToNextScreen needs it.
						connectInfo = buildConnectModelJson(resultBundle);
						ActivityLogo.this.proceed();
					}
				}
			};
			// Cleared before the read is sent, so a flag left over from an earlier attempt cannot
			// skip the callback or the timeout.
			propertyReceived = false;
			propertyTimedOut = false;
			chargerService.readProperty(new Charger.FileEntry(
							propertyFileId),
					new ChargerOperationCallback(ChargerAction.READ_PROPERTY,
									callback));
			// Fires once after 5000 ms. Closing and navigating must be posted to the UI thread
			// because the Timer runs on its own thread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					if (!propertyReceived) {
						propertyTimedOut = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								closeChargerAndGoHome();
							}
						});
					}
				}
			}, 5000);
		} else {
			// Charger gone: the theme comes from the last stored hardware version, defaulting to
			// 1.
			NeptuPrefs pref = new NeptuPrefs(
					ActivityLogo.this);
			int version = pref.getInt("SETTING_HARDVERSION_MAX", 1);
			applyHardwareTheme(version);
			AppLogger.debug("ActivityLogo", "charger disconnect");
		}

	}

	/**
	 * Stops any running backup and its status listener, closes the charger, then after 500 ms
	 * opens the home screen in a cleared task and finishes this one.
	 */
	private void closeChargerAndGoHome() {
		// stop backup service if any
		ChargerBackupService backupService = ((MyApplication) MyApplication.getMyContext()).getChargerBackupService();
		backupService.setRunning(false);
		backupService.clearBackupStatueListener();
		chargerService.closeCharger(null);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(ActivityLogo.this, ActivityHome.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
		}, 500);
	}

	/**
	 * Combines the charger's identifiers, size and version codes from the property bundle with the
	 * phone's id, maker, system, model, user id and app version into one JSON string.
	 */
	private String buildConnectModelJson(Bundle resultBundle) {
		ConnectModel model = new ConnectModel();
		model.setDeviceId(resultBundle.getString("RESULT_CPU_ID_3in1"));
		model.setDeviceEmmcId(resultBundle.getInt("RESULT_EMMC_PROC_SN"));
		model.setDeviceBatteryCalibration(resultBundle.getInt("RESULT_BATTERY_CALIBRATION"));
		model.setDeviceHardVersionCodeMax(resultBundle.getInt("RESULT_HARD_VER_MAX"));
		model.setDeviceHardVersionCodeMin(resultBundle.getInt("RESULT_HARD_VER_MIN"));
		model.setDeviceSize(resultBundle.getLong("RESULT_TOTAL_SIZE"));
		model.setDeviceVersionCode(resultBundle.getInt("RESULT_VERSION_CODE"));
		model.setDeviceVersionCodeMax(resultBundle.getInt("RESULT_MAX_VERSION"));
		model.setDeviceVersionCodeTarget(resultBundle.getInt("RESULT_TARGET_VERSION"));
		model.setDeviceVersionCodeMin(resultBundle.getInt("RESULT_MIN_VERSION"));

		model.setPhoneId(CommonUtils.getDeviceId(this));
		model.setPhoneManufacturer(CommonUtils.getManufacturer());
		model.setPhoneSystem(CommonUtils.getPlatformName());
		model.setPhoneSystemVersion(CommonUtils.getOsVersion());
		model.setPhoneModel(CommonUtils.getModel());
		model.setUserId(UserServerHandler.getInstance().getClientId());
		model.setVersionCode(CommonUtils.getVersionCode(this));
		model.setVersionName(CommonUtils.getVersionName(this));
		return JsonUtils.toJsonString(model);
	}

	/**
	 * Upgrade-check timeout. Under the lock, it marks the check timed out only if no result has
	 * arrived, then cancels the timer and moves on. A result that arrives later sees
	 * upgradeTimedOut and returns.
	 */
	TimerTask upgradeTimeoutTask = new TimerTask(){
		@Override
		public void run() {
			boolean timedOut;
			synchronized (ActivityLogo.this) {
				timedOut = !upgradeCheckDone;
				if (timedOut) {
					upgradeTimedOut = true;
				}
			}
			if (timedOut) {
				if (upgradeTimer!=null){
					upgradeTimer.cancel();
					upgradeTimer = null;
				}
				goToNextScreen();
			}
		}
	};
	/**
	 * Milliseconds the upgrade check may take before startup continues without it.
	 */
	private static final int SERVER_TIMEOUT = 3*1000;
	private int counter = 3;
	private boolean active = true;

	/**
	 * Schedules the timeout only when checkApplicationUpgrade has just created the timer.
	 */
	private void scheduleUpgradeTimeout() {
		if (upgradeTimer != null) {
			upgradeTimer.schedule(upgradeTimeoutTask, SERVER_TIMEOUT);
		}
	}

	/**
	 * Refreshes the category list, requests storage permission and the screen size on a fresh
	 * start only, then starts this activity's run() on a new thread.
	 */
	private void startAppInit() {
		CategoryManager.getInstance().setCategories(CategoryManager.getInstance().getCategories());
		AppLogger.debug("ActivityLogo", "class:" + pendingUiClass);
		if (pendingUiClass.equals(ActivityLogo.class)) {
			CommonUtils.initScreenSize(this);
			PermissionHelper.requestStoragePermission(this);
		}

		new Thread(this).start();
	}

	/**
	 * Worker-thread body: waits TIME_SHOW_LOGO so the logo is shown, then runs the upgrade check
	 * on the UI thread. An interrupt only logs and shortens the wait.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(TIME_SHOW_LOGO);
		} catch (InterruptedException e) {
			CommonUtils.logInfo("sleep InterruptedException = " + e.toString());
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				checkApplicationUpgrade();
			}
		});
	}

	/**
	 * Scans the system accessory list for an entry whose manufacturer contains MANUFACTURER. A
	 * null or empty list, or null manufacturer strings, give false.
	 */
	private boolean isUsbAccessoryAttached() {
		AppLogger.info("ActivityLogo", "isConnecting?");
		boolean result = false;
		UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();

		if (accessories != null && accessories.length != 0) {
			for (UsbAccessory acy : accessories) {
				String manufacturer = acy.getManufacturer();
				AppLogger.debug("ActivityLogo", "manufacturer is " + manufacturer);
				if (manufacturer != null && manufacturer.contains(MANUFACTURER)) {
					result = true;
					break;
				}
			}
		}
		AppLogger.debug("ActivityLogo", "" + result);
		return result;
	}

	/**
	 * Without a network, startup goes straight to the next screen. Otherwise it registers for the
	 * result, sends the request, and arms the 3 s timeout.
	 */
	private void checkApplicationUpgrade() {
		AppLogger.debug("ActivityLogo", "checkApplicationUpgrade");
		String appName = CommonUtils.getAppName(this);
		int versionCode = CommonUtils.getVersionCode(this);
		if (CommonUtils.isNetworkConnected(this)) {
			UpgradeHandler.getInstance().setApplicationListener(this);
			AppLogger.info("ActivityLogo", "appName is" + appName + " code is "
					+ versionCode);
			UpgradeHandler.getInstance().checkApplicationUpgrade(appName,
					2, versionCode);
			// Flags and timer are reset after the request is sent; a result delivered before this
			// point would be overwritten by the reset.
			upgradeCheckDone = false;
			upgradeTimedOut = false;
			upgradeTimer = new Timer();
			scheduleUpgradeTimeout();
		} else {
			goToNextScreen();
		}
	}

	/**
	 * Server error: ignored if the timeout already moved on, otherwise it marks the check done,
	 * stops the timer and continues.
	 */
	@Override
	public void onAppFailed(int resultCode, String errorMessage) {
		synchronized (this) {
			// Returning here prevents a second navigation after the timeout's goToNextScreen.
			if (upgradeTimedOut) return;
			upgradeCheckDone = true;
		}
		if (upgradeTimer != null) {
			upgradeTimer.cancel();
			upgradeTimer = null;
		}
		goToNextScreen();
	}

	@Override
	public void onApplicationUpgradeResult(boolean needUpgrade,
										   final ApplicationUpgradeResultResponse rep) {
		AppLogger.info("ActivityLogo", "onApplicationUpgradeResult");
		// Marks the check done first so the timeout task, if it runs now, does not also navigate.
		synchronized (this) {
			upgradeCheckDone = true;
		}
		if (upgradeTimer!=null) {
			upgradeTimer.cancel();
			upgradeTimer = null;
		}
		// Timeout already fired and navigated, so the result is dropped.
		if (upgradeTimedOut) return;
		if (needUpgrade) {
			AppLogger.info("ActivityLogo", "need upgrade");
			// Signature type chooses the update route: -1 skips the upgrade, 1 downloads the
			// package in-app, and 2 opens the store page and exits.
			final int signatureType = chargerService.getSignatureType();
			if (signatureType == -1) {
				goToNextScreen();
				return;
			}

			// Default text names the new version; a non-empty change log replaces it entirely.
			String message = getString(R.string.upgrade_app_confirm, rep.getVersion());
			if (null != rep.getChangeLog() && !rep.getChangeLog().isEmpty()) {
				message = rep.getChangeLog();
			}
			// Forced update has no "later" button, so the user can only update or, for type 1,
			// open the market.
			if (rep.getForceUpdate()) {
				DialogHelper.showWarningTwoButtons(this, message,
						signatureType == 1 ?
								getString(R.string.update_download) : getString(R.string.update_now), new DialogHelper.ConfirmListener() {

							@Override
							public void onConfirm() {
								// Type 1 downloads the package directly; without both a URL and an
								// MD5, startup continues instead.
								if (signatureType == 1) {
									UpgradeHandler.getInstance().setApplicationResultListener(ActivityLogo.this);
									UpgradeHandler.getInstance().setProgressListener(ActivityLogo.this);
									DialogHelper.showLoadingNoCancel(ActivityLogo.this, getString(R.string.application_wait_update));
									AppLogger.info("ActivityLogo", "url is " + rep.getUrl() + " md5 is " +rep.getMd5());
									if (rep.getUrl() != null && rep.getMd5() != null) {
										startDownload(rep.getUrl(), rep.getMd5(), true);
									} else {
										goToNextScreen();
									}

								} else if (signatureType == 2) {
									// Opens the app's store page and ends the process so the
									// installed copy is replaced.
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.dorvino.neptu"));
									startActivity(intent);
									System.exit(0);
								}

							}
						}, signatureType == 1 ? getString(R.string.update_from_market) : null,
						signatureType == 1 ? new DialogHelper.ConfirmListener() {
							@Override
							public void onConfirm() {
								CommonUtils.openAppMarket(ActivityLogo.this);
							}
						} : null)
				;

			} else {
				// Optional update: "now" leads to the download choice or the store, "later"
				// continues startup.
				DialogHelper.showWarningTwoButtons(ActivityLogo.this,
						message, getString(R.string.update_now), new DialogHelper.ConfirmListener() {
							@Override
							public void onConfirm() {
								if (signatureType == 1) {
									showDownloadModeDialog(rep);
								} else if (signatureType == 2) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.dorvino.neptu"));
									startActivity(intent);
									System.exit(0);
								}
							}
						}, getString(R.string.update_later), new DialogHelper.ConfirmListener() {
							@Override
							public void onConfirm() {
								goToNextScreen();
							}
						});
			}

		} else {
			// no need upgrade
			AppLogger.info("ActivityLogo", "no need upgrade");
			goToNextScreen();
		}

	}

	/**
	 * Lets a type-1 user choose between an in-app download, with this activity as progress and
	 * result listener, and opening the app market.
	 */
	private void showDownloadModeDialog(final ApplicationUpgradeResultResponse rep) {
		DialogHelper.showWarningTwoButtons(this, getString(R.string.select_download_mode),
				getString(R.string.update_download), new DialogHelper.ConfirmListener() {
					@Override
					public void onConfirm() {
						UpgradeHandler.getInstance().setApplicationResultListener(ActivityLogo.this);
						UpgradeHandler.getInstance().setProgressListener(ActivityLogo.this);
						DialogHelper.showLoadingNoCancel(ActivityLogo.this, getString(R.string.application_wait_update));
						AppLogger.info("ActivityLogo", "url is " + rep.getUrl() + " md5 is " + rep.getMd5());
						if (rep.getUrl() != null && rep.getMd5() != null) {
							startDownload(rep.getUrl(), rep.getMd5(), true);
						} else {
							goToNextScreen();
						}
					}
				}, getString(R.string.update_from_market), new DialogHelper.ConfirmListener() {
					@Override
					public void onConfirm() {
						CommonUtils.openAppMarket(ActivityLogo.this);
					}
				}
		);
	}

	/**
	 * Hands the download to UpgradeHandler; progress and completion come back through the two
	 * callbacks below.
	 */
	private void startDownload(String url, String md5, boolean onWifi) {
	     UpgradeHandler.getInstance()
				.startDownload(
						url,
						md5,
						1,
						onWifi);
	}

	/**
	 * Progress may arrive off the UI thread, so the dialog update is posted to it.
	 */
	@Override
	public void onUpdateApplicationProgress(final float progress) {
		runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper.setLoadingProgress(progress);
			}
		});
	}

	/**
	 * Closes the loading dialog. On success it opens the downloaded file as an Android package for
	 * installation and ends the process; on failure startup continues.
	 */
	@Override
	public void onUpdateApplicationResult(final boolean result,
			final String errorMessage, final String path) {
		runOnUiThread(new Runnable() {
			public void run() {
				DialogHelper.dismiss();
				AppLogger.info("ActivityLogo", "path is " + path + ",result:"
						+ result);
				if (result) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(path)),
							"application/vnd.android.package-archive");
					startActivity(intent);
					System.exit(0);
				} else {
					goToNextScreen();
				}
			}
		});
	}

	public static String getUpgradeWebPage() {
		return "http://app.qq.com/#id=detail&appid=YOUR_APP_ID";
	}

	/**
	 * Final routing step. With a set password it opens home in a cleared task. Otherwise it opens
	 * password creation with the charger id and connect JSON; that path does not call finish.
	 */
	private void goToNextScreen() {
		if (passwordSet) {
			Intent intent = new Intent(this, ActivityHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, ActivityCreateSuperPassword.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("startCheck", true);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("content", connectInfo);
			startActivity(intent);
		}
	}

	/**
	 * Third element of the generated key pair, kept until the charger replies so it can be
	 * combined with the charger's public key.
	 */
	private BigInteger exchangeKey;

	/**
	 * Copies the low-order bytes of value into a fixed-size array, right-aligned. A 25-byte array
	 * with a leading sign byte loses that byte; a 20-byte array lands in positions 4 to 23 with
	 * zeros in front.
	 */
	private static byte[] toFixedBytes(BigInteger value, int size) {
		byte[] raw = value.toByteArray();
		byte[] out = new byte[size];
		int copy = Math.min(raw.length, size);
		System.arraycopy(raw, raw.length - copy, out, size - copy, copy);
		return out;
	}

	/**
	 * Sends the phone's 48-byte public key (x then y, 24 bytes each) to the charger. From the
	 * reply it derives a 32-byte AES key and checks the charger's authentication token. Reading
	 * properties always follows the reply, whatever the outcome. With no connected charger nothing
	 * is sent and startup does not continue from here.
	 */
	private void exchangeKeys() {
		final BigInteger[] keys = EccUtils.generateKeyPair();
		if (chargerService.isConnected()) {
			AppLogger.debug("ActivityLogo", "call exchangePublicKey");
			Charger.FileEntry pubKeyEntry = new Charger.FileEntry();
			pubKeyEntry.setRequestCode(REQUEST_CODE_PUB_KEY);
			// BigInteger.toByteArray may add a leading zero sign byte or be shorter than 24 bytes,
			// so each coordinate is placed by hand.
			ByteBuffer xBuffer = ByteBuffer.wrap(keys[0].toByteArray());
			ByteBuffer yBuffer = ByteBuffer.wrap(keys[1].toByteArray());
			byte[] pubKey = new byte[48];
			int size = keys[0].toByteArray().length;
			byte[] ext = new byte[1];
			// A 25-byte x carries a sign byte, which is read into a throwaway buffer so 24 bytes
			// remain.
			if (size > 24) {
				xBuffer.get(ext, 0, 1);
			}
			// Right-aligns x in bytes 0 to 23: with 23 bytes remaining it starts at offset 1 and
			// byte 0 stays zero.
			xBuffer.get(pubKey, 24 - xBuffer.remaining(), xBuffer.remaining());
			if (keys[1].toByteArray().length > 24) {
				yBuffer.get(ext, 0, 1);
			}
			yBuffer.get(pubKey, 48 - yBuffer.remaining(), yBuffer.remaining());

			pubKeyEntry.setRawData(pubKey);
			exchangeKey = keys[2];
			AppLogger.debug("ActivityLogo", "call exchangePublicKey2");
			ChargerOperationCallback.CallbackExchangeShareKey callback = new ChargerOperationCallback.CallbackExchangeShareKey() {

				@Override
				public void onChargerExchageShareKey(Bundle resultBundle) {
					byte[] backupResult = resultBundle
							.getByteArray("RESULT_DATA");
					// A reply longer than one byte holds a 20-byte authentication token followed
					// by the charger's 48-byte public key.
					if (backupResult.length > 1) {
						byte[] regionPubKey = new byte[48];
						byte[] authenticationToken = new byte[20];
						ByteBuffer result = ByteBuffer.wrap(backupResult);
						result.get(authenticationToken, 0, 20);
						result.get(regionPubKey, 0, 48);
						BigInteger[] key = EccUtils.computeSharedSecret(
								regionPubKey, exchangeKey);
						// Fixing both coordinates at 24 bytes makes xOffset and yOffset zero, so
						// the key takes the first 16 bytes of x and then the first 16 of y.
						byte[] x = toFixedBytes(key[0], 24);
						byte[] y = toFixedBytes(key[1], 24);
						int sharedKeySize = 16;
						int xOffset = x.length - 24;
						int yOffset = y.length - 24;
						byte[] sharedKey = new byte[2 * sharedKeySize];
						int i;
						int offset = 0;
						for (i = 0; i < sharedKeySize; i++) {
							sharedKey[offset] = x[i + xOffset];
							offset++;
						}

						for (i = 0; i < sharedKeySize; i++) {
							sharedKey[offset] = y[i + yOffset];
							offset++;
						}
						AppLogger.debug("ActivityLogo",
								"transformed key ready");
						// The shared secret is installed before authentication, because
						// peerAuthentication checks the token against it.
						AESUtils.setShareSecrete(sharedKey);
						// Encryption is turned on only when the token matches; a mismatch leaves
						// the flag as it was and startup still goes on.
						if (chargerService
								.peerAuthentication(authenticationToken)) {
							AppLogger.debug("ActivityLogo", "match");
							CacheConfig.encryptEnabled = true;
						} else {
							AppLogger.debug("ActivityLogo", "not match");
						}

					} else {
						// A one-byte reply means no key was exchanged; the value 2 is only logged,
						// and the property read runs either way.
						if (backupResult[0] == 2) {
							AppLogger.debug("ActivityLogo",
									"bypass the crypto");
						}

					}
					readChargerProperty();
				}
			};
			chargerService
					.exchangePublicKey(
							pubKeyEntry,
							new ChargerOperationCallback(
									ChargerAction.EXCHANGE_SHARE_KEY, callback));
		}
	}

}
