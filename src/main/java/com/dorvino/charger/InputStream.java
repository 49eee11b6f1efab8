/*
 * Presents a file stored on the charger as a seekable java.io.InputStream by fetching page-aligned
 * windows of 512-byte blocks through ChargerOperationService and answering reads from the last
 * window held in memory. EntryParameters turns the FileEntry's signature and thumbnail size into
 * block geometry, calRealReadBlock maps a payload position to a page-aligned request,
 * readFromCharger sends it and spins until the asynchronous callback fills cacheData, and
 * withCacheRead decides whether a read comes from cache, partly from cache, or from a new fetch.
 * Callers position the stream with skip, which sets an absolute payload offset, then read; close
 * and emptyThis stop further reads.
 */
package com.dorvino.charger;

import android.os.Bundle;

import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.service.ChargerOperationService;

import common.util.sortlist.AppLogger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class InputStream extends java.io.InputStream implements Closeable {
    /**
     * Block geometry of one charger file: the start block and block count read as big-endian ints
     * at bytes 4 and 8 of the Base64-decoded signature, and how many whole blocks the leading
     * thumbnail occupies, which reads skip to reach the payload.
     */
    public class EntryParameters {
        public int startBlock;
        public int blockCount;
        public long size;
        public int thumbSize;
        public int thumbBlockCount;
        public long payloadSize;
        private Charger.FileEntry mFileEntry;//这个地址要保存，用来配置该文件的chunk size和偏移量

        public void StreamParameters_in(int sb, int bc, long sz, int ts, int tbc, long ps, Charger.FileEntry fe) {
            startBlock = sb;
            blockCount = bc;
            size = sz;
            thumbSize = ts;
            thumbBlockCount = tbc;
            payloadSize = ps;
            mFileEntry = fe;
        }

        /**
         * The value is passed through unchanged; readFromCharger gives it a block count, not
         * bytes.
         */
        public void setChunkSize(int value) {
            mFileEntry.setChunkSize(value);
        }

        /**
         * Converts a byte offset to a block index by truncating division, e.g. 102400 / 512 =
         * block 200; callers pass page-aligned offsets, so no remainder is lost there.
         */
        public void setOffsetByte(long value) {
            mFileEntry.setOffsetBlock((int) (value / InputStream.BLOCK_SIZE));
        }

        public EntryParameters(Charger.FileEntry fe) {
            byte[] sig = base64Decode(fe.getSignature());
            int sb = readInt(sig, 4);
            int bc = readInt(sig, 8);
            long sz = fe.getSize();
            int ts = fe.getThumbSize();
            // Rounds up: a 1000-byte thumbnail is 1 full block plus a 488-byte remainder, so 2
            // blocks, and the payload size becomes size minus 1024.
            int tbc = (ts / InputStream.BLOCK_SIZE) + (ts % InputStream.BLOCK_SIZE == 0 ? 0 : 1);
            long ps = sz - InputStream.BLOCK_SIZE * tbc;
            AppLogger.debug(TAG, "FileEntry:startBlock=" + sb + ";blockCount=" + bc + ";size=" + sz + ";thumbSize=" + ts + ";thumbBlockCount=" + tbc + ";payloadSize=" + ps);
            StreamParameters_in(sb, bc, sz, ts, tbc, ps, fe);
        }

        private byte[] base64Decode(String data) {
            return android.util.Base64.decode(data.getBytes(), android.util.Base64.DEFAULT);
        }

        // Big-endian 32-bit integer at the given offset
        private int readInt(byte[] data, int offset) {
            int ret = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | (data[offset + 3] & 0xff);
            return ret;
        }
    };

    /**
     * Each instance takes a new code from RequestCode, which initFe stamps on the FileEntry.
     */
    private final int REQUEST_CODE_CHARGER = RequestCode.next();
    /**
     * Results of checkCacheDataAll: no overlap, the whole request inside the cached window, or a
     * request that starts inside it but runs past its end.
     */
    private static final int NO_DATA_IN_CACHE = 0;
    private static final int WHOLE_DATA_IN_CACHE = 1;
    private static final int PART_DATA_IN_CACHE = 2;

    /**
     * empty marks a stream that yields no data (null entry or emptyThis); datain marks one built
     * from a byte array.
     */
    boolean empty, datain;
    private ChargerOperationService mChargerService;

    private Charger.FileEntry fe = null;
    /**
     * Next payload byte to return, counted from the end of the thumbnail blocks; skip sets it and
     * each read advances it by the requested count.
     */
    private long currentReadPos;

    private boolean readResult;
    byte data[];
    /**
     * Payload offset of cacheData[0]; -1 means nothing has been cached yet.
     */
    long cacheStart;
    byte cacheData[];
    /**
     * True until the first fetch callback arrives; while true, calRealReadBlock uses a 51,200-byte
     * minimum request instead of CACHESIZE, so the first fetch is smaller.
     */
    private boolean firstTime;
    /**
     * Raised by the reading thread before a request and cleared by the service callback; volatile
     * so the spinning loops in readFromCharger and close see the callback thread's write.
     */
    private volatile boolean readlock = false;
    private volatile boolean closed = false;

    EntryParameters streamParameters;
    /**
     * Outputs of calRealReadBlock: page-aligned byte offset of the request, bytes to drop from the
     * front of the reply, requested length in blocks, and totalValid, the number of bytes copied
     * into cacheData.
     */
    long chargeReadStart, chargeInnerSkip;
    int chargeReadLengthB, totalValid;
    /**
     * 51,200 bytes, i.e. 100 blocks per page; request starts are aligned to it and request lengths
     * are whole pages.
     */
    public static int PAGE_DATA_SIZE = 50 * 1024;
    public static int BLOCK_SIZE = 512;
    /**
     * 2,048,000 bytes, the minimum fetch after the first one.
     */
    private int CACHESIZE = BLOCK_SIZE * 1000 * 4;
    private String TAG = "InputStream";
    java.io.InputStream fileStream;
    static FileInputStream usbIn;

    /**
     * A null entry yields an empty stream that answers -1 and length 0 without touching the
     * service.
     */
    public InputStream(Charger.FileEntry fileEntry) {
        empty = false;
        datain = false;
        if (fileEntry == null) {
            empty = true;
            return;
        }
        mChargerService = ((MyApplication) MyApplication.getMyContext()).getChargerService();
        initFe(fileEntry);
    }

    /**
     * Copies the array so later changes by the caller do not affect length().
     */
    public InputStream(byte[] data) {
        AppLogger.debug(TAG, "init byte inputstream");
        empty = false;
        datain = true;
        this.data = Arrays.copyOf(data, data.length);
    }

    /**
     * Maps a payload position to a charger request: adds the thumbnail bytes, rounds down to a
     * page boundary, keeps the remainder as chargeInnerSkip, and asks for max(count, cache) bytes
     * plus the skipped blocks, rounded down to whole pages and then one more page. Example: skip
     * 0, two thumbnail blocks, first read: start 0, inner skip 1024 (2 blocks), length 51200 bytes
     * = 100 blocks, so (100 + 2) / 100 * 100 + 100 = 200 blocks.
     */
    private void calRealReadBlock(long skip, int count, boolean first) {
        long thumbSkipB = streamParameters.thumbBlockCount * BLOCK_SIZE;
        int cache = CACHESIZE;
        if (first) cache = BLOCK_SIZE * 100;
        chargeReadStart = ((skip + thumbSkipB) / PAGE_DATA_SIZE) * PAGE_DATA_SIZE;
        chargeInnerSkip = (int) (skip + thumbSkipB - chargeReadStart);
        int innerSkipBlock = 0;
        if(chargeInnerSkip>0) innerSkipBlock = (int) (chargeInnerSkip / BLOCK_SIZE);
        int length = count;
        // Raises small requests to the cache minimum; a larger request keeps its own size.
        if (length <= cache) length = cache;
        int pagePerRead = PAGE_DATA_SIZE / BLOCK_SIZE;
        chargeReadLengthB = (((int) (length / BLOCK_SIZE) + innerSkipBlock) / pagePerRead) * pagePerRead + pagePerRead;

        AppLogger.debug(TAG, "Cal read skip " + skip + " thumb block:" + streamParameters.thumbBlockCount + " start:" + chargeReadStart + " charge start skip:" + chargeInnerSkip + " length block:" + chargeReadLengthB);
    }

    /**
     * Adopts the array itself as the window beginning at payload offset start.
     */
    private void cacheAllValid(byte data[], long start) {
        cacheData = data;
        cacheStart = start;
    }

    /**
     * Boundaries are strict: a read starting exactly at cacheStart counts as not cached and
     * triggers a fresh fetch, and one ending exactly at the window's end counts as partial. With a
     * window of length 101376 at 0, start 100 count 100 is WHOLE and start 101000 count 1000 is
     * PART.
     */
    private int checkCacheDataAll(long start, int count) {
        if (cacheStart < 0) return NO_DATA_IN_CACHE;
        if (cacheData == null) return NO_DATA_IN_CACHE;
        if (start > cacheStart && start < cacheStart + cacheData.length) {
            if ((start + count) < (cacheStart + cacheData.length)) {
                return WHOLE_DATA_IN_CACHE;
            } else {
                return PART_DATA_IN_CACHE;
            }
        } else {
            return NO_DATA_IN_CACHE;
        }
    }

    /**
     * Points the FileEntry at byte offset skip (converted to blocks) and a chunk of length blocks,
     * sends the request, then holds the calling thread until the callback has copied totalValid
     * bytes, taken from chargeInnerSkip bytes into the reply, into cacheData, or until close;
     * cacheData and totalValid must be prepared first.
     */
    private synchronized void readFromCharger(long skip, int length) {
        streamParameters.setOffsetByte(skip);
        streamParameters.setChunkSize(length);
        ChargerOperationCallback.CallbackReadFileStreaming callback = new ChargerOperationCallback.CallbackReadFileStreaming() {
            @Override
            public void onChargerReadFileStreaming(Bundle data) {
                AppLogger.debug(TAG, "onChargerReadFileStreaming,firstTime" + firstTime);
                // After close the reply is dropped, but readlock is still cleared so close, which
                // waits on it, can return.
                if (closed) {
                    readlock = false;
                    return;
                }
                // Later fetches use the full CACHESIZE minimum.
                if (firstTime) {
                    firstTime = false;
                }

                String actionResult = data.getString("ACTION_RESULT");
                if (actionResult.equals("RESULT_OK")) {
                    Charger.FileEntry fe = (Charger.FileEntry) data.get("RESULT_DATA");
                    byte[] recv = ((Charger.FileEntry) data.get("RESULT_DATA")).getRawData();
                    AppLogger.debug(TAG, "stream read,readStreamingPartialFile callback,offset:" + fe.getOffsetBlock() + "chunk size:" + fe.getChunkSize() + "Charger action read complete.start:" + currentReadPos + " skip:" + chargeInnerSkip + ", totalvalid:" + totalValid);
                    // Dropping the leading chargeInnerSkip bytes makes cacheData[0] the payload
                    // byte at the requested position.
                    System.arraycopy(recv, (int) chargeInnerSkip, cacheData, 0, totalValid);
                    readResult = true;
                } else {
                    readResult = false;
                    AppLogger.error(TAG, "read file failed: " + actionResult);
                }
                readlock = false;
            }
        };
        AppLogger.debug(TAG, "stream read,readStreamingPartialFile,offset:" + fe.getOffsetBlock() + "chunk size:" + fe.getChunkSize());
        // Raised before sending, so a callback that arrives before the loop starts cannot be
        // overwritten afterwards, which would leave the loop spinning.
        readlock = true;
        mChargerService.readStreamingPartialFile(fe, new ChargerOperationCallback(ChargerAction.READ_FILE_FOR_STREAMING, callback));
        // Busy-wait until the callback releases the lock or the stream is closed
        while (readlock && !closed) {
        }
    }

    /**
     * Fills buf from index 0 with count bytes at currentReadPos, answering from the cached window
     * when it covers the start and fetching a new window otherwise.
     */
    private synchronized int withCacheRead(byte[] buf, int start, int count) throws IOException {
        long startPos = currentReadPos;
        int int_cs = checkCacheDataAll(startPos, count);
        long startFront, startBack;
        if (int_cs == WHOLE_DATA_IN_CACHE) {
            //full buffer be filled
            System.arraycopy(cacheData, (int) (startPos - cacheStart), buf, 0, count);
            currentReadPos += count;
            AppLogger.debug(TAG, "current read pos 3:" + currentReadPos);
            return count;
        }
        if (int_cs == PART_DATA_IN_CACHE) {
            // Example: window of 101376 bytes at 0, startPos 100000, count 4096: back = 4096 +
            // 100000 - 101376 = 2720 bytes come from a new window starting at 101376, and the
            // first 1376 from the current one.
            long back = count + startPos - (cacheStart + cacheData.length);
            startFront = (startPos - cacheStart);
            startBack = cacheStart + cacheData.length;
            System.arraycopy(cacheData, (int) startFront, buf, 0, count - (int) back);
            calRealReadBlock(startBack, count, firstTime);
            // Bytes the fetch yields after dropping chargeInnerSkip, e.g. 200 blocks with a
            // 1024-byte inner skip gives 102400 - 1024 = 101376; an odd value loses one byte so
            // the length stays even.
            totalValid = (int) (chargeReadLengthB * BLOCK_SIZE - chargeInnerSkip);
            if (totalValid % 2 == 1) totalValid--;
            AppLogger.debug(TAG, "total valid 1:" + totalValid);
            // A fresh array is assigned before the fetch because the callback copies into whatever
            // cacheData refers to at that moment.
            cacheData = new byte[totalValid];
            byte[] data = new byte[chargeReadLengthB * BLOCK_SIZE];
            fe.setRawData(data);
            readFromCharger(chargeReadStart, chargeReadLengthB);
            System.arraycopy(cacheData, 0, buf, count - (int) back, (int) back);
            cacheAllValid(cacheData, startBack);
            currentReadPos += count;
            AppLogger.debug(TAG, "current read pos 4:" + currentReadPos);
            AppLogger.debug(TAG, "stream read,continue read new start:" + startBack + " next start will be:" + (startBack + cacheData.length));
            return count;
        }
        //no data
        calRealReadBlock(startPos, count, firstTime);
        totalValid = (int) (chargeReadLengthB * BLOCK_SIZE - chargeInnerSkip);
        if (totalValid % 2 == 1) totalValid--;
        AppLogger.debug(TAG, "total valid 2:" + totalValid);
        cacheData = new byte[totalValid];
        byte[] data = new byte[chargeReadLengthB * BLOCK_SIZE];
        fe.setRawData(data);
        readFromCharger(chargeReadStart, chargeReadLengthB);
        System.arraycopy(cacheData, 0, buf, 0, count);

        cacheAllValid(cacheData, currentReadPos);

        currentReadPos += count;
        AppLogger.debug(TAG, "current read pos 5:" + currentReadPos);
        // A failed fetch is reported as -1, although currentReadPos has already advanced.
        if (readResult) return count;
        else return -1;
    }

    /**
     * Treats count as an absolute payload offset rather than a distance from the current position,
     * and returns 0 whenever it does not throw; the cache is untouched, so the next read decides
     * whether the window still covers the new position.
     */
    public long skip(long count) throws IOException {
        if (fe != null) {
            // A value equal to the file size is accepted.
            if (count > fe.getSize()) {
                throw new IOException("Skip length is bigger than file size.");
            }
            AppLogger.debug(TAG, "stream read,set skip:" + count);
            currentReadPos = count;
            AppLogger.debug(TAG, "current read pos 6:" + currentReadPos);
        } else {
            if (fileStream != null) {
                AppLogger.info(TAG, "skip length = " + count);
                fileStream.skip(count);
            } else {
                AppLogger.info(TAG, "set skip " + count);
                currentReadPos = count;
                AppLogger.debug(TAG, "current read pos 1:" + currentReadPos);
            }
            return 0;
        }
        return 0;
    }

    /**
     * For charger entries this is the entry's whole size, thumbnail blocks included, not
     * payloadSize.
     */
    public long length() {
        if (empty) return 0;
        if (datain) return data.length;
        if (fe != null) {
            return fe.getSize();
        } else {
            return 0;
        }
    }

    /**
     * Binds the stream to its entry once; a second call is ignored. cacheStart -1 makes the first
     * read fetch, and firstTime makes that fetch the smaller one; usbIn is static, so every
     * instance shares the last value stored.
     */
    void initFe(Charger.FileEntry fe) {
        if (this.fe != null) {
            AppLogger.debug(TAG, "init InputStream twice!!!");
            return;
        }
        this.fe = fe;
        usbIn = mChargerService.getUsbInputStream();
        streamParameters = new EntryParameters(this.fe);
        this.fe.setRequestCode(REQUEST_CODE_CHARGER);
        currentReadPos = 0;
        cacheData = new byte[CACHESIZE];
        cacheStart = -1;
        firstTime = true;
    }

    /**
     * Returns -1 when the stream is empty or has no entry, which covers byte-array streams and
     * closed streams.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        AppLogger.debug(TAG, "stream read, start:" + off + ",length:" + len);
        if (empty) return -1;
        if (fe != null) {
            return withCacheRead(b, off, len);
        } else return -1;

    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masks to 0..255 so a 0xFF byte is not mistaken for end of stream.
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    /**
     * Later read calls return -1; httpInterface uses this to retire the stream of the previous
     * range response.
     */
    public void emptyThis() {
        empty = true;
    }

    @Override
    public void close() {
        // Setting closed first lets a spinning readFromCharger exit and makes a late callback drop
        // its reply; clearing fe makes later reads return -1; the loop then blocks until any
        // outstanding callback has cleared readlock.
        closed = true;
        fe = null;
        while (readlock) {
        }
        AppLogger.debug(TAG, "inputstream closed. " + Thread.currentThread().getName());
    }
}
