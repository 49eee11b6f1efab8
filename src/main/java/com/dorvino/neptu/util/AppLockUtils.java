package com.dorvino.neptu.util;

import android.content.Context;

import com.dorvino.neptu.MyApplication;

/**
 * The app is locked while the super password must be verified again before the protected pages.
 */
public class AppLockUtils {

    public static boolean isLocked(Context context) {
        return ((MyApplication) context.getApplicationContext()).isNeedVerifyPassword();
    }

    public static void lock(Context context) {
        ((MyApplication) context.getApplicationContext()).setPasswordVerify(true);
    }
}
