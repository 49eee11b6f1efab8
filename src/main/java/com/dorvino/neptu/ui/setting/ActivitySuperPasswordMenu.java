/*
 * Manages the device's super password settings: a fingerprint toggle, a change-password entry and
 * a reset entry. The toggle's value is kept in the "FingerPrint_setting" preferences; a tap on it
 * first opens ActivityVerifySuperPassword with a DoneCallback in its static iHandler, and onResume
 * reverts the toggle if that callback did not report success. Resetting asks the server, through
 * UserServerHandler with this activity as listener, for a new password for the device's CPU ID,
 * then converts the reply to bytes, writes them to the charger and logs the outcome through
 * LogUploader. The fingerprint row stays visible only when a one-time API probe or the release
 * check allows it and FingerprintAuthenticator reports availability.
 */
package com.dorvino.neptu.ui.setting;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.fingerprint.FingerprintAuthenticator;
import com.dorvino.neptu.model.DevicePasswordListener;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.EmailValidator;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

public class ActivitySuperPasswordMenu extends ActivityBase implements DevicePasswordListener, SendCaptchaListener {
    RelativeLayout fingerprintLayout;
    RelativeLayout modifyPasswordLayout;
    RelativeLayout resetPasswordLayout;
    TextView fingerprintHint;
    ToggleButton fingerprintToggle;
    View fingerprintDivider;

    /**
     * Holds the stored fingerprint setting as read by updateFingerprintRow.
     */
    public boolean Is_FingerAuth_Toggle = false;
    /**
     * Static, so the last toggle value is shared by every instance of this screen and outlives the
     * activity; onResume reverts the toggle to the opposite of this value.
     */
    private static boolean fingerprintChecked = false;

    private SharedPreferences fingerprintPrefs = null;

