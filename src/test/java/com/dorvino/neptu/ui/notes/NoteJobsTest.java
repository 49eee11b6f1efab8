/*
 * Drives the notes, security log, STEMedu lesson, battery and disconnect, and SMS role screens end
 * to end under Robolectric, using the device, backend and app fields the tests inherit from
 * MiscJobs. Each test opens a page through home or builds it directly, then acts on its views. It
 * waits for the device's or backend's asynchronous answer before asserting on views, toasts,
 * dialogs, the phone's note database or the backend's recorded logs. Pages a screen starts are
 * built by hand from the intents queued on its shadow, and results are handed back to the caller
 * with receiveResult.
 */
package com.dorvino.neptu.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.R;
import com.dorvino.neptu.STEMedu.ui.ActivitySTEMeduFileList;
import com.dorvino.neptu.STEMedu.ui.ActivitySTEMeduLessons;
import com.dorvino.neptu.db.NoteDatabase;
import com.dorvino.neptu.host.ChargerDevice;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.EntryGroup;
import com.dorvino.neptu.model.ShareFileCode;
import com.dorvino.neptu.note.NoteUploader;
import com.dorvino.neptu.receiver.MyMmsReceiver;
import com.dorvino.neptu.receiver.MySmsReceiver;
import com.dorvino.neptu.service.MySmsSendService;
import com.dorvino.neptu.ui.MiscJobs;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.security.ActivitySecurityHome;
import com.dorvino.neptu.ui.security.ActivityVaultLog;
import com.dorvino.neptu.ui.vault.ActivityVaultFilePreview;
import com.sendtion.xrichtext.RichTextEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** Section F of the jobs (secure notes, security overview and logs, lessons), the device's disconnect and low battery, and the SMS role. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest extends MiscJobs {

    /** A note written with the device connected is stored on it, listed, then selected and deleted. */
    @Test
    public void aNoteIsStoredOnTheDeviceListedAndDeleted() throws Exception {
        tapHome(1);
        // The list is built from the intent home started, so it gets whatever extras home put
        // there.
        ActivityController<ActivityNoteList> screen = Robolectric.buildActivity(ActivityNoteList.class, next(ActivityNoteList.class)).setup();
        ActivityNoteList list = screen.get();
        list.findViewById(R.id.button_ok).performClick();
        // OK starts the detail page for a result, and that intent is taken off the queue and built
        // into its own activity.
        ActivityNoteDetail detail = start(shadowOf(list).getNextStartedActivityForResult().intent);
        // Pausing and stopping the list stands for it being hidden behind the detail page;
        // restart().resume() further down brings it back, and the new note is expected on that
        // resume path.
        screen.pause().stop();
        RichTextEditor editor = detail.findViewById(R.id.et_new_content);
        // The text goes into a new text block at the editor's last index, after anything already
        // there.
        editor.addEditTextAtIndex(editor.getLastIndex(), "Door code 4711");
        // The photo is a real 40×30 PNG under external storage, registered in MediaStore with its
        // _data path, so the content URI returned as the picker's result resolves to a file the
        // editor can read.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/door.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues row = new ContentValues();
        row.put("_data", photo.getPath());
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The FAB starts the image picker, and the next line answers it with the MediaStore URI as
        // if the user had chosen the photo.
        detail.findViewById(R.id.fab_new).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // The image is inserted asynchronously, so the page is left only once buildEditData holds
        // a part with an image path.
        waitFor(() -> editor.buildEditData().stream().anyMatch(part -> part.imagePath != null));
        // Back is what saves the note here, which is why the page finishes and the "Note saved"
        // toast follows.
        detail.onBackPressed();
        waitFor(detail::isFinishing);
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());

        screen.restart().resume();
        RecyclerView notes = list.findViewById(R.id.list_main);
        waitFor(() -> notes.getAdapter().getItemCount() == 1);
        // The counter reads "<count> notes", here 1 for the single note stored on the device.
        assertEquals("1 notes", ((TextView) list.findViewById(R.id.text_archived)).getText().toString());
        waitFor(() -> texts(notes).startsWith("Door code 4711\n")); // bound once the device has sent its thumbnail
        // The first row's image view is waited on separately from its text, since it must also
        // turn visible.
        waitFor(() -> notes.getChildAt(0).findViewById(R.id.note_item_image).getVisibility() == View.VISIBLE);

        // The title's second right button opens a popup whose edit entry puts the list into
        // selection mode, and the first row is then selected with a click.
        list.findViewById(R.id.button_title_right2).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_edit).performClick();
        notes.getChildAt(0).performClick();
        // Deleting goes through a confirmation dialog, and the adapter is then polled rather than
        // checked at once, because the device answers asynchronously.
        list.findViewById(R.id.edit_delete_notes).performClick();
        tapDialog("Confirm");
        waitFor(() -> notes.getAdapter().getItemCount() == 0);
        assertEquals("0 notes", ((TextView) list.findViewById(R.id.text_archived)).getText().toString());
    }

    /** A note kept on the phone while the device was away is archived to the device when the list offers it. */
    @Test
    public void aPhoneNoteIsArchivedToTheDevice() throws Exception {
        // A plain note is put straight into the phone's NoteDatabase to stand for one written
        // while no device was connected; TYPE_PLAIN goes in as its sort index, as a locally saved
        // note carries it.
        NoteUploader kept = new NoteUploader();
        kept.setContent("Milk");
        kept.setTitle("Milk");
        kept.setSortIndex(NoteUploader.TYPE_PLAIN);
        new NoteDatabase(app).insertNote(kept);
        // Opening the list while a note is still on the phone brings up the archive offer at once.
        ActivityNoteList list = openFromHome(1, ActivityNoteList.class);
        assertTrue(dialogText().contains("Archive the notes to the device?"));
        tapDialog("Confirm");
        NoteDatabase phone = new NoteDatabase(app);
        // A fresh NoteDatabase is read until it is empty, and the counter then shows 1 note, so
        // the note was moved to the device and not copied.
        waitFor(() -> phone.loadNotes().isEmpty());
        assertEquals("1 notes", ((TextView) list.findViewById(R.id.text_archived)).getText().toString());
    }

    /** A wrong super password is logged to the backend and listed under security's abnormal access logs. */
    @Test
    public void aWrongPasswordShowsInTheAbnormalAccessLogs() throws Exception {
        // "000000" is the wrong password here, so the wait needs both the toast and exactly one
        // log entry on the backend.
        ActivityVerifySuperPassword verify = Robolectric.buildActivity(ActivityVerifySuperPassword.class).setup().get();
        type(verify, R.id.edit_super_password, "000000");
        waitFor(() -> "Wrong super password".equals(ShadowToast.getTextOfLatestToast()) && host.backend.logs.size() == 1);

        ActivitySecurityHome security = openFromHome(3, ActivitySecurityHome.class);
        // The habit rating still reads Excellent after a single wrong password.
        assertEquals("Excellent", ((TextView) security.findViewById(R.id.text_habit)).getText().toString());
        tapRow(security, 0);
        ActivityVaultLog logs = start(shadowOf(security).getNextStartedActivity());
        assertEquals("Abnormal access logs", logs.textTitle.getText().toString());
        ListView rows = logs.findViewById(R.id.list_main);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2); // the day, then its entry
        // getView(1) builds the entry under the day header, and its text carries the number of
        // wrong attempts, 1 here.
        assertTrue(texts(rows.getAdapter().getView(1, null, rows)).contains("Wrong super password entered 1 times"));
    }

    /** Writes a lesson file into the device's STEMedu content, as the content's publisher loads it. */
    private void publish(long id, long parent, ShareFileCode type, String name, byte[] content) throws Exception {
        // The content goes to a cache file first, because the entry hands the device a path
        // through setData rather than the bytes themselves.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        Charger.FileEntry entry = new Charger.FileEntry(7);
        entry.setId(id);
        // Parent ids form the tree: a file sits in a folder only because its parent is that
        // folder's id.
        entry.setParent(parent);
        entry.setTypeCode(type.getCode());
        // The tag and group put the entry among the STEMedu backup content that the lesson pages
        // read.
        entry.setTag(CategoryCode.STEMEDU.getCode());
        entry.setGroup(EntryGroup.BACKUP.getCode());
        entry.setName(name);
        entry.setData(file.getPath());
        entry.setSize(content.length);
        entry.setChunkFlag((byte) 1);
        // A one-element array lets the callback lambda set a flag the test can poll, since a
        // captured local must be effectively final.
        boolean[] written = new boolean[1];
        app.getChargerService().writeSingleFile(entry, (action, bundle) -> written[0] = true);
        waitFor(() -> written[0]);
    }

    /** A device of hardware version 2 puts the app in STEMedu mode: home's first page opens its lessons, a folder, then a PDF. */
    @Test
    public void aStemEduDeviceShowsItsLessons() throws Exception {
        // The folder gets id 20001 and the PDF names 20001 as its parent, which puts Waves.pdf
        // inside Physics; the folder itself is written with no content.
        publish(20001, 10000, ShareFileCode.FileCodeFolder, "Physics", new byte[0]);
        publish(20002, 20001, ShareFileCode.FileCodePDF, "Waves.pdf", "%PDF-1.4 waves".getBytes());
        // The version is set before the device is unplugged and plugged back in, so the connection
        // made afterwards reports version 2.
        device().setProperty("hardwareVersion", "2");
        host.device.unplug();
        // idle() lets the disconnect run on the main looper, and the loop that follows empties the
        // queue of started intents, so that next() afterwards sees only intents from the new
        // connection.
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) ; // the pages went home on the disconnect
        ChargerDevice.plugIn(app);
        // Building the logo page from a USB accessory attach intent replays a launch on
        // connection, and home is then built from the intent it starts.
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        home = start(next(ActivityHome.class));
        // The app mode is asserted once the PIM download flag has cleared, and 1 is the value
        // expected from this version 2 device.
        waitFor(() -> !app.isPimNeedDownload());
        assertEquals(1, app.getAppMode());
        tapHome(0);
        // The lessons sit behind the super password, so the verify page is answered with PASSWORD
        // before the file list opens.
        type(start(next(ActivityVerifySuperPassword.class)), R.id.edit_super_password, PASSWORD);
        ActivitySTEMeduFileList lessons = start(next(ActivitySTEMeduFileList.class));
        assertEquals("Lessons", lessons.textTitle.getText().toString());
        tapRow(lessons, 0);
        ActivitySTEMeduLessons folder = start(shadowOf(lessons).getNextStartedActivity());
        assertEquals("Physics", folder.textTitle.getText().toString());
        // At Robolectric's 4096-byte block size, 1 << 20 (1,048,576) blocks make total, free and
        // available space 4 GiB each, and the stats are registered before the PDF row is tapped.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20); // 4 GiB free on the phone
        tapRow(folder, 0);
        Intent preview = next(ActivityVaultFilePreview.class);
        // The preview receives a path in its filepath extra, and reading that file back shows the
        // PDF's bytes came off the device unchanged.
        assertEquals("%PDF-1.4 waves", new String(Files.readAllBytes(new File(preview.getStringExtra("filepath")).toPath())));
    }

    /** The device's battery falling to 1 warns on the page shown; unplugging it sends that page home, which shows the disconnection. */
    @Test
    public void lowBatteryWarnsAndUnpluggingGoesHome() throws Exception {
        ActivitySecurityHome page = openFromHome(3, ActivitySecurityHome.class);
        // The battery is set to 1 while the security page is in front, so the warning has to
        // appear over that page.
        device().setProperty("battery", "1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the battery poll
        // dialogText() may be null until the warning appears, hence the null check inside the
        // wait.
        waitFor(() -> dialogText() != null && dialogText().contains("The device battery is low"));

        // Unplugging finishes the open page and starts home, and the home held by the test base
        // then shows its disconnection label.
        host.device.unplug();
        waitFor(page::isFinishing);
        assertEquals(ActivityHome.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.disconnectionTextView).getVisibility());
    }

    /** The manifest gives the default-SMS-app role what it asks of an app, so the restore can offer the app for it. */
    @Test
    public void theAppQualifiesAsDefaultSmsApp() {
        // Each query is limited to this app's package and takes the first match, so a missing
        // component makes get(0) throw and the test fails.
        PackageManager packages = app.getPackageManager();
        ActivityInfo sms = packages.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setPackage(app.getPackageName()), 0).get(0).activityInfo;
        // Class name and permission are joined so that one assertion checks both the receiver
        // class and the BROADCAST_SMS permission it requires.
        assertEquals(MySmsReceiver.class.getName() + Manifest.permission.BROADCAST_SMS, sms.name + sms.permission);
        // The WAP push intent carries the MMS MIME type, which the MMS deliver filter is matched
        // against.
        ActivityInfo mms = packages.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message").setPackage(app.getPackageName()), 0).get(0).activityInfo;
        assertEquals(MyMmsReceiver.class.getName() + Manifest.permission.BROADCAST_WAP_PUSH, mms.name + mms.permission);
        ServiceInfo reply = packages.queryIntentServices(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE,
                Uri.parse("smsto:5550001")).setPackage(app.getPackageName()), 0).get(0).serviceInfo;
        assertEquals(MySmsSendService.class.getName() + Manifest.permission.SEND_RESPOND_VIA_MESSAGE, reply.name + reply.permission);
        // Exactly one activity of the app must take ACTION_SENDTO for an smsto: URI.
        assertEquals(1, packages.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550001"))
                .setPackage(app.getPackageName()), 0).size());
    }
}
