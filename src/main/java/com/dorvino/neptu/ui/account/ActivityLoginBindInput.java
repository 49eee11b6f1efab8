/*
 * Binds a phone number with an SMS code in one of two modes, chosen by the static type field
 * before the screen opens. Mode 2 binds a mobile number. Mode 1 completes a QQ or WeChat login by
 * sending that provider's credentials together with the number and code. The get-code button
 * requests a code of type 2, and the title bar's next button runs submit, which routes by mode.
 * Code requests and mobile binding share the captcha listener, so the static isCaptchaStage flag
 * tells onSendCaptchaSuccess which kind of reply arrived. A successful third-party login reads
 * device properties through the charger service before choosing the next screen.
 */
package com.dorvino.neptu.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.ChargerAction;
import com.dorvino.charger.ChargerOperationCallback;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.login.QqLoginManager;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.wxapi.WXEntryActivity;

import common.util.CommonUtils;
import common.util.NeptuPrefs;
import common.util.countdown.ButtonCountdown;
import common.util.sortlist.ActivitySelectCountry;
import common.util.sortlist.AppLogger;
import common.util.sortlist.CountrySelectListener;

public class ActivityLoginBindInput extends ActivityBase implements LogInListener, SendCaptchaListener {

    EditText phoneEditText;
    EditText codeEditText;
    Button getCodeButton;
    String phoneWithCode;
    String captchaCode;
    TextView countryCodeView;
    TextView smsSentView;
    /**
     * Set by whoever opens this screen: 1 for third-party binding, 2 for mobile binding. submit
     * does nothing for other values, and the back button reopens ActivityLoginThird only for 1.
     */
    public static int type;

