/*
 * Sign-up screen where the user enters a phone number, asks the server for a captcha code, and
 * then submits the number and code through the title bar's Next button. Each request first
 * registers this activity as the listener on the shared UserServerHandler singleton, so responses
 * come back to the callbacks here. Registering uses the handler's logIn call. On success, the
 * access token and login flag are stored on the application object, the user is saved, and the
 * create-super-password page opens.
 */
package com.dorvino.neptu.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.SendCaptchaListener;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.model.response.SendCaptchaResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.util.UiHelper;

import common.util.CommonUtils;

public class ActivityRegister extends ActivityBase implements LogInListener, SendCaptchaListener  {

    EditText phoneEditText;
    EditText codeEditText;

    Button getCodeButton;
    Button loginButton;
    Button agreementButton;
    CheckBox agreementCheckBox;

    /**
     * Both fields are rebuilt from the input fields on each captcha request or submit. They keep
     * only the values from the latest attempt.
     */
    String phoneWithCode;
    String captchaCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);
        initViews();
        initTitleViews();
        setTitle(getString(R.string.sign_up));
        hideTitleLeft();
        // submitClickListener is a field initializer, so it already exists when the activity is
        // constructed, before onCreate hands it to the title bar.
        setButtonTitleRightClick(R.string.next, submitClickListener);
    }

    final void initViews() {

        phoneEditText = (EditText) findViewById(R.id.text_mobile);
        codeEditText = (EditText) findViewById(R.id.text_code);

        getCodeButton = (Button) findViewById(R.id.button_get_code);
        loginButton = (Button) findViewById(R.id.button_login);
        agreementButton = (Button) findViewById(R.id.button_agreement);
        agreementCheckBox = (CheckBox) findViewById(R.id.check_select);

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish removes this screen from the back stack, so Back from the login page does
                // not return here.
                openPage(ActivityLogin.class);
                finish();
            }
        });

        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Only an empty field is rejected. Any other input is sent as typed with the prefix added, so
     * "123" becomes "+86 123".
     */
    final void requestCaptcha() {

        String phoneNumber = phoneEditText.getText().toString();
        if (CommonUtils.isNullOrEmpty(phoneNumber)) {
            UiHelper.showErrorToast(ActivityRegister.this, getString(R.string.empty_mobile_number_error));
            return;
        }

        phoneWithCode = "+86 " + phoneNumber;
        // The listener must be set before sendCaptcha so the reply, including a failure sent to
        // onFailed, reaches this activity.
        UserServerHandler.getInstance().setSendCaptchaListener(ActivityRegister.this);
        UserServerHandler.getInstance().sendCaptcha(phoneWithCode, 1);
    }

    /**
     * The checks run in a fixed order: phone, then captcha, then the agreement box. The first
     * failing check shows its toast and returns, so nothing is sent. The two fields are updated
     * before the agreement check, so they change even when the box is unchecked.
     */
    final void submitRegister() {

        String phoneNumber = phoneEditText.getText().toString();
        if (CommonUtils.isNullOrEmpty(phoneNumber)) {
            UiHelper.showErrorToast(ActivityRegister.this, getString(R.string.empty_mobile_number_error));
            return;
        }

        String inputCaptcha = codeEditText.getText().toString();
        if (CommonUtils.isNullOrEmpty(inputCaptcha)) {
            UiHelper.showErrorToast(ActivityRegister.this, getString(R.string.empty_captcha_error));
            return;
        }

        phoneWithCode = "+86 " + phoneNumber;
        captchaCode = inputCaptcha;

        if (!agreementCheckBox.isChecked()) {
            UiHelper.showErrorToast(ActivityRegister.this, getString(R.string.reject_terms_error));
            return;
        }

        // Registration goes through logIn with the prefixed number and the typed captcha, after
        // this activity is set as the login listener.
        UserServerHandler.getInstance().setLogInListener(ActivityRegister.this);
        UserServerHandler.getInstance().logIn(phoneWithCode, captchaCode);
    }

    @Override
    public void onSendCaptchaSuccess(SendCaptchaResponse sendCaptchaResponse) {

    }


    /**
     * This method serves both listener interfaces, so a failed captcha request or a failed login
     * ends up here. The toast text comes from errorCodeString for the code.
     */
    @Override
    public void onFailed(int error, String errorString) {
        if (error == 451) {
            UiHelper.showErrorToast(ActivityRegister.this, errorCodeString(error));
        } else {
            UiHelper.showErrorToast(ActivityRegister.this, errorCodeString(error));
        }
    }

    @Override
    public void onLogInSuccess(LogInResponse logInResponse) {

        // Only a response reporting success is acted on. For any other response this method does
        // nothing.
        if (logInResponse.isSuccessful()) {
            ((MyApplication) MyApplication.getMyContext()).setLoginToken(logInResponse.getResult().getOauth().getAccessToken());
            ((MyApplication) MyApplication.getMyContext()).setLoginStatus(true);

            UserServerHandler.getInstance().saveUser();

            // Go to ActivityCreateSuperPassword
            openPage(ActivityCreateSuperPassword.class);
        }
    }

    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitRegister();
        }
    };
}
