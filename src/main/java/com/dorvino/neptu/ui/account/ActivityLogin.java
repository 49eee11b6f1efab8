/*
 * Runs phone-number sign-in with an SMS code. Tapping the country code opens
 * ActivitySelectCountry. The get-code button runs requestCaptcha, and the title bar's next button
 * runs login. Each request first registers this activity as UserServerHandler's listener, so the
 * reply comes back to onSendCaptchaSuccess, onLogInSuccess or onFailed here. A successful login
 * stores the token and user, then leaveLogin opens either auto-backup or home.
 */
package com.dorvino.neptu.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.setting.ActivityWebView;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;
import common.util.countdown.ButtonCountdown;
import common.util.sortlist.ActivitySelectCountry;
import common.util.sortlist.AppLogger;
import common.util.sortlist.CountrySelectListener;

public class ActivityLogin extends ActivityBase implements LogInListener, SendCaptchaListener {

    EditText phoneEditText;
    EditText codeEditText;
    Button getCodeButton;
    /**
     * The country code text, a space, then the typed number: a code view showing "+1" and a number
     * "5550100" give "+1 5550100". requestCaptcha and login rebuild it on every attempt.
     */
    String phoneWithCode;
    /**
     * The typed code, copied here only by login just before the request.
     */
    String captchaCode;
    Button agreementButton;
    View agreementLine;
    TextView countryCodeView;
    TextView smsSentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // This must run first. It looks up the views that fitAgreementLine and the title-bar handlers
        // use, so it only works after setContentView.
        initViews();
        fitAgreementLine();
        initTitleViews();
        setTitle(getString(R.string.sign_in));
        setButtonTitleRightClick(R.string.next, loginClickListener);
        // Hides the soft keyboard through the phone field's window token before closing, so it
        // does not stay open after this screen goes.
        setButtonTitleLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                finish();
            }
        });
        // As soon as this screen opens, marks the shared UserServerHandler's device bind state as
        // UNLOGIN.
        UserServerHandler.getInstance().setDeviceBindState(UserServerHandler.DeviceBindState.UNLOGIN, true);
    }

    /**
     * This is a field initializer, so it exists once the object is constructed and is ready when
     * onCreate hands it to the title bar's right button.
     */
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    /**
     * Binds the views and wires the country-code, get-code, agreement and sign-up clicks.
     */
    final void initViews() {
        phoneEditText = (EditText) findViewById(R.id.text_mobile);
        codeEditText = (EditText) findViewById(R.id.text_code);
        getCodeButton = (Button) findViewById(R.id.button_get_code);
        smsSentView = (TextView) findViewById(R.id.text_sms_sent);
        countryCodeView = (TextView) findViewById(R.id.text_country_code);
        countryCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCountrySelect();
            }
        });

        agreementButton = (Button) findViewById(R.id.button_agreement);
        agreementLine = findViewById(R.id.button_line);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });

        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets ActivityWebView's static title and address before openPage starts it.
                ActivityWebView.TITLE = getString(R.string.terms_and_privacy);
                ActivityWebView.URL = "http://www.vendor.example/disclaimer/";
                openPage(ActivityWebView.class);
            }
        });

        // Opens sign-up and closes this screen, as ActivityRegister's sign-in button does the other way.
        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(ActivityRegister.class);
                finish();
            }
        });

        phoneEditText.setText("");
    }

    /**
     * Makes the underline as wide as the agreement button. The measured width exists only after
     * layout, so this waits for the first global layout pass. The listener removes itself at once
     * so it runs a single time. The cast requires the line's parent to be a LinearLayout.
     */
    private void fitAgreementLine() {
        agreementButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                agreementButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = agreementButton.getMeasuredWidth();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) agreementLine.getLayoutParams();
                params.width = width;
                agreementLine.setLayoutParams(params);
            }
        });
    }

    /**
     * Shows the code-sent hint and starts a ButtonCountdown on the get-code button, passing white
     * for both colour arguments.
     */
    final void showSmsSent() {
        smsSentView.setVisibility(View.VISIBLE);
        new ButtonCountdown(getCodeButton, getResources().getColor(R.color.white), getResources().getColor(R.color.white)).start();
    }

    /**
     * Hands a listener to ActivitySelectCountry through its static iCountryCode field before
     * opening it. The chosen entry is split on spaces and the second part becomes the code, so
     * "Name +1" yields "+1". An entry with no space shows an error toast and keeps the old code.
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
     * Checks run in this order: empty number, network, then number format. Only when all three
     * pass does it ask for a code with type 1. An invalid number is cleared from the field before
     * the error toast.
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
                UserServerHandler.getInstance().setSendCaptchaListener(this);
                UserServerHandler.getInstance().sendCaptcha(phoneWithCode, 1); // type为1，登陆
            } else {
                phoneEditText.setText("");
                UiHelper.showErrorToast(this, getString(R.string.invalid_mobile_number_error));
            }
        } else {
            UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
        }
    }

    /**
     * Checks the number and then the code for emptiness, then the number format, before calling
     * logIn. Unlike requestCaptcha, it has no network check, and an invalid number is left in the
     * field.
     */
    final void login() {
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
        if (CommonUtils.isPhoneNumber(phone)) {
            // Registering just before the request means the login reply is delivered to this
            // activity's callbacks.
            UserServerHandler.getInstance().setLogInListener(this);
            UserServerHandler.getInstance().logIn(phoneWithCode, captchaCode);
        } else {
            UiHelper.showErrorToast(this, getString(R.string.invalid_mobile_number_error));
        }
    }

    /**
     * needsReset picks the next screen: ActivityAutoBackup with FROM set to 0, otherwise
     * ActivityHome. Both are opened with openPageClearOthers, and then this screen closes.
     */
    private void leaveLogin() {
        if (UserServerHandler.getInstance().needsReset()) {
            ActivityAutoBackup.FROM = 0;
            openPageClearOthers(ActivityAutoBackup.class);
        } else {
            openPageClearOthers(ActivityHome.class);
        }
        finish();
    }

    @Override
    public void onLogInSuccess(LogInResponse response) {
        AppLogger.info("test", "LogIn-----test");
        // An unsuccessful reply is ignored here: no toast, and the screen stays open. On success
        // the token and login flag go to the application object, then the user is stored, saved
        // and refreshed before leaving.
        if (response.isSuccessful()) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
            ((MyApplication) MyApplication.getMyContext()).setLoginToken(response.getResult().getOauth().getAccessToken());
            ((MyApplication) MyApplication.getMyContext()).setLoginStatus(true);
            UserServerHandler.getInstance().setUser(response);
            UserServerHandler.getInstance().saveUser();
            UserServerHandler.getInstance().updateLatestUserInfo();
            leaveLogin();
        }
    }

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse response) {
        // Runs for any reply routed here without checking isSuccessful, then moves focus to the
        // code field so the user can type the code.
        showSmsSent();
        codeEditText.setFocusable(true);
        codeEditText.requestFocus();
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        // Whatever the code, 451 included, this shows the text that errorCodeString gives for it.
        if (errorCode == 451) {
            UiHelper.showErrorToast(this, errorCodeString(errorCode));
        } else {
            UiHelper.showErrorToast(this, errorCodeString(errorCode));
        }
    }
}
