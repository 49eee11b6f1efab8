/*
 * Robolectric tests that run the vault's pages as a user does, on content the app has just backed
 * up. Before each test the phone is seeded with a contact, one SMS, a call, two photos, a video,
 * two songs and a document, the first-run and backup screens are walked, and the vault home is
 * opened and its controller kept. The tests browse by type, view, share and delete photos, manage
 * folders, stream songs and a video from the app's local server on port 10567, list by phone,
 * search, and label files. The static helpers waitFor, tapRow, indexOf, tapDialog, typeInDialog,
 * addFolder and moveInto are also used by RestoreJobsTest. started, open and next consume started
 * intents to bring up the next screen.
 */
package com.dorvino.neptu.ui.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.FileLabelHandler;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.host.PhoneContent;
import com.dorvino.neptu.model.CloudItem;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityAutoBackupSettingResult;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.audio.ActivityAudioPlayer;
import com.dorvino.neptu.ui.backup.ActivityBackupAudioMenu;
import com.dorvino.neptu.ui.backup.ActivityBackupContact;
import com.dorvino.neptu.ui.backup.ActivityBackupDoc;
import com.dorvino.neptu.ui.backup.ActivityBackupHome;
import com.dorvino.neptu.ui.backup.ActivityBackupSMS;
import com.dorvino.neptu.ui.backup.ActivityChat;
import com.dorvino.neptu.ui.backup.ActivityContactDetail;
import com.dorvino.neptu.ui.backup.ActivityImageGrid;
import com.dorvino.neptu.ui.home.ActivityHandleShare;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.home.HomeMenuFragment;
import com.dorvino.neptu.ui.video.VideoActivity;
import com.dorvino.neptu.util.DialogHelper;

