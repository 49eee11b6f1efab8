/*
 * Drives a USB accessory storage device. open finds an accessory whose manufacturer contains
 * MANUFACTURER, checks the app's certificate digest and wraps the accessory descriptor in stream
 * wrappers that every later transfer uses. Each command stores a copy of the caller's entry in
 * mCurrentEntry or mCurrentMeta, packs a 512-byte block and calls a native method; the matching
 * on...Completed method then posts a Bundle keyed by REQUEST_CODE, ACTION_RESULT and RESULT_DATA
 * to the listener. Bulk data moves in chunks of up to 16000 blocks of 512 bytes. There is one
 * current entry, one stream pair and one cancel flag, so commands run one at a time after open.
 */
package com.dorvino.charger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.FileMetaInfo;

import common.util.CommonUtils;
import common.util.sortlist.AppLogger;
import common.util.sortlist.Md5Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance, handed out by getDefaultCharger, holds the open accessory streams and the state of
 * the command in progress. Every caller shares that state, so a new command replaces the entry
 * whose request code an earlier command's result will carry.
 */
@SuppressWarnings("unused")
public class Charger {
    /**
     * Action posted through {@link ActionListener}
     */
    public static final String ACTION_RESULT = "ACTION_RESULT";
    /**
     * Bundle key for the int request code. Handlers copy it from mCurrentEntry or mCurrentMeta at
     * completion time, so a listener can match each result to the call that asked for it.
     */
    public static final String REQUEST_CODE = "REQUEST_CODE";
    /**
     * Values for the ACTION_RESULT key. Handlers that get a numeric code map only RESULT_CODE_OK
     * to RESULT_OK; any other code becomes "Error: " followed by the code, e.g. "Error: -1".
     */
    public static final String RESULT_OK = "RESULT_OK";
    public static final String RESULT_CANCEL = "RESULT_CANCEL";
    public static final String RESULT_NO_PERMISSION = "RESULT_NO_PERMISSION";
    public static final String RESULT_INVALID_SIGNATURE = "RESULT_INVALID_SIGNATURE";
    public static final String RESULT_NO_CHARGER = "RESULT_NO_CHARGER";
    public static final String RESULT_IO_ERROR = "RESULT_IO_ERROR";

    /**
     * The manufacturer filter used to find out Hardisk.
     */
    public final static String MANUFACTURER = "dorvino";

    /**
     * Size of every record in file-list, file-label and meta replies; the parsers step through a
     * reply in strides of this many bytes.
     */
    private final static int META_SIZE = 512;
    /**
     * Offset inside a 512-byte file record where the tag, version, header and type bytes begin.
     * The thumbnail size, id, parent, three time fields and phone tag id follow.
     */
    public final static int FILE_ENTRY_DATA_OFFSET = 64;
    private final static int FILE_LABEL_DATA_OFFSET = 64;
    /**
     * Written into byte 65 of every upload header and property write. parseFileEntry reads tag
     * data only from records whose version is above 2, and these writers always put tag data after
     * the name.
     */
    private final static int FILE_ENTRY_VERSION = 3;
    public final static int BLOCK_SIZE = 512;
    /**
     * Upload chunk size in bytes: 16000 × 512 = 8,192,000. Downloads count the same chunk in
     * blocks through CHUNK_BLOCKS. This field is not final, so changing it alters upload chunks
     * but not download chunks.
     */
    public static int CHUNK_BLOCK_SIZE = 16000 * BLOCK_SIZE;
    private final static int CHUNK_BLOCKS = 16000;
    /**
     * getNameData trims a name until its UTF-8 form is at most this many bytes, so its length
     * always fits the single length byte stored at FILE_ENTRY_LABEL_OFFSET.
     */
    private final static int MAX_NAME_LENGTH = 254;
    /**
     * Longest label accepted by setLabel, writeFileProperty and writeMeta. parseFileEntry
     * allocates a buffer of this size and fills at most one byte fewer, leaving the last byte
     * zero.
     */
    public final static int MAX_LABEL_LENGTH = 97;
    public final static int MAX_FILE_DETAIL_LENGTH = 63;

    /**
     * Returned by getNameData for a null name or an encoding failure, so the length byte written
     * for a missing name is zero.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    /**
     * The tag for logging
     */
    private final static String TAG = "Charger";
    /**
     * Device-model flags computed once at class load from Build fields. Together with the similar
     * flag declared below, they choose the copy buffer size in write(InputStream, OutputStream).
     */
    private static final boolean XIAOMI3 = Build.MANUFACTURER.trim().equalsIgnoreCase("xiaomi") && Build.MODEL.trim().equalsIgnoreCase("MI 3");
    private static final boolean LETV = Build.MANUFACTURER.toLowerCase().equals("letv");
    /**
     * Created lazily by getDefaultCharger and never replaced, so the same object, listener field
     * and stream fields are reused across connections.
     */
    private static Charger instance;
    public static final String RESULT_NO_THUMBNAIL = "RESULT_NO_THUMBNAIL";
    /**
     * Numeric success code that completion handlers compare against. Any other value, including
     * RESULT_CODE_FAIL which the Java error paths pass, is reported as an "Error: " string.
     */
    private static final int RESULT_CODE_OK = 100;
    private static final int RESULT_CODE_FAIL = -1;
    public static final String RESULT_PROPERTY_CMD = "RESULT_PROPERTY_CMD";
    public static final String RESULT_TOTAL_SIZE = "RESULT_TOTAL_SIZE";
    public static final String RESULT_FREE_SIZE = "RESULT_FREE_SIZE";
    public static final String RESULT_VERSION_CODE = "RESULT_VERSION_CODE";
    public static final String RESULT_MAX_VERSION = "RESULT_MAX_VERSION";
    public static final String RESULT_TARGET_VERSION = "RESULT_TARGET_VERSION";
    public static final String RESULT_MIN_VERSION = "RESULT_MIN_VERSION";
    public static final String RESULT_EMMC_PROC_SN = "RESULT_EMMC_PROC_SN";
    public static final String RESULT_CPU_ID_1 = "RESULT_CPU_ID_1";
    public static final String RESULT_CPU_ID_2 = "RESULT_CPU_ID_2";
    public static final String RESULT_CPU_ID_3 = "RESULT_CPU_ID_3";
    public static final String RESULT_CPU_ID_3in1 = "RESULT_CPU_ID_3in1";
    public static final String RESULT_DEVICE_NAME = "RESULT_DEVICE_NAME";
    public static final String RESULT_HARD_VER_MAX = "RESULT_HARD_VER_MAX";
    public static final String RESULT_HARD_VER_MIN = "RESULT_HARD_VER_MIN";
    public static final String RESULT_BATTERY_CALIBRATION = "RESULT_BATTERY_CALIBRATION";
    public static final String RESULT_EMMC_MODE = "RESULT_EMMC_MODE";
    public static final String RESULT_USER_PASSWORD_IS_SET = "RESULT_USER_PASSWORD_IS_SET";
    public static final String RESULT_LABEL_VER = "RESULT_LABEL_VER";
    public static final String RESULT_LABEL_COUNT = "RESULT_LABEL_COUNT";
    public static final String RESULT_FILE_LIST_COUNT = "RESULT_FILE_LIST_COUNT";
    public static final String RESULT_ADK_FLAG = "RESULT_ADK_FLAG";
    public static final String RESULT_DATA = "RESULT_DATA";
    public static final String RESULT_DISK_FULL = "RESULT_DISK_FULL";
    public static final String RESULT_USER_FILE_LABEL_VER = "RESULT_USER_FILE_LABEL_VER";
    public static final String RESULT_BATTERY_LEVEL = "RESULT_BATTERY_LEVEL";

    /**
     * Slice size cryptoWriteTo uses when it reads through the crypto wrapper.
     */
    private static final int BUFFER_SIZE = 512;
    /**
     * Upper bound in bytes for payloads sent by upgrade and the label writers. Sizes are held in
     * an int and written with intToBytes into a 4-byte field.
     */
    private static final int MAX_FILE_SIZE = 1262485504;
    /**
     * Offset of the name-length byte in a 512-byte file record. The name starts at the next byte,
     * and the 16-byte MD5 sits just before it, at offsets 144 to 159.
     */
    private static final int FILE_ENTRY_LABEL_OFFSET = 160;
    private static final boolean REDMI_NOTE2 = Build.MANUFACTURER.trim().equalsIgnoreCase("xiaomi") && Build.MODEL.trim().equalsIgnoreCase("Redmi Note 2");

    static {
        // Runs at class initialization: logs the device flags and loads the native library behind
        // every native command below. If loading fails, class initialization fails and no Charger
        // can be used.
        AppLogger.info(TAG, "XIAOMI3: " + XIAOMI3 + " | LETV: " + LETV);
        System.loadLibrary("dorvino-charger");
    }

    /**
     * Cleared by onUsbClosed and set by setConnected; sendChunkDataToCloud sends nothing while it
     * is false. Volatile so a change made on one thread is seen by others.
     */
    private volatile boolean isConnected = false;


    /**
     * Buffered layer over mUsbOutputStream that the upload path writes to. Every write is followed
     * by flush, so bytes reach the accessory before the next command is issued.
     */
    private BufferedOutputStream bufferOutputStream;

    /**
     * Refers to the same wrapper object as mUsbOutputStream; open assigns both from one
     * construction.
     */
    private FileOutputStream mCryptoOutputStream;

    /**
     * The USB input wrapper, typed as the wrapper so setHandlerOnException and cryptoRead can be
     * called; mCryptoInputStream points at the same object.
     */
    private FileInputStreamCryptoWrapper mUsbInputStream;

    private FileOutputStreamCryptoWrapper mUsbOutputStream;

    /**
     * Descriptor returned by UsbManager.openAccessory. Both stream wrappers read and write through
     * it, and close releases it first.
     */
    private ParcelFileDescriptor mFileDescriptor;

    private FileInputStream mCryptoInputStream;


    /**
     * Local file that the download path fills. It is opened per download and closed when the last
     * chunk or a cancellation ends the loop.
     */
    private BufferedOutputStream mOutputStreamToSave;
    /**
     * Shallow copy of the entry for the command in progress. Completion handlers read its request
     * code and, for some commands, return it as RESULT_DATA.
     */
    private FileEntry mCurrentEntry;
    /**
     * Meta entry stored by readFileListInfo and deleteMeta. Their handlers, and
     * onWriteMetaCompleted, take the request code from here.
     */
    private MetaEntry mCurrentMeta;
    /**
     * Source of upload content. handleFirstChunk opens it only when mReadFile is null, and
     * closeFileWrite closes both fields and sets them to null.
     */
    private BufferedInputStream bufferReadFile;
    private FileInputStream mReadFile = null;
    /**
     * Content bytes of the current upload already sent. sendChunkDataToCloud advances it, and
     * writeBody subtracts it from the file size to size the next chunk.
     */
    private long mTransitSingleFileSize = 0;
    /**
     * Running total of payload bytes moved in either direction, kept across commands for progress
     * reporting; only setTotalTransactionSize(0) resets it.
     */
    private long mTotalTransactionSize = 0;
    /**
     * Bytes written into local files by downloads; it is reset together with the transaction
     * total.
     */
    private long mTotalWriteSize = 0;
    /**
     * Padded thumbnail bytes sent by uploads, counted separately from content bytes.
     */
    private long mTotalHeaderTransactionSize = 0;
    /**
     * Timestamp refreshed after each transferred chunk; setOperationTime never stores the same
     * value twice in a row.
     */
    private long operationTime;
    /**
     * Hex certificate digest that passed the check in open.
     */
    private String mSignature = "";

    private ActionListener mListener;
    /**
     * True from a successful open until onUsbClosed. While it is set, open reports RESULT_OK at
     * once without reopening.
     */
    private volatile boolean opening;
    public boolean isInDebug = false;
    /**
     * MD5 accumulated over upload content when the entry arrives without a digest.
     * checkMD5AndThumbData creates it, and writeSingleFile finalizes it.
     */
    private MessageDigest streamFileDigest = null;
    /**
     * Set by cancelOperation and checked between chunks by the download and upload loops, which
     * reset it after posting RESULT_CANCEL.
     */
    private boolean isCancelled = false;

    /**
     * Default constructor.
     */
    private Charger() {
        HandlerThread chargerHandlerThread = new HandlerThread("ChargerHandlerThread");
        chargerHandlerThread.start();
        isInDebug = isApkInDebug();
    }

    /**
     * Handles Charger close
     *
     * @param action Charger action
     * @param data   {@link Bundle} containing additional information for the action
     */
    private void handleChargerClose(ChargerAction action, Bundle data) {
        // Used only by notifyActionListener for CLOSE_CHARGER when no listener is set. The
        // application context is cast to MyApplication, and the event goes to its charger service
        // instead.
        MyApplication mContext = (MyApplication) MyApplication.getMyContext();
        mContext.getChargerService().onChargerActionPerformed(action, data);
    }

    private boolean isApkInDebug() {
        // Reads the debug flag from the application context, which must be a MyApplication or the
        // cast throws.
        MyApplication mContext = (MyApplication) MyApplication.getMyContext();
        return mContext.isApkInDebug();
    }

    /**
     * Gets the default charger.
     *
     * @return default charger
     */
    public synchronized static Charger getDefaultCharger() {
        // Synchronized on the class, so two threads calling for the first time at once still get
        // one instance.
        if (instance == null) {
            instance = new Charger();
        }
        return instance;
    }

    /**
     * Sets the action listener for operation
     *
     * @param listener {@link ActionListener}
     */
    public synchronized void setActionListener(ActionListener listener) {
        // Synchronized with notifyActionListener, so the listener is never swapped partway through
        // a notification; onUsbClosed clears it when a connection ends.
        mListener = listener;
    }

    /**
     * Notifies the action result
     *
     * @param action Charger action
     * @param data   {@link Bundle} containing additional information for the action
     */
    private synchronized void notifyActionListener(ChargerAction action, Bundle data) {
        AppLogger.debug(TAG, "notify listener:" + action);
        // Close events always reach a receiver: with no listener they go to the charger service.
        // Any other action posted without a listener is only logged.
        if (mListener == null && action == ChargerAction.CLOSE_CHARGER) {
            handleChargerClose(action, data);
        } else if (mListener != null) {
            mListener.onChargerActionPerformed(action, data);
        } else {
            AppLogger.info(TAG, "----- listener is null -----");
        }
    }

