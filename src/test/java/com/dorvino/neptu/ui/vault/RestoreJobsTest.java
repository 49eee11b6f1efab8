package com.dorvino.neptu.ui.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvino.charger.Charger;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.CategoryHandler;
import com.dorvino.neptu.backup.CategoryManager;
import com.dorvino.neptu.backup.SyncHandler;
import com.dorvino.neptu.backup2.BackupTask;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.host.PhoneContent;
import com.dorvino.neptu.model.CategoryCode;
import com.dorvino.neptu.model.SyncCategory;
import com.dorvino.neptu.service.ChargerBackupService;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.home.HomeMenuFragment;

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
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The restore jobs (J34-J37, J50): the phone is backed up to the device stand-in, emptied, and
 * restored through Vault → ⋯ → Restore as the user goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContent.MediaScanner.class)
public class RestoreJobsTest {
    private static final String PASSWORD = "135790";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final ChargerOperationService service = app.getChargerService();
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    private Host host;
    private ActivityHome home;

    private Uri insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.putObject((String) pairs[i], pairs[i + 1]);
        return resolver.insert(uri, values);
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The activity that the given one started last, brought up as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<T> screen = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Taps a view of a page that closes it, and brings the page below back to the front. */
    private void leave(Activity page, int view, Activity below) {
        page.findViewById(view).performClick();
        assertTrue(page.isFinishing());
        screens.get(below).pause().resume();
    }

    /** The views of the dialog on screen that read the given text. */
    private static List<View> dialog(String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found;
    }

    private static void press(String text) {
        dialog(text).get(0).performClick();
    }

