// Stand-in for the Tencent QQ open SDK's QQToken (the SDK is served by no registry here).
package com.tencent.connect.auth;

/**
 * The QQ session that a UserInfo request is made with; the app only hands it on.
 */
public class QQToken {
}
