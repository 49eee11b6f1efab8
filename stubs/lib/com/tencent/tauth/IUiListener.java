// Stand-in for the Tencent QQ open SDK's IUiListener (the SDK is served by no registry here).
package com.tencent.tauth;

/**
 * Answer of a QQ sign-in or user-info request.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
