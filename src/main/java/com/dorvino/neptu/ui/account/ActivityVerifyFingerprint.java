/*
 * Fingerprint check screen. onCreate builds a FingerprintAuth bound to this activity, attaches the
 * callback, and checks once. If fingerprints are unsupported it only logs. If none is set up, it
 * opens the system settings. Otherwise it starts authentication unless one is already running.
 * Results are only logged. The screen closes through its cancel button, and onDestroy stops
 * authentication.
 */
package com.dorvino.neptu.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorvino.neptu.R;
import com.dorvino.neptu.ui.ActivityBase;

import common.util.CommonUtils;
import common.util.FingerprintAuth;
import common.util.SettingsLauncher;

public class ActivityVerifyFingerprint extends ActivityBase {

    private FingerprintAuth fingerprintAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.verify_fingerprint);

        initViews();
        // initFingerprint must run before checkFingerprint and before onDestroy, since both use
        // fingerprintAuth without a null check.
        initFingerprint();

        checkFingerprint();
    }

    @Override
    protected void onDestroy() {
        // This is called whether or not checkFingerprint actually started authentication.
        fingerprintAuth.stopAuthenticate();
        super.onDestroy();
    }

    final void initViews() {

        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityVerifyFingerprint.this.finish();
            }
        });
    }

    private void initFingerprint() {
        fingerprintAuth = new FingerprintAuth(this);
        fingerprintAuth.setCallback(authCallback);
    }

    private void checkFingerprint() {
        if (fingerprintAuth.isSupported()) {
            if (!fingerprintAuth.hasFingerprintSetting()) {
                CommonUtils.logInfo("No fingerprint setting");

                SettingsLauncher.openSettings(this);
            } else {
                CommonUtils.logInfo("Found fingerprint setting");
                // Skips the start call when authentication is already in progress, so a second one
                // is not begun.
                if (fingerprintAuth.isAuthenticating()) {
                    CommonUtils.logInfo("Fingerprint Authenticating");
                } else {
                    fingerprintAuth.startAuthenticate();
                }
            }
        } else {
            CommonUtils.logInfo("Not support fingerprint");
        }
    }

    /**
     * The callback is a field initializer, so it exists before initFingerprint passes it on.
     * Success, failure and error only log, and onStateChanged ignores its flag.
     */
    private FingerprintAuth.AuthCallback authCallback = new FingerprintAuth.AuthCallback() {

        @Override
        public void onAuthenticateSuccess() {
            CommonUtils.logInfo("Fingerprint AuthenticateSuccess");
        }

        @Override
        public void onAuthenticateFailed(int helpId) {
            CommonUtils.logInfo("Fingerprint AuthenticateFailed");
        }

        @Override
        public void onAuthenticateError(int errMsgId) {
            CommonUtils.logInfo("Fingerprint AuthenticateError");
        }

        @Override
        public void onStateChanged(boolean canAuthenticate) {

        }
    };
}
