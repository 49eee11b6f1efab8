/*
 * Keeps a table of digests for files on the charger, keyed by file name plus size, and checks
 * local or backup files against it. The table is filled and trimmed one Charger.FileEntry at a
 * time and emptied by clearMD5Cache. Both getChargerDigestMatchResult overloads find a local
 * digest and pass it to compareToExistChargerFile, which builds the same key from the local path
 * and returns a numeric match code.
 */
package com.dorvino.neptu.model;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.backup.SyncHandler;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

public class ChargerFileEntryInfo {
    private static final String TAG = "ChargerFileEntryInfo";
    /**
     * Key is name + '+' + size, e.g. "a.jpg+1024"; a later entry with the same name and size
     * replaces the earlier digest.
     */
    private HashMap<String, ByteBuffer> mChargerDigestMap = new HashMap<>();
    public static boolean disableMD5 = false;

    public void addChargerDigestItem(Charger.FileEntry fileEntry) {
        String key = fileEntry.getName() + '+' + fileEntry.getSize();
        ByteBuffer value = ByteBuffer.wrap(fileEntry.getDataMD5());
        mChargerDigestMap.put(key, value);
    }

    public void removeChargerDigestItem(Charger.FileEntry fileEntry) {
        String key = fileEntry.getName() + '+' + fileEntry.getSize();
        mChargerDigestMap.remove(key);
    }

    /**
     * The size comes from the local file on disk (0 if it does not exist), so only identical name,
     * length and digest bytes count as present.
     */
    public boolean isSameFileInCharger(String path, ByteBuffer fileDigest) {
        File file = new File(path);
        String key = CommonUtils.getFileName(path) + '+' + file.length();
        ByteBuffer chargerDigest = mChargerDigestMap.get(key);
        return chargerDigest != null && chargerDigest.equals(fileDigest);
    }

    public void clearMD5Cache() {
        mChargerDigestMap.clear();
    }


    public int getChargerDigestMatchResult(String localPath) {
        ByteBuffer localDigest = SyncHandler.getInstance().getLocalFileDigest(localPath);
        return compareToExistChargerFile(localDigest, localPath);
    }

    public int getChargerDigestMatchResult(Charger.FileEntry fileEntry) {
        if (fileEntry.getTypeCode() == ShareFileCode.FileCodeFolder.getCode()
                || CategoryCode.isPim(fileEntry.getTag())
                || fileEntry.getTag() == CategoryCode.NOTE.getCode()) {
            //目录、PIM或便签不做相关判断
            return 3;
        }
        //判断文件是否存在
        File backupFile = new File(fileEntry.getData());
        // A backup file missing locally returns 2 at once, without consulting the digest table.
        if(!backupFile.exists()){
            return 2;
        }

        ByteBuffer localMD5 = null;
        // A digest already carried by the entry is preferred; only without one is it looked up
        // through SyncHandler, which may also give null.
        if(fileEntry.getDataMD5() != null) {
            localMD5 = ByteBuffer.wrap(fileEntry.getDataMD5());
        }
        if(localMD5 == null) {
            localMD5 = SyncHandler.getInstance().getLocalFileDigest(fileEntry.getData());
        }
        AppLogger.debug(TAG, "backup file:" + fileEntry.getData() + ",local md5:" + (localMD5 == null ? "null" : Arrays.toString(localMD5.array())));

        return compareToExistChargerFile(localMD5, fileEntry.getData());

    }

    //比较本地文件与备份盘中文件名相同的文件的md5值是否相同
    private int compareToExistChargerFile(ByteBuffer md5, String path) {
        File file = new File(path);

        String key = CommonUtils.getFileName(path) + "+" + file.length();
        ByteBuffer chargerDigest = mChargerDigestMap.get(key);

        AppLogger.debug(TAG, "look for charger file, key:" + key + ",charger md5:" + (chargerDigest == null ? "null" : Arrays.toString(chargerDigest.array())));

        // Codes: 3 when no charger entry has this name and size, or both digests exist but differ;
        // 1 when a charger entry exists but the local digest is null; 2 when ByteBuffer.equals
        // finds the remaining bytes identical.
        int matchResult = 3;

        if (chargerDigest != null) {
            if (md5 == null) {
                matchResult = 1;
            } else {
                if (chargerDigest.equals(md5)) {
                    matchResult = 2;
                }
            }
        }

        AppLogger.debug(TAG, "match result:" + matchResult);
        return matchResult;
    }

}
