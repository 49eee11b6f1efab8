/*
 * Fills a phone stub with two contacts, two messages, two calls, and media and document rows that
 * point at real files under external storage. One test runs the scan service and checks each
 * category's count and size. The other backs the contact, message and call records up to file
 * entries, restores them through their managers, and reads them back from the providers. It also
 * checks that a restored photo reaches the photo list. PhoneContent's MediaScanner is registered
 * as a shadow for every test here.
 */
package com.dorvino.neptu.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.host.PhoneContent;
import com.dorvino.neptu.model.CallLogCategory;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.ContactCategory;
import com.dorvino.neptu.model.PhotoCategory;
import com.dorvino.neptu.model.PhotoModel;
import com.dorvino.neptu.model.SmsCategory;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.service.BackgroundScanService;
import com.dorvino.neptu.util.DialogHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The scan and restore jobs against the phone's content (stubs/host PhoneContent). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContent.MediaScanner.class)
public class PhoneContentTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Writes a file of the given number of zero bytes under external storage, creating its
     * folders, and returns its full path for the media rows.
     */
    private String file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file.getPath();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 200 rounds, idling the main looper and sleeping 25 ms each time, about 5
        // seconds in all; the final assert turns a timeout into a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private String first(Uri uri, String column) {
        // Reads only the named column of the first row. An empty table gives null, and the cursor
        // is closed either way.
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static SyncCategory category(CategoryCode code) {
        // Categories come from the shared CategoryManager, so the checks read the same objects the
        // scan fills.
        return CategoryManager.getInstance().getCategory(code);
    }

    private static void assertScanned(SyncCategory category, long size) {
        // Each message is prefixed with the category, so a failing count or size names it.
        assertEquals(category.getCategory() + " count", 1, category.getCount());
        assertEquals(category.getCategory() + " size", size, category.getSize());
    }

    @Before
    public void phone() throws Exception {
        PhoneContent.install(app);
        PhoneContent.addContact(app, "Ann", "5550001");
        PhoneContent.addContact(app, "Bob", "5550002");
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        // Type 3 is the provider's draft type; the scan test expects this row to be left out.
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550002", "body", "draft", "type", 3, "date", 2000L);
        PhoneContent.insert(app, Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 30L);
        // This number matches no contact and carries type 9.
        PhoneContent.insert(app, Calls.CONTENT_URI, "number", "5550009", "type", 9, "date", 2000L, "duration", 30L);
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg", 1234), "width", 10, "height", 10);
        // A zero-byte photo; the scan test expects one photo of 1234 bytes, so this file is not
        // counted.
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/empty.jpg", 0));
        PhoneContent.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", file("Movies/b.mp4", 2000), "duration", 5000);
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/c.mp3", 3000), "duration", 60000);
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/d.pdf", 700));
        // Likewise, only the 700-byte pdf is expected in the document count.
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/e.txt", 50));
    }

    @Test
    public void scanReportsWhatThePhoneHolds() throws Exception {
        // The test waits for the application to expose the scan service before starting a scan.
        waitFor(() -> app.getBackgroundScanService() != null);
        BackgroundScanService service = app.getBackgroundScanService();
        service.startScan();
        waitFor(service::isScanFinished);

        ContactCategory contacts = (ContactCategory) category(CategoryCode.CONTACTS);
        assertEquals(2, contacts.getCount());
        // Ann's number comes first among the scanned contacts' phones.
        assertEquals("5550001", contacts.getContacts().get(0).getPhones().get(0).getNumber());
        // a draft is not a message to back up; a call of an unknown type is dropped and a known
        // caller gets the contact's name
        assertEquals(1, category(CategoryCode.SMS).getCount());
        CallLogCategory calls = (CallLogCategory) category(CategoryCode.CALL_LOG);
        // The first call, from Ann's number 5550001, carries her contact name.
        assertEquals("Ann", calls.getCallLogs().get(0).getCachedName());
        // The sizes are the byte counts written by file().
        assertScanned(category(CategoryCode.PHOTO), 1234);
        assertScanned(category(CategoryCode.VIDEO), 2000);
        assertScanned(category(CategoryCode.AUDIO), 3000);
        assertScanned(category(CategoryCode.DOCUMENT), 700);
        for (CategoryCode code : new CategoryCode[]{CategoryCode.CONTACTS, CategoryCode.SMS, CategoryCode.CALL_LOG}) {
            assertTrue(category(code).getSize() > 0);
        }
    }

    @Test
    public void restoreWritesTheBackedUpRowsBackToThePhone() throws Exception {
        ContactCategory contacts = (ContactCategory) category(CategoryCode.CONTACTS);
        SmsCategory smses = (SmsCategory) category(CategoryCode.SMS);
        CallLogCategory calls = (CallLogCategory) category(CategoryCode.CALL_LOG);
        // Each record category is scanned directly and written to a fresh FileEntry, which gives
        // the managers below a backup to load.
        contacts.scan(app);
        contacts.backupToFileEntry(contacts.getContacts(), new Charger.FileEntry());
        smses.scan(app);
        smses.backupToFileEntry(smses.getSmses(), new Charger.FileEntry());
        calls.scan(app);
        calls.backupToFileEntry(calls.getCallLogs(), new Charger.FileEntry());
        PhoneContent.install(app);
        // A plain activity for the restore calls, which take an activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Each manager follows the same order: load the backup, filter with -1, select all, then
        // restore with an empty callback. Their results are checked only after the wait below.
        ContactManager.getInstance().loadBackupContacts();
        ContactManager.getInstance().filterContacts(-1);
        ContactManager.getInstance().selectAll(true);
        ContactManager.getInstance().restoreContacts(activity, () -> { });
        SmsSyncManager.getInstance().loadBackupHistory();
        SmsSyncManager.getInstance().readSmsToList(-1);
        SmsSyncManager.getInstance().setAllSelected(true);
        SmsSyncManager.getInstance().restoreSms(activity, () -> { });
        CallLogHandler.getInstance().loadBackupHistory();
        CallLogHandler.getInstance().loadCallLogs(-1);
        CallLogHandler.getInstance().setAllSelected(true);
        CallLogHandler.getInstance().restoreCallLogs(activity, () -> { });

        // a restored photo goes through the media scanner into the media store and the photo list
        Charger.FileEntry photo = new Charger.FileEntry();
        photo.setTag(CategoryCode.PHOTO.getCode());
        photo.setData(file("DCIM/restored.jpg", 99));
        waitFor(() -> app.getBackgroundScanService() != null);
        app.getBackgroundScanService().updateMediaListAfterRestore(photo);
        boolean listed = false;
        // Any one model whose data equals the restored path sets listed, and |= keeps it true once
        // set.
        for (PhotoModel model : ((PhotoCategory) category(CategoryCode.PHOTO)).getPhotoList()) {
            listed |= model.getData().equals(photo.getData());
        }
        assertTrue(listed);

        // Waits until each provider has a row and no loading dialog shows.
        waitFor(() -> first(Calls.CONTENT_URI, Calls.NUMBER) != null && first(Uri.parse("content://sms"), "body") != null
                && first(Phone.CONTENT_URI, Phone.NUMBER) != null && !DialogHelper.isLoadingShowing());
        assertEquals("5550001", first(Calls.CONTENT_URI, Calls.NUMBER));
        assertEquals("hello", first(Uri.parse("content://sms"), "body"));
        // Sorting by display_name puts Ann first, and the count expects exactly the two contacts
        // after the restore.
        try (Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name")) {
            assertEquals(2, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("Ann", cursor.getString(cursor.getColumnIndex("display_name")));
        }
    }
}
