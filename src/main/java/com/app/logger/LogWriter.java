/*
 * Buffers log lines in memory as a ring of 10000 slots of 512 bytes, and passes each block through
 * LogUtil.encode before appending it to the log file once the block fills. Each LogWriter carries
 * one message, and run routes it by flag bits to logcat, to the file buffer or to a notify hook.
 * initBuffers must run before any file write, because writeLine reads the slot lists it creates
 * without null checks. finish queues the current slot if it holds fewer than 512 bytes. File
 * output runs on one background thread, in the order blocks were queued.
 */
package com.app.logger;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.app.logcore.FileUtil;
import com.app.logcore.LogPaths;
import com.app.logcore.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/////写日志到文件
public class LogWriter implements Runnable
{
    /**
     * Count of filled bytes for each slot, parallel to blocks; 512 means that slot was already
     * encoded and queued.
     */
    private static ArrayList<Integer> sizes;
    /**
     * Slot being filled now; advances by one, modulo 10000, each time a block fills.
     */
    private static int index;
    private static ArrayList<byte[]> blocks;
    private static File logFile;
    private static FileOutputStream outputStream;
    /**
     * One worker thread, so queued blocks are appended in submission order and file I/O stays off
     * the caller's thread.
     */
    private static final ExecutorService writerExecutor = Executors.newSingleThreadExecutor();
    private String message;
    private String tag;
    private Context context;
    private int flags;

    public LogWriter(final Context context, final String tag, final String message, final int flags) {
        this.context = context;
        this.message = message;
        this.tag = tag;
        this.flags = flags;
    }

    /**
     * Creates both lists once, with 10000 zero sizes and null slots, but resets index to 0 on
     * every call, so later lines refill slots from the first one.
     */
    public static void initBuffers(final Context context) throws IOException {
        if (LogWriter.blocks == null) {
            LogWriter.blocks = new ArrayList<byte[]>();
            LogWriter.sizes = new ArrayList<Integer>();
            for (int i = 0; i < 10000; ++i) {
                LogWriter.sizes.add(0);
                LogWriter.blocks.add(null);
            }
        }
        LogWriter.index = 0;
    }

    @Override
    public void run() {
        // Nothing is logged without a context, tag and message; TextUtils treats an empty string
        // as missing.
        if (this.context == null || TextUtils.isEmpty(this.message) || TextUtils.isEmpty(this.tag)) {
            return;
        }
        // flags is a bit set: 0x1 logcat, 0x2 file buffer, 0x4 notifyLog; bits combine, so 3 does
        // the first two.
        if ((this.flags & 0x1) > 0) {
            Log.d(this.tag, this.message);
        }
        if ((this.flags & 0x2) > 0) {
            try {
                this.writeLine("ms:" + System.currentTimeMillis() + " [" + this.tag + "]" + this.message);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if ((this.flags & 0x4) > 0) {
            this.notifyLog(this.tag, this.message);
        }
    }

    private void notifyLog(final String tag, final String message) {
    }

    // Appends the line to the current 512-byte block; a full block is encoded and written to the log file,
    // and any overflow goes to the start of the next block in the ring.
    private void writeLine(final String s) throws IOException {
        // LogPaths caches the path, so repeated calls resolve to the same file; the writer thread
        // reads this static field.
        LogWriter.logFile = new File(LogPaths.getLogPath(this.context));
        if (!LogWriter.logFile.exists() || LogWriter.logFile.isDirectory()) {
            FileUtil.prepareFile(LogWriter.logFile);
            LogWriter.logFile.createNewFile();
        }
        int size = LogWriter.sizes.get(LogWriter.index);
        byte[] array = LogWriter.blocks.get(LogWriter.index);
        if (array == null) {
            array = new byte[512];
            LogWriter.blocks.set(LogWriter.index, array);
        }
        int index;
        // A slot already at 512 bytes is refilled from offset 0.
        if (size == 512) {
            index = 0;
        }
        else {
            index = size;
        }
        final String string = this.buildHeader() + s + "\n";
        Log.d("ContentValues", "combine msg:" + string);
        // Lengths are counted in bytes of the default charset, so one multibyte character takes
        // several bytes of the block.
        int n = string.getBytes().length;
        int n2 = index + n;
        int n3;
        // With 500 bytes filled and a 30-byte line, n2 is 530, so n3 is 18 spilled bytes and n is
        // 12, enough to complete this block.
        if (n2 > 512) {
            n3 = n2 - 512;
            n -= n3;
        }
        else {
            n3 = 0;
        }
        final ByteBuffer wrap = ByteBuffer.wrap(string.getBytes());
        wrap.get(array, index, n);
        int n4 = index + n;
        LogWriter.sizes.set(LogWriter.index, n4);
        // The encoded block replaces the raw bytes in its slot and index moves to the next slot
        // before the block is queued.
        if (n4 >= 512) {
            byte[] encoded = LogUtil.encode(array);
            LogWriter.blocks.set(LogWriter.index, encoded);
            LogWriter.index = (LogWriter.index + 1) % 10000;
            writeBlock(encoded);
        }
        // Spilled bytes fill the next slots, reusing any array already there; each slot that fills is written out.
        while (n3 > 0) {
            byte[] array2 = LogWriter.blocks.get(LogWriter.index);
            if (array2 == null) {
                array2 = new byte[512];
            }
            // Each pass takes at most one block, so a line longer than 512 bytes spreads over
            // several slots.
            final int n5 = Math.min(n3, 512);
            wrap.get(array2, 0, n5);
            LogWriter.blocks.set(LogWriter.index, array2);
            LogWriter.sizes.set(LogWriter.index, n5);
            n3 -= n5;
            if (n5 >= 512) {
                byte[] encoded2 = LogUtil.encode(array2);
                LogWriter.blocks.set(LogWriter.index, encoded2);
                LogWriter.index = (LogWriter.index + 1) % 10000;
                writeBlock(encoded2);
            }
        }
    }

    public static void finish() throws IOException {
        Log.d("ContentValues", "wrap up");
        // A slot at exactly 512 was already queued by writeLine; any other size is encoded and
        // queued now.
        if (LogWriter.sizes.get(LogWriter.index) != 512) {
            byte[] encoded = LogUtil.encode(LogWriter.blocks.get(LogWriter.index));
            writeBlock(encoded);
        }
    }

    private String buildHeader() {
        // The leading newline, together with the newline that ends the previous line, puts a blank
        // line before each process-thread-time header.
        return "\n" + Process.myPid() + "-" + Process.myTid() + " " + LogUtil.getTimeString() + " ";
    }

    /**
     * Each block is queued to a single writer thread that reopens the file in append mode and closes it
     * after writing.
     */
    private static void writeBlock(final byte[] array) {
        writerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // logFile is read when the task runs rather than when it was queued.
                    LogWriter.outputStream = new FileOutputStream(LogWriter.logFile, true);
                    LogWriter.outputStream.write(array);
                    LogWriter.outputStream.flush();
                    LogWriter.outputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

}
