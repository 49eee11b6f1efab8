package com.app.logcore;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//////////日志系统的工具: 目录, 时间, 日志块编码
public class LogUtil
{
    /**
     * The folder name under the app's external files folder (internal when there is none),
     * created if missing.
     */
    public static File getDir(final Context context, final String name) {
        File root = context.getExternalFilesDir(null);
        File dir = new File(root != null ? root : context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Local time to the millisecond, usable in file names.
     */
    public static String getTimeString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * A full log block as Base64 text, one line per block.
     */
    public static byte[] encode(final byte[] block) {
        return (Base64.encodeToString(block, Base64.NO_WRAP) + "\n").getBytes();
    }
}
