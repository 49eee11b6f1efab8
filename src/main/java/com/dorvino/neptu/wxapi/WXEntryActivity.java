/*
 * Runs WeChat sign-in across two activity instances, so its state lives in static fields. wxlogin
 * stores the callback and clears WECHAT_CODE and RETURN_OK; then onResp, in the instance WeChat
 * starts, records the code and hands off to a background thread. That thread trades the code for
 * the account fields and then calls the stored callback, while the activity closes at once.
 * RETURN_OK turns true only after all four account fields are written in that run.
 */
package com.dorvino.neptu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import common.util.DoneCallback;
import common.util.sortlist.AppLogger;

/**
 * WeChat sign-in. wxlogin asks the WeChat app for an authorization code, and WeChat answers by
 * opening this activity. The code is traded at WeChat's web API for the account's open id and
 * access token, and those for its nickname and avatar; then the callback runs, on a background
 * thread. An empty WECHAT_CODE means the user cancelled or WeChat is not installed; RETURN_OK
 * false means the trade failed.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    private static final String API = "https://api.weixin.qq.com/sns/";

    public static String WECHAT_CODE;
    public static String OPEN_ID;
    public static String ACCESS_TOKEN;
    public static String NICKNAME;
    public static String URL_AVATAR;
    public static boolean RETURN_OK;
    /**
     * This is static so the instance WeChat starts can reach the callback given to wxlogin.
     */
    private static DoneCallback doneCallback;

    public static void wxlogin(Activity activity, DoneCallback callback) {
        doneCallback = callback;
        WECHAT_CODE = null;
        RETURN_OK = false;
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = TAG;
        // Without WeChat, or when the request is not sent, the callback runs at once on the
        // caller's thread, with WECHAT_CODE null as for a cancel.
        if (!api.isWXAppInstalled() || !api.sendReq(req)) {
            AppLogger.info(TAG, "WeChat is not there");
            callback.onDone();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, APP_ID, true).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A cancel or denial leaves WECHAT_CODE null as wxlogin set it, so the thread skips the
        // web calls and only runs the callback.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            WECHAT_CODE = ((SendAuth.Resp) resp).code;
        }
        // Android does not allow network calls on the main thread, so the callback also runs on
        // this thread and must switch threads itself to touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (WECHAT_CODE != null) {
                    fetchAccount();
                }
                DoneCallback callback = doneCallback;
                if (callback != null) {
                    callback.onDone();
                }
            }
        }).start();
        finish();
    }

    private static void fetchAccount() {
        try {
            JSONObject token = getJson(API + "oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET
                    + "&code=" + WECHAT_CODE + "&grant_type=authorization_code");
            OPEN_ID = token.getString("openid");
            ACCESS_TOKEN = token.getString("access_token");
            JSONObject user = getJson(API + "userinfo?access_token=" + ACCESS_TOKEN + "&openid=" + OPEN_ID);
            NICKNAME = user.getString("nickname");
            // optString gives an empty string for a missing avatar, while a missing openid,
            // access_token or nickname throws and leaves RETURN_OK false.
            URL_AVATAR = user.optString("headimgurl");
            RETURN_OK = true;
        } catch (Exception e) {
            AppLogger.error(TAG, "WeChat account: " + e);
        }
    }

    private static JSONObject getJson(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            // The \A delimiter makes the Scanner return the whole body as one token; an empty body
            // throws, which fetchAccount catches.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }
}
