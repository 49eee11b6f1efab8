/*
 * Derives block positions and sizes for a read from a Charger.FileEntry, counting 512 bytes per
 * block, and the read type chooses where each value comes from. Thumbnail reads decode the entry's
 * Base64 signature for the start block and byte count, and treat the whole thumbnail as one chunk.
 * Normal reads copy sizes and indices from the entry. Every other type takes the start block from
 * the signature and the offset, chunk size and totals from the entry. After construction only the
 * block offset, chunk size and last-chunk flag can change, through their setters.
 */
package com.dorvino.neptu.model;

import com.dorvino.charger.Charger;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;

public class FileMetaInfo {
    private static String TAG = "FileMetaInfo";
    private int offsetBlk = 0;
    private int chunkBlks;
    private long totalSize;
    private int totalBlks;
    private int startBlk;
    private int readType; // read thumb or big file or random read photo
    private boolean isLastChunk = false;
    private int bigFileIndex;

    /**
     * The constructor tests only THUMB_READ and NORMAL_READ, so STREAM_READ and any unlisted value
     * take its last branch.
     */
    public static final int THUMB_READ = 0;
    public static final int STREAM_READ = 1;
    public static final int NORMAL_READ = 2;

    /**
     * Assigned only in the NORMAL_READ branch, so it stays zero for the other read types.
     */
    private int thumbBlockCount;

    public int getReadType() {
        return readType;
    }

    public int getTotalBlks() {
        return totalBlks;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setOffsetBlk(int value) {
        offsetBlk = value;
    }

    public int getOffsetBlks() {
        return offsetBlk;
    }

    public int getStartBlock() {
        return startBlk;
    }

    public int getChunkSize() {
        return chunkBlks;
    }

    public void setLastChunk(boolean isLast) {
        this.isLastChunk = isLast;
    }

    public void setChunkBlks(int blks) {
        chunkBlks = blks;
    }

    public boolean isLastChunk() {
        return isLastChunk;
    }

    public int getBigFileIndex() {
        return bigFileIndex;
    }

    private int thumbSize;

    public int getThumbSize() {
        return thumbSize;
    }

    public int getThumbBlockCount() {
        return thumbBlockCount;
    }

    public FileMetaInfo(Charger.FileEntry pMetaFile, int pReadType) {
        readType = pReadType;
        if (readType == THUMB_READ) {
            byte[] startbyteBlkcnBuf = CommonUtils.base64Decode(pMetaFile.getSignature());
            startBlk = CommonUtils.bytesToInt(startbyteBlkcnBuf, 4 /* startBlock index*/);
            totalSize = CommonUtils.bytesToInt(startbyteBlkcnBuf, 68 /* byteCount index*/);
            thumbSize = (int)totalSize;
            // Rounds up to whole blocks: 1000 bytes gives 1 + 1 = 2 blocks, while 1024 bytes gives
            // exactly 2.
            totalBlks = (int)(totalSize / 512) + ((totalSize % 512) == 0 ? 0 : 1);
            chunkBlks = totalBlks;
            offsetBlk = 0;
        } else if (readType == NORMAL_READ) {
            thumbSize = pMetaFile.getThumbSize();
            thumbBlockCount = thumbSize / 512 + ((thumbSize % 512) == 0 ? 0 : 1);
            totalBlks = pMetaFile.getTotalBlks();
            totalSize = pMetaFile.getSize();
            startBlk = pMetaFile.getStartBlock();
            // chunkBlks keeps its default of zero in this branch until setChunkBlks changes it.
            isLastChunk = false;
            offsetBlk = 0;
            bigFileIndex = pMetaFile.getBigFileIndex();
        } else {
            // thumbSize and thumbBlockCount stay zero in this branch.
            byte[] startbyteBlkcnBuf = CommonUtils.base64Decode(pMetaFile.getSignature());
            offsetBlk = pMetaFile.getOffsetBlock();
            startBlk = CommonUtils.bytesToInt(startbyteBlkcnBuf, 4 /* startBlock index*/);
            totalBlks = pMetaFile.getTotalBlks();
            chunkBlks = pMetaFile.getChunkSize();
            totalSize = pMetaFile.getSize();
            bigFileIndex = pMetaFile.getBigFileIndex();
        }
        AppLogger.debug(TAG, "file meta, thumb size:" + thumbSize + ",thumblock:" + thumbBlockCount + "totalblk:" + totalBlks +
                ",total size:" + totalSize + ",start block:" + startBlk + "offset blk:" + offsetBlk);
    }

}
