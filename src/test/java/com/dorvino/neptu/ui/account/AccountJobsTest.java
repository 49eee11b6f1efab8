/*
 * Drives the account jobs end to end through the app's own activities under Robolectric, against
 * the backend and device that Host brings up. Before each test Host is started with the device
 * attached and any stored user is deleted. After each test the QQ account property is cleared, the
 * user is deleted again, Host is taken down and the main looper is drained. The helpers poll the
 * main looper for asynchronous answers, pick out started activities by class, tap dialog buttons
 * by their text, and query the backend directly over HTTP with a bearer token. This lets each test
 * check both what the screens show and what the backend now holds.
 */
package com.dorvino.neptu.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger.FileEntry;
import com.dorvino.charger.RequestCode;
import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.login.QqLoginManager;
import com.dorvino.neptu.service.ChargerOperationService;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.setting.ActivitySetting;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.wxapi.WXEntryActivity;

import common.util.UserSession;
import common.util.sortlist.ActivitySelectCountry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The account jobs through their screens, against the backend and device stand-ins. The
 * WeChat and QQ stand-ins answer as when the user cancels, QQ as when the user grants the sign-in
 * once a test names a QQ account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The backend keys its captchas by country code, a space and this number, as in "+86
     * 13800138000".
     */
    private static final String MOBILE = "13800138000";
    private static final String PASSWORD = "135790";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void up() throws Exception {
        // Passing true brings Host up with the device attached. The test without a device replaces
        // it with Host.up(false).
        host = Host.up(true);
        UserServerHandler.getInstance().deleteUser();
    }

    @After
    public void down() {
        // Only the QQ test sets this property. Clearing it returns the QQ sign-in to the cancelled
        // answer for the tests that follow.
        System.clearProperty("neptu.qq.account");
        UserServerHandler.getInstance().deleteUser();
        host.down();
        // Runs callbacks that are still queued on the main looper now, so they do not fire during
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, where the backend's and the device's answers arrive, until the condition holds (20 s at most). */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then alternates idling the main looper with 10 ms sleeps
        // until the 20 s deadline. The final assert turns a timeout into a test failure.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the app to start a screen of this class (those started before it are passed over) and brings it up. */
    private <T extends Activity> T started(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] found = {null};
        until(() -> {
            // getNextStartedActivity removes each intent it returns, so started intents of other
            // classes are dropped for good. Screens must therefore be awaited in the order the app
            // starts them.
            for (Intent intent; found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        // setup() takes the activity through create, start and resume, so its views exist and its
        // listeners are live.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /**
     * Unlike started(), this does not wait: it checks only the single next intent of that
     * activity, which must already have been started.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static boolean toasted(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The visible views of the dialog on screen that show the text. */
    private static ArrayList<View> onDialog(String text) {
        ArrayList<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // findViewsWithText gathers the views in the dialog's window whose text contains the
            // string.
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return found;
    }

    /** Waits for the dialog that says the message, then taps its button. */
    private static void answer(String message, String button) throws InterruptedException {
        until(() -> !onDialog(message).isEmpty());
        ArrayList<View> buttons = onDialog(button);
        // The last match in tree order is tapped. Where the message also contains the button's
        // word, this picks the view found after it.
        buttons.get(buttons.size() - 1).performClick();
    }

    /** The backend's answer to the account's request (its body, or the HTTP status when it refuses). */
    private String backend(String path, String token) throws IOException {
        // Used to see the backend's side of a job, or to act as another account.
        HttpURLConnection request = (HttpURLConnection) new URL(host.backend.address() + "/service/v1/" + path).openConnection();
        request.setRequestProperty("Authorization", "Bearer " + token);
        // A refusal comes back as the status code alone, for example "403", which signsOut polls
        // for.
        return request.getResponseCode() == 200 ? new String(request.getInputStream().readAllBytes())
                : String.valueOf(request.getResponseCode());
    }

    private void signIn() throws InterruptedException {
        // Signs in on a freshly built login screen, not one the app started.
        signIn(Robolectric.buildActivity(ActivityLogin.class).setup().get());
    }

    private void signIn(ActivityLogin login) throws InterruptedException {
        type(login, R.id.text_mobile, MOBILE);
        login.findViewById(R.id.button_get_code).performClick();
        // captcha returns null until the backend has issued a code for that key, so the code is
        // read only once the request has arrived.
        until(() -> host.backend.captcha("+86 " + MOBILE) != null);
        type(login, R.id.text_code, host.backend.captcha("+86 " + MOBILE));
        login.findViewById(R.id.button_title_right).performClick();
        // The login screen finishes once the sign-in has succeeded.
        until(login::isFinishing);
    }

    /** On a screen that signs a mobile in by SMS code: the code is asked for, a wrong one is refused, the right one sent. */
    private void sendsAWrongCodeThenTheRightOne(Activity screen, String country) throws InterruptedException {
        type(screen, R.id.text_mobile, MOBILE);
        screen.findViewById(R.id.button_get_code).performClick();
        until(() -> screen.findViewById(R.id.text_sms_sent).getVisibility() == View.VISIBLE);
        // Appending "1" makes the code differ from the one issued. The backend answers 451, which
        // the screen shows as the httpCode451 toast.
        type(screen, R.id.text_code, host.backend.captcha(country + " " + MOBILE) + "1");
        screen.findViewById(R.id.button_title_right).performClick();
        until(() -> toasted(screen.getString(R.string.httpCode451)));
        // The same code is sent again, so the backend keeps one captcha per number across the
        // retry.
        type(screen, R.id.text_code, host.backend.captcha(country + " " + MOBILE));
        screen.findViewById(R.id.button_title_right).performClick();
    }

    /**
     * The start as a user meets it, with nobody signed in: the device is plugged in, ActivityLogo
     * opens it, the user creates the super password, takes the first auto-backup setup, comes home
     * and opens Settings.
     */
    private ActivitySetting settingsFromTheStart() throws InterruptedException {
        // The accessory-attached intent makes ActivityLogo open the device, as it would when the
        // device is plugged in.
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        ActivityCreateSuperPassword create = started(ActivityCreateSuperPassword.class);
        type(create, R.id.edit_super_password, PASSWORD);
        type(create, R.id.edit_super_password2, PASSWORD);
        // The first auto-backup setup is accepted, then its result screen is dismissed.
        started(ActivityAutoBackup.class).findViewById(R.id.button_title_right).performClick();
        started(ActivityAutoBackupSettingResult.class).findViewById(R.id.button_ok).performClick();
        return settings(started(ActivityHome.class));
    }

    /** Home's settings button, and the super password it asks for while the device is open. */
    private ActivitySetting settings(ActivityHome home) throws InterruptedException {
        home.findViewById(R.id.button_setting).performClick();
        // The verify screen appears only while the device is connected and the app still wants the
        // password, so this mirrors what home does.
        if (app.getChargerService().isConnected() && app.isNeedVerifyPassword()) {
            type(started(ActivityVerifySuperPassword.class), R.id.edit_super_password, PASSWORD);
        }
        return started(ActivitySetting.class);
    }

    /** From the start: Settings reads "Sign in" and opens the sign-in choice. */
    private ActivityLoginThird signInChoice() throws InterruptedException {
        ActivitySetting setting = settingsFromTheStart();
        // Nobody is signed in yet, so the title button must be visible and read "Sign in".
        assertTrue(setting.buttonTitleRight.isShown());
        assertEquals(setting.getString(R.string.sign_in), setting.buttonTitleRight.getText().toString());
        setting.buttonTitleRight.performClick();
        return started(ActivityLoginThird.class);
    }

    /** Opens the device as ActivityLogo does (connected, then the key exchange), then the home screen. */
    private ActivityHome home() throws InterruptedException {
        ChargerOperationService service = app.getChargerService();
        service.onChargerConnected();
        // A key entry under a fresh request code with 48 bytes of raw data. Its contents do not
        // matter to these tests.
        FileEntry key = new FileEntry(RequestCode.next());
        key.setRawData(new byte[48]);
        boolean[] exchanged = {false};
        // The callback only records that the device answered the exchange. until() then waits for
        // that answer on the main looper.
        service.exchangePublicKey(key, (action, bundle) -> exchanged[0] = true);
        until(() -> exchanged[0]);
        return Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    @Test
    public void bindsTheDeviceToTheSignedInAccount() throws Exception {
        // The user signs in before the device is opened, so home asks to bind the device to that
        // account.
        signIn();
        ActivityHome home = home();
        answer(home.getString(R.string.confirm_bind_charger), home.getString(R.string.yes));
        ActivityCreateSuperPassword create = next(home, ActivityCreateSuperPassword.class);
        type(create, R.id.edit_super_password, "135790");
        type(create, R.id.edit_super_password2, "135790");
        until(() -> toasted(home.getString(R.string.bind_successfully_tips)));

        // The CPU id that home stored for the device identifies it to the backend.
        String cpuId = home.getStringDevicePropertyPreference("RESULT_CPU_ID_3in1");
        // A "bound":1 in the backend's BindInfo, together with BIND in the app's state, shows the
        // bind took hold on both sides.
        assertTrue(backend("Device/BindInfo?uuid=" + cpuId, new UserSession(app).getToken()).contains("\"bound\":1"));
        assertEquals(UserServerHandler.DeviceBindState.BIND, UserServerHandler.getInstance().getDeviceBindState());
    }

    @Test
    public void aDeviceThatAnotherAccountHoldsIsShownAndClosed() throws Exception {
        // The attached accessory's serial is the id under which the other account binds the
        // device.
        String cpuId = ((UsbManager) app.getSystemService(Context.USB_SERVICE)).getAccessoryList()[0].getSerial();
        backend("User/Captcha?mobile=13900139000", "");
        // The other account signs in under the bare number, without a country code, and its
        // accessToken is taken out of the JSON body with a regex.
        String other = backend("User/Login?mobile=13900139000&captcha=" + host.backend.captcha("13900139000"), "")
                .replaceAll(".*\"accessToken\":\"(\\w+)\".*", "$1");
        backend("Device/Bind?uuid=" + cpuId, other);
        signIn();
        ActivityHome home = home();
        // The expected message is formatted with the last eight digits of the other account's
        // mobile. Tapping the button must also close the device, which the next line waits for.
        answer(home.getString(R.string.bind_device_info, "00139000"), home.getString(R.string.got_it));
        until(() -> !app.getChargerService().isConnected());
    }

    @Test
    public void anExpiredSignInAtHomeLeadsToTheLoginScreen() throws Exception {
        signIn();
        // Logging out on the backend makes the stored token stale. Home's first request then gets
        // 403, which the app shows as the httpCode403 toast.
        backend("User/Logout", new UserSession(app).getToken());
        ActivityHome home = home();
        until(() -> toasted(home.getString(R.string.httpCode403)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityLoginThird.class.getName(), intent.getComponent().getClassName());
        // The intent must carry exactly these two flags, which start the login screen on a cleared
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void upgradesTheDeviceFirmware() throws Exception {
        // Home offers the release, and its notes text is what identifies the dialog.
        host.backend.release("Firmware", 2, "1.0.1", "Faster backups", new byte[5000]);
        ActivityHome home = home();
        answer("Faster backups", home.getString(R.string.confirm));
        // A dialog with the success text appears only after the download and the upgrade have
        // completed.
        until(() -> !onDialog(home.getString(R.string.firmware_update_successfully_tips)).isEmpty());
    }

    @Test
    public void aFirmwareDownloadThatFailsItsCheckIsReportedAsFailed() throws Exception {
        byte[] firmware = new byte[5000];
        host.backend.release("Firmware", 2, "1.0.1", "Faster backups", firmware);
        firmware[0] = 1; // the download no longer matches the release's MD5
        ActivityHome home = home();
        answer("Faster backups", home.getString(R.string.confirm));
        // UpgradeHandler's reason: the new version failed its check
        until(() -> !onDialog("新版本校验失败").isEmpty());
    }

    @Test
    public void logsInWithAnSmsCode() throws Exception {
        // "Other" on the sign-in choice leads to the SMS login screen.
        signInChoice().findViewById(R.id.button_other).performClick();
        ActivityLogin login = started(ActivityLogin.class);
        login.findViewById(R.id.text_country_code).performClick();
        ActivitySelectCountry countries = next(login, ActivitySelectCountry.class);
        ((ListView) countries.findViewById(R.id.country_lvcountry)).performItemClick(null, 1, 1);
        assertEquals("+852", ((TextView) login.findViewById(R.id.text_country_code)).getText().toString());

        sendsAWrongCodeThenTheRightOne(login, "+852");
        until(login::isFinishing);
        started(ActivityHome.class);
        // The stored mobile keeps the country code that was chosen, which also keyed the captcha.
        assertEquals("+852 " + MOBILE, UserServerHandler.getInstance().getMobile2());
        assertTrue(backend("User/Info", new UserSession(app).getToken()).contains(MOBILE));
    }

    @Test
    public void weChatAndQqSignInsThatTheUserCancelsLeaveTheScreenAsItWas() throws Exception {
        ActivityLoginThird third = Robolectric.buildActivity(ActivityLoginThird.class).setup().get();
        third.findViewById(R.id.layout_wechat).performClick();
        // One idle lets the cancelled WeChat answer reach the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toasted(third.getString(R.string.wx_access_fail)));
        assertFalse(DialogHelper.isLoadingShowing());

        third.findViewById(R.id.layout_qq).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled QQ sign-in starts no screen, keeps this one open and stores no token.
        assertNull(shadowOf(third).getNextStartedActivity());
        assertFalse(third.isFinishing());
        assertTrue(new UserSession(app).getToken().isEmpty());
    }

    /**
     * The WeChat stand-in cancels, so the test sends what the screen's WeChat branch sends with the
     * account a WeChat sign-in gives; the backend answers 455 (no mobile yet) from there on.
     */
    @Test
    public void bindsAMobileToAWeChatAccountWithoutOne() throws Exception {
        ActivityLoginThird third = Robolectric.buildActivity(ActivityLoginThird.class).setup().get();
        // These static fields hold the account as a completed WeChat sign-in would leave them.
        WXEntryActivity.OPEN_ID = "wx-open-id";
        WXEntryActivity.ACCESS_TOKEN = "wx-token";
        WXEntryActivity.NICKNAME = "Wei";
        UserServerHandler.getInstance().setLoginType(2);
        UserServerHandler.getInstance().setLogInListener(third);
        UserServerHandler.getInstance().thirdLogIn("YOUR_WECHAT_APP_ID", "wx-open-id", "Wei", "wx-token");
        // The backend's 455 makes the screen finish and start ActivityBindMobile.
        until(third::isFinishing);
        ActivityBindMobile bind = next(third, ActivityBindMobile.class);
        bind.findViewById(R.id.button_ok).performClick();

        ActivityLoginBindInput input = next(bind, ActivityLoginBindInput.class);
        type(input, R.id.text_mobile, MOBILE);
        input.findViewById(R.id.button_get_code).performClick();
        until(() -> input.findViewById(R.id.text_sms_sent).getVisibility() == View.VISIBLE);
        type(input, R.id.text_code, host.backend.captcha("+86 " + MOBILE));
        input.findViewById(R.id.button_title_right).performClick();
        until(() -> toasted(input.getString(R.string.set_mobile_success_tips)));
        // Once the mobile is bound, the flow continues to the first auto-backup setup.
        assertEquals(ActivityAutoBackup.class.getName(), shadowOf(input).getNextStartedActivity().getComponent().getClassName());
        assertEquals("+86 " + MOBILE, UserServerHandler.getInstance().getMobile2());
        // The nickname shows that the mobile was added to the WeChat account, not to a new
        // account.
        assertTrue(backend("User/Info", new UserSession(app).getToken()).contains("Wei"));
    }

    /** A QQ account's first sign-in asks for a mobile: a wrong code is refused, the right one binds it and signs in. */
    @Test
    public void bindsAMobileToAQqAccountWithoutOne() throws Exception {
        // With this property set, the QQ sign-in grants access and names the account after it.
        System.setProperty("neptu.qq.account", "Xiao Qing");
        signInChoice().findViewById(R.id.layout_qq).performClick();
        ActivityBindMobile bind = started(ActivityBindMobile.class);
        // The bind screen shows the QQ account's name, and the hint asks for a mobile.
        assertEquals("Xiao Qing", ((TextView) bind.findViewById(R.id.text_name)).getText().toString());
        assertTrue(bind.findViewById(R.id.text_hint).isShown());
        assertEquals(bind.getString(R.string.bind_mobile_hint), ((TextView) bind.findViewById(R.id.text_hint)).getText().toString());
        bind.findViewById(R.id.button_ok).performClick();

        ActivityLoginBindInput input = started(ActivityLoginBindInput.class);
        sendsAWrongCodeThenTheRightOne(input, "+86");
        started(ActivityHome.class);
        // The token stored after binding belongs to an account that now holds the mobile.
        assertTrue(backend("User/Info", new UserSession(app).getToken()).contains(MOBILE));
        // the backend holds the QQ account with the mobile: its next sign-in goes straight in
        String qq = "appId=YOUR_QQ_APP_ID&openId=" + QqLoginManager.getInstance().getOpenId() + "&token=t";
        assertTrue(backend("User/ThirdLogin?" + qq, "").contains(MOBILE));
    }

    @Test
    public void registersAnAccountOnceTheTermsAreAccepted() throws Exception {
        signInChoice().findViewById(R.id.button_other).performClick();
        started(ActivityLogin.class).findViewById(R.id.button_register).performClick();
        ActivityRegister register = started(ActivityRegister.class);
        assertEquals(register.getString(R.string.sign_in), ((TextView) register.findViewById(R.id.button_login)).getText().toString());
        type(register, R.id.text_mobile, MOBILE);
        register.findViewById(R.id.button_get_code).performClick();
        until(() -> host.backend.captcha("+86 " + MOBILE) != null);
        type(register, R.id.text_code, host.backend.captcha("+86 " + MOBILE));
        register.findViewById(R.id.button_title_right).performClick();
        // The terms box is unchecked, so the screen refuses at once with a toast and sends nothing
        // to the backend.
        assertTrue(toasted(register.getString(R.string.reject_terms_error)));

        ((CheckBox) register.findViewById(R.id.check_select)).setChecked(true);
        register.findViewById(R.id.button_title_right).performClick();
        // peekNextStartedActivity waits without removing the intent, so the next line can still
        // take it.
        until(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(ActivityCreateSuperPassword.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // Registering has already signed the new account in.
        assertTrue(backend("User/Info", new UserSession(app).getToken()).contains(MOBILE));
    }

    /** Signed in from Settings, Settings then reads "Sign out". */
    @Test
    public void signsOutToTheLoginScreen() throws Exception {
        signInChoice().findViewById(R.id.button_other).performClick();
        signIn(started(ActivityLogin.class));
        ActivityHome home = started(ActivityHome.class);
        // Declining the bind lets home go on to Settings without binding the device.
        answer(home.getString(R.string.confirm_bind_charger), home.getString(R.string.no));
        signsOut(settings(home));
    }

    /** With no device attached the device's bind state stays unknown: Settings reads "Sign out" all the same once signed in. */
    @Test
    public void signsInAndOutWithNoDeviceAttached() throws Exception {
        // Host is restarted without the device, so ActivityLogo below finds nothing attached.
        host.down();
        host = Host.up(false);
        // This plain launch has no accessory intent, so the flow goes straight to home.
        Robolectric.buildActivity(ActivityLogo.class).setup();
        ActivitySetting setting = settings(started(ActivityHome.class));
        assertEquals(setting.getString(R.string.sign_in), setting.buttonTitleRight.getText().toString());
        setting.buttonTitleRight.performClick();
        started(ActivityLoginThird.class).findViewById(R.id.button_other).performClick();
        signIn(started(ActivityLogin.class));
        // a first sign-in on this phone takes the first auto-backup setup on its way home
        started(ActivityAutoBackup.class).findViewById(R.id.button_title_right).performClick();
        started(ActivityAutoBackupSettingResult.class).findViewById(R.id.button_ok).performClick();
        signsOut(settings(started(ActivityHome.class)));
    }

    /** Settings reads "Sign out"; its tap and the confirmation end the session, here and on the backend, and lead to the login screen. */
    private void signsOut(ActivitySetting setting) throws InterruptedException {
        // The token is captured before signing out because the sign-out clears it from the
        // session.
        assertEquals(setting.getString(R.string.sign_out), setting.buttonTitleRight.getText().toString());
        String token = new UserSession(app).getToken();
        setting.buttonTitleRight.performClick();
        answer(setting.getString(R.string.confirm_sign_out), setting.getString(R.string.sure));

        // The confirmation finishes Settings at once and starts the login screen on a cleared
        // task.
        assertTrue(setting.isFinishing());
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(ActivityLoginThird.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(new UserSession(app).getToken().isEmpty());
        // The backend may revoke the token after the app has moved on, so this polls until
        // User/Info refuses it with 403. An IOException counts as not yet refused.
        until(() -> {
            try {
                return backend("User/Info", token).equals("403");
            } catch (IOException e) {
                return false;
            }
        });
    }
}
