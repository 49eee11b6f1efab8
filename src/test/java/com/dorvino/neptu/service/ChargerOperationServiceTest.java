/*
 * Runs ChargerOperationService commands, using the application's own service, against
 * ChargerDevice from the host package. Tests that talk to the device first connect: plugIn, then
 * onChargerConnected, then an awaited exchangePublicKey before any other command. await() hands
 * each command a callback that captures its Bundle and pumps the main looper until the answer
 * lands. The tests store a labelled file and read it back, set and check the vault password, keep
 * the connection open across a cached file list, refuse a wrongly signed app, and decrypt a block
 * into a buffer offset.
 */
package com.dorvino.neptu.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.Charger.FileLabelEntry;
import com.dorvino.charger.FileInputStreamCryptoWrapper;
import com.dorvino.charger.RequestCode;
import com.dorvino.crypto.AESUtils;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.host.ChargerDevice;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.service.ChargerOperationService.ActionCallback;

import common.util.Md5Digest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.function.Consumer;

/** The device jobs through ChargerOperationService, as the screens call it, against stubs/host ChargerDevice. */
@RunWith(RobolectricTestRunner.class)
public class ChargerOperationServiceTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ChargerOperationService service = app.getChargerService();
    /**
     * A fresh code for each test instance. entry() stamps it on every FileEntry, and a listed file
     * gets it again before it is read.
     */
    private final int requestCode = RequestCode.next();
    private ChargerDevice device;

    private FileEntry entry(byte[] rawData) {
        FileEntry entry = new FileEntry(requestCode);
        entry.setRawData(rawData);
        return entry;
    }

    /** Queues a command with its callback and idles the main looper, where answers are posted. */
    private static Bundle await(Consumer<ActionCallback> command) throws InterruptedException {
        // A one-element array, because a lambda can only capture effectively final locals; the
        // callback writes its Bundle into it.
        Bundle[] answer = new Bundle[1];
        command.accept((action, bundle) -> answer[0] = bundle);
        // Up to 400 rounds of 25 ms, about ten seconds. If no answer arrives, assertNotNull fails.
        for (int i = 0; i < 400 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(answer[0]);
        return answer[0];
    }

    /** Plugs the device in and opens it as ActivityLogo does: connected, then the key exchange. */
    private void connect() throws InterruptedException {
        device = ChargerDevice.plugIn(app);
        service.onChargerConnected();
        FileEntry key = entry(new byte[48]);
        // The exchange is awaited, so commands issued after connect() find it finished.
        await(callback -> service.exchangePublicKey(key, callback));
    }

    @After
    public void unplug() {
        // The decryption test never connects and so has no device to unplug.
        if (device == null) return;
        device.unplug();
        // Idling after the unplug lets work posted for the disconnect run before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesALabelledFileAndGuardsTheVaultWithTheSuperPassword() throws Exception {
        connect();
        // A normally signed app gets type 1, while the refused test expects -1 after its
        // certificate is replaced.
        assertEquals(1, service.getSignatureType());
        Bundle property = await(callback -> service.readProperty(entry(null), callback));
        // 1L << 30 is 1,073,741,824 bytes, so the reported total size must exceed 1 GiB.
        assertTrue(property.getLong("RESULT_TOTAL_SIZE") > 1L << 30);
        assertEquals(99, property.getInt("RESULT_USER_PASSWORD_IS_SET"));
        assertEquals(24, property.getString("RESULT_CPU_ID_3in1").length());

        FileEntry label = entry(FileLabelHandler.getInstance().createLabelBytes("Trip", null, (byte) 11));
        Bundle written = await(callback -> service.writeOneFileLabel(label, callback));
        // The first label entry returned. Its tag id is attached to the file below, and the
        // listing must show it again.
        FileLabelEntry tag = ((FileLabelEntry[]) written.getParcelableArray("RESULT_DATA"))[0];
        assertEquals("Trip", tag.getLabel());

        byte[] content = new byte[5000];
        // The fixed seed 7 gives the same 5000 bytes on every run.
        new Random(7).nextBytes(content);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), content);
        FileEntry file = entry(null);
        file.setData(photo.getPath());
        file.setName(photo.getName());
        file.setSize(content.length);
        file.setTag(CategoryCode.PHOTO.getCode());
        file.setThumbRawData(new byte[700]);
        file.setUserTags(Collections.singletonList(tag.getTagId()));
        file.setChunkFlag((byte) 1);
        assertEquals("RESULT_OK", await(callback -> service.writeSingleFile(file, callback)).getString("ACTION_RESULT"));

        // Set before each listing that must reflect the device. In the cache test the flag is set
        // once, and the second listing is the one answered from the cache.
        service.setReadFileListStatus(true);
        FileEntry stored = ((FileEntry[]) await(callback -> service.readFileList(entry(null), callback))
                .getParcelableArray("RESULT_DATA"))[0];
        assertEquals(Collections.singletonList(tag.getTagId()), stored.getUserTags());
        File copy = new File(app.getCacheDir(), "copy.jpg");
        stored.setData(copy.getPath());
        // The listed entry is redirected to a new path and given this test's request code, and the
        // bytes read back must equal the original 5000.
        stored.setRequestCode(requestCode);
        await(callback -> service.readSingleFile(stored, callback));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

        // The password travels as an MD5 digest; the wrong one differs only in the last digit.
        FileEntry key = entry(Md5Digest.stringMd5("135790"));
        assertEquals("RESULT_OK", await(callback -> service.writeDateSafePassword(key, callback)).getString("ACTION_RESULT"));
        assertEquals("RESULT_OK", await(callback -> service.verifyDateSafePassword(key, callback)).getString("ACTION_RESULT"));
        FileEntry wrong = entry(Md5Digest.stringMd5("135791"));
        // A wrong password yields an ACTION_RESULT containing "99" rather than RESULT_OK.
        assertTrue(await(callback -> service.verifyDateSafePassword(wrong, callback)).getString("ACTION_RESULT").contains("99"));

        assertEquals("RESULT_OK", await(callback -> service.deleteFile(stored, callback)).getString("ACTION_RESULT"));
        service.setReadFileListStatus(true);
        // After the delete, a fresh listing must be empty.
        assertEquals(0, await(callback -> service.readFileList(entry(null), callback)).getParcelableArray("RESULT_DATA").length);
    }

    @Test
    public void aFileListAnsweredFromTheCacheLeavesTheDeviceConnected() throws Exception {
        connect();
        service.setReadFileListStatus(true);
        await(callback -> service.readFileList(entry(null), callback));
        await(callback -> service.readFileList(entry(null), callback));
        // Runs six seconds of delayed main-looper work after the cached listing; the service must
        // still report connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(service.isConnected());
    }

    @Test
    public void anAppSignedWithAnotherCertificateIsRefused() throws Exception {
        // Replaces the package's signatures with another certificate before the device is plugged
        // in, so getSignatureType returns -1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082")};
        device = ChargerDevice.plugIn(app);
        assertEquals(-1, service.getSignatureType());
        service.onChargerConnected();
        service.exchangePublicKey(entry(new byte[48]), (action, bundle) -> { });
        // Polls up to 200 × 25 ms, five seconds, for the service to drop the connection after the
        // key exchange.
        for (int i = 0; i < 200 && service.isConnected(); i++) {
            Thread.sleep(25);
        }
        assertFalse(service.isConnected());
    }

    @Test
    public void anEncryptedBlockReadAtAnOffsetIsDecryptedThere() throws Exception {
        // The shared secret is set before encrypting, so cryptoRead decrypts with the same secret.
        AESUtils.setShareSecrete(new byte[32]);
        byte[] block = new byte[16];
        System.arraycopy("hello".getBytes("UTF-8"), 0, block, 0, 5);
        // Five text bytes, zero fill, and a last byte of 5; cryptoRead must return 5, the length
        // of the text.
        block[15] = 5;
        File link = new File(app.getCacheDir(), "link");
        Files.write(link.toPath(), AESUtils.encrypt(block));
        byte[] buffer = new byte[32];
        try (FileInputStream in = new FileInputStream(link)) {
            // Reads one 16-byte block into buffer starting at offset 16, so the text must land at
            // positions 16 to 20, not at 0.
            assertEquals(5, new FileInputStreamCryptoWrapper(in.getFD()).cryptoRead(buffer, 16, 16));
        }
        assertArrayEquals("hello".getBytes("UTF-8"), Arrays.copyOfRange(buffer, 16, 21));
    }
}