    /**
     * Receives the outcome of the USB permission prompt that open starts. When permission is
     * granted, open runs again with the mCurrentEntry stored before the prompt. When it is
     * refused, RESULT_NO_PERMISSION is posted with that entry's request code.
     */
    public void requestPermission(Context context, boolean isAuthorised) {
        if (isAuthorised)
            open(context, mCurrentEntry);
        else {
            notifyResult(ChargerAction.OPEN_CHARGER, RESULT_NO_PERMISSION, mCurrentEntry.getRequestCode());
        }
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Builds the minimal result Bundle, holding ACTION_RESULT and REQUEST_CODE and no RESULT_DATA.
     */
    private void notifyResult(ChargerAction action, String result, int requestCode) {
        Bundle data = new Bundle();
        data.putString(ACTION_RESULT, result);
        data.putInt(REQUEST_CODE, requestCode);
        notifyActionListener(action, data);
    }

    /**
     * Opens the charger.
     *
     * @param context  for get the sign
     * @param mCurrentEntry
     */
    public synchronized void open(Context context, FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "open charger");

        // A second open while streams are live returns RESULT_OK without touching them;
        // onUsbClosed must clear opening before a real reopen can happen.
        if (opening) {
            notifyResult(ChargerAction.OPEN_CHARGER, RESULT_OK,
                    mCurrentEntry.getRequestCode());
            return;
        }
        // The digest must pass either the native check or the fixed comparison. Otherwise
        // RESULT_INVALID_SIGNATURE is posted and no accessory is touched.
        String localSign = getSignatureMD5(context);
        if (!this.IsValidSignature(localSign)
                && !this.IsValidGoogleSignature(localSign)) {
            notifyResult(ChargerAction.OPEN_CHARGER, RESULT_INVALID_SIGNATURE,
                    mCurrentEntry.getRequestCode());
            return;
        }
        // Stored only after the check passes.
        mSignature = localSign;

        UsbManager manager = ((UsbManager) context.getSystemService(Context.USB_SERVICE));
        // getAccessoryList can return null; null and an empty array both give RESULT_NO_CHARGER.
        UsbAccessory[] accessories = manager.getAccessoryList();
        if ((accessories == null) || accessories.length == 0) {
            AppLogger.error(TAG, "no charger");
            notifyResult(ChargerAction.OPEN_CHARGER, RESULT_NO_CHARGER,
                    mCurrentEntry.getRequestCode());
        } else {
            // Only the first accessory whose manufacturer contains MANUFACTURER is handled. The
            // break after it ends the loop whether that accessory opened, failed or needed
            // permission. If none matches, no result is posted.
            for (UsbAccessory accessory : accessories) {
                String manufacturer = accessory.getManufacturer();
                // Case-sensitive substring match; accessories that report a null manufacturer are
                // skipped.
                if ((manufacturer != null)
                        && manufacturer.contains(MANUFACTURER)) {
                    if (manager.hasPermission(accessory)) {
                        // A null descriptor from openAccessory is reported as RESULT_IO_ERROR.
                        mFileDescriptor = manager.openAccessory(accessory);
                        if (mFileDescriptor != null) {
                            FileDescriptor fd = mFileDescriptor.getFileDescriptor();
                            // The input and output wrappers are built on the same descriptor. Both
                            // get the same exception handler, so an IO failure on either side
                            // calls onUsbClosed, which posts CLOSE_CHARGER and drops the listener.
                            mCryptoInputStream = new FileInputStreamCryptoWrapper(fd);
                            mUsbInputStream = (FileInputStreamCryptoWrapper) mCryptoInputStream;
                            USBExceptionHandler exceptionHandler = new USBExceptionHandler() {
                                @Override
                                public void onIOException() {
                                    AppLogger.debug(TAG, "usb io exception");
                                    Charger.this.onUsbClosed();
                                }
                            };
                            mUsbInputStream.setHandlerOnException(exceptionHandler);
                            mCryptoOutputStream = new FileOutputStreamCryptoWrapper(fd);
                            mUsbOutputStream = (FileOutputStreamCryptoWrapper) mCryptoOutputStream;
                            bufferOutputStream = new BufferedOutputStream(
                                    mUsbOutputStream);
                            mUsbOutputStream
                                    .setHandlerOnException(exceptionHandler);

                            // Set only after both streams and their handlers are in place; later
                            // open calls rely on it to skip straight to RESULT_OK.
                            opening = true;
                            AppLogger.info(TAG, "open is ok");
                            notifyResult(ChargerAction.OPEN_CHARGER, RESULT_OK,
                                    mCurrentEntry.getRequestCode());
                        } else {
                            AppLogger.error(TAG, "failed to open accessory");
                            notifyResult(ChargerAction.OPEN_CHARGER,
                                    RESULT_IO_ERROR,
                                    mCurrentEntry.getRequestCode());
                        }
                    } else {
                        // Without permission, the entry is kept for requestPermission and the
                        // system prompt is started through a broadcast PendingIntent. No result is
                        // posted here; the outcome arrives through requestPermission.
                        AppLogger.error(TAG, "no permission");
                        this.mCurrentEntry = mCurrentEntry;
                        manager.requestPermission(accessory, PendingIntent
                                .getBroadcast(context, 0, new Intent(
                                        "com.dorvino.usb.accessory.permission"),
                                0));
                    }
                    break;
                }
            }
        }
    }

    /**
     * Delegates the PIN comparison to the native library.
     */
    public boolean isPinMatch(int pin) {
        return checkPinMatch(pin);
    }

