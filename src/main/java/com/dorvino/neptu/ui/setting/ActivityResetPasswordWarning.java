/*
 * Takes the user through resetting the charger's super password from a warning screen. initViews
 * reads the stored email preferences to decide whether a reset may start. A tap on the setting row
 * checks the charger, the network and that flag, then shows a confirmation. Confirming asks the
 * server for a new password, and onDevicePassword writes its bytes to the charger. On success the
 * Base64 token is stored in the application, the reset is logged and, after the user taps OK, the
 * device is registered again; onDeviceRegister saves the email the server returns and closes the
 * screen.
 */
package com.dorvino.neptu.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.LogUploader;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.model.DevicePasswordListener;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.model.user.ConnectModel;
import com.dorvino.neptu.model.user.LogListDetailItemModel;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.EmailValidator;
import com.dorvino.neptu.util.JsonUtils;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

/**
 * Serves as both the password listener and the register listener of the shared UserServerHandler,
 * and sets itself just before each request so the server's replies come back to this screen.
 */
public class ActivityResetPasswordWarning extends ActivityBase implements DevicePasswordListener,DeviceRegisterListener {

    TextView warningText1;
    TextView warningText2;
    TextView warningText3;
    TextView warningText4;
    Button okButton;
    LinearLayout settingLayout;

