/*
 * Robolectric tests that back up a seeded phone through the app's own screens to the host started
 * by Host.up, reset the phone, then walk Vault → ⋯ → Restore and check what comes back in the
 * phone's providers and the app's cache folders. backUpThePhone seeds contacts, two SMS in one
 * thread, a call, media files and a shared file, walks the first-run screens and runs a backup,
 * then calls PhoneContent.install and deletes the seeded files. The helpers chain screen to
 * screen. next consumes started intents and builds the matching activity, keeping its controller
 * in screens. leave closes a page and replays the lifecycle of the page below it. openRestore,
 * openCategory, selectAll and restore build on these, and the dialog helpers find views by their
 * text in the dialogs Robolectric has recorded.
 */
package com.dorvino.neptu.ui.vault;

import static com.dorvino.neptu.ui.account.PasswordJobsTest.tap;
import static com.dorvino.neptu.ui.vault.VaultJobsTest.addFolder;
import static com.dorvino.neptu.ui.vault.VaultJobsTest.indexOf;
import static com.dorvino.neptu.ui.vault.VaultJobsTest.moveInto;
import static com.dorvino.neptu.ui.vault.VaultJobsTest.tapRow;
import static com.dorvino.neptu.ui.vault.VaultJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CallLogHandler;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.filemodel.ItemState;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.host.PhoneContent;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityAutoBackupSettingResult;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.home.ActivityHandleShare;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.home.HomeMenuFragment;
import com.dorvino.neptu.util.DialogHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The restore jobs: the phone is backed up to the device stand-in, emptied, and
 * restored through Vault → ⋯ → Restore as the user goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContent.MediaScanner.class)
public class RestoreJobsTest {
    /**
     * The super password typed into both fields of the create screen and again on the verify
     * screen; both create fields must hold the same text.
     */
    private static final String PASSWORD = "135790";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Each activity built by next, mapped to its controller, so leave and the tests can drive the
     * lifecycle of that exact screen; an activity not built through next has no entry here.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    /**
     * Every file written by file(); setup deletes them all after the backup, so restored files can
     * only come from the backup.
     */
    private final List<File> media = new ArrayList<>();
    /**
     * Started at the top of each setup and stopped in down.
     */
    private Host host;
    /**
     * The home screen reached at the end of first run; tapHome reads its fragments.
     */
    private ActivityHome home;