    /**
     * userToggled marks that a tap sent the user to verification, and verifyPassed is set by that
     * verification's callback; onResume reads both and then clears them.
     */
    private boolean verifyPassed = false;
    private boolean userToggled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_super_password);
        initViews();
        initTitleViews();
        setTitle(getString(R.string.super_password));
        // Must run before updateFingerprintRow, which reads the stored "Permission" probe result.
        // initViews must also run earlier so the views and the toggle listener exist.
        probeFingerprintPermission();
        updateFingerprintRow();
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Needs receive_email, valid_email and a non-empty, well-formed secret_email. If receive_email
     * is false the toast says no email can be received; any other failed check gives the
     * without-email toast. The server reply arrives in onDevicePassword because this activity is
     * registered as the listener before the request is sent.
     */
    private void requestPasswordReset() {
        NeptuPrefs prefs = new NeptuPrefs(this);
        boolean validEmail = prefs.getBoolean("valid_email", false);
        boolean receiveEmail = prefs.getBoolean("receive_email", false);
        String email = prefs.getString("secret_email", "");
        if(receiveEmail && validEmail && email != null && !email.isEmpty() && EmailValidator.isValid(email)){
            if (CommonUtils.isNetworkConnected(this)) {
                DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
                UserServerHandler.getInstance().setDevicePasswordListener(this);
                // The device is identified to the server by the stored "RESULT_CPU_ID_3in1"
                // property.
                UserServerHandler.getInstance().resetDevicePassword(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
            } else {
                UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
            }
        } else if(!receiveEmail){
            UiHelper.showErrorToast(activity, getString(R.string.can_not_get_email));
        } else {
            UiHelper.showErrorToast(activity, getString(R.string.reset_device_password_failure_without_email_tips));
        }
    }

    @Override
    public void onDevicePassword(String data) {
        AppLogger.info("SuperPasswordMenu", "onDevicePassword");
        DialogHelper.dismissLoading();
        // The reply string goes through CommonUtils.hexToBytes, and the resulting bytes are
        // written to the charger as the new password.
        writeSuperPassword(CommonUtils.hexToBytes(data));
    }

    /**
     * Logs a reset outcome for the device with status 1 on success and 2 on failure; in this class
     * it is called only on the failure path, since success uses recordResetPassword.
     */
    private void recordResetResult(boolean success) {
        LogListDetailItemModel mail = new LogListDetailItemModel(1, "reset_device_password");
        if (success) {
            LogUploader.getInstance().recordMessage(3, 1,
                    getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), mail);
        } else {
            LogUploader.getInstance().recordMessage(3, 2,
                    getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), mail);
        }
    }

    /**
     * Wraps the bytes in a Charger.FileEntry tagged with chargerRequestCode and writes them
     * through the charger service; the callback treats "RESULT_OK" as success and any other result
     * string as failure. If the charger is not connected, only an error toast is shown and no log
     * record is made.
     */
    private void writeSuperPassword(byte[] superPassword) {
        AppLogger.info("SuperPasswordMenu", "superPassword");
        if (chargerOperationService.isConnected()) {
            Charger.FileEntry file = new Charger.FileEntry();
            file.setRawData(superPassword);
            file.setRequestCode(chargerRequestCode);
            ChargerOperationCallback.CallbackWriteSafePassword result = new ChargerOperationCallback.CallbackWriteSafePassword() {
                @Override
                public void onWriteSafePassword(final String result, int requestCode) {
                    DialogHelper.dismissLoading();
                    if ("RESULT_OK".equals(result)) {
                        // This logs a reset record right away, before the dialog is confirmed.
                        recordResetPassword();
                        DialogHelper.showConfirmButton(activity, getString(R.string.reset_device_password_success_tips),
                                getString(R.string.ok), new DialogHelper.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Confirming the success dialog closes this screen.
                                        activity.finish();
                                    }
                                });
                    } else {
                        recordResetResult(false);
                        UiHelper.showErrorToast(ActivitySuperPasswordMenu.this, getString(R.string.reset_device_password_failure_tips));
                    }
                }
            };
            ChargerOperationCallback callback = new ChargerOperationCallback(ChargerAction.WRITE_DATA_SAFE_PASSWORD, result);
            chargerOperationService.writeDateSafePassword(file, callback);
        } else {
            AppLogger.info("SuperPasswordMenu", "charger not connected, super password not written");
            UiHelper.showErrorToast(this, getString(R.string.error_open_charger));
        }
    }

    /**
     * Logs a success record with status 1, built with the single-argument LogListDetailItemModel
     * constructor.
     */
    private void recordResetPassword() {
        AppLogger.info("SuperPasswordMenu", "recordResetPassword");
        LogListDetailItemModel mail = new LogListDetailItemModel("reset_device_password");
        LogUploader.getInstance().recordMessage(3, 1,
                getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), mail);
    }

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse data) {
        AppLogger.info("SuperPasswordMenu", "onSendCaptchaSuccess");
        DialogHelper.dismissLoading();
        writeSuperPassword(CommonUtils.hexToBytes(data.getResult()));
    }

    @Override
    public void onFailed(int reason, String info) {
        DialogHelper.dismissLoading();
        UiHelper.showErrorToast(this, "send captcha error: " + reason + " | " + info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verification was left without success: revert the toggle
        if(userToggled && !verifyPassed){
            // Example: stored off, the user taps on so fingerprintChecked is true; backing out of
            // verification calls setChecked(false), whose non-tap branch saves false and hides the
            // hint.
            fingerprintToggle.setChecked(!fingerprintChecked);
        }
        // With both flags cleared, later resumes, such as a return from the modify-password page,
        // do not revert the toggle unless a new tap sets userToggled.
        verifyPassed = userToggled = false;
    }

    final void initViews() {
        fingerprintDivider = findViewById(R.id.fingerprint_divider);
        fingerprintToggle = (ToggleButton) findViewById(R.id.toggle_hint);
        fingerprintHint = (TextView) findViewById(R.id.fingerprint_open_hint);
        fingerprintLayout = (RelativeLayout) findViewById(R.id.layout_fingerprint);
        modifyPasswordLayout = (RelativeLayout) findViewById(R.id.layout_modify_super_password);
        resetPasswordLayout = (RelativeLayout) findViewById(R.id.layout_reset_super_password);

        fingerprintToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Recorded before the tap check, so the callback and onResume see the new value.
                fingerprintChecked = isChecked;
                AppLogger.info("SuperPasswordMenu", String.valueOf(fingerprintChecked));
                // isPressed separates a real tap from setChecked calls in updateFingerprintRow and
                // onResume. Only taps require verification; programmatic changes are saved
                // directly.
                if(buttonView.isPressed()) {
                    userToggled = true;
                    // iHandler is static and replaced on each tap; onDone marks verification as
                    // passed, shows the hint only when enabled, and stores the value.
                    ActivityVerifySuperPassword.iHandler = new DoneCallback() {
                        @Override
                        public void onDone() {
                            verifyPassed = true;
                            if (fingerprintChecked) {
                                fingerprintHint.setVisibility(View.VISIBLE);
                            }else{
                                fingerprintHint.setVisibility(View.GONE);
                            }
                            setFingerPrintSettingParameter(fingerprintChecked);
                        }
                    };
                    openPage(ActivityVerifySuperPassword.class);
                }else{
                    if (fingerprintChecked) {
                        fingerprintHint.setVisibility(View.VISIBLE);
                    }else{
                        fingerprintHint.setVisibility(View.GONE);
                    }
                    setFingerPrintSettingParameter(fingerprintChecked);
                }
            }
        });

        fingerprintLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        modifyPasswordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openModifyPassword();
            }
        });

        resetPasswordLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPage(ActivityResetPasswordWarning.class);
            }
        });
    }

    /**
     * The network is checked here before the confirm dialog and again in requestPasswordReset
     * after confirming, so a connection lost while the dialog is open is still caught.
     */
    public void ResetPassword() {
        if (CommonUtils.isNetworkConnected(ActivitySuperPasswordMenu.this)) {
            DialogHelper.showSuccessTwoButtons(activity, getString(R.string.confirm_reset_charger_pin),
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
     * Logs the running SDK level beside 23, for example "30@23", and returns whether the level is
     * at least 23.
     */
    private boolean isSdkAtLeast23() {
        String build = String.valueOf(Build.VERSION.SDK_INT) + "@" + String.valueOf(23);
        AppLogger.info("SuperPasswordMenu", build);
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Calls isSdkAtLeast23 only for its log line and ignores its result; the decision comes from
     * the first character of Build.VERSION.RELEASE parsed as an integer.
     */
    private boolean isAndroid6OrLater() {
        isSdkAtLeast23();
        return Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1)) >= 6;
    }

    /**
     * Runs the probe only while no "Permission" key is stored, so a stored result is kept across
     * launches. Loading the FingerprintManager class by name succeeds only where the platform
     * provides it, and the stored boolean records that.
     */
    private void probeFingerprintPermission() {
        if (!hasFingerprintPermissionSetting()) {
            try {
                Class.forName("android.hardware.fingerprint.FingerprintManager");
                setFingerPrintSettingPermission(true);
            } catch (ClassNotFoundException e) {
                setFingerPrintSettingPermission(false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides the row and its divider when the stored permission is false and the release check also
     * fails. Otherwise the row stays only if FingerprintAuthenticator, built here with a null
     * second argument, reports availability, and the toggle is then set from the stored value.
     * setChecked notifies the listener only when the state changes, so such a change goes through
     * the non-tap branch, which sets the hint and saves the value again.
     */
    private void updateFingerprintRow() {
        if (!getFingerPrintAPI() && !isAndroid6OrLater()) {
            fingerprintLayout.setVisibility(View.GONE);
            fingerprintDivider.setVisibility(View.GONE);
        } else{
            FingerprintAuthenticator mAuthenticator = new FingerprintAuthenticator(this, null);
            if (mAuthenticator.isAvailable()) {
                Is_FingerAuth_Toggle = getFingerPrintSettingParameter();
                fingerprintToggle.setChecked(Is_FingerAuth_Toggle);
            } else {
                fingerprintLayout.setVisibility(View.GONE);
                fingerprintDivider.setVisibility(View.GONE);
            }
        }
    }

    private void openModifyPassword() {
        // The charger must be connected before verification is offered.
        if (chargerOperationService.isConnected()) {
            verifyThenModifyPassword();
        } else {
            UiHelper.showErrorToast(this, getString(R.string.error_open_charger));
        }
    }

    private void verifyThenModifyPassword() {
        // The static iHandler is set before the verify page opens; its onDone opens the modify
        // page. The "CHANGEPASSWORD" string is passed to the two-argument openPage overload.
        ActivityVerifySuperPassword.iHandler = new DoneCallback() {
            @Override
            public void onDone() {
                openPage(ActivityModifySuperPassword.class);
            }
        };
        openPage("CHANGEPASSWORD", ActivityVerifySuperPassword.class);
    }

    /**
     * Tests for the key's presence rather than its value, so a stored false still counts as
     * already probed.
     */
    private boolean hasFingerprintPermissionSetting()
    {
        if (fingerprintPrefs == null)
        {
            fingerprintPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
        }
        if (fingerprintPrefs.contains("Permission"))
        {
            return true;
        }
        return false;
    }

    /**
     * Each fingerprint accessor loads and caches fingerprintPrefs on first use, so any of them can
     * be called first. Returns false when nothing is saved.
     */
    public boolean getFingerPrintSettingParameter()
    {
        if (fingerprintPrefs == null)
            fingerprintPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
        boolean bool2 = fingerprintPrefs.getBoolean("FingerPrint", false);
        return bool2;
    }

    public boolean getFingerPrintAPI()
    {
        if (fingerprintPrefs == null)
            fingerprintPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
        // Defaults to false, so until the probe has stored a value the row depends on the release
        // check alone.
        boolean bool2 = fingerprintPrefs.getBoolean("Permission", false);
        return bool2;
    }

    public void setFingerPrintSettingParameter(boolean value)
    {
        if (fingerprintPrefs == null)
            fingerprintPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = fingerprintPrefs.edit();
        editor.putBoolean("FingerPrint", value);
        // commit saves synchronously before returning; its boolean result is kept in a local
        // variable.
        boolean bool = editor.commit();
    }

    public void setFingerPrintSettingPermission(boolean value)
    {
        if (fingerprintPrefs == null)
            fingerprintPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = fingerprintPrefs.edit();
        editor.putBoolean("Permission", value);
        boolean bool = editor.commit();
    }
}
