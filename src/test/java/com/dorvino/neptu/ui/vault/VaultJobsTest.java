package com.dorvino.neptu.ui.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.backup.ActivityBackupContact;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;
import com.dorvino.neptu.ui.backup.ActivityBackupSMS;
import com.dorvino.neptu.ui.backup.ActivityChat;
import com.dorvino.neptu.ui.backup.ActivityContactDetail;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.home.HomeMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The vault jobs (J25-J33) as a user runs them, on content the app backed up to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VaultJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityHome home;
    private ActivityVaultHome vault;

    /** Swipes the home pager to a tile and taps it. */
    void tapHome(int index) {
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.viewpager_launcher)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (((HomeMenuFragment) f).menuIndex == index) f.getView().findViewById(R.id.icon_home).performClick();
        }
    }

    /** The shown view with this text in the dialog on screen, or null. */
    static View inDialog(int text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, RuntimeEnvironment.getApplication().getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        found.removeIf(view -> !view.isShown());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Waits for a dialog button and taps it. */
    static void tapDialog(int text) throws InterruptedException {
        waitFor(() -> inDialog(text) != null);
        inDialog(text).performClick();
    }

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.putObject((String) pairs[i], pairs[i + 1]);
        return app.getContentResolver().insert(uri, values);
    }

    private String file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] content = new byte[bytes];
        for (int i = 0; i < bytes; i++) content[i] = (byte) i;
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(ok);
    }

    /** Waits for the app to start an activity that matches. */
    Intent started(java.util.function.Predicate<Intent> wanted) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            while (intent != null && !wanted.test(intent)) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            started[0] = intent;
            return intent != null;
        });
        return started[0];
    }

    /** Waits for the app to start a screen of the given class and brings it up. */
    <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        Intent intent = started(i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for a row showing this text in the screen's list and taps it. */
    static void tapRow(Activity screen, int list, String text) throws InterruptedException {
        ListView view = screen.findViewById(list);
        waitFor(() -> view.getAdapter() != null && shadowOf(view).findIndexOfItemContainingText(text) >= 0);
        shadowOf(view).clickFirstItemContainingText(text);
    }

    @Before
    public void backUpThePhoneAndOpenTheVault() throws Exception {
        host = Host.up(true);
        long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI));
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann");
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "5550001", "data2", 2);
        insert(Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        insert(Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 30L);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg", 1234), "width", 10, "height", 10);
        String video = file("Movies/b.mp4", 2000);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", video, "duration", 5000);
        // the phone's decoder: the video's size, length and middle frame
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "10");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "10");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(video, 2500000, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/c.mp3", 3000), "duration", 60000);
        insert(MediaStore.Files.getContentUri("external"), "_data", file("Documents/d.pdf", 700));

        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        Activity create = next(com.dorvino.neptu.ui.account.ActivityCreateSuperPassword.class);
        ((EditText) create.findViewById(R.id.edit_super_password)).setText("135790");
        ((EditText) create.findViewById(R.id.edit_super_password2)).setText("135790");
        next(com.dorvino.neptu.ui.account.ActivityAutoBackup.class).findViewById(R.id.button_title_right).performClick();
        next(com.dorvino.neptu.ui.account.ActivityAutoBackupSettingResult.class).findViewById(R.id.button_ok).performClick();
        home = next(ActivityHome.class);
        tapHome(0);
        Activity verify = next(ActivityVerifySuperPassword.class);
        ((EditText) verify.findViewById(R.id.edit_super_password)).setText("135790");
        Activity backup = next(ActivityBackupHome.class);
        waitFor(() -> app.getBackgroundScanService().isScanFinished() && backup.findViewById(R.id.layout_setting).getVisibility() == View.VISIBLE);
        backup.findViewById(R.id.button_title_right).performClick();
        backup.findViewById(R.id.layout_setting).performClick();
        tapDialog(R.string.yes);
        tapDialog(R.string.confirm);
        backup.finish();
        tapHome(2);
        vault = next(ActivityVaultHome.class);
    }

    @After
    public void down() {
        host.down();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseByFileTypeOpensAContactToDialAndAnSmsThread() throws Exception {
        tapRow(vault, R.id.list_main, app.getString(R.string.contact));
        Activity contacts = next(ActivityBackupContact.class);
        tapRow(contacts, R.id.list_main, "Ann");
        tapRow(next(ActivityContactDetail.class), R.id.list_main, "5550001");
        tapDialog(R.string.yes);
        assertEquals("tel:5550001", started(i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());
        contacts.finish();

        tapRow(vault, R.id.list_main, app.getString(R.string.sms));
        tapRow(next(ActivityBackupSMS.class), R.id.list_main, "hello");
        tapRow(next(ActivityChat.class), R.id.list_main, "hello");
    }
}
