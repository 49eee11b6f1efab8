/*
 * Changes the charger's super password through steps shown one at a time: an old-password step
 * checked by the charger, a new-password step and a confirm step. Each step is driven by a
 * TextWatcher that acts once its field holds six or more characters. The page starts directly on
 * the new-password step. The MD5 of the confirmed password is written to the charger. On success
 * it is kept in the application as a base64 token and the change is logged. When a network is
 * available, the device is also registered with the server, and the server's reply stores the
 * email state.
 */
package com.dorvino.neptu.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.model.user.ConnectModel;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.PasswordUnderLineEditText;

import common.util.CommonUtils;
import common.util.Md5Digest;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

/**
 * 
 * <code> 
 * Change Device Password page.<br>
 * 
 * </code>
 * 
 */
public class ActivityModifySuperPassword extends ActivityBase implements DeviceRegisterListener {
	LinearLayout step1Layout;
	LinearLayout step2Layout;
	LinearLayout step3Layout;
	PasswordUnderLineEditText oldPasswordEdit;
	PasswordUnderLineEditText newPasswordEdit;
	PasswordUnderLineEditText confirmPasswordEdit;

	/**
	 * Set by the new-password watcher and later compared with the confirm field.
	 */
	String newPassword;
	/**
	 * Base64 of the MD5 bytes written to the charger. It is set before the write so that the
	 * success callback and registerDevice can use it.
	 */
	private String passwordToken;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_super_password);
		initViews();
		initTitleViews();
		setTitle(getString(R.string.change_super_password));
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard for both password fields before leaving.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newPasswordEdit.getWindowToken(), 0);
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
				activity.finish();
			}
		});
	}

	final void initViews() {
		step1Layout = (LinearLayout) findViewById(R.id.layout_super_password);
		step2Layout = (LinearLayout) findViewById(R.id.layout_super_password2);
		step3Layout = (LinearLayout) findViewById(R.id.layout_super_password3);
		oldPasswordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password);
		newPasswordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password2);
		confirmPasswordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password3);

		oldPasswordEdit.addTextChangedListener(oldPasswordWatcher);
		newPasswordEdit.addTextChangedListener(newPasswordWatcher);
		confirmPasswordEdit.addTextChangedListener(confirmPasswordWatcher);
		showNewPasswordStep();
	}

	final void showNewPasswordStep() {
		step1Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.VISIBLE);
		// Clearing the field fires newPasswordWatcher with empty text, which it ignores, so
		// changing steps does not loop.
		newPasswordEdit.setText("");
		newPasswordEdit.requestFocus();
	}

	final void showConfirmStep() {
		step1Layout.setVisibility(View.GONE);
		step2Layout.setVisibility(View.GONE);
		step3Layout.setVisibility(View.VISIBLE);
		// Clearing fires confirmPasswordWatcher with empty text, which it ignores.
		confirmPasswordEdit.setText("");
		confirmPasswordEdit.requestFocus();
	}

	private TextWatcher oldPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (CommonUtils.isNullOrEmpty(s.toString())) {
				// nothing entered yet
			} else {
				// The check runs on every change once the text reaches six characters, so typing a
				// seventh character sends another verify request with the longer text.
				if (s.length() >= 6) {
					Charger.FileEntry fileEntry = new Charger.FileEntry();
					// Only the MD5 digest of the text goes to the charger.
					fileEntry.setRawData(Md5Digest.stringMd5(s.toString()));
					fileEntry.setRequestCode(chargerRequestCode);
					ChargerOperationCallback.CallbackVerifySafePassword callback = new ChargerOperationCallback.CallbackVerifySafePassword() {
						@Override
						public void onVerifySafePassword(String pinCodeResult, int errorCount) {
							if ("RESULT_OK".equals(pinCodeResult)) {
								showNewPasswordStep();
							} else {
								// Clearing fires this watcher again with empty text, which is
								// ignored, so a wrong entry does not cause another request.
								oldPasswordEdit.setText("");
								UiHelper.showErrorToast(ActivityModifySuperPassword.this, getString(R.string.incorrect_super_password_tips));
							}
						}
					};
					chargerOperationService.verifyDateSafePassword(fileEntry, new ChargerOperationCallback(ChargerAction.VERIFY_DATA_SAFE_PASSWORD,callback));
					
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher newPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (CommonUtils.isNullOrEmpty(s.toString())) {
				// nothing entered yet
			} else {
				if (s.length() >= 6) {
					// The step changes as soon as the sixth character arrives, so typing one key
					// at a time fixes the new password at six characters. Typing abcdefgh stores
					// abcdef and moves to the confirm step before g is entered.
					newPassword = s.toString();
					showConfirmStep();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher confirmPasswordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (CommonUtils.isNullOrEmpty(s.toString())) {
				// nothing entered yet
			} else {
				if (s.length() >= 6) {

					String confirm = s.toString();
					// Every change of six or more characters is compared again. With newPassword
					// abcdef, typing abcdef matches on the sixth key and starts the write. A
					// mismatch shows the inconsistent-password toast and waits for more edits.
					if (confirm.equals(newPassword)) {
						Charger.FileEntry fileEntry = new Charger.FileEntry();
						fileEntry.setRawData(Md5Digest.stringMd5(confirm));
						// Base64 of the same MD5 bytes that are sent to the charger.
						passwordToken = CommonUtils.base64Encode(fileEntry.getRawData(), 0, fileEntry.getRawData().length);
						fileEntry.setRequestCode(chargerRequestCode);
						ChargerOperationCallback.CallbackWriteSafePassword callback = new ChargerOperationCallback.CallbackWriteSafePassword() {
							@Override
							public void onWriteSafePassword(String pinCodeResult,int errorCount) {
								if ("RESULT_OK".equals(pinCodeResult)) {
									// Application state changes only after the charger reports
									// RESULT_OK.
									myApplication.setPasswordToken(passwordToken);
									myApplication.setPasswordVerify(true);
									recordModifyPassword();
									UiHelper.showInfoToast(activity, getString(R.string.modify_super_password_success_tips));

									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(oldPasswordEdit.getWindowToken(), 0);
									// Registration is only tried when a network is available. The
									// page finishes right after the request is made either way.
									if (CommonUtils.isNetworkConnected(ActivityModifySuperPassword.this)) {
										registerDevice();
									}
									activity.finish();
								} else {
									// A failed write is logged with different codes from
									// recordModifyPassword, and the page stays open for another
									// attempt.
									LogListDetailItemModel logListDetailItemModel = new LogListDetailItemModel(1,"change_device_password");
									LogUploader.getInstance().recordMessage(3,2,getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"),logListDetailItemModel);
									UiHelper.showErrorToast(ActivityModifySuperPassword.this, getString(R.string.hint_modify_supper_password_error));
								}
							}
						};
						chargerOperationService.writeDateSafePassword(fileEntry, new ChargerOperationCallback(ChargerAction.WRITE_DATA_SAFE_PASSWORD,callback));
						
					} else {
						UiHelper.showErrorToast(activity, getString(R.string.inconsistent_super_password_tips));
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Logs a successful change under the device's CPU id, read from the cached device properties.
	 */
	private void recordModifyPassword() {
		AppLogger.info("ModifySuperPassword", "recordModfiyPassword");
		LogListDetailItemModel logListDetailItemModel = new LogListDetailItemModel("change_device_password");
		LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), logListDetailItemModel);
	}

	/**
	 * Sends the CPU id, the new password token, the phone manufacturer and the JSON from
	 * buildConnectJson. The listener is set first so that the reply reaches onDeviceRegister or
	 * onFailed.
	 */
	private void registerDevice() {
		String cpuId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
		UserServerHandler.getInstance().setDeviceRegisterListener(ActivityModifySuperPassword.this);
		UserServerHandler.getInstance().deviceRegister(cpuId, passwordToken, CommonUtils.getManufacturer(), buildConnectJson());
	}

	@Override
	public void onDeviceRegister(DeviceRegisterResponse response) {
		NeptuPrefs pref = new NeptuPrefs(this);
		// A null or empty email sets valid_email to false and leaves any stored secret_email as it
		// is. Otherwise both valid_email and secret_email are saved.
		if (response.getResult().getEmail() == null || response.getResult().getEmail().isEmpty()) {
			pref.putBoolean("valid_email", false);
		} else {
			pref.putBoolean("valid_email", true);
			pref.putString("secret_email", response.getResult().getEmail());
		}
		activity.finish();
	}

	/**
	 * Combines the charger's cached properties with phone and app details into one ConnectModel
	 * and serializes it with JsonUtils.
	 */
	private String buildConnectJson() {
		ConnectModel param = new ConnectModel();
		param.setDeviceId(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
		param.setDeviceEmmcId(getIntDevicePropertyPreference("RESULT_EMMC_PROC_SN"));
		param.setDeviceBatteryCalibration(getIntDevicePropertyPreference("RESULT_BATTERY_CALIBRATION"));
		param.setDeviceHardVersionCodeMax(getIntDevicePropertyPreference("RESULT_HARD_VER_MAX"));
		param.setDeviceHardVersionCodeMin(getIntDevicePropertyPreference("RESULT_HARD_VER_MIN"));
		param.setDeviceSize(getlongDevicePropertyPreference("RESULT_TOTAL_SIZE"));
		param.setDeviceVersionCode(getIntDevicePropertyPreference("RESULT_VERSION_CODE"));
		param.setDeviceVersionCodeMax(getIntDevicePropertyPreference("RESULT_MAX_VERSION"));
		param.setDeviceVersionCodeTarget(getIntDevicePropertyPreference("RESULT_TARGET_VERSION"));
		param.setDeviceVersionCodeMin(getIntDevicePropertyPreference("RESULT_MIN_VERSION"));
		param.setPhoneId(CommonUtils.getDeviceId(this));
		param.setPhoneManufacturer(CommonUtils.getManufacturer());
		param.setPhoneSystem(CommonUtils.getPlatformName());
		param.setPhoneSystemVersion(CommonUtils.getOsVersion());
		param.setPhoneModel(CommonUtils.getModel());
		param.setUserId(UserServerHandler.getInstance().getClientId());
		param.setVersionCode(CommonUtils.getVersionCode(this));
		param.setVersionName(CommonUtils.getVersionName(this));

		return JsonUtils.toJsonString(param);
	}

	@Override
	public void onFailed(int error, String message) {
		// Dismisses any loading dialog and closes the page.
		DialogHelper.dismissLoading();
		activity.finish();
	}
}
