package com.dorvino.neptu.ui.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.host.ChargerDevice;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.home.ActivityHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The backup jobs (J15-J24) through the app's screens, against the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ChargerOperationService service = app.getChargerService();
    private File deviceDir;
    private Host host;
    private ActivityBackupHome home;

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.putObject((String) pairs[i], pairs[i + 1]);
        return app.getContentResolver().insert(uri, values);
    }

    /** A phone file whose content is its own name, so what the device stores shows which it is. */
    private static String file(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private void addContact(String name, String number) {
        long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI));
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", name);
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", number, "data2", 2);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The shown view with this text, or null. */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    private void tapDialog(int text) throws InterruptedException {
        waitFor(() -> dialogButton(app.getString(text)) != null);
        dialogButton(app.getString(text)).performClick();
    }

    /** Everything the device has stored, as text. */
    private String stored() throws Exception {
        StringBuilder all = new StringBuilder();
        File[] images = new File(deviceDir, "files").listFiles((dir, name) -> name.endsWith(".img"));
        for (File image : images == null ? new File[0] : images) {
            all.append(new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    private void openBackupHome() throws InterruptedException {
        home = Robolectric.buildActivity(ActivityBackupHome.class).setup().get();
        waitFor(() -> app.getBackgroundScanService().isScanFinished() && home.adapter.getMode() == 0);
    }

    /** Taps a category on the backup home and opens the page it starts. */
    private <T extends Activity> T openCategory(int row, Class<T> page) {
        ((ListView) home.findViewById(R.id.list_main)).performItemClick(null, row, row);
        return Robolectric.buildActivity(page, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private void backUp() throws InterruptedException {
        home.findViewById(R.id.layout_setting).performClick();
        tapDialog(R.string.yes);
        tapDialog(R.string.confirm);
    }

    @Before
    public void phoneAndDevice() throws Exception {
        deviceDir = Files.createTempDirectory("device").toFile();
        System.setProperty(ChargerDevice.DIR_SETTING, deviceDir.getPath());
        host = Host.up(true);
        service.onChargerConnected();
        FileEntry key = new FileEntry(RequestCode.next());
        key.setRawData(new byte[48]);
        boolean[] opened = new boolean[1];
        service.exchangePublicKey(key, (action, bundle) -> opened[0] = true);
        waitFor(() -> opened[0]);
        // the home page reads the device's labels and gives this phone its tag
        Robolectric.buildActivity(ActivityHome.class).setup();
        waitFor(() -> FileLabelHandler.getInstance().getCurrentTagId() > 0);
        addContact("Ann", "5550001");
        addContact("Bob", "5550002");
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg"), "width", 10, "height", 10);
    }

    @After
    public void unplug() {
        host.down();
        System.clearProperty(ChargerDevice.DIR_SETTING);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualBackupStoresTheChosenCategoriesOnTheDevice() throws Exception {
        openBackupHome();
        ListView list = home.findViewById(R.id.list_main);
        shadowOf(list).populateItems();
        list.getChildAt(3).findViewById(R.id.check_select).performClick();
        backUp();
        assertTrue(stored().contains("DCIM/a.jpg"));
        assertTrue(stored().contains("Ann"));
    }

    @Test
    public void contactsPickedOnTheContactsPageAreBackedUp() throws Exception {
        openBackupHome();
        ActivityBackupContact contacts = openCategory(0, ActivityBackupContact.class);
        waitFor(() -> contacts.adapter.getCount() == 4);
        // rows: A, Ann, B, Bob
        contacts.contactList.performItemClick(null, 3, 3);
        contacts.findViewById(R.id.layout_setting).performClick();
        assertTrue(contacts.isFinishing());
        backUp();
        assertTrue(stored().contains("Ann"));
        assertFalse(stored().contains("Bob"));
    }

    @Test
    public void smsMessagesPickedInAThreadAreBackedUp() throws Exception {
        insert(Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        insert(Uri.parse("content://sms"), "address", "5550001", "body", "secret", "type", 1, "date", 2000L);
        openBackupHome();
        ActivityBackupSMS threads = openCategory(1, ActivityBackupSMS.class);
        waitFor(() -> threads.threadAdapter.getCount() == 1);
        threads.threadListView.performItemClick(null, 0, 0);
        ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, shadowOf(threads).getNextStartedActivity()).setup().get();
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            if ("secret".equals(chat.adapter.items.get(i).label)) chat.listView.performItemClick(null, i, i);
        }
        chat.findViewById(R.id.layout_setting).performClick();
        threads.findViewById(R.id.layout_setting).performClick();
        backUp();
        assertTrue(stored().contains("hello"));
        assertFalse(stored().contains("secret"));
    }
}
