package com.dorvino.neptu.ui.vault;

import com.dorvino.neptu.CacheConfig;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension, from the table of the embedded HTTP server (NanoHTTPD).
 */
public class MimeTypeUtil {

    /** Extension (lower case) to MIME type; empty until parseMimeType() runs. */
    public static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    public static void parseMimeType() {
        MIME_TYPES.putAll(NanoHTTPD.mimeTypes());
    }

    /** Returns the wildcard type when the name has no known extension. */
    public static String getMimeTypeForFile(String name) {
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mimeType == null ? "*/*" : mimeType;
    }

    /** Deletes the photos that the photo browser downloaded for display. */
    public static void cleanDownloadImageCache() {
        File[] files = CacheConfig.CacheDirs.getPhotoCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
