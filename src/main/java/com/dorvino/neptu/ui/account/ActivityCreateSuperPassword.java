/*
 * Creates the super password in two steps: the user types six characters, then types them again,
 * and a matching pair is digested and written to the connected charger. After the charger
 * confirms, the Base64 digest becomes the application's password token and the static iHandler
 * fires once. The user then moves on to auto-backup setup or home. When started with startCheck,
 * it also registers the device with the server using the deviceId and content extras, storing the
 * email flag from the reply. Without a connected charger the screen closes at once.
 */
package com.dorvino.neptu.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.model.DeviceRegisterListener;
import com.dorvino.neptu.model.response.DeviceRegisterResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.Md5Digest;
import common.util.NeptuPrefs;

public class ActivityCreateSuperPassword extends ActivityBase implements DeviceRegisterListener {

    LinearLayout layoutFirstInput;
    LinearLayout layoutConfirmInput;
    PasswordUnderLineEditText firstPasswordEdit, confirmPasswordEdit;

    /**
     * Holds the first entry until confirmWatcher compares against it.
     */
    String firstPassword;
    private String passwordHash;
    /**
     * Passed unchanged to deviceRegister as its JSON payload.
     */
    private String backupContent;
    private String deviceId;
    /**
     * From the startCheck extra. It enables registration after a successful write and, when no
     * charger is connected, the clearing of valid_email and the jump home.
     */
    private boolean needCheckAfterCreate;
    private long lastBackPressTime = 0;

    /**
     * Set by the caller before opening this screen; it fires once after a successful write and is
     * then cleared.
     */
    public static DoneCallback iHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_super_password);
        initViews();
        initTitleViews();
        setTitle(getString(R.string.create_supper_password));
        // Hides the keyboard before closing so it does not remain over the next screen.
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(firstPasswordEdit.getWindowToken(), 0);
                finish();
            }
        });
        hideTitleLeft();
        Intent it = getIntent();
        needCheckAfterCreate = it.getBooleanExtra("startCheck", false);
        deviceId = it.getStringExtra("deviceId");
        backupContent = it.getStringExtra("content");
        // With no charger there is nothing to write to, so the screen closes. In the startCheck
        // flow, valid_email is also cleared and home opens as a new task.
        if (!chargerOperationService.isConnected()) {
            finish();
            if (needCheckAfterCreate) {
                NeptuPrefs prefs = new NeptuPrefs(this);
                prefs.putBoolean("valid_email", false);
                Intent intent = new Intent(this, ActivityHome.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single back press with the keyboard hidden only warns. A second press within 2000 ms
        // finishes and ends the process with System.exit(0).
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(firstPasswordEdit.getWindowToken(), 0);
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
        return super.onKeyDown(keyCode, event);
    }

    final void initViews() {
        layoutFirstInput = (LinearLayout) findViewById(R.id.layout_super_password);
        layoutConfirmInput = (LinearLayout) findViewById(R.id.layout_super_password2);
        firstPasswordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password);
        confirmPasswordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password2);
        firstPasswordEdit.addTextChangedListener(firstWatcher);
        confirmPasswordEdit.addTextChangedListener(confirmWatcher);
        firstPasswordEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(firstPasswordEdit, InputMethodManager.SHOW_FORCED);
        // Starts in the first step; showFirstInput is also how a mismatch restarts the flow.
        showFirstInput();
    }

    /**
     * Clearing the field calls firstWatcher with empty text, which it skips, so the reset does not
     * advance the flow.
     */
    final void showFirstInput() {
        layoutConfirmInput.setVisibility(View.GONE);
        layoutFirstInput.setVisibility(View.VISIBLE);
        firstPasswordEdit.setText("");
        firstPasswordEdit.requestFocus();
    }

    final void showConfirmInput() {
        layoutFirstInput.setVisibility(View.GONE);
        layoutConfirmInput.setVisibility(View.VISIBLE);
        confirmPasswordEdit.setText("");
        confirmPasswordEdit.requestFocus();
    }

    private TextWatcher firstWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // With ordinary typing the switch happens at the sixth character, so the stored first
        // password is whatever the field held at that moment, usually six characters.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!CommonUtils.isNullOrEmpty(s.toString())) {
                if (s.length() >= 6) {
                    firstPassword = s.toString();
                    showConfirmInput();

                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher confirmWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Compared once six or more characters are present. If the first entry was 123456, a
        // confirmation of 123456 writes it, while 123457 shows the mismatch message and restarts
        // at the first field.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!CommonUtils.isNullOrEmpty(s.toString())) {
                if (s.length() >= 6) {
                    String pwd = s.toString();
                    if (pwd.equals(firstPassword)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
                        writeSuperPassword(pwd);
                    } else {
                        showMessage(getString(R.string.inconsistent_super_password_tips));
                        showFirstInput();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs after this screen has finished, so it only records whether the server returned an
     * email.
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
    }

    /**
     * Skipped when the charger is not connected. The digest bytes are written to the charger and
     * also Base64-encoded into passwordHash, the same form ActivityCheckPasswordOnly compares with
     * the password token.
     */
    private void writeSuperPassword(String password) {
        if (chargerOperationService.isConnected()) {
            Charger.FileEntry fe = new Charger.FileEntry();
            fe.setRawData(Md5Digest.stringMd5(password));
            passwordHash = CommonUtils.base64Encode(fe.getRawData(), 0, fe.getRawData().length);
            fe.setRequestCode(chargerRequestCode);
            ChargerOperationCallback.CallbackWriteSafePassword callback = new ChargerOperationCallback.CallbackWriteSafePassword() {
                @Override
                public void onWriteSafePassword(String status, int dataAvail) {
                    if ("RESULT_OK".equals(status)) {
                        UiHelper.showInfoToast(ActivityCreateSuperPassword.this, getString(R.string.set_super_password_success_tips));
                        myApplication.setPasswordToken(passwordHash);
                        if (iHandler != null) {
                            iHandler.onDone();
                            iHandler = null;
                        }
                        NeptuPrefs pf = new NeptuPrefs(ActivityCreateSuperPassword.this);
                        // mast_set_autobackup defaults to true, so without a stored value the user
                        // goes to auto-backup setup with FROM set to 0.
                        boolean needSetAutoBackup = pf.getBoolean("mast_set_autobackup", true);
                        if (needSetAutoBackup) {
                            ActivityAutoBackup.FROM = 0;
                            openPage(ActivityAutoBackup.class);
                        } else {
                            Intent it = new Intent(ActivityCreateSuperPassword.this, ActivityHome.class);
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(it);
                        }
                        // finish runs before registration, so the server call does not keep this
                        // screen open; the reply goes to onDeviceRegister.
                        finish();
                        if (needCheckAfterCreate && CommonUtils.isNetworkConnected(ActivityCreateSuperPassword.this)) {
                            UserServerHandler.getInstance().setDeviceRegisterListener(ActivityCreateSuperPassword.this);
                            UserServerHandler.getInstance().deviceRegister(deviceId, passwordHash, CommonUtils.getManufacturer(), backupContent);
                        }
                    } else {
                        UiHelper.showErrorToast(ActivityCreateSuperPassword.this, getString(R.string.reset_device_password_failure_tips));
                    }
                }
            };
            chargerOperationService.writeDateSafePassword(fe,
                    new ChargerOperationCallback(ChargerAction.WRITE_DATA_SAFE_PASSWORD, callback));
        }
    }

    /**
     * Dismisses any loading message on failure and does nothing else.
     */
    @Override
    public void onFailed(int errorCode, String errorMessage) {
        DialogHelper.dismissLoading();
    }
}
