/*
 * Offers sign-in through WeChat or QQ, and a button that opens phone sign-in. Each provider flow
 * collects the open id, nickname, avatar and token, and records the login type in
 * UserServerHandler: 1 for QQ, 2 for WeChat. It then registers this activity as the login listener
 * and calls thirdLogIn. A successful reply stores the token and user, updates the profile with the
 * cached nickname and avatar, and goes on through leaveLogin. Error 455 instead opens
 * ActivityBindMobile with those cached values and type 1. QQ results reach the QQ manager only
 * because onActivityResult forwards request code 11101.
 */
package com.dorvino.neptu.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.login.LoginCallback;
import com.dorvino.neptu.login.QqLoginManager;
import com.dorvino.neptu.login.QqUserInfo;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.ui.ActivityBase;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.setting.ActivityWebView;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.UiHelper;
import com.dorvino.neptu.wxapi.WXEntryActivity;

import common.util.CommonUtils;
import common.util.DoneCallback;
import common.util.sortlist.AppLogger;

public class ActivityLoginThird extends ActivityBase implements View.OnClickListener, LogInListener {

    LinearLayout wechatLayout;
    LinearLayout qqLayout;
    Button otherLoginButton;
    Button agreementButton;
    View agreementLine;
    /**
     * Filled by the provider callbacks. onLogInSuccess reuses nickname and avatarUrl for
     * updateProfile, and onFailed reuses them as the bind-mobile extras. The QQ path sets only
     * those two.
     */
    private String openId;
    private String nickname;
    private String avatarUrl;
    private String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_third);

        initViews();
        // Sizes the underline after the first layout. agreementButton must already be bound by
        // initViews.
        fitAgreementLine();
        UserServerHandler.getInstance().setDeviceBindState(UserServerHandler.DeviceBindState.UNLOGIN, true);
    }

    /**
     * Both provider layouts and the other-login button share this activity's onClick, while the
     * agreement button gets its own listener.
     */
    final void initViews() {
        wechatLayout = findViewById(R.id.layout_wechat);
        qqLayout = findViewById(R.id.layout_qq);
        otherLoginButton = findViewById(R.id.button_other);
        wechatLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        otherLoginButton.setOnClickListener(this);
        agreementButton = (Button) findViewById(R.id.button_agreement);
        agreementLine = findViewById(R.id.button_line);

        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityWebView.TITLE = getString(R.string.terms_and_privacy);
                // Sets ActivityWebView's static title and address before openPage starts it.
                ActivityWebView.URL = "https://www.vendor-cn.example/disclaimer/";
                openPage(ActivityWebView.class);
            }
        });
    }

    /**
     * This is the same one-shot width copy as in ActivityLogin: after the first layout pass the
     * listener removes itself, and the underline takes the button's measured width.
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

    @Override
    public void onClick(View v) {
        // WeChat and QQ both need the network and show a toast without it. The other-login button
        // opens ActivityLogin with no check.
        switch (v.getId()) {
            case R.id.layout_wechat:
                if (CommonUtils.isNetworkConnected(this)) {
                    wechatLogin();
                } else {
                    UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
                }
                break;
            case R.id.layout_qq:
                if (CommonUtils.isNetworkConnected(this)) {
                    qqLogin();
                } else {
                    UiHelper.showErrorToast(this, getString(R.string.disconnected_network_error));
                }
                break;
            case R.id.button_other:
                openPage(ActivityLogin.class);
                break;
        }
    }

    /**
     * Initialises the QQ manager with this activity, then starts its login with a callback. When
     * user info arrives, nickname and avatar are cached and login type 1 is recorded. thirdLogIn
     * then goes out with the manager's app id, open id and token. A null user shows an error toast
     * instead.
     */
    final void qqLogin() {
        final QqLoginManager qqLoginManager = QqLoginManager.getInstance();
        qqLoginManager.init(activity);

        LoginCallback qqLoginCallback = new LoginCallback() {
            @Override
            public void onUserInfo(QqUserInfo currentUser) {
                if (currentUser != null) {
                    CommonUtils.logInfo("QQ用户信息获取成功");
                    CommonUtils.logInfo("QQ 昵称 = " + currentUser.getNickname());
                    CommonUtils.logInfo("QQ 头像 = " + currentUser.getAvatarUrl());
                    CommonUtils.logInfo("QQ 头像2 = " + currentUser.getAvatarUrl2());
                    CommonUtils.logInfo("QQ 性别 = " + currentUser.getGender());

                    nickname = currentUser.getNickname();
                    avatarUrl = currentUser.getAvatarUrl();

                    AppLogger.debug("ActivityLoginThird", "QQ login successfully, AppID " + qqLoginManager.getAppId() + " OpenID " + qqLoginManager.getOpenId() + " nickname " + currentUser.getNickname());
                    UserServerHandler.getInstance().setLoginType(1);
                    UserServerHandler.getInstance().setLogInListener(ActivityLoginThird.this);
                    UserServerHandler.getInstance().thirdLogIn(qqLoginManager.getAppId(), qqLoginManager.getOpenId(), currentUser.getNickname(), qqLoginManager.getAccessToken());
                    finish();
                } else {
                    UiHelper.showErrorToast(activity, getString(R.string.disconnected_device_error));
                }
            }
        };
        QqLoginManager.getInstance().login(activity, qqLoginCallback);
    }

    /**
     * Shows a loading dialog, then starts the WeChat flow. The done callback posts its work with
     * runOnUiThread, so the dialog and toasts are handled on the UI thread, where the dialog is
     * dismissed first.
     */
    final void wechatLogin() {
        DoneCallback wxDoneCallback = new DoneCallback() {
            @Override
            public void onDone() {
                CommonUtils.logInfo("doHandler");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoading();
                        // An empty WECHAT_CODE shows the access-failure toast. Otherwise the
                        // WeChat values are cached even if RETURN_OK is false, and only a true
                        // RETURN_OK sends thirdLogIn with login type 2.
                        if (CommonUtils.isNullOrEmpty(WXEntryActivity.WECHAT_CODE)) {
                            UiHelper.showErrorToast(activity, getString(R.string.wx_access_fail));
                        } else {
                            openId = WXEntryActivity.OPEN_ID;
                            nickname = WXEntryActivity.NICKNAME;
                            avatarUrl = WXEntryActivity.URL_AVATAR;
                            accessToken = WXEntryActivity.ACCESS_TOKEN;
                            if (WXEntryActivity.RETURN_OK) {
                                CommonUtils.logInfo("openId = " + openId);
                                CommonUtils.logInfo("nickname = " + nickname);
                                CommonUtils.logInfo("urlAvatar = " + avatarUrl);
                                UserServerHandler.getInstance().setLoginType(2);
                                UserServerHandler.getInstance().setLogInListener(ActivityLoginThird.this);
                                UserServerHandler.getInstance().thirdLogIn("YOUR_WECHAT_APP_ID",
                                        WXEntryActivity.OPEN_ID,
                                        WXEntryActivity.NICKNAME,
                                        WXEntryActivity.ACCESS_TOKEN);

                            } else {
                                UiHelper.showErrorToast(activity, getString(R.string.disconnected_network_error));
                            }

                        }
                    }
                });
            }
        };
        DialogHelper.showLoading(activity);
        WXEntryActivity.wxlogin(this, wxDoneCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the QQ login screen
        if (requestCode == 11101) {
            // Only request code 11101 is forwarded. super.onActivityResult is not called, so other
            // codes get no handling here.
            QqLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens auto-backup with FROM 0 when needsReset is true, otherwise opens home with
     * openPageCloseOthers, then closes this screen.
     */
    private void leaveLogin() {
        if (UserServerHandler.getInstance().needsReset()) {
            ActivityAutoBackup.FROM = 0;
            openPage(ActivityAutoBackup.class);
        }else {
            openPageCloseOthers(ActivityHome.class);
        }
        finish();
    }

    @Override
    public void onLogInSuccess(LogInResponse response) {
        AppLogger.info("ActivityLoginThird", "LogIn-----test");
        // Only a successful reply is handled. The user is stored before the token, and
        // updateProfile sends the cached nickname and avatar before the user is saved and
        // refreshed.
        if (response.isSuccessful()) {
            UserServerHandler.getInstance().setUser(response);
            ((MyApplication) MyApplication.getMyContext()).setLoginToken(response.getResult().getOauth().getAccessToken());
            ((MyApplication) MyApplication.getMyContext()).setLoginStatus(true);
            UserServerHandler.getInstance().updateProfile(nickname, avatarUrl);
            UserServerHandler.getInstance().saveUser();
            UserServerHandler.getInstance().updateLatestUserInfo();
            finish();
            leaveLogin();
        }
    }

    /**
     * Passes avatar, nickname and mode under the keys URL, NICKNAME and TYPE. These parameters
     * hide the fields of the same names.
     */
    private void startActivityWithExtras(String avatarUrl, String nickname, int type, Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        intent.putExtra("URL", avatarUrl);
        intent.putExtra("NICKNAME", nickname);
        intent.putExtra("TYPE", type);
        startActivity(intent);
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        AppLogger.info("ActivityLoginThird", "Parse JSON onFailed code " + errorCode + " error" + errorMessage);
        // 451 shows the server's own message. 455 opens ActivityBindMobile with the cached avatar,
        // nickname and type 1, then closes this screen. Other codes are only logged.
        if (errorCode == 451) {
            UiHelper.showErrorToast(this, errorMessage);
        }
        if (errorCode == 455) {
            startActivityWithExtras(avatarUrl, nickname, 1, ActivityBindMobile.class);
            finish();
        }

    }

}
