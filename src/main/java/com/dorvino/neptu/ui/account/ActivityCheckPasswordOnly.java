/*
 * Gates the app behind the device's super password. The user either passes fingerprint
 * authentication or types a password whose Base64 digest must match the application's password
 * token. A text watcher calls verifyPassword once six or more characters are present. Success
 * fires the static iHandler once, finishes, and registers the device with the server if it is not
 * registered yet; five wrong entries in a row instead offer to cancel any running backup, close
 * the charger and return home. A second path resets the password by email: the server returns a
 * hex password, which is written to the charger and then used to register the device again, with
 * server and charger results arriving through listener callbacks on this activity.
 */
package com.dorvino.neptu.ui.account;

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
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.setting.ActivityResetPasswordWarning;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.EmailValidator;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.Md5Digest;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

import java.util.List;

/**
 * Implements the listener interfaces so the fingerprint authenticator, UserServerHandler and the
 * backup service can all report back to this one activity.
 */
public class ActivityCheckPasswordOnly extends ActivityBase implements FingerprintAuthCallback, DevicePasswordListener, DeviceRegisterListener, ChargerBackupService.BackupStatusListener {

    public static final int VERIFY_PASSWORD_BACKKEY = 0;
    /**
     * Read only by the later back-key branch in onKeyDown: 0 passes the event to the base class,
     * any other value returns false without handling it.
     */
    public int type;
    /**
     * Set by whoever opens this screen. It is called once on a matched password or fingerprint
     * success and then cleared, so a later check cannot fire it again.
     */
    public static DoneCallback iHandler;

    TextView changePasswordHint;
    TextView forgotPasswordView;
    private PasswordUnderLineEditText superPasswordEdit;

    /**
     * Time of the last back press that showed the exit warning. Starting at zero means the first
     * press always just warns, because the elapsed time is far above 2000 ms.
     */
    private long lastBackPressTime = 0;
    /**
     * Base64 text of the last digest computed here, whether from typed input or from the server's
     * reset password; deviceRegister calls send it as the password credential.
     */
    private String passwordHash;
    /**
     * Wrong entries since the last success or lockout dialog. Counts 0 to 3 are incremented on
     * failure; a failure at 4 shows the dialog and resets the count, so the dialog appears on the
     * fifth consecutive wrong entry.
     */
    private int failedAttempts = 0;
    /**
     * Opened lazily by getFingerPrintSettingParameter and kept for later reads.
     */
    private SharedPreferences fingerPrintPrefs = null;