    /**
     * Set only in initViews; true only when receive_email and valid_email are both stored as true.
     * When receive_email is false the field keeps its default false, so the reset click stops with
     * an error toast.
     */
    private boolean hasSecretEmail;
    /**
     * Base64 of the raw password bytes sent to the charger. writeSuperPassword sets it before the
     * write starts, and both the write callback and registerDevice read it, so registration must
     * not run before a write.
     */
    private String superPasswordToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset_warning);
        initViews();
        initTitleViews();
        setTitle(getString(R.string.reset_super_password));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ActivityResetPasswordWarning.this.finish();
            }
        });

    }

    void initViews() {
        warningText1 = (TextView) findViewById(R.id.factory_reset_delete_file_warning);
        warningText2 = (TextView) findViewById(R.id.factory_reset_delete_file_warning1);
        warningText3 = (TextView) findViewById(R.id.factory_reset_delete_file_warning2);
        warningText4 = (TextView) findViewById(R.id.factory_reset_delete_file_warning3);

        // Three outcomes: receive_email false shows the cannot-get-email text; receive_email and
        // valid_email both true show the stored address and allow the reset; receive_email true
        // with valid_email false leaves the fourth text as the layout set it and blocks the reset.
        NeptuPrefs neptuPrefs = new NeptuPrefs(this);
        boolean receiveEmail = neptuPrefs.getBoolean("receive_email", false);
        if (!receiveEmail) {
            warningText4.setText(getString(R.string.can_not_get_email3));
        } else {
            boolean validEmail = neptuPrefs.getBoolean("valid_email", false);
            if (validEmail) {
                String secretEmail = neptuPrefs.getString("secret_email", "");
                warningText4.setText(getString(R.string.your_secret_email) + secretEmail);
                hasSecretEmail = true;
            } else {
                hasSecretEmail = false;
            }
        }
        okButton = findViewById(R.id.button_ok);
        settingLayout = findViewById(R.id.layout_setting);
        // The setting row is the click target, not okButton.
        settingLayout.setOnClickListener(onResetClickListener);
    }

    /**
     * The checks run in the order charger, network, secret email, and each one stops with its own
     * toast, so the confirmation only appears when all three pass.
     */
    View.OnClickListener onResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyApplication myApplication = (MyApplication) MyApplication.getMyContext();
            if (!myApplication.getChargerService().isConnected()) {
                UiHelper.showErrorToast(activity, getString(R.string.disconnected_device_error));
                return;
            }
            if (!CommonUtils.isNetworkConnected(ActivityResetPasswordWarning.this)) {
                UiHelper.showWarningToast(activity, getString(R.string.disconnected_network_error));
                return;
            }
            if (!hasSecretEmail) {
                UiHelper.showErrorToast(activity, getString(R.string.none_super_email_tips1));
                return;
            }
            ResetPassword();
        }
    };

    /**
     * Checks the network a second time before showing the two-button confirmation; the cancel
     * button gets a null listener, so it only closes the dialog.
     */
    public void ResetPassword() {
        if (CommonUtils.isNetworkConnected(activity)) {
            DialogHelper.showErrorTwoButtons(activity, getString(R.string.confirm_reset_charger_pin),
                    getString(R.string.sure),
                    new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            requestDevicePasswordReset();

                        }
                    }, getString(R.string.cancel), null);

        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    /**
     * Reads the preferences again instead of relying on hasSecretEmail, and the address must also
     * pass EmailValidator. Example: with receive_email false the can-not-get-email toast shows
     * whatever the other values are; with receive_email true and any other check failing, the
     * without-email failure toast shows.
     */
    private void requestDevicePasswordReset() {
        NeptuPrefs neptuPrefs = new NeptuPrefs(this);
        boolean validEmail = neptuPrefs.getBoolean("valid_email", false);
        boolean receiveEmail = neptuPrefs.getBoolean("receive_email", false);
        String secretEmail = neptuPrefs.getString("secret_email", "");

        if (!receiveEmail || !validEmail || secretEmail == null || !EmailValidator.isValidEmail(secretEmail)) {
            if (!receiveEmail) {
                UiHelper.showErrorToast(activity, getString(R.string.can_not_get_email));
            } else {
                UiHelper.showErrorToast(activity, getString(R.string.reset_device_password_failure_without_email_tips));
            }
        } else if (CommonUtils.isNetworkConnected(this)) {
            DialogHelper.showLoadingMessage(activity, getString(R.string.default_hud_tips));
            // The listener is set before the request so that onDevicePassword or onFailed reach
            // this activity; both of them dismiss the loading dialog shown just above.
            UserServerHandler.getInstance().setDevicePasswordListener(this);
            UserServerHandler.getInstance().resetDevicePassword(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    /**
     * The server returns the password as a hex string, which is turned into bytes before it is
     * written to the charger.
     */
    @Override
    public void onDevicePassword(String password) {
        AppLogger.info(ActivityResetPasswordWarning.class.getSimpleName(), "onDevicePassword");
        DialogHelper.dismissLoading();
        writeSuperPassword(CommonUtils.hexToBytes(password));
    }

    @Override
    public void onFailed(int code, String error) {
        DialogHelper.dismissLoading();
        if (code == -1) {
            UiHelper.showErrorToast(this, getString(R.string.httpCode999));
        } else {
            UiHelper.showErrorToast(this, getString(R.string.reset_password_failed));
        }
    }

    /**
     * If the charger has disconnected since the request, returns before anything is written, so
     * the token and the application state stay unchanged.
     */
    private void writeSuperPassword(byte[] superPassword) {
        AppLogger.info(ActivityResetPasswordWarning.class.getSimpleName(), "superPassword");
        if (!chargerOperationService.isConnected()) {
            return;
        }
        Charger.FileEntry superPasswordFlag = new Charger.FileEntry();
        superPasswordFlag.setRawData(superPassword);
        // The token is computed from the entry's raw data before the write starts, so it is ready
        // when the callback stores it.
        superPasswordToken = CommonUtils.base64Encode(superPasswordFlag.getRawData(), 0,
                superPasswordFlag.getRawData().length);
        superPasswordFlag.setRequestCode(chargerRequestCode);
        ChargerOperationCallback.CallbackWriteSafePassword callback = new ChargerOperationCallback.CallbackWriteSafePassword() {
            @Override
            public void onWriteSafePassword(String status, int arg2) {
                DialogHelper.dismissLoading();
                // Only the exact status RESULT_OK counts as success; any other status, null
                // included, logs a failed result and shows an error toast.
                if ("RESULT_OK".equals(status)) {
                    // The application gets the same token that was written to the charger and is
                    // marked as verified before the success dialog appears.
                    myApplication.setPasswordToken(superPasswordToken);
                    myApplication.setPasswordVerify(true);

                    // The reset is logged as soon as the write succeeds, while
                    // recordResetResult(true) and the registration wait until the user taps OK.
                    ActivityResetPasswordWarning.this.recordResetPassword();

                    DialogHelper.showConfirmButton(activity, getString(R.string.reset_device_password_success_tips), getString(R.string.ok), new DialogHelper.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            recordResetResult(true);
                            registerDevice();
                        }
                    });
                } else {
                    recordResetResult(false);
                    UiHelper.showErrorToast(activity, getString(R.string.reset_device_password_failure_tips));
                }
            }
        };
        ChargerOperationCallback backFn = new ChargerOperationCallback(
                ChargerAction.WRITE_DATA_SAFE_PASSWORD, callback);
        chargerOperationService.writeDateSafePassword(superPasswordFlag, backFn);
    }

    /**
     * Sends the device id, the new token, the phone maker and the ConnectModel JSON. The reply
     * comes to onDeviceRegister, or to onFailed, which shares its toast with the password request.
     */
    private void registerDevice() {
        String deviceId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
        UserServerHandler.getInstance().setDeviceRegisterListener(this);

        UserServerHandler.getInstance().deviceRegister(deviceId, superPasswordToken, CommonUtils.getManufacturer(), buildConnectModel());
    }

    @Override
    public void onDeviceRegister(DeviceRegisterResponse response) {
        NeptuPrefs neptuPrefs = new NeptuPrefs(this);
        if (response.getResult().getEmail() != null && !response.getResult().getEmail().isEmpty()) {
            neptuPrefs.putBoolean("valid_email", true);
            neptuPrefs.putString("secret_email", response.getResult().getEmail());
        } else {
            neptuPrefs.putBoolean("valid_email", false);
        }

        activity.finish();
    }

    /**
     * Gathers the charger properties saved as preferences, the phone details, the client id and
     * the app version into one model, and serialises it to JSON for deviceRegister.
     */
    private String buildConnectModel() {
        ConnectModel connectModel = new ConnectModel();

        connectModel.setDeviceId(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
        connectModel.setDeviceEmmcId(getIntDevicePropertyPreference("RESULT_EMMC_PROC_SN"));
        connectModel.setDeviceBatteryCalibration(getIntDevicePropertyPreference("RESULT_BATTERY_CALIBRATION"));
        connectModel.setDeviceHardVersionCodeMax(getIntDevicePropertyPreference("RESULT_HARD_VER_MAX"));
        connectModel.setDeviceHardVersionCodeMin(getIntDevicePropertyPreference("RESULT_HARD_VER_MIN"));

        connectModel.setDeviceSize(getlongDevicePropertyPreference("RESULT_TOTAL_SIZE"));
        connectModel.setDeviceVersionCode(getIntDevicePropertyPreference("RESULT_VERSION_CODE"));
        connectModel.setDeviceVersionCodeMax(getIntDevicePropertyPreference("RESULT_MAX_VERSION"));
        connectModel.setDeviceVersionCodeTarget(getIntDevicePropertyPreference("RESULT_TARGET_VERSION"));
        connectModel.setDeviceVersionCodeMin(getIntDevicePropertyPreference("RESULT_MIN_VERSION"));

        connectModel.setPhoneId(CommonUtils.getDeviceId(ActivityResetPasswordWarning.this));
        connectModel.setPhoneManufacturer(CommonUtils.getManufacturer());
        connectModel.setPhoneSystem(CommonUtils.getPlatformName());
        connectModel.setPhoneSystemVersion(CommonUtils.getOsVersion());
        connectModel.setPhoneModel(CommonUtils.getModel());

        connectModel.setUserId(UserServerHandler.getInstance().getClientId());
        connectModel.setVersionCode(CommonUtils.getVersionCode(ActivityResetPasswordWarning.this));
        connectModel.setVersionName(CommonUtils.getVersionName(ActivityResetPasswordWarning.this));

        return JsonUtils.toJsonString(connectModel);
    }


    /**
     * Logs an entry whose model holds only the action name; recordResetResult uses the same
     * leading arguments 3 and 1 when the reset succeeds.
     */
    private void recordResetPassword() {
        AppLogger.info(ActivityResetPasswordWarning.class.getSimpleName(), "recordResetPassword");
        LogListDetailItemModel model = new LogListDetailItemModel("reset_device_password");
        LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);
    }

    /**
     * Differs from recordResetPassword in the model, which is built with a leading 1, and in the
     * second argument: 1 on success and 2 on failure.
     */
    private void recordResetResult(boolean succeed) {
        LogListDetailItemModel model = new LogListDetailItemModel(1, "reset_device_password");
        if (succeed)
            LogUploader.getInstance().recordMessage(3, 1, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);
        else
            LogUploader.getInstance().recordMessage(3, 2, getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"), model);

    }
}
