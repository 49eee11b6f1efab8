/*
 * Exercises the settings menu, contact and feedback, About with its update check and articles,
 * device reset, lab switches and the device self-test, using the device, backend and app fields
 * inherited from MiscJobs. Pages are built directly or from the intents their callers queued, and
 * each test waits for the asynchronous toast, dialog or backend record before asserting. The two
 * reset tests share two helpers: resetWithThePassword walks from About to a confirmed reset and
 * hands the password result back by hand, and passwordSetOnTheDevice reads the device's password
 * flag afterwards.
 */
package com.dorvino.neptu.ui.setting;

import static com.dorvino.neptu.ui.account.PasswordJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.R;
import com.dorvino.neptu.backup.UserServerHandler;
import com.dorvino.neptu.test.ActivityFunctionTest;
import com.dorvino.neptu.ui.MiscJobs;
import com.dorvino.neptu.ui.account.ActivityVerifySuperPassword;
import com.dorvino.neptu.ui.home.ActivityHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Section G of the jobs: settings, contact, feedback, about and upgrade, articles, reset, lab, self-test. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest extends MiscJobs {

    /** Home's settings button opens the menu; each row opens its page. */
    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        home.findViewById(R.id.button_setting).performClick();
        ActivitySetting setting = start(next(ActivitySetting.class));
        // The expected page for each row index; rows 1 and 2 both ask for the super password
        // first.
        Class<?>[] pages = {ActivitySuperPasswordMenu.class, ActivityVerifySuperPassword.class, ActivityVerifySuperPassword.class,
                ActivityContactUs.class, ActivityAbout.class, ActivityLab.class};
        for (int row = 0; row < pages.length; row++) {
            tapRow(setting, row);
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // intent its own tap started.
            assertEquals(pages[row].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Contact us shows its page and lines; its feedback line opens the form, whose text reaches the backend. */
    @Test
    public void contactUsLeadsToFeedbackThatReachesTheBackend() throws Exception {
        ActivityContactUs contact = Robolectric.buildActivity(ActivityContactUs.class).setup().get();
        assertEquals("Contact us", contact.textTitle.getText().toString());
        // The third line is taken as the first child of the qq_wechat_service group, as it has no
        // id of its own here.
        for (View line : new View[]{contact.findViewById(R.id.contact_us_one), contact.findViewById(R.id.contact_us_two),
                ((ViewGroup) contact.findViewById(R.id.qq_wechat_service)).getChildAt(0)}) {
            assertFalse(((TextView) line).getText().toString().isEmpty());
        }
        contact.findViewById(R.id.return_feedback).performClick();
        ActivityFeedback feedback = start(shadowOf(contact).getNextStartedActivity());
        // Sending while the field is still empty must give the prompt toast first.
        feedback.buttonTitleRight.performClick();
        assertEquals("Enter your feedback", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.input_feedback, "Backups run well");
        feedback.buttonTitleRight.performClick();
        waitFor(feedback::isFinishing);
        // The backend holds exactly this one text, so the empty attempt sent nothing.
        assertEquals(List.of("Backups run well"), host.backend.feedback);
        assertEquals("Thank you, your feedback was sent", ShadowToast.getTextOfLatestToast());
    }

    /** About shows the device's version and ID; "check for updates" finds nothing, then offers a published release. */
    @Test
    public void aboutChecksForUpdates() throws Exception {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertEquals("Device version: 1.0.0", ((TextView) about.findViewById(R.id.text_firm_version)).getText().toString());
        ListView rows = about.findViewById(R.id.list_main);
        // Row 3 is the ID row: the pattern wants "ID", a newline, four runs of six word characters
        // joined by three hyphens, and a closing newline.
        assertTrue(texts(rows.getAdapter().getView(3, null, rows)).matches("ID\n(\\w{6}-){3}\\w{6}\n"));
        tapRow(about, 1);
        waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));

        // Before this release the backend has nothing newer, which gave the latest-version toast;
        // after it, the same row brings up a dialog with the release notes.
        host.backend.release("Version", 2, "1.1", "Faster backups", new byte[] {1, 2});
        tapRow(about, 1);
        waitFor(() -> dialogText() != null && dialogText().contains("Faster backups"));
        tapDialog("Update now");
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // that nothing resolves, so the App store choice takes the path where no store is
        // installed.
        shadowOf(app).checkActivities(true);
        tapDialog("App store");
        assertTrue(dialogText().contains("No app store found"));
    }

    /** About, function introduction: the backend's articles are listed; one opens in the web page. */
    @Test
    public void functionIntroductionShowsTheBackendsArticles() throws Exception {
        // The url is empty, so the body is what the web page is checked to load.
        host.backend.articles.add(Map.of("type", 2, "title", "Backup", "url", "", "body", "<p>Plug in, then back up</p>"));
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        tapRow(about, 0);
        ActivityFunction function = start(shadowOf(about).getNextStartedActivity());
        ListView rows = function.findViewById(R.id.list_main);
        waitFor(() -> rows.getAdapter() != null);
        // The row's text is the article title followed by a newline.
        assertEquals("Backup\n", texts(rows.getAdapter().getView(0, null, rows)));
        tapRow(function, 0);
        ActivityWebView page = start(shadowOf(function).getNextStartedActivity());
        // The body reaches the WebView through loadDataWithBaseURL, which the shadow records.
        assertEquals("<p>Plug in, then back up</p>", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
    }

    /** Android ends the app in the background, which loses the page's static fields, and brings the page back. */
    @Test
    public void theFunctionArticleShowsAgainWhenThePageIsBroughtBack() throws Exception {
        host.backend.articles.add(Map.of("type", 2, "title", "Backup", "url", "", "body", "<p>Plug in, then back up</p>"));
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        tapRow(about, 0);
        ActivityFunction function = start(shadowOf(about).getNextStartedActivity());
        waitFor(() -> ((ListView) function.findViewById(R.id.list_main)).getAdapter() != null);
        tapRow(function, 0);
        Bundle saved = new Bundle();
        // The web page is built from the function page's intent, and its state is saved into a
        // bundle the way Android does before ending the app.
        Robolectric.buildActivity(ActivityWebView.class, shadowOf(function).getNextStartedActivity()).setup().saveInstanceState(saved);
        // Clearing the static URL and BODY stands for the process being ended, which leaves the
        // bundle as the only place holding the article.
        ActivityWebView.URL = ActivityWebView.BODY = null;
        // The new page gets no intent, so the body it loads can come only from the saved bundle.
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class).setup(saved).get();
        assertEquals("<p>Plug in, then back up</p>", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
    }

    /** About, reset device, confirmed with the super password. */
    private ActivityResetWarning resetWithThePassword() throws Exception {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        tapRow(about, 2);
        ActivityResetWarning reset = start(shadowOf(about).getNextStartedActivity());
        // tap comes from PasswordJobsTest; OK leads to a confirmation dialog and then to the
        // password page, started for a result.
        tap(reset.findViewById(R.id.button_ok));
        tapDialog("Confirm");
        ShadowActivity.IntentForResult verify = shadowOf(reset).getNextStartedActivityForResult();
        ActivityVerifySuperPassword password = start(verify.intent);
        type(password, R.id.edit_super_password, PASSWORD);
        waitFor(password::isFinishing);
        // Robolectric does not pass one built activity's result to another, so the password page's
        // code and intent are fed back to the reset page by hand.
        shadowOf(reset).receiveResult(verify.intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        return reset;
    }

    /** RESULT_USER_PASSWORD_IS_SET as the device answers: 100 set, 99 not. */
    private int passwordSetOnTheDevice() throws InterruptedException {
        Bundle[] property = new Bundle[1];
        // The callback's bundle is kept in a one-element array because a lambda cannot assign a
        // local, and the wait ends once the device answers.
        app.getChargerService().readProperty(new Charger.FileEntry(7), (action, bundle) -> property[0] = bundle);
        waitFor(() -> property[0] != null);
        return property[0].getInt("RESULT_USER_PASSWORD_IS_SET");
    }

    /** About, reset device: the backend forgets the device, then the device is wiped. */
    @Test
    public void resetDeviceWipesItAfterTheSuperPassword() throws Exception {
        ActivityResetWarning reset = resetWithThePassword();
        waitFor(() -> dialogText() != null && dialogText().contains("Device reset"));
        // 99 after the reset dialog shows that the device's password was cleared.
        assertEquals(99, passwordSetOnTheDevice());
        tapDialog("OK");
        assertEquals(ActivityHome.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
    }

    /** With the backend out of reach the device is not wiped. */
    @Test
    public void resetDeviceKeepsTheDeviceWhenTheBackendIsAway() throws Exception {
        host.backend.stop();
        resetWithThePassword();
        // The reset stops at the backend, so the device still reports 100 and its password stays
        // set.
        waitFor(() -> "Could not reach the server".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, passwordSetOnTheDevice());
    }

    /** The lab's switches: delete after backup, the device's data link, and the debug switches behind the device PIN. */
    @Test
    public void labSwitchesReachThePreferencesAndTheDevice() throws Exception {
        ActivityLab lab = Robolectric.buildActivity(ActivityLab.class).setup().get();
        lab.findViewById(R.id.toggle_hint).performClick();
        assertEquals(app.getString(R.string.delete_original_file_warning), ((TextView) lab.findViewById(R.id.delete_file_warning)).getText().toString());
        // The switch's state lives in a preferences file named after the backend client ID plus
        // "_delete_after_backup".
        assertTrue(app.getSharedPreferences(UserServerHandler.getInstance().getClientId() + "_delete_after_backup", 0)
                .getBoolean("delete_after_backup_enable", false));
        lab.findViewById(R.id.toggle_link).performClick();
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // The data-link switch is written to the device as its adk property, which reads "1" once
        // the save toast has shown.
        assertEquals("1", device().getProperty("adk"));

        View debugSwitches = lab.findViewById(R.id.layout_for_toggle_log);
        assertEquals(View.GONE, debugSwitches.getVisibility());
        // Five taps on the remove-original row bring up the PIN dialog, and the device's own pin
        // property is typed into its EditText.
        for (int tap = 0; tap < 5; tap++) lab.findViewById(R.id.remove_original).performClick();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pin).getView()).setText(device().getProperty("pin"));
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs whatever the positive button posted before the visibility is read.
        idle();
        assertEquals(View.VISIBLE, debugSwitches.getVisibility());
    }

    /** The self-test screen runs its first steps against the device, one confirmation each, factory clean included. */
    @Test
    public void selfTestStepsPassOnTheDevice() throws Exception {
        Robolectric.buildActivity(ActivityFunctionTest.class).setup();
        // One second of main-looper time lets the self-test screen reach its first dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Steps are matched by their exact names as the screen shows them, in the order it runs
        // them.
        for (String step : new String[] {"读取电量测试", "读取属性测试", "读取文件列表测试", "恢复出厂设置测试", "读取页列表测试", "写入页信息测试"}) {
            tapDialog("下一步");
            // The pattern accepts either of the two outcome words after the step name, so the wait
            // ends on a failed step too, and (?s) lets .* run across newlines in the details.
            waitFor(() -> dialogText() != null && dialogText().matches("(?s)" + step + "(成功|失败).*"));
            // Only the first outcome word passes, and the full dialog text becomes the failure
            // message.
            assertTrue(dialogText(), dialogText().startsWith(step + "成功"));
        }
        // The device has no password property left once the factory clean step has run.
        assertEquals(null, device().getProperty("password"));
    }
}
