package com.dorvino.neptu.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in (not the app's code) for the USB storage charger: its firmware, its storage, and the
 * part of libdorvino-charger that talks to it. Neither exists here; {@link ShadowCharger} hands
 * each native method of com.dorvino.charger.Charger to this class.
 * <p>
 * The device keeps its state in a folder named by the system property {@value #DIR_SETTING} (an
 * empty folder is a factory-new device; by default a fresh temporary folder for each application):
 * device.properties (identity, capacity, super password, PIN, ADK flag, battery, counters), and
 * 512-byte records in meta/, files/ (with each file's stored image: thumbnail padded to 512 bytes,
 * then the content) and labels/. A new device holds {@value #CAPACITY_SETTING} KiB when that system
 * property is set, else 32 GiB. File data crosses the accessory, one end of a UNIX-domain socket
 * pair whose other end {@link ShadowChargerUsbManager} gives the app; the device reads it and sends
 * file blocks on threads of its own, in writes of at most 4 KiB. All ints are big-endian.
 */
public final class ChargerDevice {

    public static final String DIR_SETTING = "neptu.device.dir";
    public static final String CAPACITY_SETTING = "neptu.device.capacityKiB";
    /** The certificate a debug build signs the app with; the device is provisioned with its MD5. */
    private static final String DEBUG_CERTIFICATE = "MIIBiDCCAS2gAwIBAgIIa6nVv71FXv8wCgYIKoZIzj0EAwIwNzELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0Fu"
            + "ZHJvaWQxFjAUBgNVBAMTDUFuZHJvaWQgRGVidWcwIBcNMjYxMjE2MDc0NzQyWhgPMjA1NjEyMDgwNzQ3NDJaMDcxCzAJBgNVBAYTAlVTMRAw"
            + "DgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEc+jbKDiemGnM+pvbtsi8"
            + "U1kyeJmaAP1JT7l4GOy0ntB5rQK1Yrc+RnHxi+QhO0iLOPFhEIWJXWi3CHuo7chJLqMhMB8wHQYDVR0OBBYEFMhs9UFijgDvPHLo7kZZLwjI"
            + "wpSAMAoGCCqGSM49BAMCA0kAMEYCIQDo12U9RhoRyIlYum1gAHXSj+LWUTGMOQv3HMUC693KfwIhAPf03FtAGo5Ye2a/pVY/1/OuSFrSwMCH"
            + "3ozflp6rsnOr";
    static final int OK = 100, NOT_SET = 99, WRONG_PASSWORD = 99, DATA_ERROR = 101, DISK_FULL = 103;
    private static final int BLOCK = 512, SLICE = 4096, LABEL_BLOCK_BASE = 0x01000000;

    private static ChargerDevice current;

    private final Application app;
    private final File dir;
    private final Properties props = new Properties();
    private final UsbAccessory accessory;
    private final ExecutorService inbound = Executors.newSingleThreadExecutor(ChargerDevice::daemon);
    private final ExecutorService outbound = Executors.newSingleThreadExecutor(ChargerDevice::daemon);
    private volatile SocketChannel link;
    /** The app's end, held for as long as the app may use its descriptor. */
    private SocketChannel appEnd;
    private Future<?> lastReceive;
    private byte[] pendingRecord;
    private OutputStream pendingImage;
    private boolean pendingFits;
    private final ByteArrayOutputStream label = new ByteArrayOutputStream();

    /** The device of the running application, loaded from its folder (created on first use). */
    public static synchronized ChargerDevice current() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) {
            try {
                String setting = System.getProperty(DIR_SETTING);
                File dir = setting == null || setting.isEmpty()
                        ? Files.createTempDirectory("neptu-device").toFile() : new File(setting);
                current = new ChargerDevice(app, dir);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /**
     * Plugs the device in: attaches it as a USB accessory with the app's permission granted. An app
     * that no build has signed yet gets the debug certificate first. A test that plugs the device
     * in unplugs it when it ends, as the Charger singleton outlives Robolectric's application.
     */
    public static ChargerDevice plugIn(Context context) {
        ChargerDevice device = current();
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        PackageInfo info = packages.getInternalMutablePackageInfo(context.getPackageName());
        if (info.signatures == null || info.signatures.length == 0) {
            info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(DEBUG_CERTIFICATE))};
        }
        ShadowUsbManager usb = Shadow.extract(context.getSystemService(UsbManager.class));
        usb.setAttachedUsbAccessory(device.accessory);
        usb.grantPermission(device.accessory);
        return device;
    }

    /** Unplugs the device: closes its end of the accessory and sends the detach broadcast. */
    public void unplug() {
        close(link);
        ShadowUsbManager usb = Shadow.extract(app.getSystemService(UsbManager.class));
        usb.setAttachedUsbAccessory(null);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
    }

    private ChargerDevice(Application app, File dir) throws IOException {
        this.app = app;
        this.dir = dir;
        File file = new File(dir, "device.properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        } else {
            SecureRandom random = new SecureRandom();
            props.setProperty("name", "NEPTU charger");
            props.setProperty("cpuId", String.format("%024x", new BigInteger(96, random)));
            props.setProperty("capacityKiB", System.getProperty(CAPACITY_SETTING, String.valueOf(32 * 1024 * 1024)));
            props.setProperty("firmware", "1.0.0");
            props.setProperty("hardwareVersion", "1");
            props.setProperty("signatureMD5", md5Hex(Base64.getDecoder().decode(DEBUG_CERTIFICATE)));
            props.setProperty("pin", String.valueOf(100000 + random.nextInt(900000)));
            props.setProperty("battery", "4");
            props.setProperty("adk", "0");
            factoryReset();
        }
        accessory = new UsbAccessory("dorvino", "charger", props.getProperty("name"),
                props.getProperty("firmware"), null, props.getProperty("cpuId"));
    }

    /** Empties the vault: files, labels, page records (meta 1 left blank) and the super password. */
    private void factoryReset() throws IOException {
        for (String kind : new String[] {"files", "labels", "meta"}) {
            File[] old = new File(dir, kind).listFiles();
            for (File f : old == null ? new File[0] : old) {
                f.delete();
            }
        }
        byte[] meta = new byte[BLOCK];
        meta[64] = 1;
        write(record("meta", 1), meta);
        props.remove("password");
        props.setProperty("nextRecord", "1");
        props.setProperty("nextBlock", "64");
        props.setProperty("nextLabel", "1");
        save();
    }

    // ---- the accessory ----

    /** Opens the accessory: a new socket pair, the app's end as a descriptor. */
    ParcelFileDescriptor connect() {
        try {
            Path folder = Files.createTempDirectory("usb");
            Path socket = folder.resolve("accessory");
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(socket));
                appEnd = SocketChannel.open(UnixDomainSocketAddress.of(socket));
                close(link);
                link = server.accept();
            }
            Files.delete(socket);
            Files.delete(folder);
            Method getFD = appEnd.getClass().getMethod("getFD");
            getFD.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(appEnd));
        } catch (Exception e) {
            throw new IllegalStateException("cannot open the accessory socket", e);
        }
    }

    /** Reads count bytes the app writes to the accessory into sink, on the device's reader thread. */
    private void receive(int count, OutputStream sink) {
        SocketChannel from = link;
        lastReceive = inbound.submit((Callable<Void>) () -> {
            ByteBuffer buffer = ByteBuffer.allocate(SLICE);
            for (int left = count; left > 0; ) {
                buffer.clear().limit(Math.min(left, SLICE));
                int n = from.read(buffer);
                if (n < 0) {
                    throw new EOFException();
                }
                sink.write(buffer.array(), 0, n);
                left -= n;
            }
            return null;
        });
    }

    /** Waits (at most 10 s) until what the app was to write has arrived. */
    private boolean received() {
        try {
            lastReceive.get(10, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends length bytes of image from offset (zeros past its end) on the device's writer thread. */
    private void send(File image, long offset, long length) {
        SocketChannel to = link;
        outbound.submit((Callable<Void>) () -> {
            byte[] slice = new byte[SLICE];
            try (RandomAccessFile in = image == null ? null : new RandomAccessFile(image, "r")) {
                for (long done = 0; done < length; ) {
                    int n = (int) Math.min(SLICE, length - done);
                    Arrays.fill(slice, (byte) 0);
                    long at = offset + done;
                    if (in != null && at < in.length()) {
                        in.seek(at);
                        in.readFully(slice, 0, (int) Math.min(n, in.length() - at));
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(slice, 0, n);
                    while (buffer.hasRemaining()) {
                        to.write(buffer);
                    }
                    done += n;
                }
            }
            return null;
        });
    }

    // ---- commands (the natives' 512-byte blocks) ----

    boolean isValidSignature(String md5) {
        return props.getProperty("signatureMD5").equalsIgnoreCase(md5);
    }

    boolean isPin(int pin) {
        return num("pin") == pin;
    }

    int battery() {
        return num("battery");
    }

    byte[] property() {
        byte[] p = new byte[BLOCK];
        long usedBlocks = 0;
        byte[] files = records("files");
        for (int at = 0; at < files.length; at += BLOCK) {
            usedBlocks += readInt(files, at + 8);
        }
        String[] firmware = props.getProperty("firmware").split("\\.");
        writeInt(p, 0, 4);
        writeInt(p, 4, num("capacityKiB"));
        writeInt(p, 8, (int) (num("capacityKiB") - usedBlocks / 2));
        writeInt(p, 12, 1);
        for (int i = 0; i < 3; i++) {
            writeInt(p, 16 + 4 * i, Integer.parseInt(firmware[i]));
        }
        String cpuId = props.getProperty("cpuId");
        for (int i = 0; i < 12; i++) {
            p[32 + i] = (byte) Integer.parseInt(cpuId.substring(2 * i, 2 * i + 2), 16);
        }
        writeInt(p, 28, readInt(p, 32));
        byte[] name = props.getProperty("name").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, p, 44, Math.min(16, name.length));
        writeInt(p, 60, num("hardwareVersion"));
        writeInt(p, 64, 1);
        writeInt(p, 76, props.containsKey("password") ? OK : NOT_SET);
        writeInt(p, 80, 1);
        writeInt(p, 84, records("labels").length / BLOCK);
        writeInt(p, 88, files.length / BLOCK);
        writeInt(p, 92, num("adk"));
        return p;
    }

    int clear() {
        try {
            factoryReset();
            return OK;
        } catch (IOException e) {
            return DATA_ERROR;
        }
    }

    /** All records of a kind (meta, files, labels), in id order. */
    byte[] records(String kind) {
        File[] list = new File(dir, kind).listFiles((d, name) -> name.endsWith(".rec"));
        if (list == null) {
            return new byte[0];
        }
        Arrays.sort(list, (a, b) -> Long.compare(id(a), id(b)));
        byte[] all = new byte[list.length * BLOCK];
        for (int i = 0; i < list.length; i++) {
            System.arraycopy(read(list[i]), 0, all, i * BLOCK, BLOCK);
        }
        return all;
    }

    int writeMeta(byte[] cmd) {
        return write(record("meta", cmd[64] & 0xFF), cmd) ? OK : DATA_ERROR;
    }

    /** One chunk of a file: the first opens a pending file; each then drains its byte count. */
    void startWrite(byte[] cmd) {
        int flag = cmd[21];
        int count = readInt(cmd, 28);
        try {
            if ((flag & 0x01) != 0) {
                close(pendingImage);
                pendingRecord = new byte[BLOCK];
                System.arraycopy(cmd, 64, pendingRecord, 64, BLOCK - 64);
                writeInt(pendingRecord, 24, readInt(cmd, 24));
                long blocks = (readLong(cmd, 12) + BLOCK - 1) / BLOCK;
                pendingFits = blocks <= (long) readInt(property(), 8) * 2;
                pendingImage = pendingFits ? new FileOutputStream(pending()) : OutputStream.nullOutputStream();
            }
            receive(count, pendingImage == null ? OutputStream.nullOutputStream() : pendingImage);
        } catch (IOException e) {
            pendingRecord = null;
        }
    }

    /** Stores the pending file and returns its record; int 0 and byte 103 if it did not fit. */
    byte[] finishWrite() {
        byte[] record = pendingRecord;
        boolean complete = received();
        close(pendingImage);
        pendingRecord = null;
        pendingImage = null;
        File pending = pending();
        if (record == null || !complete) {
            pending.delete();
            return new byte[0];
        }
        if (!pendingFits) {
            byte[] full = new byte[BLOCK];
            full[4] = (byte) DISK_FULL;
            return full;
        }
        int id = next("nextRecord", 1);
        long stored = pending.length();
        int blocks = (int) ((stored + BLOCK - 1) / BLOCK);
        writeInt(record, 0, id);
        writeInt(record, 4, next("nextBlock", blocks));
        writeInt(record, 8, blocks);
        writeLong(record, 12, stored);
        if (Arrays.equals(Arrays.copyOfRange(record, 144, 160), new byte[16])) {
            int thumbBytes = (readInt(record, 68) + BLOCK - 1) / BLOCK * BLOCK;
            byte[] image = read(pending);
            System.arraycopy(md5(Arrays.copyOfRange(image, Math.min(thumbBytes, image.length), image.length)), 0, record, 144, 16);
        }
        pending.renameTo(image(id));
        write(record("files", id), record);
        save();
        return record;
    }

    int writeFileProperty(byte[] cmd) {
        File file = record("files", readInt(cmd, 60));
        if (!file.exists()) {
            return DATA_ERROR;
        }
        byte[] record = read(file);
        System.arraycopy(cmd, 64, record, 64, BLOCK - 64);
        return write(file, record) ? OK : DATA_ERROR;
    }

    int deleteFile(byte[] cmd) {
        int id = readInt(cmd, 504);
        image(id).delete();
        return record("files", id).delete() ? OK : DATA_ERROR;
    }

    /** Sends the blocks asked for: offset and count from the stored image that starts at the block. */
    void startRead(byte[] cmd) {
        int start = readInt(cmd, 504);
        File image = null;
        byte[] files = records("files");
        for (int at = 0; at < files.length; at += BLOCK) {
            if (readInt(files, at + 4) == start) {
                image = image(readInt(files, at));
            }
        }
        send(image, (long) readInt(cmd, 500) * BLOCK, (long) readInt(cmd, 508) * BLOCK);
    }

    void startLabel(byte[] cmd) {
        label.reset();
        receive(readInt(cmd, 508), label);
    }

    /** Stores the label record just received under a new block id; the reply carries 100 at 4. */
    byte[] finishLabel() {
        if (!received() || label.size() < BLOCK) {
            return new byte[0];
        }
        byte[] record = Arrays.copyOf(label.toByteArray(), BLOCK);
        int blockId = LABEL_BLOCK_BASE + next("nextLabel", 1);
        writeInt(record, 0, blockId);
        writeInt(record, 4, OK);
        save();
        return write(record("labels", blockId), record) ? record : new byte[0];
    }

    /** Renames a label: the change block holds the record's fields 48 bytes lower, block id at 12. */
    int changeLabel(byte[] cmd) {
        File file = record("labels", readInt(cmd, 12));
        if (!file.exists()) {
            return DATA_ERROR;
        }
        byte[] record = read(file);
        System.arraycopy(cmd, 16, record, 64, BLOCK - 64);
        return write(file, record) ? OK : DATA_ERROR;
    }

    int deleteLabel(byte[] cmd) {
        return record("labels", readInt(cmd, 504)).delete() ? OK : DATA_ERROR;
    }

    void startUpgrade(byte[] cmd) {
        receive(readInt(cmd, 508), OutputStream.nullOutputStream());
    }

    int finishUpgrade() {
        return received() ? OK : DATA_ERROR;
    }

    int setAdk(byte[] cmd) {
        props.setProperty("adk", String.valueOf(cmd[511]));
        return save() ? OK : DATA_ERROR;
    }

    int writePassword(byte[] cmd) {
        props.setProperty("password", hex(Arrays.copyOfRange(cmd, 480, 496)));
        return save() ? OK : DATA_ERROR;
    }

    int verifyPassword(byte[] cmd) {
        return hex(Arrays.copyOfRange(cmd, 496, 512)).equals(props.getProperty("password")) ? OK : WRONG_PASSWORD;
    }

    int passwordIsSet() {
        return props.containsKey("password") ? OK : NOT_SET;
    }

    // ---- storage ----

    private File record(String kind, long id) {
        new File(dir, kind).mkdirs();
        return new File(new File(dir, kind), id + ".rec");
    }

    private File pending() {
        return new File(record("files", 0).getParentFile(), "pending.img");
    }

    private File image(long id) {
        return new File(new File(dir, "files"), id + ".img");
    }

    private static long id(File file) {
        return Long.parseLong(file.getName().substring(0, file.getName().indexOf('.')));
    }

    private int num(String key) {
        return Integer.parseInt(props.getProperty(key));
    }

    /** Takes the counter's value and advances it by step. */
    private int next(String key, int step) {
        int value = num(key);
        props.setProperty(key, String.valueOf(value + step));
        return value;
    }

    private boolean save() {
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "device.properties"))) {
            props.store(out, "charger device stand-in");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean write(File file, byte[] data) {
        try {
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "charger-device");
        thread.setDaemon(true);
        return thread;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        return hex(md5(data));
    }

    private static String hex(byte[] data) {
        return String.format("%0" + data.length * 2 + "x", new BigInteger(1, data));
    }

    static int readInt(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 4).getInt();
    }

    private static long readLong(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 8).getLong();
    }

    private static void writeInt(byte[] b, int at, int value) {
        ByteBuffer.wrap(b, at, 4).putInt(value);
    }

    private static void writeLong(byte[] b, int at, long value) {
        ByteBuffer.wrap(b, at, 8).putLong(value);
    }
}