import common.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The vault jobs as a user runs them, on content the app backed up to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VaultJobsTest {
    /**
     * The application under test; its context is used to read strings, started intents and popup
     * windows.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private Host host;
    private ActivityHome home;
    /**
     * Kept so backToVault can pause and resume the vault home as a return to it would.
     */
    private ActivityController<ActivityVaultHome> vaultScreen;
    private ActivityVaultHome vault;

    /** Swipes the home pager to a tile and taps it. */
    void tapHome(int index) {
        ((ViewPager) home.findViewById(R.id.viewpager_launcher)).setCurrentItem(index);
        // The pager is moved to the tile first so its fragment is attached; main-looper work runs
        // before the fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to HomeMenuFragment; only the one whose menuIndex matches
            // gets a click on its icon.
            if (((HomeMenuFragment) f).menuIndex == index) f.getView().findViewById(R.id.icon_home).performClick();
        }
    }

    /** The shown view with this text in the dialog on screen, or null. */
    static View inDialog(int text) {
        // Only the latest dialog is searched, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            // The resource id is turned into text and matched by containment, ignoring case.
            dialog.getWindow().getDecorView().findViewsWithText(found, RuntimeEnvironment.getApplication().getString(text), View.FIND_VIEWS_WITH_TEXT);
        }
        // Views that are not on screen, such as a button in a hidden layout, are dropped, so a
        // match is also tappable.
        found.removeIf(view -> !view.isShown());
        // Returns null instead of throwing, so waitFor can poll it.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Waits for a dialog button and taps it. */
    static void tapDialog(int text) throws InterruptedException {
        waitFor(() -> inDialog(text) != null);
        // The lookup runs again after the wait and taps the first shown match.
        inDialog(text).performClick();
    }

    private String file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] content = new byte[bytes];
        // Byte i holds (byte) i, wrapping every 256, so a fetched range can be checked by value:
        // offset 2 holds 2, and offset 2996 holds (byte) 2996, which is -76.
        for (int i = 0; i < bytes; i++) content[i] = (byte) i;
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Up to 400 rounds. Each checks the condition first and, while false, advances main-looper
        // time by 25 ms and sleeps 25 ms of real time so background threads move on too; that is
        // about 10 s of both clocks. The condition is evaluated at most 400 times.
        for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        // Fails the test when the condition never held.
        assertTrue(ok);
    }

    /** Waits for the app to start an activity that matches. */
    Intent started(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Intents that do not match are consumed and dropped, so a skipped screen cannot be
            // reached later.
            while (intent != null && !wanted.test(intent)) {
                intent = shadowOf(app).getNextStartedActivity();
            }
            started[0] = intent;
            // An intent is kept only when one matched; otherwise waitFor polls again.
            return intent != null;
        });
        return started[0];
    }

    /** Waits for the app to start a screen of the given class and brings it up. */
    <T extends Activity> T next(Class<T> screen) throws InterruptedException {
        return open(screen).get();
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) throws InterruptedException {
        // Matches on the component's class name, so intents without a component, such as a
        // chooser, are skipped.
        Intent intent = started(i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
        // setup takes the activity through create to resume with a visible window.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Back on the vault home from a screen it started: it resumes and reads the device again. */
    void backToVault() throws InterruptedException {
        vaultScreen.pause().resume();
        // Loading dialog closed means the vault has read the device again.
        waitFor(() -> !DialogHelper.isLoadingShowing());
    }

    /** Waits for a row showing this text in the screen's list or grid and taps it. */
    static void tapRow(Activity screen, int list, String text) throws InterruptedException {
        // Searches from the activity's decor view.
        tapRow(screen.getWindow().getDecorView(), list, text);
    }

    static void tapRow(View screen, int list, String text) throws InterruptedException {
        AbsListView view = screen.findViewById(list);
        // A one-element array carries the found index out of the lambda.
        int[] at = {-1};
        // Each poll searches again, so a row that shows up late is found.
        waitFor(() -> (at[0] = indexOf(view, text)) >= 0);
        // The click carries a freshly built row view, and the position doubles as the row id.
        view.performItemClick(view.getAdapter().getView(at[0], null, view), at[0], at[0]);
    }

    static int indexOf(AbsListView view, String text) {
        // With no adapter set yet, the loop does not run and -1 is returned.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Builds each row view fresh with no recycled view, so rows that are not laid out are
            // searched too; the first row whose text contains the text, ignoring case, wins.
            view.getAdapter().getView(i, null, view).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return i;
        }
        return -1;
    }

    /** The photos of the first day on a timeline screen (its first row is the day's title). */
    static AbsListView firstDay(Activity timeline) throws InterruptedException {
        ListView days = timeline.findViewById(R.id.list_main);
        // At least two rows: the day's title and its photo grid.
        waitFor(() -> days.getAdapter() != null && days.getAdapter().getCount() > 1);
        // The grid is taken from a row built outside the list's layout.
        return days.getAdapter().getView(1, null, days).findViewById(R.id.grid_main);
    }

    /** GETs a file from the app's local server, off the main thread as a player does. */
    byte[] fetch(String name, String range, int status) throws Exception {
        // The request runs on its own thread, since the server replies while the main looper is
        // being advanced.
        FutureTask<byte[]> get = new FutureTask<>(() -> {
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:10567/" + name).openConnection();
            if (range != null) http.setRequestProperty("Range", range);
            // A wrong status fails inside the task; get below rethrows it wrapped in an
            // ExecutionException.
            assertEquals(status, http.getResponseCode());
            // For an error status the body is not read, since getInputStream throws for such
            // responses; null is returned.
            if (status >= 400) return null;
            try (InputStream in = http.getInputStream()) {
                return in.readAllBytes();
            }
        });
        // waitFor polls isDone while idling the main looper, so work the server posts there can
        // run.
        new Thread(get).start();
        waitFor(get::isDone);
        return get.get();
    }

    /** Each row of a category list shows its count. */
    static void assertCounts(ListView categories, String... counts) {
        // Checks rows from the top, one per given count; rows beyond the given counts are not
        // checked.
        for (int i = 0; i < counts.length; i++) {
            // Each row is built fresh from the adapter, and its text_info view holds the count.
            TextView count = categories.getAdapter().getView(i, null, categories).findViewById(R.id.text_info);
            assertEquals("row " + i, counts[i], count.getText().toString());
        }
    }

    @Before
    public void backUpThePhoneAndOpenTheVault() throws Exception {
        host = Host.up(true);
        // the phone's storage: 4 GiB, half of it free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        PhoneContent.addContact(app, "Ann", "5550001");
        // One incoming message, type 1, from the contact's number.
        PhoneContent.insert(app, Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        PhoneContent.insert(app, Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 30L);
        // The two photos have different sizes, 20x10 and 10x10, so the detail checks can tell them
        // apart; their lengths, 1234 and 1500 bytes, identify them too.
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg", 1234), "width", 20, "height", 10);
        PhoneContent.insert(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/b.jpg", 1500), "width", 10, "height", 10);
        String video = file("Movies/b.mp4", 2000);
        PhoneContent.insert(app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", video, "duration", 5000);
        // the phone's decoder: the video's size, length and middle frame
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "20");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "10");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        // 2,500,000 µs is 2500 ms, the middle of the 5000 ms video.
        ShadowMediaMetadataRetriever.addFrame(video, 2500000, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/c.mp3", 3000), "duration", 60000);
        // Two songs, so the player has a next and a previous track.
        PhoneContent.insert(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", file("Music/d.mp3", 2500), "duration", 50000);
        PhoneContent.insert(app, MediaStore.Files.getContentUri("external"), "_data", file("Documents/d.pdf", 700));

        // Starts the app as for an attached USB accessory; every later screen is reached through
        // next or open.
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        Activity create = next(ActivityCreateSuperPassword.class);
        ((EditText) create.findViewById(R.id.edit_super_password)).setText("135790");
        ((EditText) create.findViewById(R.id.edit_super_password2)).setText("135790");
        // The create screen is left without a tap; the next screen is awaited directly.
        next(ActivityAutoBackup.class).findViewById(R.id.button_title_right).performClick();
        next(ActivityAutoBackupSettingResult.class).findViewById(R.id.button_ok).performClick();
        home = next(ActivityHome.class);
        tapHome(0);
        Activity verify = next(ActivityVerifySuperPassword.class);
        ((EditText) verify.findViewById(R.id.edit_super_password)).setText("135790");
        // The verify screen is left without a tap after typing; the backup home is awaited
        // directly.
        Activity backup = next(ActivityBackupHome.class);
        // The backup starts only once the background scan has finished and the setting bar is
        // shown.
        waitFor(() -> app.getBackgroundScanService().isScanFinished() && backup.findViewById(R.id.layout_setting).getVisibility() == View.VISIBLE);
        backup.findViewById(R.id.button_title_right).performClick();
        backup.findViewById(R.id.layout_setting).performClick();
        // Yes and then Confirm are awaited and tapped in this order.
        tapDialog(R.string.yes);
        tapDialog(R.string.confirm);
        // The backup home is closed so the vault is opened from the home screen.
        backup.finish();
        tapHome(2);
        // open rather than next, so the controller is kept for backToVault.
        vaultScreen = open(ActivityVaultHome.class);
        vault = vaultScreen.get();
        // the user taps on once the vault's loading dialog has closed (the device's file list is read by then)
        waitFor(() -> !DialogHelper.isLoadingShowing());
    }

    @After
    public void down() {
        host.down();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseByFileTypeOpensAContactToDialAndAnSmsThread() throws Exception {
        // Contact row → contact detail → number row; the Yes dialog then asks the app to dial.
        tapRow(vault, R.id.list_main, app.getString(R.string.contact));
        Activity contacts = next(ActivityBackupContact.class);
        tapRow(contacts, R.id.list_main, "Ann");
        tapRow(next(ActivityContactDetail.class), R.id.list_main, "5550001");
        tapDialog(R.string.yes);
        // The dial intent carries the number as a tel: uri.
        assertEquals("tel:5550001", started(i -> Intent.ACTION_DIAL.equals(i.getAction())).getDataString());
        contacts.finish();

        // SMS row → thread list → chat, each reached by tapping the row showing "hello".
        tapRow(vault, R.id.list_main, app.getString(R.string.sms));
        tapRow(next(ActivityBackupSMS.class), R.id.list_main, "hello");
        tapRow(next(ActivityChat.class), R.id.list_main, "hello");
    }

    /** The vault's pages by file type only show what it holds: none shows a Confirm bar, which would have nothing to confirm. */
    @Test
    public void theBrowsePagesShowNoConfirmBar() throws Exception {
        ListView categories = vault.findViewById(R.id.list_main);
        // Opens each category row in turn and brings up whatever screen it starts.
        for (int row = 0; row < categories.getAdapter().getCount(); row++) {
            categories.performItemClick(null, row, row);
            // Takes the next intent that has a component, whichever screen that is.
            Intent intent = started(i -> i.getComponent() != null);
            // The screen's class is loaded from the intent's class name, so any page type can be
            // checked.
            Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            View bar = page.findViewById(R.id.layout_setting);
            // The layout_setting bar may be missing or present but hidden; the message names the
            // failing page.
            assertTrue(page.getClass().getSimpleName(), bar == null || !bar.isShown());
            // Each page is finished before the next row is opened.
            page.finish();
        }
    }

    @Test
    public void photoTimelineOpensTheViewerWhichSwipesSharesShowsDetailsAndDeletesTheShownPhoto() throws Exception {
        tapRow(vault, R.id.list_main, app.getString(R.string.photo));
        // The first photo of the first day opens the viewer.
        firstDay(next(ActivityVaultTimeLinePhoto.class)).performItemClick(null, 0, 0);
        ActivityVaultTimeLinePhotoBrowser viewer = next(ActivityVaultTimeLinePhotoBrowser.class);
        // The title reads position/total, so "1/2" means the first of two photos.
        assertEquals("1/2", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.mPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.title)).getText().toString());

        viewer.findViewById(R.id.button_title_right2).performClick();
        viewer.findViewById(R.id.edit_share).performClick();
        // The share goes through a chooser; the wrapped intent holds the stream uri.
        Intent share = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // 1500 bytes is b.jpg, the photo shown at position 2.
        assertEquals(1500, shared.length());

        // back on a.jpg: its details give its size as the phone had it, width x height
        ((ViewPager) viewer.findViewById(R.id.mPager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.button_title_right2).performClick();
        viewer.findViewById(R.id.edit_detail).performClick();
        ListView detail = viewer.findViewById(R.id.layout_detail).findViewById(R.id.list_main);
        // Row 0 of the details reads 20x10, the width and height a.jpg was seeded with.
        assertEquals("20x10", ((TextView) detail.getAdapter().getView(0, null, detail).findViewById(R.id.item_value)).getText().toString());
        // Tapping the detail panel closes it before delete is tapped.
        viewer.findViewById(R.id.layout_detail).performClick();
        // deleting it leaves the photo shared before on the device
        viewer.findViewById(R.id.edit_delete).performClick();
        tapDialog(R.string.confirm);
        // The edit bar hides once the delete has finished.
        waitFor(() -> viewer.findViewById(R.id.layout_edit).getVisibility() == View.GONE);
        viewer.finish();
        // The vault is resumed and read again before the timeline is reopened.
        backToVault();
        tapRow(vault, R.id.list_main, app.getString(R.string.photo));
        AbsListView photos = firstDay(next(ActivityVaultTimeLinePhoto.class));
        assertEquals(1, photos.getAdapter().getCount());
        // Only b.jpg is left on the timeline.
        assertEquals("b.jpg", ((CloudItem) photos.getAdapter().getItem(0)).getName());
    }

    /** A photo deleted in the viewer is gone from the timeline the user goes back to. */
    @Test
    public void aPhotoDeletedInTheViewerLeavesTheTimelineOnBack() throws Exception {
        tapRow(vault, R.id.list_main, app.getString(R.string.photo));
        ActivityVaultTimeLinePhoto timeline = next(ActivityVaultTimeLinePhoto.class);
        ListView days = timeline.findViewById(R.id.list_main);
        // Two laid-out rows: the day's title and its grid.
        waitFor(() -> days.getChildCount() > 1);
        ((AbsListView) days.getChildAt(1).findViewById(R.id.grid_main)).performItemClick(null, 0, 0);
        ActivityVaultTimeLinePhotoBrowser viewer = next(ActivityVaultTimeLinePhotoBrowser.class);
        viewer.findViewById(R.id.button_title_right2).performClick();
        viewer.findViewById(R.id.edit_delete).performClick();
        tapDialog(R.string.confirm);
        waitFor(() -> viewer.findViewById(R.id.layout_edit).getVisibility() == View.GONE);
        viewer.finish();
        // The timeline reloads after the viewer closes; its loading dialog closing and the idle
        // main looper mark that the grid has been laid out again.
        waitFor(() -> !DialogHelper.isLoadingShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // The same laid-out grid now holds one photo.
        assertEquals(1, ((AbsListView) days.getChildAt(1).findViewById(R.id.grid_main)).getAdapter().getCount());
    }

    @Test
    public void fileManagerAddsAFileMakesAFolderMovesTheFileInAndRenamesIt() throws Exception {
        File notes = new File(file("Download/notes.txt", 300));
        // The vault's list must have an adapter before its menu is used.
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_add).performClick();
        ActivityVaultAdd add = next(ActivityVaultAdd.class);
        // The add page first asks for a file; the pick is answered with notes.txt.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // It then starts a share intent for a result, brought up as the share screen and
        // confirmed.
        Intent share = shadowOf(add).getNextStartedActivityForResult().intent;
        Activity box = Robolectric.buildActivity(ActivityHandleShare.class, share).setup().get();
        box.findViewById(R.id.confirm_button).performClick();
        waitFor(box::isFinishing);
        // The share screen's result is passed back by hand, since Robolectric does not deliver it.
        shadowOf(add).receiveResult(share, Activity.RESULT_OK, null);
        waitFor(add::isFinishing);
        backToVault();

        tapRow(vault, R.id.list_main, app.getString(R.string.others));
        ActivityVaultFileList others = next(ActivityVaultFileList.class);
        ListView list = others.findViewById(R.id.list_main);
        // notes.txt must be listed before any folder is made.
        waitFor(() -> indexOf(list, "notes.txt") >= 0);

        addFolder(others, "Archive");
        waitFor(() -> indexOf(list, "Archive") >= 0);
        // a second folder of the same name is refused
        addFolder(others, "Archive");
        // The second Archive is refused with the same_folder toast.
        assertEquals(app.getString(R.string.same_folder), ShadowToast.getTextOfLatestToast());
        // The list still holds two rows: notes.txt and one Archive.
        assertEquals(2, list.getAdapter().getCount());
        moveInto(others, list, "notes.txt", "Archive");

        // Edit mode is opened, the file is ticked and Rename is chosen.
        others.findViewById(R.id.button_title_right2).performClick();
        tapRow(others, R.id.list_main, "notes.txt");
        others.findViewById(R.id.edit_rename).performClick();
        typeInDialog("minutes");
        tapDialog(R.string.confirm);
        // The file is renamed to minutes and keeps its .txt extension.
        waitFor(() -> indexOf(list, "minutes.txt") >= 0);
    }

    @Test
    public void audioPlayerStreamsASongFromTheAppsLocalServerAndChangesTracks() throws Exception {
        for (String song : new String[] {"c.mp3", "d.mp3"}) {
            // the phone's decoder knows the stream's length
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:10567/" + song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        tapRow(vault, R.id.list_main, app.getString(R.string.audio));
        tapRow(next(ActivityBackupAudioMenu.class), R.id.list_main, "c.mp3");
        ActivityController<ActivityAudioPlayer> screen = open(ActivityAudioPlayer.class);
        Activity player = screen.get();
        TextView song = player.findViewById(R.id.music_name);
        // The player opens on the tapped song.
        assertEquals("c.mp3", song.getText().toString());
        // what the player asks the app's own server for: a byte range of the song on the device
        assertArrayEquals(new byte[] {2, 3, 4, 5}, fetch("c.mp3", "bytes=2-5", 206));
        // 3000 is one past the last offset of the 3000-byte file, so the range cannot be met: 416.
        fetch("c.mp3", "bytes=3000-", 416);
        // d.mp3 is not served while c.mp3 plays: 404.
        fetch("d.mp3", null, 404);

        player.findViewById(R.id.layout_next).performClick();
        assertEquals("d.mp3", song.getText().toString());
        // loop, repeat one, shuffle: the other song comes next
        player.findViewById(R.id.layout_mode).performClick();
        // Two mode taps go from loop through repeat-one to shuffle; with two songs the next one is
        // always the other.
        player.findViewById(R.id.layout_mode).performClick();
        player.findViewById(R.id.layout_next).performClick();
        assertEquals("c.mp3", song.getText().toString());
        // Previous then returns to d.mp3.
        player.findViewById(R.id.layout_pre).performClick();
        assertEquals("d.mp3", song.getText().toString());
        // leaving the player stops its server
        screen.pause().stop().destroy();
    }

    @Test
    public void aRangeRunningPastTheSongsEndGetsOnlyTheSongsLastBytes() throws Exception {
        // The player's media info for c.mp3 must be registered before the player opens.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:10567/c.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tapRow(vault, R.id.list_main, app.getString(R.string.audio));
        tapRow(next(ActivityBackupAudioMenu.class), R.id.list_main, "c.mp3");
        ActivityController<ActivityAudioPlayer> screen = open(ActivityAudioPlayer.class);
        // The range runs to 3999, but the file ends at 2999, so only offsets 2996 to 2999 come
        // back.
        assertArrayEquals(new byte[] {(byte) 2996, (byte) 2997, (byte) 2998, (byte) 2999}, fetch("c.mp3", "bytes=2996-3999", 206));
        // Tears the player down so its server stops before the next test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aVideoStreamsFromTheLocalServerAndADocumentOpensInThePreview() throws Exception {
        tapRow(vault, R.id.list_main, app.getString(R.string.video));
        // Controller kept so the grid page can be destroyed at the end.
        ActivityController<ActivityImageGrid> videos = open(ActivityImageGrid.class);
        AbsListView grid = videos.get().findViewById(R.id.grid_main);
        // The single seeded video.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(null, 0, 0);
        VideoActivity video = next(VideoActivity.class);
        assertEquals("b.mp4", ((TextView) video.findViewById(R.id.title)).getText().toString());
        // The video view is pointed at the app's local server, not at a file path.
        String url = shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString();
        assertEquals("http://localhost:10567/b.mp4", url);
        // 200 with the whole file: all 2000 bytes.
        assertEquals(2000, fetch("b.mp4", null, 200).length);
        // its details give its size as the decoder read it, width x height
        videos.get().findViewById(R.id.button_title_right2).performClick();
        grid.performItemClick(null, 0, 0);
        videos.get().findViewById(R.id.edit_detail).performClick();
        ListView detail = videos.get().findViewById(R.id.layout_detail).findViewById(R.id.list_main);
        // 20x10 is what the decoder's metadata gives, the width and height set up in setup.
        assertEquals("20x10", ((TextView) detail.getAdapter().getView(0, null, detail).findViewById(R.id.item_value)).getText().toString());
        // Destroying the grid page before moving on to documents.
        videos.pause().stop().destroy();

        // no X5 core here: the preview screen opens the downloaded document under its name
        tapRow(vault, R.id.list_main, app.getString(R.string.document));
        tapRow(next(ActivityBackupDoc.class), R.id.grid_main, "d.pdf");
        // The preview screen is awaited by class name.
        Intent preview = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(ActivityVaultFilePreview.class.getName()));
        // The filepath extra points at the downloaded copy, 700 bytes like the seeded d.pdf.
        assertEquals(700, new File(preview.getStringExtra("filepath")).length());
        Activity document = Robolectric.buildActivity(ActivityVaultFilePreview.class, preview).setup().get();
        assertEquals("d.pdf", ((TextView) document.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void byPhoneCountsAndListsWhatOnePhoneBackedUp() throws Exception {
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        // The popup's phone entry opens a second popup listing phones; the device's own name is
        // tapped.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_resource_phone).performClick();
        View phones = shadowOf(app).getLatestPopupWindow().getContentView();
        String phone = CommonUtils.getDeviceName();
        tapRow(phones, R.id.list_phones, phone);
        ActivityVaultViewByPhone byPhone = next(ActivityVaultViewByPhone.class);
        // The page is titled with the phone's name.
        assertEquals(phone, ((TextView) byPhone.findViewById(R.id.title)).getText().toString());
        ListView categories = byPhone.findViewById(R.id.list_main);
        waitFor(() -> categories.getAdapter() != null);
        // contacts, SMS, calls, photos, audio, videos, documents, others
        assertCounts(categories, "1", "1", "1", "2", "2", "1", "1", "0");
        tapRow(byPhone, R.id.list_main, app.getString(R.string.photo));
        // Both photos fall on the first day.
        assertEquals(2, firstDay(next(ActivityVaultTimeLinePhoto.class)).getAdapter().getCount());
    }

    /** Leaving a phone's page with Back releases its binding to the search service. */
    @Test
    public void leavingByPhoneReleasesTheSearchService() throws Exception {
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_resource_phone).performClick();
        tapRow(shadowOf(app).getLatestPopupWindow().getContentView(), R.id.list_phones, CommonUtils.getDeviceName());
        ActivityController<ActivityVaultViewByPhone> byPhone = open(ActivityVaultViewByPhone.class);
        waitFor(() -> ((ListView) byPhone.get().findViewById(R.id.list_main)).getAdapter() != null);
        // Unbound connections are counted once the page has loaded, before it is left.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        byPhone.get().findViewById(R.id.button_title_left).performClick();
        byPhone.pause().stop().destroy();
        // Leaving adds exactly one unbound service connection.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void searchCountsMatchesPerCategoryAndOpensTheFilteredPhotos() throws Exception {
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_search).performClick();
        Activity search = next(ActivitySearchAll.class);
        ((EditText) search.findViewById(R.id.edit_search)).setText("b.");
        search.findViewById(R.id.button_search).performClick();
        ListView categories = search.findViewById(R.id.list_main);
        waitFor(() -> categories.getAdapter() != null);
        // One photo and one video match; all other categories are 0.
        assertCounts(categories, "0", "0", "0", "1", "0", "1", "0", "0");
        tapRow(search, R.id.list_main, app.getString(R.string.photo));
        AbsListView photos = next(ActivityImageGrid.class).findViewById(R.id.grid_main);
        waitFor(() -> photos.getAdapter() != null);
        // The photo grid opened from the search holds only the matching photo.
        assertEquals(1, photos.getAdapter().getCount());
    }

    /** Leaving the search page releases its binding to the search service. */
    @Test
    public void leavingTheSearchReleasesTheSearchService() throws Exception {
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_search).performClick();
        ActivityController<ActivitySearchAll> search = open(ActivitySearchAll.class);
        ((EditText) search.get().findViewById(R.id.edit_search)).setText("b.");
        search.get().findViewById(R.id.button_search).performClick();
        waitFor(() -> ((ListView) search.get().findViewById(R.id.list_main)).getAdapter() != null);
        // Counted after the search has run, so the binding exists.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        search.get().finish();
        search.pause().stop().destroy();
        // Finishing and destroying the search page unbinds exactly one connection.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aSmartLabelListsItsFilesAndOpensItsPicture() throws Exception {
        tagAPhoto("Trip");
        // The label is created asynchronously, so its existence is awaited.
        waitFor(() -> FileLabelHandler.getInstance().labelExists("Trip"));
        backToVault();
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_smart_label).performClick();
        tapRow(next(ActivityVaultSmartLabel.class), R.id.list_main, "Trip");
        Activity labelled = next(ActivityVaultSmartLabelManager.class);
        // The labelled file is a.jpg, the first photo, which tagAPhoto labels.
        tapRow(labelled, R.id.list_main, "a.jpg");
        ActivityVaultTimeLinePhotoBrowser viewer = next(ActivityVaultTimeLinePhotoBrowser.class);
        // The viewer opened from a label shows only that label's photo: "1/1".
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
    }

    /** Leaving the smart labels releases their binding to the search service. */
    @Test
    public void leavingTheSmartLabelsReleasesTheSearchService() throws Exception {
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_smart_label).performClick();
        ActivityController<ActivityVaultSmartLabel> labels = open(ActivityVaultSmartLabel.class);
        waitFor(() -> ((ListView) labels.get().findViewById(R.id.list_main)).getAdapter() != null);
        // Counted after the label list has loaded, so the binding exists.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        labels.get().findViewById(R.id.button_title_left).performClick();
        labels.pause().stop().destroy();
        // Leaving unbinds exactly one connection.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aLabelHoldingAHashAndACaretReadsBackFromTheStoredLabels() throws Exception {
        // The label contains # and ^, characters the stored label string must keep intact.
        tagAPhoto("C# x^2");
        waitFor(() -> FileLabelHandler.getInstance().labelExists("C# x^2"));
        // The label's id is looked up so the stored string can be searched for it.
        long tagId = FileLabelHandler.getInstance().getTagIdByLabel("C# x^2");
        // back on the home screen, which reads the labels from the device and stores them
        Robolectric.buildActivity(ActivityHome.class).setup();
        SharedPreferences stored = app.getSharedPreferences("FileLabelSharedPreferences", Context.MODE_PRIVATE);
        // The stored string is polled until it holds the tag id between # signs.
        waitFor(() -> stored.getString("FileLabel", "").contains("#" + tagId + "#"));
        // the app's next start reads them back as FileLabelHandler does
        assertEquals("C# x^2", CommonUtils.parseFileLabelMap(stored.getString("FileLabel", "")).get(tagId).getLabel());
    }

    @Test
    public void aPhotoTaggedFromTheViewerCarriesTheNewTag() throws Exception {
        ActivityAddTag tags = tagAPhoto("Trip");
        ViewGroup onFile = tags.findViewById(R.id.add_tags);
        // The tag view is awaited, since the new tag is added asynchronously.
        waitFor(() -> onFile.getChildAt(0) instanceof TextView);
        assertEquals("Trip", ((TextView) onFile.getChildAt(0)).getText().toString());
        // The file entry on the tag page holds the new tag's id among its user tags.
        assertTrue(ActivityAddTag.fileEntry.getUserTags().contains(FileLabelHandler.getInstance().getTagIdByLabel("Trip")));
    }

    /** Opens the first photo in the viewer and adds a tag to it from its detail panel. */
    ActivityAddTag tagAPhoto(String tag) throws Exception {
        // Opens the first photo of the first day in the viewer.
        tapRow(vault, R.id.list_main, app.getString(R.string.photo));
        firstDay(next(ActivityVaultTimeLinePhoto.class)).performItemClick(null, 0, 0);
        Activity viewer = next(ActivityVaultTimeLinePhotoBrowser.class);
        viewer.findViewById(R.id.button_title_right2).performClick();
        viewer.findViewById(R.id.edit_detail).performClick();
        ListView detail = viewer.findViewById(R.id.layout_detail).findViewById(R.id.list_main);
        // The last detail row holds the add-tag control.
        detail.getAdapter().getView(detail.getAdapter().getCount() - 1, null, detail).findViewById(R.id.add_tag).performClick();
        ActivityAddTag tags = next(ActivityAddTag.class);
        ViewGroup onFile = tags.findViewById(R.id.add_tags);
        // The last child in add_tags is tapped; it opens the dialog for a new tag name.
        onFile.getChildAt(onFile.getChildCount() - 1).performClick();
        typeInDialog(tag);
        // Returns the tag page still open, so the caller can check its tags.
        tapDialog(R.string.confirm);
        return tags;
    }

    /** Types into the text box of the dialog on screen. */
    static void typeInDialog(String text) {
        ArrayList<View> boxes = new ArrayList<>();
        // Collects the focusable views of the latest dialog, whether or not it is showing.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().addFocusables(boxes, View.FOCUS_DOWN);
        // Keeps only shown text boxes, so the first one left is the visible input; with none,
        // get(0) throws.
        boxes.removeIf(view -> !(view instanceof EditText) || !view.isShown());
        ((EditText) boxes.get(0)).setText(text);
    }

    /** On a file list page, makes a folder through Edit → More → New folder. */
    static void addFolder(Activity page, String name) throws InterruptedException {
        // Edit mode, then More, opens a popup whose New folder entry asks for the name.
        page.findViewById(R.id.button_title_right2).performClick();
        page.findViewById(R.id.edit_more).performClick();
        shadowOf(page.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_add_new_folder).performClick();
        typeInDialog(name);
        // Confirm is awaited before it is tapped.
        tapDialog(R.string.confirm);
    }

    /** On a file list page, moves a file into a folder of the same page through More → Move. */
    static void moveInto(Activity page, ListView list, String file, String folder) throws InterruptedException {
        int at = indexOf(list, file);
        // The long-click listener is called directly, starting a selection at the file's row; the
        // row index is also the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
        // The item click then acts on the same row within that selection.
        list.performItemClick(null, at, at);
        page.findViewById(R.id.edit_more).performClick();
        shadowOf(page.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_move).performClick();
        // The target folder is tapped in the page's own list, then edit_move confirms.
        tapRow(page, R.id.list_main, folder);
        page.findViewById(R.id.edit_move).performClick();
        // Returns once the file is listed again, in the folder the page now shows.
        waitFor(() -> indexOf(list, file) >= 0);
    }
}
