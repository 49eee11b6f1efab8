/*
 * Collects a secure email in two steps, entering it and then typing it again, and sends it to the
 * user server with the token from the intent's "content" extra. nextClickListener checks that the
 * address is non-empty and valid before switching to the confirm page. finishClickListener
 * compares both entries and returns to the first page on a mismatch. A 403 on the first failure
 * registers the device once, and onDeviceRegister then repeats the email request. On success the
 * address is stored in preferences, a change_email record is logged, and the vault home opens when
 * JumpToVault is set.
 */
package com.dorvino.neptu.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.EmailValidator;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.model.DeviceEmailListener;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.response.DeviceEmailResponse;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.model.user.ConnectModel;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.vault.ActivityVaultHome;

import common.util.CommonUtils;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

public class ActivityCreateSecretEmail extends ActivityBase implements DeviceEmailListener, DeviceRegisterListener{


	/**
	 * Static flag read in onDeviceEmail; when true, the vault home opens after the email is saved.
	 * Nothing here resets it, so it stays set for later openings of this page.
	 */
	public static boolean JumpToVault = false;

	LinearLayout passwordLayout, confirmLayout;
	EditText emailInput, confirmEmailInput;
	String email;
	/**
	 * Taken from the intent's content extra and sent with both the email and the register request;
	 * the logs record only whether it is present.
	 */
	private String pwdToken;
	/**
	 * Allows the register-then-retry path once per page instance; it is also set on a 438 failure,
	 * so a later 403 does not trigger registration.
	 */
	private boolean registerAttempted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secret_email_create);
		pwdToken = getIntent().getStringExtra("content");
		AppLogger.debug("ActivityCreateSecretEmail", "pwdToken is set: " + (pwdToken != null));
		initTitleViews();
		setTitle(getString(R.string.super_email));
		setButtonTitleLeftClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		initViews();
		// This second call replaces the back handler set above, so back also hides the keyboard
		// for both inputs before finishing.
		setButtonTitleLeftClick(new View.OnClickListener() {



			@Override
			public void onClick(View v) {
				//隐藏键盘
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(confirmEmailInput.getWindowToken(),0);
				finish();
			}
		});
	}

	final void initViews() {

		passwordLayout = (LinearLayout) findViewById(R.id.layout_super_password);
		confirmLayout = (LinearLayout) findViewById(R.id.layout_super_password2);
		emailInput = (EditText) findViewById(R.id.text_email);
		confirmEmailInput = (EditText) findViewById(R.id.text_email2);

		// Starts on the entry page; showEmailInputPage already clears emailInput, and the two
		// setText calls after it clear both fields again.
		showEmailInputPage();
		emailInput.setText("");
		confirmEmailInput.setText("");
	}
	
	private void recordChangeEmail(){
		AppLogger.info("ActivityCreateSecretEmail", "recordChangeEmail");
		LogListDetailItemModel item = new LogListDetailItemModel("change_email");

		// The log record is tied to the stored device id.
		LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), item);
	}

	final void showEmailInputPage() {
		confirmLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.VISIBLE);
		emailInput.setText("");
		emailInput.requestFocus();
		// The right title button changes role with the page: Next here, Finished on the confirm
		// page.
		setButtonTitleRightClick(R.string.next, nextClickListener);
	}

	final void showConfirmPage() {
		passwordLayout.setVisibility(View.GONE);
		confirmLayout.setVisibility(View.VISIBLE);
		confirmEmailInput.setText("");
		confirmEmailInput.requestFocus();
		setButtonTitleRightClick(R.string.finished, finishClickListener);
	}

	View.OnClickListener nextClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// email is kept in the field for finishClickListener and onDeviceRegister; an invalid
			// address clears the input and stays on this page.
			email = emailInput.getText().toString();
			if(!CommonUtils.isNullOrEmpty(email)) {
				if (!EmailValidator.isValidEmail(email)) {
					emailInput.setText("");
					UiHelper.showErrorToast(activity, getString(R.string.invalid_email_error));
				} else
					showConfirmPage();
			}else
				UiHelper.showErrorToast(activity, getString(R.string.empty_email_error));
			
		}
	};
	
	View.OnClickListener finishClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String inputEmail = confirmEmailInput.getText().toString();
			// email is set by nextClickListener before the confirm page can appear; the comparison
			// is exact and case-sensitive.
			if(email.equals(inputEmail)){
				submitEmail(inputEmail);
			}else{
				DialogHelper.showWarningMessage(activity,
						getString(R.string.inconsistent_secure_email_tips));
				showEmailInputPage();
			}
		}
	};

	private void submitEmail(String email) {
		// Validated again, even though the same text already passed nextClickListener.
		if (EmailValidator.isValidEmail(email)) {
			if(CommonUtils.isNetworkConnected(this)) {
				// The loading dialog is closed in onDeviceEmail or in onFailed.
				DialogHelper.showLoadingMessage(activity, getString(R.string.default_hud_tips));

				String clientId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
				UserServerHandler.getInstance().setDeviceEmailListener(this);
				AppLogger.debug("ActivityCreateSecretEmail", "pwdToken is set: " + (pwdToken != null));
				UserServerHandler.getInstance().deviceEmail(clientId, pwdToken, email);
			}else{
				UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
			}
		} else {
			UiHelper.showErrorToast(activity, getString(R.string.invalid_email_error));
		}
	}


	@Override
	public void onDeviceEmail(DeviceEmailResponse response) {

		AppLogger.debug("ActivityCreateSecretEmail", "set email ok");
		DialogHelper.dismissLoading();
		recordChangeEmail();

		NeptuPrefs prefs = new NeptuPrefs(ActivityCreateSecretEmail.this);
		prefs.putBoolean("valid_email", true);
		// The stored address is the one the server returns in its result, not the typed text.
		prefs.putString("secret_email", response.getResult());
		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(confirmEmailInput.getWindowToken(), 0);
		UiHelper.showInfoToast(this,getString(R.string.set_email_success_tips));
		if (JumpToVault) {
			openPage(ActivityVaultHome.class);
		}
		activity.finish();

	}

	@Override
	public void onFailed(int statusCode, String error) {

		DialogHelper.dismissLoading();

		// registerAttempted is set after the request, so a second 403 falls through to the generic
		// failure toast.
		if (!registerAttempted && statusCode == 403) {
			// device not registered yet: register once, then set the email again in onDeviceRegister
			UserServerHandler.getInstance().setDeviceRegisterListener(this);
			String clientId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
			UserServerHandler.getInstance().deviceRegister(clientId,
					pwdToken, CommonUtils.getManufacturer(), buildConnectInfoJson());
			registerAttempted = true;

		} else if (statusCode == 438) {
			UiHelper.showErrorToast(activity, getString(R.string.email_used));
			registerAttempted = true;
		}else if(statusCode==-1){
			UiHelper.showErrorToast(activity,getString(R.string.httpCode999));
		}else {

			UiHelper.showErrorToast(activity, getString(R.string.set_email_failure_tips));
		}

	}

	@Override
	public void onDeviceRegister(DeviceRegisterResponse response) {

		// Resends using the saved email field; the loading dialog was closed in onFailed and is
		// not shown again for this retry.
		String clientId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
		AppLogger.debug("ActivityCreateSecretEmail", "pwdToken is set: " + (pwdToken != null));
		UserServerHandler.getInstance().deviceEmail(clientId, pwdToken, email);

	}

	/**
	 * Gathers stored device properties, phone details and the app version into a ConnectModel and
	 * serializes it to JSON for the register request.
	 */
	private String buildConnectInfoJson() {

        ConnectModel cttMdl = new ConnectModel();
        cttMdl.setDeviceId(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
        cttMdl.setDeviceEmmcId(getIntDevicePropertyPreference("RESULT_EMMC_PROC_SN"));
        cttMdl.setDeviceBatteryCalibration(getIntDevicePropertyPreference("RESULT_BATTERY_CALIBRATION"));
        cttMdl.setDeviceHardVersionCodeMax(getIntDevicePropertyPreference("RESULT_HARD_VER_MAX"));
        cttMdl.setDeviceHardVersionCodeMin(getIntDevicePropertyPreference("RESULT_HARD_VER_MIN"));
        cttMdl.setDeviceSize(getlongDevicePropertyPreference("RESULT_TOTAL_SIZE"));
        cttMdl.setDeviceVersionCode(getIntDevicePropertyPreference("RESULT_VERSION_CODE"));
        cttMdl.setDeviceVersionCodeMax(getIntDevicePropertyPreference("RESULT_MAX_VERSION"));
        cttMdl.setDeviceVersionCodeTarget(getIntDevicePropertyPreference("RESULT_TARGET_VERSION"));
        cttMdl.setDeviceVersionCodeMin(getIntDevicePropertyPreference("RESULT_MIN_VERSION"));
        cttMdl.setPhoneId(CommonUtils.getDeviceId(this));
        cttMdl.setPhoneManufacturer(CommonUtils.getManufacturer());
        cttMdl.setPhoneSystem(CommonUtils.getPlatformName());
        cttMdl.setPhoneSystemVersion(CommonUtils.getOsVersion());
        cttMdl.setPhoneModel(CommonUtils.getModel());
        cttMdl.setUserId(UserServerHandler.getInstance().getClientId());
		cttMdl.setVersionCode(CommonUtils.getVersionCode(this));
        cttMdl.setVersionName(CommonUtils.getVersionName(this));

        return JsonUtils.toJsonString(cttMdl);
    }

}