    /** Taps a tile of the home page and brings up what it opens. */
    private <T extends Activity> T tapHome(int tile) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (((HomeMenuFragment) fragment).menuIndex == tile) fragment.getView().performClick();
        }
        return next(home);
    }

    @Before
    public void backUpThePhone() throws Exception {
        host = Host.up(true);
        long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI));
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann");
        insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype", Phone.CONTENT_ITEM_TYPE, "data1", "5550001", "data2", 2);
        insert(Telephony.Sms.CONTENT_URI, "address", "5550001", "body", "hello", "type", 1, "date", 1000L);
        insert(Calls.CONTENT_URI, "number", "5550001", "type", 1, "date", 1000L, "duration", 30L);
        // the device opens as ActivityLogo opens it, and the user creates the super password
        service.onChargerConnected();
        boolean[] answered = new boolean[1];
        Charger.FileEntry key = new Charger.FileEntry(RequestCode.next());
        key.setRawData(new byte[48]);
        service.exchangePublicKey(key, (action, bundle) -> answered[0] = true);
        waitFor(() -> answered[0]);
        ActivityCreateSuperPassword create = Robolectric.buildActivity(ActivityCreateSuperPassword.class).setup().get();
        ((EditText) create.findViewById(R.id.edit_super_password)).setText(PASSWORD);
        ((EditText) create.findViewById(R.id.edit_super_password2)).setText(PASSWORD);
        waitFor(create::isFinishing);
        Activity autoBackup = next(create);
        autoBackup.findViewById(R.id.button_title_right).performClick();
        shadowOf(autoBackup).getNextStartedActivity();
        // the home page reads the device's file list; the phone is scanned and backed up as the backup page does
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        answered[0] = false;
        service.readFileList(new Charger.FileEntry(RequestCode.next()), (action, bundle) -> answered[0] = true);
        waitFor(() -> answered[0] && app.getBackgroundScanService() != null);
        app.getBackgroundScanService().startScan();
        waitFor(app.getBackgroundScanService()::isScanFinished);
        List<SyncCategory> categories = CategoryManager.getInstance().getCategories();
        for (SyncCategory category : categories) {
            CategoryHandler.setCategorySelected(category, category.getCount() > 0);
        }
        CategoryHandler.copySelectionToChecked(categories);
        CategoryHandler.prepareForBackup(CategoryManager.filterChecked(categories));
        ChargerBackupService backup = app.getChargerBackupService();
        backup.startBackup(home, BackupTask.NONE, 0);
        waitFor(() -> !backup.isRunning());
        PhoneContent.install(app);
    }

    @After
    public void down() {
        host.down();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home → Vault → the super password → ⋯ → Restore. */
    private ActivityVaultRestore openRestore() throws Exception {
        ActivityVerifySuperPassword verify = tapHome(2);
        ((EditText) verify.findViewById(R.id.edit_super_password)).setText(PASSWORD);
        waitFor(verify::isFinishing);
        ActivityVaultHome vault = next(home);
        waitFor(() -> ((ListView) vault.findViewById(R.id.list_main)).getAdapter() != null);
        vault.findViewById(R.id.button_title_right_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_restore).performClick();
        return next(vault);
    }

    /** Taps the row of a category on the restore screen and brings up the page it opens. */
    private <T extends Activity> T openCategory(ActivityVaultRestore restore, CategoryCode code) throws Exception {
        ListView list = restore.findViewById(R.id.list_main);
        int index = SyncHandler.categories.indexOf(SyncHandler.getInstance().getCategory(code));
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (restore.adapter.getPositionMap().get(position) == index) shadowOf(list).performItemClick(position);
        }
        return next(restore);
    }

    /** Opens a category's page, selects all of it once listed, and confirms. */
    private void selectAll(ActivityVaultRestore restore, CategoryCode code) throws Exception {
        Activity page = openCategory(restore, code);
        waitFor(() -> ((ListView) page.findViewById(R.id.list_main)).getCount() > 0);
        page.findViewById(R.id.button_title_right).performClick();
        leave(page, R.id.button_ok, restore);
    }

    /** Restore → the confirm dialog → the restoring screen, until the user is told it is done and taps OK. */
    private void restore(ActivityVaultRestore restore) throws Exception {
        restore.findViewById(R.id.button_ok).performClick();
        press(app.getString(R.string.sure));
        ActivityVaultRestoring restoring = next(restore);
        waitFor(() -> !dialog(app.getString(R.string.restore_success)).isEmpty());
        press(app.getString(R.string.confirm));
        assertTrue(restoring.isFinishing());
        shadowOf(restore).receiveResult(restoring.getIntent(), shadowOf(restoring).getResultCode(), null);
    }

    @Test
    public void restoresContactsOnce() throws Exception {
        ActivityVaultRestore restore = openRestore();
        selectAll(restore, CategoryCode.CONTACTS);
        restore(restore);
        try (Cursor cursor = resolver.query(Phone.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("5550001", cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
        }
        // a contact already on the phone is not restored twice
        selectAll(restore, CategoryCode.CONTACTS);
        restore(restore);
        assertEquals(1, count(ContactsContract.Contacts.CONTENT_URI));
    }

    @Test
    public void restoresSms() throws Exception {
        ActivityVaultRestore restore = openRestore();
        ActivitySmsRestore threads = openCategory(restore, CategoryCode.SMS);
        waitFor(() -> ((ListView) threads.findViewById(R.id.list_main)).getCount() > 0);
        shadowOf((ListView) threads.findViewById(R.id.list_main)).performItemClick(0);
        ActivityChatRestore chat = next(threads);
        chat.findViewById(R.id.button_title_right).performClick();
        leave(chat, R.id.button_ok, threads);
        leave(threads, R.id.button_ok, restore);
        restore(restore);
        try (Cursor cursor = resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("hello", cursor.getString(cursor.getColumnIndex("body")));
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void asksToBecomeTheDefaultSmsAppBeforeRestoringSms() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ActivityVaultRestore restore = openRestore();
        selectAll(restore, CategoryCode.SMS);
        restore.findViewById(R.id.button_ok).performClick();
        Intent prompt = shadowOf(restore).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
        assertEquals(app.getPackageName(), prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals("com.android.messaging", PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_SMS_APP_KEY", null));
        // declined: nothing is restored; accepted: the restore goes on
        shadowOf(restore).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertTrue(dialog(app.getString(R.string.confirm_restore_to_phone)).isEmpty());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(restore).receiveResult(prompt, Activity.RESULT_OK, null);
        restore(restore);
        assertEquals(1, count(Telephony.Sms.CONTENT_URI));
    }

    @Test
    public void restoresTheCallLog() throws Exception {
        ActivityVaultRestore restore = openRestore();
        selectAll(restore, CategoryCode.CALL_LOG);
        restore(restore);
        try (Cursor cursor = resolver.query(Calls.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("5550001", cursor.getString(cursor.getColumnIndex(Calls.NUMBER)));
            assertEquals(30, cursor.getLong(cursor.getColumnIndex(Calls.DURATION)));
        }
    }
}