    private int count(Uri uri) {
        // No projection or selection, so getCount is the number of all rows the provider holds for
        // the uri; try-with-resources closes the cursor even when an assertion fails later.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Waits for the app to start a screen of the given class and brings it up as Android would. */
    private <T extends Activity> T next(Class<T> type) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the found intent out.
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            // The empty loop body is intended: the condition itself pulls started intents until
            // one targets type or none are left. Intents for other screens are consumed and
            // dropped, so a screen started earlier and skipped cannot be reached later.
            while ((intent[0] = shadowOf(app).getNextStartedActivity()) != null
                    && !new ComponentName(app, type).equals(intent[0].getComponent())) { }
            return intent[0] != null;
        });
        // setup runs create, start, post-create, resume and makes the window visible, so views can
        // be clicked at once.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent[0]).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Taps a view of a page that closes it, and brings the page below back to the front. */
    private void leave(Activity page, int view, Activity below) {
        page.findViewById(view).performClick();
        // Confirms the tap itself finished the page, not a later step.
        assertTrue(page.isFinishing());
        // Robolectric does not bring the lower activity forward when the top one finishes, so
        // pausing and resuming its controller runs its onPause and onResume as a return to it
        // would. The page below must have been built by next, otherwise the lookup returns null.
        screens.get(below).pause().resume();
    }

    /** The views of the dialog that read the given text. */
    private static List<View> views(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches a view whose text contains the given text, ignoring case,
        // so a longer label that includes it is found too.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /** The views of the dialog on screen that read the given text. */
    private static List<View> dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog counts, and only while it is showing; otherwise an empty
        // list comes back, so waitFor on a non-empty result polls until the dialog appears.
        return dialog != null && dialog.isShowing() ? views(dialog, text) : new ArrayList<>();
    }

    /** How many dialogs that read the given text have been shown. */
    private static long shown(String text) {
        // Goes over every dialog shown so far in the test, closed ones included, so restore can
        // compare the count before and after one run and catch a second completion dialog.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> !views(dialog, text).isEmpty()).count();
    }

    private static void press(String text) {
        // Takes the first match; with no showing dialog holding the text, get(0) throws, so
        // callers wait for the dialog first unless it opens synchronously with the tap.
        dialog(text).get(0).performClick();
    }

    /** Taps a tile of the home page. */
    private void tapHome(int tile) throws Exception {
        // Runs pending main-looper work first so that the home pager's fragments are attached
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to HomeMenuFragment, and the tile's root view takes the
            // click; a tile index with no attached fragment clicks nothing.
            if (((HomeMenuFragment) fragment).menuIndex == tile) fragment.getView().performClick();
        }
    }

    /**
     * Writes a file of the given length under external storage in which every byte equals the
     * length's low byte, for example 1234 bytes of (byte) 1234 = -46. Only the lengths are checked
     * after a restore. Returns the absolute path and records the file for deletion.
     */
    private String file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] content = new byte[bytes];
        Arrays.fill(content, (byte) bytes);
        Files.write(file.toPath(), content);
        media.add(file);
        return file.getPath();
    }

    /** The phone's content is backed up through Home → Backup, as the user does, then the phone is emptied. */
    @Before
    public void backUpThePhone() throws Exception {
        // Stopped again in down after each test.
        host = Host.up(true);
        // the phone's storage: 4 GiB, half of it free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        PhoneContent.addContact(app, "Ann", "5550001");
        // Both messages come from the same address with type 1, so they form one thread; dates
        // 1000 and 2000 order them.
        PhoneContent.insert(app, Telephony.Sms.CONTENT_URI, "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        PhoneContent.insert(app, Telephony.Sms.CONTENT_URI, "address", "5550001", "body", "Ferry leaves at 6", "type", 1, "date", 2000L);
        // The 30-second duration is read back by restoresTheCallLog.
        PhoneContent.insert(app, Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 30L);
        // The media rows point at files written by file(); their lengths, 1234, 3000, 700 and 2000
        // bytes, are what restoresPhotosVideosAudioDocumentsAndOtherFiles checks.
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg", 1234), "width", 10, "height", 10);
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/c.mp3", 3000), "duration", 60000);
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/d.pdf", 700));
        String video = file("Movies/b.mp4", 2000);
        PhoneContent.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", video, "duration", 5000);
        // the phone's decoder: the video's size, length and middle frame
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "10");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "10");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // The frame time is in microseconds: 2,500,000 µs is 2500 ms, half of the 5000 ms
        // duration.
        ShadowMediaMetadataRetriever.addFrame(video, 2500000, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        // The app is started as for an attached USB accessory; every screen after this is reached
        // through next.
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        Activity create = next(ActivityCreateSuperPassword.class);
        ((EditText) create.findViewById(R.id.edit_super_password)).setText(PASSWORD);
        ((EditText) create.findViewById(R.id.edit_super_password2)).setText(PASSWORD);
        // The create screen is left without a tap; the auto-backup screen is awaited straight away
        // and its title's right button moves on.
        next(ActivityAutoBackup.class).findViewById(R.id.button_title_right).performClick();
        next(ActivityAutoBackupSettingResult.class).findViewById(R.id.button_ok).performClick();
        home = next(ActivityHome.class);
        // Tile 0 leads to the backup home behind the password check.
        tapHome(0);
        ((EditText) next(ActivityVerifySuperPassword.class).findViewById(R.id.edit_super_password)).setText(PASSWORD);
        Activity backup = next(ActivityBackupHome.class);
        // The backup is started only once the background scan has finished and the setting bar is
        // shown, so every seeded item is in the scan.
        waitFor(() -> app.getBackgroundScanService().isScanFinished() && backup.findViewById(R.id.layout_setting).getVisibility() == View.VISIBLE);
        // another app shares a file into the app's collection box
        Activity share = Robolectric.buildActivity(ActivityHandleShare.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/e.txt", 50))))).setup().get();
        share.findViewById(R.id.confirm_button).performClick();
        // Setup goes on only after the share screen has finished.
        waitFor(share::isFinishing);
        // The title's right button and then the setting bar are tapped, and the Yes and Confirm
        // dialogs are answered in turn, each awaited because it opens asynchronously.
        backup.findViewById(R.id.button_title_right).performClick();
        backup.findViewById(R.id.layout_setting).performClick();
        waitFor(() -> !dialog(app.getString(R.string.yes)).isEmpty());
        press(app.getString(R.string.yes));
        waitFor(() -> !dialog(app.getString(R.string.confirm)).isEmpty());
        press(app.getString(R.string.confirm));
        // From here on the tests see the phone as PhoneContent.install sets it; the deleted files
        // below can only come back through a restore.
        PhoneContent.install(app);
        media.forEach(File::delete);
    }

    @After
    public void down() {
        host.down();
        // Drains work still queued on the main looper so nothing posted in this test runs during
        // the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home → Vault, once the vault has read the device. */
    private ActivityVaultHome openVault() throws Exception {
        // Tile 2 opens the vault.
        tapHome(2);
        ActivityVaultHome vault = next(ActivityVaultHome.class);
        // The vault's rows are used only after its loading dialog has closed.
        waitFor(() -> !DialogHelper.isLoadingShowing());
        return vault;
    }

    /** Home → Vault → Call log, once it lists the calls. */
    private ActivityVaultCallRecord openVaultCallLog() throws Exception {
        tapRow(openVault(), R.id.list_main, app.getString(R.string.call_log));
        ActivityVaultCallRecord calls = next(ActivityVaultCallRecord.class);
        // Returns once the call list has at least one row, so callers can tap row 0.
        waitFor(() -> ((ListView) calls.findViewById(R.id.list_main)).getCount() > 0);
        return calls;
    }

    /** Home → Vault → ⋯ → Restore. */
    private ActivityVaultRestore openRestore() throws Exception {
        ActivityVaultHome vault = openVault();
        // The ⋯ button opens a popup menu; its restore entry is found in the latest popup window.
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_restore).performClick();
        return next(ActivityVaultRestore.class);
    }

    /** Taps the row of a category on the restore screen and brings up the page it opens. */
    private <T extends Activity> T openCategory(ActivityVaultRestore restore, CategoryCode code, Class<T> page) throws Exception {
        ListView list = restore.findViewById(R.id.list_main);
        // Rows on the restore list need not follow SyncHandler.categories, so the wanted
        // category's index there is looked up and matched against the adapter's position map.
        int index = SyncHandler.categories.indexOf(SyncHandler.getInstance().getCategory(code));
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Every position mapped to the index is clicked; if none is, nothing starts and next
            // fails after its wait.
            if (restore.adapter.getPositionMap().get(position) == index) shadowOf(list).performItemClick(position);
        }
        return next(page);
    }

    /** Opens a category's page, selects all of it once listed, and confirms with the given view. */
    private void selectAll(ActivityVaultRestore restore, CategoryCode code, Class<? extends Activity> type, int list, int ok)
            throws Exception {
        Activity page = openCategory(restore, code, type);
        // Select all is tapped only after the page has listed rows, otherwise it would have
        // nothing to tick.
        waitFor(() -> ((AdapterView<?>) page.findViewById(list)).getCount() > 0);
        // The title's right button is the select-all control on these pages.
        page.findViewById(R.id.button_title_right).performClick();
        leave(page, ok, restore);
    }

    /** Restore → the confirm dialog → the restoring screen, until the user is told once that it is done and taps OK. */
    private void restore(ActivityVaultRestore restore) throws Exception {
        // The success text is read once and used both to wait for the dialog and to count it.
        String done = app.getString(R.string.restore_success);
        long told = shown(done);
        restore.findViewById(R.id.button_ok).performClick();
        // The sure dialog is expected to be showing right after the tap; press throws otherwise.
        press(app.getString(R.string.sure));
        ActivityVaultRestoring restoring = next(ActivityVaultRestoring.class);
        waitFor(() -> !dialog(done).isEmpty());
        press(app.getString(R.string.confirm));
        // OK on the success dialog must close the restoring screen.
        assertTrue(restoring.isFinishing());
        // the tasks' last progress reports do not end the run again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Exactly one new success dialog since the count taken at the start; a second one would
        // mean the run ended twice.
        assertEquals(told + 1, shown(done));
        // Robolectric does not deliver results between activities built by hand, so the restoring
        // screen's result code is handed to the restore screen here, as onActivityResult would
        // receive it.
        shadowOf(restore).receiveResult(restoring.getIntent(), shadowOf(restoring).getResultCode(), null);
    }

    @Test
    public void restoresContactsOnce() throws Exception {
        ActivityVaultRestore restore = openRestore();
        selectAll(restore, CategoryCode.CONTACTS, ActivityContactRestore.class, R.id.list_main, R.id.button_ok);
        restore(restore);
        try (Cursor cursor = resolver.query(Phone.CONTENT_URI, null, null, null, null)) {
            // moveToFirst fails on an empty cursor, so this also checks that something was
            // restored.
            assertTrue(cursor.moveToFirst());
            assertEquals("5550001", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        }
        // a contact already on the phone is not restored twice; the user comes back after the phone's rescan the run started
        waitFor(() -> !SyncHandler.getInstance().getCategory(CategoryCode.CONTACTS).isNeedRescan()
                && app.getBackgroundScanService().isScanFinished());
        selectAll(restore, CategoryCode.CONTACTS, ActivityContactRestore.class, R.id.list_main, R.id.button_ok);
        restore(restore);
        // One contact after two full runs: the second run must skip the contact the first one
        // wrote.
        assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI));
    }

    /** On the contacts page a letter row takes no tap; the contact's own row under it ticks the contact. */
    @Test
    public void restoresTheContactTickedUnderItsLetterRow() throws Exception {
        ActivityVaultRestore restore = openRestore();
        ActivityContactRestore contacts = openCategory(restore, CategoryCode.CONTACTS, ActivityContactRestore.class);
        ListView list = contacts.findViewById(R.id.list_main);
        // At least two rows: the letter row at 0 and the contact's row at 1.
        waitFor(() -> list.getCount() > 1);
        // The click on the letter row must tick nothing; the click on row 1 ticks the contact,
        // giving exactly one restored contact.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        leave(contacts, R.id.button_ok, restore);
        restore(restore);
        assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI));
    }

    @Test
    public void restoresTheOneSmsTickedInAThread() throws Exception {
        ActivityVaultRestore restore = openRestore();
        ActivitySmsRestore threads = openCategory(restore, CategoryCode.SMS, ActivitySmsRestore.class);
        ListView list = threads.findViewById(R.id.list_main);
        waitFor(() -> list.getCount() > 0);
        // Row 0 is the single thread holding both seeded messages.
        shadowOf(list).performItemClick(0);
        ActivityChatRestore chat = next(ActivityChatRestore.class);
        // Only the later message is ticked; the earlier one, "hello", stays unticked.
        tapRow(chat, R.id.list_main, "Ferry leaves at 6");
        leave(chat, R.id.button_ok, threads);
        // the thread list comes back on screen: its rows are laid out again, the thread's row now ticked
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.check_select)).isChecked());
        leave(threads, R.id.button_ok, restore);
        restore(restore);
        try (Cursor cursor = resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Ferry leaves at 6", cursor.getString(cursor.getColumnIndex("body")));
            // One row in the SMS provider: the unticked message was not restored.
            assertEquals(1, cursor.getCount());
        }
    }

    /** A finger's tap on the list's row at this position; the list takes it once the row's pressed state has shown. */
    private static void touchRow(ListView list, int position) {
        // getChildAt indexes the laid-out children, so the adapter position is shifted by the
        // first visible position; a row off screen has no child and the lookup yields null.
        tap(list.getChildAt(position - list.getFirstVisiblePosition()));
        // A second of main-looper time lets the pressed-state delay pass and the list handle the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** In a thread, the title offers what its tap then does, after ticks made by hand too; a date row takes no tap. */
    @Test
    public void aThreadsTitleFollowsTheTicksAndADateRowTakesNoTap() throws Exception {
        // The chat is reached by tapping row 0, the only thread.
        ActivitySmsRestore threads = openCategory(openRestore(), CategoryCode.SMS, ActivitySmsRestore.class);
        ListView list = threads.findViewById(R.id.list_main);
        waitFor(() -> list.getCount() > 0);
        shadowOf(list).performItemClick(0);
        ActivityChatRestore chat = next(ActivityChatRestore.class);
        ListView messages = chat.findViewById(R.id.list_main);
        waitFor(() -> indexOf(messages, "Ferry leaves at 6") >= 0);
        // The title's right button reads Select all while some message is unticked and Cancel
        // select all once all are ticked.
        String selectAll = app.getString(R.string.select_all), deselectAll = app.getString(R.string.cancel_select_all);
        // Ticking one message of two leaves the title on Select all, ticking the second flips it,
        // unticking the first flips it back, and tapping the title ticks all again.
        touchRow(messages, indexOf(messages, "hello"));
        assertEquals(selectAll, chat.buttonTitleRight.getText().toString());
        touchRow(messages, indexOf(messages, "Ferry leaves at 6"));
        assertEquals(deselectAll, chat.buttonTitleRight.getText().toString());
        touchRow(messages, indexOf(messages, "hello"));
        assertEquals(selectAll, chat.buttonTitleRight.getText().toString());
        tap(chat.buttonTitleRight);
        assertEquals(deselectAll, chat.buttonTitleRight.getText().toString());
        // After Select all every row flagged expanded must also be visible.
        for (ItemState row : chat.adapter.getItems()) assertTrue(!row.expanded || row.visible);

        int date = 0;
        while (((ItemState) messages.getAdapter().getItem(date)).expanded) date++;
        touchRow(messages, date);
        // The tap on the date row must neither close the chat nor change which rows are shown.
        assertFalse(chat.isFinishing());
        for (ItemState row : chat.adapter.getItems()) assertTrue(!row.expanded || row.visible);
    }

    @Test
    public void asksToBecomeTheDefaultSmsAppBeforeRestoringSms() throws Exception {
        // Another package is made the default SMS app, so the restore must first ask to take over
        // that role.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ActivityVaultRestore restore = openRestore();
        selectAll(restore, CategoryCode.SMS, ActivitySmsRestore.class, R.id.list_main, R.id.button_ok);
        restore.findViewById(R.id.button_ok).performClick();
        // The prompt is started for a result on the restore screen itself, not through the
        // application.
        Intent prompt = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
        assertEquals(app.getPackageName(), prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The previous default package is stored under DEFAULT_SMS_APP_KEY before the prompt.
        assertEquals("com.android.messaging", PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_SMS_APP_KEY", null));
        // declined: nothing is restored; accepted: the restore goes on
        shadowOf(restore).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        // After a cancelled prompt no confirm dialog opens, so nothing is restored.
        assertTrue(dialog(app.getString(R.string.confirm_restore_to_phone)).isEmpty());
        // The app must really be the default when RESULT_OK arrives, as after a user's acceptance.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(restore).receiveResult(prompt, Activity.RESULT_OK, null);
        restore(restore);
        // Both seeded messages come back.
        assertEquals(2, count(Telephony.Sms.CONTENT_URI));
    }

    @Test
    public void restoresTheCallLog() throws Exception {
        ActivityVaultRestore restore = openRestore();
        selectAll(restore, CategoryCode.CALL_LOG, ActivityCallRecordRestore.class, R.id.list_main, R.id.button_ok);
        restore(restore);
        try (Cursor cursor = resolver.query(Calls.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("5550001", cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));
            assertEquals(30, cursor.getLong(cursor.getColumnIndex(Calls.DURATION)));
        }
    }

    @Test
    public void callsRestoredFromTheVaultsCallLogPageReachThePhoneAndCloseItsEditBar() throws Exception {
        ActivityVaultCallRecord calls = openVaultCallLog();
        // The title's second right button opens the edit bar; button_select and edit_paste then
        // act on the listed calls.
        calls.findViewById(R.id.button_title_right2).performClick();
        calls.findViewById(R.id.button_select).performClick();
        calls.findViewById(R.id.edit_paste).performClick();
        press(app.getString(R.string.confirm));
        // Both the restored call and the closed edit bar are awaited, since the copy finishes
        // asynchronously.
        waitFor(() -> count(Calls.CONTENT_URI) == 1 && calls.findViewById(R.id.layout_edit).getVisibility() == View.GONE);
    }

    /** A call's detail page, once closed, no longer follows the call log handler. */
    @Test
    public void aClosedCallDetailPageLeavesTheCallLogHandler() throws Exception {
        ActivityVaultCallRecord calls = openVaultCallLog();
        ((ListView) calls.findViewById(R.id.list_main)).performItemClick(null, 0, 0);
        ActivityCallRecordDetail detail = next(ActivityCallRecordDetail.class);
        // Runs the detail page's full teardown through its controller so its onDestroy is what
        // gets checked.
        screens.get(detail).pause().stop().destroy();
        // The listener list is private, so it is read by reflection; renaming the field breaks
        // this test.
        Field listeners = CallLogHandler.class.getDeclaredField("dataChangeListeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(CallLogHandler.getInstance())).contains(detail));
    }

    @Test
    public void restoresPhotosVideosAudioDocumentsAndOtherFiles() throws Exception {
        ActivityVaultRestore restore = openRestore();
        // Photos and videos share ActivityImageGrid and its grid; the other pages use a list.
        selectAll(restore, CategoryCode.PHOTO, ActivityImageGrid.class, R.id.grid_main, R.id.button_ok);
        selectAll(restore, CategoryCode.AUDIO, ActivityBackupAudioMenu.class, R.id.list_main, R.id.button_ok);
        selectAll(restore, CategoryCode.DOCUMENT, ActivityDocRestore.class, R.id.list_main, R.id.button_ok);
        selectAll(restore, CategoryCode.VIDEO, ActivityImageGrid.class, R.id.grid_main, R.id.button_ok);
        selectAll(restore, CategoryCode.FILE, ActivityFileListRestore.class, R.id.list_main, R.id.button_ok);
        restore(restore);
        assertEquals(1234, new File(CacheConfig.CacheDirs.getPhotoDir(), "a.jpg").length());
        assertEquals(3000, new File(CacheConfig.CacheDirs.getMusicDir(), "c.mp3").length());
        // Documents and shared files are both written to the download folder.
        assertEquals(700, new File(CacheConfig.CacheDirs.getDownloadDir(), "d.pdf").length());
        assertEquals(2000, new File(CacheConfig.CacheDirs.getVideoDir(), "b.mp4").length());
        assertEquals(50, new File(CacheConfig.CacheDirs.getDownloadDir(), "e.txt").length());
        // One row each in the image and audio tables after the restore.
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
    }

    /** In the collection box a file ticked by hand and then Select all count each file once. */
    @Test
    public void selectAllAfterATickCountsEachFileOnce() throws Exception {
        // The box holds e.txt from setup and f.txt added by the helper.
        ActivityVaultRestore restore = restoreWithTwoFilesInTheBox();
        ActivityFileListRestore files = openCategory(restore, CategoryCode.FILE, ActivityFileListRestore.class);
        ListView list = files.findViewById(R.id.list_main);
        waitFor(() -> list.getChildCount() > 1);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.check_select)).setChecked(true);
        files.findViewById(R.id.button_title_right).performClick();
        leave(files, R.id.button_ok, restore);
        ListView categories = restore.findViewById(R.id.list_main);
        int index = SyncHandler.categories.indexOf(SyncHandler.getInstance().getCategory(CategoryCode.FILE));
        for (int position = 0; position < categories.getAdapter().getCount(); position++) {
            if (restore.adapter.getPositionMap().get(position) == index) {
                TextView count = categories.getAdapter().getView(position, null, categories).findViewById(R.id.text_info);
                // Two files in the box give a count of 2, not 3.
                assertEquals("2", count.getText().toString());
            }
        }
    }

    /** In the collection box a file ticked and unticked again is not restored, and the file ticked after it is. */
    @Test
    public void aFileTickedAndUntickedAgainIsNotRestored() throws Exception {
        ActivityVaultRestore restore = restoreWithTwoFilesInTheBox();
        ActivityFileListRestore files = openCategory(restore, CategoryCode.FILE, ActivityFileListRestore.class);
        ListView list = files.findViewById(R.id.list_main);
        waitFor(() -> list.getChildCount() > 1);
        CheckBox first = list.getChildAt(0).findViewById(R.id.check_select);
        // Ticked and unticked again on the same page; the second file is then ticked alone.
        first.setChecked(true);
        first.setChecked(false);
        ((CheckBox) list.getChildAt(1).findViewById(R.id.check_select)).setChecked(true);
        // Names are read from the page's items before leaving, since the page is closed
        // afterwards.
        String kept = files.cloudItems.get(1).getName();
        String dropped = files.cloudItems.get(0).getName();
        leave(files, R.id.button_ok, restore);
        restore(restore);
        assertTrue(new File(CacheConfig.CacheDirs.getDownloadDir(), kept).exists());
        // Only the ticked file is written to the download folder.
        assertFalse(new File(CacheConfig.CacheDirs.getDownloadDir(), dropped).exists());
    }

    /** A file ticked before the collection box's page is opened again, which shows it unticked, is not restored. */
    @Test
    public void aFileTickedBeforeThePageIsOpenedAgainIsNotRestored() throws Exception {
        ActivityVaultRestore restore = restoreWithTwoFilesInTheBox();
        ActivityFileListRestore files = openCategory(restore, CategoryCode.FILE, ActivityFileListRestore.class);
        waitFor(() -> ((ListView) files.findViewById(R.id.list_main)).getChildCount() > 1);
        ((CheckBox) ((ListView) files.findViewById(R.id.list_main)).getChildAt(0).findViewById(R.id.check_select)).setChecked(true);
        String dropped = files.cloudItems.get(0).getName();
        leave(files, R.id.button_ok, restore);
        ActivityFileListRestore again = openCategory(restore, CategoryCode.FILE, ActivityFileListRestore.class);
        ListView list = again.findViewById(R.id.list_main);
        waitFor(() -> list.getChildCount() > 1);
        // The reopened page shows the earlier tick cleared.
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.check_select)).isChecked());
        ((CheckBox) list.getChildAt(1).findViewById(R.id.check_select)).setChecked(true);
        String kept = again.cloudItems.get(1).getName();
        leave(again, R.id.button_ok, restore);
        restore(restore);
        assertTrue(new File(CacheConfig.CacheDirs.getDownloadDir(), kept).exists());
        // The restore follows the page as last shown: only the file ticked on the second visit is
        // restored.
        assertFalse(new File(CacheConfig.CacheDirs.getDownloadDir(), dropped).exists());
    }

    /** The user adds a second file to the collection box from the vault and opens the restore screen. */
    private ActivityVaultRestore restoreWithTwoFilesInTheBox() throws Exception {
        // Steps Vault → ⋯ → Add, answers its file pick with f.txt, confirms the share screen the
        // add page starts, hands results back by hand, and resumes the vault before opening the
        // restore screen.
        ActivityVaultHome vault = openVault();
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_add).performClick();
        ActivityVaultAdd add = next(ActivityVaultAdd.class);
        // The add page first starts a picker for a result; here it is answered with the new file's
        // uri.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file("Download/f.txt", 70)))));
        // It then starts a share intent for a result, which is brought up as the share screen.
        Intent share = shadowOf(add).getNextStartedActivityForResult().intent;
        Activity box = Robolectric.buildActivity(ActivityHandleShare.class, share).setup().get();
        box.findViewById(R.id.confirm_button).performClick();
        waitFor(box::isFinishing);
        // The share screen's result is passed back by hand, since Robolectric does not deliver it.
        shadowOf(add).receiveResult(share, Activity.RESULT_OK, null);
        waitFor(add::isFinishing);
        // The vault is resumed, as on return, and used only after its loading dialog closes.
        screens.get(vault).pause().resume();
        waitFor(() -> !DialogHelper.isLoadingShowing());
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_restore).performClick();
        return next(ActivityVaultRestore.class);
    }

    /** In the collection box a folder ticked after a file in it was ticked by hand counts the file once. */
    @Test
    public void aFolderTickedAfterAFileInItCountsTheFileOnce() throws Exception {
        // the user makes a folder in the vault's other files and moves the box's file into it
        ActivityVaultHome vault = openVault();
        tapRow(vault, R.id.list_main, app.getString(R.string.others));
        ActivityVaultFileList others = next(ActivityVaultFileList.class);
        ListView box = others.findViewById(R.id.list_main);
        waitFor(() -> indexOf(box, "e.txt") >= 0);
        // The folder is awaited before e.txt is moved into it.
        addFolder(others, "Archive");
        waitFor(() -> indexOf(box, "Archive") >= 0);
        moveInto(others, box, "e.txt", "Archive");
        // Others is finished directly; the vault is then resumed as on return.
        others.finish();
        screens.get(vault).pause().resume();
        waitFor(() -> !DialogHelper.isLoadingShowing());
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_restore).performClick();
        ActivityVaultRestore restore = next(ActivityVaultRestore.class);

        ActivityFileListRestore files = openCategory(restore, CategoryCode.FILE, ActivityFileListRestore.class);
        ListView list = files.findViewById(R.id.list_main);
        waitFor(() -> list.getChildCount() > 0);
        // Row 0 is the Archive folder, the only item left in the box after the move; the click
        // opens it.
        list.performItemClick(null, 0, 0);
        waitFor(() -> indexOf(list, "e.txt") == 0);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_select)).setChecked(true);
        // Back leaves the folder for the box's top level, where the folder is ticked next.
        files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> indexOf(list, "Archive") == 0);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_select)).setChecked(true);
        // The file ticked inside the folder and the folder ticked after it count as one selected
        // item.
        assertEquals(1, SyncHandler.getInstance().getCategory(CategoryCode.FILE).getSelectedCount());
    }

    @Test
    public void aPhoneWithLessThan500MegabytesFreeGetsNoFiles() throws Exception {
        // 400 MiB free: a file would leave less than the 500 MB the download keeps free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 100 << 10, 100 << 10);
        ActivityVaultRestore restore = openRestore();
        // The photo page is confirmed with its setting bar here, not with button_ok.
        selectAll(restore, CategoryCode.PHOTO, ActivityImageGrid.class, R.id.grid_main, R.id.layout_setting);
        restore.findViewById(R.id.button_ok).performClick();
        press(app.getString(R.string.sure));
        ActivityVaultRestoring restoring = next(ActivityVaultRestoring.class);
        // The restoring screen closes by itself once the space check has refused the files.
        waitFor(restoring::isFinishing);
        assertEquals(app.getString(R.string.phone_no_enough_space_error), ShadowToast.getTextOfLatestToast());
        // The photo was not written.
        assertFalse(new File(CacheConfig.CacheDirs.getPhotoDir(), "a.jpg").exists());
    }
}
