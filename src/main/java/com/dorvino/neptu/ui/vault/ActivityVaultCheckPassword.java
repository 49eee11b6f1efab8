/*
 * Asks for a password and checks it with the device. Each edit that leaves at least six characters
 * stores the text, passes it through Md5Digest.stringMd5 and sends it through
 * chargerOperationService. The callback either finishes with RESULT_OK after running the static
 * iHandler, or clears the field and shows an error toast.
 */
package com.dorvino.neptu.ui.vault;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.account.PasswordUnderLineEditText;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.Md5Digest;
import common.util.sortlist.AppLogger;

public class ActivityVaultCheckPassword extends ActivityBase {


    PasswordUnderLineEditText passwordEdit;
    String password;

    /**
     * Static callback run when the device accepts the password, before the keyboard is hidden and
     * the screen finishes; it is skipped when null.
     */
    public static DoneCallback iHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_super_password);
        initPasswordEdit();
    }

    /**
     * Initial password editText
     */
    final void initPasswordEdit() {
        passwordEdit = (PasswordUnderLineEditText) findViewById(R.id.edit_super_password);
        passwordEdit.addTextChangedListener(passwordWatcher);
        passwordEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus and forced soft input let typing start at once; the keyboard is hidden again only
        // on the success path.
        imm.showSoftInput(passwordEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 请求设备校验输入的密码
     */
    private void checkPassword() {
        AppLogger.info("ActivityVaCheckPassword", "checkPassword");
        Charger.FileEntry data = new Charger.FileEntry();
        data.setRawData(Md5Digest.stringMd5(password.toString()));
        data.setRequestCode(chargerRequestCode);
        ChargerOperationCallback.CallbackVerifySafePassword callbackVerify = new ChargerOperationCallback.CallbackVerifySafePassword() {

            /**
             * 用于判断是否正确
             */
            @Override
            public void onVerifySafePassword(String result, int requestCode) {

                // Only the exact string RESULT_OK counts as success; other results are matched by
                // substring, and one that contains neither "99" nor "101" leaves the screen
                // unchanged.
                if ("RESULT_OK".equals(result)) {
                    setResult(RESULT_OK);
                    if (iHandler != null)
                        iHandler.onDone();
                    // 隐藏输入法
                    InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
                    finish();
                } else if (result.contains("99")) {
                    // 密码不正确
                    passwordEdit.setText("");
                    UiHelper.showErrorToast(ActivityVaultCheckPassword.this, getString(R.string.incorrect_super_password_tips));
                } else if (result.contains("101")) {
                    // 数据错误
                    passwordEdit.setText("");
                    UiHelper.showErrorToast(ActivityVaultCheckPassword.this, "data error!");
                }
            }
        };
        ChargerOperationCallback operation = new ChargerOperationCallback(ChargerAction.VERIFY_DATA_SAFE_PASSWORD, callbackVerify);

        chargerOperationService.verifyDateSafePassword(data, operation);
    }


    /**
     * 输入框输入变化的监听器
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Clearing the field after a failure fires this again with empty text, which returns
            // here without a request; every change that leaves six or more characters sends a new
            // check, including a seventh character.
            if (CommonUtils.isNullOrEmpty(charSequence.toString()) || charSequence.length() < 6)
                return;

            password = charSequence.toString();

            // 输入满6位后进行密码校验。
            checkPassword();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