    /**
     * When true, the later back-key branch in onKeyDown swallows the event.
     */
    private boolean keyBackBlocked = false;
    private boolean fingerPrintEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_super_password);

        initViews();
        initTitleViews();
        hideTitleLeft();
        setTitle(getString(R.string.super_password));
        // Fingerprint takes priority. The keyboard is forced up here only when fingerprint login
        // is switched off; otherwise onAuthCancelled or onFailed brings it up if the prompt does
        // not succeed.
        fingerPrintEnabled = getFingerPrintSettingParameter();
        if(fingerPrintEnabled){
            startFingerprintAuth();
        }else{
            // Delayed by 300 ms so the keyboard request runs after layout and after the
            // requestFocus in initViews.
            superPasswordEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(superPasswordEdit, InputMethodManager.SHOW_FORCED);
                }
            }, 300);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLogger.info("ActivityVSuperPassword","onKeyDown");
        // A back press while the soft input state is visible only hides the keyboard. Otherwise
        // two presses within 2000 ms exit: a press at 10000 ms after one at 0 warns and records
        // 10000, and a press at 11500 is 1500 ms later, so it opens the exit screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(superPasswordEdit.getWindowToken(), 0);
            } else {
                if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                    UiHelper.showWarningToast(this, getString(R.string.tips_exit));
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Exit goes through ActivityTransForExitCheckPassword started in a new task
                    // that clears the existing one, so no earlier activity of the task stays
                    // underneath.
                    Intent intent = new Intent(this, ActivityTransForExitCheckPassword.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            // Every back ACTION_DOWN is consumed here, so default back handling never closes this
            // screen.
            return true;
        }
        // Reached only for back events whose action is not ACTION_DOWN, since those returned
        // above.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (keyBackBlocked) {
                return true;
            } else {
                if (type == 0)
                    return super.onKeyDown(keyCode, event);
                else
                    return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Wires the password field to passwordWatcher and gives it focus. The forgot-password link
     * opens the reset warning page.
     */
    final void initViews() {
        changePasswordHint = (TextView) findViewById(R.id.change_password_hint);
        superPasswordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password);
        superPasswordEdit.addTextChangedListener(passwordWatcher);
        superPasswordEdit.requestFocus();
        forgotPasswordView = (TextView) findViewById(R.id.forgot_password);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(ActivityResetPasswordWarning.class);
            }
        });
    }

    /**
     * Verification runs on every change that leaves six or more characters, so each keystroke
     * after the sixth verifies again. Clearing the field after a failure produces an empty change,
     * which is skipped.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!CommonUtils.isNullOrEmpty(s.toString())) {
                if (s.length() >= 6) {
                    String pwd = s.toString();
                    verifyPassword(pwd);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * If the authenticator reports it is unavailable, no prompt is shown and this method does
     * nothing further.
     */
    private void startFingerprintAuth() {
        FingerprintAuthenticator authenticator = new FingerprintAuthenticator(this, this);
        if (authenticator.isAvailable()) {
            authenticator.setTitle(getString(R.string.touch_ID_dialog_title));
            authenticator.setReason(getString(R.string.touch_ID_localized_reason));
            authenticator.authenticate();
        }
    }

    /**
     * Hides the keyboard, digests the input and compares the digest's Base64 text with the
     * application's password token. A null digest is handled as a wrong password.
     */
    private void verifyPassword(String password) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(superPasswordEdit.getWindowToken(), 0);
        byte[] d = Md5Digest.stringMd5(password);
        if (d != null) {
            passwordHash = CommonUtils.base64Encode(d, 0, d.length);
        } else {
            handlePasswordFailure();
            return;
        }

        // setResult and the callback run before finish so the caller sees RESULT_OK. Registration
        // starts after finish, and its reply lands in onDeviceRegister.
        if (passwordHash.equals(myApplication.getPasswordToken())) {
            setResult(RESULT_OK);
            if (iHandler != null) {
                iHandler.onDone();
                iHandler = null;
            }
            failedAttempts = 0;
            finish();
            // Registers only when the application records no registration and a network is
            // available. The id is the stored CPU id device property.
            if (!myApplication.getRegisterStatus() && CommonUtils.isNetworkConnected(this)) {
                String id = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
                UserServerHandler.getInstance().setDeviceRegisterListener(this);
                UserServerHandler.getInstance().deviceRegister(id, passwordHash, CommonUtils.getManufacturer(), buildConnectModel());
            }
        } else {
            handlePasswordFailure();
        }
    }

    /**
     * Clears the field and logs a wrong-password event. It then either counts the failure,
     * re-shows the keyboard and shows an error toast, or on the fifth failure in a row shows the
     * lockout dialog.
     */
    private void handlePasswordFailure() {
        AppLogger.debug("ActivityVSuperPassword","verifyPasswordFailed");
        superPasswordEdit.setText("");
        recordWrongPasswordLog();
        if (failedAttempts == 4) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(superPasswordEdit.getWindowToken(), 0);

            failedAttempts = 0;
            // Confirming the dialog has two outcomes. If a backup is running, it is cancelled and
            // the charger close and home navigation wait for onBackupCancel; otherwise the charger
            // is closed and home opens directly.
            DialogHelper.showWarningButton(activity, getString(R.string.error_password_disconnect), getString(R.string.ok), new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {

                    // The backup listener is added only when the service reference is still null,
                    // so cancel() reports back to this activity through onBackupCancel.
                    if (chargerBackupService == null) {
                        chargerBackupService = myApplication.getChargerBackupService();
                        chargerBackupService.addBackupStatusListener(ActivityCheckPasswordOnly.this);
                    }

                    if (chargerBackupService.isRunning()) {
                        chargerBackupService.cancel();
                    } else {

                        chargerOperationService.closeCharger(null);

                        Intent intent = new Intent(activity, ActivityHome.class);
                        // CLEAR_TOP removes activities stacked above an existing ActivityHome in
                        // the task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            });
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(superPasswordEdit, InputMethodManager.SHOW_FORCED);
            failedAttempts++;
            UiHelper.showErrorToast(this, getString(R.string.incorrect_super_password_tips));
        }
    }

    /**
     * Completes the cancellation started from the lockout dialog. It marks the backup stopped,
     * uploads its status message and drops the status listeners, then closes the charger and
     * returns home the same way as the no-backup path.
     */
    @Override
    public void onBackupCancel(List<Charger.FileEntry> fileEntries) {
        AppLogger.debug("ActivityVSuperPassword","onBackupCancel");
        chargerBackupService.setRunning(false);
        chargerBackupService.uploadBackupMsg();
        chargerBackupService.clearBackupStatueListener();

        chargerOperationService.closeCharger(null);

        Intent intent = new Intent(activity, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void recordWrongPasswordLog(){
        AppLogger.info("ActivityVSuperPassword","recordInputPasswordFail");
        // Logs the failure against the stored CPU id, with the same first two recordMessage
        // arguments as the success log of a reset.
        LogListDetailItemModel model = new LogListDetailItemModel(1, "wrong_device_password");
        LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);
    }

    /**
     * Stores whether the server returned an email. valid_email gates the reset-by-email path, and
     * secret_email is the address that path validates. finish() matters on the reset path, where
     * this screen is still open.
     */
    @Override
    public void onDeviceRegister(DeviceRegisterResponse response) {
        NeptuPrefs prefs = new NeptuPrefs(this);
        if (response.getResult().getEmail() != null && !response.getResult().getEmail().isEmpty()) {
            prefs.putBoolean("valid_email", true);
            prefs.putString("secret_email", response.getResult().getEmail());
        } else {
            prefs.putBoolean("valid_email", false);
        }
        myApplication.setRegisterStatus(true);

        finish();
    }

    /**
     * Reads the fingerprint switch, which defaults to false when it has never been stored.
     */
    public boolean getFingerPrintSettingParameter(){
        if(fingerPrintPrefs == null){
            fingerPrintPrefs = getSharedPreferences("FingerPrint_setting", MODE_PRIVATE);
        }
        return fingerPrintPrefs.getBoolean("FingerPrint", false);
    }

    /**
     * Entry point of the email reset. It asks for confirmation only with a network, and
     * resetDevicePasswordByEmail checks the network again because it can drop while the dialog is
     * open.
     */
    public void ResetPassword(){
        if (CommonUtils.isNetworkConnected(this)) {
            DialogHelper.showErrorTwoButtons(activity, getString(R.string.confirm_reset_charger_pin), getString(R.string.sure), new DialogHelper.ConfirmListener() {
                @Override
                public void onConfirm() {
                    resetDevicePasswordByEmail();
                }
            },getString(R.string.cancel),null);
        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    /**
     * Proceeds only if receive_email and valid_email are both true and secret_email passes
     * EmailValidator. On refusal, a false receive_email gives the cannot-get-email toast;
     * otherwise the toast says no usable email exists.
     */
    private void resetDevicePasswordByEmail(){
        NeptuPrefs prefs = new NeptuPrefs(this);
        boolean hasEmail = prefs.getBoolean("valid_email", false);
        boolean received = prefs.getBoolean("receive_email", false);
        String email = prefs.getString("secret_email", "");
        if (received && hasEmail && email != null && EmailValidator.isValid(email)) {
            if (CommonUtils.isNetworkConnected(this)) {
                DialogHelper.showLoadingMessage(this, getString(R.string.default_hud_tips));
                UserServerHandler.getInstance().setDevicePasswordListener(this);
                // The server reply arrives in onDevicePassword, which dismisses the loading
                // message shown above.
                UserServerHandler.getInstance().resetDevicePassword(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
            } else {
                UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
            }
        } else {
            if(!received){
                UiHelper.showErrorToast(activity,getString(R.string.can_not_get_email));
            }else {
                UiHelper.showErrorToast(activity,getString(R.string.reset_device_password_failure_without_email_tips));
            }
        }
    }

    /**
     * dp is a hex string. Its decoded bytes go to the charger without hashing, unlike the typed
     * password in verifyPassword.
     */
    @Override
    public void onDevicePassword(String dp) {
        AppLogger.info("ActivityVSuperPassword","onDevicePassword");
        DialogHelper.dismissLoading();
        byte[] data = CommonUtils.hexToBytes(dp);
        writeNewSuperPassword(data);
    }

    /**
     * Does nothing when the charger is not connected. passwordHash is taken from the raw bytes
     * before the write, so registerDevice can send it once the user confirms success.
     */
    private void writeNewSuperPassword(byte[] pwd) {
        AppLogger.info("ActivityVSuperPassword","superPassword");
        if (chargerOperationService.isConnected()) {
            Charger.FileEntry fe = new Charger.FileEntry();
            fe.setRawData(pwd);
            passwordHash = CommonUtils.base64Encode(fe.getRawData(), 0, fe.getRawData().length);
            fe.setRequestCode(chargerRequestCode);
            ChargerOperationCallback.CallbackWriteSafePassword callback = new ChargerOperationCallback.CallbackWriteSafePassword() {
                @Override
                public void onWriteSafePassword(String status, int dataAvail) {
                    DialogHelper.dismissLoading();
                    // Only the status RESULT_OK counts as success. Any other status records a
                    // failed reset and shows an error toast.
                    if ("RESULT_OK".equals(status)) {
                        recordResetLog();
                        DialogHelper.showConfirmButton(activity, getString(R.string.reset_device_password_success_tips), getString(R.string.ok), new DialogHelper.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                recordResetResult(true);
                                // Registration is chained to the user's confirmation. Its reply
                                // reaches onDeviceRegister, which stores the email flag and closes
                                // this screen.
                                registerDevice();
                            }
                        });
                    } else {
                        recordResetResult(false);
                        UiHelper.showErrorToast(activity, getString(R.string.reset_device_password_failure_tips));
                    }
                }
            };

            chargerOperationService.writeDateSafePassword(fe,
                    new ChargerOperationCallback(ChargerAction.WRITE_DATA_SAFE_PASSWORD, callback));
        }
    }

    private void registerDevice(){
        String id = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
        UserServerHandler.getInstance().setDeviceRegisterListener(this);
        UserServerHandler.getInstance().deviceRegister(id, passwordHash, CommonUtils.getManufacturer(), buildConnectModel());
    }

    /**
     * Gathers stored charger properties and phone and app details into a ConnectModel, then
     * serializes it to the JSON string that deviceRegister takes.
     */
    private String buildConnectModel() {
        ConnectModel cm = new ConnectModel();
        cm.setDeviceId(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
        cm.setDeviceEmmcId(getIntDevicePropertyPreference("RESULT_EMMC_PROC_SN"));
        cm.setDeviceBatteryCalibration(getIntDevicePropertyPreference("RESULT_BATTERY_CALIBRATION"));
        cm.setDeviceHardVersionCodeMax(getIntDevicePropertyPreference("RESULT_HARD_VER_MAX"));
        cm.setDeviceHardVersionCodeMin(getIntDevicePropertyPreference("RESULT_HARD_VER_MIN"));
        cm.setDeviceSize(getlongDevicePropertyPreference("RESULT_TOTAL_SIZE"));
        cm.setDeviceVersionCode(getIntDevicePropertyPreference("RESULT_VERSION_CODE"));
        cm.setDeviceVersionCodeMax(getIntDevicePropertyPreference("RESULT_MAX_VERSION"));
        cm.setDeviceVersionCodeTarget(getIntDevicePropertyPreference("RESULT_TARGET_VERSION"));
        cm.setDeviceVersionCodeMin(getIntDevicePropertyPreference("RESULT_MIN_VERSION"));
        cm.setPhoneId(CommonUtils.getDeviceId(this));
        cm.setPhoneManufacturer(CommonUtils.getManufacturer());
        cm.setPhoneSystem(CommonUtils.getPlatformName());
        cm.setPhoneSystemVersion(CommonUtils.getOsVersion());
        cm.setPhoneModel(CommonUtils.getModel());
        cm.setUserId(UserServerHandler.getInstance().getClientId());
        cm.setVersionCode(CommonUtils.getVersionCode(this));
        cm.setVersionName(CommonUtils.getVersionName(this));

        return JsonUtils.toJsonString(cm);
    }

    /**
     * Recorded as soon as the charger accepts the new password, before the user confirms the
     * success dialog.
     */
    private void recordResetLog(){
        AppLogger.info("ActivityVSuperPassword","recordResetPassword");
        LogListDetailItemModel model = new LogListDetailItemModel("reset_device_password");
        LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);
    }

    /**
     * The second recordMessage argument is 1 on success and 2 on failure. The first argument and
     * the CPU id match the other log calls here.
     */
    private void recordResetResult(boolean success){
        LogListDetailItemModel model = new LogListDetailItemModel(1, "reset_device_password");
        if(success){
            LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);
        }else {
            LogUploader.getInstance().recordMessage(3, 2, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);
        }
    }

    /**
     * Follows the same result path as a matched password, but starts no device registration and
     * leaves failedAttempts unchanged.
     */
    @Override
    public void onAuthSucceeded() {
        superPasswordEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(superPasswordEdit.getWindowToken(), 0);

        setResult(RESULT_OK);
        if (iHandler != null) {
            iHandler.onDone();
            iHandler = null;
        }

        finish();
    }

    /**
     * Falls back to typed entry: it focuses the field and forces the keyboard up after the same
     * 300 ms delay used in onCreate.
     */
    @Override
    public void onAuthCancelled() {
        AppLogger.debug("ActivityVSuperPassword","onAuthCancelled");
        superPasswordEdit.requestFocus();
        superPasswordEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(superPasswordEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 300);
    }

    /**
     * The isFinishing check keeps dialog calls away from a closing activity. Any failure then
     * falls back to typed entry, as in a cancellation.
     */
    @Override
    public void onFailed(int errorCode, String errorMessage) {
        AppLogger.debug("ActivityVSuperPassword","onFailed:code = "+errorCode+",error is "+errorMessage);
        if (!isFinishing()) {
            DialogHelper.dismissLoading();
        }
        onAuthCancelled();
    }
}
