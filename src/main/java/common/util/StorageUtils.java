/*
 * Reads free and total space of the internal data partition and formats byte counts, percentages
 * and speeds as display strings.
 */
package common.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class StorageUtils {

    /**
     * 获取手机内部存储的剩余空间和总空间
     *
     * @return {剩余字节数, 总字节数}
     */
    @SuppressLint("NewApi")
    public static long[] getStorageSpace() {
        // Index 0 holds available bytes and index 1 total bytes; the StatFs byte getters need API
        // 18, and the annotation only hides that requirement from lint.
        long space[] = new long[2];
        File path = Environment.getDataDirectory();
        android.os.StatFs stat = new StatFs(path.getPath());

        space[0] = stat.getAvailableBytes();
        space[1] = stat.getTotalBytes();
        return space;
    }

    public static String formatGigabytes(long nBytes) {
        double percent;
        if (nBytes == 0) {
            percent = 0.0;
        } else {
            percent = (double) nBytes / (1024 * 1024 * 1024);
            // Nonzero sizes under 0.01 GB show as 0.01: 5 MB is 0.0049 GB and becomes "0.01 GB",
            // while 2147483648 bytes give "2.00 GB".
            if (100.0 * percent < 1) {
                percent = 0.01;
            }
        }
        final DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(percent) + " GB";
    }

    public static String formatPercent(double percent) {
        final DecimalFormat df = new DecimalFormat("##0.0");
        // Takes a fraction: 0.1234 gives "12.3%".
        return df.format(percent * 100) + "%";
    }

    /**
     * 将数据传播速度转换为合适的可读字符串：bytes/秒
     *
     * @param bytes
     */
    public static String formatSpeed(double bytes) {
        final DecimalFormat df = new DecimalFormat("##0.00");

        // No unit scaling: 1536.0 gives "1536.00/秒".
        return df.format(bytes) + "/秒";
    }
}