    /**
     * Static, so one value is shared by every instance and outlives each one. It starts true.
     * sendCaptcha sets it true and bindMobile sets it false, and onSendCaptchaSuccess branches on
     * it.
     */
    private static boolean isCaptchaStage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_bind_input);

        initViews();
        initTitleViews();
        setTitle(getString(R.string.mobile_bind));
        setButtonTitleRightClick(R.string.next, nextClickListener);
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In third-party mode, going back reopens ActivityLoginThird with
                // openPageCloseOthers before this screen closes.
                if (type == 1) {
                    openPageCloseOthers(ActivityLoginThird.class);
                }
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                finish();
            }
        });
    }

    /**
     * The keyboard is hidden after submit returns, whether or not the input passed its checks.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submit();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
        }
    };

    /**
     * loginType 2 reads the WeChat values from WXEntryActivity's static fields, and 1 reads them
     * from the QQ manager. Any other value returns without a request. phoneWithCode and
     * captchaCode must already be filled by submit.
     */
    private void bindThirdPartyAccount(int loginType) {
        String appId, openId, nickname, token;
        if (loginType == 2) {
            // 微信的loginType = 2
            appId = "YOUR_WECHAT_APP_ID";
            // The WeChat values come from static fields on WXEntryActivity, which the WeChat flow
            // fills in.
            openId = WXEntryActivity.OPEN_ID;
            nickname = WXEntryActivity.NICKNAME;
            token = WXEntryActivity.ACCESS_TOKEN;

        } else if (loginType == 1) {
            //qq的loginType = 1
            appId = QqLoginManager.getInstance().getAppId();
            openId = QqLoginManager.getInstance().getOpenId();
            // Reads the nickname straight from getCurrentUser, so the QQ manager must already hold
            // the signed-in user.
            nickname = QqLoginManager.getInstance().getCurrentUser().getNickname();
            token = QqLoginManager.getInstance().getAccessToken();
        } else {
            return;
        }

        // thirdLogInPlus sends the provider identity, number and code in one request. The reply
        // comes to onLogInSuccess or onFailed.
        UserServerHandler.getInstance().setLogInListener(this);
        UserServerHandler.getInstance().thirdLogInPlus(appId, openId, nickname, token, phoneWithCode, captchaCode);
    }

    final void initViews() {
        phoneEditText = (EditText) findViewById(R.id.text_mobile);
        codeEditText = (EditText) findViewById(R.id.text_code);
        smsSentView = (TextView) findViewById(R.id.text_sms_sent);
        countryCodeView = (TextView) findViewById(R.id.text_country_code);
        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountrySelect();
            }
        });

        getCodeButton = (Button) findViewById(R.id.button_get_code);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });

        phoneEditText.setText("");
    }

    final void showSmsSent() {
        smsSentView.setVisibility(View.VISIBLE);
        new ButtonCountdown(getCodeButton, getResources().getColor(R.color.white), getResources().getColor(R.color.white)).start();
    }

    /**
     * This is the same country picker hand-off as in ActivityLogin: the second space-separated
     * part of the chosen entry becomes the code, and an entry with no space shows an error toast.
     */
    final void openCountrySelect() {
        ActivitySelectCountry.iCountryCode = new CountrySelectListener() {
            @Override
            public void onCountrySelected(String country) {
                String strs[] = country.split(" ");

                if (strs != null && strs.length > 1) {
                    String countryCode = strs[1];
                    countryCodeView.setText(countryCode);
                } else {
                    UiHelper.showErrorToast(activity, "国家编码错误");
                }
            }
        };
        openPage(ActivitySelectCountry.class);
    }

    /**
     * Runs the same checks as ActivityLogin's code request: empty number, network, then format. An
     * invalid number is left in the field, and the code is requested with type 2 through
     * sendCaptcha, which also marks the captcha stage.
     */
    final void requestCaptcha() {
        String phone = phoneEditText.getText().toString();

        if (CommonUtils.isNullOrEmpty(phone)) {
            UiHelper.showErrorToast(this, getString(R.string.empty_mobile_number_error));
            return;
        }

        phoneWithCode = countryCodeView.getText() + " " + phone;
        if (CommonUtils.isNetworkConnected(this)) {
            if (CommonUtils.isPhoneNumber(phone)) {
                sendCaptcha(2);// 设置type为2，绑定
            } else {
                UiHelper.showErrorToast(this, getString(R.string.invalid_mobile_number_error));
            }
        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    /**
     * Both fields must be non-empty, and there is no number-format check here. Mode 2 calls
     * bindMobile. Mode 1 passes UserServerHandler's stored login type to bindThirdPartyAccount;
     * ActivityLoginThird sets it to 1 for QQ and 2 for WeChat. Any other mode does nothing.
     */
    final void submit() {
        String phone = phoneEditText.getText().toString();

        if (CommonUtils.isNullOrEmpty(phone)) {
            UiHelper.showErrorToast(this, getString(R.string.empty_mobile_number_error));
            return;
        }
        String captcha = codeEditText.getText().toString();
        if (CommonUtils.isNullOrEmpty(captcha)) {
            UiHelper.showErrorToast(this, getString(R.string.empty_captcha_error));
            return;
        }

        phoneWithCode = countryCodeView.getText() + " " + phone;
        captchaCode = captcha;

        switch (type) {
            case 2:
                bindMobile();
                break;
            case 1:
                bindThirdPartyAccount(UserServerHandler.getInstance().getLoginType());
                break;
        }
    }

    /**
     * 绑定手机号
     */
    private void bindMobile() {
        if (CommonUtils.isNetworkConnected(this)) {
            // The binding reply arrives through the captcha listener, not a login listener, so it
            // lands in onSendCaptchaSuccess.
            UserServerHandler.getInstance().setSendCaptchaListener(this);
            UserServerHandler.getInstance().bindMobile(phoneWithCode, captchaCode);
            // Cleared right after the request is issued, so onSendCaptchaSuccess treats the next
            // reply as a finished binding. A failed network check leaves the flag unchanged.
            isCaptchaStage = false;
        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    /**
     * The parameter hides the static type field. It is the server's code type, which
     * requestCaptcha passes as 2.
     */
    private void sendCaptcha(int type) {
        UserServerHandler.getInstance().setSendCaptchaListener(this);
        UserServerHandler.getInstance().sendCaptcha(phoneWithCode, type);
        isCaptchaStage = true;
    }

    /**
     * If the charger service is connected, reads device properties first. The free size is saved
     * to prefs as CLOUD_FREE_SIZE (0 if missing), and the whole bundle goes through
     * saveDevicePropertyPreference. Then RESULT_USER_PASSWORD_IS_SET decides: 100 leads to
     * auto-backup or home by needsReset, 99 to creating the super password, and any other value,
     * including 0 for a missing key, opens nothing. Without a connection it goes straight to
     * auto-backup or home.
     */
    private void readPropertyThenLeave() {
        if (chargerOperationService.isConnected()) {
            ChargerOperationCallback.CallbackReadProperty readPropertyCallback = new ChargerOperationCallback.CallbackReadProperty() {
                @Override
                public void onChargerReadProperty(Bundle value) {
                    AppLogger.info("LoginBindInput", "onChargerReadProperty ");

                    long storageFreeSize = value.getLong("RESULT_FREE_SIZE", 0L);
                    NeptuPrefs prefs = new NeptuPrefs(ActivityLoginBindInput.this);
                    prefs.putLong("CLOUD_FREE_SIZE", storageFreeSize);
                    saveDevicePropertyPreference(value);

                    if (value.getInt("RESULT_USER_PASSWORD_IS_SET") == 100) {
                        if (UserServerHandler.getInstance().needsReset()) {
                            ActivityAutoBackup.FROM = 0;
                            openPage(ActivityAutoBackup.class);
                        }else {
                            // Goto home
                            openPage(ActivityHome.class);
                        }
                    } else if (value.getInt("RESULT_USER_PASSWORD_IS_SET") == 99) {
                        // Goto create super password.
                        openPage(ActivityCreateSuperPassword.class);
                    }
                }
            };

            // The callback above runs when the charger answers the READ_PROPERTY action.
            chargerOperationService.readProperty(new Charger.FileEntry(chargerRequestCode),
                    new ChargerOperationCallback(ChargerAction.READ_PROPERTY, readPropertyCallback));
        }
        else {
            if (UserServerHandler.getInstance().needsReset()) {
                ActivityAutoBackup.FROM = 0;
                openPage(ActivityAutoBackup.class);
            }else {
                // Home opens here with openPageCloseOthers, while the connected branch uses plain
                // openPage.
                openPageCloseOthers(ActivityHome.class);
            }
        }
    }

    @Override
    public void onLogInSuccess(LogInResponse response) {
        AppLogger.info("LoginBindInput", "onLogInSuccess");
        // Unsuccessful replies are ignored. On success it shows the binding-success toast and
        // stores the token and login flag on the application object. The user is then stored,
        // saved and refreshed before the device read.
        if (response.isSuccessful()) {
            UiHelper.showInfoToast(this, getString(R.string.set_mobile_success_tips));
            ((MyApplication) MyApplication.getMyContext()).setLoginToken(response.getResult().getOauth().getAccessToken());
            ((MyApplication) MyApplication.getMyContext()).setLoginStatus(true);
            UserServerHandler.getInstance().setUser(response);
            UserServerHandler.getInstance().saveUser();
            UserServerHandler.getInstance().updateLatestUserInfo();
            readPropertyThenLeave();
        }
    }

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse response) {
        // True means a code was requested, so the countdown starts and the code field gets focus
        // without checking the reply. False means this answers bindMobile: on success the result
        // is stored through setMobile2, saved and refreshed, and the screen closes.
        if (isCaptchaStage) {
            showSmsSent();
            codeEditText.setFocusable(true);
            codeEditText.requestFocus();
        } else {
            if (response.isSuccessful()) {
                UiHelper.showInfoToast(this, getString(R.string.set_mobile_success_tips));
                UserServerHandler.getInstance().setMobile2(response.getResult());
                UserServerHandler.getInstance().saveUser();
                UserServerHandler.getInstance().updateLatestUserInfo();
                finish();
            }
        }
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        // Logs the server message, then shows the text that errorCodeString gives for the code,
        // whatever the code.
        AppLogger.info("LoginBindInput", "onFailed" + errorMessage);
        if (errorCode == 451) {
            UiHelper.showErrorToast(this, errorCodeString(errorCode));
        } else {
            UiHelper.showErrorToast(this, errorCodeString(errorCode));
        }
    }

}
