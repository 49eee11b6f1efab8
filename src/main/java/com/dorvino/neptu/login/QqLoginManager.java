/*
 * Runs QQ login through the Tencent SDK and then fetches the user's profile. login stores the
 * callback, calls init to create the SDK instance and the login listener, and starts the SDK
 * login. onActivityResult hands the matching activity result to that listener. On success the
 * listener stores the open id and token and calls fetchUserInfo, whose listener parses the profile
 * with fastjson, keeps it as currentUser, and passes it, or null on failure, to the callback. One
 * shared instance holds all of this state.
 */
package com.dorvino.neptu.login;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

public class QqLoginManager {

    private com.tencent.tauth.Tencent tencent;
    private com.tencent.tauth.IUiListener loginListener;
    private com.tencent.tauth.IUiListener userInfoListener;
    com.tencent.connect.auth.QQToken qqUserInfo;
    private String appId = "YOUR_QQ_APP_ID";
    Activity activity;
    private String scope = "all";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static QqLoginManager instance;

    private QqLoginManager() {
    }

    public final String getAppId() {
        return appId;
    }

    /**
     * Requires init or login to have run first, since tencent is created there.
     */
    public final String getOpenId() {
        return tencent.getOpenId();
    }

    public final String getAccessToken() {
        return tencent.getAccessToken();
    }

    public static QqLoginManager getInstance() {
        if (instance == null) {
            instance = new QqLoginManager();
        }
        return instance;
    }

    /**
     * Each login calls this again, replacing the SDK instance and listener with ones bound to the
     * new activity.
     */
    public void init(Activity activity) {
        this.activity = activity;
        tencent = com.tencent.tauth.Tencent.createInstance(appId, activity);
        loginListener = new com.tencent.tauth.IUiListener() {

            @Override
            public void onComplete(Object obj) {
                CommonUtils.logInfo("登录成功");
                // The SDK delivers the login result as a JSONObject. A missing key throws
                // JSONException, which is only printed, so neither the profile request nor the
                // callback follows.
                JSONObject jo = (JSONObject) obj;
                try {
                    String openId = jo.getString("openid");
                    String accessToken = jo.getString("access_token");
                    String expires = jo.getString("expires_in");
                    tencent.setOpenId(openId);
                    // The open id and token are set on the SDK before its token is read, so the
                    // UserInfo request is made with this login.
                    tencent.setAccessToken(accessToken, expires);
                    qqUserInfo = tencent.getQQToken();
                    com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(activity, qqUserInfo);
                    fetchUserInfo(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(UiError e) {
                CommonUtils.logInfo("登录失败");
                AppLogger.error("LoginError:", e.toString());
            }

            @Override
            public void onCancel() {
                CommonUtils.logInfo("登录取消");
            }
        };
    }

    /**
     * Only request code 11101 with result -1 (Activity.RESULT_OK) is passed to the SDK; any other
     * code or result is ignored.
     */
    public void onActivityResult(int i, int i1, Intent intent) {
        if (i == 11101) {
            if (i1 == -1) {
                com.tencent.tauth.Tencent.onActivityResultData(i, i1, intent, loginListener);
            }
            return;
        }
    }

    LoginCallback callback;

    /**
     * The callback is stored before init, so the profile listener created later can reach it.
     */
    public void login(Activity activity, LoginCallback callback) {
        this.callback = callback;
        init(activity);
        tencent.login(activity, scope, loginListener);
    }

    private QqUserInfo currentUser;

    public QqUserInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * Replaces userInfoListener on each call. A null response is ignored with no callback, while
     * parse errors and SDK errors both report null, and a cancel reports nothing.
     */
    public final void fetchUserInfo(com.tencent.connect.UserInfo info) {
        userInfoListener = new com.tencent.tauth.IUiListener() {
            @Override
            public void onComplete(Object o) {
                if (o == null) {
                    return;
                }

                try {
                    // The JSONObject is turned back into text and parsed by fastjson into
                    // QqUserInfo.
                    QqUserInfo user = JSON.parseObject(((JSONObject) o).toString(), QqUserInfo.class);
                    QqLoginManager.this.currentUser = user;
                    QqLoginManager.this.callback.onUserInfo(user);
                } catch (Exception ex) {
                    QqLoginManager.this.callback.onUserInfo(null);
                }
            }

            @Override
            public void onError(UiError e) {
                QqLoginManager.this.callback.onUserInfo(null);
            }

            @Override
            public void onCancel() {

            }
        };

        info.getUserInfo(userInfoListener);
    }
}
