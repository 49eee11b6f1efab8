/*
 * Runs two flows from one screen, chosen by the ISFORMAT extra: format mode resets the charger,
 * and otherwise the device is deleted from the server. Both flows start from the setting row,
 * which first checks the charger and the network. The reset flow confirms, opens
 * ActivityVerifySuperPassword for a result, sends deviceInit with the returned token, and when the
 * server answers clears the stored email, wipes the charger and deletes the local contact, SMS and
 * call-log backups before offering a return home. The delete flow confirms and gives
 * ActivityVerifySuperPassword a static callback that calls deleteDevice once verification is done.
 */
package com.dorvino.neptu.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.ContactManager;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.filemodel.NamedItem;
import com.dorvino.neptu.filemodel.ResourceIds;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.DeviceInitListener;
import com.dorvino.neptu.model.PimCategory;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.DeviceInitResponse;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.adapter.RestoreGridAdapter;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.NeptuPrefs;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Listens for the deviceInit reply, and through SendCaptchaListener for the deleteDevice reply;
 * onFailed serves both requests.
 */
public class ActivityResetWarning extends ActivityBase implements DeviceInitListener, SendCaptchaListener {

    TextView warningText1;
    TextView warningText2;
    TextView warningText3;
    GridView deviceGrid;
    RestoreGridAdapter gridAdapter;
    Button okButton;
    LinearLayout settingLayout;

