/*
 * Base for UI tests. Before each test it signs a user in through ActivityLogin, attaches the
 * device through ActivityLogo, walks the setup screens to ActivityHome, and binds the device;
 * after each test it brings the host down. Screens are found by draining the intents the app
 * started (next), built with Robolectric (start), and driven by setting text or clicking views.
 * waitFor pumps the main looper with sleeps because the device and the backend answer from their
 * own threads. The setup steps must stay in this order, since each next() waits for the screen the
 * step before it opens.
 */
package com.dorvino.neptu.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.neptu.ActivityLogo;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.host.ChargerDevice;
import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityAutoBackupSettingResult;
import com.dorvino.neptu.ui.account.ActivityCreateSuperPassword;
import com.dorvino.neptu.ui.account.ActivityLogin;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.home.ActivityHome;
import com.dorvino.neptu.ui.home.HomeMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * The start the jobs of sections F and G begin from: the user signs in, plugs the device in,
 * creates the super password PASSWORD on the screens that ActivityLogo opens, and binds the device
 * to the account when home asks.
 */
public abstract class MiscJobs {
    protected static final String PASSWORD = "135790";
    protected final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Started in signInAndPlugIn and brought down after each test. home is the ActivityHome
     * reached at the end of the setup.
     */
    protected Host host;
    protected ActivityHome home;

    @Before
    public void signInAndPlugIn() throws Exception {
        host = Host.up(true);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.text_mobile)).setText("13800138000");
        login.findViewById(R.id.button_get_code).performClick();
        // The captcha is looked up under the code shown on screen, a space, and the number,
        // matching how the backend keys it.
        String mobile = ((TextView) login.findViewById(R.id.text_country_code)).getText() + " 13800138000";
        waitFor(() -> host.backend.captcha(mobile) != null);
        ((EditText) login.findViewById(R.id.text_code)).setText(host.backend.captcha(mobile));
        login.findViewById(R.id.button_title_right).performClick();
        // Waiting here only consumes the intent for ActivityAutoBackup; that screen is not built.
        next(ActivityAutoBackup.class);
        Robolectric.buildActivity(ActivityLogo.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).setup();
        // Attaching the device makes the app open the super-password screen, and the password is
        // typed twice, into both fields.
        ActivityCreateSuperPassword create = start(next(ActivityCreateSuperPassword.class));
        type(create, R.id.edit_super_password, PASSWORD);
        type(create, R.id.edit_super_password2, PASSWORD);
        // The explicit <Activity> sets start's type parameter, since only findViewById is used on
        // the result.
        this.<Activity>start(next(ActivityAutoBackup.class)).findViewById(R.id.button_title_right).performClick();
        this.<Activity>start(next(ActivityAutoBackupSettingResult.class)).findViewById(R.id.button_ok).performClick();
        home = start(next(ActivityHome.class));
        // Home shows its bind question in a dialog; the wait ends once a showing dialog has any
        // text.
        waitFor(() -> dialogText() != null);
        tapDialog("Yes"); // bind the device to the account
        type(start(next(ActivityVerifySuperPassword.class)), R.id.edit_super_password, PASSWORD);
        waitFor(() -> !app.isPimNeedDownload()); // home has read the device's file list
    }

    /** Swipes the home pager to a tile and taps it. */
    protected void tapHome(int index) {
        ((ViewPager) home.findViewById(R.id.viewpager_launcher)).setCurrentItem(index);
        // Idling lets the pager create the fragment for the new page before the tiles are
        // searched.
        idle();
        for (Fragment tile : home.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to HomeMenuFragment, so any other fragment in home would
            // throw ClassCastException here.
            if (((HomeMenuFragment) tile).menuIndex == index) tile.getView().findViewById(R.id.icon_home).performClick();
        }
    }

    protected <T extends Activity> T openFromHome(int index, Class<T> screen) throws Exception {
        tapHome(index);
        return start(next(screen));
    }

    @After
    public void unplug() {
        host.down();
        // Lets work posted by the shutdown run before the next test.
        idle();
    }

    /** The device's state (hardware version, battery, PIN, ADK flag) as its stand-in keeps it. */
    protected Properties device() throws ReflectiveOperationException {
        // props is private in ChargerDevice and read by reflection from the device that host
        // holds.
        Field props = ChargerDevice.class.getDeclaredField("props");
        props.setAccessible(true);
        return (Properties) props.get(host.device);
    }

    protected static void idle() {
        // Each call advances 25 ms of main-looper time and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
    }

    /** Idles the main looper until done holds, as the device and the backend answer on threads of their own. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of idle and sleep, about ten seconds or more, then a last idle and a
        // final check that throws "timed out".
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The next screen the app starts of the given class; those started before it are passed over. */
    protected Intent next(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents for other screens
            // started before the match are used up. A later next() for one of those screens would
            // time out.
            for (Intent it; found[0] == null && (it = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (it.getComponent() != null && it.getComponent().getClassName().equals(screen.getName())) found[0] = it;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component name. The cast to T is unchecked,
        // so a caller expecting another type fails at its own use.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        idle();
    }

    protected static void tapRow(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.list_main);
        // Clicks a freshly built view for the row, with position and id both equal to row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** Taps the button of the dialog on top that reads text. */
    protected static void tapDialog(String text) {
        // Only the most recent dialog is searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View button = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        // Matches text exactly. The search is depth-first, so the first match in child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one is not showing; the wait in the setup
        // relies on this.
        return dialog == null || !dialog.isShowing() ? null : texts(dialog.getWindow().getDecorView());
    }

    protected static String texts(View view) {
        // Each TextView's text followed by a newline, in depth-first order.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
