/*
 * Gates an action behind the six-digit super password, or a fingerprint when that switch is on,
 * and routes the user onward once it is verified. When an entry reaches six characters it is
 * turned into a base64 token of its MD5 digest. In check_only mode that token is compared with the
 * one the application object holds; otherwise it is sent to the connected charger, and the reply
 * arrives in handleVerifyResult. Every verification success sets RESULT_OK and fires the static
 * one-shot iHandler, and some successes also register the device with the server. The registration
 * reply stores the secret-email preferences that the reset flow later reads; that flow gets a new
 * password from the server, writes it to the charger and registers again.
 */
package com.dorvino.neptu.ui.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.fingerprint.FingerprintAuthCallback;
import com.dorvino.neptu.fingerprint.FingerprintAuthenticator;
import com.dorvino.neptu.model.DevicePasswordListener;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.model.user.ConnectModel;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.setting.ActivityCreateSecretEmail;
import com.dorvino.neptu.ui.setting.ActivityResetPasswordWarning;
import com.dorvino.neptu.ui.setting.ActivitySecretEmailHint;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.EmailValidator;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.Md5Digest;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

/**
 * The activity is its own fingerprint, device-password and device-register listener, so
 * fingerprint and server replies come back to this instance's callbacks.
 */
public class ActivityVerifySuperPassword extends ActivityBase implements FingerprintAuthCallback,
		DevicePasswordListener, DeviceRegisterListener {

	/**
	 * Read only in onKeyDown; while it keeps its default 0, which equals VERIFY_PASSWORD_BACKKEY,
	 * the back key is passed to the base class there.
	 */
	public int type;
	public static final int VERIFY_PASSWORD_BACKKEY = 0;

	/** to verify super-passward, here is the token. */
	private String passwordToken;
	private String deviceId;
	private String content;
	/**
	 * When set, a successful charger check returns the token to the caller under "token" instead
	 * of navigating anywhere.
	 */
	private boolean formatDevice;
	/** to verify super-passward. */
	private PasswordUnderLineEditText superPasswordInput;
	/** to go to reset password page. */
	TextView forgotPasswordView;
	/** to display hint in change your super password. */
	TextView changePasswordHint;

	/** to record how long user click back pressed event. */
	private long lastBackPressTime = 0;

	/** to record how many failed attempts at verify super-password. */
	private int failedAttempts = 0;

	/** preferences holding the fingerprint switch. */
	private SharedPreferences fingerPrefs = null;
	/** whether the back key is swallowed. */
	private boolean noKeyBack = false;

	/** whether the page was started by the start check. */
	private boolean startCheck = false;

	/** to identify to jump to ActivitySecretEmailHint page after verify password. */
	private boolean jumpToEmail = false;

	/** to identify to jump to ActivityCreateSecretEmail page after verify password. */
	private boolean jumpToVault = false;
	/** Just to verify password. */
	private boolean checkOnly = false;
	private boolean checkPending = false;

	/**
	 * One-shot static hook: each verification success calls onDone and then clears it, so a
	 * callback set by a caller fires at most once and is not held after use.
	 */
	public static DoneCallback iHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_super_password);

		initViews();
		initTitleViews();

		Intent intent = getIntent();
		intent.getBooleanExtra("ISVAULT", false);
		boolean isChange = intent.getBooleanExtra("CHANGEPASSWORD", false);
		noKeyBack = intent.getBooleanExtra("NOKEYBACK", false);
		startCheck = intent.getBooleanExtra("startCheck", false);
		jumpToEmail = intent.getBooleanExtra("jump2email", false);
		jumpToVault = intent.getBooleanExtra("jumpToVault", false);

		deviceId = intent.getStringExtra("deviceId");
		content = intent.getStringExtra("content");
		formatDevice = intent.getBooleanExtra("format", false);

		// check_only selects local comparison with the application's stored token instead of a
		// charger round trip.
		checkOnly = intent.getBooleanExtra("check_only", false);
		if (checkOnly) {
			hideTitleLeft();
		}

		if (isChange) {
			changePasswordHint.setText(getString(R.string.hint_input_changer_super_password));
		}

		setTitle(getString(R.string.super_password));

		// This runs after the check_only branch, so showTitleLeft re-shows the button that branch
		// hid unless NOKEYBACK is also set.
		if (noKeyBack) {// do't need display back key
			hideTitleLeft();
		} else {// need to display back key
			showTitleLeft();
		}

		// Fingerprint is offered only when check_only is set and the fingerprint switch is on;
		// typing the password stays possible alongside it.
		if (getFingerPrintSettingParameter() && checkOnly) {// user has opened finger print switch

			// start fingerprint authentication
			startFingerprintAuth();
		}

		setButtonTitleLeftClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) ActivityVerifySuperPassword.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before finishing so it does not stay open once this page
				// closes.
				imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);

				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.info("ActivityVSuperPassword", "onKeyDown");
		// In check_only mode back never returns to a previous screen. A first press, or one more
		// than 2000 ms after the last, only shows a warning; a second press within 2000 ms
		// finishes and ends the whole process. Example: presses at 0 and 1500 ms exit, while
		// presses at 0 and 2500 ms only warn twice.
		if (checkOnly) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				// This compares the window's whole softInputMode for equality with
				// SOFT_INPUT_STATE_VISIBLE; on a match, back only hides the keyboard.
				if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);
				} else {
					if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
						UiHelper.showWarningToast(this, getString(R.string.tips_exit));
						lastBackPressTime = System.currentTimeMillis();
					} else {
						finish();
						System.exit(0);
					}
				}
				return true;
			}
		}
		// Outside check_only, a non-repeated back press is swallowed when NOKEYBACK is set.
		// Otherwise it goes to the base class while type is VERIFY_PASSWORD_BACKKEY; for any other
		// type, returning false leaves it unhandled here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (noKeyBack) {// do't need display back key
				return true;// swallow back key
			} else {
				if (type == VERIFY_PASSWORD_BACKKEY) {
					return super.onKeyDown(keyCode, event);
				}
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/** to init widgets. */
	final void initViews() {
		// instance and initialize widgets
		changePasswordHint = (TextView) findViewById(R.id.change_password_hint);

		superPasswordInput = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password);
		// The watcher is attached before any text is set, so every edit reaches passwordWatcher,
		// including the clears after a failed attempt.
		superPasswordInput.addTextChangedListener(passwordWatcher);
		superPasswordInput.requestFocus();
		forgotPasswordView = (TextView) findViewById(R.id.forgot_password);
		forgotPasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openPage(ActivityResetPasswordWarning.class);
			}

		});

		// instance input method manager
		if (!getFingerPrintSettingParameter() || !checkOnly) {// if not setting fingerprint and not hide title
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(superPasswordInput, InputMethodManager.SHOW_FORCED);
		}
	}

	/** starts fingerprint authentication when it is available. */
	private void startFingerprintAuth() {
		FingerprintAuthenticator fpAuth = new FingerprintAuthenticator(this, this);
		// Does nothing when fingerprint is unavailable, leaving the typed password as the only
		// route; results come back through this activity's FingerprintAuthCallback methods.
		if (fpAuth.isAvailable()) {
			fpAuth.setTitle(getString(R.string.touch_ID_dialog_title));
			fpAuth.setReason(getString(R.string.touch_ID_localized_reason));

			fpAuth.authenticate();
		}
	}

	/** listener the input is correct or not of device password. */
	private TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// A check runs only once the entry has at least six characters. The field's
			// constructor installs a six-character length filter, so this fires when the sixth
			// digit arrives. The empty text sent when a failure clears the field returns here
			// without a check.
			if (CommonUtils.isNullOrEmpty(s.toString()) || (s.length() < 6)) {
				return;
			}

			String passwordValue = s.toString();
			checkPassword(passwordValue);

			// In charger mode the keyboard closes while the reply is pending; checkOnly mode
			// already hid it inside checkPassword.
			if (!checkOnly) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/** check the password is Correct or Not. */
	private void checkPassword(String passWord) {
		if (checkOnly) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);// hide soft input

			// A null digest counts as a wrong password; a non-null digest is compared, as base64
			// text, with the token held by the application object.
			byte[] rawData = Md5Digest.stringMd5(passWord);
			if (rawData != null) {
				passwordToken = CommonUtils.base64Encode(rawData, 0, rawData.length);
				if (passwordToken.equals(myApplication.getPasswordToken())) {
					setResult(RESULT_OK);
					if (iHandler != null) {
						iHandler.onDone();
						iHandler = null;
					}
					failedAttempts = 0;
					finish();

					// finish() only schedules the close, so this registration still runs. It is
					// skipped when the device is already marked registered or there is no network,
					// and its reply goes to onDeviceRegister.
					if (!myApplication.getRegisterStatus() && CommonUtils.isNetworkConnected(this)) {
						String cid = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
						UserServerHandler.getInstance().setDeviceRegisterListener(this);
						UserServerHandler.getInstance().deviceRegister(cid, passwordToken, CommonUtils.getManufacturer(), buildConnectInfo());
					}
				} else {
					verifyPasswordFailed();
				}
			} else {
				verifyPasswordFailed();
			}
			return;
		}

		AppLogger.info("ActivityVSuperPassword", "checkPassword");
		// The same digest goes to the charger inside a FileEntry tagged with this screen's
		// chargerRequestCode. passwordToken is kept so handleVerifyResult can save it or pass it
		// on after a RESULT_OK reply.
		Charger.FileEntry entry = new Charger.FileEntry();
		byte[] rawData = Md5Digest.stringMd5(passWord);
		entry.setRawData(rawData);
		passwordToken = CommonUtils.base64Encode(entry.getRawData(), 0, entry.getRawData().length);
		AppLogger.info("ActivityVSuperPassword", "checkPassword:pwdToken created");
		entry.setRequestCode(chargerRequestCode);

		ChargerOperationCallback.CallbackVerifySafePassword chargerOperationCallback = new ChargerOperationCallback.CallbackVerifySafePassword() {

			@Override
			public void onVerifySafePassword(final String result, final int response) {
				handleVerifyResult(result, response);
			}
		};

		// The reply arrives later through CallbackVerifySafePassword, which forwards it to
		// handleVerifyResult.
		chargerOperationService.verifyDateSafePassword(entry, new ChargerOperationCallback(
				ChargerAction.VERIFY_DATA_SAFE_PASSWORD, chargerOperationCallback));

	}

	/** handles a wrong password input. */
	private void verifyPasswordFailed() {
		AppLogger.debug("ActivityVSuperPassword", "verifyPasswordFailed");

		superPasswordInput.setText("");
		// Every failure is logged first, including the one that triggers the disconnect dialog.
		recordInputPasswordFail();
		// failedAttempts is tested before it is raised. The first four wrong entries take it from
		// 0 to 4, each with an error toast. The fifth finds 4, resets it to 0 and shows only a
		// dialog whose OK closes the charger connection and returns to ActivityHome.
		if (failedAttempts == 4) {// disconnect device after too many failed attempts
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);

			failedAttempts = 0;// reset it to zero
			DialogHelper.showWarningButton(activity, getString(R.string.error_password_disconnect),
					getString(R.string.ok), new DialogHelper.ConfirmListener() {
						@Override
						public void onConfirm() {
							chargerOperationService.closeCharger(null);// disconnect
							Intent intent = new Intent(activity, ActivityHome.class);
							// CLEAR_TOP removes any activities stacked above an existing
							// ActivityHome in the task.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
		} else {// error_password
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(superPasswordInput, InputMethodManager.SHOW_FORCED);

			failedAttempts++;
			UiHelper.showErrorToast(this, getString(R.string.incorrect_super_password_tips));
		}
	}

	/**
	 * For entering wrong device password, send a log, which type is 1, content is wrong_device_password
	 */
	private void recordInputPasswordFail() {
		AppLogger.info("ActivityVSuperPassword", "recordInputPasswordFail");
		LogListDetailItemModel detailItemModel = new LogListDetailItemModel(1,
				"wrong_device_password");

		LogUploader logUploader = LogUploader.getInstance();
		// The wrong entry is logged against the charger ID stored under RESULT_CPU_ID_3in1.
		logUploader.recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), detailItemModel);
	}

	/** judge the verify password result and go to which page. */
	protected void handleVerifyResult(final String result, final int response) {

		// Only the exact string RESULT_OK counts as success. Otherwise the text is searched for 99
		// first, which counts as a wrong password toward the disconnect, and then for 101, a data
		// error that clears the field without counting. Any other result is ignored and leaves the
		// entry in the field.
		if ("RESULT_OK".equals(result)) {// device password right
			myApplication.setPasswordVerify(false);
			// checkOnly mode later compares new entries with myApplication.getPasswordToken().
			myApplication.setPasswordToken(passwordToken);

			setResult(RESULT_OK);
			if (iHandler != null) {
				iHandler.onDone();
				iHandler = null;
			}

			failedAttempts = 0;
			// The branches are tried in order, so jumpToEmail wins over jumpToVault, which wins
			// over formatDevice; only the last, default branch may register the device.
			if (jumpToEmail) {
				finish();
				// The target class's static JumpToVault is set before it starts: false for the
				// email hint, true for creating the secret email. The token goes along as
				// "content".
				ActivitySecretEmailHint.JumpToVault = false;
				Intent intent = new Intent(this, ActivitySecretEmailHint.class);
				AppLogger.debug("ActivityVSuperPassword", "pass pwdToken to next page");
				intent.putExtra("content", passwordToken);
				startActivity(intent);
			} else if (jumpToVault) {
				finish();
				ActivityCreateSecretEmail.JumpToVault = true;
				Intent intent = new Intent(this, ActivityCreateSecretEmail.class);
				AppLogger.debug("ActivityVSuperPassword", "pass pwdToken to next page");
				intent.putExtra("content", passwordToken);
				startActivity(intent);
			} else if (formatDevice) {
				Intent intent = new Intent();
				intent.putExtra("token", passwordToken);
				// This replaces the plain RESULT_OK set above with a result that carries the token
				// for the caller.
				setResult(RESULT_OK, intent);

				finish();
			} else {
				finish();
				if (!myApplication.getRegisterStatus() && CommonUtils.isNetworkConnected(this)) {
					String cid = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
					UserServerHandler.getInstance().setDeviceRegisterListener(this);
					UserServerHandler.getInstance().deviceRegister(cid, passwordToken, CommonUtils.getManufacturer(), buildConnectInfo());
				}
			}
		} else if (result.contains("99")) {// device password error
			verifyPasswordFailed();
		} else if (result.contains("101")) {
			superPasswordInput.setText("");
			UiHelper.showErrorToast(this, "data error!");
		}
	}

	@Override
	public void onDeviceRegister(DeviceRegisterResponse result) {
		NeptuPrefs pres = new NeptuPrefs(this);
		// A null or empty email stores valid_email false; otherwise valid_email is true and the
		// address goes into secret_email. requestPasswordReset reads these keys.
		if ((result.getResult().getEmail() == null) || result.getResult().getEmail().isEmpty()) {
			pres.putBoolean("valid_email", false);
		} else {
			pres.putBoolean("valid_email", true);
			pres.putString("secret_email", result.getResult().getEmail());
		}
		// Marking the device registered makes later verifications skip their registration call.
		myApplication.setRegisterStatus(true);

		finish();
	}

	public boolean getFingerPrintSettingParameter() {
		if (fingerPrefs == null) {
			// The fingerprint preferences are loaded on first use and then reused; the switch
			// defaults to off.
			fingerPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
		}
		return fingerPrefs.getBoolean("FingerPrint", false);
	}

	public void ResetPassword() {
		// The network is checked before the confirm dialog. requestPasswordReset checks it again
		// because the user may confirm later.
		if (CommonUtils.isNetworkConnected(ActivityVerifySuperPassword.this)) {
			DialogHelper.showErrorTwoButtons(activity, getString(R.string.confirm_reset_charger_pin),
					getString(R.string.sure), new DialogHelper.ConfirmListener() {
						@Override
						public void onConfirm() {
							requestPasswordReset();
						}
					}, getString(R.string.cancel), null);
		} else {
			UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
		}
	}

	/**
	 * Requests a device password reset from the server when a valid secret email is set.
	 */
	private void requestPasswordReset() {
		NeptuPrefs pres = new NeptuPrefs(this);
		boolean isValidEmail = pres.getBoolean("valid_email", false);
		boolean isReceiveEmail = pres.getBoolean("receive_email", false);
		String emailAccount = pres.getString("secret_email", "");
		// A reset needs receive_email and valid_email both true and a well-formed secret_email.
		// For example, receive_email true with valid_email false falls to the last toast, while
		// receive_email false always gives the can't-get-email toast.
		if (isReceiveEmail && isValidEmail && (emailAccount != null)
				&& EmailValidator.isValidEmail(emailAccount)) {
			if (CommonUtils.isNetworkConnected(this)) {// notify send email password while network connected
				// The loading dialog stays up until onDevicePassword or onFailed dismisses it.
				DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
				UserServerHandler.getInstance().setDevicePasswordListener(this);

				String cid = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
				UserServerHandler.getInstance().resetDevicePassword(cid);
			} else {
				UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
			}
		} else if (!isReceiveEmail) {
			UiHelper.showErrorToast(activity, getString(R.string.can_not_get_email));
		} else {
			UiHelper.showErrorToast(activity, getString(R.string.reset_device_password_failure_without_email_tips));
		}
	}

	@Override
	public void onDevicePassword(String value) {
		AppLogger.info("ActivityVSuperPassword", "onDevicePassword");
		DialogHelper.dismissLoading();

		// The server's hex text is decoded and written to the charger as-is, without the MD5 step
		// that checkPassword applies to typed entries.
		byte[] bytes = CommonUtils.hexToBytes(value);
		writeSuperPassword(bytes);
	}

	/** writes the password received from the server to the device. */
	private void writeSuperPassword(byte[] password) {
		AppLogger.info("ActivityVSuperPassword", "superPassword");
		// When the charger is not connected nothing is written and no message appears; the loading
		// dialog was already dismissed by onDevicePassword.
		if (chargerOperationService.isConnected()) {
			Charger.FileEntry entry = new Charger.FileEntry();
			entry.setRawData(password);
			// passwordToken becomes the base64 of the written bytes, so the registration after a
			// reset sends the new value.
			passwordToken = CommonUtils.base64Encode(entry.getRawData(), 0, entry.getRawData().length);
			entry.setRequestCode(chargerRequestCode);

			ChargerOperationCallback.CallbackWriteSafePassword writeSafePassword = new ChargerOperationCallback.CallbackWriteSafePassword() {

				@Override
				public void onWriteSafePassword(final String result, final int response) {
					DialogHelper.dismissLoading();
					if ("RESULT_OK".equals(result)) {
						// The reset is logged as soon as the charger accepts it; the success
						// result is logged and registration starts only when the user presses OK.
						recordResetPassword();
						DialogHelper.showConfirmButton(activity, getString(R.string.reset_device_password_success_tips),
								getString(R.string.ok), new DialogHelper.ConfirmListener() {
									@Override
									public void onConfirm() {
										recordResetResult(true);
										registerDeviceAfterReset();
									}
								});
					} else {
						recordResetResult(false);
						UiHelper.showErrorToast(activity, getString(R.string.reset_device_password_failure_tips));
					}
				}
			};
			chargerOperationService.writeDateSafePassword(entry, new ChargerOperationCallback(
					ChargerAction.WRITE_DATA_SAFE_PASSWORD, writeSafePassword));
		}
	}

	/** register device after writing when reset password is sucessful. */
	private void registerDeviceAfterReset() {
		// Unlike the verification paths, this registers without checking the register status or
		// the network.
		String cid = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
		UserServerHandler.getInstance().setDeviceRegisterListener(this);
		UserServerHandler.getInstance().deviceRegister(cid, passwordToken, CommonUtils.getManufacturer(),
				buildConnectInfo());
	}

	/**
	 * Gathers the charger properties cached in device preferences, the phone's identity and OS,
	 * and this app's client ID and version into a ConnectModel. The model is serialized to JSON
	 * for deviceRegister.
	 */
	private String buildConnectInfo() {
		ConnectModel connectModel = new ConnectModel();
		connectModel.setDeviceId(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
		connectModel.setDeviceEmmcId(getIntDevicePropertyPreference("RESULT_EMMC_PROC_SN"));
		connectModel.setDeviceBatteryCalibration(getIntDevicePropertyPreference(
				"RESULT_BATTERY_CALIBRATION"));
		connectModel.setDeviceHardVersionCodeMax(getIntDevicePropertyPreference(
				"RESULT_HARD_VER_MAX"));
		connectModel.setDeviceHardVersionCodeMin(getIntDevicePropertyPreference(
				"RESULT_HARD_VER_MIN"));
		connectModel.setDeviceSize(getlongDevicePropertyPreference("RESULT_TOTAL_SIZE"));
		connectModel.setDeviceVersionCode(getIntDevicePropertyPreference(
				"RESULT_VERSION_CODE"));
		connectModel.setDeviceVersionCodeMax(getIntDevicePropertyPreference(
				"RESULT_MAX_VERSION"));
		connectModel.setDeviceVersionCodeTarget(getIntDevicePropertyPreference(
				"RESULT_TARGET_VERSION"));
		connectModel.setDeviceVersionCodeMin(getIntDevicePropertyPreference(
				"RESULT_MIN_VERSION"));

		connectModel.setPhoneId(CommonUtils.getDeviceId(this));
		connectModel.setPhoneManufacturer(CommonUtils.getManufacturer());
		connectModel.setPhoneSystem(CommonUtils.getPlatformName());
		connectModel.setPhoneSystemVersion(CommonUtils.getOsVersion());
		connectModel.setPhoneModel(CommonUtils.getModel());

		connectModel.setUserId(UserServerHandler.getInstance().getClientId());
		connectModel.setVersionCode(CommonUtils.getVersionCode(this));
		connectModel.setVersionName(CommonUtils.getVersionName(this));

		return JsonUtils.toJsonString(connectModel);
	}

	/**
	 * Device reset password. send a log
	 */
	private void recordResetPassword() {
		AppLogger.info("ActivityVSuperPassword", "recordResetPassword");
		LogListDetailItemModel detailItemModel = new LogListDetailItemModel("reset_device_password");

		LogUploader logUploader = LogUploader.getInstance();
		logUploader.recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), detailItemModel);
	}

	/**
	 * Both outcomes log the same detail item; only the second code passed to recordMessage
	 * differs, 1 on success and 2 on failure.
	 */
	private void recordResetResult(boolean success) {
		LogListDetailItemModel detailItemModel = new LogListDetailItemModel(1,
				"reset_device_password");

		LogUploader logUploader = LogUploader.getInstance();
		if (success) {
			logUploader.recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), detailItemModel);
		} else {
			logUploader.recordMessage(3, 2, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), detailItemModel);
		}
	}

	@Override
	public void onAuthSucceeded() {
		setResult(RESULT_OK);
		if (iHandler != null) {
			iHandler.onDone();
			iHandler = null;
		}
		superPasswordInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(superPasswordInput.getWindowToken(), 0);

		finish();
	}

	@Override
	public void onAuthCancelled() {
	}

	@Override
	public void onFailed(int failCode, String errorMsg) {
		AppLogger.debug("ActivityVSuperPassword", "onFailed:code = " + failCode + ",error is " + errorMsg);
		// The loading dialog is dismissed only while the activity is not finishing; the keyboard
		// is then forced open so the password can be typed.
		if (!isFinishing()) {
			DialogHelper.dismissLoading();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(superPasswordInput, InputMethodManager.SHOW_FORCED);
	}
}
