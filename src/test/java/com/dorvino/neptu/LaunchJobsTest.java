/*
 * Drives the app from its logo activity under Robolectric. Each test brings up a Host before it
 * runs and takes it down after. A test launches ActivityLogo with an intent, polls the shadow
 * application for the activity the logo starts, and builds that activity. The tests cover a new
 * device asked for its super password and then auto-backup setup, a launch with the device
 * unplugged, and the home page turning to its disconnected state after an unplug. Waits poll for
 * up to 200 rounds of idling the main looper and sleeping 25 ms.
 */
package com.dorvino.neptu;

import static com.dorvino.neptu.ui.account.PasswordJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvino.neptu.host.Host;
import com.dorvino.neptu.ui.account.ActivityAutoBackup;
import com.dorvino.neptu.ui.account.ActivityAutoBackupSettingResult;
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
import org.robolectric.shadows.ShadowToast;

/** Launching and connecting the device, and home with its disconnected state, from ActivityLogo on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void plugIn() throws Exception {
        host = Host.up(true);
    }

    @After
    public void unplug() {
        host.down();
        // Runs the main-thread work queued during teardown now rather than leaving it queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the logo as Android does for the intent, and brings on screen the page it hands on to. */
    private Activity launch(Intent intent) throws Exception {
        // Empties the record of started activities, so the poll below only sees what this logo
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what earlier pages started is behind the user now
        }
        Robolectric.buildActivity(ActivityLogo.class, intent).setup();
        Intent next = null;
        // An intent without a component does not end the loop; it is consumed and polling goes on,
        // for about 5 seconds at most.
        for (int i = 0; i < 200 && (next == null || next.getComponent() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next.getComponent());
        // The next page is built with the recorded intent, so getIntent on it returns that intent
        // with its extras.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /**
     * Searches depth-first in child order and returns the first EditText that is shown, or null.
     */
    private static EditText shownInput(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText input = shownInput(((ViewGroup) view).getChildAt(i));
            if (input != null) {
                return input;
            }
        }
        return null;
    }

    /** Types the new super password and its confirmation, as the user does on a new device. */
    private void createPassword(Activity page) throws Exception {
        shownInput(page.getWindow().getDecorView()).setText("135790");
        // Each lookup searches again, so setting the first text may change which field the second
        // lookup finds.
        shownInput(page.getWindow().getDecorView()).setText("135790");
        // The wait ends without failing if no token appears; only the first test asserts the
        // token.
        for (int i = 0; i < 200 && app.getPasswordToken() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void aNewDeviceAsksForItsSuperPasswordAfterTheLogo() throws Exception {
        Activity page = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertTrue(page instanceof ActivityCreateSuperPassword);
        assertEquals(24, page.getIntent().getStringExtra("deviceId").length());
        assertEquals(page.getString(R.string.create_supper_password), ((TextView) page.findViewById(R.id.title)).getText());
        createPassword(page);
        assertNotNull(app.getPasswordToken());
        // The first activity started after the password is created must be the auto-backup setup.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityAutoBackup.class.getName(), next.getComponent().getClassName());

        // the first auto-backup setup is left through its Next alone: the interval line opens nothing there
        ActivityAutoBackup setup = Robolectric.buildActivity(ActivityAutoBackup.class, next).setup().get();
        assertTrue(setup.findViewById(R.id.layout_setting).isShown());
        tap(setup.findViewById(R.id.layout_setting));
        assertNull(shadowOf(app).getNextStartedActivity());
        tap(setup.buttonTitleRight);
        assertTrue(setup.isFinishing());
        assertEquals(ActivityAutoBackupSettingResult.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoDeviceTheLogoGoesHomeAndItsBannerSaysSo() throws Exception {
        // The device is unplugged before launch, so the logo starts without it.
        host.device.unplug();
        Activity home = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertTrue(home instanceof ActivityHome);
        assertEquals(View.VISIBLE, home.findViewById(R.id.disconnectionTextView).getVisibility());
    }

    @Test
    public void homeShowsItsPagesAndTheDisconnectedBannerOnceTheDeviceIsUnplugged() throws Exception {
        // A password is created on a first launch, before the accessory-attached launch, which is
        // expected to reach home.
        createPassword(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        Activity home = launch(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED));
        assertTrue(home instanceof ActivityHome);
        TextView banner = home.findViewById(R.id.disconnectionTextView);
        assertEquals(View.GONE, banner.getVisibility());
        // The viewGroup container holds four children, and the title shown is the backup string.
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.viewGroup)).getChildCount());
        assertEquals(home.getString(R.string.backup), ((TextView) home.findViewById(R.id.title_home)).getText().toString());
        // findViewById returns the first icon_home in the view tree; with the device connected,
        // clicking it starts password verification.
        View backupPage = home.findViewById(R.id.icon_home);
        backupPage.performClick();
        assertEquals(ActivityVerifySuperPassword.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        host.device.unplug();
        // The banner changes some time after the unplug, so the test polls for it.
        for (int i = 0; i < 200 && banner.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(home.getString(R.string.disconnected_device_error), banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The cast assumes every fragment the manager holds is a HomeMenuFragment. The one with
        // menuIndex 2 is clicked while disconnected and must show the charger error toast.
        for (Fragment page : ((ActivityHome) home).getSupportFragmentManager().getFragments()) {
            if (((HomeMenuFragment) page).menuIndex == 2) {
                page.getView().findViewById(R.id.icon_home).performClick();
            }
        }
        assertEquals(home.getString(R.string.error_open_charger), ShadowToast.getTextOfLatestToast());
    }
}
