/*
 * Drives the app's backup flows through its real screens under Robolectric, against Host and
 * ChargerDevice. Before each test, a fresh device directory is passed to ChargerDevice through a
 * system property and the host is brought up. The phone gets two contacts and one photo. The
 * accessory intent then launches the app, the password is created, the first auto-backup setup is
 * accepted, and the home page is reached. Tests tap through pages and wait by polling the main
 * looper with real sleeps. They judge a backup by reading the device's stored .img files for each
 * item's text. Teardown stops the host and clears the properties.
 */
package com.dorvino.neptu.ui.backup;

import static com.dorvino.neptu.ui.account.PasswordJobsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.CacheConfig;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.SmsSyncManager;
import com.dorvino.neptu.filemodel.FileItem;
import com.dorvino.neptu.host.ChargerDevice;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.host.PhoneContent;
import com.dorvino.neptu.model.FileModel;
import com.dorvino.neptu.model.MediaModel;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityAutoBackupSetting;
import com.dorvino.neptu.ui.account.ActivityAutoBackupSettingResult;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.home.ActivityHandleShare;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.home.HomeMenuFragment;
import com.dorvino.neptu.ui.setting.ActivitySetting;
import com.dorvino.neptu.ui.vault.ActivityVaultCallRecord;
import com.dorvino.neptu.ui.vault.ActivityVaultCallRecordAdd;
import com.dorvino.neptu.ui.vault.ActivityVaultHome;
import com.dorvino.neptu.util.DialogHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The backup jobs through the app's screens, against the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * The application that Robolectric created for this test. Its services and shadow's started
     * intents are what most helpers poll.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Used both to create the password in setup and for every later verification, so the two must
     * match.
     */
    private static final String PASSWORD = "135790";
    /**
     * Setup reads the test's method name to pick a small device capacity for tests whose name
     * contains "Full".
     */
    @Rule
    public final TestName test = new TestName();
    /**
     * A new temporary directory for each test, handed to ChargerDevice through DIR_SETTING.
     * stored() reads its files subdirectory.
     */
    private File deviceDir;
    private Host host;
    /**
     * Set by openBackupHome. Helpers such as openCategory, confirm and backUp rely on it, so it
     * must be called first.
     */
    private ActivityController<ActivityBackupHome> backupPage;
    private ActivityBackupHome backupHome;
    private ActivityController<ActivityHome> homePage;
    private ActivityHome home;
    /**
     * Set by addFromVault and read by confirmAdd, together with addRequest, so confirmAdd works
     * only after an addFromVault in the same test.
     */
    private ActivityController<? extends Activity> vaultPage;
    private Intent addRequest;

    /** A phone file whose content is its own name, so what the device stores shows which it is. */
    private static String file(String path) throws Exception {
        // The file's bytes are its own relative path. For example, "DCIM/a.jpg" is written as that
        // text, so stored().contains("DCIM/a.jpg") shows that this file reached the device. The
        // parent directories are created first, and the absolute path is returned for media store
        // rows.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds, each advancing the main looper 25 ms and sleeping 25 ms of real time
        // so background threads can progress. That is about 10 s in all before the final assert
        // fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The shown view with this text, or null. */
    private static View find(View view, String text) {
        // The search is depth first, so the first shown TextView in child order with exactly this
        // text wins. Buttons are TextViews, so dialog buttons match too.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View dialogButton(String text) {
        // Only the most recent dialog is searched, and only while it is showing, so a dismissed
        // dialog yields null and waitFor keeps polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    private void tapDialog(int text) throws InterruptedException {
        // Waits until a button with the string's text is showing, then looks it up again to click
        // it.
        waitFor(() -> dialogButton(app.getString(text)) != null);
        dialogButton(app.getString(text)).performClick();
    }

    /** Everything the device has stored, as text. */
    private String stored() {
        // Concatenates every .img under files. listFiles gives null when that directory does not
        // exist yet, which is read as no images, so an empty device gives "".
        StringBuilder all = new StringBuilder();
        File[] images = new File(deviceDir, "files").listFiles((dir, name) -> name.endsWith(".img"));
        for (File image : images == null ? new File[0] : images) {
            try {
                all.append(new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
            } catch (NoSuchFileException renamed) {
                // the device renames pending.img once the file is whole (or drops it); the next look reads it anew
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return all.toString();
    }

    /** Waits for the app to start a screen of this class and brings it up. */
    private <T extends Activity> ActivityController<T> next(Class<T> screen) throws InterruptedException {
        // One-element array so the lambda can record the match.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Drains the started intents in order until one names the wanted class. Intents for
            // other screens are popped and dropped, so they are no longer visible to later calls.
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && started[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) started[0] = i;
            }
            return started[0] != null;
        });
        // The screen is built with the intent the app sent, so its extras reach it, and setup runs
        // create, start and resume.
        return Robolectric.buildActivity(screen, started[0]).setup();
    }

    /**
     * Only fills the verification screen's field with PASSWORD; nothing else on that screen is
     * tapped here.
     */
    private void enterPassword() throws InterruptedException {
        ((EditText) next(ActivityVerifySuperPassword.class).get().findViewById(R.id.edit_super_password)).setText(PASSWORD);
    }

    /** Taps an entry of the home page (0 Backup, 2 Vault) and enters the password it asks for. */
    private void tapHome(int entry) throws InterruptedException {
        // Every attached fragment is cast to HomeMenuFragment, and the icon of the one whose
        // menuIndex matches entry is clicked.
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (((HomeMenuFragment) page).menuIndex == entry) page.getView().findViewById(R.id.icon_home).performClick();
        }
        // The password is entered only when the app says it needs one, so a tap that goes straight
        // through is not held up waiting for a verification screen.
        if (app.isNeedVerifyPassword()) enterPassword();
    }

    private void openBackupHome() throws InterruptedException {
        // Entry 0 opens the backup home.
        tapHome(0);
        backupPage = next(ActivityBackupHome.class);
        backupHome = backupPage.get();
        // The page is ready once the background scan has finished and the list adapter is back in
        // mode 0. Later list reads depend on that.
        waitFor(() -> app.getBackgroundScanService().isScanFinished() && backupHome.adapter.getMode() == 0);
    }

    /** Android runs the scan service the application started; Robolectric only records the start. */
    private void runTheStartedScanService() {
        // Calls onStartCommand directly with the service intent that Robolectric recorded, using
        // start id 1, so the scan actually runs.
        app.getBackgroundScanService().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private static ListView list(Activity page) {
        return page.findViewById(R.id.list_main);
    }

    /** Opens the page that the last tap on from started; from pauses under it. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> page) {
        // Takes the next intent started by from. Its class must be page, and a missing intent
        // fails the assertEquals with null.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(page.getName(), intent == null ? null : intent.getComponent().getClassName());
        // from is paused before the new page comes up, so its lifecycle matches a page that has
        // gone under another.
        from.pause();
        return Robolectric.buildActivity(page, intent).setup();
    }

    /** Taps a category on the backup home and opens its page. */
    private <T extends Activity> ActivityController<T> openCategory(int row, Class<T> page) {
        // The click passes a null view, with the row as both position and id. Rows used here: 0
        // contacts, 1 SMS, 2 calls, 3 photos, 4 audio, 5 video, 6 documents and 7 the shared-file
        // box.
        list(backupHome).performItemClick(null, row, row);
        return open(backupPage, page);
    }

    /** Taps the page's confirm bar, which closes it, and returns to the page under it. */
    private static void confirm(ActivityController<?> page, ActivityController<?> under) {
        // The confirm bar must finish the page. The page under it is then resumed, as Android
        // would when it comes back on top.
        tap(page.get().findViewById(R.id.button_ok));
        assertTrue(page.get().isFinishing());
        under.resume();
    }

    private void backUp() throws InterruptedException {
        // The OK bar asks first. "yes" starts the backup, and "confirm" closes the result dialog,
        // so backUp returns only after the result has shown.
        tap(backupHome.findViewById(R.id.button_ok));
        tapDialog(R.string.yes);
        tapDialog(R.string.confirm);
    }

    @Before
    public void createThePasswordAndGoHome() throws Exception {
        // A new device directory for each test, so stored() sees only this test's backups.
        deviceDir = Files.createTempDirectory("device").toFile();
        System.setProperty(ChargerDevice.DIR_SETTING, deviceDir.getPath());
        // A 10240 capacity is set only for tests whose name contains "Full", such as
        // aFullDeviceFailsTheBackupWithItsReason. Host.up reads it, so this must come before that
        // call.
        if (test.getMethodName().contains("Full")) System.setProperty(ChargerDevice.CAPACITY_SETTING, "10240");
        host = Host.up(true);
        // These two contacts and the photo below are the phone content that most tests check for
        // in stored().
        PhoneContent.addContact(app, "Ann", "5550001");
        PhoneContent.addContact(app, "Bob", "5550002");
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg"), "width", 10, "height", 10);
        // the device is plugged in: the app opens on its own, the user creates the password, takes
        // the first auto-backup setup as it comes and goes home
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        // Robolectric does not launch the started screens, so each is brought up in turn with
        // next().
        ActivityCreateSuperPassword create = next(ActivityCreateSuperPassword.class).get();
        ((EditText) create.findViewById(R.id.edit_super_password)).setText(PASSWORD);
        ((EditText) create.findViewById(R.id.edit_super_password2)).setText(PASSWORD);
        // Taking the first auto-backup setup as it comes leads to its result page, whose OK goes
        // home.
        next(ActivityAutoBackup.class).get().findViewById(R.id.button_title_right).performClick();
        next(ActivityAutoBackupSettingResult.class).get().findViewById(R.id.button_ok).performClick();
        homePage = next(ActivityHome.class);
        home = homePage.get();
    }

    @After
    public void unplug() {
        // Each step returns the process to the state that the next setup expects. Clearing both
        // properties keeps a "Full" capacity from reaching the following test, and idling runs
        // work that is still posted.
        host.down();
        System.clearProperty(ChargerDevice.DIR_SETTING);
        System.clearProperty(ChargerDevice.CAPACITY_SETTING);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoBackupOfTheChosenCategoriesRunsWhenTheDeviceIsPluggedIn() throws Exception {
        // An SMS is added after setup, and the scan is run so the app sees it before the
        // auto-backup categories are chosen.
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        runTheStartedScanService();
        home.findViewById(R.id.button_setting).performClick();
        enterPassword();
        // Row 2 of the settings list opens the auto-backup setting after a password.
        list(next(ActivitySetting.class).get()).performItemClick(null, 2, 2);
        enterPassword();
        ActivityAutoBackup setting = next(ActivityAutoBackup.class).get();
        // the interval line opens the interval page; the interval chosen there shows on the line
        setting.findViewById(R.id.layout_setting).performClick();
        ActivityAutoBackupSetting intervals = next(ActivityAutoBackupSetting.class).get();
        // radio_2 must come back as the auto_backup_setting2 text on the setting page.
        intervals.findViewById(R.id.radio_2).performClick();
        // Robolectric does not deliver results between activities, so the interval page's result
        // code and intent are handed to the setting page by hand.
        shadowOf(setting).receiveResult(intervals.getIntent(), shadowOf(intervals).getResultCode(), shadowOf(intervals).getResultIntent());
        assertEquals(app.getString(R.string.auto_backup_setting2), ((TextView) setting.findViewById(R.id.text_setting)).getText().toString());
        setting.findViewById(R.id.toggle_hint).performClick();
        // These five boxes are tapped. The asserts at the end expect contacts and photos to be
        // stored and the SMS not, after a plug-in with these choices.
        for (int box : new int[]{R.id.check_sms, R.id.check_call_record, R.id.check_audio, R.id.check_video, R.id.check_document}) {
            setting.findViewById(box).performClick();
        }
        setting.findViewById(R.id.button_title_left).performClick();
        assertTrue(setting.isFinishing());

        // Unplugging starts pages on its own; idling runs them, and the loop pops their intents so
        // next() below does not pick up a stale home.
        host.device.unplug();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the pages the unplugging sent home
        }
        // Plugging the device back in and sending the accessory intent to the logo page is what
        // sets the auto-backup going.
        ChargerDevice.plugIn(app);
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        next(ActivityHome.class);
        // the countdown, then the backup and its result
        tapDialog(R.string.confirm);
        tapDialog(R.string.confirm);
        assertTrue(stored().contains("Ann"));
        assertTrue(stored().contains("DCIM/a.jpg"));
        assertFalse(stored().contains("hello"));
    }

    @Test
    public void theChosenAutoBackupIntervalIsShownWhenTheSettingIsOpenedAgain() throws Exception {
        // Opens the interval page once, picks radio_3 and returns. The setting page is then
        // reopened from the same settings list to see what it shows.
        home.findViewById(R.id.button_setting).performClick();
        enterPassword();
        ActivitySetting settings = next(ActivitySetting.class).get();
        list(settings).performItemClick(null, 2, 2);
        enterPassword();
        ActivityAutoBackup setting = next(ActivityAutoBackup.class).get();
        setting.findViewById(R.id.layout_setting).performClick();
        ActivityAutoBackupSetting intervals = next(ActivityAutoBackupSetting.class).get();
        intervals.findViewById(R.id.radio_3).performClick();
        shadowOf(setting).receiveResult(intervals.getIntent(), shadowOf(intervals).getResultCode(), shadowOf(intervals).getResultIntent());
        setting.findViewById(R.id.button_title_left).performClick();

        list(settings).performItemClick(null, 2, 2);
        enterPassword();
        setting = next(ActivityAutoBackup.class).get();
        // The reopened setting must show the auto_backup_setting3 text, and the interval page must
        // come up with radio_3 already checked.
        assertEquals(app.getString(R.string.auto_backup_setting3), ((TextView) setting.findViewById(R.id.text_setting)).getText().toString());
        setting.findViewById(R.id.layout_setting).performClick();
        assertTrue(((RadioButton) next(ActivityAutoBackupSetting.class).get().findViewById(R.id.radio_3)).isChecked());
    }

    @Test
    public void eachManualBackupStoresTheCategoriesChosenForIt() throws Exception {
        // The first backup runs with the categories as they first come. The asserts show that
        // contacts are chosen by default and photos are not.
        openBackupHome();
        backUp();
        assertTrue(stored().contains("Ann"));
        assertFalse(stored().contains("DCIM/a.jpg"));
        // back on the home page the backup opened: the photos without the contacts
        home = next(ActivityHome.class).get();
        openBackupHome();
        // Robolectric's ListView makes no child views until they are populated, so getChildAt
        // would return null without this.
        shadowOf(list(backupHome)).populateItems();
        // Tapping row 0 (contacts) and row 3 (photos) changes both choices. The photo must then be
        // on the device.
        list(backupHome).getChildAt(0).findViewById(R.id.check_select).performClick();
        list(backupHome).getChildAt(3).findViewById(R.id.check_select).performClick();
        backUp();
        assertTrue(stored().contains("DCIM/a.jpg"));
    }

    /** Starts a backup of the contacts and the photo; returns once the contacts are on the device. */
    private void startBackupOfContactsAndPhoto() throws Exception {
        // Row 3's tick adds the photo to the default contacts. The layout_setting tap and "yes"
        // start the backup, and the wait ends once the contacts are stored, so callers act while
        // the backup is still running.
        openBackupHome();
        shadowOf(list(backupHome)).populateItems();
        list(backupHome).getChildAt(3).findViewById(R.id.check_select).performClick();
        backupHome.findViewById(R.id.layout_setting).performClick();
        tapDialog(R.string.yes);
        waitFor(() -> stored().contains("Ann"));
    }

    /** Leaving the backup home while the phone is still being scanned stops its refresh of the list every second. */
    @Test
    public void leavingTheBackupHomeMidScanStopsItsListRefresh() throws Exception {
        // a slow phone: the scan waits its turn behind this task until the page is left
        CountDownLatch slow = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so work the scan queues there waits
        // behind this blocked task until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        runTheStartedScanService();
        tapHome(0);
        backupPage = next(ActivityBackupHome.class);
        backupHome = backupPage.get();
        // Checks that the scan is really unfinished, so the page is left in the middle of a scan.
        assertFalse(app.getBackgroundScanService().isScanFinished());
        tap(backupHome.findViewById(R.id.button_title_left));
        waitFor(backupHome::isFinishing);
        // The page is fully destroyed before the scan is allowed to finish, so any refresh it had
        // set up would have to survive its destruction to be counted.
        backupPage.pause().stop().destroy();
        slow.countDown();
        waitFor(() -> app.getBackgroundScanService().isScanFinished());
        // One-element array so the observer can count.
        int[] refreshes = {0};
        backupHome.adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // Three seconds of main-looper time would cover about three refreshes at once a second, so
        // a count of 0 shows that none is left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void cancellingARunningBackupStopsItAndGoesHome() throws Exception {
        startBackupOfContactsAndPhoto();
        // On a running backup, the OK bar offers to cancel; "yes" confirms.
        backupHome.findViewById(R.id.button_ok).performClick();
        tapDialog(R.string.yes);
        waitFor(backupHome::isFinishing);
        assertFalse(app.getChargerBackupService().isRunning());
        // The progress text must read backupcancel, and the home page must be started afterwards.
        assertEquals(app.getString(R.string.backupcancel), ((TextView) backupHome.findViewById(R.id.progress_text)).getText().toString());
        next(ActivityHome.class);
    }

    @Test
    public void unpluggingTheDeviceMidBackupStopsItAndGoesHome() throws Exception {
        startBackupOfContactsAndPhoto();
        // Pulling the device mid-backup must stop the service and finish the backup page without
        // any tap.
        host.device.unplug();
        waitFor(backupHome::isFinishing);
        assertFalse(app.getChargerBackupService().isRunning());
        // each "go home" reaches the task's one home: Android hands a singleTask page the task holds the intent
        int homes = 1, wentHome = 0;
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (!ActivityHome.class.getName().equals(i.getComponent().getClassName())) continue;
            wentHome++;
            // For a singleTask home the intent goes to the existing page through newIntent. Any
            // other launch mode would add another home, which the assert of exactly 1 rejects.
            if (app.getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) homePage.newIntent(i);
            else homes++;
        }
        assertTrue(wentHome > 0);
        assertEquals(1, homes);
    }

    @Test
    public void aFullDeviceFailsTheBackupWithItsReason() throws Exception {
        // Runs only with the 10240 capacity that setup sets for "Full" test names.
        openBackupHome();
        backupHome.findViewById(R.id.layout_setting).performClick();
        tapDialog(R.string.yes);
        // The failure dialog's text is the failure string, a comma and the no-space reason, in
        // that order.
        waitFor(() -> dialogButton(app.getString(R.string.error_backup_failed) + "," + app.getString(R.string.device_no_enough_space_error)) != null);
        assertEquals("", stored());
    }

    @Test
    public void contactsPickedOnTheContactsPageAreBackedUp() throws Exception {
        openBackupHome();
        ActivityController<ActivityBackupContact> contacts = openCategory(0, ActivityBackupContact.class);
        // Four rows are expected for two contacts, since the comment below counts a letter row
        // before each name.
        waitFor(() -> list(contacts.get()).getAdapter().getCount() == 4);
        // rows: A, Ann, B, Bob
        list(contacts.get()).performItemClick(null, 3, 3);
        confirm(contacts, backupPage);
        backUp();
        assertTrue(stored().contains("Ann"));
        assertFalse(stored().contains("Bob"));
    }

    /** Opens a category of the vault, taps its Add button and brings up the phone's items to add. */
    private <T extends Activity> ActivityController<T> addFromVault(int row, Class<? extends Activity> page, Class<T> add)
            throws InterruptedException {
        // The scan has to have run before the vault home is opened.
        runTheStartedScanService();
        // Entry 2 of the home page opens the vault.
        tapHome(2);
        ActivityController<ActivityVaultHome> vault = next(ActivityVaultHome.class);
        // The loading dialog closes once the vault has read the device, and only then is the list
        // tapped.
        waitFor(() -> !DialogHelper.isLoadingShowing()); // the vault has read the device
        list(vault.get()).performItemClick(null, row, row);
        vaultPage = open(vault, page);
        vaultPage.get().findViewById(R.id.button_title_right_image).performClick();
        // The add request is only peeked, so it stays queued and open() below can take the same
        // intent as the next started page. It is kept for confirmAdd's receiveResult.
        addRequest = shadowOf(vaultPage.get()).peekNextStartedActivityForResult().intent;
        return open(vaultPage, add);
    }

    /** Confirms what was picked; the vault page gets the result and backs it up at once. */
    private void confirmAdd(ActivityController<?> add) throws InterruptedException {
        // The add page's confirm closes it and resumes the vault page.
        confirm(add, vaultPage);
        // The result is delivered by hand with the add page's result code and no data intent. The
        // confirm dialog that follows closes the immediate backup's result.
        shadowOf(vaultPage.get()).receiveResult(addRequest, shadowOf(add.get()).getResultCode(), null);
        tapDialog(R.string.confirm);
    }

    @Test
    public void contactsAddedFromTheVaultAreBackedUpAtOnce() throws Exception {
        // Vault row 0 is contacts. Here row 1 is Ann and, unlike on the backup page, tapping her
        // chooses her, so only Ann is stored.
        ActivityController<ActivityBackupContactAdd> phone = addFromVault(0, ActivityBackupContact.class, ActivityBackupContactAdd.class);
        waitFor(() -> list(phone.get()).getCount() == 4);
        list(phone.get()).performItemClick(null, 1, 1);
        confirmAdd(phone);
        assertTrue(stored().contains("Ann"));
        assertFalse(stored().contains("Bob"));
    }

    @Test
    public void smsAddedFromTheVaultAreBackedUpAtOnce() throws Exception {
        // Both messages share one address, so the add page shows a single thread.
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "secret", "type", 1, "date", 2000L);
        ActivityController<ActivityBackupSMSAdd> threads = addFromVault(1, ActivityBackupSMS.class, ActivityBackupSMSAdd.class);
        waitFor(() -> list(threads.get()).getCount() == 1);
        list(threads.get()).performItemClick(null, 0, 0);
        ActivityController<ActivityChatAdd> chat = open(threads, ActivityChatAdd.class);
        for (int i = 0; i < chat.get().adapter.getCount(); i++) {
            // Only the "hello" message is tapped, so it is stored and "secret" is not.
            if ("hello".equals(chat.get().adapter.items.get(i).label)) chat.get().listView.performItemClick(null, i, i);
        }
        confirm(chat, threads);
        confirmAdd(threads);
        assertTrue(stored().contains("hello"));
        assertFalse(stored().contains("secret"));
    }

    /** The SMS manager's change listeners. */
    private static List<?> smsListeners() throws Exception {
        // Reads the private dataChangeListeners list of the SmsSyncManager singleton by
        // reflection, since no accessor is used for it here.
        Field listeners = SmsSyncManager.class.getDeclaredField("dataChangeListeners");
        listeners.setAccessible(true);
        return (List<?>) listeners.get(SmsSyncManager.getInstance());
    }

    /** A thread's page of messages to add from the vault, once closed, no longer follows the SMS manager. */
    @Test
    public void aClosedChatPageOfTheVaultsAddLeavesTheSmsManager() throws Exception {
        // With one thread and one message, the chat page is opened, confirmed and destroyed. Its
        // entry must then be gone from the manager's listeners.
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        ActivityController<ActivityBackupSMSAdd> threads = addFromVault(1, ActivityBackupSMS.class, ActivityBackupSMSAdd.class);
        waitFor(() -> list(threads.get()).getCount() == 1);
        list(threads.get()).performItemClick(null, 0, 0);
        ActivityController<ActivityChatAdd> chat = open(threads, ActivityChatAdd.class);
        confirm(chat, threads);
        chat.pause().stop().destroy();
        assertFalse(smsListeners().contains(chat.get()));
    }

    /** A thread's page of messages on the backup home, once closed, no longer follows the SMS manager. */
    @Test
    public void aClosedChatPageOfTheBackupLeavesTheSmsManager() throws Exception {
        // The same check as above, for the chat page reached from the backup home's SMS category.
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        openBackupHome();
        ActivityController<ActivityBackupSMS> threads = openCategory(1, ActivityBackupSMS.class);
        waitFor(() -> list(threads.get()).getAdapter().getCount() == 1);
        list(threads.get()).performItemClick(null, 0, 0);
        ActivityController<ActivityChat> chat = open(threads, ActivityChat.class);
        confirm(chat, threads);
        chat.pause().stop().destroy();
        assertFalse(smsListeners().contains(chat.get()));
    }

    @Test
    public void callsAddedFromTheVaultAreBackedUpAtOnce() throws Exception {
        // The later call, at date 2000, is from an unknown number. Ann's call, at date 1000,
        // carries the distinct duration 97531 that stored() looks for.
        PhoneContent.insert(app, CallLog.Calls.CONTENT_URI, "number", "5553333", "type", 2, "date", 2000L, "duration", 30L);
        PhoneContent.insert(app, CallLog.Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 97531L);
        ActivityController<ActivityVaultCallRecordAdd> calls = addFromVault(2, ActivityVaultCallRecord.class, ActivityVaultCallRecordAdd.class);
        waitFor(() -> list(calls.get()).getCount() == 2);
        shadowOf(list(calls.get())).populateItems();
        // Row 1 is Ann's older call when the newest comes first. Only 97531 must reach the device,
        // not 5553333.
        list(calls.get()).getChildAt(1).findViewById(R.id.check_select).performClick();
        confirmAdd(calls);
        assertTrue(stored().contains("97531"));
        assertFalse(stored().contains("5553333"));
    }

    @Test
    public void songsAddedFromTheVaultAreBackedUpAtOnce() throws Exception {
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/c.mp3"), "duration", 60000);
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/d.mp3"), "duration", 60000);
        // Vault row 4 opens the audio page.
        ActivityController<ActivityBackupAudioAdd> songs = addFromVault(4, ActivityBackupAudioMenu.class, ActivityBackupAudioAdd.class);
        waitFor(() -> list(songs.get()).getCount() == 2);
        shadowOf(list(songs.get())).populateItems();
        // row() finds d.mp3 by path, so the test does not depend on the order of the songs.
        list(songs.get()).getChildAt(row(songs.get(), "d.mp3")).findViewById(R.id.check_select).performClick();
        confirmAdd(songs);
        assertTrue(stored().contains("Music/d.mp3"));
        assertFalse(stored().contains("Music/c.mp3"));
    }

    @Test
    public void documentsAddedFromTheVaultAreBackedUpAtOnce() throws Exception {
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/d.pdf"));
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/e.pdf"));
        // Vault row 6 is documents. The row is looked up by name because the list order is not
        // fixed here.
        ActivityController<ActivityBackupDocAdd> documents = addFromVault(6, ActivityBackupDoc.class, ActivityBackupDocAdd.class);
        waitFor(() -> list(documents.get()).getCount() == 2);
        int row = row(documents.get(), "e.pdf");
        list(documents.get()).performItemClick(null, row, row);
        confirmAdd(documents);
        assertTrue(stored().contains("Documents/e.pdf"));
        assertFalse(stored().contains("Documents/d.pdf"));
    }

    @Test
    public void smsMessagesPickedInAThreadAreBackedUp() throws Exception {
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "secret", "type", 1, "date", 2000L);
        openBackupHome();
        ActivityController<ActivityBackupSMS> threads = openCategory(1, ActivityBackupSMS.class);
        waitFor(() -> list(threads.get()).getAdapter().getCount() == 1);
        list(threads.get()).performItemClick(null, 0, 0);
        ActivityController<ActivityChat> chat = open(threads, ActivityChat.class);
        for (int i = 0; i < chat.get().adapter.getCount(); i++) {
            // Only "secret" is tapped. The asserts expect "hello" stored and "secret" not, so on
            // this page the tap drops a chosen message.
            if ("secret".equals(chat.get().adapter.items.get(i).label)) chat.get().listView.performItemClick(null, i, i);
        }
        confirm(chat, threads);
        confirm(threads, backupPage);
        backUp();
        assertTrue(stored().contains("hello"));
        assertFalse(stored().contains("secret"));
    }

    @Test
    public void messagesFromNumbersWrittenOtherwiseThanTheContactsAreListed() throws Exception {
        // a service number written with the country code, and a contact saved in the phone's format
        PhoneContent.addContact(app, "Carrier", "10086");
        PhoneContent.addContact(app, "Dan", "(555) 000-0001");
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "+8610086", "body", "hello", "type", 1, "date", 1000L);
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550000001", "body", "hi", "type", 1, "date", 2000L);
        openBackupHome();
        ActivityController<ActivityBackupSMS> threads = openCategory(1, ActivityBackupSMS.class);
        // Two threads are expected, one for each address.
        waitFor(() -> list(threads.get()).getAdapter().getCount() == 2);
        shadowOf(list(threads.get())).populateItems();
        // The Carrier thread must show the contact's name, so a match found despite the country
        // code is required.
        assertTrue(find(list(threads.get()), "Carrier") != null);
    }

    @Test
    public void callsPickedOnTheCallLogPageAreBackedUp() throws Exception {
        // The later call, at date 2000, goes first in the list, so row 0 is 5553333.
        PhoneContent.insert(app, CallLog.Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 97531L);
        PhoneContent.insert(app, CallLog.Calls.CONTENT_URI, "number", "5553333", "type", 2, "date", 2000L, "duration", 30L);
        openBackupHome();
        ActivityController<ActivityVaultCallRecord> calls = openCategory(2, ActivityVaultCallRecord.class);
        waitFor(() -> list(calls.get()).getAdapter().getCount() == 2);
        // the newest caller first: the unknown number, then Ann
        shadowOf(list(calls.get())).populateItems();
        // Ticking off row 0 leaves Ann's call with duration 97531 as the one stored.
        list(calls.get()).getChildAt(0).findViewById(R.id.check_select).performClick();
        confirm(calls, backupPage);
        backUp();
        assertTrue(stored().contains("97531"));
        assertFalse(stored().contains("5553333"));
    }

    /** Taps the grid's item whose file ends with name. */
    private static void tapMedia(ActivityImageGrid grid, String name) {
        // Every item whose file ends with name is tapped, not just the first.
        for (int i = 0; i < grid.gridView.getCount(); i++) {
            if (((MediaModel) grid.adapter.getItem(i)).getData().endsWith(name)) grid.gridView.performItemClick(null, i, i);
        }
    }

    @Test
    public void photosPickedInAnAlbumAreBackedUp() throws Exception {
        // A second photo, so the album holds a.jpg and b.jpg and the tap on b.jpg alone decides
        // which is stored.
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/b.jpg"), "width", 10, "height", 10);
        openBackupHome();
        ActivityController<ActivityBackupPhoto> albums = openCategory(3, ActivityBackupPhoto.class);
        // Row 0 of the photo page opens the first album's grid.
        list(albums.get()).performItemClick(null, 0, 0);
        ActivityController<ActivityImageGrid> grid = open(albums, ActivityImageGrid.class);
        tapMedia(grid.get(), "b.jpg");
        confirm(grid, albums);
        confirm(albums, backupPage);
        backUp();
        assertTrue(stored().contains("DCIM/b.jpg"));
        assertFalse(stored().contains("DCIM/a.jpg"));
    }

    @Test
    public void videosPickedAreBackedUp() throws Exception {
        Uri video = PhoneContent.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", file("Movies/v.mp4"), "duration", 5000);
        // the media store's thumbnail, which the scan takes: none can be made of this file here
        PhoneContent.insert(app, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "_data", file("Movies/.v.jpg"), "video_id", ContentUris.parseId(video));
        openBackupHome();
        // Row 5 of the backup home opens an image grid directly, with no album step.
        ActivityController<ActivityImageGrid> grid = openCategory(5, ActivityImageGrid.class);
        tapMedia(grid.get(), "v.mp4");
        confirm(grid, backupPage);
        backUp();
        assertTrue(stored().contains("Movies/v.mp4"));
    }

    /** The row of the page's list whose item is the named file. */
    private static int row(Activity page, String name) {
        // Reads each row's item as a MediaModel path, a FileItem title, or else as a FileModel
        // path. It fails with the name when no row ends with it.
        ListView list = list(page);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String path = item instanceof MediaModel ? ((MediaModel) item).getData()
                    : item instanceof FileItem ? ((FileItem) item).title : ((FileModel) item).getPath();
            if (path.endsWith(name)) return i;
        }
        throw new AssertionError(name);
    }

    @Test
    public void songsTickedOnTheAudioPageAreBackedUp() throws Exception {
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/c.mp3"), "duration", 60000);
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/d.mp3"), "duration", 60000);
        openBackupHome();
        ActivityController<ActivityBackupAudioMenu> songs = openCategory(4, ActivityBackupAudioMenu.class);
        shadowOf(list(songs.get())).populateItems();
        list(songs.get()).getChildAt(row(songs.get(), "d.mp3")).findViewById(R.id.check_select).performClick();
        confirm(songs, backupPage);
        backUp();
        assertTrue(stored().contains("Music/d.mp3"));
        assertFalse(stored().contains("Music/c.mp3"));
    }

    @Test
    public void documentsPickedAreBackedUp() throws Exception {
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/d.pdf"));
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/e.pdf"));
        openBackupHome();
        ActivityController<ActivityBackupDoc> documents = openCategory(6, ActivityBackupDoc.class);
        int row = row(documents.get(), "e.pdf");
        list(documents.get()).performItemClick(null, row, row);
        confirm(documents, backupPage);
        backUp();
        assertTrue(stored().contains("Documents/e.pdf"));
        assertFalse(stored().contains("Documents/d.pdf"));
    }

    /** Another app shares files with this one; the user confirms and the copy runs. */
    private void share(Intent intent) throws InterruptedException {
        ActivityHandleShare box = Robolectric.buildActivity(ActivityHandleShare.class, intent.setType("*/*")).setup().get();
        box.findViewById(R.id.confirm_button).performClick();
        waitFor(box::isFinishing);
    }

    @Test
    public void sharedFilesGoToTheCollectionBoxAndAreBackedUpWithTheRest() throws Exception {
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/s.pdf")))));
        // m.mp3 is a song whose length the phone's decoder cannot tell
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(file("Download/t.txt"))), Uri.fromFile(new File(file("Download/u.zip"))),
                Uri.fromFile(new File(file("Download/m.mp3")))))));
        File box = CacheConfig.CacheDirs.getShareBoxDir(app);
        // Four shared files must become four entries in the share box's JSON list, including the
        // song whose length cannot be read.
        assertEquals(4, new JSONArray(new String(Files.readAllBytes(new File(box, "neptu_share_list.txt").toPath()))).length());
        openBackupHome();
        // A backup with the categories as they come must take the shared files along.
        backUp();
        for (String name : new String[]{"Download/s.pdf", "Download/t.txt", "Download/u.zip", "Download/m.mp3"}) assertTrue(stored().contains(name));
        // After the backup the shared copy is gone from the box.
        assertFalse(new File(box, "s.pdf").exists());
    }

    @Test
    public void aSharedVideoWhoseLengthThePhoneCannotTellIsBackedUp() throws Exception {
        // w.mp4 is a video whose length the phone's decoder cannot tell, nor any frame for a thumbnail
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/w.mp4")))));
        openBackupHome();
        backUp();
        assertTrue(stored().contains("Download/w.mp4"));
    }

    @Test
    public void aSharedPhotoThePhoneCannotDecodeIsBackedUp() throws Exception {
        // x.jpg holds no picture the phone's decoder can read, so no thumbnail can be made of it
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/x.jpg")))));
        openBackupHome();
        backUp();
        assertTrue(stored().contains("Download/x.jpg"));
    }

    /** The gallery shares a photo as its media store URI; the app reads it through the provider. */
    @Test
    public void aPhotoSharedFromTheGalleryIsBackedUpByteForByte() throws Exception {
        // 3000 bytes of the pattern i * 7, cast to byte so values wrap, for example i = 40 gives
        // 280, stored as 24.
        byte[] photo = new byte[3000];
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 7);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/g.jpg");
        Files.write(file.toPath(), photo);
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
                PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file.getPath(), "width", 10, "height", 10)));
        File box = CacheConfig.CacheDirs.getShareBoxDir(app);
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(new File(box, "neptu_share_list.txt").toPath()))).length());
        // The box's copy must equal the original byte for byte before the backup runs.
        assertArrayEquals(photo, Files.readAllBytes(new File(box, "g.jpg").toPath()));
        openBackupHome();
        backUp();
        // After the backup the copy is gone from the box.
        assertFalse(new File(box, "g.jpg").exists());
        File[] images = new File(deviceDir, "files").listFiles((dir, name) -> name.endsWith(".img"));
        assertTrue(Arrays.stream(images).anyMatch(image -> {
            try {
                byte[] stored = Files.readAllBytes(image.toPath());
                // The photo bytes are compared with the last 3000 bytes of each image. Math.max
                // keeps the range valid for images shorter than the photo.
                return Arrays.equals(photo, Arrays.copyOfRange(stored, Math.max(0, stored.length - photo.length), stored.length));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }

    @Test
    public void sharedFilesTickedInTheCollectionBoxAreBackedUp() throws Exception {
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(file("Download/t.txt"))), Uri.fromFile(new File(file("Download/u.zip")))))));
        openBackupHome();
        // Reads the tick of home row 7, the shared-file box, populating the children first so the
        // row exists.
        BooleanSupplier ticked = () -> {
            shadowOf(list(backupHome)).populateItems();
            return ((CheckBox) list(backupHome).getChildAt(7).findViewById(R.id.check_select)).isChecked();
        };
        // the box opens with every file ticked; none ticked is a choice too
        ActivityController<ActivityBackupFileList> box = openCategory(7, ActivityBackupFileList.class);
        waitFor(() -> list(box.get()).getCount() == 2);
        // The right title button offers cancel_select_all, meaning every file is chosen when the
        // box opens.
        assertEquals(app.getString(R.string.cancel_select_all), box.get().buttonTitleRight.getText().toString());
        shadowOf(list(box.get())).populateItems();
        // Tapping both rows clears every tick, and the home row must then be unticked.
        for (int row = 0; row < 2; row++) list(box.get()).getChildAt(row).findViewById(R.id.check_select).performClick();
        confirm(box, backupPage);
        assertFalse(ticked.getAsBoolean());
        ActivityController<ActivityBackupFileList> again = openCategory(7, ActivityBackupFileList.class);
        waitFor(() -> list(again.get()).getCount() == 2);
        shadowOf(list(again.get())).populateItems();
        // Ticking u.zip alone must tick the home row again and back up only that file.
        list(again.get()).getChildAt(row(again.get(), "u.zip")).findViewById(R.id.check_select).performClick();
        confirm(again, backupPage);
        assertTrue(ticked.getAsBoolean());
        backUp();
        assertTrue(stored().contains("Download/u.zip"));
        assertFalse(stored().contains("Download/t.txt"));
    }

    @Test
    public void aShareTheAppCannotReadKeepsTheFilesSharedBefore() throws Exception {
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/t.txt")))));
        // A content URI that no provider serves. The share list must still hold the one file
        // shared before.
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gone/1")));
        File box = CacheConfig.CacheDirs.getShareBoxDir(app);
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(new File(box, "neptu_share_list.txt").toPath()))).length());
    }

    @Test
    public void aShareAfterACancelledCopyIsCopied() throws Exception {
        // Built by hand rather than through share(), so the test can act while the copy's progress
        // dialog is up.
        ActivityHandleShare first = Robolectric.buildActivity(ActivityHandleShare.class, new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/s.pdf"))))).setup().get();
        first.findViewById(R.id.confirm_button).performClick();
        // the user cancels in the copy's progress dialog as soon as it shows
        String cancel = app.getString(R.string.cancel);
        // Runs the main looper one task at a time, sleeping 5 ms when it is idle, for up to 2000
        // rounds. The cancel button is caught as soon as it shows, before the copy can finish.
        for (int i = 0; i < 2000 && dialogButton(cancel) == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5); else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        dialogButton(cancel).performClick();
        waitFor(first::isFinishing);
        // A share after the cancelled copy must still copy its file into the box.
        share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file("Download/t.txt")))));
        assertTrue(new File(CacheConfig.CacheDirs.getShareBoxDir(app), "t.txt").exists());
    }
}
