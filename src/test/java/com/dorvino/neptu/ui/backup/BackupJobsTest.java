package com.dorvino.neptu.ui.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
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
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.model.CategoryCode;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The backup jobs (J15-J24) through the app's screens, against the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ChargerOperationService service = app.getChargerService();
    private Host host;

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.putObject((String) pairs[i], pairs[i + 1]);
        return app.getContentResolver().insert(uri, values);
    }

    private static String file(String path, int bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file.getPath();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The view showing text in the dialog on top, or null. */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the device holds, read back through the app. */
    private List<Integer> deviceTags() throws InterruptedException {
        Bundle[] answer = new Bundle[1];
        service.setReadFileListStatus(true);
        service.readFileList(new FileEntry(RequestCode.next()), (action, bundle) -> answer[0] = bundle);
        waitFor(() -> answer[0] != null);
        List<Integer> tags = new ArrayList<>();
        for (android.os.Parcelable entry : answer[0].getParcelableArray("RESULT_DATA")) tags.add(((FileEntry) entry).getTag());
        return tags;
    }

    @Before
    public void phoneAndDevice() throws Exception {
        host = Host.up(true);
        service.onChargerConnected();
        FileEntry key = new FileEntry(RequestCode.next());
        key.setRawData(new byte[48]);
        boolean[] opened = new boolean[1];
        service.exchangePublicKey(key, (action, bundle) -> opened[0] = true);
        waitFor(() -> opened[0]);
        Robolectric.buildActivity(ActivityHome.class).setup();
        waitFor(() -> FileLabelHandler.getInstance().getCurrentTagId() > 0);
        long raw = android.content.ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI));
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann");
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "5550001", "data2", 2);
        insert(Uri.parse("content://sms"), "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", file("DCIM/a.jpg", 1234), "width", 10, "height", 10);
    }

    @After
    public void unplug() {
        host.down();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualBackupStoresTheChosenCategoriesOnTheDevice() throws Exception {
        ActivityBackupHome home = Robolectric.buildActivity(ActivityBackupHome.class).setup().get();
        waitFor(() -> app.getBackgroundScanService().isScanFinished() && home.adapter.getMode() == 0);
        ListView list = home.findViewById(R.id.list_main);
        shadowOf(list).populateItems();
        list.getChildAt(3).findViewById(R.id.check_select).performClick();
        home.findViewById(R.id.layout_setting).performClick();
        tapDialog(R.string.yes);
        tapDialog(R.string.confirm);
        List<Integer> tags = deviceTags();
        assertTrue(tags.toString(), tags.contains(CategoryCode.PHOTO.getCode()));
        assertTrue(tags.toString(), tags.contains(CategoryCode.CONTACTS.getCode()));
    }
}
