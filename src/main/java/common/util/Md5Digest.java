/*
 * Computes MD5 digests of files and strings, with a shared flag that lets another thread stop a
 * file digest in progress. computeFileMd5 checks the flag before each 256 KB chunk; once it is
 * set, reading stops and the partial digest is dropped. The flag is cleared in the finally block,
 * so a cancel ends only the run that sees it.
 */
package common.util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import common.util.sortlist.AppLogger;

public class Md5Digest {

    /**
     * Volatile, so a set made by cancelDigest on another thread is seen by the reading loop.
     */
    public static volatile boolean digestCancelled;

    public static void cancelDigest() {
        AppLogger.debug("FileMd5Digest", "break md5");
        digestCancelled = true;
    }

    public static ByteBuffer fileMd5(File file) {
        return computeFileMd5(file);
    }

    public static ByteBuffer computeFileMd5(File file) {
        if (file.isFile()) {
            MessageDigest digester;
            FileInputStream fis = null;
            byte[] bytes = new byte[256 * 1024];
            int byteCount;
            long calFileLen = 0;
            try {
                digester = MessageDigest.getInstance("MD5");
                fis = new FileInputStream(file);
                // Reads 256 KB per pass, so a 600 KB file takes passes of 256, 256 and 88 KB; a
                // cancel before the third pass leaves calFileLen at 512 KB, and null is returned.
                while ((byteCount = fis.read(bytes, 0, bytes.length)) != -1) {
                    if (digestCancelled)
                        break;
                    digester.update(bytes, 0, byteCount);
                    calFileLen += byteCount;
                }
                fis.close();

                // 未读完整个文件（例如被取消）时不返回摘要
                if (calFileLen == file.length())
                    return ByteBuffer.wrap(digester.digest());
            } catch (Exception e) {
                AppLogger.debug("FileMd5Digest", "file read exception:" + e);
                e.printStackTrace();
            } finally {
                AppLogger.debug("FileMd5Digest", "cal file len:" + calFileLen + ",file len:" + file.length());
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
                digestCancelled = false;
            }
        }
        return null;
    }

    public static byte[] stringMd5(String str) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so the digest of non-ASCII text depends on that
            // default.
            digester.update(str.getBytes());
            return digester.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
