// Stand-in for the Tencent QQ open SDK's UserInfo (the SDK is served by no registry here).
// QQ sign-in is not rebuilt: the request answers as when the user cancels, or, when the run names a
// QQ account (-Dneptu.qq.account=NAME), with that account's profile.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

import java.util.Map;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    /**
     * The profile as QQ answers it, with the members the app reads: the nickname (the account's
     * name) and the avatar's address, here the phone's default app icon, as no run reaches QQ.
     */
    public void getUserInfo(IUiListener listener) {
        String account = System.getProperty("neptu.qq.account", "");
        if (account.isEmpty()) {
            listener.onCancel();
            return;
        }
        listener.onComplete(new JSONObject(Map.of("nickname", account,
                "figureurl_qq_1", "drawable://" + android.R.drawable.sym_def_app_icon)));
    }
}
