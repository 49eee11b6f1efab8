/*
 * Caches content digests of local files, keyed by a hex signature built from each file's
 * last-modified second, length and path, and persists them in a digest_cache file in the cache
 * directory. addFileInfo and getDigestForLocalFile build the same signature, so a cached digest is
 * found only while the file is unchanged in those three respects. loadFromCacheFile and
 * saveToCacheFile read and write fixed 32-byte records. A separate map links name+size signatures
 * to local paths.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.CacheConfig;

import common.util.CommonUtils;
import common.util.Md5Digest;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileDigestInfoList {
    /**
     * Hex signature string to digest buffer; guarded by this object's lock in add, lookup and
     * save.
     */
    private HashMap<String, ByteBuffer> localFileSignature2DigestMap = new HashMap<>();
    /**
     * Keyed by file name + '+' + size, the same form ChargerFileEntryInfo uses for charger files;
     * values are local paths.
     */
    private HashMap<String, String> signature2PathMap = new HashMap<>();

    /**
     * Starts true and is set on each add; save skips writing while it is false.
     */
    private boolean isDirty = true;

    private static final String TAG = "FileDigestInfoList";

    public void addFileInfo(String path, ByteBuffer digest) {
        File file = new File(path);
        // Seconds, not milliseconds, so sub-second timestamp changes do not alter the signature.
        long lastModified = file.lastModified() / 1000;
        long length = file.length();


        // Example: mtime 1000 s, length 2048, path /sd/a.jpg hashes the string "10002048/sd/a.jpg"
        // with Md5Digest.stringMd5.
        byte[] fileSignByte = Md5Digest.stringMd5(String.valueOf(lastModified) + String.valueOf(length) + path);
        synchronized (this) {
            String fileSignStr = byteArrayToHex(fileSignByte);
            localFileSignature2DigestMap.put(fileSignStr, digest);
            isDirty = true;
        }
    }

    public String getPathForChargerFileSignature(String signature) {
        return signature2PathMap.get(signature);
    }

    public void removePathForChargerFileSignature(String signature) {
        signature2PathMap.remove(signature);
    }

    public void populateSignature2PathMap(ContentModel contentModel) {
        String signature = CommonUtils.getFileName(contentModel.getData()) + '+' + contentModel.getSize();
        signature2PathMap.put(signature, contentModel.getData());
    }

    private void dumpDigestList() {
        AppLogger.debug(TAG, "dump digest");
        Iterator<Map.Entry<String, ByteBuffer>> iterator = localFileSignature2DigestMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ByteBuffer> item = iterator.next();
            AppLogger.debug(TAG, "signature:" + Arrays.toString(HexStringToByteArray(item.getKey())) + ",digest:" + Arrays.toString(item.getValue().array()));
        }
    }

    public void loadFromCacheFile() {
        File cacheFile = new File(CacheConfig.CacheDirs.getCacheDir(), "digest_cache");
        // Only a file longer than 32 bytes is loaded; otherwise the map is left as it is.
        if (cacheFile.exists() && cacheFile.length() > 32) {
            int fileLength = (int) (cacheFile.length());
            byte[] bytes = new byte[fileLength];
            // Integer division drops a trailing partial record: 100 bytes gives 3 records and the
            // last 4 bytes are ignored.
            int fileCnt = fileLength / 32;

            AppLogger.debug(TAG, "cache file size:" + fileLength + ",file cnt:" + fileCnt);


            int totalRead = 0;
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(cacheFile);
                try {
                    // read may return fewer bytes than asked, so the loop goes on until the buffer
                    // is full or the stream ends.
                    while (true) {
                        int readBytes = fileInputStream.read(bytes, totalRead, bytes.length - totalRead);
                        if (readBytes == -1) {
                            break;
                        }
                        totalRead += readBytes;
                        if (totalRead == fileLength) {
                            break;
                        }
                    }
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (totalRead != fileLength) {
                AppLogger.debug(TAG, "read error: wrong length");
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // Loading replaces the whole map with the file's records, 16 signature bytes then 16
            // digest bytes each, the signature re-encoded as hex.
            localFileSignature2DigestMap.clear();
            for (int i = 0; i < fileCnt; i++) {
                byte[] signature = new byte[16];
                byte[] digest = new byte[16];
                byteBuffer.get(signature, 0, signature.length);
                byteBuffer.get(digest, 0, digest.length);
                localFileSignature2DigestMap.put(byteArrayToHex(signature), ByteBuffer.wrap(digest));
            }

        }
    }

    /**
     * Returns null when no digest was recorded for the file's current signature.
     */
    public ByteBuffer getDigestForLocalFile(String path) {
        File file = new File(path);
        long lastModified = file.lastModified() / 1000;
        long length = file.length();

        byte[] fileSignByte = Md5Digest.stringMd5(String.valueOf(lastModified) + String.valueOf(length) + path);
        AppLogger.debug("ADB", "last modified:" + lastModified + ",length:" + length + ",path:" + path);
        synchronized (this) {
            String fileSignStr = byteArrayToHex(fileSignByte);
            ByteBuffer byteBuffer = localFileSignature2DigestMap.get(fileSignStr);
            return byteBuffer;
        }
    }

    public void saveToCacheFile() {

        File cacheFile = new File(CacheConfig.CacheDirs.getCacheDir(), "digest_cache");
        ByteBuffer byteBuffer;
        synchronized (this) {
            // Nothing is written when nothing changed since the last save or the map is empty.
            if (!isDirty || localFileSignature2DigestMap.size() == 0) {
                return;
            }
            // Allocating 32 bytes per entry requires every signature and digest array to be 16
            // bytes, matching what loadFromCacheFile reads; a longer array would overflow the
            // buffer.
            byteBuffer = ByteBuffer.allocate(localFileSignature2DigestMap.size() * 32);

            Iterator<Map.Entry<String, ByteBuffer>> iterator = localFileSignature2DigestMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ByteBuffer> item = iterator.next();
                byte[] signature = HexStringToByteArray(item.getKey());
                ByteBuffer digest = item.getValue();
                byteBuffer.put(signature);
                byteBuffer.put(digest.array());
            }
        }
        // The snapshot is built under the lock and written outside it; the file is overwritten
        // whole, and isDirty is cleared only after a successful write.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            fos.write(byteBuffer.array());
            fos.close();
            isDirty = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an even-length hex string; each pair goes through Integer.decode, e.g. "FF" becomes
     * 255 and is cast to byte -1.
     */
    public byte[] HexStringToByteArray(String s) {
        byte[] buf = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            buf[i / 2] = (byte) Integer.decode("0x" + s.charAt(i) + s.charAt(i + 1)).intValue();
        }
        return buf;
    }

    public static String byteArrayToHex(byte[] a) {
        final char ret[] = new char[a.length * 2];
        char[] map = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        int i = 0;
        for (byte b : a) {
            // The unsigned shift and mask keep sign extension out of the index, so byte -1 becomes
            // "FF"; output is uppercase, two characters per byte.
            ret[i++] = map[(b >>> 4) & 0x0f];
            ret[i++] = map[b & 0x0f];
        }
        return new String(ret);
    }

}
