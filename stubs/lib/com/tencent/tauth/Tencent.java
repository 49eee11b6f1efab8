// Stand-in for the Tencent QQ open SDK's Tencent client (the SDK is served by no registry here).
// QQ sign-in is a sign-in service and is not rebuilt: login answers as when the user cancels, or,
// when the run names a QQ account (-Dneptu.qq.account=NAME), as when that user grants it, so the
// app's own code runs on. The session setters and getters keep what they are given.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class Tencent {
    private final QQToken token = new QQToken();
    private String openId;
    private String accessToken;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /**
     * A granted sign-in answers as QQ does: the account's open id (the same for each sign-in of
     * the account), a new access token and its lifetime in seconds.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        String account = System.getProperty("neptu.qq.account", "");
        if (account.isEmpty()) {
            listener.onCancel();
            return 0;
        }
        listener.onComplete(new JSONObject(Map.of(
                "openid", hex(UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8))),
                "access_token", hex(UUID.randomUUID()),
                "expires_in", 7776000)));
        return 0;
    }

    private static String hex(UUID id) {
        return id.toString().replace("-", "").toUpperCase();
    }

    /**
     * No QQ screen is ever opened, so a result handed on here is answered as a cancel too.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        listener.onCancel();
        return true;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public QQToken getQQToken() {
        return token;
    }
}
