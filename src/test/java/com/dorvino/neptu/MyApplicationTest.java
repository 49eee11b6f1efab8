/*
 * Checks the application at start. It is the static context, and its charger, backup and MD5
 * services exist. After an activity implementing ScanServiceListener is created and the main
 * looper idles, the scan service is bound once, has told the page, and reports its scan finished.
 */
package com.dorvino.neptu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    /**
     * A bare activity that only records the callback, so the test can see the app reached it.
     */
    public static class ScanPage extends Activity implements MyApplication.ScanServiceListener {
        boolean connected;

        @Override
        public void onScanServiceConnected() {
            connected = true;
        }
    }

    @Test
    public void startsItsServicesAndBindsTheScanServiceForItsPages() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MyApplication.getMyContext());
        assertNotNull(app.getChargerService());
        assertNotNull(app.getChargerBackupService());
        assertNotNull(app.getBackgroundMD5Service());
        ScanPage page = Robolectric.buildActivity(ScanPage.class).create().get();

        // Nothing bound is checked until the main looper has run the work queued by the activity's
        // creation.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(app.getBackgroundScanService());
        assertTrue(shadowOf(app).getBoundServiceConnections().size() == 1);
        assertTrue(page.connected);
        assertTrue(app.getBackgroundScanService().isScanFinished());
    }
}
