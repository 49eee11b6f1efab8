/*
 * Receives the parsed QQ user after login, or null when fetching the profile fails.
 */
package com.dorvino.neptu.login;

public interface LoginCallback {

    void onUserInfo(QqUserInfo user);
}
