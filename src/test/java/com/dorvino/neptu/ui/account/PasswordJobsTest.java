/*
 * Drives the super password jobs under Robolectric through the app's own activities, against the
 * device and backend that Host brings up. Each test starts with Host up and storage and
 * fingerprint permissions granted, and ends with Host down and the main looper drained. Most tests
 * begin with createPassword(), which plugs in a new device and sets PASSWORD; some also call
 * signIn(), which logs in through UserServerHandler directly. Screens are then reached as the app
 * starts them: next() takes the started intent and open() builds that activity. The clock-driven
 * lock tests instrument the ui and service packages so that idleFor() can advance minutes of
 * Robolectric time.
 */
package com.dorvino.neptu.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.host.ChargerDevice;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.model.LogInListener;
import com.dorvino.neptu.model.response.LogInResponse;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.setting.ActivityCreateSecretEmail;
import com.dorvino.neptu.ui.vault.ActivityCallRecordRestore;
import com.dorvino.neptu.ui.setting.ActivityModifySuperPassword;
import com.dorvino.neptu.ui.setting.ActivityResetPasswordWarning;
import com.dorvino.neptu.ui.setting.ActivitySecretEmail;
import com.dorvino.neptu.ui.setting.ActivitySecretEmailHint;
import com.dorvino.neptu.ui.setting.ActivitySetting;
import com.dorvino.neptu.ui.setting.ActivitySuperPasswordMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The super password jobs through the app's own screens, against the device and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {
    /**
     * A six-digit password, accepted as soon as it is typed. The create test shows that five
     * digits are not enough.
     */
    private static final String PASSWORD = "135790";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void up() throws Exception {
        host = Host.up(true);
        // Permissions are granted before any screen is built, so no screen stops to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_FINGERPRINT);
    }

    @After
    public void down() {
        host.down();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: the device and backend answer on threads of their own. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks before each round and fails after 400 rounds of 25 ms sleep, about 10 s plus idle
        // time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The next screen the activity starts. */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call moves on to the next
        // started screen.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void awaitToast(Activity activity, int text) throws InterruptedException {
        await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails with a clear message when the intent targets another screen, instead of building
        // the wrong activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The device plugged in: ActivityLogo opens it and starts the next screen. */
    private Intent attach() throws InterruptedException {
        return next(Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup().get());
    }

    /** A new device: the user creates the super password twice on the screen ActivityLogo opens. */
    private void createPassword() throws InterruptedException {
        ActivityCreateSuperPassword page = open(ActivityCreateSuperPassword.class, attach());
        type(page, R.id.edit_super_password, PASSWORD);
        type(page, R.id.edit_super_password2, PASSWORD);
        // Typing a matching second field completes the screen, so this waits for the screen it
        // starts next.
        next(page);
    }

    /** Signs in with the captcha the backend sends to the mobile, as the login screen does. */
    private void signIn() throws InterruptedException {
        String mobile = "+86 13800138000";
        UserServerHandler handler = UserServerHandler.getInstance();
        boolean[] done = new boolean[1];
        // Only success is recorded; a failure leaves done false and await() times out.
        handler.setLogInListener(new LogInListener() {
            @Override
            public void onLogInSuccess(LogInResponse response) {
                done[0] = true;
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
        handler.sendCaptcha(mobile, 1);
        await(() -> host.backend.captcha(mobile) != null);
        // The code is read back from the backend once it has been issued to that mobile, as the
        // SMS would deliver it.
        handler.logIn(mobile, host.backend.captcha(mobile));
        await(() -> done[0]);
    }

    /** The password gate as the home menu opens it before the vault. */
    private ActivityVerifySuperPassword gate(boolean[] passed) {
        // iHandler is static, so each gate replaces the callback of the one before. It sets
        // passed[0] when the right password is entered.
        ActivityVerifySuperPassword.iHandler = () -> passed[0] = true;
        return open(ActivityVerifySuperPassword.class,
                new Intent(app, ActivityVerifySuperPassword.class).putExtra("ISVAULT", true));
    }

    /** Settings, opened from the home page's settings button, and the row tapped. */
    private Intent settingsRow(int row) throws InterruptedException {
        ActivitySetting settings = open(ActivitySetting.class, new Intent(app, ActivitySetting.class));
        ListView list = settings.findViewById(R.id.list_main);
        // The adapter builds the row's view, and the row index serves as both position and id. In
        // these tests row 0 leads to the super password menu and row 1 to the secure e-mail.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return next(settings);
    }

    /** The launcher icon tapped while the app lives on another page. */
    private ActivityLogo relaunch() {
        return Robolectric.buildActivity(ActivityLogo.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Settings, secure email row: the password, then the hint's setting button opens the e-mail form. */
    private ActivityCreateSecretEmail emailForm() throws InterruptedException {
        // The secure e-mail row first asks for the password, then shows a hint screen.
        ActivityVerifySuperPassword verify = open(ActivityVerifySuperPassword.class, settingsRow(1));
        type(verify, R.id.edit_super_password, PASSWORD);
        ActivitySecretEmailHint hint = open(ActivitySecretEmailHint.class, next(verify));
        hint.findViewById(R.id.button_title_right).performClick();
        return open(ActivityCreateSecretEmail.class, next(hint));
    }

    private static void enterEmail(ActivityCreateSecretEmail form, String email) {
        type(form, R.id.text_email, email);
        // The form asks for the address twice: the first tap takes the address and the second
        // takes the repeat.
        form.findViewById(R.id.button_title_right).performClick();
        type(form, R.id.text_email2, email);
        form.findViewById(R.id.button_title_right).performClick();
    }

    /** Another device of the signed-in user, as its own phone would call the backend. */
    private void backend(String path, String form) throws IOException {
        HttpURLConnection call = (HttpURLConnection) new URL(host.backend.address() + "/service/v1/" + path).openConnection();
        // The token comes from the stored login response, so signIn() must have run first.
        call.setRequestProperty("Authorization", "Bearer " + UserServerHandler.getInstance().getUser().getResult().getOauth().getAccessToken());
        call.setDoOutput(true);
        call.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test here.
        assertEquals(200, call.getResponseCode());
    }

    /** A finger's tap on the middle of the view, given to its window as the screen gives it. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is given in window coordinates. For example, a view at (100, 200) that is 80
        // by 40 is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // The touch is dispatched through the root view, so the view's own touch handling runs as
        // it would for a finger, not just its click listener.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // A View performs its click by posting it on ACTION_UP, so the looper must be idled for
        // the click to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the dialog's button that shows the text. */
    private static void click(Dialog dialog, String text) {
        ArrayList<View> buttons = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(buttons, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view in the dialog that shows the text is tapped.
        buttons.get(0).performClick();
    }

    @Test
    public void createsTheSuperPasswordOnANewDevice() throws Exception {
        ActivityCreateSuperPassword page = open(ActivityCreateSuperPassword.class, attach());
        type(page, R.id.edit_super_password, "13579");
        // A five-digit password keeps the input layout on screen, as does a repeat that differs.
        assertTrue(page.findViewById(R.id.layout_super_password).isShown());
        type(page, R.id.edit_super_password, PASSWORD);
        type(page, R.id.edit_super_password2, "135791");
        assertTrue(page.findViewById(R.id.layout_super_password).isShown());
        type(page, R.id.edit_super_password, PASSWORD);
        type(page, R.id.edit_super_password2, PASSWORD);

        assertEquals(ActivityAutoBackup.class.getName(), next(page).getComponent().getClassName());
        // FROM is 0 when the auto-backup screen is reached after creating the password.
        assertEquals(0, ActivityAutoBackup.FROM);
        assertEquals(page.getString(R.string.set_super_password_success_tips), ShadowToast.getTextOfLatestToast());
        host.device.unplug();
        ChargerDevice.plugIn(app);
        // After the device is unplugged and plugged in again, it already holds a password, so
        // ActivityLogo goes straight to home.
        assertEquals(ActivityHome.class.getName(), attach().getComponent().getClassName());
    }

    @Test
    public void unlocksWithTheSuperPasswordAndLocksARelaunch() throws Exception {
        createPassword();
        signIn();
        boolean[] passed = new boolean[1];
        ActivityVerifySuperPassword gate = gate(passed);
        type(gate, R.id.edit_super_password, "111111");
        awaitToast(gate, R.string.incorrect_super_password_tips);
        // The wrong attempt is also reported to the backend's log under "wrong_device_password".
        await(() -> host.backend.logs.toString().contains("wrong_device_password"));
        assertEquals("", ((EditText) gate.findViewById(R.id.edit_super_password)).getText().toString());
        type(gate, R.id.edit_super_password, PASSWORD);
        await(() -> passed[0]);
        assertTrue(gate.isFinishing());

        // A page stays open, so the relaunch below finds the app on another page and locks it.
        open(ActivitySetting.class, new Intent(app, ActivitySetting.class));
        ActivityLogo logo = relaunch();
        ActivityCheckPasswordOnly lock = open(ActivityCheckPasswordOnly.class, next(logo));
        type(lock, R.id.edit_super_password, "111111");
        assertEquals(lock.getString(R.string.incorrect_super_password_tips), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) lock.findViewById(R.id.edit_super_password)).getText().toString());
        // ActivityLogo stays open behind the lock until the right password is entered, then both
        // finish.
        assertFalse(logo.isFinishing());
        type(lock, R.id.edit_super_password, PASSWORD);
        assertTrue(lock.isFinishing());
        assertTrue(logo.isFinishing());

        ActivityCheckPasswordOnly exit = open(ActivityCheckPasswordOnly.class, next(relaunch()));
        // Two back presses on the relaunch lock start ActivityTransForExitCheckPassword.
        exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityTransForExitCheckPassword.class.getName(), next(exit).getComponent().getClassName());
    }

    /**
     * Minutes pass on the clock a second at a time; before the clock goes on, the device answers what
     * the app asked of it (the battery polls), as it does well within a second, however slow this machine.
     */
    private void idleFor(int minutes) throws Exception {
        // This private field of the service is read reflectively. While it is non-null, an answer
        // from the device is due.
        Field asked = ChargerOperationService.class.getDeclaredField("actionTimeoutRunnable"); // set while an answer is due
        asked.setAccessible(true);
        // Each step advances the clock by one second and runs the tasks that fall due. For
        // example, idleFor(9) makes 540 steps.
        for (int second = 0; second < minutes * 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Before the next second, this waits up to 400 rounds of 5 ms for any device answer
            // the step asked for, so timeouts never fire merely because this machine is slow.
            for (int i = 0; asked.get(app.getChargerService()) != null; i++) {
                assertTrue(i < 400);
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The pages' and the service's clock calls read Robolectric's clock (instrumented), so ten minutes can pass in the test. */
    @Test
    @Config(instrumentedPackages = {"com.dorvino.neptu.ui", "com.dorvino.neptu.service"})
    public void locksAVaultPageLeftIdleForTenMinutes() throws Exception {
        createPassword();
        Activity page = open(ActivityCallRecordRestore.class, new Intent(app, ActivityCallRecordRestore.class));
        // Nine idle minutes start nothing, but eleven start the lock, so the lock falls between 9
        // and 11 minutes.
        idleFor(9);
        assertNull(shadowOf(page).getNextStartedActivity());
        idleFor(2);
        Intent lock = next(page);
        assertEquals(ActivityVerifySuperPassword.class.getName(), lock.getComponent().getClassName());
        // The lock is started with NOKEYBACK set, which the test requires.
        assertTrue(lock.getBooleanExtra("NOKEYBACK", false));
    }

    @Test
    @Config(instrumentedPackages = {"com.dorvino.neptu.ui", "com.dorvino.neptu.service"})
    public void aVaultPageLeftForAnotherPageLocksOnlyOnceBackAndIdle() throws Exception {
        createPassword();
        ActivityController<ActivityCallRecordRestore> page = Robolectric.buildActivity(ActivityCallRecordRestore.class,
                new Intent(app, ActivityCallRecordRestore.class)).setup();
        // The vault page is paused and stopped with Settings on top, so eleven minutes in the
        // background must not lock it.
        page.pause();
        ActivityController<ActivitySetting> settings = Robolectric.buildActivity(ActivitySetting.class, new Intent(app, ActivitySetting.class)).setup();
        page.stop();
        idleFor(11);
        assertNull(shadowOf(page.get()).getNextStartedActivity());

        settings.pause();
        // Settings is paused before the page comes back, as on a real return. The page is
        // restarted and resumed, Settings is destroyed, and only then does the idle time lock the
        // page.
        page.restart().resume();
        settings.stop().destroy();
        idleFor(11);
        assertEquals(ActivityVerifySuperPassword.class.getName(), next(page.get()).getComponent().getClassName());
    }

    @Test
    public void fiveWrongPasswordsCloseTheDevice() throws Exception {
        createPassword();
        ActivityVerifySuperPassword gate = gate(new boolean[1]);
        EditText field = gate.findViewById(R.id.edit_super_password);
        // Each wrong entry clears the field, and waiting for the empty field makes sure one
        // attempt is handled before the next is typed.
        for (int i = 0; i < 5; i++) {
            field.setText("111111");
            await(() -> field.length() == 0);
        }
        // After the fifth wrong password a warning dialog is shown. Its OK leads to home and the
        // device is disconnected.
        Dialog warning = ShadowDialog.getLatestDialog();
        click(warning, gate.getString(R.string.ok));
        assertEquals(ActivityHome.class.getName(), next(gate).getComponent().getClassName());
        await(() -> !app.getChargerService().isConnected());
    }

    @Test
    public void changesTheSuperPassword() throws Exception {
        createPassword();
        // Row 0 leads to the super password menu.
        ActivitySuperPasswordMenu menu = open(ActivitySuperPasswordMenu.class, settingsRow(0));
        menu.findViewById(R.id.layout_modify_super_password).performClick();
        ActivityVerifySuperPassword old = open(ActivityVerifySuperPassword.class, next(menu));
        type(old, R.id.edit_super_password, PASSWORD);
        // The menu starts the modify screen once the old password has passed, so that screen's
        // intent also comes from the menu.
        ActivityModifySuperPassword modify = open(ActivityModifySuperPassword.class, next(menu));
        type(modify, R.id.edit_super_password2, "246802");
        type(modify, R.id.edit_super_password3, "246801");
        // The mismatch is shown at once, without waiting for the device.
        assertEquals(modify.getString(R.string.inconsistent_super_password_tips), ShadowToast.getTextOfLatestToast());
        type(modify, R.id.edit_super_password3, "246802");
        awaitToast(modify, R.string.modify_super_password_success_tips);

        boolean[] passed = new boolean[1];
        ActivityVerifySuperPassword gate = gate(passed);
        // The old password is now refused at the gate and the new one is accepted.
        type(gate, R.id.edit_super_password, PASSWORD);
        awaitToast(gate, R.string.incorrect_super_password_tips);
        type(gate, R.id.edit_super_password, "246802");
        await(() -> passed[0]);
    }

    /** The user's other phone set the device's secure e-mail; this phone learns it when it registers the changed password. */
    @Test
    public void aPasswordChangeKeepsTheSecureEmailTheBackendHolds() throws Exception {
        signIn();
        createPassword();
        // These are the uuid and URL-encoded password token under which this device is held on the
        // backend, as another phone of the same user would send them.
        String device = "uuid=" + app.getSharedPreferences("DeviceProperty", 0).getString("RESULT_CPU_ID_3in1", "")
                + "&password=" + URLEncoder.encode(app.getPasswordToken(), "UTF-8");
        ActivitySuperPasswordMenu menu = open(ActivitySuperPasswordMenu.class, settingsRow(0));
        menu.findViewById(R.id.layout_modify_super_password).performClick();
        type(open(ActivityVerifySuperPassword.class, next(menu)), R.id.edit_super_password, PASSWORD);
        // The device must be registered on the backend before that other phone can set its e-mail.
        await(app::getRegisterStatus);
        backend("Device/Email", device + "&email=me@example.com");
        ActivityModifySuperPassword modify = open(ActivityModifySuperPassword.class, next(menu));
        type(modify, R.id.edit_super_password2, "246802");
        type(modify, R.id.edit_super_password3, "246802");
        // Registering the changed password brings back the e-mail the backend holds and marks it
        // valid in the NEPTU preferences.
        await(() -> app.getSharedPreferences("NEPTU", 0).getBoolean("valid_email", false));

        ActivityVerifySuperPassword verify = open(ActivityVerifySuperPassword.class, settingsRow(1));
        type(verify, R.id.edit_super_password, "246802");
        ActivitySecretEmailHint hint = open(ActivitySecretEmailHint.class, next(verify));
        ActivitySecretEmail shown = open(ActivitySecretEmail.class, next(hint));
        assertEquals("me@example.com", ((TextView) shown.findViewById(R.id.text_email)).getText().toString());
    }

    /** ActivityLogo turns email receipt off at each start and nothing turns it on: the tap on Confirm stops the reset before the backend. */
    @Test
    public void resetOfAForgottenPasswordIsRefusedWhileEmailReceiptIsOff() throws Exception {
        createPassword();
        boolean[] passed = new boolean[1];
        ActivityVerifySuperPassword gate = gate(passed);
        gate.findViewById(R.id.forgot_password).performClick();
        ActivityResetPasswordWarning warning = open(ActivityResetPasswordWarning.class, next(gate));
        // The first three warning lines must show text, and the fourth must say that no e-mail can
        // be received.
        for (int line : new int[]{R.id.factory_reset_delete_file_warning, R.id.factory_reset_delete_file_warning1, R.id.factory_reset_delete_file_warning2}) {
            assertFalse(((TextView) warning.findViewById(line)).getText().toString().isEmpty());
        }
        assertEquals(warning.getString(R.string.can_not_get_email3),
                ((TextView) warning.findViewById(R.id.factory_reset_delete_file_warning3)).getText().toString());
        // The button is tapped by touch, as a finger would tap it.
        tap(warning.findViewById(R.id.button_ok));
        assertEquals(warning.getString(R.string.none_super_email_tips1), ShadowToast.getTextOfLatestToast());
        // No mail was sent, and the gate still accepts the password afterwards.
        assertTrue(host.backend.mails.isEmpty());
        type(gate, R.id.edit_super_password, PASSWORD);
        await(() -> passed[0]);
    }

    @Test
    public void unlocksARelaunchWithAnEnrolledFingerprint() throws Exception {
        // The fingerprint hardware, an enrolled finger and a secure keyguard are set up before any
        // screen reads them.
        ShadowFingerprintManager finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setHasEnrolledFingerprints(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        createPassword();
        ActivityController<ActivitySuperPasswordMenu> menu = Robolectric.buildActivity(ActivitySuperPasswordMenu.class, settingsRow(0)).setup();
        ToggleButton toggle = menu.get().findViewById(R.id.toggle_hint);
        // The toggle is pressed before it is clicked, as a finger would leave it.
        toggle.setPressed(true);
        toggle.performClick();
        ActivityVerifySuperPassword verify = open(ActivityVerifySuperPassword.class, next(menu.get()));
        type(verify, R.id.edit_super_password, PASSWORD);
        await(verify::isFinishing);
        // Pausing and resuming the menu makes it show the fingerprint state saved after the
        // password check.
        menu.pause().resume();
        assertTrue(toggle.isChecked());
        assertTrue(menu.get().findViewById(R.id.fingerprint_open_hint).isShown());

        ActivityLogo logo = relaunch();
        ActivityCheckPasswordOnly lock = open(ActivityCheckPasswordOnly.class, next(logo));
        // The relaunch lock shows a fingerprint dialog. After one failure its title must contain
        // "2", and a success closes the dialog and both screens.
        Dialog dialog = ShadowDialog.getLatestDialog();
        finger.authenticationFails();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text_view)).getText().toString().contains("2"));
        finger.authenticationSucceeds();
        assertFalse(dialog.isShowing());
        assertTrue(lock.isFinishing());
        assertTrue(logo.isFinishing());
    }

    @Test
    public void setsTheSecureEmailOnceTheDeviceIsRegistered() throws Exception {
        createPassword();
        signIn();
        ActivityCreateSecretEmail form = emailForm();
        enterEmail(form, "me@example.com");
        awaitToast(form, R.string.set_email_success_tips);
        assertTrue(form.isFinishing());

        ActivityVerifySuperPassword verify = open(ActivityVerifySuperPassword.class, settingsRow(1));
        type(verify, R.id.edit_super_password, PASSWORD);
        ActivitySecretEmailHint hint = open(ActivitySecretEmailHint.class, next(verify));
        ActivitySecretEmail shown = open(ActivitySecretEmail.class, next(hint));
        assertEquals("me@example.com", ((TextView) shown.findViewById(R.id.text_email)).getText().toString());
    }

    @Test
    public void refusesAMalformedOrTakenEmail() throws Exception {
        signIn();
        // A device "OTHER" of the same user is registered and takes the address first, so this
        // device is refused it with email_used.
        backend("Device/Register", "uuid=OTHER&password=pw");
        backend("Device/Email", "uuid=OTHER&password=pw&email=taken@example.com");
        createPassword();
        ActivityCreateSecretEmail form = emailForm();
        // An address without a dot in its domain is refused on the first tap with
        // invalid_email_error, before the backend is asked.
        type(form, R.id.text_email, "me@example");
        form.findViewById(R.id.button_title_right).performClick();
        assertEquals(form.getString(R.string.invalid_email_error), ShadowToast.getTextOfLatestToast());
        enterEmail(form, "taken@example.com");
        awaitToast(form, R.string.email_used);
    }
}
