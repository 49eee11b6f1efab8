/*
 * Resolves directories and file paths for log and crash output through LogUtil.getDir. Each file
 * path is built once from the time string at its first request and is then reused for the rest of
 * the process, whatever context later calls pass.
 */
package com.app.logcore;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

//////////日志系统拿到日志文件路径
public class LogPaths
{
    /**
     * Stays empty until getLogPath first runs; after that the cached absolute path is returned, so
     * all log lines go to one file.
     */
    private static String logPath;
    private static String crashPath;
    public static boolean enableLog = true;
    public static boolean enableCrash = true;
    public static boolean verbose = false;

    public static File getLogDir(final Context context) {
        return LogUtil.getDir(context, "log");
    }

    public static File getCrashDir(final Context context) {
        return LogUtil.getDir(context, "crash");
    }

    public static String getLogPath(final Context context) {
        if (TextUtils.isEmpty(LogPaths.logPath)) {
            LogPaths.logPath = new File(getLogDir(context), "log_" + LogUtil.getTimeString() + ".txt").getAbsolutePath();
        }
        return LogPaths.logPath;
    }

    public static String getCrashPath(final Context context) {
        if (TextUtils.isEmpty(LogPaths.crashPath)) {
            LogPaths.crashPath = new File(getCrashDir(context), "crash_" + LogUtil.getTimeString() + ".txt").getAbsolutePath();
        }
        return LogPaths.crashPath;
    }
}
