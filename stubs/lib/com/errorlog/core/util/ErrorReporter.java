// Stand-in for the caught-exception reporter com.errorlog.core.util.ErrorReporter (no public
// library has it): each report is logged with its stack trace. It logs with android.util.Log, as
// the app's AppLogger needs classes that are not in the build yet.
package com.errorlog.core.util;

import android.util.Log;

public class ErrorReporter {

    public static void report(Throwable error) {
        Log.e("ErrorReporter", "caught", error);
    }
}
