package com.dorvino.neptu;

import android.content.Context;

import common.util.sortlist.AppLogger;

import java.io.File;

/**
 * Transfer settings and the app's local folders.
 */
public class CacheConfig {

    /** Buffer size for reading file chunks from the charger. */
    public static int chunkSize = 64 * 1024;
    /** Buffer size for writing file chunks to the charger. */
    public static int maxFileSize = 512 * 1024;
    /** Set once the charger has passed the key exchange. */
    public static boolean encryptEnabled = false;
    /** Whether transfers are compressed; the backup page then shows the speed. */
    public static boolean compressEnabled = false;

    public static boolean isEnabled() {
        return AppLogger.debugLogging;
    }

    /**
     * Every folder lies under the app's external files folder and is created when asked for. The
     * working caches (thumbnails, photos, notes) lie under getCacheDir(), whose path media scans
     * skip.
     */
    public static class CacheDirs {

        private static File dir(File parent, String name) {
            File dir = new File(parent, name);
            dir.mkdirs();
            return dir;
        }

        private static File root() {
            Context context = MyApplication.getMyContext();
            File root = context.getExternalFilesDir(null);
            return root != null ? root : context.getFilesDir();
        }

        public static File getCacheDir() {
            return dir(root(), "cache");
        }

        public static File getThumbnailDir() {
            return dir(getCacheDir(), "thumbnail");
        }

        public static File getPhotoCacheDir() {
            return dir(getCacheDir(), "photo");
        }

        public static File getNoteCacheDir() {
            return dir(getCacheDir(), "note");
        }

        public static File getPreviewDir() {
            return dir(getCacheDir(), "preview");
        }

        public static File getDownloadDir() {
            return dir(root(), "Download");
        }

        public static File getMusicDir() {
            return dir(root(), "Music");
        }

        public static File getVideoDir() {
            return dir(root(), "Video");
        }

        public static File getPhotoDir() {
            return dir(root(), "Photo");
        }

        public static File getUserLogDir() {
            return dir(MyApplication.getMyContext().getFilesDir(), "UserLog");
        }

        public static File getShareBoxDir(Context context) {
            return dir(context.getFilesDir(), "sharebox");
        }

        public static File getExternalCacheDir() {
            Context context = MyApplication.getMyContext();
            File dir = context.getExternalCacheDir();
            return dir != null ? dir : context.getCacheDir();
        }
    }
}
