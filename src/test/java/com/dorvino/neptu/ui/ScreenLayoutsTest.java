/*
 * Runs one parameterized Robolectric test per layout listed in the resource file
 * screen_layouts.txt. Each line names a layout and its "id:Type" pairs, and lines starting with
 * "@" define macros that later lines expand. Each run inflates the layout under an AppCompat theme
 * through an inflater whose factory puts a FrameLayout in place of any class in WAITING that
 * cannot be loaded. It then checks that each listed id is present and is an instance of its type,
 * looking up a type without a dot under the framework widget, view and webkit packages.
 */
package com.dorvino.neptu.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inflates each screen, dialog and popup layout and finds in it every view id that the code looks up,
 * as the class that the code casts it to (src/test/resources/screen_layouts.txt).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenLayoutsTest {

    /** View classes that a placeholder stands in for when they cannot be loaded: then only the id is checked. */
    private static final List<String> WAITING = Arrays.asList(
            "com.jcodecraeer.xrecyclerview.XRecyclerView", "com.sendtion.xrichtext.RichTextEditor",
            "com.dorvino.neptu.ui.account.PasswordUnderLineEditText");

    @Parameters(name = "{0}")
    public static List<Object[]> layouts() throws Exception {
        Map<String, String> macros = new HashMap<>();
        List<Object[]> layouts = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ScreenLayoutsTest.class.getResourceAsStream("/screen_layouts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#")) continue;
                String[] words = line.split(" ", 2);
                // A line without a space gets an empty view list, so that layout is only checked
                // to inflate.
                String views = words.length > 1 ? words[1] : "";
                for (Map.Entry<String, String> m : macros.entrySet()) views = views.replace(m.getKey(), m.getValue());
                if (words[0].startsWith("@")) macros.put(words[0], views);
                else layouts.add(new Object[]{words[0], views});
            }
        }
        return layouts;
    }

    /**
     * The resource name of the layout and its whitespace-separated "id:Type" pairs, exactly as
     * they came from layouts().
     */
    private final String layout;
    private final String views;

    public ScreenLayoutsTest(String layout, String views) {
        this.layout = layout;
        this.views = views;
    }

    @Test
    public void holdsEveryViewTheCodeLooksUp() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // The factory returns null for every tag it does not handle, which hands the tag back to
        // the inflater's normal creation.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context c, AttributeSet attrs) {
                // The parent-aware call is routed to the three-argument version, so both factory
                // entry points decide the same way.
                return onCreateView(name, c, attrs);
            }

            @Override
            public View onCreateView(String name, Context c, AttributeSet attrs) {
                // Framework tags carry no dot and always inflate normally. A dotted class that
                // fails to load becomes a FrameLayout only if it is in WAITING; because it is
                // built with the same attributes, its android:id still applies. Any other class
                // that fails to load is left to the inflater.
                return name.contains(".") && load(name) == null && WAITING.contains(name) ? new FrameLayout(c, attrs) : null;
            }
        });
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        int layoutId = res.getIdentifier(layout, "layout", pkg);
        // getIdentifier returns 0 when no layout has that name, so a misspelt or removed layout
        // fails here and is named in the message.
        assertNotEquals("layout/" + layout, 0, layoutId);
        // The throwaway parent lets the root's layout parameters be resolved without attaching the
        // view to anything.
        View root = inflater.inflate(layoutId, new FrameLayout(context), false);
        // An empty view list trims and splits to a single empty string, which the next line skips.
        for (String view : views.trim().split("\\s+")) {
            if (view.isEmpty()) continue;
            String[] idAndType = view.split(":");
            View found = root.findViewById(res.getIdentifier(idAndType[0], "id", pkg));
            assertNotNull(layout + " lacks " + idAndType[0], found);
            String type = idAndType[1];
            // A dotted type is loaded as written. An undotted type is tried under each framework
            // package in turn, and the first one that loads is kept.
            Class<?> cls = type.contains(".") ? load(type) : null;
            for (String p : new String[]{"android.widget.", "android.view.", "android.webkit."}) {
                if (cls == null && !type.contains(".")) cls = load(p + type);
            }
            // The type's class is missing but the type is listed in WAITING, so only the presence
            // of the id has been checked.
            if (cls == null && WAITING.contains(type)) continue;
            assertNotNull("unknown view class " + type, cls);
            assertTrue(layout + ": " + idAndType[0] + " is not a " + type, cls.isInstance(found));
        }
    }

    /**
     * Loads the class without initializing it, so no static initializers run, and returns null
     * when the class is absent.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ScreenLayoutsTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