    /**
     * Token returned by the verification screen under request code 1 and passed on to deviceInit.
     */
    private String verifiedToken;
    /**
     * Read from the intent before initViews, because setValue uses it to choose texts and
     * visibility; a missing extra means delete mode.
     */
    private boolean isFormatMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.factory_reset);
        Intent intent = getIntent();
        isFormatMode = intent.getBooleanExtra("ISFORMAT", false);
        initViews();
        initTitleViews();
        if (isFormatMode)
            setTitle(getString(R.string.reset_device));
        else
            setTitle(getString(R.string.delete_device));
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ActivityResetWarning.this.finish();
            }
        });

    }

    void initViews() {
        deviceGrid = (GridView) findViewById(R.id.factory_reset_grid_main);
        warningText1 = (TextView) findViewById(R.id.factory_reset_delete_file_warning);
        warningText2 = (TextView) findViewById(R.id.factory_reset_delete_file_warning1);
        warningText3 = (TextView) findViewById(R.id.factory_reset_delete_file_warning2);

        okButton = findViewById(R.id.button_ok);
        settingLayout = findViewById(R.id.layout_setting);
        settingLayout.setOnClickListener(onResetClickListener);

        // Must run after the views are found, because it writes to them.
        setValue();

        ArrayList<NamedItem> labelList = new ArrayList<NamedItem>();
        // The loop runs over categoryNames.length and uses the same index into categoryIcons, so
        // categoryIcons must be at least as long.
        for (int i = 0; i < ResourceIds.categoryNames.length; i++) {
            NamedItem namedItem = new NamedItem();
            namedItem.name = getString(ResourceIds.categoryNames[i]);
            namedItem.iconRes = ResourceIds.categoryIcons[i];
            labelList.add(namedItem);
        }
        // The adapter is built only once. The grid is filled in both modes, but in delete mode
        // setValue has already hidden it.
        if (gridAdapter == null) {
            gridAdapter = new RestoreGridAdapter(activity, labelList);
            deviceGrid.setAdapter(gridAdapter);
        }
    }

    /**
     * In format mode the first and third warnings and the button get reset texts. In delete mode
     * the grid and the third warning are hidden and only the button text changes, so the first
     * warning keeps the layout's text.
     */
    public void setValue() {
        if (isFormatMode) {
            warningText1.setText(getString(R.string.reset_warning1));
            warningText3.setText(getString(R.string.reset_warning4));
            okButton.setText(getString(R.string.reset_device));
        } else {
            deviceGrid.setVisibility(View.GONE);
            warningText3.setVisibility(View.GONE);
            okButton.setText(getString(R.string.delete_device));
        }
    }

    /**
     * The application's charger service and the network are checked first; the mode then picks the
     * flow, and each flow checks chargerOperationService again.
     */
    View.OnClickListener onResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyApplication myApplication = (MyApplication) MyApplication.getMyContext();
            if (!myApplication.getChargerService().isConnected()) {
                UiHelper.showErrorToast(activity, getString(R.string.disconnected_device_error));
                return;
            }
            if (!CommonUtils.isNetworkConnected(ActivityResetWarning.this)) {
                UiHelper.showErrorToast(activity, getString(R.string.disconnected_network_error));
                return;
            }
            if (isFormatMode) {
                resetChargerIfConnected();
            } else {
                deleteChargerIfConnected();
            }
        }
    };

    private void deleteChargerIfConnected() {
        if (chargerOperationService.isConnected()) {
            showDeleteConfirm();
        } else {
            UiHelper.showErrorToast(activity, getString(R.string.error_open_charger));
        }
    }

    private void resetChargerIfConnected() {
        if (chargerOperationService.isConnected()) {
            showResetConfirm();
        } else {
            UiHelper.showErrorToast(activity, getString(R.string.error_open_charger));
        }
    }

    /**
     * The callback goes into a static field of ActivityVerifySuperPassword before that page opens,
     * so the verification screen can start deleteServerDevice itself; this flow uses no result
     * code.
     */
    private void showDeleteConfirm() {
        DialogHelper.showSuccessTwoButtons(activity, getString(R.string.confirm_delete_charger),
                getString(R.string.yes),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ActivityVerifySuperPassword.iHandler = new DoneCallback() {
                            @Override
                            public void onDone() {
                                deleteServerDevice();
                            }
                        };
                        openPage(ActivityVerifySuperPassword.class);
                    }
                }, getString(R.string.no), null);
    }

    /**
     * The format extra and request code 1 tie this flow to onActivityResult, where the verified
     * token comes back in the result intent.
     */
    private void showResetConfirm() {
        DialogHelper.showErrorTwoButtons(activity, getString(R.string.confirm_reset_charger),
                getString(R.string.confirm),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(ActivityResetWarning.this, ActivityVerifySuperPassword.class);
                        intent.putExtra("format", true);
                        startActivityForResult(intent, 1);
                    }
                }, getString(R.string.cancel), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 with RESULT_OK goes on; a cancel or any other result leaves the screen as
        // it is. The loading dialog is dismissed in onFailed or after the charger clear finishes.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                verifiedToken = data.getStringExtra("token");
                String deviceId = getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
                UserServerHandler.getInstance().setDeviceInitListener(this);
                UserServerHandler.getInstance().deviceInit(deviceId, verifiedToken);
                DialogHelper.showLoadingMessage(this, getString(R.string.clearing));
            }
        }
    }

    @Override
    public void onDeviceInit(DeviceInitResponse deviceInitResponse) {
        NeptuPrefs neptuPrefs = new NeptuPrefs(this);
        neptuPrefs.putBoolean("valid_email", false);
        neptuPrefs.putString("secret_email", "");

        clearChargerData();
    }

    private void deleteServerDevice() {
        if (CommonUtils.isNetworkConnected(activity)) {
            UserServerHandler.getInstance().setSendCaptchaListener(this);
            UserServerHandler.getInstance().deleteDevice(getStringDevicePropertyPreference("RESULT_CPU_ID_3in1"));
        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse response) {
    }

    /**
     * Writes FingerPrint as false in its own preference file; commit saves it synchronously.
     */
    public void defaultFingerPrintSettingParameter() {
        SharedPreferences pref = getSharedPreferences("FingerPrint_setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("FingerPrint", false);
        editor.commit();
    }

    /**
     * The callback cleans up whether or not the charger reports success: the digest cache, the
     * local backups, the auto-backup flag set to true and the secret email counter set to 0. Only
     * the boolean decides what follows: true disables the download-link setting and shows success,
     * false shows a toast and a failure dialog.
     */
    private void clearChargerData() {
        ChargerOperationCallback.CallbackClearData callback = new ChargerOperationCallback.CallbackClearData() {
            @Override
            public void onChargerClearData(boolean b) {
                AppLogger.debug(ActivityResetWarning.class.getSimpleName(), "clear list");

                SyncHandler.getInstance().clearDigestCache();
                clearLocalData();
                new NeptuPrefs(ActivityResetWarning.this).putBoolean("mast_set_autobackup", true);
                getSharedPreferences("SecretEmail_setting", Context.MODE_PRIVATE).edit().putInt("SecretEmailCount", 0).apply();
                DialogHelper.dismissLoading();

                if (b) {
                    disableDownloadLinkSetting();
                    showResetSuccess(getString(R.string.reset_device_success_tips));
                } else {
                    UiHelper.showErrorToast(activity, getString(R.string.reset_device_failure_tips));
                    showResetFailure(getString(R.string.reset_device_failure_tips));
                }
            }
        };
        Charger.FileEntry mCeFile = new Charger.FileEntry(chargerRequestCode);
        ChargerOperationCallback backFn = new ChargerOperationCallback(ChargerAction.CLEAR, callback);

        chargerOperationService.clearData(mCeFile, backFn);
    }

    /**
     * For contacts, SMS and call log in turn, deletes the backup history file at index 0 if it
     * exists and then empties the matching in-memory store. Each category returned is cast to
     * PimCategory.
     */
    private void clearLocalData() {
        File file = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS)).getBackupHistoryFile(0);
        if (file.exists())
            file.delete();
        ContactManager.getInstance().clearContacts();

        file = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.SMS)).getBackupHistoryFile(0);
        if (file.exists())
            file.delete();
        SmsSyncManager.getInstance().clearLists();

        file = ((PimCategory) SyncHandler.getInstance().getCategory(CategoryCode.CALL_LOG)).getBackupHistoryFile(0);
        if (file.exists())
            file.delete();
        CallLogHandler.getInstance().clearLogs();
    }

    @Override
    public void onFailed(int code, String error) {
        AppLogger.info(ActivityResetWarning.class.getSimpleName(), "code :" + code);
        DialogHelper.dismissLoading();
        if (code == -1) {
            UiHelper.showErrorToast(activity, getString(R.string.httpCode999));
        } else {
            UiHelper.showErrorToast(activity, getString(R.string.reset_device_failure_tips));
        }
    }

    private void disableDownloadLinkSetting() {
        new NeptuPrefs(ActivityResetWarning.this).putBoolean("SettingLabCloseDownloadLink", true);
    }

    /**
     * OK closes the charger and starts ActivityHome with FLAG_ACTIVITY_CLEAR_TOP, which removes
     * the activities above an existing home instance.
     */
    private void showResetSuccess(String message) {
        DialogHelper.showConfirmButton(activity, message, getString(R.string.ok), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
                chargerOperationService.closeCharger(null);

                Intent pageIntent = new Intent(activity, ActivityHome.class);

                pageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(pageIntent);
            }
        });
    }

    private void showResetFailure(String message) {
        DialogHelper.showSuccessButton(activity, message, getString(R.string.ok), new DialogHelper.ConfirmListener() {
            @Override
            public void onConfirm() {
            }
        });
    }
}
