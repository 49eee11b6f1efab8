/*
 * Static logging front end controlled by three public flags. A call logs only when debugLogging or
 * verboseLogging is set and the message is non-null. If remoteLogging or verboseLogging is set,
 * the text goes to an ActivityGate via checkRule; otherwise it goes to Android's Log at the
 * method's level. The gate is obtained once, when the class loads, from the application context.
 */
package common.util.sortlist;

import android.util.Log;

import com.app.gate.ActivityGate;
import com.app.gate.GateFactory;
import com.dorvino.neptu.MyApplication;

public class AppLogger {
    public static boolean remoteLogging;
    public static boolean debugLogging;
    public static boolean verboseLogging;

    private static ActivityGate remoteLogger = GateFactory.getGate(MyApplication.getMyContext().getApplicationContext());


    public static void debug(String tag, String msg) {
        if ((debugLogging || verboseLogging) && msg != null) {
            if (remoteLogging || verboseLogging) {
                // All remote entries use the tag "Loggers" and the same value 3, so neither the
                // level nor the caller's tag is passed on.
                remoteLogger.checkRule("Loggers", msg, 3);
            } else if (debugLogging) {
                Log.d(tag, msg);
            }
        }
    }

    public static void info(String tag, String msg) {
        if ((debugLogging || verboseLogging) && msg != null) {
            if (remoteLogging || verboseLogging) {
                remoteLogger.checkRule("Loggers", msg, 3);
            } else if (debugLogging) {
                Log.i(tag, msg);
            }
        }
    }

    public static void warn(String tag, String msg) {
        if ((debugLogging || verboseLogging) && msg != null) {
            if (remoteLogging || verboseLogging) {
                remoteLogger.checkRule("Loggers", msg, 3);
            } else if (debugLogging) {
                Log.w(tag, msg);
            }
        }
    }

    public static void error(String tag, String msg) {
        if ((debugLogging || verboseLogging) && msg != null) {
            if (remoteLogging || verboseLogging) {
                remoteLogger.checkRule("Loggers", msg, 3);
            } else if (debugLogging) {
                Log.e(tag, msg);
            }
        }
    }

    public static void errorWithCause(String tag, String msg, Throwable cause) {
        if ((debugLogging || verboseLogging) && msg != null) {
            if (remoteLogging || verboseLogging) {
                // Unlike the other methods, the remote path keeps the caller's tag but leaves out
                // the cause.
                remoteLogger.checkRule(tag, msg, 3);
            } else if (debugLogging) {
                Log.e(tag, msg + " " + cause.toString());
            }
        }
    }
}
