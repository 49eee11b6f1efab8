package com.dorvino.neptu.fingerprint;

/**
 * Fingerprint authentication callback.
 */
public interface FingerprintAuthCallback {

    /**
     * Authentication canceled.
     */
    void onAuthCancelled();

    /**
     * Authentication succeeded.
     */
    void onAuthSucceeded();
}
