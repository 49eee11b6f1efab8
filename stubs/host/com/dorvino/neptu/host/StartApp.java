package com.dorvino.neptu.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The start (the host's part, not the app's code): runs the app under Robolectric as Android
 * would. The manifest's Application starts, the launcher intent starts the launcher activity, the
 * backend stand-in is up and the device stand-in attached, and each activity the app starts comes
 * on screen in turn. It prints each screen (the activity and the texts a user sees in its window)
 * and saves the last one as target/start-screen.png. Settings (-D): neptu.device.dir, the device's
 * folder (an empty or new folder is a new device; by default a temporary one); neptu.device=none,
 * no device attached; neptu.password, a super password typed into the password screens as the user
 * would. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** How long the app may stay on one screen before the run ends. */
    private static final long QUIET_MS = 6000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();
    private String lastToast;

    @Test
    public void start() throws Exception {
        Host host = Host.up(!"none".equals(System.getProperty("neptu.device")));
        try {
            System.out.println("backend stand-in: " + host.backend.address() + "; device: " + (host.device == null ? "none"
                    : System.getProperty(ChargerDevice.DIR_SETTING, "a new device in a temporary folder")));
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            long until = System.currentTimeMillis() + QUIET_MS;
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle();
                String toast = ShadowToast.getTextOfLatestToast();
                if (toast != null && !toast.equals(lastToast)) {
                    System.out.println("  toast: " + toast);
                    lastToast = toast;
                }
                Deque<Intent> started = new ArrayDeque<>();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    started.push(next);
                }
                if (!started.isEmpty()) {
                    for (Intent next : started) {
                        open(next);
                    }
                    until = System.currentTimeMillis() + QUIET_MS;
                } else if (task.peek().get().isFinishing() && task.size() > 1) {
                    task.pop().pause().stop().destroy();
                    show(task.peek().restart().resume());
                    until = System.currentTimeMillis() + QUIET_MS;
                }
                Thread.sleep(50);
            }
            System.out.println("final screen:");
            Activity last = show(task.peek());
            View window = last.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            File png = new File("target", "start-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            host.down();
        }
    }

    /** Brings the activity the intent names on screen, above the ones it leaves. */
    private void open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("system: " + intent.getAction());
            String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (permissions != null) {
                shadowOf(app).grantPermissions(permissions);
            }
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = task.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        while (!task.isEmpty() && (clear || task.peek().get().isFinishing())) {
            task.pop().stop().destroy();
        }
        if (!task.isEmpty()) {
            task.peek().stop();
        }
        task.push(controller);
        shadowOf(Looper.getMainLooper()).idle();
        show(controller);
        typePassword(controller.get());
    }

    private Activity show(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getName() + " " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + texts);
        }
        return activity;
    }

    /** The texts of the visible text views and buttons, in the order the window lays them out. */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Types the password setting into the shown, empty input of a password screen (twice at most: entry and confirmation). */
    private void typePassword(Activity activity) {
        String password = System.getProperty("neptu.password");
        EditText input;
        for (int i = 0; i < 2 && password != null && activity.getClass().getSimpleName().contains("Password")
                && (input = emptyInput(activity.getWindow().getDecorView())) != null; i++) {
            System.out.println("  typed: " + password);
            input.setText(password);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static EditText emptyInput(View view) {
        if (view instanceof EditText && view.isShown() && ((EditText) view).length() == 0) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText input = emptyInput(((ViewGroup) view).getChildAt(i));
            if (input != null) {
                return input;
            }
        }
        return null;
    }
}
