// Stand-in for the page-view analytics hook com.stats.page.PageTracker (no public library has
// it): each page change is logged. It logs with android.util.Log, as the app's AppLogger needs
// classes that are not in the build yet.
package com.stats.page;

import android.content.Context;
import android.util.Log;

public class PageTracker {
    private static final String TAG = "PageTracker";

    public static void onPageResume(Context page) {
        Log.d(TAG, "resume " + page.getClass().getName());
    }

    public static void onPagePause(Context page) {
        Log.d(TAG, "pause " + page.getClass().getName());
    }
}