    /**
     * Case-insensitive comparison with one fixed digest string, the second way open accepts a
     * signing certificate.
     */
    private boolean IsValidGoogleSignature(String localSign) {
        if (("FD0820F76C8292EBEEB6C3E5ED317B08").equalsIgnoreCase(localSign)) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 when the native check accepts the app's certificate digest, 2 when only the fixed
     * digest matches, and -1 otherwise.
     */
    public int getSignatureType(Context context) {
        String localSign = getSignatureMD5(context);
        return IsValidSignature(localSign) ? 1 : IsValidGoogleSignature(localSign) ? 2 : -1;
    }

    /**
     * Hashes the first signing certificate with MD5 and renders it through BigInteger with signum
     * 1, so the digest reads as a positive number. toString(16) gives lowercase hex without
     * leading zeros, so a digest starting 0x0A yields 31 characters. Any lookup or hashing failure
     * is logged and an empty string is returned.
     */
    private String getSignatureMD5(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                byte[] certSign = signatures[0].toByteArray();
                if (certSign != null && certSign.length > 0) {
                    MessageDigest digest = MessageDigest.getInstance("MD5");
                    digest.update(certSign);
                    String signMD5 = new BigInteger(1, digest.digest()).toString(16);
                    return signMD5;
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithCause(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Closes the charger.
     */
    public synchronized void close() {
        AppLogger.info(TAG, "close charger");
        // Each resource is closed in its own try block so one failure does not stop the rest;
        // fields are set to null so a later close skips them.
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG,
                        "close mFileDescriptor error:" + e.getMessage(), e);
            }
            mFileDescriptor = null;
        }
        if (mUsbInputStream != null) {
            try {
                mUsbInputStream.close();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG,
                        "close mInputStrem error:" + e.getMessage(), e);
            }
            mUsbInputStream = null;
        }
        if (mUsbOutputStream != null) {
            try {
                mUsbOutputStream.close();
                bufferOutputStream.close();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG,
                        "close mOutputStrem error:" + e.getMessage(), e);
            }
            mUsbOutputStream = null;
        }
        // Runs even when nothing was open, so every close posts CLOSE_CHARGER and clears the
        // listener.
        onUsbClosed();
    }

    /**
     * Shared end of a connection for close and the USB exception handler. The listener is notified
     * before it is cleared, so the current listener still receives CLOSE_CHARGER. After that,
     * other results are only logged until setActionListener is called again.
     */
    private void onUsbClosed() {
        opening = false;
        isConnected = false;
        this.notifyActionListener(ChargerAction.CLOSE_CHARGER, new Bundle());
        mListener = null;
    }

    /**
     * Reads the property of charger. The result is posted via
     * {@link ActionListener}.
     *
     * @param mCurrentEntry identify the operation
     */
    public void readProperty(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "read property");
        assertOpen();
        // A copy is stored, so later changes the caller makes to its entry do not change the
        // request code reported on completion.
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        ReadProperty();
    }

    /**
     * Used to handle read property result.
     *
     * @param result byte array of property
     */
    private void onReadPropertyCompleted(byte[] result) {
        AppLogger.info(TAG, "onReadPropertyCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putInt(RESULT_PROPERTY_CMD, CommonUtils.bytesToInt(result, 0));
        data.putLong(RESULT_TOTAL_SIZE, CommonUtils.bytesToInt(result, 4) * 1024L);
        data.putLong(RESULT_FREE_SIZE, CommonUtils.bytesToInt(result, 8) * 1024L);
        data.putInt(RESULT_VERSION_CODE, CommonUtils.bytesToInt(result, 12)); // 12
        data.putInt(RESULT_MAX_VERSION, CommonUtils.bytesToInt(result, 16)); // 16
        data.putInt(RESULT_TARGET_VERSION, CommonUtils.bytesToInt(result, 20)); // 20
        data.putInt(RESULT_MIN_VERSION, CommonUtils.bytesToInt(result, 24)); // 24
        data.putInt(RESULT_EMMC_PROC_SN, CommonUtils.bytesToInt(result, 28)); // 28
        int cpustr_1 = CommonUtils.bytesToInt(result, 32);
        int cpustr_2 = CommonUtils.bytesToInt(result, 36);
        int cpustr_3 = CommonUtils.bytesToInt(result, 40);
        data.putInt(RESULT_CPU_ID_1, cpustr_1); // 32
        data.putInt(RESULT_CPU_ID_2, cpustr_2); // 36
        data.putInt(RESULT_CPU_ID_3, cpustr_3); // 40
        // The 12 bytes read above as three ints are also rendered as one hex string, so listeners
        // get the CPU id in both forms.
        String cpustr_3in1 = CommonUtils.bytesToHexString(result, 32, 12);
        AppLogger.info(TAG, "onReadPropertyCompleted cpustr :" + cpustr_3in1);
        data.putString(RESULT_CPU_ID_3in1, cpustr_3in1);
        String devname = null;
        try {
            // Sixteen bytes from offset 44 decode as the device name; any trailing zero bytes in
            // that range stay in the string as NUL characters.
            devname = new String(result, 44, 16, "utf-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(TAG, "onReadPropertyCompleted error: " + e.getMessage() + "|" + e.toString());
        }
        data.putString(RESULT_DEVICE_NAME, devname); // 44
        data.putInt(RESULT_HARD_VER_MAX, CommonUtils.bytesToInt(result, 60)); // 60
        data.putInt(RESULT_HARD_VER_MIN, CommonUtils.bytesToInt(result, 64)); // 64
        // Only the upper 16 bits of this field are reported. The right shift keeps the sign, so a
        // field with its top bit set gives a negative value.
        data.putInt(RESULT_BATTERY_CALIBRATION, CommonUtils.bytesToInt(result, 68) >> 16); // 68
        data.putInt(RESULT_EMMC_MODE, CommonUtils.bytesToInt(result, 72)); // 72
        data.putInt(RESULT_USER_PASSWORD_IS_SET, CommonUtils.bytesToInt(result, 76)); // 76
        data.putInt(RESULT_LABEL_VER, CommonUtils.bytesToInt(result, 80)); // 80
        data.putInt(RESULT_LABEL_COUNT, CommonUtils.bytesToInt(result, 84)); // 84
        data.putInt(RESULT_FILE_LIST_COUNT, CommonUtils.bytesToInt(result, 88)); // 88
        data.putInt(RESULT_ADK_FLAG, CommonUtils.bytesToInt(result, 92)); // 92
        // No ACTION_RESULT key is put for this action; listeners get only the request code and the
        // decoded fields.
        this.notifyActionListener(ChargerAction.READ_PROPERTY, data);
    }

    /**
     * Passes the peer's public key to the native library and returns its verdict synchronously.
     */
    public boolean peerAuthentication(byte[] pub) {
        return peerAuth(pub);
    }

    /**
     * The raw key data is copied to offset 464 of a 512-byte block. It must be non-null and at
     * most 48 bytes, or arraycopy throws.
     */
    public void exchangeShareKey(FileEntry mCurrentEntry) {
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        byte[] temp = new byte[512];
        AppLogger.info(TAG, "handleExchangeShareKey: "
                + CommonUtils.bytesToHex(this.mCurrentEntry.getRawData()));
        System.arraycopy(this.mCurrentEntry.getRawData(), 0, temp,
                temp.length - 48, this.mCurrentEntry.getRawData().length);
        exchangePublicKey(temp);
    }

    /**
     * Result code 2 is reported as a one-byte array holding 0x02. Any other result returns the 68
     * bytes from offset 444 of the reply, which are its last 68 bytes when the reply is 512 bytes
     * long.
     */
    private void onExchangePublicKeyCompleted(int result, byte[] rawdata) {
        AppLogger.info(TAG, "onExchangePublicKeyCompleted");
        Bundle data = new Bundle();
        final byte[] resultData = new byte[1];
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        if (result == 2) {
            resultData[0] = 0x02;
            data.putByteArray(RESULT_DATA, resultData);
        } else {
            byte[] secHmac = new byte[68];
            for (int i = 0; i < secHmac.length; i++) {
                secHmac[i] = rawdata[444 + i];
            }
            data.putByteArray(RESULT_DATA, secHmac);
        }
        this.notifyActionListener(ChargerAction.EXCHANGE_SHARE_KEY, data);
    }

    /**
     * Reads current charger battery level.
     *
     * @param mCurrentEntry identify the operation
     */
    public void readBatteryLevel(FileEntry mCurrentEntry) {
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        ReadBatteryLevel();
    }

    /**
     * Reports the level with RESULT_OK whatever its value; the level is passed through unchanged.
     */
    private void onReadBatteryLevelCompleted(int level) {
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT, RESULT_OK);
        data.putInt(RESULT_BATTERY_LEVEL, level);
        this.notifyActionListener(ChargerAction.READ_BATTERY_LEVEL, data);
    }

    /**
     * Restarts the charger.
     */
    public void restart() {
        AppLogger.info(TAG, "restart");
        assertOpen();
        // Sends the restart command without building a block or storing an entry, so no request
        // code is tied to it here.
        Restart();
    }

    /**
     * Clear the data disk of the charger. The result is posted via
     * {@link ActionListener}.
     *
     * @param mCurrentEntry identify the operation
     */
    public void clearData(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "clearData");
        assertOpen();
        // Unlike most commands, this stores the caller's object itself rather than a copy, so
        // later edits to it change the request code reported on completion.
        this.mCurrentEntry = mCurrentEntry;
        Clear();
    }

    /**
     * Used to handle clear data result.
     *
     * @param result error code
     */
    private void onClearDataCompleted(int result) {
        // Posts only when a listener is set; otherwise the result is logged and dropped, so the
        // fallback that sends close events to the service does not apply here.
        AppLogger.info(TAG, "onClearDataCompleted" + " result: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        if (mListener != null) {
            AppLogger.info(TAG, "=== notify listener ===");
            if (result == RESULT_CODE_OK) {
                data.putString(ACTION_RESULT, RESULT_OK);
            } else {
                data.putString(ACTION_RESULT, "Error: " + result);
            }
            this.notifyActionListener(ChargerAction.CLEAR, data);
        } else {
            AppLogger.error(TAG, "listner is null");
        }
    }


    public void readFileListInfo(MetaEntry mCurrentEntry) {
        AppLogger.info(TAG, "read file list");
        assertOpen();
        // Stored before the id check, so even a rejected call replaces the meta entry whose
        // request code the meta handlers report.
        this.mCurrentMeta = mCurrentEntry;

        if (mCurrentEntry.id >= 0) {
            AppLogger.info(TAG, "handleReadFileList for meta id " + mCurrentEntry.id);
            int size = 512;
            byte[] data = new byte[size];
            data[data.length - 1] = 0x01;
            this.ReadFileList(data);
        } else {
            // Negative ids are rejected with IllegalArgumentException before any command is sent.
            throw new IllegalArgumentException("meta id is negative value");
        }
    }

    private void onReadFileListCompleted(int length, byte[] buffer) {
        AppLogger.info(TAG, "onReadFileListCompleted");
        List<FileEntry> files = new ArrayList<FileEntry>();
        // Steps through complete 512-byte records that lie inside both the reported length and the
        // buffer. For example, length 1536 in a 2048-byte buffer parses offsets 0, 512 and 1024
        // only; a trailing partial record is ignored.
        for (int offset = 0; offset < length && offset + META_SIZE <= buffer.length; offset += META_SIZE) {
            // A record whose first four bytes, the start block field, are all zero counts as an
            // empty slot and is skipped.
            if (buffer[offset] == 0 && buffer[offset + 1] == 0
                    && buffer[offset + 2] == 0 && buffer[offset + 3] == 0) {
                continue;
            }
            FileEntry file = parseFileEntry(buffer, offset);
            files.add(file);
        }

        // Entries are ordered by ascending id before delivery, whatever order the reply held them
        // in.
        Collections.sort(files, new Comparator<FileEntry>() {

            @Override
            public int compare(FileEntry lhs, FileEntry rhs) {
                // Compares directly instead of subtracting, since the difference of two longs cast
                // to int could flip sign.
                return lhs.id < rhs.id ? -1 : (lhs.id == rhs.id ? 0 : 1);
            }
        });
        AppLogger.info(TAG, "files count: " + files.size());

        FileEntry[] result = new FileEntry[files.size()];
        files.toArray(result);

        // No ACTION_RESULT is put for this action; the request code comes from mCurrentMeta.
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentMeta.getRequestCode());
        data.putParcelableArray(RESULT_DATA, result);

        this.notifyActionListener(ChargerAction.READ_FILE_LIST, data);
    }

    /**
     * Decodes one 512-byte record starting at offset. The first part holds the start block at +4,
     * total blocks at +8, a long size at +12, the big file index at +20 and the meta id at +24.
     * The whole record is kept base64-encoded as signature, which property writes and deletes
     * decode again.
     */
    private FileEntry parseFileEntry(byte data[], int offset) {
        FileEntry file = new FileEntry();
        file.metaId = CommonUtils.bytesToInt(data, offset + 24);
        file.bigFileIndex = CommonUtils.bytesToInt(data, offset + 20);
        file.signature = CommonUtils.base64Encode(data, offset, META_SIZE);

        // From here, fields come from the data section: tag, version, header and type bytes, then
        // thumbnail size at +4, id at +8, parent at +16, three time fields at +24, +28 and +32,
        // and the phone tag id at +36.
        int base = offset + FILE_ENTRY_DATA_OFFSET;
        file.tag = data[base] & 0xFF;
        // group is fixed at 1 for every parsed record; the record has no field for it.
        file.group = 1;
        file.version = data[base + 1] & 0xFF;
        file.header = data[base + 2] & 0xFF;
        AppLogger.debug(TAG, "header is:" + file.header);
        file.typeCode = data[base + 3] & 0xFF;
        file.size = CommonUtils.bytesToLong(data, offset + 12);
        file.totalBlks = CommonUtils.bytesToInt(data, offset + 8);
        file.startBlock = CommonUtils.bytesToInt(data, offset + 4);
        file.dataMD5 = readMD5ByteArray(data, offset);
        file.thumbSize = CommonUtils.bytesToInt(data, base + 4);
        // The stored size includes the thumbnail rounded up to whole blocks, so that amount is
        // taken off. Size 10,000 with thumbSize 700 rounds to 2 blocks, or 1,024 bytes, leaving
        // 8,976.
        if (file.thumbSize > 0) {
            file.size = file.size
                    - ((file.thumbSize / BLOCK_SIZE) + (file.thumbSize % BLOCK_SIZE == 0 ? 0 : 1))
                    * BLOCK_SIZE;
        }
        file.id = CommonUtils.bytesToLong(data, base + 8);
        file.parent = CommonUtils.bytesToLong(data, base + 16);
        file.createTime = CommonUtils.bytesToInt(data, base + 24);
        file.timeIntervalSince1970 = CommonUtils.bytesToInt(data, base + 28);
        file.modifiedTime = CommonUtils.bytesToInt(data, base + 32);
        file.phoneTagId = data[base + 36] & 0xFF;
        // end keeps every later read inside the buffer when a record is cut short.
        int end = Math.min(offset + META_SIZE, data.length);
        String name = null;
        int nameLen = data[offset + FILE_ENTRY_LABEL_OFFSET] & 0xFF;
        // The name length byte is clamped to the bytes left after it, so a corrupt length cannot
        // read past end. A zero length leaves the name null.
        nameLen = Math.min(nameLen, Math.max(0, end - (offset + FILE_ENTRY_LABEL_OFFSET + 1)));
        if (nameLen > 0) {
            try {
                name = new String(data, offset + FILE_ENTRY_LABEL_OFFSET + 1, nameLen, "utf-8");
                file.name = name;
            } catch (UnsupportedEncodingException e) {
                AppLogger.error(TAG, "parseFileEntry error: " + e.getMessage() + "|" + e.toString());
            }
        } else {
            file.name = null;
        }

        int start = offset + FILE_ENTRY_LABEL_OFFSET + 1
                + nameLen;
        // Video records carry a 4-byte duration after the name. It is read only for versions up to
        // 2, but the cursor skips the four bytes for every video record, matching the writers,
        // which always put them there.
        if (file.tag == CategoryCode.VIDEO.getCode()) {
            if (file.version <= 2 && start + 4 <= end) {
                file.duration = CommonUtils
                        .bytesToInt(data, start);
            }
            start += 4;
            AppLogger.debug(TAG, "video duration:" + file.duration);
        }
        List<Integer> fixedTagList = new ArrayList<Integer>();
        List<Long> userTagList = new ArrayList<Long>();
        if (file.version > 2 && start < end) {

            // One count byte holds both tag counts: the top 3 bits give the fixed-tag count (0 to
            // 7) and the low 5 bits the user-tag count (0 to 31). For example, 0x43 means 2 fixed
            // tags and 3 user tags.
            int fixedTagCount = (data[start] & 0xFF) >> 5 & 0x07;
            int userTagCount = data[start] & 0x1F;
            start++;
            for (int i = 0; i < fixedTagCount && start < end; ++i) {
                int fixedTag = data[start] & 0xFF;
                // Fixed tag ids outside the range of FileLabelHandler.sysFixedNameIds are dropped,
                // but their byte is still consumed so later offsets stay aligned.
                if (fixedTag < FileLabelHandler.sysFixedNameIds.length) {
                    fixedTagList.add(fixedTag);
                }
                start++;
            }

            // Each user tag is a 4-byte int widened to long; the loop stops early if fewer than
            // four bytes remain.
            for (int i = 0; i < userTagCount && start + 4 <= end; i++) {

                userTagList.add((long) CommonUtils.bytesToInt(data, start));
                start += 4;
            }
        }
        file.setSysFixedTags(fixedTagList);
        file.setUserTags(userTagList);

        // The label is whatever follows the tags, up to 96 bytes, copied into a 97-byte zeroed
        // array; when nothing is left, the label stays all zeros.
        byte[] labelBuf = new byte[MAX_LABEL_LENGTH];
        int labelLen = Math.min(MAX_LABEL_LENGTH - 1, end - start);
        if (labelLen > 0) {
            CommonUtils.copyBytesRange(data, start, labelBuf, 0,
                    labelLen);
        }
        file.label = labelBuf;
        return file;
    }


    /**
     * Decodes one 512-byte label record: block id at offset 0, then from the data section a tag id
     * at +0, create and modify times at +8 and +12, type and version bytes at +16 and +17, a label
     * length byte at +96 and the label text from +97.
     */
    private FileLabelEntry parseFileLabelFileEntry(byte data[], int offset) {
        FileLabelEntry fileLabelEntry = new FileLabelEntry();
        fileLabelEntry.setBlockId(CommonUtils.bytesToInt(data, offset));

        int base = offset + FILE_ENTRY_DATA_OFFSET;
        fileLabelEntry.setTagId(CommonUtils.bytesToInt(data, base));
        fileLabelEntry.setCreatTime(CommonUtils.bytesToInt(data, base + 8));
        fileLabelEntry.setModifyTime(CommonUtils.bytesToInt(data, base + 12));

        fileLabelEntry.setType(data[base + 16]);
        fileLabelEntry.setVersion(data[base + 17]);

        // The length byte is signed, so lengths above 127 come back negative and the label is
        // skipped.
        fileLabelEntry.setLabelLen(data[base + 96]);
        if (fileLabelEntry.getLabelLen() > 0) {
            String label = null;
            try {
                label = new String(data, base + 97,
                        fileLabelEntry.getLabelLen(), "utf-8");
                fileLabelEntry.setLabel(label);
            } catch (UnsupportedEncodingException e) {
                AppLogger.error(TAG, "parseFileEntry name error: " + e.getMessage() + "|" + e.toString());
            }
        }
        // Types 1, 2 and 3 carry a fixed 32-byte extra string right after the label, decoded into
        // label_ext including any padding.
        if ((fileLabelEntry.getType() == 1) || (fileLabelEntry.getType() == 2) || (fileLabelEntry.getType() == 3)) {
            String label2 = null;
            try {
                AppLogger.info(TAG, "string index :" + (base + 97 + fileLabelEntry.getLabelLen()));
                label2 = new String(data, base + 97 + fileLabelEntry.getLabelLen(), 32, "utf-8");
                fileLabelEntry.setLabel_ext(label2);
            } catch (UnsupportedEncodingException e) {
                AppLogger.error(TAG, "parseFileEntry detail error: " + e.getMessage() + "|" + e.toString());
            }

        }

        return fileLabelEntry;
    }

    /**
     * Cancels current operation.
     * <p>
     * This only sets a flag; the operations that support cancellation
     * stop when they next check it.
     */
    public void cancelOperation() {
        isCancelled = true;
    }

    /**
     * Resets the cancellation flag.
     */
    public void resetCancelStatus() {
        isCancelled = false;
    }


    /**
     * Downloads a file's thumbnail into the local path held in thumbData. Both signature and
     * thumbData are required. FileMetaInfo is built with read type 0, which readChunkFromCloud
     * sends with mode byte 0x05.
     */
    public void readThumbnailFromCloud(FileEntry fileEntry) {
        AppLogger.info(TAG, "read Thumbnail");
        assertOpen();
        mCurrentEntry = FileEntry.newEntry(fileEntry);
        if (mCurrentEntry.signature == null) {
            throw new IllegalArgumentException("file id is null");
        }
        if (mCurrentEntry.thumbData == null) {
            throw new IllegalArgumentException(
                    "thumbnail file data path is null");
        }
        try {
            FileMetaInfo metaInfo = new FileMetaInfo(mCurrentEntry, 0);
            File file = new File(fileEntry.thumbData);
            mOutputStreamToSave = new BufferedOutputStream(
                    new FileOutputStream(file));
            // A zero total size means there is no thumbnail. The local file has already been
            // created empty, and RESULT_NO_THUMBNAIL is posted.
            if (metaInfo.getTotalSize() > 0) {
                downloadChunkToLocalFile(metaInfo);
                mOutputStreamToSave.close();
                onReadThumbnailCompleted(RESULT_OK);
            } else {
                mOutputStreamToSave.close();
                onReadThumbnailCompleted(RESULT_NO_THUMBNAIL);
            }
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "write file error: " + e.getMessage(), e);
            closeOutputStreamToSave();
            onReadThumbnailCompleted(e.getMessage());
        }
    }

    /**
     * Returns mCurrentEntry as RESULT_DATA, so the listener gets the thumbnail path back.
     */
    private void onReadThumbnailCompleted(String result) {
        AppLogger.info(TAG, "onReadThumbnailCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT, result);
        data.putParcelable(RESULT_DATA, mCurrentEntry);
        this.notifyActionListener(ChargerAction.READ_THUMBNAIL, data);
    }

    /**
     * Close failures are logged and swallowed so the error path goes on to post its result.
     */
    private void closeOutputStreamToSave() {
        if (mOutputStreamToSave != null) {
            try {
                mOutputStreamToSave.close();
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG, "close file error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Downloads one file chunk by chunk into the data path plus ".download", using read type 2. It
     * returns true only when the loop stopped for a cancellation, after posting RESULT_CANCEL and
     * clearing the flag. An IOException is logged, the local stream is closed and false is
     * returned without any result being posted.
     */
    private boolean readSingleFileWithoutCallback(FileEntry fileEntry) {
        mTransitSingleFileSize = 0;
        this.mCurrentEntry = FileEntry.newEntry(fileEntry);
        boolean isCancel = false;
        try {
            FileMetaInfo metaInfo = new FileMetaInfo(fileEntry, 2);
            File file = new File(fileEntry.getData() + ".download");
            mOutputStreamToSave = new BufferedOutputStream(
                    new FileOutputStream(file));
            // The cancel flag is checked before and after each chunk, so a cancellation takes
            // effect at the next chunk boundary, never inside a chunk.
            while (true) {
                if (!isCancelled) {
                    downloadChunkToLocalFile(metaInfo);
                    if (metaInfo.isLastChunk() || isCancelled) {
                        break;
                    }
                } else {
                    break;
                }
            }
            mOutputStreamToSave.close();
            if (isCancelled) {
                Bundle data = new Bundle();
                data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
                data.putString(ACTION_RESULT, RESULT_CANCEL);
                this.notifyActionListener(ChargerAction.READ_FILE, data);
                isCancelled = false;
                isCancel = true;
            }
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG, "read file error: " + e.getMessage(), e);
            closeOutputStreamToSave();
        }
        return isCancel;

    }

    /**
     * Downloads one file and, unless it was cancelled, sends FinishReadFile. The temporary
     * ".download" name is left in place here; only readListFiles renames.
     */
    public void readSingleFile(FileEntry fileEntry) {
        if (!readSingleFileWithoutCallback(fileEntry))
            cleanupAfterLastChunkRead();

    }

    /**
     * Requests the next chunk at metaInfo's block offset: a full CHUNK_BLOCKS chunk while more
     * blocks remain after it, otherwise the rest, marked as last. For 40,000 blocks the offsets go
     * 0, 16,000, 32,000, and the third call reads 8,000 blocks as the last chunk. For exactly
     * 16,000 blocks, next is not below the total, so one call reads a last chunk of 16,000.
     */
    private void downloadChunkToLocalFile(FileMetaInfo metaInfo)
            throws IOException {
        int offset = metaInfo.getOffsetBlks();
        int totalBlocks = metaInfo.getTotalBlks();
        int next = offset + CHUNK_BLOCKS;
        if (next < totalBlocks) {
            metaInfo.setChunkBlks(CHUNK_BLOCKS);
            readChunkFromCloud(metaInfo);
            writeDataToLocal(metaInfo);
            // The offset advances only for non-final chunks; after the last one, metaInfo keeps
            // the final offset with isLastChunk true.
            metaInfo.setOffsetBlk(next);
        } else {
            int restBlocks = totalBlocks - offset;
            metaInfo.setChunkBlks(restBlocks);
            AppLogger.debug(TAG, "last chunk:" + restBlocks);
            metaInfo.setLastChunk(true);
            readChunkFromCloud(metaInfo);
            writeDataToLocal(metaInfo);
        }
        operationTime = System.currentTimeMillis();
    }

    /**
     * Packs a read request into the end of a 512-byte block: total blocks at 492, block offset at
     * 500, start block at 504, chunk blocks at 508 and a mode byte at 488. The read type picks the
     * mode. Type 1 sets 0x01 and adds the big file index at 484; type 2 sets 0x01 on the first
     * chunk and 0x00 after it; any other type sets 0x05.
     */
    public void readChunkFromCloud(FileMetaInfo metaInfo) {
        AppLogger.info(TAG, "read partial file");
        assertOpen();
        int offset = metaInfo.getOffsetBlks();
        int start = metaInfo.getStartBlock();
        int totalBlocks = metaInfo.getTotalBlks();
        int chunkBlks = metaInfo.getChunkSize();
        int bigFileIndex = metaInfo.getBigFileIndex();
        byte[] data = new byte[512];
        CommonUtils.intToBytes(totalBlocks, data, 512 - 20);
        CommonUtils.intToBytes(offset, data, 512 - 12);
        CommonUtils.intToBytes(start, data, 512 - 8);
        CommonUtils.intToBytes(chunkBlks, data, 512 - 4);
        if (metaInfo.getReadType() == 1) {
            data[488] = 0x01;
            CommonUtils.intToBytes(bigFileIndex, data, 512 - 28);
        } else if (metaInfo.getReadType() == 2) {
            data[488] = 0x00;

            if (offset == 0)
                data[488] = 0x01;

        } else {
            data[488] = 0x05;

        }
        StartReadPartialFile(data);
        AppLogger.info(TAG, "read partial file at offset:" + offset
                + ",start:" + start + ",chunk:" + chunkBlks + ",total:"
                + totalBlocks);
    }

    /**
     * Discards the thumbnail blocks that precede content in a type-2 first chunk, one read of up
     * to 512 bytes per block. It returns the block count so the caller can shorten the content
     * length.
     */
    private int skipThumbData(FileMetaInfo metaInfo) {
        int thumbSize = metaInfo.getThumbBlockCount();
        byte[] buffer = new byte[512];
        for (int i = 0; i < thumbSize; i++) {
            mUsbInputStream.read(buffer);
        }
        AppLogger.debug(TAG, "skip block:" + thumbSize);
        return thumbSize;

    }

    /**
     * Copies one requested chunk from the USB input into the local file, writing only real file
     * bytes. fileLen is the chunk's content bytes after any thumbnail blocks; on the last chunk,
     * traitLen also drops the padding after the file's final partial block.
     */
    private void writeDataToLocal(FileMetaInfo metaInfo) throws IOException {

        long fileSize = metaInfo.getTotalSize();
        int traitBufferSize = CacheConfig.chunkSize;
        int len = (int) (fileSize % BLOCK_SIZE);
        int metaSize = 0;
        // Thumbnail blocks exist only at the start of a type-2 file, so they are skipped only when
        // the offset is 0 and the entry reports a thumbnail.
        if (metaInfo.getReadType() == 2 && metaInfo.getThumbSize() > 0 && metaInfo.getOffsetBlks() == 0) {
            metaSize = skipThumbData(metaInfo);
        }
        int fileLen = (metaInfo.getChunkSize() - metaSize) * BLOCK_SIZE;

        int traitLen;
        int skipLen = 0;
        if (metaInfo.isLastChunk()) {
            AppLogger.debug(TAG, "writeDataToLocal,traillen:" + len);
            // On the last chunk, padding is 512 minus size mod 512. For example, size 1,300 in a
            // 3-block chunk gives fileLen 1,536, len 276 and traitLen 1,536 − 236 = 1,300. A size
            // that is a whole number of blocks has no padding.
            traitLen = fileLen - (len == 0 ? 0 : BLOCK_SIZE - len);
        } else {
            traitLen = fileLen;
        }

        int total = 0;

        byte[] buffer = new byte[traitBufferSize];
        while (total < fileLen) {
            int left = fileLen - total;
            int readSize = left >= traitBufferSize ? traitBufferSize : left;
            int tmp = mUsbInputStream.read(buffer, 0, readSize);
            total = total + tmp;
            // skipLen becomes the overshoot when the running total first reaches traitLen, and
            // every later read is skipped entirely. With 1,024-byte reads and traitLen 1,300, the
            // first read writes 1,024 bytes; the second ends at 1,536, so skipLen is 236 and 276
            // bytes are written.
            if (skipLen == 0) {
                if (total >= traitLen)
                    skipLen = total - traitLen;
            } else {
                skipLen = tmp;
            }
            int write = tmp - skipLen;
            if (write > 0) {
                mOutputStreamToSave.write(buffer, 0, write);
                mTotalWriteSize = mTotalWriteSize + write;
            }
        }
        // The transaction total grows by the valid bytes only, not by the padding or thumbnail
        // blocks that were read.
        mTotalTransactionSize += traitLen;
        AppLogger.info(TAG, "file size:" + fileSize + ",valid len:" + traitLen + ",total write:" + mTotalWriteSize + ",total transaction:" + mTotalTransactionSize);

    }

    /**
     * Maps the numeric result and returns mCurrentEntry as RESULT_DATA.
     */
    private void onReadFileCompleted(int result) {
        AppLogger.info(TAG, "onReadFileCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT, result == RESULT_CODE_OK ? RESULT_OK
                : ("Error: " + result));
        data.putParcelable(RESULT_DATA, mCurrentEntry);
        this.notifyActionListener(ChargerAction.READ_FILE, data);
    }

    /**
     * Issues a single type-1 read for the chunk described by fileEntry, then asks the library to
     * finish the streaming read. OnReadFileStreamingCompeleted is where this class reads such
     * chunk bytes from the USB input.
     */
    public void readStreamingPartialFile(FileEntry fileEntry) {
        AppLogger.info(TAG, "read partial file");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(fileEntry);
        if (mCurrentEntry.signature == null) {
            throw new IllegalArgumentException("file id is null");
        }
        assertOpen();
        if (mCurrentEntry.signature == null) {
            throw new IllegalArgumentException("file id is null");
        }
        FileMetaInfo metaInfo = new FileMetaInfo(fileEntry, 1);
        readChunkFromCloud(metaInfo);
        operationTime = System.currentTimeMillis();
        FinishReadFileForStreaming();
    }

    /**
     * Reads chunkSize blocks from the USB input into the rawData of a copy of mCurrentEntry.
     * newEntry copies the array reference, so the bytes land in the array the caller supplied,
     * which must hold at least chunkSize × 512 bytes.
     */
    private void OnReadFileStreamingCompeleted(int result) {
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT, RESULT_OK);
        FileEntry tempEntry = FileEntry.newEntry(mCurrentEntry);
        data.putParcelable(RESULT_DATA, tempEntry);
        int chunkSize = tempEntry.getChunkSize();
        int size = chunkSize * BLOCK_SIZE;
        AppLogger.debug(TAG, "read inputstream size=" + size + " chunkSize="
                + chunkSize);
        int k = 0;
        int bufferSize = 16 * 1024;
        byte[] buffer = new byte[bufferSize];
        // Reads go through a 16 KiB buffer, replaced by an exact-size buffer once fewer bytes
        // remain. For example, 40,000 bytes are read as 16,384, 16,384 and then a 7,232-byte
        // buffer.
        while (size > 0) {
            if (size < bufferSize) {
                buffer = new byte[size];
            }
            int n = mUsbInputStream.read(buffer);
            System.arraycopy(buffer, 0, tempEntry.rawData, k,
                    (n <= size) ? n : size);
            k += n;
            size -= n;
        }
        data.putString(ACTION_RESULT, RESULT_OK);
        this.notifyActionListener(ChargerAction.READ_FILE_FOR_STREAMING, data);
    }

    /**
     * Moves the finished ".download" file onto the real path.
     */
    private void renameTempDownloadFile(FileEntry fileEntry) {
        File file2 = new File(fileEntry.getData());
        new File(fileEntry.getData() + ".download").renameTo(file2);
    }

    /**
     * Downloads each entry in turn, renames its temporary file, then posts one READ_LIST_FILES
     * result holding all entries. The request code is taken from the first entry, so the list must
     * not be empty.
     */
    public void readListFiles(List<FileEntry> fileEntryList) {
        for (FileEntry entry : fileEntryList) {
            readSingleFileWithoutCallback(entry);
            renameTempDownloadFile(entry);
        }
        onReadListFilesCompleted(fileEntryList);
    }

    private void onReadListFilesCompleted(List<FileEntry> fileList) {
        int count = fileList.size();
        FileEntry[] fileEntries = new FileEntry[count];
        fileList.toArray(fileEntries);
        Bundle bundle = new Bundle();
        bundle.putInt(REQUEST_CODE, fileList.get(0).getRequestCode());
        bundle.putParcelableArray(RESULT_DATA, fileEntries);
        this.notifyActionListener(ChargerAction.READ_LIST_FILES, bundle);
    }

    /**
     * Uploads one file. If the cancel flag is already set at the start, RESULT_CANCEL is posted
     * and no data is sent. Otherwise the steps run in order: handleFirstChunk sizes the content
     * and opens the source, and checkMD5AndThumbData prepares the digest, the thumbnail and the
     * first-chunk size. preparePartialWriteCmd then sends the header, followed by the padded
     * thumbnail and the first chunk's content.
     */
    public void writeSingleFile(FileEntry fileEntry) {
        if (isCancelled) {
            mCurrentEntry = FileEntry.newEntry(fileEntry);
            Bundle data = new Bundle();
            data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
            data.putString(ACTION_RESULT, RESULT_CANCEL);
            this.notifyActionListener(ChargerAction.WRITE_FILE, data);
            isCancelled = false;
        } else {
            mCurrentEntry = FileEntry.newEntry(fileEntry);
            handleFirstChunk(mCurrentEntry);
            checkMD5AndThumbData(mCurrentEntry);
            preparePartialWriteCmd(mCurrentEntry);

            int metaSize = writeThumbnailData(mCurrentEntry);
            AppLogger.debug(TAG, "thumb block size:" + metaSize);
            // The first chunk's byte count covers the padded thumbnail plus content, so the
            // thumbnail bytes just sent are subtracted. A chunk of 8,192,000 with 1,024 thumbnail
            // bytes leaves 8,190,976 content bytes.
            fileEntry.setChunkSize(mCurrentEntry.getChunkSize() - metaSize);
            writeContent(fileEntry);
            operationTime = System.currentTimeMillis();

            // isCancel holds writeBody's result, which is true when its loop reached the last
            // chunk without a cancellation.
            boolean isCancel = false;
            if (!fileEntry.isLastChunk()) {
                isCancel = writeBody(mCurrentEntry);
            }
            // The upload source is closed whether or not the body loop finished.
            closeFileWrite();

            if (isCancel) {
                // When the digest was computed here rather than supplied, and the tag is not a PIM
                // category, it is finalized and stored before FinishWriteFile.
                // onWriteFileCompleted can then attach it to the returned entry.
                if (mCurrentEntry.getDataMD5() == null && !CategoryCode.isPim(mCurrentEntry.getTag())) {
                    mCurrentEntry.setDataMD5(Md5Util.updateDigest(streamFileDigest, null, 0));
                    AppLogger.debug(TAG, "get file md5:" + Arrays.toString(mCurrentEntry.getDataMD5()));
                }
                FinishWriteFile();
                isCancelled = false;
            } else {
                Bundle data = new Bundle();
                data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
                data.putString(ACTION_RESULT, RESULT_CANCEL);
                this.notifyActionListener(ChargerAction.WRITE_FILE, data);
                isCancelled = false;
            }
        }

    }

    /**
     * Creates a fresh MD5 digest when no digest was supplied, and loads thumbnail bytes from
     * thumbData when none are in memory. It then records the thumbnail size, 0 when the thumbnail
     * is absent or unreadable, and sizes the first chunk.
     */
    private void checkMD5AndThumbData(FileEntry fileEntry) {
        if (fileEntry.getDataMD5() == null) {
            try {
                streamFileDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        AppLogger.debug(TAG, "thumb raw:" + fileEntry.thumbRawData + ",thumb path:" + fileEntry.thumbData);
        if (fileEntry.thumbRawData == null && fileEntry.thumbData != null) {
            try {
                fileEntry.thumbRawData = read(fileEntry.thumbData);
                AppLogger.debug(TAG, "thumrawdata:" + fileEntry.thumbRawData + "length:" + fileEntry.thumbRawData.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fileEntry.setThumbSize(fileEntry.thumbRawData == null ? 0 : fileEntry.thumbRawData.length);
        initFirstChunk(fileEntry);
    }

    /**
     * Sizes the first upload chunk from the content plus the thumbnail rounded up to blocks. Above
     * CHUNK_BLOCK_SIZE, the chunk is full and gets flag 0x01. Otherwise everything fits and the
     * flag is 0x05, which also carries the last-chunk bit. For example, 5,000,000 bytes plus a
     * 700-byte thumbnail (1,024 padded) gives one chunk of 5,001,024 with flag 0x05.
     */
    private void initFirstChunk(FileEntry fileEntry) {
        int thumbSize = (fileEntry.getThumbSize() / BLOCK_SIZE) + (fileEntry.getThumbSize() % BLOCK_SIZE == 0 ? 0 : 1);
        thumbSize = thumbSize * BLOCK_SIZE;
        long startDate = fileEntry.getSize() + thumbSize;
        if (startDate > CHUNK_BLOCK_SIZE) {
            fileEntry.setChunkSize(CHUNK_BLOCK_SIZE);
            fileEntry.setChunkFlag((byte) 0x01);
        } else {
            fileEntry.setChunkSize((int) (startDate));
            fileEntry.setChunkFlag((byte) 0x05);
        }
    }

    /**
     * Finds the content size: the length of rawData when it is set, else the length of the file at
     * data, opening a buffered reader on it unless one is already open. A missing file throws
     * IllegalArgumentException; with neither source, the size is 0. The sent-bytes counter
     * restarts for the new upload.
     */
    private void handleFirstChunk(FileEntry fileEntry) {
        long fileSize = 0;
        if (fileEntry.rawData == null) {
            if (fileEntry.data != null) {
                AppLogger.info(TAG, "data path is valid,path is " + fileEntry.data);
                File file = new File(fileEntry.data);
                if (file.exists()) {
                    fileSize = file.length();
                    AppLogger.info(TAG, "file exists: " + fileSize);
                    if (mReadFile == null) {
                        try {
                            mReadFile = new FileInputStream(fileEntry.data);
                            bufferReadFile = new BufferedInputStream(mReadFile);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                } else {
                    throw new IllegalArgumentException("file is not exited: " + fileEntry.data);
                }
            } else {
                AppLogger.info(TAG, "data path is null");
            }
        } else {
            fileSize = (long) fileEntry.rawData.length;
            // initFirstChunk later replaces this chunk size with one that includes the thumbnail.
            fileEntry.setChunkSize((int) fileSize);
            AppLogger.info(TAG, "raw data length" + fileSize);
        }
        fileEntry.size = (fileSize);
        mTransitSingleFileSize = 0;
    }

    /**
     * Sends the remaining content chunks until one carries the last-chunk flag. A chunk is full,
     * with flag 0x00, while more than CHUNK_BLOCK_SIZE bytes remain after what was already sent;
     * otherwise the remainder goes with flag 0x04. Returns false if a cancellation is seen before
     * a chunk.
     */
    private boolean writeBody(FileEntry fileEntry) {
        boolean isReturn = true;
        long total = fileEntry.getSize();
        while (!fileEntry.isLastChunk()) {
            if (isCancelled) {
                isReturn = false;
                break;
            }
            long subSize = mTransitSingleFileSize;
            // Take a 20,000,000-byte file after a first chunk of 8,190,976 content bytes:
            // 20,000,000 exceeds 16,382,976, so a full chunk follows. Next, 3,617,024 bytes remain
            // and go as the last chunk.
            if (total > subSize + CHUNK_BLOCK_SIZE) {
                fileEntry.setChunkSize(CHUNK_BLOCK_SIZE);
                fileEntry.setChunkFlag((byte) 0x00);
            } else {
                fileEntry.setChunkSize((int) (total - subSize));
                fileEntry.setChunkFlag((byte) 0x04);
            }
            preparePartialWriteCmd(fileEntry);
            writeContent(fileEntry);
            operationTime = System.currentTimeMillis();
        }

        return isReturn;
    }

    /**
     * Closes the upload source only when the entry has a path to an existing file. Both fields are
     * cleared, so the next upload's handleFirstChunk opens a fresh reader.
     */
    private void closeFileWrite() {
        if (mCurrentEntry.getData() != null && new File(mCurrentEntry.getData()).exists()) {
            try {
                mReadFile.close();
                mReadFile = null;
                bufferReadFile.close();
                bufferReadFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends FinishReadFile to end a download.
     */
    public void cleanupAfterLastChunkRead() {
        AppLogger.debug(TAG, "clean up on last chunk read");
        FinishReadFile();
    }

    /**
     * Builds and sends the 512-byte header for one upload chunk: byte 20 set to 1, the chunk flag
     * at 21, the meta id at 24, the chunk byte count at 28 and the combined size at 12. The file
     * fields follow in the layout parseFileEntry reads. Returns the chunk size; if the native call
     * throws, RESULT_IO_ERROR is posted.
     */
    private int preparePartialWriteCmd(FileEntry fileEntry) {

        byte[] data = new byte[512];

        data[20] = 0x01;
        data[21] = fileEntry.getChunkFlag();
        CommonUtils.intToBytes(fileEntry.getMetaId(), data, 24);
        CommonUtils.intToBytes(fileEntry.chunkSize, data, 28);

        data[64] = (byte) fileEntry.tag;
        data[65] = FILE_ENTRY_VERSION;
        data[66] = (byte) 0x00;
        data[67] = (byte) fileEntry.typeCode;
        int blockSize = fileEntry.getThumbSize();
        blockSize = (blockSize / BLOCK_SIZE)
                + ((blockSize % BLOCK_SIZE) == 0 ? 0 : 1);
        CommonUtils.intToBytes(fileEntry.getThumbSize(), data, 68);
        // The size field counts content plus the thumbnail rounded up to whole blocks, the same
        // amount parseFileEntry takes off again.
        long totalSize = (fileEntry.size + BLOCK_SIZE * blockSize);
        AppLogger.debug(TAG, "combined size:" + totalSize);
        CommonUtils.longToBytesBuffer(totalSize, data, 12);
        CommonUtils.longToBytesBuffer(fileEntry.id, data, 72);
        CommonUtils.longToBytesBuffer(fileEntry.parent, data, 80);

        // The times are sent as their low 32 bits
        byte[] buf = new byte[8];
        // Splits the long into 8 bytes, most significant first, and rebuilds an int from bytes 4
        // to 7, which gives its low 32 bits; 0x1_0000_0005 is sent as 5.
        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte) (fileEntry.createTime >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int createTime = (buf[4] & 0xFF) << 24 | (buf[5] & 0xFF) << 16
                | (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        AppLogger.info(TAG, "entry.createTime is " + createTime);
        CommonUtils.intToBytes(createTime, data, 88);

        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte) (fileEntry.timeIntervalSince1970 >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int timeIntervalSince1970 = (buf[4] & 0xFF) << 24
                | (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        AppLogger.info(TAG, "entry.timeIntervalSince1970 is " + timeIntervalSince1970);
        CommonUtils.intToBytes(timeIntervalSince1970, data, 92);

        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte) (fileEntry.modifiedTime >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int modifiedTime = (buf[4] & 0xFF) << 24 | (buf[5] & 0xFF) << 16
                | (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        AppLogger.info(TAG, "entry.modifiedTime is " + modifiedTime);
        CommonUtils.intToBytes(modifiedTime, data, 96);
        data[100] = (byte) fileEntry.phoneTagId;
        if (fileEntry.dataMD5 != null && fileEntry.dataMD5.length == 16) {
            for (int i = 0; i < fileEntry.dataMD5.length; i++) {
                // The 16-byte MD5 fills offsets 144 to 159, just before the name length byte; a
                // digest of any other length writes zeros there.
                data[160 - (16 - i)] = fileEntry.dataMD5[i];
            }
        } else {
            if (fileEntry.dataMD5 == null) {
                AppLogger.debug(TAG, "md5 null");
            } else {
                AppLogger.debug(TAG, "wrong md5 length");
            }
            for (int i = 0; i < 16; ++i) {
                data[160 - (16 - i)] = (byte) 0;
            }
        }
        byte[] name = FileEntry.getNameData(fileEntry);
        // Name length byte at 160, name from 161; getNameData keeps the name within 254 bytes.
        data[FILE_ENTRY_LABEL_OFFSET] = (byte) name.length;
        CommonUtils.copyBytes(name, data, 161);
        int start = 160 + (data[160] & 0xFF) + 1;

        if (fileEntry.tag == CategoryCode.VIDEO.getCode()) {
            // Duration is divided by 1000 before it is written, so 95,400 becomes 95.
            CommonUtils.intToBytes((int) (fileEntry
                    .getDuration() / 1000), data, start);
            start += 4;
        }
        int fixedTagCount = fileEntry.sysFixedTags != null ? fileEntry.sysFixedTags.size() : 0;
        int userTagCount = fileEntry.userTags != null ? fileEntry.userTags.size() : 0;
        AppLogger.info(TAG, "fixCount = " + fixedTagCount + ",userCount = " + userTagCount);
        // Packs the counts as parseFileEntry expects: fixed count in the top 3 bits, user count in
        // the low 5. For example, 2 and 3 give 0x43; the reader can recover at most 7 and 31.
        data[start] = (byte) ((fixedTagCount << 5) + userTagCount);
        start++;
        if (fileEntry.sysFixedTags != null) {
            for (int i = 0; i < fileEntry.sysFixedTags.size(); i++) {
                // Each fixed tag takes one byte, so an id above 255 keeps only its low byte.
                data[start] = (byte) fileEntry.sysFixedTags.get(i).intValue();
                AppLogger.info(TAG, "file fixed tag = " + data[start]);
                start += 1;
            }
        }
        if (fileEntry.userTags != null) {
            for (int i = 0; i < fileEntry.userTags.size(); ++i) {
                byte[] buf_for_userTags = new byte[8];
                for (int j = 0; j < 8; ++j) {
                    // Each user tag id is sent as the low 32 bits of its long, in 4 bytes.
                    buf_for_userTags[j] = (byte) (fileEntry.userTags.get(i).longValue() >> 8 * (8 - (j + 1)) & 0xFF);
                }
                int tagId = (buf_for_userTags[4] & 0xFF) << 24 | (buf_for_userTags[5] & 0xFF) << 16
                        | (buf_for_userTags[6] & 0xFF) << 8 | buf_for_userTags[7] & 0xFF;
                AppLogger.info(TAG, "tagId is  " + tagId);
                CommonUtils.intToBytes(tagId, data, start);
                start += 4;
            }
        }

        if (fileEntry.label != null) {
            AppLogger.info(TAG, "write file entry:" + "labelLocation = " + start + "," + "label length = " + fileEntry.label.length);
            // The label follows the tags directly, where parseFileEntry starts reading it.
            CommonUtils.copyBytes(fileEntry.label, data, start);
        }

        AppLogger.info(TAG, "thumb block:" + blockSize + ",thumb size:" + fileEntry.getThumbSize() + ",content size:" + fileEntry.size + ",name:" + Arrays.toString(name) + ",label:" + Arrays.toString(fileEntry.label));
        byte[] tempData = new byte[512];

        System.arraycopy(data, 0, tempData, 0, data.length);
        try {
            this.StartWritePartialFile(tempData);
        } catch (Exception e) {
            AppLogger.error(TAG, "write file error2: " + e.getMessage() + "|" + e.toString());
            this.onWriteFileCompleted(new byte[0]);
        }
        return fileEntry.getChunkSize();
    }

    /**
     * Sends the thumbnail bytes, then zero bytes up to the next block boundary, and returns the
     * padded byte count, or 0 when there is no thumbnail. For example, 700 bytes go out with 324
     * zeros for 1,024 in total. An IOException posts RESULT_IO_ERROR, but the padded count is
     * still returned.
     */
    private int writeThumbnailData(FileEntry fileEntry) {
        int metaSize = fileEntry.getThumbSize();
        int metaBlockSize = 0;
        if (metaSize > 0) {
            metaBlockSize = ((metaSize / BLOCK_SIZE) + (metaSize % BLOCK_SIZE == 0 ? 0 : 1)) * BLOCK_SIZE;
            try {
                AppLogger.info(TAG, "start write thumbnail");
                bufferOutputStream.write(fileEntry.thumbRawData);
                bufferOutputStream.flush();
                int left = metaBlockSize - metaSize;
                if (left > 0) {
                    bufferOutputStream.write(new byte[left]);
                    bufferOutputStream.flush();
                }
                // Header bytes are counted padded, so a 700-byte thumbnail adds 1,024.
                mTotalHeaderTransactionSize += metaBlockSize;
                AppLogger.info(TAG, "thumbnail " + metaBlockSize
                        + " bytes write finished");
            } catch (IOException e) {
                AppLogger.errorWithCause(TAG,
                        "write file error: " + e.getMessage(), e);
                this.onWriteFileCompleted(new byte[0]);
            } catch (Exception e) {
                AppLogger.error(TAG, "write file error2: " + e.getMessage() + "|" + e.toString());
            }
        }
        return metaBlockSize;
    }

    /**
     * Sends a chunk's content. In-memory rawData goes out in 512-byte slices with a flush after
     * each, so 1,300 bytes go as 512, 512 and 276. Otherwise the source file supplies the next
     * chunkSize bytes; a zero-size file sends nothing.
     */
    private void writeContent(FileEntry fileEntry) {
        try {
            if (fileEntry.rawData != null) {
                AppLogger.info(TAG, "start write file with length "
                        + fileEntry.rawData.length);
                int block = 512;
                for (int i = 0; i < fileEntry.rawData.length; i += block) {
                    int base = i + block;
                    if (base > fileEntry.rawData.length) {
                        base = fileEntry.rawData.length - i;
                    } else {
                        base = block;
                    }
                    bufferOutputStream.write(fileEntry.rawData, i, base);
                    bufferOutputStream.flush();
                }
                // The transaction total grows by the whole raw array at once, after all slices are
                // sent.
                mTotalTransactionSize += fileEntry.rawData.length;
            } else {
                if (fileEntry.size > 0) {
                    sendChunkDataToCloud(fileEntry);
                } else {
                    AppLogger.info(TAG, "write empty file");
                }
            }

        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "write file error: " + e.getMessage(), e);
            this.onWriteFileCompleted(new byte[0]);
        }
    }

    /**
     * Copies chunkSize bytes from the open source file to the USB output in pieces no larger than
     * CacheConfig.maxFileSize. Each piece also feeds the running MD5 when no digest was supplied.
     * Nothing is sent while isConnected is false.
     */
    private void sendChunkDataToCloud(FileEntry fileEntry) {
        if (!isConnected)
            return;
        int fileSize = fileEntry.getChunkSize();

        byte[] traitBuffer = new byte[CacheConfig.maxFileSize];

        int traitSize = traitBuffer.length;

        try {
            int total = 0;

            while (total < fileSize) {

                int left = fileSize - total;
                // The last piece is cut to what is left, so exactly chunkSize bytes are requested
                // in total.
                int readSize = total + traitSize > fileSize ? left : traitSize;
                int n = bufferReadFile.read(traitBuffer, 0, readSize);

                AppLogger.debug(TAG, "start at:" + mTransitSingleFileSize + " write size:" + n + "total length:" + fileEntry.getSize());

                bufferOutputStream.write(traitBuffer, 0, n);
                if (fileEntry.getDataMD5() == null)
                    Md5Util.updateDigest(streamFileDigest, traitBuffer, n);
                bufferOutputStream.flush();
                total = total + n;
                mTransitSingleFileSize += n;
            }
            mTotalTransactionSize += total;

            AppLogger.info(TAG, "total transaction:" + mTotalTransactionSize);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "write file error: " + e.getMessage(), e);
            this.onWriteFileCompleted(new byte[0]);
        }


    }

    /**
     * An empty reply, which is what every Java error path passes, reports RESULT_IO_ERROR. A reply
     * whose first int is 0 and whose fifth byte is 103 reports RESULT_DISK_FULL. Any other reply
     * is parsed as a file record and returned with the digest from mCurrentEntry.
     */
    private void onWriteFileCompleted(byte[] result) {
        log(result, result.length);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        if (result.length > 0) {
            int code = CommonUtils.bytesToInt(result, 0);
            AppLogger.info(TAG, "onWriteFileCompleted," + "result code: " + code);
            log(result, 20);
            if (code == 0 && (result[4] & 0xFF) == 103) {
                data.putString(ACTION_RESULT, RESULT_DISK_FULL);
                AppLogger.info(TAG, "Write fail: disk full");
            } else {
                // The reply is parsed with the same record layout as file-list entries, which
                // gives the caller a signature for later property writes and deletes.
                FileEntry file = parseFileEntry(result, 0);
                AppLogger.debug(TAG, "onWriteFileCompleted");
                file.setDataMD5(mCurrentEntry.getDataMD5());
                data.putString(ACTION_RESULT, RESULT_OK);
                data.putParcelable(RESULT_DATA, file);
            }
        } else {
            data.putString(ACTION_RESULT, RESULT_IO_ERROR);
        }
        this.notifyActionListener(ChargerAction.WRITE_FILE, data);
    }

    public void writeFileProperty(FileEntry fileEntry) {
        AppLogger.info(TAG, "write file property");
        assertOpen();
        mCurrentEntry = FileEntry.newEntry(fileEntry);
        if (mCurrentEntry.signature == null) {
            throw new IllegalArgumentException("file id is null");
        }

        // Labels longer than MAX_LABEL_LENGTH are rejected before any command is built.
        if (mCurrentEntry.label != null && mCurrentEntry.label.length > MAX_LABEL_LENGTH) {
            throw new IllegalArgumentException(
                    "max label size is " + MAX_LABEL_LENGTH
                            + " bytes, current label size is "
                            + fileEntry.label.length);
        }
        handleWriteFileProperty(mCurrentEntry);
    }

    /**
     * Rebuilds the stored record for a property update. The record decoded from signature supplies
     * its first four bytes at 60 to 63 and its bytes from 64 onward. The tag, version, header,
     * type, ids, times, phone tag id, MD5, name, tags and label are then overwritten in place.
     */
    private void handleWriteFileProperty(FileEntry fileEntry) {
        AppLogger.info(TAG, "handleWriteFileProperty");
        byte[] signatureBytes = CommonUtils.base64Decode(fileEntry.signature);
        byte[] data = new byte[512];
        data[60] = signatureBytes[0];
        data[61] = signatureBytes[1];
        data[62] = signatureBytes[2];
        data[63] = signatureBytes[3];
        CommonUtils.copyBytesRange(signatureBytes, 64, data, 64, data.length - 64);

        data[64] = (byte) fileEntry.getTag();
        data[65] = FILE_ENTRY_VERSION;
        // The upload header writes zero here, but the property write keeps the entry's header
        // value.
        data[66] = (byte) fileEntry.header;
        data[67] = (byte) fileEntry.typeCode;
        CommonUtils.longToBytesBuffer(fileEntry.id, data, 72);
        CommonUtils.longToBytesBuffer(fileEntry.parent, data, 80);
        AppLogger.info(TAG, "id = " + fileEntry.getId() + " parent id = " + fileEntry.getParent());

        // The times are sent as their low 32 bits
        byte[] buf = new byte[8];
        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte) (fileEntry.createTime >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int createTime = (buf[4] & 0xFF) << 24 | (buf[5] & 0xFF) << 16
                | (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        AppLogger.info(TAG, "entry.createTime is " + createTime);
        CommonUtils.intToBytes(createTime, data, 88);

        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte) (fileEntry.timeIntervalSince1970 >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int timeIntervalSince1970 = (buf[4] & 0xFF) << 24
                | (buf[5] & 0xFF) << 16 | (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        AppLogger.info(TAG, "entry.timeIntervalSince1970 is " + timeIntervalSince1970);
        CommonUtils.intToBytes(timeIntervalSince1970, data, 92);

        for (int i = 0; i < 8; ++i) {
            buf[i] = (byte) (fileEntry.modifiedTime >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int modifiedTime = (buf[4] & 0xFF) << 24 | (buf[5] & 0xFF) << 16
                | (buf[6] & 0xFF) << 8 | buf[7] & 0xFF;
        AppLogger.info(TAG, "entry.modifiedTime is " + modifiedTime);
        CommonUtils.intToBytes(modifiedTime, data, 96);

        data[100] = (byte) fileEntry.getPhoneTagId();
        if (fileEntry.dataMD5 != null && fileEntry.dataMD5.length == 16) {
            AppLogger.debug(TAG, "write md5:" + Arrays.toString(fileEntry.dataMD5));
            for (int i = 0; i < fileEntry.dataMD5.length; i++) {
                data[160 - (16 - i)] = fileEntry.dataMD5[i];
            }
        } else {
            if (fileEntry.dataMD5 == null) {
                AppLogger.debug(TAG, "md5 null");
            } else {
                AppLogger.debug(TAG, "wrong md5 length");
            }
            for (int i = 0; i < 16; ++i) {
                data[160 - (16 - i)] = (byte) 0;
            }
        }
        byte[] name = FileEntry.getNameData(fileEntry);
        // Here the name is copied before its length byte is set; the block ends up the same as in
        // the upload header.
        CommonUtils.copyBytes(name, data, 161);
        data[FILE_ENTRY_LABEL_OFFSET] = (byte) name.length;

        int start = 160 + (data[FILE_ENTRY_LABEL_OFFSET] & 0xFF) + 1;
        if (fileEntry.tag == CategoryCode.VIDEO.getCode()) {
            CommonUtils.intToBytes((int) (fileEntry.getDuration() / 1000), data, start);
            start += 4;
        }

        int fixedTagsCount = fileEntry.sysFixedTags != null ? fileEntry.sysFixedTags.size() : 0;
        int userTagsCount = fileEntry.userTags != null ? fileEntry.userTags.size() : 0;
        // Same count-byte packing as the upload header: fixed count in the top 3 bits, user count
        // in the low 5.
        data[start] = (byte) ((fixedTagsCount << 5) + userTagsCount);
        start++;
        if (fileEntry.sysFixedTags != null) {
            for (int i = 0; i < fileEntry.sysFixedTags.size(); i++) {
                data[start] = (byte) fileEntry.sysFixedTags.get(i).intValue();
                AppLogger.info(TAG, "file fixed tag = " + data[start]);
                start += 1;
            }
        }
        if (fileEntry.userTags != null) {
            for (int i = 0; i < fileEntry.userTags.size(); ++i) {
                byte[] buf_for_userTags = new byte[8];
                for (int j = 0; j < 8; ++j) {
                    buf_for_userTags[j] = (byte) (fileEntry.userTags.get(i).longValue() >> 8 * (8 - (j + 1)) & 0xFF);
                }
                int tagId = (buf_for_userTags[4] & 0xFF) << 24 | (buf_for_userTags[5] & 0xFF) << 16
                        | (buf_for_userTags[6] & 0xFF) << 8 | buf_for_userTags[7] & 0xFF;
                AppLogger.info(TAG, "tagId is  " + tagId);
                CommonUtils.intToBytes(tagId, data, start);
                start += 4;
            }
        }

        if (fileEntry.label != null) {
            // Exactly MAX_LABEL_LENGTH bytes are copied from the label into the block after the
            // tags.
            CommonUtils.copyBytesRange(fileEntry.label, 0, data, start, MAX_LABEL_LENGTH);
        }
        AppLogger.info(TAG, "write file property command:");
        log(data, data.length);
        this.WriteFileProperty(data);
    }

    /**
     * Maps the numeric result and returns the updated entry as RESULT_DATA.
     */
    private void onWriteFilePropertyCompleted(int result) {
        AppLogger.info(TAG, "onWriteFilePropertyCompleted: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        data.putParcelable(RESULT_DATA, mCurrentEntry);
        this.notifyActionListener(ChargerAction.WRITE_FILE_PROPERTY, data);
    }

    /**
     * Builds a delete request from the record decoded from signature. Six ints are written by
     * DataOutputStream, most significant byte first, and right-aligned into the last 24 bytes of a
     * 512-byte block. They are the record's ints at offsets 24, 4, 28, 8, 0 and 20, in that order.
     */
    public void deleteFile(FileEntry fileEntry) {
        AppLogger.info(TAG, "delete file");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(fileEntry);
        if (mCurrentEntry.signature == null) {
            throw new IllegalArgumentException("file id is null");
        }

        try {
            byte[] signature = CommonUtils.base64Decode(fileEntry.signature);
            int fileSize = CommonUtils.bytesToInt(signature, 4);
            int blocks = CommonUtils.bytesToInt(signature, 8);
            int offset = CommonUtils.bytesToInt(signature, 20);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(CommonUtils.bytesToInt(signature, 24)); // metaID
            dos.writeInt(fileSize);
            dos.writeInt(CommonUtils.bytesToInt(signature, 28));
            dos.writeInt(blocks); // Blocks
            dos.writeInt(CommonUtils.bytesToInt(signature, 0));
            dos.writeInt(offset);
            dos.close();
            byte[] result = baos.toByteArray();
            byte[] data = new byte[512];
            System.arraycopy(result, 0, data, data.length - result.length,
                    result.length);
            DeleteFile(data);
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "delete file error: " + e.getMessage(), e);
            // Any IOException while building the block is reported with the failure code -1.
            this.onDeleteFileCompleted(RESULT_CODE_FAIL);
        }
    }

    private void onDeleteFileCompleted(int result) {
        AppLogger.info(TAG, "onDeleteFileCompleted");
        AppLogger.info(TAG, "result code: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.DELETE_FILE, data);
    }

    public void readMeta(FileEntry fileEntry) {
        AppLogger.info(TAG, "read meta");
        assertOpen();
        mCurrentEntry = FileEntry.newEntry(fileEntry);
        this.ReadMeta();
    }

    /**
     * Splits the reply into 512-byte meta records: the id is the unsigned byte at 64, the date is
     * the int at 68, and the name follows its length byte at 160. Everything after the name up to
     * the record's end becomes the label; a 10-byte name starts the label at 171 and makes it 341
     * bytes.
     */
    private void onReadMetaCompleted(byte[] result) {
        AppLogger.info(TAG, "onReadMetaCompleted");
        List<MetaEntry> list = new ArrayList<MetaEntry>();
        int position = 0;
        while (position < result.length) {
            byte[] buf = new byte[META_SIZE];
            CommonUtils.copyBytesRange(result, position, buf, 0, META_SIZE);
            MetaEntry entry = new MetaEntry();
            entry.id = buf[64] & 0xFF;
            AppLogger.info(TAG, "entry id = " + entry.id);
            entry.date = CommonUtils.bytesToInt(buf, 68);
            AppLogger.info(TAG, "entry date = " + entry.date);
            int labelLocation = 160;
            int nameLength = buf[labelLocation] & 0xFF;
            AppLogger.info(TAG, "name length = " + nameLength);
            if (nameLength != 0) {
                String name = null;
                try {
                    name = new String(buf, labelLocation + 1, nameLength, "utf-8");
                    entry.name = name;
                } catch (UnsupportedEncodingException e) {
                    AppLogger.error(TAG, "parseFileEntry error: " + e.getMessage() + "|" + e.toString());
                }
                AppLogger.info(TAG, "name is " + entry.name);
            }
            labelLocation = labelLocation + nameLength + 1;

            AppLogger.info(TAG, "position = " + position + " " + "labelLocation = " + labelLocation);
            entry.label = new byte[META_SIZE - labelLocation];
            CommonUtils.copyBytesRange(buf, labelLocation, entry.label, 0,
                    buf.length - labelLocation);
            list.add(entry);
            position = position + META_SIZE;
        }

        Bundle data = new Bundle();
        MetaEntry[] entries = new MetaEntry[list.size()];
        list.toArray(entries);
        // Unlike the file-list handlers, this one reads the request code from mCurrentEntry, which
        // readMeta sets.
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT, RESULT_OK);
        data.putParcelableArray(RESULT_DATA, entries);
        this.notifyActionListener(ChargerAction.READ_META, data);
    }

    /**
     * Builds a meta record: bytes 12 to 15 and 64 to 67 get fixed values, and the date's low 32
     * bits go at 68. The name goes at 161 with its length byte at 160, and the label right after
     * the name. An over-long name is trimmed from the front, since it is not treated as a note.
     */
    public void writeMeta(MetaEntry entry) {
        AppLogger.info(TAG, "write meta");
        assertOpen();
        if (entry.label != null && entry.label.length > MAX_LABEL_LENGTH) {
            throw new IllegalArgumentException("max label length is "
                    + MAX_LABEL_LENGTH + ", current length is "
                    + entry.label.length);
        }

        byte[] data = new byte[512];
        data[12] = 0x00;
        data[13] = 0x00;
        data[14] = 0x00;
        data[15] = 0x01;

        data[64] = 0x01;
        data[65] = 0x00;
        data[66] = 0x00;
        data[67] = 0x00;

        // The date is sent as its low 32 bits
        byte buf_for_date[] = new byte[8];
        // Keeps the low 32 bits of the long date, as the file time fields do.
        for (int i = 0; i < 8; ++i) {
            buf_for_date[i] = (byte) (entry.date >> 8 * (8 - (i + 1)) & 0xFF);
        }
        int date = (buf_for_date[4] & 0xFF) << 24
                | (buf_for_date[5] & 0xFF) << 16
                | (buf_for_date[6] & 0xFF) << 8 | buf_for_date[7] & 0xFF;
        AppLogger.info(TAG, "set date " + date);
        CommonUtils.intToBytes(date, data, 68);

        byte nameLength = 0;
        if (entry.name != null) {
            byte name[] = FileEntry.getNameData(entry.name, false);
            nameLength = (byte) name.length;
            CommonUtils.copyBytes(name, data, 161);
        }
        data[160] = nameLength;
        if (nameLength != 0) {
            AppLogger.info(TAG, "name is " + entry.name + "length is " + nameLength);
        } else
            AppLogger.info(TAG, "name length is 0");

        // The length byte is masked back to unsigned, so names of 128 to 254 bytes still place the
        // label correctly.
        int fileLabelEnd = 160 + (data[160] & 0xFF) + 1;
        if (entry.label != null) {
            CommonUtils.copyBytes(entry.label, data, fileLabelEnd);
        }

        byte[] tmpdata = new byte[512];

        System.arraycopy(data, 0, tmpdata, 0, data.length);
        this.WriteMeta(tmpdata);
    }

    /**
     * writeMeta never sets mCurrentMeta, so the request code here is the one from the last
     * readFileListInfo or deleteMeta.
     */
    private void onWriteMetaCompleted(int result) {
        AppLogger.info(TAG, "onWriteMetaCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentMeta.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.WRITE_META, data);
    }

    public void deleteMeta(MetaEntry mCurrentMeta) {
        AppLogger.info(TAG, "delete meta");
        assertOpen();
        this.mCurrentMeta = mCurrentMeta;

        if (mCurrentMeta.id < 0) {
            throw new IllegalArgumentException("meta id is negative value");
        }
        byte[] data = new byte[512];
        // The id goes into the last byte, so only its low 8 bits are sent.
        data[data.length - 1] = (byte) mCurrentMeta.id;
        this.DeleteMeta(data);
    }

    private void onDeleteMetaCompleted(int result) {
        AppLogger.info(TAG, "onDeleteMetaCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentMeta.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.DELETE_META, data);
    }

    /**
     * Checks, before anything is sent, that the image from rawData or the file at data is between
     * 1 byte and MAX_FILE_SIZE. A missing path or file throws IllegalArgumentException.
     */
    public void upgrade(FileEntry fileEntry) {
        AppLogger.info(TAG, "upgrade");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(fileEntry);
        int size = 0;
        if (mCurrentEntry.rawData == null) {
            if (mCurrentEntry.data == null) {
                throw new IllegalArgumentException("file data path is null");
            }
            File file = new File(mCurrentEntry.data);
            if (file.exists()) {
                size = (int) file.length();
            } else {
                throw new IllegalArgumentException("file is not exited: "
                        + fileEntry.data);
            }
        } else {
            size = mCurrentEntry.rawData.length;
        }
        AppLogger.info(TAG, "file size: " + size);
        if (size <= 0) {
            throw new IllegalArgumentException("file size is " + size);
        }
        if (size > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("max file size is " + MAX_FILE_SIZE + ", current file size is " + size);
        }

        mCurrentEntry.size = (size);
        handleUpgrade(mCurrentEntry);
    }

    /**
     * Sends the size in the last 4 bytes of the start command, then writes the image straight to
     * the unbuffered USB output: rawData in 512-byte slices, or a file through write.
     * FinishUpgrade follows. An IOException posts failure code -1.
     */
    private void handleUpgrade(FileEntry fileEntry) {
        AppLogger.info(TAG, "handleUpgrade: " + fileEntry.data);
        try {
            byte[] data = new byte[512];
            CommonUtils.intToBytes((int) fileEntry.size, data, data.length - 4);
            this.StartUpgrade(data);
            long fileSize = 0;
            if (fileEntry.rawData != null) {
                AppLogger.info(TAG, "start write file with length "
                        + fileEntry.rawData.length);
                for (int i = 0; i < fileEntry.rawData.length; i += 512) {
                    int base = i + 512;
                    if (base <= fileEntry.rawData.length) {
                        mUsbOutputStream.write(fileEntry.rawData, i, 512);
                    } else {
                        mUsbOutputStream.write(fileEntry.rawData, i,
                                fileEntry.rawData.length - i);
                    }
                }
                fileSize = fileEntry.rawData.length;
            } else {
                AppLogger.info(TAG, "start write file: " + fileEntry.data);
                fileSize = write(fileEntry.data, mUsbOutputStream);
            }
            AppLogger.info(TAG, "write data " + fileSize + " | "
                    + fileEntry.size);
            this.FinishUpgrade();
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "upgrade error: " + e.getMessage(), e);
            this.onUpgradeCompleted(RESULT_CODE_FAIL);
        }
    }

    private void onUpgradeCompleted(int result) {
        AppLogger.info(TAG, "onUpgradeCompleted: " + result);
        notifyResult(ChargerAction.UPGRADE,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result),
                mCurrentEntry.getRequestCode());
    }

    /**
     * Copies the entry and sends it as an APK write.
     */
    public void writeApk(FileEntry fileEntry) {
        AppLogger.info(TAG, "write APK");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(fileEntry);
        this.handleWriteApk(mCurrentEntry);
    }

    /**
     * Builds the APK command: tag at 256 and byte size at 260, plus, for a non-empty file, the
     * label length at 284 and the label bytes from 288. A missing path or file gives size 0; the
     * command is still sent, but no data follows and success is posted directly. A non-empty file
     * needs a non-null label.
     */
    private void handleWriteApk(FileEntry fileEntry) {
        AppLogger.info(TAG, "handleWriteApk: " + fileEntry.data);
        try {
            long size = 0;
            if (fileEntry.data != null) {
                File file = new File(fileEntry.data);
                if (file.exists()) {
                    size = file.length();
                }
            }

            byte[] data = new byte[512];
            CommonUtils.intToBytes(fileEntry.tag, data, 256);
            CommonUtils.intToBytes((int) size, data, 260);
            if (size > 0) {
                CommonUtils.intToBytes(fileEntry.label.length, data, 284);
                CommonUtils.copyBytesRange(fileEntry.label, 0, data, 288,
                        fileEntry.label.length);
            } else {
                AppLogger.info(TAG, "empty apk: " + fileEntry.tag);
            }
            this.StartWriteApk(data);
            if (size > 0) {
                AppLogger.info(TAG, "start write APK: " + fileEntry.data);
                long fileSize = write(fileEntry.data, mUsbOutputStream);
                AppLogger.info(TAG, "write apk data " + fileSize + " | "
                        + size);
                this.FinishWriteApk();
            } else {
                this.onWriteApkCompleted(RESULT_CODE_OK);
            }
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "write apk error: " + e.getMessage(), e);
            this.onWriteApkCompleted(RESULT_CODE_FAIL);
        }
    }

    private void onWriteApkCompleted(int result) {
        AppLogger.info(TAG, "onWriteApkCompleted: " + result);
        notifyResult(ChargerAction.WRITE_APK,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result),
                mCurrentEntry.getRequestCode());
    }


    /**
     * Places the raw password bytes at offset 480 of a 512-byte block, so rawData must be non-null
     * and at most 32 bytes.
     */
    public void writeDateSafePassword(FileEntry fileEntry) {
        AppLogger.info(TAG, "writeDateSafePassword");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(fileEntry);
        byte[] temp = new byte[512];
        AppLogger.info(TAG, "handlewriteDateSafePassword: " + mCurrentEntry.getRawData() + "#" + mCurrentEntry.getRawData().length + "#" + temp.length);
        System.arraycopy(mCurrentEntry.getRawData(), 0, temp,
                temp.length - 32, mCurrentEntry.getRawData().length);
        this.WriteDateSafePassword(temp);
    }

    private void onWriteDateSafePasswordCompleted(int result) {
        AppLogger.info(TAG, "onWriteDateSafePasswordCompleted");
        AppLogger.info(TAG, "result code: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.WRITE_DATA_SAFE_PASSWORD, data);
    }


    public void verifyDateSafePassword(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "verifyDateSafePassword");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        byte[] temp = new byte[512];
        // The raw bytes are right-aligned so they end at the block's last byte, whatever their
        // length up to 512.
        System.arraycopy(this.mCurrentEntry.getRawData(), 0, temp,
                temp.length - this.mCurrentEntry.getRawData().length, this.mCurrentEntry.getRawData().length);
        this.VerifySafePassword(temp);
    }

    private void onVerifySafePasswordCompleted(int result) {
        AppLogger.info(TAG, "onVerifySafePasswordCompleted");
        AppLogger.info(TAG, "result code: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.VERIFY_DATA_SAFE_PASSWORD, data);
    }


    public void checkPasswordIsSet(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "checkPasswordIsSet");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        // Sends the query with no argument; onCheckPasswordIsSetCompleted maps the numeric code to
        // RESULT_OK or an error string.
        this.CheckPasswordIsSet();
    }

    private void onCheckPasswordIsSetCompleted(int result) {
        AppLogger.info(TAG, "onCheckPasswordIsSetCompletedresult code: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.CHECK_PASSWORD_IS_SET, data);
    }

    public void readFileLabel(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "readFileLabel");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        byte[] data = new byte[512];
        data[data.length - 1] = 0x01;
        this.ReadFileLabel(data);

    }

    /**
     * Parses complete 512-byte records inside the reported length. Unlike the file list, a record
     * counts as empty when its first byte alone is zero.
     */
    private void onReadFileLabelCompleted(int length, byte[] buffer) {
        AppLogger.info(TAG, "onReadFileLabelCompleted len :" + length);
        List<FileLabelEntry> files = new ArrayList<>();
        for (int offset = 0; offset < length && offset + META_SIZE <= buffer.length; offset += META_SIZE) {
            if (buffer[offset] != 0) {
                FileLabelEntry file = parseFileLabelFileEntry(buffer, offset);
                files.add(file);
            }
        }
        AppLogger.info(TAG, "files count: " + files.size());

        FileLabelEntry[] result = new FileLabelEntry[files.size()];
        files.toArray(result);

        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT, RESULT_OK);
        data.putParcelableArray(RESULT_DATA, result);

        this.notifyActionListener(ChargerAction.READ_FILE_LABEL, data);
    }

    /**
     * Requires non-empty rawData no larger than MAX_FILE_SIZE; a null array counts as size 0 and
     * is rejected.
     */
    public void writeFileLabel(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "writeFileLabel");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        int size = 0;
        if (mCurrentEntry.rawData == null) {
            size = 0;
        } else {
            size = mCurrentEntry.rawData.length;
        }
        AppLogger.info(TAG, "file size: " + size);
        if (size <= 0) {
            throw new IllegalArgumentException("file size is " + size);
        }

        if (size > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("max file size is " + MAX_FILE_SIZE + ", current file size is " + size);
        }

        this.mCurrentEntry.size = (size);
        handleWriteFileLabel(this.mCurrentEntry);
    }

    /**
     * Same sequence as the upgrade: size in the last 4 bytes of the start command, payload
     * straight to the USB output, then the finish command. An IOException reports failure -1.
     */
    private void handleWriteFileLabel(FileEntry fileEntry) {
        AppLogger.info(TAG, "handleWriteFileLabel: " + fileEntry.data);
        try {
            byte[] data = new byte[512];
            CommonUtils.intToBytes((int) fileEntry.size, data, data.length - 4);
            this.StartWriteFileLabel(data);
            long fileSize = 0;
            if (fileEntry.rawData != null) {
                AppLogger.info(TAG, "start write file with length "
                        + fileEntry.rawData.length);
                for (int i = 0; i < fileEntry.rawData.length; i += 512) {
                    int base = i + 512;
                    if (base <= fileEntry.rawData.length) {
                        mUsbOutputStream.write(fileEntry.rawData, i, 512);
                    } else {
                        mUsbOutputStream.write(fileEntry.rawData, i,
                                (int) (fileEntry.rawData.length - i));
                    }
                }
                fileSize = fileEntry.rawData.length;
            } else {
                AppLogger.info(TAG, "start write file: " + fileEntry.data);
                fileSize = write(fileEntry.data, mUsbOutputStream);
            }
            AppLogger.info(TAG, "write data " + fileSize + " | "
                    + fileEntry.size);
            this.FinishWriteFileLabel();
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "upgrade error: " + e.getMessage(), e);
            this.onWriteFileLabelCompleted(RESULT_CODE_FAIL);
        }
    }

    private void onWriteFileLabelCompleted(int result) {
        AppLogger.info(TAG, "onWriteFileLabelCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.WRITE_FILE_LABEL, data);
    }

    public void writeOneFileLabel(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "writeOneFileLabel");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        int size = 0;
        if (mCurrentEntry.rawData == null) {
            size = 0;
        } else {
            size = mCurrentEntry.rawData.length;
        }
        AppLogger.info(TAG, "file size: " + size);
        if (size <= 0) {
            throw new IllegalArgumentException("file size is " + size);
        }

        if (size > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("max file size is " + MAX_FILE_SIZE + ", current file size is " + size);
        }

        this.mCurrentEntry.size = (size);
        handleWriteOneFileLabel(this.mCurrentEntry);
    }

    /**
     * Same start, write and finish pattern as handleWriteFileLabel, but its failure path passes an
     * empty reply to onWriteOneFileLabelCompleted.
     */
    private void handleWriteOneFileLabel(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "handleWriteOneFileLabel: " + mCurrentEntry.data);
        try {
            byte[] data = new byte[512];
            CommonUtils.intToBytes((int) mCurrentEntry.size, data, data.length - 4);
            this.StartWriteOneFileLabel(data);
            long fileSize = 0;
            if (mCurrentEntry.rawData != null) {
                AppLogger.info(TAG, "start write file with length "
                        + mCurrentEntry.rawData.length);
                for (int i = 0; i < mCurrentEntry.rawData.length; i += 512) {
                    int base = i + 512;
                    if (base <= mCurrentEntry.rawData.length) {
                        mUsbOutputStream.write(mCurrentEntry.rawData, i, 512);
                    } else {
                        mUsbOutputStream.write(mCurrentEntry.rawData, i,
                                (int) (mCurrentEntry.rawData.length - i));
                    }
                }
                fileSize = mCurrentEntry.rawData.length;
            } else {
                AppLogger.info(TAG, "start write file: " + mCurrentEntry.data);
                fileSize = write(mCurrentEntry.data, mUsbOutputStream);
            }
            AppLogger.info(TAG, "write data " + fileSize + " | "
                    + mCurrentEntry.size);
            this.FinishWriteOneFileLabel();
        } catch (IOException e) {
            AppLogger.errorWithCause(TAG,
                    "upgrade error: " + e.getMessage(), e);
            onWriteOneFileLabelCompleted(new byte[0]);
        }
    }

    /**
     * The result code is the int at offset 4. An empty reply is treated as code 101, which is
     * reported as "Error: 101". Only a success with a full 512-byte reply also returns the stored
     * label record, parsed from offset 0.
     */
    private void onWriteOneFileLabelCompleted(byte[] result) {
        AppLogger.info(TAG, "onWriteOneFileLabelCompleted");
        int code;
        if (result.length > 0)
            code = CommonUtils.bytesToInt(result, 4);
        else
            code = 101;
        AppLogger.debug(TAG, "onWriteOneFileLabelCompleted:resultCode = " + code);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                (code == RESULT_CODE_OK ? RESULT_OK : ("Error: " + code)));
        if (code == RESULT_CODE_OK && result.length >= META_SIZE) {
            FileLabelEntry files[] = new FileLabelEntry[1];
            files[0] = parseFileLabelFileEntry(result, 0);
            data.putParcelableArray(RESULT_DATA, files);
        }
        this.notifyActionListener(ChargerAction.WRITE_ONE_FILE_LABEL, data);
    }

    public void deleteFileLabel(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "deleteFileLabel");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        // With null rawData no command is sent and this method posts no result.
        if (mCurrentEntry.rawData != null) {
            AppLogger.info(TAG, "handelDelFileLabel:  rawdata != null");
            this.DeleteFileLabel(this.mCurrentEntry.getRawData());
        }
    }

    private void onDeleteFileLabelCompleted(int result) {
        AppLogger.info(TAG, "onDeleteFileLabelCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.DELETE_FILE_LABEL, data);
    }

    /**
     * Same size checks as writeFileLabel; rawData is then sent unchanged as the command.
     */
    public void changeFileLabel(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "changeFileLabel");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        int size = 0;
        if (this.mCurrentEntry.rawData != null) {
            size = this.mCurrentEntry.rawData.length;
        }
        AppLogger.info(TAG, "file size: " + size);
        if (size <= 0) {
            throw new IllegalArgumentException("file size is " + size);
        }

        if (size > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("max file size is " + MAX_FILE_SIZE + ", current file size is " + size);
        }

        this.mCurrentEntry.size = (size);
        if (this.mCurrentEntry.rawData != null) {
            ChangeFileLabel(this.mCurrentEntry.getRawData());
        }
    }

    private void onChangeFileLabelCompleted(int result) {
        AppLogger.info(TAG, "onChangeFileLabelCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.CHANGE_FILE_LABEL, data);
    }

    public void setAdkDescription(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "setAdkDescription");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        if (this.mCurrentEntry.rawData != null) {
            // rawData is passed unchanged; with null rawData no command is sent.
            this.SetAdkDescription(this.mCurrentEntry.getRawData());
        }
    }

    private void onSetAdkDescriptionCompleted(int result) {
        AppLogger.info(TAG, "onSetAdkDescriptionCompleted");
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        data.putString(ACTION_RESULT,
                result == RESULT_CODE_OK ? RESULT_OK : ("Error: " + result));
        this.notifyActionListener(ChargerAction.SET_ADK_DESCRIPTION, data);
    }

    public void clearFilelabelHead(FileEntry mCurrentEntry) {
        AppLogger.info(TAG, "clearFilelabelHead");
        assertOpen();
        this.mCurrentEntry = FileEntry.newEntry(mCurrentEntry);
        if (this.mCurrentEntry.rawData != null) {
            // Sends rawData unchanged, and nothing when it is null.
            this.ClearFileLabelHead(this.mCurrentEntry.getRawData());
        }
    }

    /**
     * Like onClearDataCompleted, this posts only when a listener is set.
     */
    private void onclearFilelabelHeadCompleted(int result) {
        AppLogger.info(TAG, "onclearFilelabelHeadCompleted" + " result: " + result);
        Bundle data = new Bundle();
        data.putInt(REQUEST_CODE, mCurrentEntry.getRequestCode());
        if (mListener != null) {
            AppLogger.info(TAG, "=== notify listener ===");
            if (result == RESULT_CODE_OK) {
                data.putString(ACTION_RESULT, RESULT_OK);
            } else {
                data.putString(ACTION_RESULT, "Error: " + result);
            }
            this.notifyActionListener(ChargerAction.CLEAR_FILE_LABEL_HEAD, data);
        } else {
            AppLogger.error(TAG, "listner is null");
        }
    }

    /**
     * A nonzero value can only raise the total, since the larger of old and new is kept: old 5,000
     * and new 3,000 keep 5,000. Zero resets both the transaction total and the local write total.
     */
    public void setTotalTransactionSize(long mTotalTransactionSize) {
        AppLogger.info(TAG, "set total transaction, old:" + this.mTotalTransactionSize + "new size:" + mTotalTransactionSize);
        if (mTotalTransactionSize != 0) {
            this.mTotalTransactionSize = (this.mTotalTransactionSize > mTotalTransactionSize ? this.mTotalTransactionSize : mTotalTransactionSize);
        } else {
            this.mTotalTransactionSize = 0;
            this.mTotalWriteSize = 0;
        }
    }

    public long getTotalTransactionSize() {
        return mTotalTransactionSize;
    }

    /**
     * Plain setter; the header total is reset only through this method.
     */
    public void setTotalHeaderTransactionSize(long mTotalHeaderTransactionSize) {
        this.mTotalHeaderTransactionSize = mTotalHeaderTransactionSize;
    }

    public long getTotalHeaderTransactionSize() {
        return mTotalHeaderTransactionSize;
    }


    /**
     * Bumps a repeated value by one so each stored time differs from the previous one: with 1,000
     * stored, setting 1,000 stores 1,001.
     */
    public void setOperationTime(long operationTime) {
        if (operationTime == this.operationTime) {
            operationTime = this.operationTime + 1L;
        }
        this.operationTime = operationTime;
    }

    public long getOperationTime() {
        return operationTime;
    }


    /**
     * Reads the 16-byte MD5 at offsets 144 to 159 of the record that starts at offset.
     */
    private static byte[] readMD5ByteArray(byte[] buffer, int offset) {
        byte[] result = new byte[16];
        for (int i = 0; i < result.length; i++) {
            result[i] = buffer[offset + 160 - (16 - i)];
        }
        return result;
    }

    /**
     * Hands out the USB input wrapper, which is null before open and after close.
     */
    public FileInputStream getUsbInputStream() {
        return this.mUsbInputStream;
    }

    /**
     * Despite its name, this fills buffer by reading from the USB input through normalWriteTo.
     */
    private void writeTo(byte[] buffer) throws IOException {
        AppLogger.info(TAG, "write to with length " + buffer.length);
        normalWriteTo(buffer);
    }

    /**
     * Fills buffer through cryptoRead on the USB input in 512-byte slices, the last one shorter.
     */
    private void cryptoWriteTo(byte[] buffer) throws IOException {
        AppLogger.info(TAG, "write to with length " + buffer.length);
        final int total = buffer.length;
        int block = BUFFER_SIZE;
        for (int i = 0; i < total; i += block) {
            int base = i + block;
            if (base >= total) {
                mUsbInputStream.cryptoRead(buffer, i, total - i);
            } else {
                mUsbInputStream.cryptoRead(buffer, i, BUFFER_SIZE);
            }
        }
    }

    /**
     * Fills buffer from the USB input in 16 KiB slices, so 40,000 bytes take slices of 16,384,
     * 16,384 and 7,232.
     */
    private void normalWriteTo(byte[] buffer) throws IOException {
        AppLogger.info(TAG, "write to with length " + buffer.length);
        final int total = buffer.length;

        int block = 16 * 1024;
        for (int i = 0; i < total; i += block) {
            int base = i + block;
            if (base >= total) {
                mCryptoInputStream.read(buffer, i, total - i);
            } else {
                mCryptoInputStream.read(buffer, i, 16 * 1024);
            }
        }
    }

    private void assertOpen() {
    }

    private void log(String msg) {
        AppLogger.info(TAG, msg);
    }

    private void log(byte[] data) {
        AppLogger.debug(TAG, CommonUtils.bytesToHex(data));
    }

    private void log(byte[] data, int length) {
        byte[] buffer = new byte[16];
        for (int i = 0; i < length / 16; i++) {
            CommonUtils.copyBytesRange(data, i * 16, buffer, 0, 16);
        }
    }

    private void log(int value) {
        AppLogger.debug(TAG, "value:" + value);
    }

    /**
     * Opens the file, copies it through write(InputStream, OutputStream) and closes it in finally,
     * so the file is closed even when the copy fails.
     */
    private long write(String filename, OutputStream output)
            throws IOException {
        File file = new File(filename);
        FileInputStream input = new FileInputStream(file);
        try {
            return write(input, output);
        } finally {
            input.close();
        }
    }

    /**
     * Copies until read returns 0 or -1, flushing after each write and adding the bytes to the
     * transaction total. The buffer size depends on the device flags: 512 bytes, 2,097,152 bytes,
     * 524,288 bytes, or 16,384 bytes by default.
     */
    private long write(InputStream input, OutputStream output)
            throws IOException {
        AppLogger.info(TAG, "*** write ***");
        byte[] buffer = null;
        if (XIAOMI3) {
            buffer = new byte[BLOCK_SIZE * 1];
        } else if (REDMI_NOTE2) {
            buffer = new byte[BLOCK_SIZE * 4096];
        } else if (LETV) {
            buffer = new byte[BLOCK_SIZE * 1024];
        } else {
            buffer = new byte[BLOCK_SIZE * 32];
        }

        long fileSize = 0;
        final long start = System.nanoTime();
        int count = 0;

        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
            output.flush();
            fileSize = fileSize + count;
        }
        mTotalTransactionSize = mTotalTransactionSize + fileSize;
        AppLogger.info(TAG, "5 total transaction:" + mTotalTransactionSize);
        final long totalTime = System.nanoTime() - start;
        AppLogger.info(TAG, "total time " + totalTime);
        // The input is closed here as well; the caller's later close has no effect on an already
        // closed FileInputStream.
        input.close();
        output.flush();

        return fileSize;
    }

    /**
     * Loads a whole file into an array sized from File.length with one read call; thumbnails are
     * loaded this way.
     */
    private static byte[] read(String filename) throws IOException {
        File file = new File(filename);
        byte[] data = new byte[(int) file.length()];
        FileInputStream input = new FileInputStream(file);
        input.read(data);
        input.close();
        return data;
    }

    /**
     * Native entry points from the library loaded in the static block. Most take a 512-byte
     * command block built by the methods above; the label and description commands take the
     * caller's rawData unchanged.
     */
    private native void StartReadFile(byte[] data);

    private native void StartReadPartialFile(byte[] data);

    private native void FinishReadFileForStreaming();

    private native void FinishReadPartialFileCallback();

    private native void FinishReadFile();

    private native void FinishWriteFile();

    private native void StartWriteFile(byte[] data);

    private native void StartWritePartialFile(byte[] data);

    private native void ReadProperty();

    private native void ReadFileList(byte[] data);

    private native void StartUpgrade(byte[] data);

    private native void FinishUpgrade();

    private native void StartWriteApk(byte[] data);

    private native void FinishWriteApk();

    private native void StartWriteFileLabel(byte[] data);

    private native void FinishWriteFileLabel();

    private native void StartWriteOneFileLabel(byte[] data);

    private native void FinishWriteOneFileLabel();

    private native void ReadFileLabel(byte[] data);

    private native void WriteFileProperty(byte[] data);

    private native void ClearFileLabelHead(byte[] data);

    private native void ChangeFileLabel(byte[] data);

    private native void ReadMeta();

    private native void WriteMeta(byte[] data);

    private native void DeleteMeta(byte[] data);

    private native void ReadBatteryLevel();

    private native void Restart();

    private native void DeleteFile(byte[] data);

    private native void DeleteFileLabel(byte[] data);

    private native void Clear();

    /**
     * Native check of the hex certificate digest, used by open and getSignatureType.
     */
    private native boolean IsValidSignature(String sign);

    private native void SetAdkDescription(byte[] data);

    private native void WriteDateSafePassword(byte[] data);

    private native void VerifySafePassword(byte[] data);

    private native void CheckPasswordIsSet();

    private native boolean checkPinMatch(int pin);

    private native boolean peerAuth(byte[] pub);

    /**
     * Takes the 512-byte block built by exchangeShareKey.
     */
    private native void exchangePublicKey(byte[] pri);
    /**
     * Action listener
     */
    public interface ActionListener {
        /**
         * A charger action is performed
         *
         * @param action the charger action
         * @param data   the operation result
         */
        public void onChargerActionPerformed(ChargerAction action, Bundle data);
    }

    /**
     * File meta info
     */
    public static class FileEntry implements Parcelable {

        /**
         * Reads fields in the exact order writeToParcel writes them. Only that subset travels:
         * requestCode, rawData, thumbnail bytes and size, tags, times, duration, typeCode, group,
         * big file index and phone tag id come back as defaults.
         */
        public static final Parcelable.Creator<FileEntry> CREATOR = new Parcelable.Creator<FileEntry>() {
            @Override
            public FileEntry createFromParcel(Parcel source) {
                return parseFromParcel(source);
            }

            @Override
            public FileEntry[] newArray(int size) {
                return newFileEntryArray(size);
            }

            public FileEntry parseFromParcel(Parcel source) {
                FileEntry file = new FileEntry();
                file.id = source.readLong();
                file.offsetBlock = source.readInt();
                file.chunkSize = source.readInt();
                file.chunkFlag = source.readByte();
                file.autoCommitFlag = source.readByte();
                file.parent = source.readLong();
                file.signature = source.readString();
                file.metaId = source.readInt();
                file.size = source.readLong();
                file.totalBlks = source.readInt();
                file.startBlock = source.readInt();
                file.data = source.readString();
                file.thumbData = source.readString();
                file.tag = source.readInt();
                file.version = source.readInt();
                file.header = source.readInt();
                file.name = source.readString();
                // The length int written before each array is read and dropped; createByteArray
                // then reads the array with the length prefix that writeByteArray wrote.
                source.readInt();
                file.label = source.createByteArray();
                source.readInt();
                file.dataMD5 = source.createByteArray();
                return file;
            }

            public FileEntry[] newFileEntryArray(int size) {
                return new FileEntry[size];
            }
        };
        /**
         * Meta id the file belongs to; it is sent at offset 24 of the upload header.
         */
        private int metaId;
        /**
         * Local file path. It serves as the upload source and the download target, which carries a
         * ".download" suffix while in progress, and as the image path for upgrade and APK writes.
         */
        private String data;
        /**
         * Label bytes, at most MAX_LABEL_LENGTH when set through setLabel.
         */
        private byte[] label;
        private String name;
        private int bigFileIndex;
        /**
         * In-memory thumbnail; when it is null, checkMD5AndThumbData loads it from thumbData.
         */
        private byte[] thumbRawData;
        /**
         * In-memory payload that takes the place of the file at data for uploads and upgrades.
         * Several label and password commands send it as their whole argument, and streaming reads
         * fill it.
         */
        private byte[] rawData;
        private String thumbData;
        private int thumbSize;
        private long id;
        private long parent;
        /**
         * Base64 of the whole 512-byte record this entry was parsed from. Property writes and
         * deletes decode it and throw IllegalArgumentException when it is null.
         */
        private String signature;
        private int offsetBlock;
        /**
         * A byte count for uploads, and a block count for streaming reads, where it is multiplied
         * by 512.
         */
        private int chunkSize;
        /**
         * Chunk flags set in this class are 0x01 or 0x05 on the first upload chunk and 0x00 or
         * 0x04 after it; bit 0x04 marks the last chunk.
         */
        private byte chunkFlag;
        private byte autoCommitFlag;
        private int totalBlks;
        private int startBlock;

        /**
         * Divided by 1000 when written into an upload or property header.
         */
        private int duration;

        private int tag;
        private int group;
        private int version;
        private int header;
        private int requestCode;
        private int typeCode;
        /**
         * Only the low 32 bits of each time field are sent.
         */
        private long createTime;
        private long timeIntervalSince1970;
        private long modifiedTime;
        private int phoneTagId;
        private List<Integer> sysFixedTags;
        private List<Long> userTags;
        /**
         * 16-byte digest, or null to have uploads compute one.
         */
        private byte[] dataMD5;

        /**
         * Content size in bytes, without the thumbnail blocks.
         */
        private long size;

        public FileEntry() {
            chunkSize = 0;
            dataMD5 = null;
        }

        /**
         * Stores the request code that results for this entry will carry.
         */
        public FileEntry(int requestCode) {
            this.requestCode = requestCode;
            chunkSize = 0;
            dataMD5 = null;
            data = null;
        }

        /**
         * Shallow copy of every field. Arrays and lists are shared with the original, so edits
         * through either entry's rawData, label or tag lists affect both.
         */
        static FileEntry newEntry(FileEntry fileEntry) {
            FileEntry file = new FileEntry();

            file.id = fileEntry.id;
            file.offsetBlock = fileEntry.offsetBlock;
            file.chunkSize = fileEntry.chunkSize;
            file.chunkFlag = fileEntry.chunkFlag;
            file.autoCommitFlag = fileEntry.autoCommitFlag;
            file.dataMD5 = fileEntry.dataMD5;
            file.parent = fileEntry.parent;
            file.signature = fileEntry.signature;
            file.dataMD5 = fileEntry.dataMD5;
            file.metaId = fileEntry.metaId;
            file.size = fileEntry.size;
            file.totalBlks = fileEntry.totalBlks;
            file.startBlock = fileEntry.startBlock;
            file.data = fileEntry.data;
            file.rawData = fileEntry.rawData;
            file.thumbData = fileEntry.thumbData;
            file.thumbSize = fileEntry.thumbSize;
            file.thumbRawData = fileEntry.thumbRawData;
            file.name = fileEntry.name;
            file.label = fileEntry.label;
            file.tag = fileEntry.tag;
            file.group = fileEntry.group;
            file.header = fileEntry.header;
            file.version = fileEntry.version;
            file.requestCode = fileEntry.requestCode;
            file.typeCode = fileEntry.typeCode;
            file.createTime = fileEntry.createTime;
            file.timeIntervalSince1970 = fileEntry.timeIntervalSince1970;
            file.modifiedTime = fileEntry.modifiedTime;
            file.bigFileIndex = fileEntry.bigFileIndex;
            file.duration = fileEntry.duration;
            file.phoneTagId = fileEntry.phoneTagId;
            file.sysFixedTags = fileEntry.sysFixedTags;
            file.userTags = fileEntry.userTags;
            return file;
        }

        public int getPhoneTagId() {
            return phoneTagId;
        }

        public void setPhoneTagId(int phoneTagId) {
            this.phoneTagId = phoneTagId;
        }

        public List<Integer> getSysFixedTags() {
            return sysFixedTags;
        }

        public void setSysFixedTags(List<Integer> sysFixedTags) {
            this.sysFixedTags = sysFixedTags;
        }

        public List<Long> getUserTags() {
            return userTags;
        }

        public void setUserTags(List<Long> userTags) {
            this.userTags = userTags;
        }

        public byte[] getDataMD5() {
            return dataMD5;
        }

        public void setDataMD5(byte[] dataMD5) {
            this.dataMD5 = dataMD5;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setOffsetBlock(int block) {
            offsetBlock = block;
        }

        public int getOffsetBlock() {
            return offsetBlock;
        }

        public int getStartBlock() {
            return startBlock;
        }

        public void setChunkSize(int size) {
            chunkSize = size;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public int getTotalBlks() {
            return totalBlks;
        }

        public byte getChunkFlag() {
            return chunkFlag;
        }

        public void setChunkFlag(byte chunkFlag) {
            this.chunkFlag = chunkFlag;
        }

        /**
         * Tests bit 0x04 only, so flags 0x04 and 0x05 mark last chunks while 0x00 and 0x01 do not.
         */
        public boolean isLastChunk() {
            return ((chunkFlag & 0x04) == 0x04);
        }

        public void setThumbSize(int size) {
            thumbSize = size;
        }

        public int getThumbSize() {
            return thumbSize;
        }

        public long getParent() {
            return parent;
        }

        public void setParent(long parent) {
            this.parent = parent;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public int getMetaId() {
            return metaId;
        }

        public void setMetaId(int metaId) {
            this.metaId = metaId;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public byte[] getRawData() {
            return rawData;
        }

        public void setRawData(byte[] rawData) {
            this.rawData = rawData;
        }

        public String getThumbData() {
            return thumbData;
        }

        public void setThumbData(String thumbData) {
            this.thumbData = thumbData;
        }

        public byte[] getThumbRawData() {
            return thumbRawData;
        }

        public void setThumbRawData(byte[] thumbData) {
            this.thumbRawData = thumbData;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getBigFileIndex() {

            return bigFileIndex;
        }

        /**
         * Notes keep the start of an over-long name; every other tag keeps its end.
         */
        public static byte[] getNameData(FileEntry entry) {
            boolean isNote = false;
            if (entry.getTag() == CategoryCode.NOTE.getCode()) {
                isNote = true;
            }
            return getNameData(entry.name, isNote);
        }

        /**
         * Encodes a name as UTF-8 and, when it exceeds MAX_NAME_LENGTH bytes, drops whole
         * characters from the front, or from the end for notes, until it fits. A 300-character
         * ASCII name keeps its last 254 characters, or its first 254 for a note. The first step
         * round-trips the string through its default-charset bytes decoded as UTF-8.
         */
        public static byte[] getNameData(String name2, boolean isNote) {
            if (name2 == null) {
                return EMPTY_BYTE_ARRAY;
            }
            String name = null;
            try {
                name = new String(name2.getBytes(), "utf-8");
                byte[] result = name.getBytes("utf-8");
                if (result.length <= MAX_NAME_LENGTH) {
                    return result;
                }

                int offset = 1;
                int end = name.length();
                if (!isNote) {
                    while (offset < end) {
                        String subString = name.substring(offset, end);
                        result = subString.getBytes("utf-8");
                        if (result.length <= MAX_NAME_LENGTH) {
                            break;
                        }
                        offset++;
                    }
                    return name.substring(offset, end).getBytes("utf-8");
                } else {
                    while (end > 1) {

                        String subString = name.substring(0, end);
                        result = subString.getBytes("utf-8");
                        if (result.length <= MAX_NAME_LENGTH) {
                            break;
                        }
                        end--;
                    }
                    return name.substring(0, end).getBytes("utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                AppLogger.error(TAG, "getNameData error: " + e.getMessage() + "|" + e.toString());
            }

            return EMPTY_BYTE_ARRAY;
        }

        public byte[] getLabel() {
            return label;
        }

        /**
         * Rejects labels longer than MAX_LABEL_LENGTH; null is allowed.
         */
        public void setLabel(byte[] label) {
            if (label != null && label.length > MAX_LABEL_LENGTH) {
                throw new IllegalArgumentException(
                        "max label length is " + MAX_LABEL_LENGTH
                                + ", current length is " + label.length);
            }
            this.label = label;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public long getSize() {
            return this.size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getGroup() {
            return group;
        }

        public void setGroup(int group) {
            this.group = group;
        }

        public int getHeader() {
            return header;
        }

        public void setHeader(int header) {
            this.header = header;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getTypeCode() {
            return typeCode;
        }

        public void setTypeCode(int mTypeCode) {
            this.typeCode = mTypeCode;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getTimeIntervalSince1970() {
            return timeIntervalSince1970;
        }

        public void setTimeIntervalSince1970(long timeIntervalSince1970) {
            this.timeIntervalSince1970 = timeIntervalSince1970;
        }

        public long getModifiedTime() {
            return modifiedTime;
        }

        public void setModifiedTime(long modifiedTime) {
            this.modifiedTime = modifiedTime;
        }

        /**
         * Field order must match parseFromParcel exactly; each array is preceded by its length, or
         * -1 for null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeInt(this.offsetBlock);
            dest.writeInt(this.chunkSize);
            dest.writeByte(this.chunkFlag);
            dest.writeByte(this.autoCommitFlag);
            dest.writeLong(this.parent);
            dest.writeString(this.signature);
            dest.writeInt(this.metaId);
            dest.writeLong(this.size);
            dest.writeInt(this.totalBlks);
            dest.writeInt(this.startBlock);
            dest.writeString(this.data);
            dest.writeString(this.thumbData);
            dest.writeInt(this.tag);
            dest.writeInt(this.version);
            dest.writeInt(this.header);
            dest.writeString(this.name);
            dest.writeInt(this.label != null ? this.label.length : -1);
            dest.writeByteArray(this.label);
            dest.writeInt(this.dataMD5 != null ? this.dataMD5.length : -1);
            dest.writeByteArray(this.dataMD5);
        }

        /**
         * Static form of getThumbSize.
         */
        public static int getThumbSize(FileEntry file) {
            return file.getThumbSize();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Short summary for logs; labels, tags, digest and raw data are left out.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("id: " + id + ", ");
            sb.append("parent:" + parent + ", ");
            sb.append("metaId: " + metaId + ", ");
            sb.append("tag: " + tag + ", ");
            sb.append("version: " + version + ", ");
            sb.append("header: " + header + ", ");
            sb.append("name: " + name + ", ");
            sb.append("data: " + (data != null ? data : "null") + ", ");
            sb.append("thumbPath: " + (thumbData != null ? thumbData : "null")
                    + ", ");

            sb.append("size: " + size + "}");
            return sb.toString();
        }

    }

    /**
     * One label record as parsed from a 512-byte reply by parseFileLabelFileEntry, together with
     * the request code of its command.
     */
    public static class FileLabelEntry implements Parcelable {

        /**
         * Rebuilds a label entry from a parcel; blockId is not carried through a parcel.
         */
        public static final Parcelable.Creator<FileLabelEntry> CREATOR = new Parcelable.Creator<FileLabelEntry>() {
            @Override
            public FileLabelEntry createFromParcel(Parcel source) {
                return parseFromParcel(source);
            }

            @Override
            public FileLabelEntry[] newArray(int size) {
                return newFileLabelEntryArray(size);
            }

            public FileLabelEntry parseFromParcel(Parcel source) {
                FileLabelEntry fileLabelEntry = new FileLabelEntry();
                fileLabelEntry.tagId = source.readLong();
                fileLabelEntry.creatTime = source.readInt();
                fileLabelEntry.modifyTime = source.readInt();
                fileLabelEntry.labelLen = source.readByte();
                fileLabelEntry.label = source.readString();
                fileLabelEntry.label_ext = source.readString();
                fileLabelEntry.type = source.readByte();
                fileLabelEntry.version = source.readInt();
                fileLabelEntry.requestCode = source.readInt();
                return fileLabelEntry;
            }

            public FileLabelEntry[] newFileLabelEntryArray(int size) {
                return new FileLabelEntry[size];
            }
        };

        /**
         * Int at offset 0 of the record the label was parsed from.
         */
        private int blockId;
        private long tagId;
        private int creatTime;
        private int modifyTime;
        /**
         * Signed byte; parseFileLabelFileEntry skips the label text when it is zero or negative.
         */
        private byte labelLen;
        private String label;
        /**
         * Fixed 32-byte extra text, present only for types 1, 2 and 3.
         */
        private String label_ext;
        private byte type;
        private int version;
        private int requestCode;


        public FileLabelEntry() {
        }

        public void setBlockId(int id) {
            this.blockId = id;
        }

        public int getBlockId() {
            return this.blockId;
        }

        public void setTagId(long tagId) {
            this.tagId = tagId;
        }

        public long getTagId() {
            return this.tagId;
        }

        public void setCreatTime(int creatTime) {
            this.creatTime = creatTime;
        }

        public int getCreatTime() {
            return this.creatTime;
        }

        public void setModifyTime(int modifyTime) {
            this.modifyTime = modifyTime;
        }

        public int getModifyTime() {
            return this.modifyTime;
        }

        public void setLabelLen(byte labelLen) {
            this.labelLen = labelLen;
        }

        public byte getLabelLen() {
            return this.labelLen;
        }


        public void setLabel(String s) {
            this.label = s;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLabel_ext(String s) {
            this.label_ext = s;
        }

        public String getLabel_ext() {
            return this.label_ext;
        }

        public void setType(byte type) {
            this.type = type;
        }

        /**
         * Widens the stored byte, so a type byte above 127 reads as negative.
         */
        public int getType() {
            return this.type;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public int getVersion() {
            return this.version;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return this.requestCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeLong(this.tagId);
            dest.writeInt(this.creatTime);
            dest.writeInt(this.modifyTime);
            dest.writeByte(this.labelLen);
            dest.writeString(this.label);
            dest.writeString(this.label_ext);
            dest.writeInt(this.type);
            dest.writeInt(this.version);
            dest.writeInt(this.requestCode);
        }
    }

    /**
     * Meta entry
     */
    public static class MetaEntry implements Parcelable {

        /**
         * Reads id, tag, date, name and label in the order writeToParcel writes them; requestCode
         * is not carried.
         */
        public static final Parcelable.Creator<MetaEntry> CREATOR = new Parcelable.Creator<MetaEntry>() {
            @Override
            public MetaEntry createFromParcel(Parcel source) {
                return parseFromParcel(source);
            }

            @Override
            public MetaEntry[] newArray(int size) {
                return newMetaEntryArray(size);
            }

            public MetaEntry parseFromParcel(Parcel source) {
                MetaEntry entry = new MetaEntry();
                entry.id = source.readInt();
                entry.tag = source.readInt();
                entry.date = source.readLong();
                entry.name	= source.readString();
                byte[] label = source.createByteArray();
                entry.label = label;
                return entry;
            }

            public MetaEntry[] newMetaEntryArray(int size) {
                return new MetaEntry[size];
            }
        };
        private int requestCode;
        /**
         * Read from one unsigned byte in meta replies and sent as one byte by deleteMeta.
         */
        private int id;
        private String name;
        /**
         * writeMeta sends only the low 32 bits.
         */
        private long date;
        /**
         * Everything after the name in a meta record, up to the record's end.
         */
        private byte[] label;
        private int tag;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public byte[] getLabel() {
            return label;
        }

        public void setLabel(byte[] label) {
            this.label = label;
        }

        public int getTag() {
            return tag;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(tag);
            dest.writeLong(date);
            dest.writeString(name);
            dest.writeByteArray(label);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("id: " + id + ", ");
            sb.append("tag: " + tag + ", ");
            if (name != null)
                sb.append("name: " + name + ", ");
            if (label != null) {
                // Decodes the label with the default charset, including any zero padding bytes.
                sb.append("label: " + new String(label) + ", ");
            }
            sb.append("date: " + date + "}");
            return sb.toString();
        }
    }
}
