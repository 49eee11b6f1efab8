// Stand-in for the Tencent QQ open SDK's UserInfo (the SDK is served by no registry here).
// QQ sign-in is not rebuilt: the request answers as when the user cancels.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onCancel();
    }
}
