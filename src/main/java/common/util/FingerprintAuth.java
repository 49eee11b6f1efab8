/*
 * Wraps one FingerprintManager scan at a time. cancellationSignal doubles as the running flag: it
 * is set when a scan starts and cleared when the scan succeeds or ends in error. setAuthenticating
 * reports each change to the callback, and failed or help events leave the scan running.
 * isSupported should be checked first, since the other checks call the manager without a null
 * test.
 */
package common.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Fingerprint check on the system FingerprintManager, without a dialog of its own: the caller
 * hears success, each failed or unclear touch (onAuthenticateFailed), the error that ends a scan,
 * and every change of whether a scan is running.
 */
public class FingerprintAuth {

    public interface AuthCallback {
        void onAuthenticateSuccess();

        /**
         * helpId is 0 for a rejected finger and the system help code for an unclear touch.
         */
        void onAuthenticateFailed(int helpId);

        void onAuthenticateError(int errMsgId);

        void onStateChanged(boolean canAuthenticate);
    }

    private final FingerprintManager fingerprintManager;
    private AuthCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintAuth(Context context) {
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public boolean isSupported() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean hasFingerprintSetting() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isAuthenticating() {
        return cancellationSignal != null;
    }

    public void startAuthenticate() {
        // The new signal replaces any earlier one and is the one stopAuthenticate cancels.
        cancellationSignal = new CancellationSignal();
        setAuthenticating(true);
        // With no crypto object and flags 0, this is a plain identity check with no key bound to
        // it.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                setAuthenticating(false);
                if (callback != null) {
                    callback.onAuthenticateSuccess();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (callback != null) {
                    callback.onAuthenticateFailed(0);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (callback != null) {
                    callback.onAuthenticateFailed(helpCode);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                setAuthenticating(false);
                if (callback != null) {
                    callback.onAuthenticateError(errorCode);
                }
            }
        }, null);
    }

    /**
     * This only asks the system to stop; isAuthenticating stays true until a success or error
     * callback clears the signal.
     */
    public void stopAuthenticate() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    /**
     * true is reported after the signal is already set; only false clears it.
     */
    private void setAuthenticating(boolean authenticating) {
        if (!authenticating) {
            cancellationSignal = null;
        }
        if (callback != null) {
            callback.onStateChanged(authenticating);
        }
    }
}
